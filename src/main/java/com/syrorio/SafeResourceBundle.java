package com.syrorio;

import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.shelp.common.Language;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.Set;

/**
 * Bundle that fixes some of the problems in the release version of java's ResourceBundle
 * - its possible to do character set conversion on a property file by property file basis
 * - its possible to set a substitution bundle - so that any keys/values that arent found here
 * will go to the substitution bundle to be resolved
 * - its possible to "replace" substrings in the property value(s) before its returned
 *
 **/

public class SafeResourceBundle extends PropertyResourceBundle 
{
    private static Map REPLACE_MAP = Collections.synchronizedMap(new HashMap());
    private static List IGNORE_LIST = Collections.synchronizedList(new ArrayList());
    /**
     * Adds a (target) replacement string to a (key...) string in the internal replacement database.
     * Any value containing one of the ignore strings is returned without replacements.
     * <p/>
     * Example:
     * <p/>
     * SafeResourceBundle.addReplaceString("SEND YOUR AOL BUDDY ICON", "SEND YOUR ATT BUDDY ICON", new String[]{"MY AOL
     * BUDDY ICON"}); <p/> Then this would come along and do the rest of the replacements :
     * SafeResourceBundle.addReplaceString("AOL", "AT\&T", new String[]{"SEND YOUR AOL BUDDY ICON","MY AOL BUDDY
     * ICON","SUN AOL", "MERGE AOL TO CURRENT VERSION","MERGE ATT INTO CURRENT VERSION"});
     */
    public static void addReplaceString(final String s, final String s1, final String[] ignore) {
        // A null key or replacement adds nothing; otherwise ignore must not be null.
        if (s == null || s1 == null) {
            return;
        }
        // A repeated key overwrites its replacement, but ignore strings pile up across calls,
        // duplicates included, and are never removed.
        REPLACE_MAP.put(s, s1);
        for (int j = 0; j < ignore.length; j++) {
            IGNORE_LIST.add(ignore[j]);
        }
    }

    /**
     * @returns a new string with replacements made in the internal replacement database
     */
    public static String replaceAll(final String s) {
        // With no replacements registered, the ignore list is not checked at all.
        if (REPLACE_MAP.size() == 0) {
            return s;
        }
        // One ignore substring anywhere in s leaves the whole string untouched for every key.
        for (int i = 0; i < IGNORE_LIST.size(); i++) {
            final String ignore = (String) IGNORE_LIST.get(i);
            if (s.indexOf(ignore) != -1) {
                return s;
            }
        }
        StringBuffer sb = new StringBuffer(s);
        final Set set = REPLACE_MAP.keySet();
        for (final Iterator it = set.iterator(); it.hasNext(); ) {
            final String key = (String) it.next();
            final String value = (String) REPLACE_MAP.get(key);
            if (value == null) {
                continue;
            }
            if (key.equals(value)) {
                continue;
            }
            // The search resumes after the inserted value, so a value that contains its key is not
            // replaced again: "AB" to "XABX" turns "ABAB" into "XABXXABX". Keys run in HashMap
            // order, so overlapping keys can give order-dependent results.
            for (int startIndex = sb.indexOf(key); startIndex != -1; startIndex = sb.indexOf(key, startIndex + value.length())) {
                sb = sb.replace(startIndex, startIndex + key.length(), value);
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        {
            File f = new File("lib/translations/en.txt");
            FileInputStream fis = new FileInputStream(f);
            SafeResourceBundle def = new SafeResourceBundle(fis);
            f = new File("configuration/translations/en.txt");
            fis = new FileInputStream(f);
            SafeResourceBundle subst = new SafeResourceBundle(fis);
            def.setSubstitutionBundle(subst);
            System.out.println(def.getString("ALLTIME"));
        }
    }

    public SafeResourceBundle(final InputStream str) throws IOException {
        super(new InputStreamReader(str, "ISO-8859-1"));
        try {
            // Field initializers have already run, so a file without a charset entry sets charset
            // to null and its values are not converted; a blank entry does the same.
            this.charset = (String) super.handleGetObject("charset");
            if (this.charset != null) {
                this.charset = this.charset.trim();
                if (this.charset.length() == 0) {
                    this.charset = null;
                }
            }
        } catch (final Exception ex) {
            this.charset = "UTF-8";
        }
    }

    private SafeResourceBundle() throws IOException {
        // An empty stream gives a bundle with no entries whose charset stays "UTF-8".
        super(new ByteArrayInputStream(new byte[]{}));
    }

    //get a newly initialized safe resource bundle
    public static SafeResourceBundle getEmptyBundle() {
        try {
            return new SafeResourceBundle();
        } catch (Exception ex) {
            // Callers get null if construction fails.
            return null;
        }
    }

    public static void loadTestBundle() throws IOException
    {
        try
        {
            InputStream urlin=new FileInputStream("lib/translations/en.txt");
            final byte[] tmp=DataUtils.readAll(urlin); urlin.close();
            final SafeResourceBundle langRes=new SafeResourceBundle(new ByteArrayInputStream(tmp));
            // Replaces the default language bundle; any error is printed and DEFLANG keeps its old
            // value.
            Language.DEFLANG=langRes;
        }catch(Throwable t){t.printStackTrace();}
    }

    String charset = "UTF-8";

    public Object handleGetObject(final String key) {
        Object out = null;
        // The substitution bundle wins; because it returns the key itself for a missing entry, a
        // result equal to the key falls through to this bundle.
        if (substitutionBundle != null) {
            out = substitutionBundle.getString(key);
        }
        if (out == null || out.equals(key)) {
            out = super.handleGetObject(key);
            if (out == null) {
                // A missing key comes back as the key, so lookups here never return null.
                return key;
            }
            try {
                if (charset == null) {
                    out = out;
                } else {
                    // The file is read as ISO-8859-1, so values are turned back into its bytes
                    // and decoded with the file's charset.
                    out = new String(((String) out).getBytes("ISO-8859-1"), charset);
                }
            } catch (final UnsupportedEncodingException uee) {
                System.out.println("Warning - charset " + charset + " not supported");
                // An unsupported charset is reported once, and conversion stays off for later
                // lookups on this bundle.
                charset = null;
                out = out;
            } catch (final Exception ex) {
                out = out;
            }
        }
        // Replacements also apply to the key returned for a missing entry.
        if (out instanceof String) {
            return replaceAll((String) out);
        }
        return out;
    }

    public String getString(final String key, final Object[] replacement) {
        final String str = super.getString(key);
        // MessageFormat treats apostrophes in the value as quote characters.
        return MessageFormat.format(str, replacement);
    }

    public void setSubstitutionBundle(final SafeResourceBundle subst) {
        this.substitutionBundle = subst;
    }

    private SafeResourceBundle substitutionBundle = null;
}
