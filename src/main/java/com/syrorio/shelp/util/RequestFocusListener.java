package com.syrorio.shelp.util;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives a component the focus when it comes on screen, as an ancestor or a hierarchy listener. A
 * new dialog gives the focus to its default button once its window gains the focus, so the
 * request is made again after that.
 */
public class RequestFocusListener implements AncestorListener, HierarchyListener {

	public void ancestorAdded(AncestorEvent e) {
		focusWhenShown(e.getComponent());
	}

	public void ancestorMoved(AncestorEvent e) {}

	public void ancestorRemoved(AncestorEvent e) {}

	public void hierarchyChanged(HierarchyEvent e) {
		if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && e.getComponent().isShowing()) {
			focusWhenShown(e.getComponent());
		}
	}

	private void focusWhenShown(final Component c) {
		requestLater(c);
		final Window w = SwingUtilities.getWindowAncestor(c);
		if (w != null && !w.isFocused()) {
			w.addWindowFocusListener(new WindowAdapter() {
				public void windowGainedFocus(WindowEvent e) {
					w.removeWindowFocusListener(this);
					requestLater(c);
				}
			});
		}
	}

	private void requestLater(final Component c) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				c.requestFocusInWindow();
			}
		});
	}
}
