/*
 * Opens a URL on macOS by trying three strategies in turn: the Cocoa NSWorkspace class, the
 * MRJFileUtils class and the open command. openURL moves to the next strategy when one returns
 * false or throws, and throws an exception of its own when all three fail. The classes are reached
 * through reflection, and the looked-up Class objects and the NSWorkspace class loader are cached
 * in static fields for later calls.
 */
package utils.swing.browser;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class MacBrowser {
    
    /**
     * Created the first time NSWorkspace has to be loaded from the system Java directory, and
     * reused after that.
     */
    private static ClassLoader nsWorkspaceLoader;

    
    static Class cachedUrlClass;
    static Class cachedStringClass;

    private static boolean openMacNSWorkspaceURL(URL url) throws Exception {
        Class nsWorkspaceClass = null;
        try {
            // The class is looked up on the normal class path first; if that fails but its class
            // file exists on disk, it is loaded through a class loader rooted at that directory.
            // If neither finds it, nsWorkspaceClass stays null, getMethod below throws, and
            // openURL counts that as failure of this strategy.
            nsWorkspaceClass = Class.forName("com.apple.cocoa.application.NSWorkspace");
        } catch (ClassNotFoundException ex) {
            if (new File("/System/Library/Java/com/apple/cocoa/application/NSWorkspace.class").exists()) {
                if (nsWorkspaceLoader == null) nsWorkspaceLoader = new URLClassLoader(new URL[] { new File("/System/Library/Java").toURL() });
                nsWorkspaceClass = Class.forName("com.apple.cocoa.application.NSWorkspace", true, nsWorkspaceLoader);
            }
        }
        Method sharedWorkspace = nsWorkspaceClass.getMethod("sharedWorkspace");
        Object workspace = sharedWorkspace.invoke(null);
        
        
        Class workspaceClass = nsWorkspaceClass;
        
        Class[] openUrlParams = new Class[1];
        
        if ( cachedUrlClass == null ) {
            try {
                cachedUrlClass = Class.forName("java.net.URL");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        
        openUrlParams[0] = cachedUrlClass;
        
        Method openURL = workspaceClass.getMethod("openURL", openUrlParams);
        
        
        // The Boolean returned by openURL on the shared workspace becomes this strategy's result.
        Boolean success = (Boolean) openURL.invoke(workspace, url);
        
        return success.booleanValue();
    }

    private static boolean openMacMRJURL(URL url) throws Exception {
        
        Class MRJFileUtilsClass = Class.forName("com.apple.mrj.MRJFileUtils");
        
        Class[] params = new Class[1];
        
        
        if ( cachedStringClass == null ) {
            try {
                cachedStringClass = Class.forName("java.lang.String");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        
        params[0] = cachedStringClass;
        
        Method m1 = MRJFileUtilsClass.getMethod("openURL", params);
        
        m1.invoke(null, url.toString());
        
        // Success here means only that the reflective call returned without throwing.
        return true;
        
    }

    private static boolean openMacOpenURL(URL url) throws Exception {
        
        // which open exits with 0 only when an open command is found, so a nonzero code makes this
        // strategy return false without launching anything.
        Process p = Runtime.getRuntime().exec("which open");
        
        ReadThread rt1 = new ReadThread(p.getInputStream());
        ReadThread rt2 = new ReadThread(p.getErrorStream());
        
        rt1.start();
        rt2.start();
        
        int returnCode = p.waitFor();
        
        if (returnCode == 0) {
            
            p = Runtime.getRuntime().exec("open " + url);
            
            rt1 = new ReadThread(p.getInputStream());
            rt2 = new ReadThread(p.getErrorStream());
            
            rt1.start();
            rt2.start();
            
            returnCode = p.waitFor();
            
            // Success is reported once open has exited, whatever its exit code.
            return true;
            
        } else {
            return false;
        }
        
    }


    public static void openURL(URL url) throws Exception {
        try {
            if ( openMacNSWorkspaceURL(url) ) {
                return;
            }
        } catch ( Throwable t ) {
        
        }
    
        try {
            if ( openMacMRJURL(url) ) {
                return;
            }
        } catch ( Throwable t ) {
        
        }
        
        try {
            if ( openMacOpenURL(url) ) {
                return;
            }
        } catch ( Throwable t ) {
        
        }
        
        throw new Exception("[MacBrowser] Unable to open URL in browser...");
    }

}
