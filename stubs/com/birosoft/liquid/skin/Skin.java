package com.birosoft.liquid.skin;

import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Part of the Liquid look-and-feel stand-in (see LiquidLookAndFeel). A skin is a class-path image
 * holding a row of equal frames; a frame is drawn stretched to any size while its borders (left,
 * top, right, bottom) keep their size.
 */
public class Skin {

	private Image image;
	private int frames, left, top, right, bottom;

	public Skin(String fileName, int frames, int left, int top, int right, int bottom) {
		URL url = Skin.class.getClassLoader().getResource(fileName);
		if (url != null) {
			image = new ImageIcon(url).getImage();
		}
		this.frames = frames;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/** Draws frame index into the rectangle; false when the skin has no image. */
	public boolean draw(Graphics g, int index, int x, int y, int w, int h) {
		if (image == null) {
			return false;
		}
		int fw = image.getWidth(null) / frames;
		int fh = image.getHeight(null);
		int sx = index * fw;
		int[] dx = {x, x + left, x + w - right, x + w};
		int[] sxs = {sx, sx + left, sx + fw - right, sx + fw};
		int[] dy = {y, y + top, y + h - bottom, y + h};
		int[] sys = {0, top, fh - bottom, fh};
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				g.drawImage(image, dx[i], dy[j], dx[i + 1], dy[j + 1], sxs[i], sys[j], sxs[i + 1], sys[j + 1], null);
			}
		}
		return true;
	}
}
