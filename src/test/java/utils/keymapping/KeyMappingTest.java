/*
 * Checks that locale and name lookups find the expected layouts, that layouts give a key code and
 * modifier mask per character, and that a bad layout stream is refused with null.
 */
package utils.keymapping;

import static org.junit.Assert.*;

import com.syrorio.nodelink.utils.DataUtils;

import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.junit.Test;

/** The layouts KeyMapping's language rules ask for are there, and give the keys of their characters. */
public class KeyMappingTest {

  @Test
  public void rulesFindTheirLayouts() {
    // Each row holds language, country and the expected layout name; for example, "en","CA" must
    // give "Canadian French".
    String[][] want = {
      { "en", "US", "US" }, { "en", "GB", "British" }, { "en", "CA", "Canadian French" },
      { "en", "AU", "Australian" }, { "en", "NZ", "US" }, { "fr", "FR", "French" }, { "fr", "CA", "Canadian French" },
      { "ca", "ES", "Spanish" }, { "sq", "AL", "Czech" }, { "pt", "BR", "Brazilian" }, { "pt", "PT", "Portuguese" },
    };
    for (int i = 0; i < want.length; i++)
      assertEquals(want[i][2], KeyMapping.getKeyMappingByCountryLanguage(new Locale(want[i][0], want[i][1])).getName());
    // The lookup also accepts a single string, not only a Locale.
    assertEquals("Icelandic", KeyMapping.getKeyMappingByCountryLanguage("Windows_Icelandic_Icelandic").getName());
    // A locale with no rule gives null instead of a default layout.
    assertNull(KeyMapping.getKeyMappingByCountryLanguage(new Locale("de", "DE")));
  }

  @Test
  public void layoutsGiveKeysAndModifiers() throws Exception {
    // Layouts can also be found by a lowercase layout name.
    KeyMapping us = KeyMapping.getKeyMappingByCountryLanguage("us");
    // The result is {key code, modifier mask}; a mask of 0 means the key is pressed with no
    // modifier.
    assertArrayEquals(new int[] { KeyEvent.VK_A, 0 }, us.getCodeAndModifiersFor('a'));
    assertArrayEquals(new int[] { KeyEvent.VK_2, KeyMapping.SHIFT }, us.getCodeAndModifiersFor('@'));
    assertEquals(95, us.listAllChars().length); // space and printable ASCII
    KeyMapping fr = KeyMapping.getKeyMappingByCountryLanguage("french");
    assertArrayEquals(new int[] { KeyEvent.VK_A, 0 }, fr.getCodeAndModifiersFor('a'));
    assertArrayEquals(new int[] { KeyEvent.VK_2, 0 }, fr.getCodeAndModifiersFor('é'));
    assertArrayEquals(new int[] { KeyEvent.VK_0, KeyMapping.ALT_GRAPH }, fr.getCodeAndModifiersFor('@'));
    // A character that the layout cannot type gives null.
    assertNull(us.getCodeAndModifiersFor('é'));

    // a layout with a zero keycode is refused, and the program goes on
    ByteArrayOutputStream zero = new ByteArrayOutputStream();
    DataUtils.writeString(zero, "xx");
    DataUtils.writeString(zero, "Broken");
    DataUtils.writeInt(zero, KeyMapping.KEY_MAPPING);
    DataUtils.writeInt(zero, 0);
    zero.write(new byte[] { 0, 'a' });
    // Returning null instead of throwing lets the caller go on loading other layouts.
    assertNull(KeyMapping.loadMapping(new ByteArrayInputStream(zero.toByteArray()), false));
  }
}
