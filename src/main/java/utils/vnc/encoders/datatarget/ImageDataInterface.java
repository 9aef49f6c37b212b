/*
 * Contract for a pixel target that takes RGB writes, reports its size and exposes pixels.
 */
package utils.vnc.encoders.datatarget;

public interface ImageDataInterface {

	public void setRGB(int x,int y, int rgb);
	public int getWidth();
	public int getHeight();
	public int[] getPixels();
	public void setScreenSize(int width,int height);
}
