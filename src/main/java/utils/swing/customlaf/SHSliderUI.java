package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalSliderUI;

/**
 * Slider delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHSliderUI extends MetalSliderUI {

	public static ComponentUI createUI(JComponent c) {
		// Each slider gets its own delegate, created reflectively by the look and feel.
		return new SHSliderUI();
	}
}
