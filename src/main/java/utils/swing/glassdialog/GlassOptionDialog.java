/*
 * Lets the user pick one entry from a list of strings inside a GlassDialog. The constructor fills
 * a combo box above an OK/Cancel row, selects the starting index, and shows the dialog, and the
 * caller reads getOption afterwards. Clicks and Enter or Escape on the box all end in
 * actionPerformed(Object). That method sets OK and hides the dialog.
 */
package utils.swing.glassdialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import utils.swing.customlaf.SHButtonUI;
import utils.swing.icons.SpacerIcon;

public class GlassOptionDialog extends GlassDialog implements ActionListener,KeyListener{
	
	JLabel label = new JLabel("Select:",JLabel.LEFT);
	JComboBox box;
	JPanel panel = new JPanel();
	JPanel buttons = new JPanel();
	JButton bok = new JButton(UIManager.getString("OptionPane.okButtonText"));
	JButton bc = new JButton(UIManager.getString("OptionPane.cancelButtonText"));

	public GlassOptionDialog(RootPaneContainer rootPane, String title, String text, Icon icon, String[] options, int option){
		super(rootPane, 300, 200, true, false, false);
		setTitle(title);
		SHButtonUI.makeButtonBlue(bok);

		getContentPane().add(panel);
		panel.setLayout(new BorderLayout());
		if (icon != null)
			panel.add("West", new JLabel(new SpacerIcon(icon,10,10,10,10),SwingConstants.CENTER));
		panel.add("South",buttons);
		JPanel tmp = new JPanel();
		// The 1x2 GridLayout makes OK and Cancel the same width, and the FlowLayout around it
		// keeps the pair at its preferred size, centred.
		tmp.setLayout(new GridLayout(1,2));
		buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
		buttons.add(tmp);
		tmp.add(bok);
		tmp.add(bc);

		label.setText(text);
		box = new JComboBox(options);
		// An index of -1 leaves nothing selected, and an index outside -1 to options.length-1
		// makes JComboBox throw IllegalArgumentException.
		box.setSelectedIndex(option);

		GridBagLayout gbl = new GridBagLayout();
		
		JPanel tmp1 = new JPanel();
		tmp1.setLayout(gbl);
		
		gbl.setConstraints(label,new GridBagConstraints(0,0,1,1,100.0,100.0,GridBagConstraints.SOUTH,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
		gbl.setConstraints(box,new GridBagConstraints(0,1,1,1,100.0,100.0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));

		tmp1.add(label);
		tmp1.add(box);

		panel.add("Center",tmp1);

		bok.addActionListener(this);
		bc.addActionListener(this);
		box.addKeyListener(this);

		setFocusComponent(box);

		super.initAndPack();
		setVisible(true);
	}
	
	/**
	 * Becomes true only through bok or Enter. It stays false after Cancel, Escape or any other
	 * hide.
	 */
	boolean OK = false;
	
	public void actionPerformed(ActionEvent e){
		Object o = e.getSource();
		actionPerformed(o);
	}

	/**
	 * Any source other than the two buttons leaves OK unchanged but still hides the dialog.
	 */
	public void actionPerformed(Object o){
		if (o == bok){
			OK = true;
		} else if (o == bc){
			OK = false;
		}
		setVisible(false);
	}
	
	/**
	 * Gives -1 on cancel. It also gives -1 when OK was pressed with nothing selected, for example
	 * after starting with option -1.
	 */
	public int getOption(){
		if (OK){
			return box.getSelectedIndex();
		}
		return -1;
	}
	
	/**
	 * Attached to the combo box, so these keys act while the box has focus.
	 */
	public void keyPressed(KeyEvent e){
		if (e.getKeyCode() == KeyEvent.VK_ENTER){
			actionPerformed(bok);
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
			actionPerformed(bc);
		}
	}

   public void keyReleased(KeyEvent e){}

   public void keyTyped(KeyEvent e){}
}
