package utils.swing.customlaf;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import com.birosoft.liquid.LiquidComboBoxUI;

/**
 * ComboBox delegate of the custom look and feel. A box with the client property NAKED=YES (see
 * SHNakedComboBox) is drawn without border and background: just its value and the arrow.
 */
public class SHComboBoxUI extends LiquidComboBoxUI {

	public static ComponentUI createUI(JComponent c) {
		return new SHComboBoxUI();
	}

	private boolean isNaked() {
		// Only the exact string "YES" turns this on; Boolean.TRUE or "yes" do not.
		return "YES".equals(comboBox.getClientProperty("NAKED"));
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		// Covers a box that already has the property when its UI is installed.
		if (isNaked()) makeNaked();
	}

	/** The property is usually set after the box is built, so it is followed as it changes. */
	public PropertyChangeListener createPropertyChangeListener() {
		final PropertyChangeListener inherited = super.createPropertyChangeListener();
		return new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// The inherited handling runs first, so combo box property changes behave as
				// before.
				inherited.propertyChange(e);
				// Only switching the property on is handled here. Once applied, the naked look
				// stays.
				if ("NAKED".equals(e.getPropertyName()) && isNaked()) makeNaked();
			}
		};
	}

	private void makeNaked() {
		comboBox.setBorder(null);
		comboBox.setOpaque(false);
		arrowButton.setBorderPainted(false);
		arrowButton.setContentAreaFilled(false);
	}

	public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
		// With no background painted, the parent shows through behind the value.
		if (!isNaked()) super.paintCurrentValueBackground(g, bounds, hasFocus);
	}
}
