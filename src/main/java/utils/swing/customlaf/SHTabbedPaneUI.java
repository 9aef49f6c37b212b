package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

/**
 * TabbedPane delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHTabbedPaneUI extends MetalTabbedPaneUI {

	public static ComponentUI createUI(JComponent c) {
		// Each tabbed pane gets its own delegate; the look and feel calls this reflectively.
		return new SHTabbedPaneUI();
	}
}
