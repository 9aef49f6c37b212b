/*
 * Drives a one-field dialog built on OKCancelDialog on the event thread. It checks that the OK
 * button is enabled only while the field holds non-blank text, and that pressing OK collects the
 * field's value and hides the dialog.
 */
package utils.swing.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.fields.TextField;

/** OK follows the validity of the form fields, and the results are the fields' values. */
public class OKCancelDialogTest {

	/**
	 * The smallest dialog: one text field, with its value kept in result when OK is pressed.
	 */
	static class NameDialog extends OKCancelDialog {
		TextField name;
		String result;

		NameDialog(JFrame f) {
			super(f, 300, 120, "Name", true);
		}

		/**
		 * name is already set when the constructor returns, so this runs while the dialog is being
		 * built.
		 */
		protected CUIField[] initFields() {
			name = new TextField("Name", null);
			return new CUIField[] {name};
		}

		/**
		 * Reads the first filled-out result, which belongs to the single name field.
		 */
		protected void collectDataAfterOKPressed() {
			result = panel.getFilledOutResults(null)[0].getValue();
		}

		protected String getOKButtonText() {
			return "OK";
		}

		protected String getCancelButtonText() {
			return "Cancel";
		}
	}

	@Test
	public void okFollowsTheFields() throws Exception {
		final JFrame frame = new JFrame();
		// Everything runs on the event thread; invokeAndWait passes a failed assertion back to the
		// test as an exception.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				NameDialog d = new NameDialog(frame);
				JTextField field = (JTextField) d.name.getComponent();
				// An empty field starts with OK disabled; the "   " case below shows that
				// whitespace alone also counts as empty.
				assertFalse(d.bok.isEnabled());
				field.setText("group one");
				assertTrue(d.bok.isEnabled());
				field.setText("   ");
				assertFalse(d.bok.isEnabled());
				field.setText("group two");
				// doClick fires OK as a user click would, which runs collectDataAfterOKPressed
				// before the dialog hides.
				d.bok.doClick();
				assertEquals("group two", d.result);
				assertFalse(d.isVisible());
				d.dispose();
			}
		});
		frame.dispose();
	}
}
