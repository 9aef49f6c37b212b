package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalSeparatorUI;

/**
 * Separator delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHSeparatorUI extends MetalSeparatorUI {

	public static ComponentUI createUI(JComponent c) {
		// Each separator gets its own delegate; the look and feel calls this reflectively.
		return new SHSeparatorUI();
	}
}
