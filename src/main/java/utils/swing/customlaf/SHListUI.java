package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicListUI;

/**
 * List delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHListUI extends BasicListUI {

	public static ComponentUI createUI(JComponent c) {
		// Each list gets its own delegate; the look and feel calls this reflectively.
		return new SHListUI();
	}
}
