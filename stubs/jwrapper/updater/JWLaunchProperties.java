package jwrapper.updater;

import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the launcher host program: this app's launch properties, which are the system
 * properties launch.KEY.
 */
public class JWLaunchProperties {

	public static Properties getAsProperties() {
		Properties all = System.getProperties();
		Properties props = new Properties();
		for (Iterator i = all.stringPropertyNames().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (key.startsWith("launch.")) {
				props.setProperty(key.substring("launch.".length()), all.getProperty(key));
			}
		}
		return props;
	}
}
