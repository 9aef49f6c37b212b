/*
 * Shows a centred 500x150 frame with an icon on the left, the text split into one label per line
 * and an optional single button at the bottom. The window close button does nothing. Clicking the
 * button hides the frame until addActionListener swaps in another listener. Showing the frame also
 * brings it to the front.
 */
package com.syrorio.shelp.util;

import com.syrorio.sdesktop.ClientBranding;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import utils.ostools.osx.OSXAdapter;
import utils.swing.customlaf.QuaneVikLiquidLnfFrame;
import utils.swing.layout.GbPanel;

/**
 * Displays a visibility dialog to users.  
 */
public class SimpleGatewayVisibilityDialog extends QuaneVikLiquidLnfFrame implements ActionListener {
	
	JButton cancel;
	
	public SimpleGatewayVisibilityDialog(String title, String button, ImageIcon icon, String text, ImageIcon buttonIcon) {
		super(title);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int W = 500;
		int H = 150;
		// Centres on the screen: on a 1920x1080 screen, x = 960 - 250 = 710 and y = 540 - 75 =
		// 465.
		setBounds(d.width/2-W/2,d.height/2-H/2,W,H);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		try {
			setIconImage(ClientBranding.get().getLogo32(true).getImage());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		JPanel main = new JPanel();
		getContentPane().add(main);
		main.setLayout(new BorderLayout());
		
		// The button is always created so that listener calls work, but it is added to the layout
		// only when its text is non-null.
		cancel = new JButton(button);
		if (buttonIcon != null) {
			cancel.setIcon(buttonIcon);
		}
		
		if (button!=null) {
			JPanel buttons = new JPanel();
			main.add("South", buttons);
			buttons.setLayout(new FlowLayout(FlowLayout.CENTER));
			buttons.add(cancel);
		}
		
		JPanel icony = new JPanel();
		icony.setLayout(new BorderLayout());
		icony.add("West", new JLabel("  "));
		icony.add("Center", new JLabel("", icon, JLabel.CENTER));
		icony.add("East", new JLabel("  "));
		main.add("West", icony);
		
		GbPanel gb = new GbPanel(new Insets(3,3,3,3));
		int HH = 0;
		// The filler panels above and below have weight 1000 against 10 for each label, so the
		// text lines stay vertically centred.
		gb.add(new JPanel(), 0, HH++, 1, 1, 100, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			gb.add(new JLabel(lines[i], SwingConstants.LEFT), 0, HH++, 1, 1, 100, 10, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		}
		gb.add(new JPanel(), 0, HH++, 1, 1, 100, 1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		main.add("Center", gb);
		
		cancel.addActionListener(this);
	}

	/**
	 * Removes only the default hide listener; calling this twice leaves both supplied listeners
	 * attached.
	 */
	public void addActionListener(ActionListener al) {
		cancel.removeActionListener(this);
		cancel.addActionListener(al);
	}
	
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			toFront();
			requestFocus();
			// Besides toFront and requestFocus, this asks OSXAdapter for foreground.
			OSXAdapter.requestForeground(false);
		}
	}

	public void actionPerformed(ActionEvent e) {
		setVisible(false);
	}
}
