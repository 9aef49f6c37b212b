package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalSplitPaneUI;

/**
 * SplitPane delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHSplitPaneUI extends MetalSplitPaneUI {

	public static ComponentUI createUI(JComponent c) {
		// Each split pane gets its own delegate; the look and feel calls this reflectively.
		return new SHSplitPaneUI();
	}
}
