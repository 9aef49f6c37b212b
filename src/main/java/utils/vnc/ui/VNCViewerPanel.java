package utils.vnc.ui;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import utils.vnc.VNC;

/**
 * Shows the image a VNC session draws into, repainting whenever it changes.
 */
public class VNCViewerPanel extends JPanel implements ImageChangeListener
{
	BufferedImage image;

	/** The panel draws the image it is given; the session itself is not needed. */
	public VNCViewerPanel(VNC vnc)
	{
	}

	public void setBufferedImageToShow(BufferedImage image)
	{
		this.image = image;
		repaint();
	}

	public void imageChanged()
	{
		// The image is changed in place, so a repaint is all that is needed.
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Draws nothing before an image is set, and the image unscaled at the top left.
		if (image != null) g.drawImage(image, 0, 0, null);
	}
}
