package utils.swing;

import java.awt.Window;
import java.lang.reflect.Method;

/**
 *  Reflective access to com.sun.awt.AWTUtilities, ignoring any failure.
 *
 */
public class SafeAwtUtilities {

	static Class windowClass;

	public static boolean isSupported() {
		try {
			// True whenever the class loads; it does not test whether the window actually supports
			// transparency.
			Class clazz = Class.forName("com.sun.awt.AWTUtilities");
			if (clazz != null) {
				return true;
			}
		}
		catch (ClassNotFoundException e) { }
		return false;
	}


	/**
	 * Sets the degree of transparency for a given Window.
	 * Doesn't make actual changes when this feature is not supported.
	 *
	 * @param window a window to set the opacity to.
	 * @param opacity a value from <code>0.0f</code> and
	 *        <code>1.0f</code> inclusive set the transparency.
	 */
	public static void setWindowOpacity(Window window, float opacity) {
		try {
			Class clazz = Class.forName("com.sun.awt.AWTUtilities");
			Method method = clazz.getDeclaredMethod("setWindowOpacity",
					new Class[] {
							windowClass == null ?
									(windowClass = Class.forName("java.awt.Window")) : windowClass,
									float.class });
			// The target method is static, so invoke gets null as its target; any failure,
			// including a missing class or method, is silently ignored.
			method.invoke(null, new Object[] { window, new Float(opacity) });
		}
		catch (Throwable e) { }
	}

	
	public static void setWindowOpaque(Window window, boolean opaque) {
		try {
			Class clazz = Class.forName("com.sun.awt.AWTUtilities");
			Method method = clazz.getDeclaredMethod("setWindowOpaque",
					new Class[] {
							windowClass == null ?
									(windowClass = Class.forName("java.awt.Window")) : windowClass,
									boolean.class });
			// Failures are swallowed here too, so the call may leave the window unchanged.
			method.invoke(null, new Object[] { window, new Boolean(opaque) });
		}
		catch (Throwable e) { }
	}
}
