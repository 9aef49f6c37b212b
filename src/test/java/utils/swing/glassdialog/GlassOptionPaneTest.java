/*
 * Opens one red 500x400 frame for the whole class and drives glass dialogs over it. The
 * tinted-dialog test samples a screen pixel with Robot. Each option-pane call runs on a worker
 * thread through answer, which polls the frame's layered pane until the expected control and the
 * current glass dialog both appear, asserts the frame is blocked, answers on the event thread and
 * collects the returned value. After every answer the static currentlyShowingGlassDialog must be
 * null again, so each dialog has to close before the next one starts.
 */
package utils.swing.glassdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Glass dialogs over a plain frame (default look and feel): they reach the screen, block the frame
 * and return the choice.
 */
public class GlassOptionPaneTest {

	/**
	 * Shared by every test; it is created on the event thread in showFrame and disposed in
	 * closeFrame.
	 */
	static JFrame frame;

	@BeforeClass
	public static void showFrame() throws Exception {
		// invokeAndWait makes sure the frame is built and showing before any test searches its
		// layered pane.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame = new JFrame();
				frame.setBounds(0, 0, 500, 400);
				frame.getContentPane().setBackground(Color.RED);
				frame.setVisible(true);
			}
		});
	}

	@AfterClass
	public static void closeFrame() {
		frame.dispose();
	}

	/**
	 * Runs the dialog on its own thread, waits for it, then clicks the button with this text (or
	 * presses the key on the combo box when the key is not 0) and returns the dialog's result.
	 */
	private Object answer(Callable dialog, final String button, final int key) throws Exception {
		// The dialog call blocks until it is answered, so it runs on a separate thread while this
		// thread finds and presses the control; the FutureTask carries back its return value or
		// exception.
		FutureTask task = new FutureTask(dialog);
		new Thread(task).start();
		Component c = null;
		// Polls every 50 ms, at most 100 times (about 5 s), until both the control and the current
		// glass dialog have appeared.
		for (int i = 0; i < 100 && (c == null || GlassDialog.currentlyShowingGlassDialog == null); i++) {
			Thread.sleep(50);
			// When a key is given, null is passed so that find returns the combo box, which then
			// receives the key press.
			c = find(frame.getLayeredPane(), key == 0 ? button : null);
		}
		assertTrue("dialog is modal", GlassDialog.currentlyShowingGlassDialog.isBlocked());
		final Component target = c;
		// The click or key event is delivered on the event thread, as Swing requires for touching
		// components.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Otherwise a KEY_PRESSED with no modifiers and an undefined character is
				// dispatched straight to the combo box.
				if (key == 0) ((AbstractButton) target).doClick();
				else target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
			}
		});
		// Waits at most 10 s for the dialog call to return; a timeout throws TimeoutException and
		// fails the test.
		Object result = task.get(10, TimeUnit.SECONDS);
		// Closing the dialog must also clear the shared field, otherwise the next call to answer
		// would see a stale dialog.
		assertEquals(null, GlassDialog.currentlyShowingGlassDialog);
		return result;
	}

	private Object answer(Callable dialog, String button) throws Exception {
		return answer(dialog, button, 0);
	}

	/** The showing button with this text, or with null the showing combo box. */
	private static Component find(Container c, String text) {
		// Depth-first search in child order, so the first showing match in the tree is returned;
		// two buttons with the same text yield the earlier one.
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (k.isShowing() && (text == null ? k instanceof JComboBox
					: k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))) return k;
			if (k instanceof Container) {
				Component b = find((Container) k, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** A tinted dialog paints the window's content under its tint, and itself over it. */
	@Test
	public void tintedDialogReachesTheScreen() throws Exception {
		GlassDialog d = new GlassDialog(frame, 200, 150, false, true, true);
		d.setVisible(true);
		// Gives the dialog half a second to reach the screen before the pixel is read.
		Thread.sleep(500);
		// The point 250,180 lies inside the content pane and inside the dialog's area. The bare
		// pane is pure red with green 0, so a green value above 100 shows that something was
		// painted over it there.
		Point p = frame.getContentPane().getLocationOnScreen();
		Color inDialog = new Robot().getPixelColor(p.x + 250, p.y + 180);
		// Hidden before the assertion, so a failure does not leave the dialog over the frame for
		// the following tests.
		d.setVisible(false);
		assertTrue("dialog painted: " + inDialog, inDialog.getGreen() > 100);
	}

	@Test
	public void dialogsReturnTheChosenOption() throws Exception {
		// Button texts come from UIManager so they match the default look and feel's labels; Yes
		// must give TRUE and No FALSE.
		assertEquals(Boolean.TRUE, answer(new Callable() {
			public Object call() {
				return Boolean.valueOf(GlassOptionPane.showConfirmDialog(frame, "Go on?", "Confirm", null));
			}
		}, UIManager.getString("OptionPane.yesButtonText")));
		assertEquals(Boolean.FALSE, answer(new Callable() {
			public Object call() {
				return Boolean.valueOf(GlassOptionPane.showConfirmDialog(frame, "Go on?", "Confirm", null));
			}
		}, UIManager.getString("OptionPane.noButtonText")));
		// One Callable reused four times; each call opens a new dialog. OK and Enter return the
		// initial index 2 unchanged, while Cancel and Escape return -1.
		Callable pick = new Callable() {
			public Object call() {
				return Integer.valueOf(GlassOptionPane.showOptionDialog(frame, "Pick", "Option", new String[] {"a", "b", "c"}, 2));
			}
		};
		assertEquals(Integer.valueOf(2), answer(pick, UIManager.getString("OptionPane.okButtonText")));
		assertEquals(Integer.valueOf(-1), answer(pick, UIManager.getString("OptionPane.cancelButtonText")));
		assertEquals(Integer.valueOf(2), answer(pick, null, KeyEvent.VK_ENTER));
		assertEquals(Integer.valueOf(-1), answer(pick, null, KeyEvent.VK_ESCAPE));
		// The input dialog is preset to "typed", and OK returns that value unchanged.
		assertEquals("typed", answer(new Callable() {
			public Object call() {
				return GlassOptionPane.showInputDialog(frame, "Name", "Input", null, "typed");
			}
		}, UIManager.getString("OptionPane.okButtonText")));
	}
}
