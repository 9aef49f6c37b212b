/*
 * Checks that the SwingUtil size setters change only the dimension they are given and keep the
 * other.
 */
package utils.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.junit.Test;

public class SwingUtilTest {

	@Test
	public void sizeRules() {
		JButton a = new JButton("OK"), b = new JButton("A much longer label");
		b.setFont(b.getFont().deriveFont(20f));
		// The sizes are taken before the call, so they are the natural ones; b's larger font makes
		// it the widest.
		int wide = b.getPreferredSize().width, ha = a.getPreferredSize().height, hb = b.getPreferredSize().height;
		// Both buttons take b's width, but each keeps its own height.
		SwingUtil.setSizesToWidest(new JComponent[] {a, b});
		assertEquals(new Dimension(wide, ha), a.getPreferredSize());
		assertEquals(new Dimension(wide, hb), b.getPreferredSize());

		JButton c = new JButton("C");
		// setWidth sets both the preferred and the minimum width and keeps the natural height.
		SwingUtil.setWidth(c, 70);
		assertEquals(new Dimension(70, ha), c.getPreferredSize());
		assertEquals(new Dimension(70, ha), c.getMinimumSize());
		// setHeight leaves the width of 70 set before it.
		SwingUtil.setHeight(c, 120);
		assertEquals(new Dimension(70, 120), c.getPreferredSize());
	}
}
