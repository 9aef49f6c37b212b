package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;

/**
 * TableHeader delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHTableHeaderUI extends BasicTableHeaderUI {

	public static ComponentUI createUI(JComponent c) {
		// Each table header gets its own delegate; the look and feel calls this reflectively.
		return new SHTableHeaderUI();
	}
}
