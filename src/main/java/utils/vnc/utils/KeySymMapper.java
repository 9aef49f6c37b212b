/*
 * Translates AWT key events or raw AWT keycodes into VNC keysym values for a set of special keys,
 * and passes ordinary characters through. Three static tables, filled once when the class loads
 * and keyed by AWT keycode, hold the mapping: one for keys that have no side, one for left
 * modifiers and one for right modifiers. The event-based lookup tries the sideless table, then the
 * table for the key's reported side, then the typed character, then the raw keycode. The int-based
 * lookup has no side information, so it tries the sideless table and then only the left table.
 */
package utils.vnc.utils;

import java.awt.event.KeyEvent;
import java.util.HashMap;

/**
 * Mapper for a sub-set of all possible NoVNC KeySyms to the 
 * matching awt keycodes.
 *
 */
public class KeySymMapper {
	public static final int KS_BACKSPACE          =0xFF08;
	public static final int KS_TAB                =0xFF09;
	public static final int KS_LINEFEED           =0xFF0A;
	public static final int KS_CLEAR              =0xFF0B;
	public static final int KS_RETURN             =0xFF0D;
	public static final int KS_PAUSE              =0xFF13;
	public static final int KS_SCROLL_LOCK        =0xFF14;
	public static final int KS_SYS_REQ            =0xFF15;
	public static final int KS_ESCAPE             =0xFF1B;
	public static final int KS_DELETE             =0xFFFF;

	public static final int KS_HOME               =0xFF50;
	public static final int KS_LEFT               =0xFF51;
	public static final int KS_UP                 =0xFF52;
	public static final int KS_RIGHT              =0xFF53;
	public static final int KS_DOWN               =0xFF54;
	/**
	 * KS_PRIOR and KS_PAGE_UP have the same value, as do KS_NEXT and KS_PAGE_DOWN, so either name
	 * yields the same keysym.
	 */
	public static final int KS_PRIOR              =0xFF55;
	public static final int KS_PAGE_UP            =0xFF55;
	public static final int KS_NEXT               =0xFF56;
	public static final int KS_PAGE_DOWN          =0xFF56;
	public static final int KS_END                =0xFF57;
	public static final int KS_BEGIN              =0xFF58;


	public static final int KS_SELECT             =0xFF60;
	public static final int KS_PRINTSCREEN        =0xFF61;
	public static final int KS_EXECUTE            =0xFF62;
	public static final int KS_INSERT             =0xFF63;
	public static final int KS_UNDO               =0xFF65;
	public static final int KS_REDO               =0xFF66;
	public static final int KS_MENU               =0xFF67;
	public static final int KS_FIND               =0xFF68;
	public static final int KS_CANCEL             =0xFF69;
	public static final int KS_HELP               =0xFF6A;
	public static final int KS_BREAK              =0xFF6B;
	/**
	 * KS_MODE_SWITCH and KS_SCRIPT_SWITCH have the same value.
	 */
	public static final int KS_MODE_SWITCH        =0xFF7E;
	public static final int KS_SCRIPT_SWITCH      =0xFF7E;
	public static final int KS_NUM_LOCK           =0xFF7F;

	public static final int KS_F1                 =0xFFBE;
	public static final int KS_F2                 =0xFFBF;
	public static final int KS_F3                 =0xFFC0;
	public static final int KS_F4                 =0xFFC1;
	public static final int KS_F5                 =0xFFC2;
	public static final int KS_F6                 =0xFFC3;
	public static final int KS_F7                 =0xFFC4;
	public static final int KS_F8                 =0xFFC5;
	public static final int KS_F9                 =0xFFC6;
	public static final int KS_F10                =0xFFC7;
	public static final int KS_F11                =0xFFC8;
	public static final int KS_F12                =0xFFC9;

	/**
	 * Modifier keysyms come in left and right pairs, and the side tables below decide which one an
	 * AWT modifier gets.
	 */
	public static final int KS_SHIFT_L            =0xFFE1;    /* Left shift */
	public static final int KS_SHIFT_R            =0xFFE2;    /* Right shift */
	public static final int KS_CTRL_L             =0xFFE3;    /* Left control */
	public static final int KS_CTRL_R             =0xFFE4;    /* Right control */
	public static final int KS_META_L             =0xFFE7;    /* Left meta */
	public static final int KS_META_R             =0xFFE8;    /* Right meta */
	public static final int KS_ALT_L              =0xFFE9;    /* Left alt */
	public static final int KS_ALT_R              =0xFFEA;    /* Right alt */
	

	/** Map from AWT keycode to NoVNC keysyms */
	private static HashMap keyMap=new HashMap();
	/** Map from AWT keycode to NoVNC left handed keysyms */
	private static HashMap leftKeyMap=new HashMap();
	/** Map from AWT keycode to NoVNC right handed keysyms */
	private static HashMap rightKeyMap=new HashMap();


	static {

		//Basic awt keycodes to vnc keysyms
		keyMap.put(new Integer(KeyEvent.VK_BACK_SPACE),new Integer(KS_BACKSPACE));
		keyMap.put(new Integer(KeyEvent.VK_TAB),new Integer(KS_TAB));
		keyMap.put(new Integer(13),new Integer(KS_LINEFEED));
		keyMap.put(new Integer(KeyEvent.VK_CLEAR),new Integer(KS_CLEAR));
		keyMap.put(new Integer(KeyEvent.VK_ENTER),new Integer(KS_RETURN));
		keyMap.put(new Integer(KeyEvent.VK_PAUSE),new Integer(KS_PAUSE));
		keyMap.put(new Integer(KeyEvent.VK_SCROLL_LOCK),new Integer(KS_SCROLL_LOCK));
		keyMap.put(new Integer(KeyEvent.VK_ESCAPE),new Integer(KS_ESCAPE));
		keyMap.put(new Integer(KeyEvent.VK_DELETE),new Integer(KS_DELETE));

		keyMap.put(new Integer(KeyEvent.VK_HOME),new Integer(KS_HOME));
		keyMap.put(new Integer(KeyEvent.VK_LEFT),new Integer(KS_LEFT));
		keyMap.put(new Integer(KeyEvent.VK_UP),new Integer(KS_UP));
		keyMap.put(new Integer(KeyEvent.VK_RIGHT),new Integer(KS_RIGHT));
		keyMap.put(new Integer(KeyEvent.VK_DOWN),new Integer(KS_DOWN));
		keyMap.put(new Integer(KeyEvent.VK_PAGE_UP),new Integer(KS_PAGE_UP));
		keyMap.put(new Integer(KeyEvent.VK_PAGE_DOWN),new Integer(KS_PAGE_DOWN));
		keyMap.put(new Integer(KeyEvent.VK_END),new Integer(KS_END));
		keyMap.put(new Integer(KeyEvent.VK_BEGIN),new Integer(KS_BEGIN));
		keyMap.put(new Integer(KeyEvent.VK_PRINTSCREEN),new Integer(KS_PRINTSCREEN));

		keyMap.put(new Integer(KeyEvent.VK_INSERT),new Integer(KS_INSERT));
		keyMap.put(new Integer(KeyEvent.VK_UNDO),new Integer(KS_UNDO));
		keyMap.put(new Integer(KeyEvent.VK_AGAIN),new Integer(KS_REDO));
		keyMap.put(new Integer(KeyEvent.VK_FIND),new Integer(KS_FIND));
		keyMap.put(new Integer(KeyEvent.VK_CANCEL),new Integer(KS_CANCEL));
		keyMap.put(new Integer(KeyEvent.VK_HELP),new Integer(KS_HELP));

		keyMap.put(new Integer(KeyEvent.VK_NUM_LOCK),new Integer(KS_NUM_LOCK));

		keyMap.put(new Integer(KeyEvent.VK_F1),new Integer(KS_F1));
		keyMap.put(new Integer(KeyEvent.VK_F2),new Integer(KS_F2));
		keyMap.put(new Integer(KeyEvent.VK_F3),new Integer(KS_F3));
		keyMap.put(new Integer(KeyEvent.VK_F4),new Integer(KS_F4));
		keyMap.put(new Integer(KeyEvent.VK_F5),new Integer(KS_F5));
		keyMap.put(new Integer(KeyEvent.VK_F6),new Integer(KS_F6));
		keyMap.put(new Integer(KeyEvent.VK_F7),new Integer(KS_F7));
		keyMap.put(new Integer(KeyEvent.VK_F8),new Integer(KS_F8));
		keyMap.put(new Integer(KeyEvent.VK_F9),new Integer(KS_F9));
		keyMap.put(new Integer(KeyEvent.VK_F10),new Integer(KS_F10));
		keyMap.put(new Integer(KeyEvent.VK_F11),new Integer(KS_F11));
		keyMap.put(new Integer(KeyEvent.VK_F12),new Integer(KS_F12));

		// A modifier has one AWT keycode for both sides, so modifiers live in the side tables and
		// not in keyMap. keyMap is checked first, so an entry there would make the side check
		// unreachable.
		leftKeyMap.put(new Integer(KeyEvent.VK_SHIFT),new Integer(KS_SHIFT_L));
		leftKeyMap.put(new Integer(KeyEvent.VK_CONTROL),new Integer(KS_CTRL_L));
		leftKeyMap.put(new Integer(KeyEvent.VK_META),new Integer(KS_META_L));
		leftKeyMap.put(new Integer(KeyEvent.VK_ALT),new Integer(KS_ALT_L));

		rightKeyMap.put(new Integer(KeyEvent.VK_SHIFT),new Integer(KS_SHIFT_R));
		rightKeyMap.put(new Integer(KeyEvent.VK_CONTROL),new Integer(KS_CTRL_R));
		rightKeyMap.put(new Integer(KeyEvent.VK_META),new Integer(KS_META_R));
		// The right table keys right Alt under VK_ALT_GRAPH, not VK_ALT. A VK_ALT event reported
		// on any side other than left finds no entry here and falls through to the character or
		// keycode.
		rightKeyMap.put(new Integer(KeyEvent.VK_ALT_GRAPH),new Integer(KS_ALT_R));
	}


	/** This function returns any NoVNC key mapping if it exists, if not returns the java
	 * keychar, otherwise returns the keyCode 
	 */
	public static int getKeySymForCode(KeyEvent e) {

		// Sideless keys win first: VK_F1, for example, returns 0xFFBE whatever its location.
		Integer result=(Integer)keyMap.get(new Integer(e.getKeyCode()));
		if(result != null) {
			return result.intValue();
		}

		// Only KEY_LOCATION_LEFT selects the left table. Standard, right, numpad and unknown
		// locations all use the right table, so a VK_SHIFT event with standard location returns
		// KS_SHIFT_R (0xFFE2).
		if(e.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT) {
			result=(Integer)leftKeyMap.get(new Integer(e.getKeyCode()));
			if(result != null) {
				return result.intValue();
			}
		} else {
			result=(Integer)rightKeyMap.get(new Integer(e.getKeyCode()));
			if(result != null) {
				return result.intValue();
			}
		}

		if(e.getKeyChar() != '\uFFFF' && e.getKeyChar() != 0) {
			return e.getKeyChar();
		}

		// For a key with neither a mapping nor a character, the AWT keycode goes out unchanged, so
		// the caller receives an AWT code rather than a keysym.
		return e.getKeyCode();
	}

	/** This code will return the NoVNC keysym for the
	 * specified AWT keycode.
	 * @param code to map
	 * @returns value if found otherwise returns the original code
	 */
	public static int getKeySymForCode(int code) {
		// Without location data a modifier code resolves to its left keysym, so VK_CONTROL gives
		// KS_CTRL_L (0xFFE3). The right table is never consulted, so VK_ALT_GRAPH comes back as
		// its own keycode.
		Integer result=(Integer)keyMap.get(new Integer(code));
		if(result != null) {
			return result.intValue();
		}

		result=(Integer)leftKeyMap.get(new Integer(code));
		if(result != null) {
			return result.intValue();
		}

		// Unmapped codes, including ordinary letter keycodes, are returned as given.
		return code;
	}

}
