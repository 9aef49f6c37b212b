package utils.keymapping;

import com.syrorio.nodelink.utils.DataUtils;

import java.awt.im.InputContext;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import utils.ostools.OS;

/**
 * This class can provide you with information about the keyboard layout of a particular language,
 * and also deduce what native keyboard layout to use based on the current system locale.
 *
 * To use it, do this:
 * <br/>
 * <code>
 * KeyMapping idn = KeyMapping.getKeyMappingByCurrentLocaleOrNull(); // get keymapping for your system locale, or null if cannot be determined
 * <br/>
 * int[] codeAndModifiers = idn.getCodeAndModifiersFor('/'); // get the code that needs to be typed, to write a '/' in that language, and the modifiers to use
 * </code>
 * <br/>
 * <br/>
 * It is up to you to use an appropriate library to interact with the keyboard using the above information, e.g. java.awt.Robot
 * <br/><br/>
 * If you have a way to produce keystrokes somehow with the current system's keyboard, you can get that keymapping like so:
 * <code>
 * KeyMapping kmap = KeyMapping.getKeyMappingByCurrentLocaleOrNull();
 * <br/>
 * // generate keystroke that presses character 'c'
 * int r = kmap.getMergedCodeFor(c); // contains keycode and modifiers needed to do this
 * int[] codeAndModifiers = kmap.demergeKcode(r); // get keycode and modifiers (Shift, Alt, etc.)
 * <br/>
 * // now I have the keycode in codeAndModifiers[0] and modifiers in codeAndModifiers[1]
 * <br/>
 * generateKeystroke(keycode,modifiers);
 * </code>
 */

public class KeyMapping
{

    /**
     * Each modifier takes its own decimal digit, so a combination is a plain sum, e.g.
     * Shift+Control = 1001. Changing these to values that are not powers of ten breaks
     * requiresModifier and the merged codes.
     */
    public static int SHIFT = 1;
    public static int ALT = 10;
    public static int ALT_GRAPH = 100;
    public static int CONTROL = 1000;

    public static int INDEX_KCODE = 0;
    public static int INDEX_MODIFIERS = 1;

    public static boolean CONVERT_ALT_ONLY_TO_ALTGR_ONLY = true;

    static int NEW_SECTION = 1;
    static int KEY_MAPPING = 2;


    static Object mappings_LOCK = new Object();
    static HashMap mappings = new HashMap();

    static HashMap langToKeymap = new HashMap();
	static HashMap
	countryToKeymap = new HashMap();

    private static KeyMapping localeKeyMapping;

    static {
		langToKeymap.put("catalan","Spanish");

		countryToKeymap.put("us","US");
		countryToKeymap.put("sg","British");
		countryToKeymap.put("ca","US");
    }

    String layout;
    String layoutName;






    private static class LenComparator implements Comparator
    {
        /**
         * Orders by string length, shortest first.
         */
        public int compare(Object o1, Object o2)
        {
            String s1 = (String)o1;
            String s2 = (String)o2;
			return (s1.length()-s2.length());
        }
    }


    public static KeyMapping getKeyMappingByCurrentLocaleOrDefault()
    {
		KeyMapping mapping = getKeyMappingByCurrentLocaleOrNull(false);
		if (mapping!=null) return mapping;
		// Locale.US resolves to the "US" layout through the English rules.
		return getKeyMappingByCountryLanguage(Locale.US);
	}

	public static KeyMapping getKeyMappingByCurrentLocaleOrNull()
	{
		return getKeyMappingByCurrentLocaleOrNull(false);
	}

    /**
     * Get the KeyMapping information for the user's current locale, which should be displayed on the keyboard.
     * The returned object remains valid forever since it is a static object.
     *
     * @return
     */
    public static KeyMapping getKeyMappingByCurrentLocaleOrNull(boolean refresh)
    {
		// A null result is not remembered, so the input context is asked again on every call until
		// a mapping is found.
		if (localeKeyMapping==null || refresh)
		{
			Locale kbLocale = InputContext.getInstance().getLocale();
			if (kbLocale==null) localeKeyMapping = null;
			else localeKeyMapping = getKeyMappingByCountryLanguage(kbLocale);
		}
		return localeKeyMapping;
    }


	public static KeyMapping getKeyMappingByCountryLanguage(Locale locale)
	{
		// English display names keep the matching independent of the default locale. A locale with
		// no language gives null.
		String lang = locale.getDisplayLanguage(Locale.UK);
		if (lang.length()==0) return null;
		lang = lang.toLowerCase();
		String ccode = locale.getCountry().toLowerCase();

        if (lang.equalsIgnoreCase("Catalan")) lang = "Spanish";

        if (lang.equalsIgnoreCase("English")) {
            if (ccode.equalsIgnoreCase("US") || ccode.equalsIgnoreCase("SG") ||
                    ccode.equalsIgnoreCase("IN") || ccode.equalsIgnoreCase("ZA") || ccode.equalsIgnoreCase("PH")
                    || ccode.equalsIgnoreCase("NZ") || ccode.equalsIgnoreCase("MT"))
                lang ="US";
            else if (ccode.equalsIgnoreCase("GB") || ccode.equalsIgnoreCase("IE")) lang = "British";
			else if (ccode.equalsIgnoreCase("CA")) lang = "Canadian";
            else if (ccode.equalsIgnoreCase("AU")) lang = "Australian";
            else lang ="US";
        }

        if (lang.equalsIgnoreCase("French"))
		{
			if (ccode.equalsIgnoreCase("FR")) lang = "French";
			else if (ccode.equalsIgnoreCase("CA")) lang = "Canadian";
		}

        if (lang.equalsIgnoreCase("Malay")) lang = "US";

        // This check runs after the language rules and applies whatever the language is, so AL
        // always maps to Czech.
        if (ccode.equalsIgnoreCase("AL")) lang = "Czech";
        else if (ccode.equalsIgnoreCase("MY")) lang = "US";

        if (lang.equalsIgnoreCase("Portuguese"))
        {
			if (ccode.equalsIgnoreCase("BR")) lang = "Brazilian";
			else lang = "Portuguese";
		}

        KeyMapping km = getKeyMappingByCountryLanguage(lang);
        return km;
	}


    public static KeyMapping getKeyMappingByCountryLanguage(String langOrExactName)
    {
        ArrayList matches = new ArrayList();
		System.out.println("[KeyMapping] Matching language code "+langOrExactName);
		langOrExactName = langOrExactName.toLowerCase();
		String os = "Mac";
		if (OS.isWindows()) os = "Windows";
        os = os.toLowerCase();

        langOrExactName = langOrExactName.toLowerCase();
        String[] names = AllKeyMappings.AllKeyMappingNames;
        for (int i = 0; i < names.length; i++)
        {
            // Names must start with the OS prefix, and the part after the separator that follows
            // it must contain the search term. So "us" can match several layouts, and the sort
            // below picks the shortest name.
            if (names[i].toLowerCase().startsWith(os) &&
                names[i].substring(os.length()+1).toLowerCase().contains(langOrExactName))
            {
				// make sure that if its Portueguese, its not Brazilian
				boolean avoid = false;
				// "portuguese" is also contained in Brazilian layout names, so those are excluded
				// here.
				if (langOrExactName.equalsIgnoreCase("portuguese"))
				{
					if (names[i].toLowerCase().indexOf("brazil")!=-1) avoid = true;
				}
				if (!avoid)
				{
					matches.add(names[i]);
					System.out.println("[KeyMapping] Matched key mapping "+names[i]);
				} else System.out.println("[KeyMapping] Avoiding key mapping "+names[i]);
            }
            // This is a second test, so a full layout name such as "Windows_Icelandic_Icelandic"
            // is accepted as well.
            if (names[i].toLowerCase().equals(langOrExactName))
            {
				matches.add(names[i]);
				System.out.println("[KeyMapping] Matched key mapping exactly "+names[i]);
			}
        }
        // The sort runs by ascending length. Collections.sort is stable, so names of equal length
        // keep their order in AllKeyMappingNames.
        Collections.sort(matches,new LenComparator());

        if (matches.size()>0)
        {
            String chosen = (String)matches.get(0);
            System.out.println("[KeyMapping] Chose key mapping "+chosen);
            KeyMapping km = null;
            // Loaded mappings are shared through this cache and keyed by layout name. A null from
            // generateKeyMapping is not stored, so it is tried again on the next call.
            synchronized (mappings_LOCK)
            {
                km = (KeyMapping)mappings.get(chosen);
                if (km==null)
                {
					km = AllKeyMappings.generateKeyMapping(chosen);
					if (km!=null) mappings.put(chosen,km);
				}
            }
            return km;
        }
        return null;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append(layout+" ('"+layoutName+"')\n");

        Object[] keys = fullcode_to_char.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
        {
            sb.append(""+keys[i]+" = "+fullcode_to_char.get(keys[i])+"\n");
        }
        return sb.toString();

    }

    HashMap kcode_to_char;
    HashMap fullcode_to_char;
    HashMap char_to_fullcode;

    public KeyMapping()
    {
        this.kcode_to_char = new HashMap();
        this.fullcode_to_char = new HashMap();
        this.char_to_fullcode = new HashMap();
    }

    public String getName()
    {
		return layoutName;
	}


    /**
     * Get the merged code, i.e. the code that has the modifier encoded into it
     *
     * @param c
     * @return
     */
    public int getMergedCodeFor(char c)
    {
        // Returns 0 when the character is absent; see the zero-keycode rule in loadMapping.
        Integer obj = (Integer)char_to_fullcode.get(new Character(c));
        if (obj==null) return 0;
        return obj.intValue();
    }

    /**
     * Get the key code and modifiers you should use
     *
     * @param c
     * @return
     */
    public int[] getCodeAndModifiersFor(char c)
    {
        Integer obj = (Integer)char_to_fullcode.get(new Character(c));
        if (obj==null) return null;
        int fullcode = obj.intValue();
        return demergeKcode(fullcode);
    }

    /**
     * Get a list of all characters that this keyboard can produce
     *
     * @return
     */
    public Character[] listAllChars()
    {
        Object[] allchars = char_to_fullcode.keySet().toArray();
        Character[] ch = new Character[allchars.length];
        for (int i = 0; i < ch.length; i++)
        {
            ch[i] = (Character)allchars[i];
        }
        return ch;
    }

    /**
     * Checks if a modifier includes Alt
     * @param modifiers
     * @return
     */
    public boolean requiresAlt(int modifiers)
    {
        return requiresModifier(ALT,modifiers);
    }

    /**
     * Checks if a modifier includes Shift
     * @param modifiers
     * @return
     */
    public boolean requiresShift(int modifiers)
    {
        return requiresModifier(SHIFT,modifiers);
    }

    /**
     * Checks if a modifier includes Control
     * @param modifiers
     * @return
     */
    public boolean requiresControl(int modifiers)
    {
        return requiresModifier(CONTROL,modifiers);
    }

    /**
     * Checks if a modifier includes AltGraph
     * @param modifiers
     * @return
     */
    public boolean requiresAltGraph(int modifiers)
    {
        return requiresModifier(ALT_GRAPH,modifiers);
    }

    /**
     * Checks if a modifier includes a particular key
     * @param MODIFIER
     * @param modifiers
     * @return
     */
    public boolean requiresModifier(int MODIFIER, int modifiers)
    {
        // Works only when each modifier is a single power of ten and appears at most once, so each
        // decimal digit is 0 or 1. For 1101 and AltGr (100): 1101 % 1000 = 101, then 101 - 1 =
        // 100, which matches.
        modifiers = modifiers % (MODIFIER*10);
        modifiers = modifiers - (modifiers % MODIFIER);
        if (modifiers==MODIFIER) return true;
        return false;
    }

    /**
     * Get a code that includes the modifiers
     * @param kcode
     * @param modifiers
     * @return
     */
    public static int mergeKcode(int kcode, int modifiers)
    {
        // The modifiers sit above five decimal digits, so kcode must stay in 0..99999 or it runs
        // into the modifier digits. Shift+AltGr (101) with kcode 65 gives 10100065. The largest
        // sum, 1111, gives 111100000, which still fits in an int.
        return kcode + 100000 * modifiers;
    }

    /**
     * Split the merged code into the key code, and the modifiers that must be pressed at the same time
     * @param merged
     * @return
     */
    public static int[] demergeKcode(int merged)
    {
        int[] tmp = new int[2];
        // This reverses mergeKcode: 10100065 % 100000 = 65 (keycode) and 10100065 / 100000 = 101
        // (Shift+AltGr).
        tmp[0] = merged % 100000;
        tmp[1] = merged / 100000;
		return tmp;
    }

    /**
     * Sanitise makes a string appear as a valid file name, by replacing every character that is
     * not a letter or digit with an underscore
     *
     * @param s
     * @return
     */
    public static String sanitise(String s)
    {
        StringBuffer sb = new StringBuffer();
        int len = s.length();
        for (int i = 0; i < len; i++)
        {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) sb.append(c);
            else sb.append('_');
        }
        return sb.toString();
    }

    /**
     * Load a KeyMapping from a GZIP file
     *
     * @param in
     * @return
     */
    public static KeyMapping loadMappingSafeZipped(InputStream in, boolean print)
    {
		// Any failure, including a bad GZIP header or a bad record, gives null after printing the
		// trace.
		try {
			return loadMapping(new GZIPInputStream(in),print);
		} catch (Throwable x)
		{
			x.printStackTrace();
			return null;
		}
	}

    /**
     * Load a KeyMapping from an uncompressed file
     *
     * @param in
     * @return
     */
    public static KeyMapping loadMapping(InputStream in, boolean print) throws Exception
    {
        KeyMapping km = new KeyMapping();
        km.layout = DataUtils.readNStringUTF8(in,100000).trim();
        km.layoutName = DataUtils.readNStringUTF8(in,100000).trim();
        if (print) System.out.println("Layout: "+km.layout);
        System.out.println("Layout Name: "+km.layoutName);

        int modifiers = 0;

        try {

            // The data is two UTF-8 strings, then records tagged by an int. Tag 1 starts a
            // section: a count and that many modifier names, which apply to every following tag 2
            // record (keycode, char) until the next section. An unknown tag gives null. The loop
            // ends only at EOFException, which is also the only path that closes the stream.
            while (true) {
                int next = DataUtils.readInt(in);
                if (next == NEW_SECTION) {
                    if (print) System.out.println(" ----- NEW SECTION ----- ");
                    int mods = DataUtils.readInt(in);

                    // some key mappings can specify the ALT modifier
                    // this is a problem, so we need to convert it to just AltGrapah

                    modifiers = 0;

                    for (int i = 0; i < mods; i++) {
                        String modifier = DataUtils.readNStringUTF8(in, 100000);
                        if (print)
                            System.out.println(" --- Modifier: " + modifier);
                        // Unrecognised modifier names are skipped and add nothing.
                        if (modifier.equals("VK_SHIFT")) modifiers += SHIFT;
                        else if (modifier.equals("VK_ALT")) modifiers += ALT;
                        else if (modifier.equals("VK_ALT_GRAPH"))
                            modifiers += ALT_GRAPH;
                        else if (modifier.equals("VK_CONTROL"))
                            modifiers += CONTROL;
                    }

                    // Only a section whose sole modifier is Alt is converted. Alt combined with
                    // Shift or Control is kept as it is.
                    if (CONVERT_ALT_ONLY_TO_ALTGR_ONLY && modifiers==ALT) {
                        modifiers = ALT_GRAPH;
                        if (print) System.out.println(" --- WARNING - converting this modifier to Alt Graph only");
                    }


                } else if (next == KEY_MAPPING) {
                    int code = DataUtils.readInt(in);
                    char ch = DataUtils.readChar(in);

                    // This rejects the whole layout. Because of it no stored merged code is ever 0,
                    // so getMergedCodeFor can return 0 to mean "no mapping".
                    if (code==0) {
                        System.err.println("WARNING! key mapping "+km.layoutName+" contains a ZERO keycode!");
                        return null;
                    }

                    Character CH = new Character(ch);
                    // if the char is already there or not
                    if (km.char_to_fullcode.containsKey(CH)) {
                        if (km.requiresAltGraph(modifiers)) {
                            int exfullcode = ((Integer) km.char_to_fullcode.get(CH)).intValue();
                            int exmodifiers = demergeKcode(exfullcode)[1];
                            if (km.requiresAlt(exmodifiers)) {
                                km.char_to_fullcode.remove(CH); // remove it, so it can be overwritten
                                System.err.println("WARNING! overwriting [" + CH + "] to use AltGr instead of Alt");
                            }
                        }
                    }

                    if (!km.char_to_fullcode.containsKey(CH)) {

                        if (print)
                            System.out.println(code + " = " + ch);
                        int fullCode = mergeKcode(code, modifiers);
                        km.char_to_fullcode.put(new Character(ch), new Integer(fullCode));
                        // Filled only when the character is new. A keycode seen again for another
                        // new character under different modifiers replaces the earlier entry here.
                        km.kcode_to_char.put(new Integer(code), new Character(ch));
                        km.fullcode_to_char.put(new Integer(fullCode), new Character(ch));
                    }

                } else {
                    System.out.println("PROBLEM LOADING KEYMAP");
                    return null;
                }
            }

        } catch (EOFException e)
        {
            try {
                in.close();
            } catch (IOException ioe)
            {

            }
            if (print)
                System.out.println("Finished Printing.");
            return km;
        }

    }


    public static void diffLayouts(KeyMapping m1, KeyMapping m2)
    {
		diffLayouts(m1,m2,true);
	}

    private static void diffLayouts(KeyMapping m1, KeyMapping m2, boolean andSwitch)
    {
		System.out.println("\n\n ------ Comparing "+m1.layoutName+" to "+m2.layoutName+" ------");
		// Merged codes are at most nine digits (1111 modifiers gives 111100000 plus the keycode),
		// so the padding keeps the columns aligned.
		DecimalFormat df = new DecimalFormat("000000000");
		Iterator it = m1.fullcode_to_char.keySet().iterator();
		while (it.hasNext())
		{
			Integer kcode = (Integer)it.next();
			Character c1 = (Character)m1.fullcode_to_char.get(kcode);
			Character c2 = (Character)m2.fullcode_to_char.get(kcode);
			if (c2==null)
			{
				System.out.println(""+df.format(kcode)+" produces "+c1+" in "+m1.layoutName+" but nothing in "+m2.layoutName);
			} else
			{
				if (c1.charValue()==c2.charValue()) continue;
				System.out.println(""+df.format(kcode)+" produces "+c1+" in "+m1.layoutName+" but "+c2+" in "+m2.layoutName);
			}
		}
		// The reverse pass finds codes present only in m2. Differing characters are printed once
		// in each direction.
		if (andSwitch) diffLayouts(m2,m1,false);
	}


    public static void main(String[] args)
    {

        System.out.println(""+AllKeyMappings.AllKeyMappingNames.length+" total mappings");

		// The process exits here, so nothing after this line runs.
		getKeyMappingByCountryLanguage("Windows_Icelandic_Icelandic");
		System.exit(0);

        getKeyMappingByCurrentLocaleOrNull();

        Locale[] locales = Locale.getAvailableLocales();

        System.out.println(""+locales.length+" locales");

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < locales.length; i++) {
            // get the KeyMapping for this local
            // if no mapping, give a warning
            if (getKeyMappingByCountryLanguage(locales[i])==null)
            {
                String lang = locales[i].getDisplayLanguage();
                if (lang.length()==0) sb.append("NO LANGUAGE FOR LOCALE "+locales[i]).append('\n');
                else sb.append("UNMAPPED  (lang:"+locales[i].getDisplayLanguage()+") "+"Locale "+locales[i]+" (country:"+locales[i].getDisplayCountry()+") (countryCode:"+locales[i].getCountry()+")").append('\n');
            }
        }

        System.out.println(sb.toString());

        String[] countries = Locale.getISOCountries();
        System.out.println(""+countries.length+" countries");

        for (int i = 0; i < countries.length; i++)
        {
        }

        Locale kbLocale = InputContext.getInstance().getLocale();

        System.out.println("Current keyboard locale is "+kbLocale.getDisplayLanguage());

        KeyMapping m1 = getKeyMappingByCountryLanguage("spanish");
        KeyMapping m2 = getKeyMappingByCountryLanguage("icelandic");
        diffLayouts(m1,m2);

    }
}
