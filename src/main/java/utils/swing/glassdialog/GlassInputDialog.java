/*
 * Asks the user for one line of text inside a GlassDialog. The constructor builds a label and a
 * text field above a Cancel/OK row, then shows the dialog, and the caller reads getInput
 * afterwards. Button clicks, and Enter or Escape typed in the field, all pass through
 * actionPerformed(Object). That method records in OK whether the user confirmed and then hides the
 * dialog.
 */
package utils.swing.glassdialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import utils.swing.customlaf.SHButtonUI;
import utils.swing.icons.SpacerIcon;
import utils.swing.layout.GbPanel;

public class GlassInputDialog extends GlassDialog implements ActionListener,KeyListener{
	
	JLabel label = new JLabel("Input:",JLabel.LEFT);
	JTextField field = new JTextField(25);
	JPanel panel = new JPanel();
	GbPanel buttons = new GbPanel(new Insets(2,10,2,0));
	JButton bok = new JButton(UIManager.getString("OptionPane.okButtonText"));
	JButton bc = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
	
	public GlassInputDialog(RootPaneContainer rootPane, String title, String text, Icon icon, String okstring, String definput){
		super(rootPane, 300, 200, true, false, false);
		SHButtonUI.makeButtonBlue(bok);
		if (okstring != null)
			bok.setText(okstring);
		setTitle(title);

		getContentPane().add(panel);
		panel.setLayout(new BorderLayout());
		if (icon != null)
			panel.add("West", new JLabel(new SpacerIcon(icon,5,5,5,5),SwingConstants.CENTER));
		panel.add("South",buttons);
		buttons.add(bc,0,0,1,1,1000,0,GridBagConstraints.EAST,0);
		buttons.add(bok,1,0,1,1,0,0,GridBagConstraints.EAST,0);
		// Adding bc and bok to this panel moves them out of buttons, because a Swing component has
		// only one parent. The 1x2 GridLayout then gives both buttons the width of the wider one.
		JPanel buttonWidthPanel = new JPanel(new GridLayout(1,2,10,10));
		buttonWidthPanel.add(bc);
		buttonWidthPanel.add(bok);
		buttons.add(buttonWidthPanel,0,0,1,1,1,1,GridBagConstraints.EAST,0);
		buttons.setBorder(BorderFactory.createEmptyBorder(10,10,10,6));
		
		label.setText(text);
		field.setText(definput);

		GridBagLayout gbl = new GridBagLayout();
		
		JPanel tmp = new JPanel();
		tmp.setLayout(gbl);
		
		// Both rows get equal weights, so spare height is split between them, and the SOUTH and
		// NORTH anchors pull the label and field together at the middle.
		gbl.setConstraints(label,new GridBagConstraints(0,0,1,1,100.0,100.0,GridBagConstraints.SOUTH,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
		gbl.setConstraints(field,new GridBagConstraints(0,1,1,1,100.0,100.0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(5,5,5,5),0,0));
		
		tmp.add(label);
		tmp.add(field);

		panel.add("Center",tmp);

		bok.addActionListener(this);
		bc.addActionListener(this);
		field.addKeyListener(this);

		setFocusComponent(field);

		super.initAndPack();
		// GlassOptionPane.showInputDialog calls getInput as soon as this constructor returns.
		setVisible(true);
	}
	
	/**
	 * Becomes true only through bok or Enter. It stays false after Cancel, after Escape, or when
	 * the dialog is hidden by any other route.
	 */
	boolean OK = false;
	
	public void actionPerformed(ActionEvent e){
		Object o = e.getSource();
		actionPerformed(o);
	}

	/**
	 * Shared by both buttons and both keys. Any other source leaves OK unchanged but still hides
	 * the dialog.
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
	 * Returns null unless OK was set, so an empty field confirmed with OK gives "" rather than
	 * null.
	 */
	public String getInput(){
		if (OK){
			return field.getText();
		}
		return null;
	}
	
	/**
	 * Only the field carries this listener, so Enter and Escape act only while it has focus.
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
