package utils.swing.customlaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.swing.*;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.table.JTableHeader;

import org.junit.AfterClass;
import org.junit.Test;

/** The custom look and feel installs, and every component the project makes gets a UI under it. */
public class QuaneVikLiquidLnfTest {

	@AfterClass
	public static void restore() throws Exception {
		// Puts Metal back so later tests in the same JVM do not run under the custom look and
		// feel.
		UIManager.setLookAndFeel(new MetalLookAndFeel());
	}

	@Test
	public void everyComponentGetsItsUI() throws Exception {
		// Runs on the event thread; a failed assertion inside comes back out of invokeAndWait as
		// an InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				QuaneVikLiquidLnfFrame.setLnf();
				assertTrue(UIManager.getLookAndFeel() instanceof QuaneVikLiquidLnf);
				// The delegates registered by name, and the components the windows use.
				JComponent[] cs = {new JTabbedPane(), new JScrollBar(), new JCheckBox(), new JButton(), new JToggleButton(),
						new JTableHeader(), new JInternalFrame(), new JRadioButton(), new JMenuBar(), new JSplitPane(),
						new JMenuItem(), new JComboBox(), new JSlider(), new JSeparator(), new JList(),
						new JPanel(), new JLabel(), new JTextField(), new JPasswordField(), new JTextArea(),
						new JScrollPane(), new JOptionPane(), new JTree(), new JToolBar(), new JDesktopPane(),
						new JFileChooser(), new JTable(), new JMenu(), new JPopupMenu(), new JRadioButtonMenuItem()};
				for (int i = 0; i < cs.length; i++) {
					Object ui = UIManager.getUI(cs[i]);
					assertNotNull(cs[i].getUIClassID(), ui);
					Object registered = UIManager.getDefaults().get(cs[i].getUIClassID());
					// Only delegates registered by class name in this project's package must match
					// exactly; any other delegate only has to exist.
					if (registered instanceof String && ((String) registered).startsWith("utils.swing.customlaf.")) {
						assertEquals(registered, ui.getClass().getName());
					}
				}
				// The glass dialogs hide the title bar and border of their internal frame this way.
				JInternalFrame f = new JInternalFrame();
				SHInternalFrameUI ui = (SHInternalFrameUI) f.getUI();
				JComponent title = ui.getNorthPane();
				ui.setDecorated(false);
				assertNull(ui.getNorthPane());
				assertNull(f.getBorder());
				ui.setDecorated(true);
				// Turning decoration back on must restore the very title pane taken away, not a
				// new one.
				assertEquals(title, ui.getNorthPane());
				assertNotNull(f.getBorder());
			}
		});
	}
}
