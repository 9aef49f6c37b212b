/*
 * Opens a URL in the system browser. It first uses the opener for the detected OS and, only if
 * that opener throws, falls back to java.awt.Desktop reached through reflection. When none of the
 * OS checks match, the method returns without opening anything.
 */
package utils.swing.browser;

import java.lang.reflect.Method;
import java.net.URL;

import utils.ostools.OS;

public class Browser {
    
    static Class cachedUriClass;
    
    
    public static void openURL(URL url) {
        
        try {
            if ( OS.isWindows() ) {
                WinBrowser.openURL(url);
            }
            if ( OS.isMacOS() ) {
                MacBrowser.openURL(url);
            }
            if ( OS.isLinux() ) {
                LinuxBrowser.openURL(url);
            }
            // Returning here means the Desktop route runs only after an exception from a platform
            // opener, such as the one MacBrowser throws when all its strategies fail.
            return;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        
        
        try {
            Class DesktopClass = Class.forName("java.awt.Desktop");
            
            Method m1 = DesktopClass.getMethod("isDesktopSupported");
            Method m2 = DesktopClass.getMethod("getDesktop");
            
            Class[] params = new Class[1];
            
            if ( cachedUriClass == null ) {
                try {
                    cachedUriClass = Class.forName("java.net.URI");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
            
            params[0] = cachedUriClass;
            
            Method m3 = DesktopClass.getMethod("browse", params);
            
            
            
            // browse is called only when isDesktopSupported reports true; toURI can throw for a
            // URL that is not a valid URI, and the catch prints that.
            Boolean b = (Boolean) m1.invoke(null);
            if ( b.booleanValue() ) {
                Object o2 = m2.invoke(null);
                
                m3.invoke(o2, url.toURI());
            }
            
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
        
        
        
    }
    
    public static void main(String[] args) throws Exception {
        URL url = new URL("http://www.google.co.uk");
        
        Browser.openURL(url);
    }
}
