package utils.swing;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Lets a combo box's popup grow wider than the box, so long items are not cut off.
 */
public class JComboBoxFixer implements PopupMenuListener {

	public static void fix(JComboBox box) {
		box.addPopupMenuListener(new JComboBoxFixer());
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		final JComboBox box = (JComboBox) e.getSource();
		// The popup sizes itself to the box after this call, so it is widened once it shows.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The popup is looked up as accessible child 0. If that child is not a JPopupMenu
				// that is also a ComboPopup, the box is left alone.
				Object child = box.getAccessibleContext().getAccessibleChild(0);
				if (!(child instanceof ComboPopup) || !(child instanceof JPopupMenu)) return;
				JPopupMenu popup = (JPopupMenu) child;
				JScrollPane scroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, ((ComboPopup) child).getList());
				// Wanted width is the list's preferred width plus room for a vertical scrollbar
				// and the popup's side insets.
				int wanted = ((JComponent) scroll.getViewport().getView()).getPreferredSize().width
						+ scroll.getVerticalScrollBar().getPreferredSize().width + popup.getInsets().left + popup.getInsets().right;
				// The popup only grows. It is never made narrower than the width it showed with.
				if (popup.isVisible() && popup.getWidth() < wanted) {
					// The sizes set on the scroll pane when the popup showed would hold it at the
					// old width, so they are cleared first.
					scroll.setMaximumSize(null);
					scroll.setPreferredSize(null);
					popup.setPopupSize(wanted, popup.getHeight());
				}
			}
		});
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

	public void popupMenuCanceled(PopupMenuEvent e) {}
}
