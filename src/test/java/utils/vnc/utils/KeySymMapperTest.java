package utils.vnc.utils;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Test;

public class KeySymMapperTest {

  @Test
  public void mapsAwtKeyCodesToKeySyms() {
    // Expected values are X keysyms: 0xFFE1 is Shift_L. VK_A passes through because its code,
    // 0x41, is also the keysym of 'A'.
    assertEquals(KeySymMapper.KS_BACKSPACE, KeySymMapper.getKeySymForCode(KeyEvent.VK_BACK_SPACE));
    assertEquals(KeySymMapper.KS_ESCAPE, KeySymMapper.getKeySymForCode(KeyEvent.VK_ESCAPE));
    // modifiers with no location resolve to the left-hand keysym
    assertEquals(0xFFE1, KeySymMapper.getKeySymForCode(KeyEvent.VK_SHIFT));
    // unmapped codes pass through
    assertEquals(KeyEvent.VK_A, KeySymMapper.getKeySymForCode(KeyEvent.VK_A));
  }
}
