package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalInternalFrameUI;

/**
 * Internal frame whose title bar and border can be taken away and brought back.
 */
public class SHInternalFrameUI extends MetalInternalFrameUI {

	private boolean decorated = true;
	private JComponent hiddenTitlePane;
	private Border hiddenBorder;

	public SHInternalFrameUI(JInternalFrame frame) {
		super(frame);
	}

	public static ComponentUI createUI(JComponent c) {
		return new SHInternalFrameUI((JInternalFrame) c);
	}

	/** False hides the title bar and the border, true shows them again. */
	public void setDecorated(boolean decorated) {
		// A repeated call with the same value does nothing. This keeps the saved pane and border
		// from being overwritten with null.
		if (decorated == this.decorated) return;
		this.decorated = decorated;
		if (decorated) {
			setNorthPane(hiddenTitlePane);
			frame.setBorder(hiddenBorder);
		} else {
			// The pane and border are saved before being cleared, so a later true can restore
			// them.
			hiddenTitlePane = getNorthPane();
			hiddenBorder = frame.getBorder();
			setNorthPane(null);
			frame.setBorder(null);
		}
	}
}
