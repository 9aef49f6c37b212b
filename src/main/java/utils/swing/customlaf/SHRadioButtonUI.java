package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRadioButtonUI;

/**
 * RadioButton delegate of the custom look and feel, registered by name in QuaneVikLiquidLnf.
 */
public class SHRadioButtonUI extends MetalRadioButtonUI {

	public static ComponentUI createUI(JComponent c) {
		// Each radio button gets its own delegate; the look and feel calls this reflectively.
		return new SHRadioButtonUI();
	}
}
