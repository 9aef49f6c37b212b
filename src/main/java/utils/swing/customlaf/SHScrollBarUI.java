package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

/**
 * ScrollBar delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHScrollBarUI extends MetalScrollBarUI {

	public static ComponentUI createUI(JComponent c) {
		// Each scroll bar gets its own delegate; the look and feel calls this reflectively.
		return new SHScrollBarUI();
	}
}
