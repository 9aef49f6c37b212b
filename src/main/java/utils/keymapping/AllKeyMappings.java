package utils.keymapping;

import java.io.InputStream;

/**
 * The keyboard layouts KeyMapping can load: those its language and country rules name, for
 * Windows and for the other systems ("Mac"). A name is system_language_layout; both systems share
 * the layout's data, the resource language_layout.gz beside this class (the KeyMapping.loadMapping
 * format, gzipped).
 */
public class AllKeyMappings
{
	static final String[] LAYOUTS = {
		"English_US", "English_British", "English_Australian", "French_Canadian", "French_French",
		"Spanish_Spanish", "Czech_Czech", "Portuguese_Portuguese", "Portuguese_Brazilian",
		"Icelandic_Icelandic",
	};

	/**
	 * Windows names fill the first half and Mac names the second, each in LAYOUTS order.
	 */
	public static final String[] AllKeyMappingNames = new String[LAYOUTS.length*2];

	static
	{
		for (int i = 0; i < LAYOUTS.length; i++)
		{
			AllKeyMappingNames[i] = "Windows_"+LAYOUTS[i];
			// The Mac name sits LAYOUTS.length places after the Windows name for the same layout.
			AllKeyMappingNames[LAYOUTS.length+i] = "Mac_"+LAYOUTS[i];
		}
	}

	/** loads the named layout; null if there is no such layout or its data can't be read */
	public static KeyMapping generateKeyMapping(String name)
	{
		// Everything up to the first '_' is dropped, so "Mac_French_Canadian" and
		// "Windows_French_Canadian" load the same resource. A name without '_' is used whole,
		// since indexOf gives -1.
		InputStream in = AllKeyMappings.class.getResourceAsStream(KeyMapping.sanitise(name.substring(name.indexOf('_')+1))+".gz");
		if (in == null)
			return null;
		return KeyMapping.loadMappingSafeZipped(in, false);
	}
}
