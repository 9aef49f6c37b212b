package com.syrorio.shelp.util;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives a component the focus when it comes on screen, as an ancestor or a hierarchy listener. The
 * request waits for pending events, so it follows the focus a new dialog gives its default button.
 */
public class RequestFocusListener implements AncestorListener, HierarchyListener {

	public void ancestorAdded(AncestorEvent e) {
		requestFocus(e.getComponent());
	}

	public void ancestorMoved(AncestorEvent e) {}

	public void ancestorRemoved(AncestorEvent e) {}

	public void hierarchyChanged(HierarchyEvent e) {
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && e.getComponent().isShowing()) {
			requestFocus(e.getComponent());
		}
	}

	private void requestFocus(final Component c) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				c.requestFocusInWindow();
			}
		});
	}
}
