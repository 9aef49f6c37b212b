package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import com.birosoft.liquid.LiquidComboBoxUI;

/**
 * ComboBox delegate of the custom look and feel. A box with the client property NAKED=YES (see
 * SHNakedComboBox) is drawn without its border and button face: just its value and the arrow.
 */
public class SHComboBoxUI extends LiquidComboBoxUI {

	public static ComponentUI createUI(JComponent c) {
		return new SHComboBoxUI();
	}

	public void installUI(JComponent c) {
		super.installUI(c);
		if ("YES".equals(c.getClientProperty("NAKED"))) {
			c.setBorder(null);
			c.setOpaque(false);
			arrowButton.setBorderPainted(false);
			arrowButton.setContentAreaFilled(false);
		}
	}
}
