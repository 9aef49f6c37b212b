package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import com.birosoft.liquid.LiquidMenuItemUI;

/**
 * MenuItem delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHMenuItemUI extends LiquidMenuItemUI {

	public static ComponentUI createUI(JComponent c) {
		// Each menu item gets its own delegate, created reflectively by the look and feel.
		return new SHMenuItemUI();
	}
}
