/*
 * Puts a JFileChooser in a modal, untinted GlassDialog that the constructor packs and shows, so
 * the constructor blocks until the chooser fires an action. That action records whether it was a
 * cancel and hides the dialog; selectedOK then reports the choice.
 */
package utils.swing.glassdialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

public class GlassFileDialog extends GlassDialog implements ActionListener {

	JPanel panel = new JPanel();
	
	public GlassFileDialog(RootPaneContainer rootPane, String title, JFileChooser jfc) {
		super(rootPane,300,200,true,false,false);
		this.setTitle(title);
		this.getContentPane().add(panel);
		panel.setLayout(new BorderLayout());
		panel.add("Center",jfc);
		jfc.addActionListener(this);
		jfc.requestFocusInWindow();		
		super.initAndPack();
		this.setVisible(true);
	}
	
	boolean OK = false;
	
	public boolean selectedOK() {return OK;}
	
	public void actionPerformed(ActionEvent e) {
		// JFileChooser's cancel command "CancelSelection" lowercases to contain "cancel"; any
		// other command, such as "ApproveSelection", counts as OK.
		if (e.getActionCommand().toLowerCase().indexOf("cancel")!=-1) {
			OK = false;
		} else {
			OK = true;
		}
		this.setVisible(false);
	}


	
}
