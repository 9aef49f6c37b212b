package utils.swing.layout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Gives an existing panel a GridBagLayout and adds components to it by grid cell, with insets
 * that default to those given at construction.
 */
public class GbPanelWrapper {

	private JPanel target;
	private Insets defaultInsets;

	public GbPanelWrapper(JPanel target) {
		this(target, new Insets(0, 0, 0, 0));
	}

	public GbPanelWrapper(JPanel target, Insets defaultInsets) {
		this.target = target;
		// Insets are stored as given, not copied.
		this.defaultInsets = defaultInsets;
		// Replaces whatever layout the target had before.
		target.setLayout(new GridBagLayout());
	}

	public void add(Component c, int x, int y, int w, int h, double weightx, double weighty, int anchor, int fill) {
		add(c, x, y, w, h, weightx, weighty, anchor, fill, defaultInsets);
	}

	public void add(Component c, int x, int y, int w, int h, double weightx, double weighty, int anchor, int fill, Insets insets) {
		// w and h are the numbers of grid cells spanned; internal padding is always 0.
		target.add(c, new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill, insets, 0, 0));
	}
}
