/*
 * showDialog runs on a thread of its own because it blocks, with isBlocked true, until the dialog
 * closes. The test waits up to 100 × 50 ms for the Close button to show, then clicks More and
 * Close on the event thread through invokeAndWait.
 */
package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The error glass dialog shows its message, opens its details on More and closes on Close. */
public class ErrorDialogsTest {

	@Test
	public void errorGlassDialogShowsAndCloses() throws Exception {
		final JFrame frame = new JFrame();
		frame.setBounds(0, 0, 640, 480);
		frame.setVisible(true);
		final ErrorDialogs.ErrorGlassDialog d = new ErrorDialogs.ErrorGlassDialog(frame, "Install");
		d.setText("Install failed", "The helper did not answer.", "java.io.IOException: timeout");
		Thread shown = new Thread() {
			public void run() {
				d.showDialog();
			}
		};
		shown.start();
		for (int i = 0; i < 100 && !d.util.bclose.isShowing(); i++) Thread.sleep(50);
		assertTrue(d.isBlocked());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				assertFalse(d.util.moreInfo.getComponent().isVisible());
				d.util.bmore.doClick();
				assertTrue(d.util.moreInfo.getComponent().isVisible());
				assertEquals("java.io.IOException: timeout", d.util.moreInfo.getTextArea().getText());
				// Opening the details grows the dialog to 300 pixels high.
				assertEquals(300, d.getHeight());
				d.util.bclose.doClick();
			}
		});
		// Close must release showDialog within 5 s for the thread to have finished.
		shown.join(5000);
		assertFalse(shown.isAlive());
		assertFalse(d.isVisible());
		frame.dispose();
	}
}
