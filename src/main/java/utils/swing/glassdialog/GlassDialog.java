/*
 * Shows a dialog as a JInternalFrame inside a JDesktopPane that is laid over the host window's
 * MODAL_LAYER, optionally tinting the window behind it. setVisible adds or removes that pane and
 * keeps one current dialog in a static field, so showing one hides the previous. For a modal
 * dialog it counts up a key dispatcher that swallows keys aimed elsewhere in the same window, then
 * holds the caller until the dialog is hidden. On the event dispatch thread it does this by
 * pumping the event queue itself; on other threads it waits on notifier, which hiding wakes. init
 * or initAndPack must run before showing so the frame is set up and added to the pane.
 */
package utils.swing.glassdialog;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.KeyEventDispatcher;
import java.awt.MenuComponent;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import utils.swing.customlaf.SHInternalFrameUI;

public class GlassDialog {

	/**
	 * Monitor held while reading or replacing currentlyShowingGlassDialog.
	 */
	public static Object glass_LOCK = new Object();
	/**
	 * The single dialog shown at present across all windows; setVisible(true) on another dialog
	 * hides this one first.
	 */
	public static GlassDialog currentlyShowingGlassDialog = null;

	protected RootPaneContainer src_rootPane = null;
	private boolean modal = false;
	/**
	 * centerOnScreen makes init center the frame inside the host's content pane rather than the
	 * screen; ResizeListener recenters on host resizes only when keepCentered is also true.
	 */
	private boolean centerOnScreen = true, keepCentered = true;
	private String dialogTitle = "";

	protected JDesktopPane desktopPane;
	protected JInternalFrame internalFrame;

	private JComponent focusComponent = null;

	/**
	 * tint gives a translucent grey backdrop; makeVisible only runs init(false) to set up the
	 * frame, and the pane stays hidden until setVisible(true). The resize listener is attached
	 * only when the host is a Component, which the centering code also casts it to.
	 */
	public GlassDialog(RootPaneContainer rootPane, int w, int h, boolean modal, boolean makeVisible, boolean tint) {
		this.src_rootPane = rootPane;
		this.modal = modal;

		if (rootPane instanceof Component) {
			rootPane.getContentPane().addComponentListener(new ResizeListener());
		}

		desktopPane = new JDesktopPane() {
			// Reports the captured tint flag whatever setOpaque was given, so an untinted pane is
			// always painted as transparent.
			public boolean isOpaque() {
				return tint;
			}

			public void paint(Graphics g) {

				// Paints the window's content first so the translucent tint is drawn over it
				// rather than over an empty area. Printed, so it draws straight into this pane's
				// graphics: a plain paint would go through the window's back buffer and keep this
				// pane from reaching the screen until the whole window repaints.
				src_rootPane.getContentPane().printAll(g);

				super.paint(g);
			}
		};
		if (tint) {
			desktopPane.setOpaque(true);
			// Alpha 30 of 255 makes the grey about 12% opaque, so the window stays readable
			// through it.
			desktopPane.setBackground(new Color(100, 100, 100, 30));
		} else {
			desktopPane.setOpaque(false);
		}
		// Hidden until setVisible(true), so isVisible() is false before the first show.
		desktopPane.setVisible(false);

		if (modal) {
			// Having any mouse listener makes the pane itself the target of mouse events over its
			// empty area, so they do not reach the components beneath.
			desktopPane.addMouseListener(blockMouse);
		}

		internalFrame = new JInternalFrame();
		// Decoration is only toggled under that look-and-feel UI; subclasses turn it off by
		// overriding showDecoration.
		if (internalFrame.getUI() instanceof SHInternalFrameUI) ((SHInternalFrameUI)internalFrame.getUI()).setDecorated(showDecoration());
		// Starting size only; init may pack, widen and recenter it.
		internalFrame.setBounds(0, 0, w, h);

		if (makeVisible) {
			init(false);
		}
	}

	public void repaint() {
		internalFrame.repaint();
	}

	public void setFocusComponent(JComponent focusComponent) {
		this.focusComponent = focusComponent;
	}

	public void setCenterOnScreen(boolean b, boolean keepCentered) {
		centerOnScreen = b;
		this.keepCentered = keepCentered;
	}

	protected boolean showDecoration() {
		return true;
	}

	public String getTitle() {
		return this.dialogTitle;
	}

	public void setResizeable(boolean resize) {
		this.internalFrame.setResizable(resize);
	}

	public void initAndPack() {
		init(true);
	}	

	/**
	 * Failures while packing are ignored and the frame keeps its current size.
	 */
	public void pack() {
		try {
			internalFrame.pack();
		} catch (Exception e) {}
	}

	public int getWidth() {
		return this.internalFrame.getBounds().width;
	}

	public void setHeight(int height) {
		this.internalFrame.setSize(this.internalFrame.getWidth(), height);
	}

	public void setWidth(int width) {
		this.internalFrame.setSize(width, this.internalFrame.getHeight());
	}

	public int getHeight() {
		return this.internalFrame.getBounds().height;
	}

	public void setLocation(int x, int y) {
		this.internalFrame.setLocation(x, y);
	}

	public void setBounds(int x, int y, int w, int h) {
		this.internalFrame.setBounds(x, y, w, h);
	}

	/**
	 * Makes the frame visible inside the desktop pane, which itself stays hidden until
	 * setVisible(true). When packing, the packed size is raised to at least 300x130, then shifted
	 * 25 left and widened by 50. A frame packed to 200x100 at (10,10) becomes 300x130, then x=-15
	 * clamped to 0 with width 350.
	 */
	public void init(boolean pack) {
		internalFrame.setClosable(false);
		internalFrame.setIconifiable(false);
		internalFrame.setFrameIcon(null);
		internalFrame.setVisible(true);
		internalFrame.setOpaque(false);

		try {
			internalFrame.setTitle(this.getTitle());
		} catch (Exception e) {}
		desktopPane.add(internalFrame);

		try {
			internalFrame.setSelected(true);
		} catch (Exception e) {}

		if (pack) {
			try {
				internalFrame.pack();

				Rectangle r = internalFrame.getBounds();

				if (r.width < 300) r.width = 300;
				if (r.height < 130) r.height = 130;

				r.x -= 25;
				r.width += 50;

				if (r.x < 0) r.x = 0;
				if (r.y < 0) r.y = 0;

				internalFrame.setBounds(r);
			} catch (Exception e) {
			}
		}

		if (centerOnScreen) {
			try {
				updateBoundsForCenteredOnScreen();
			} catch (Exception e) {
			}
		}

		// Set after packing, so pack measures with the previous layout; from here on a single
		// added component fills the whole frame.
		internalFrame.getContentPane().setLayout(new GridLayout(1, 1));
	}

	/**
	 * Deferred with invokeLater so the host's pending layout has set its sizes first. A 640x480
	 * content pane and a 450x450 frame give x = 320-225 = 95 and y = 240-225 = 15. The desktop
	 * pane is also refitted to the layered pane so it keeps covering the window.
	 */
	protected void updateBoundsForCenteredOnScreen() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Rectangle r = internalFrame.getBounds();

				Rectangle s = src_rootPane.getContentPane().getBounds();

				int wo2 = r.width / 2;
				int ho2 = r.height / 2;

				internalFrame.setBounds(new Rectangle(s.width / 2 - wo2, s.height / 2 - ho2, r.width, r.height));

				desktopPane.setBounds(src_rootPane.getLayeredPane().getBounds());
				((Component)src_rootPane).repaint();
			}
		});
	}

	public Container getContentPane() {
		return internalFrame.getContentPane();
	}

	public void setFrameIcon(Icon icon) {
		internalFrame.setFrameIcon(icon);
	}

	/**
	 * Follows the desktop pane, which setVisible changes before anything else, so the blocking
	 * loops see a hide at once.
	 */
	public boolean isVisible() {
		return desktopPane.isVisible();
	}

	/**
	 * Ignored while shown so block(true) and block(false) stay paired; the mouse listener is fixed
	 * at construction and does not follow this flag.
	 */
	public void setModal(boolean modal) {
		if (!isVisible()) {
			this.modal = modal;
		}
	}

	public void setTitle(String title) {
		dialogTitle = title;
		if (internalFrame != null) {
			internalFrame.setTitle(title);
		}
	}

	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}

	/**
	 * While true, setVisible only changes the pane's visibility and returns; the hide branch
	 * raises it around removing the pane.
	 */
	boolean ignoreVis = false;

	/**
	 * Monitor that modal callers off the event dispatch thread wait on; hiding a modal dialog
	 * notifies every waiter.
	 */
	Object notifier = new Object();

	public void setVisible(boolean vis) {
		setVisible(vis, true);
	}
	
	/**
	 * Hides whichever dialog is current; any error while hiding is swallowed.
	 */
	static public void clearAllGlassDialogs() {
		try {
			if (currentlyShowingGlassDialog != null) {
				System.out.println("[GlassDialog] Removing old glass dialog");
				currentlyShowingGlassDialog.setVisible(false);
			}
		} catch (Throwable t) {
			// okay then, we don't need to close the old glass dialog
		}
	}

	public void setFocus() {
		try {
			if (this.focusComponent != null) this.focusComponent.requestFocusInWindow();
			if (this.focusComponent!=null) this.focusComponent.grabFocus();
		} catch (Exception e) {}
	}

	private boolean DEBUG = false;

	/**
	 * Showing hides the previous dialog, counts up key blocking, puts the pane on MODAL_LAYER
	 * sized to the whole layered pane and records this dialog as current. Hiding clears it,
	 * removes the pane and counts blocking down only if the pane had been added, so hiding a
	 * never-shown modal dialog leaves blockCount at 0. With block false the call returns at once.
	 */
	public void setVisible(boolean isVisible, boolean block) {
		if (DEBUG) System.out.println("GlassDialog: setting super visible");

		desktopPane.setVisible(isVisible);

		if (DEBUG) System.out.println("GlassDialog: set super visible");

		if (ignoreVis) {
			if (DEBUG) System.out.println("GlassDialog: ignoring visible");
			return;
		}

		if (isVisible == true) {
			synchronized (glass_LOCK) {
				if (currentlyShowingGlassDialog != null && currentlyShowingGlassDialog != this) {
					try {
						currentlyShowingGlassDialog.setVisible(false);
					} catch (Throwable t) {
						// okay then, we don't need to close the old glass dialog
					}
				}
			}

			if (modal) block(true);

			JLayeredPane layeredPane = src_rootPane.getLayeredPane();
			layeredPane.add(desktopPane, JLayeredPane.MODAL_LAYER);
			desktopPane.setBounds(layeredPane.getBounds());
			currentlyShowingGlassDialog = this;

		} else {
			ignoreVis = true;

			synchronized (glass_LOCK) {
				if (currentlyShowingGlassDialog == this) {
					currentlyShowingGlassDialog = null;
				}
			}

			JLayeredPane layeredPane = src_rootPane.getLayeredPane();
			boolean wasShowing = desktopPane.getParent() == layeredPane;
			layeredPane.remove(desktopPane);
			layeredPane.repaint();

			ignoreVis = false;

			if (modal && wasShowing) block(false);
		}

		try {
			this.internalFrame.setSelected(true);
		} catch (Exception e) {}

		if (isVisible) {
			// Focus calls belong on the event dispatch thread, so other callers hand setFocus to
			// it.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						GlassDialog.this.setFocus();
					}
				});
			} else {
				this.setFocus();
			}
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				desktopPane.repaint();
			}
		});

		if (modal && isVisible == false) {
			// Wakes threads parked in the waiting loops so they can see the dialog is hidden.
			synchronized (notifier) {
				notifier.notifyAll();
			}
		}

		if (modal && isVisible) {
			// Block here until hidden, pumping events ourselves when on the event dispatch thread

			if (block) {

				// Nested loop: this call does not return, yet events are taken from the system
				// queue and dispatched here, so the UI, including whatever hides the dialog, keeps
				// working. The interrupt counter is never reset, so the tenth interrupt in one
				// wait returns with the dialog still shown.
				if (SwingUtilities.isEventDispatchThread()) {
					EventQueue theQueue = desktopPane.getToolkit().getSystemEventQueue();
					AWTEvent event;
					int consecutiveInterrupts = 0;

					while (isVisible()) {
						try {
							event = theQueue.getNextEvent();
							Object src = event.getSource();

							if (event instanceof ActiveEvent) { ((ActiveEvent)event).dispatch(); }
							else if (src instanceof Component) { ((Component)src).dispatchEvent(event); }
							else if (src instanceof MenuComponent) { ((MenuComponent)src).dispatchEvent(event); }
							else {
								System.err.println("unable to dispatch event: " + event);
							}
						} catch (java.lang.InterruptedException ie) {
							ie.printStackTrace();

							consecutiveInterrupts++;

							try {
								Thread.sleep(50);
							} catch (Exception e) {}
							if (consecutiveInterrupts == 10) {
								ie.printStackTrace();
								return;
							}
						}
					}
				} else {
					int consecutiveErrors = 0;

					// Loops around wait because a wakeup does not by itself mean this dialog was
					// hidden.
					while (isVisible()) {
						synchronized (notifier) {
							try {
								notifier.wait();
							} catch (Exception e) {
								e.printStackTrace();

								consecutiveErrors++;

								try {
									Thread.sleep(50);
								} catch (Exception ee) {}

								if (consecutiveErrors == 10) {
									e.printStackTrace();
									return;
								}
							}
						}
					}
				}

			} else {
				// Start a new event thread
				EventThread th = new EventThread(this);
				// A freshly started thread is never the event dispatch thread, so run parks on
				// notifier until the dialog is hidden while the caller goes on.
				th.start();
			}
		}
	}

	static class EventThread extends Thread {
		final GlassDialog dialog;

		EventThread(GlassDialog dialog) {
			this.dialog = dialog;
		}

		public void run() {
			if (SwingUtilities.isEventDispatchThread()) {
				EventQueue theQueue = dialog.desktopPane.getToolkit().getSystemEventQueue();
				AWTEvent event;
				int consecutiveInterrupts = 0;

				while (dialog.isVisible()) {
					try {
						event = theQueue.getNextEvent();
						Object src = event.getSource();

						if (event instanceof ActiveEvent) { ((ActiveEvent)event).dispatch(); }
						else if (src instanceof Component) { ((Component)src).dispatchEvent(event); }
						else if (src instanceof MenuComponent) { ((MenuComponent)src).dispatchEvent(event); }
						else {
							System.err.println("unable to dispatch event: " + event);
						}
					} catch (java.lang.InterruptedException ie) {
						ie.printStackTrace();

						consecutiveInterrupts++;

						try {
							Thread.sleep(50);
						} catch (Exception e) {}
						if (consecutiveInterrupts == 10) {
							ie.printStackTrace();
							return;
						}
					}
				}
			} else {
				int consecutiveInterrupts = 0;

				while (dialog.isVisible()) {
					synchronized (dialog.notifier) {
						try {
							dialog.notifier.wait();
						} catch (Exception e) {
							e.printStackTrace();

							consecutiveInterrupts++;

							try {
								Thread.sleep(50);
							} catch (Exception ee) {}

							if (consecutiveInterrupts == 10) {
								e.printStackTrace();
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reference count per dialog: the key dispatcher is added on 0 to 1 and removed on 1 to 0, so
	 * two block(true) calls need two block(false) calls before keys flow again.
	 */
	public void block(boolean block) {
		if (block) {
			if (blockCount == 0) {
				FocusManager.getCurrentManager().addKeyEventDispatcher(blockKeys);
			}
			blockCount++;
		} else {
			blockCount--;
			if (blockCount == 0) {
				FocusManager.getCurrentManager().removeKeyEventDispatcher(blockKeys);
			}
		}
	}

	private int blockCount = 0;

	private BlockMouse blockMouse = new BlockMouse(this);
	private BlockKeys blockKeys = new BlockKeys();

	public boolean isBlocked() {
		if (blockCount > 0) return true;
		return false;
	}

	/**
	 * Swallows key events whose source lies in the same top-level window as the dialog but outside
	 * its desktop pane; returning true stops further dispatch. Keys inside the dialog or in other
	 * windows pass.
	 */
	private class BlockKeys implements KeyEventDispatcher {
		public boolean dispatchKeyEvent(KeyEvent ev) {
			Component source = ev.getComponent();
			Component parentSource = SwingUtilities.getRoot(source);
			Component parentDesktop = SwingUtilities.getRoot(desktopPane);

			if (source != null && !SwingUtilities.isDescendingFrom(source, desktopPane) && parentSource == parentDesktop) {
				System.out.println("[GlassDialog] Consume event from " + source);
				ev.consume();
				return true;
			}

			return false;
		}
	}

	/**
	 * Only registering matters; it keeps clicks on the pane from falling through, and the printout
	 * is its only action.
	 */
	private static class BlockMouse extends MouseAdapter {
		final GlassDialog dialog;

		private BlockMouse(GlassDialog dialog) {
			this.dialog = dialog;
		}

		public void mouseClicked(MouseEvent ev) {
			System.out.println("[GlassDialog] Modal dialog consumed mouse event.");
		}
	}

	/**
	 * Demo: a blue window with a text field and button behind a tinted modal dialog holding a
	 * combo box in a 3x3 grid. Called off the event dispatch thread, setVisible(true) waits on
	 * notifier until something hides the dialog.
	 */
	public static void main(String[] args) throws Exception {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		frame.setBounds(0, 0, 640, 480);
		JPanel colory = new JPanel();

		colory.setBackground(Color.BLUE);
		colory.setLayout(new FlowLayout(FlowLayout.RIGHT));
		colory.add(new JTextField("THIS SHOULD BE BLOCKED"));
		colory.add(new JButton("THIS TOO"));
		frame.setContentPane(colory);
		frame.setVisible(true);

		GlassDialog gd = new GlassDialog(frame, 450, 450, true, true, true);

		JComboBox jComboBox = new JComboBox<>(new String[] {"A", "B", "C"});

		gd.getContentPane().setLayout(new GridLayout(3, 3));

		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(jComboBox);
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		gd.getContentPane().add(new JPanel());
		frame.repaint();
		Thread.sleep(1000);

		gd.setTitle("TEST TITLE");

		System.out.println("Making glass dialog visible");
		gd.setVisible(true);

		Thread.sleep(6000);

		System.out.println("Making glass dialog visible");
		gd.setVisible(false);
	}

	/**
	 * Recenters the frame whenever the host's content pane is resized, if both centering flags are
	 * set.
	 */
	class ResizeListener implements ComponentListener {
		public void componentHidden(ComponentEvent e) {}
		public void componentMoved(ComponentEvent e) {}
		public void componentResized(ComponentEvent e) {
			if (centerOnScreen && keepCentered) {
				try {
					updateBoundsForCenteredOnScreen();
					((Component)src_rootPane).repaint();
				} catch (Exception ee) {}
			}
		}
		public void componentShown(ComponentEvent e) {}
	}
}
