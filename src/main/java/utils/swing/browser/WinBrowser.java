/*
 * Opens a URL on Windows by running rundll32 with url.dll's FileProtocolHandler, which passes the
 * argument to the program registered for it. Two reader threads drain each launched process's
 * output, and the process is not waited for.
 */
package utils.swing.browser;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

public class WinBrowser {
    private static final String WIN_PATH = "rundll32";
    private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
    
    public static void openURL(URL url) throws Exception {
        String cmd;
        // Only the protocol is compared, ignoring case, so both FILE: and file: URLs take the
        // local path route.
        if ( url.getProtocol().equalsIgnoreCase("file") ) {
            // file: URLs pass their path instead of the URL; percent escapes such as %20 in the
            // path are decoded, while a literal '+' is kept as it is.
            String file = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
            openLocalFile(new File(file));
        } else {
            // For example, a web URL is launched as rundll32 url.dll,FileProtocolHandler followed
            // by the URL's text.
            cmd = new StringBuffer(WIN_PATH).append(" ").append(WIN_FLAG).append(" ").append(url).toString();
            
            Process p = Runtime.getRuntime().exec(cmd);
            
            ReadThread rt1 = new ReadThread(p.getInputStream());
            ReadThread rt2 = new ReadThread(p.getErrorStream());
            
            rt1.start();
            rt2.start();
        }
    }
    
    private static void openLocalFile(File file) throws Exception {
        String cmd = new StringBuffer(WIN_PATH).append(" ").append(WIN_FLAG).append(" ").append(file).toString();
        
        Process p = Runtime.getRuntime().exec(cmd);
        
        ReadThread rt1 = new ReadThread(p.getInputStream());
        ReadThread rt2 = new ReadThread(p.getErrorStream());
        
        rt1.start();
        rt2.start();
    }
}
