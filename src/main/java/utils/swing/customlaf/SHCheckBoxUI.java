package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalCheckBoxUI;

/**
 * CheckBox delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHCheckBoxUI extends MetalCheckBoxUI {

	/**
	 * Each checkbox gets its own delegate; the look and feel calls this reflectively.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new SHCheckBoxUI();
	}
}
