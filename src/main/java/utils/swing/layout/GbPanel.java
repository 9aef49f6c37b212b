/*
 * A JPanel that passes its grid-bag adds to a GbPanelWrapper built on itself, which sets the
 * layout in the constructor. The shorter add uses the default insets: zero, or those given at
 * construction.
 */
package utils.swing.layout;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A JPanel laid out by GridBagLayout; see GbPanelWrapper for the add methods.
 */
public class GbPanel extends JPanel {

	private GbPanelWrapper wrapper;

	public GbPanel() {
		wrapper = new GbPanelWrapper(this);
	}

	public GbPanel(Insets defaultInsets) {
		wrapper = new GbPanelWrapper(this, defaultInsets);
	}

	public void add(Component c, int x, int y, int w, int h, double weightx, double weighty, int anchor, int fill) {
		wrapper.add(c, x, y, w, h, weightx, weighty, anchor, fill);
	}

	public void add(Component c, int x, int y, int w, int h, double weightx, double weighty, int anchor, int fill, Insets insets) {
		wrapper.add(c, x, y, w, h, weightx, weighty, anchor, fill, insets);
	}
}
