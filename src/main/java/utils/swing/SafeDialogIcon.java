/*
 * Sets a dialog's window icon in two independent steps: it calls setIconImage on the dialog
 * through reflection, then sets the same image on the dialog's owner frame. Each step has its own
 * catch, so a failure in one is printed and the other still runs. The two Class lookups are cached
 * in static fields and reused on later calls.
 */
package utils.swing;

import java.awt.Frame;
import java.awt.Image;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

public class SafeDialogIcon {
    
    public static void setDialogIcon(JDialog dialog, ImageIcon image) {
        // Unwraps the icon to its Image and delegates to the Image overload.
        setDialogIcon(dialog, image.getImage());
    }
    
    static Class cachedJDialogClass;
    static Class cachedImageClass;
    
    public static void setDialogIcon(JDialog dialog, Image image) {
        try {
            // Look up JDialog.setIconImage reflectively, it may not exist on older runtimes
            if ( cachedJDialogClass == null ) {
                try {
                    cachedJDialogClass = Class.forName("javax.swing.JDialog");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
            
            Class[] paramTypes = new Class[1];
            
            if ( cachedImageClass == null ) {
                try {
                    cachedImageClass = Class.forName("java.awt.Image");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
            
            paramTypes[0] = cachedImageClass;
            
            Method m = cachedJDialogClass.getMethod("setIconImage", paramTypes);
                
            if ( m != null ) {
                m.invoke(dialog, new Object[] { image });
            }
        
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
        
        
        try {
            // The cast fails when the owner is not a Frame, and a null owner fails on the next
            // call; both cases end in the catch below.
            Frame f1 = (Frame) dialog.getOwner();
            f1.setIconImage(image);
        } catch ( Throwable t ) {
            t.printStackTrace();
        }
    }
    
}
