package utils.swing;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Installs a look and feel; a failure is printed and the current one stays.
 */
public class SafeLookAndFeel {

	public static void setLookAndFeel(LookAndFeel lnf) {
		try {
			UIManager.setLookAndFeel(lnf);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
