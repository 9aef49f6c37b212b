/*
 * Checks that JWrapLabel's preferred height grows as its width shrinks, so long HTML text wraps to
 * the bounds.
 */
package utils.swing.components;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JWrapLabelTest {

	@Test
	public void htmlTextWrapsToTheWidth() {
		JWrapLabel l = new JWrapLabel("<html>" + "a few words that wrap ".repeat(20) + "</html>");
		// Before any bounds are set, the preferred width stays at or below 300.
		assertTrue(l.getPreferredSize().width <= 300);
		l.setBounds(0, 0, 300, 10);
		int at300 = l.getPreferredSize().height;
		// Halving the width to 150 needs more lines, so the preferred height must grow.
		l.setBounds(0, 0, 150, 10);
		assertTrue(l.getPreferredSize().height > at300);
		JWrapLabel plain = new JWrapLabel("one short line");
		assertTrue(plain.getPreferredSize().height < at300);
	}
}
