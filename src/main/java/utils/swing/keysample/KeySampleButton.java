/*
 * A button that captures one key press. A click registers the button as its own key listener and
 * shows the prompt text. The next key press removes that listener, stores the key code and shows
 * the code with a readable name. The name comes from reflection over KeyEvent's static fields.
 */
package utils.swing.keysample;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Field;

import javax.swing.JButton;

public class KeySampleButton extends JButton implements ActionListener, KeyListener
{
	String instructionText, pressToSampleText, sampledText;
	int keycode=0;

	static Class keyEventClass;

	/**
	 * Scans KeyEvent's declared fields in order and names the first one whose value equals
	 * keycode, so the match may be a constant without the VK_ prefix. Fields that are not static
	 * numbers throw inside the try and are skipped. For example, VK_PAGE_UP becomes "PAGE UP",
	 * then "page up", then "Page Up".
	 */
	public static String getUsKeyNameForKeycode(int keycode)
	{
		if (keyEventClass==null)
		{
			try { keyEventClass=Class.forName("java.awt.event.KeyEvent"); }
			catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
		}

		Field [] fields=keyEventClass.getDeclaredFields();

		for (int i=0; i<fields.length; i++)
		{
			try
			{ 
				if (((Number)fields[i].get(null)).intValue()==keycode)
				{
					String text=fields[i].getName();

					if (text.startsWith("VK_")) text=text.substring(3);

					text=text.replace('_', ' ').trim();
					text=text.toLowerCase();

					char [] cs=text.toCharArray();

					boolean upper=false;

					// Upper-cases the first character and each character that follows a space.
					for (int k=0; k<cs.length; k++)
					{
						if (k==0) cs[k]=Character.toUpperCase(cs[k]);
						if (upper) { cs[k]=Character.toUpperCase(cs[k]); upper=false; }
						if (cs[k]==' ') upper=true;
					}

					return new String(cs);
				}
			}
			catch (Exception e) { }
		}

		// Returned when no numeric static field holds the given code.
		return "?";
	}

	public KeySampleButton()
	{
		this("Click to enter a key", "Press any key...", "Key Code: ");
	}

	public KeySampleButton(String instructionText, String pressToSampleText, String sampledText)
	{
		this.instructionText=instructionText;
		this.pressToSampleText=pressToSampleText;
		this.sampledText=sampledText;

		this.setText(instructionText);
		this.addActionListener(this);
	}

	/**
	 * Listening for keys starts only after a click, so key presses before then leave the sampled
	 * code unchanged.
	 */
	public void actionPerformed(ActionEvent e)
	{
		this.addKeyListener(this);
		this.setText(pressToSampleText);
	}

	public int getSampledKeycode()
	{
		return keycode;
	}

	public void keyPressed(KeyEvent e)
	{
		this.removeKeyListener(this);
		// Holds 0 until the first press. The text shows the raw code followed by the name in
		// brackets.
		this.keycode=e.getKeyCode();
		this.setText(sampledText+keycode+" (US "+getUsKeyNameForKeycode(keycode)+")");
	}

	public void keyReleased(KeyEvent e) { }

	public void keyTyped(KeyEvent e) { }

}
