package com.syrorio.shelp.util;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives a component the focus when it comes on screen, as an ancestor or a hierarchy listener. A
 * new dialog gives the focus to its default button once its window gains the focus, so the
 * request is made again a moment after that.
 */
public class RequestFocusListener implements AncestorListener, HierarchyListener {

	public void ancestorAdded(AncestorEvent e) {
		focusWhenShown(e.getComponent());
	}

	public void ancestorMoved(AncestorEvent e) {}

	public void ancestorRemoved(AncestorEvent e) {}

	public void hierarchyChanged(HierarchyEvent e) {
		// Only the change to showing counts. Hierarchy events also fire for hiding and for other
		// changes.
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && e.getComponent().isShowing()) {
			focusWhenShown(e.getComponent());
		}
	}

	private void focusWhenShown(final Component c) {
		c.requestFocusInWindow();
		final Window w = SwingUtilities.getWindowAncestor(c);
		// A window that already has the focus needs nothing more than the first request.
		if (w != null && !w.isFocused()) {
			w.addWindowFocusListener(new WindowAdapter() {
				public void windowGainedFocus(WindowEvent e) {
					// Removed at once, so later focus gains don't pull the focus back.
					w.removeWindowFocusListener(this);
					// This runs 100 ms after the window gains the focus, after the dialog has
					// focused its default button, so this request is the last.
					Timer again = new Timer(100, new ActionListener() {
						public void actionPerformed(ActionEvent ev) {
							c.requestFocusInWindow();
						}
					});
					again.setRepeats(false);
					again.start();
				}
			});
		}
	}
}
