package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * ToggleButton delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHToggleButtonUI extends MetalToggleButtonUI {

	public static ComponentUI createUI(JComponent c) {
		// Each toggle button gets its own delegate; the look and feel calls this reflectively.
		return new SHToggleButtonUI();
	}
}
