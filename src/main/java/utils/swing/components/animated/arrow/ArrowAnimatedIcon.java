package utils.swing.components.animated.arrow;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.Timer;

/**
 * A 16x16 "busy" icon: a circular arrow that turns. While it is being painted, a timer repaints the
 * component it was last painted on (for a cell renderer, the list or table it paints into); the
 * timer stops once the icon has not been painted for half a second.
 */
public class ArrowAnimatedIcon implements Icon, ActionListener {

	private static final int SIZE = 16;
	private static final int STEPS = 12;
	private static final int STEP_MILLIS = 100;

	private Timer timer = new Timer(STEP_MILLIS, this);
	private Component host;
	private long lastPainted;

	public int getIconWidth() {
		return SIZE;
	}

	public int getIconHeight() {
		return SIZE;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		// A cell renderer is painted through a CellRendererPane and is never shown itself, so
		// repaints must go to the pane's parent.
		host = (c != null && c.getParent() instanceof CellRendererPane) ? c.getParent().getParent() : c;
		lastPainted = System.currentTimeMillis();
		if (!timer.isRunning()) {
			timer.start();
		}
		// A copy, so the rotation, hints and stroke do not leak into the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.translate(x + SIZE / 2.0, y + SIZE / 2.0);
		// The angle moves by 30 degrees every 100 ms. Example: at 1,350 ms the step is 13 % 12 =
		// 1, which gives 30 degrees.
		g2.rotate(2 * Math.PI * (lastPainted / STEP_MILLIS % STEPS) / STEPS);
		g2.setColor(new Color(40, 110, 200));
		g2.setStroke(new BasicStroke(2f));
		g2.drawArc(-5, -5, 10, 10, 90, 270);
		// The arrow head at the arc's end, pointing along it.
		g2.fillPolygon(new int[] {0, 5, 0}, new int[] {-8, -5, -2}, 3);
		g2.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// The timer runs on the event thread. After 500 ms without a paint it stops, and the next
		// paint starts it again.
		if (host == null || System.currentTimeMillis() - lastPainted > 500) {
			timer.stop();
		} else {
			host.repaint();
		}
	}
}
