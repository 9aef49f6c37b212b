/*
 * Turns on antialiased text through four independent routes: system properties, static flags of an
 * older internal SwingUtilities2 class, the desktop font hints map, and an AATextInfo value stored
 * in the UIManager defaults under the key of the newer internal SwingUtilities2 class. Each route
 * is guarded on its own, so if one is missing on the running JVM, the others still take effect.
 */
package utils.swing.aa;

import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.util.Map;

import javax.swing.UIManager;

public class AntiAliasingEnforcer {

    
    public static void tryToSetAllFontsAntialiased() {
        try {
            System.setProperty("swing.aatext", "true");
            System.setProperty("awt.useSystemAAFontSettings", "on");
        } catch ( Throwable t1 ) {
        }
    
        try {
            Class SwingUtilities2Class = Class.forName("com.sun.java.swing.SwingUtilities2");
            Field f = SwingUtilities2Class.getDeclaredField("AA_TEXT");
            f.setAccessible(true);
            f.setBoolean(null, true);
    
            f = SwingUtilities2Class.getDeclaredField("AA_TEXT_DEFINED");
            f.setAccessible(true);
            f.setBoolean(null, true);
    
        } catch (Throwable t2) {
        }
    
        Toolkit tk = Toolkit.getDefaultToolkit();
        // The desktop may supply no hints, in which case the property is null and this step is
        // skipped.
        Map map = (Map) tk.getDesktopProperty("awt.font.desktophints");
        if (map != null) {
            map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            map.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }

        try {
            Class SwingUtilities2Class = Class.forName("sun.swing.SwingUtilities2");
    
            Boolean lafCond = (Boolean)SwingUtilities2Class.getDeclaredMethod("isLocalDisplay").invoke(null);
    
            // now I have the correct parameter
            Class aaInfoClass = Class.forName("sun.swing.SwingUtilities2$AATextInfo");
            // getAATextInfo is given the isLocalDisplay result, and the object it returns is
            // stored under AA_TEXT_PROPERTY_KEY below.
            Object myAA = aaInfoClass.getDeclaredMethod("getAATextInfo", new Class[] { boolean.class }).invoke(null, new Object[] { lafCond });
    
            Field p = SwingUtilities2Class.getDeclaredField("AA_TEXT_PROPERTY_KEY");
            p.setAccessible(true);
            Object key = p.get(null);  // static field
            UIManager.getDefaults().put(key, myAA);
    
        } catch (Throwable t3) {
        }    
    }
}
