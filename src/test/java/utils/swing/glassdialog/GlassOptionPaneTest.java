package utils.swing.glassdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Glass dialogs over a plain frame (default look and feel): they block it and return the choice. */
public class GlassOptionPaneTest {

	static JFrame frame;

	@BeforeClass
	public static void showFrame() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new JFrame();
				frame.setBounds(0, 0, 500, 400);
				frame.setVisible(true);
			}
		});
	}

	@AfterClass
	public static void closeFrame() {
		frame.dispose();
	}

	/** Runs the dialog on its own thread, waits for its button, clicks it and returns the result. */
	private Object answer(Callable dialog, final String button) throws Exception {
		FutureTask task = new FutureTask(dialog);
		new Thread(task).start();
		AbstractButton b = null;
		for (int i = 0; i < 100 && (b == null || GlassDialog.currentlyShowingGlassDialog == null); i++) {
			Thread.sleep(50);
			b = find(frame.getLayeredPane(), button);
		}
		assertTrue("dialog is modal", GlassDialog.currentlyShowingGlassDialog.isBlocked());
		final AbstractButton click = b;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				click.doClick();
			}
		});
		Object result = task.get();
		assertEquals(null, GlassDialog.currentlyShowingGlassDialog);
		return result;
	}

	private static AbstractButton find(Container c, String text) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) && k.isShowing()) return (AbstractButton) k;
			if (k instanceof Container) {
				AbstractButton b = find((Container) k, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	@Test
	public void dialogsReturnTheChosenOption() throws Exception {
		assertEquals(Boolean.TRUE, answer(new Callable() {
			public Object call() {
				return Boolean.valueOf(GlassOptionPane.showConfirmDialog(frame, "Go on?", "Confirm", null));
			}
		}, UIManager.getString("OptionPane.yesButtonText")));
		assertEquals(Boolean.FALSE, answer(new Callable() {
			public Object call() {
				return Boolean.valueOf(GlassOptionPane.showConfirmDialog(frame, "Go on?", "Confirm", null));
			}
		}, UIManager.getString("OptionPane.noButtonText")));
		Callable pick = new Callable() {
			public Object call() {
				return Integer.valueOf(GlassOptionPane.showOptionDialog(frame, "Pick", "Option", new String[] {"a", "b", "c"}, 2));
			}
		};
		assertEquals(Integer.valueOf(2), answer(pick, UIManager.getString("OptionPane.okButtonText")));
		assertEquals(Integer.valueOf(-1), answer(pick, UIManager.getString("OptionPane.cancelButtonText")));
		assertEquals("typed", answer(new Callable() {
			public Object call() {
				return GlassOptionPane.showInputDialog(frame, "Name", "Input", null, "typed");
			}
		}, UIManager.getString("OptionPane.okButtonText")));
	}
}
