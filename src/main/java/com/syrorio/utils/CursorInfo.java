package com.syrorio.utils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import utils.ostools.OS;

/**
 * INTERNAL USE ONLY
 * 
 * A CursorInfo object contains the details about the cursor at the time captured.
 * 
 *
 */
public class CursorInfo {
	/**
	 * ARGB data order
	 */
	public static final byte FORMAT_ARGB = 0;
	
	/**
	 * BGRA data order
	 */
	public static final byte FORMAT_BGRA = 1;
	
	/**
	 * RGBA data order
	 */
	public static final byte FORMAT_RGBA = 2;
	
	/**
	 * Used as the cache key and as the Java cursor name.
	 */
	public int signature;
	public double width;
	public double height;
	
	/**
	 * Cursor hot spot X
	 */
	public double hotSpotX;
	
	/**
	 * Cursor hot spot Y
	 */
	public double hotSpotY;
	
	/**
	 * Length of data array
	 */
	public long dataLength;
	
	/**
	 * Pixel data
	 */
	public byte[] data;
	
	/**
	 * Last row to keep when cropping off further
	 * animation frames of a tall cursor image.
	 */
	public int firstPossibleFrameSplit=-1;
	
	/**
	 * Pixel data format
	 */
	public byte pixelFormat;
	
	/**
	 * Built once. getImage overwrites width, height and the hot spot, so re-decoding data with the
	 * changed sizes would misread it.
	 */
	private BufferedImage cachedImage=null;
	
	/*
	 * We have determined that we need to downscale
	 * this cursor.
	 */
	private boolean downscaleRequired=false;
	
	public String toString() {
		return "Cursor "+width+"x"+height+" h="+hotSpotX+","+hotSpotY+" dataLength="+dataLength+" format="+pixelFormat;
	}
	
	static int cursorIndex=0;
	
	public Cursor getJavaCursor() {
		Image image=getImage();
		return getJavaCursor(image,(int)hotSpotX,(int)hotSpotY,Integer.toString(signature));
	}
	
	public static Cursor getJavaCursor(Image image,int hotSpotX,int hotSpotY,String name)
	{
		Point hotSpot = new Point(hotSpotX, hotSpotY);
		Cursor c=Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, name);
		if(c==null) {
			System.out.println("[CursorInfo] Cursor is null!");
		}
		return c;
	}
	
	public BufferedImage crop(BufferedImage src, Rectangle rect) {
	     BufferedImage dest = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
	     Graphics g = dest.getGraphics();
	     g.drawImage(src, 0, 0, rect.width, rect.height, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, null);
	     g.dispose();
	     return dest;
	}
	
	/**
	 * data holds 4 bytes per pixel, row by row. Any pixelFormat other than RGBA or BGRA is read as
	 * ARGB.
	 */
	public BufferedImage getImage() {
		if(cachedImage!=null) {
			return cachedImage;
		}
		
		//Get best size
		Dimension bestCursorSize
			=Toolkit.getDefaultToolkit().getBestCursorSize((int)width,(int)height);
		
		if(bestCursorSize.width<width ||
				bestCursorSize.height<height) {
			downscaleRequired=true;
		}

		BufferedImage image;
		if(!downscaleRequired) {
			//Native-resolution
			image=new BufferedImage(bestCursorSize.width,bestCursorSize.height,BufferedImage.TYPE_INT_ARGB);
		} else {
			//Original size; scaled down below
			image=new BufferedImage((int)width,(int)height,BufferedImage.TYPE_INT_ARGB);
		}
		int index=0;
		int emptyRowsInSequenceCount=0;
		for(int h=0;h<height;h++) {
			boolean rowIsEmpty=true;
			for(int w=0;w<width;w++) {
				int a, r, g, b;
				if(pixelFormat==FORMAT_RGBA) {
					r=data[index++];
					g=data[index++];
					b=data[index++];
					a=data[index++];
				} else if (pixelFormat==FORMAT_BGRA) {
					b=data[index++];
					g=data[index++];
					r=data[index++];
					a=data[index++];
				} else {
					a=data[index++];
					r=data[index++];
					g=data[index++];
					b=data[index++];
				}
				
				// Bytes are signed; adding 256 brings each channel into 0-255.
				if(a<0) {
					a+=256;
				}
				if(r<0) {
					r+=256;
				}
				if(g<0) {
					g+=256;
				}
				if(b<0) {
					b+=256;
				}
				
				//Filter alpha values with Windows
				if(OS.isWindows()) {
					//Threshold alpha to fully transparent or opaque
					if(a<150) {
						a=0;
					} else {
						a=255;
					}
				}
				
				if(a>0) {
					rowIsEmpty=false;
				}
				
				int col=((a & 0xFF) << 24) |
		        		((r & 0xFF) << 16) |
		        		((g & 0xFF) << 8)  |
		        		((b & 0xFF) << 0);
				
				image.setRGB(w, h, col);
				
			}
			
			// Rows 0-10 are never counted, so a gap near the top is not taken as a frame break.
			if(rowIsEmpty && h>10) {
				//Count consecutive empty rows after row 10;
				//a run of them may separate animation frames.
				emptyRowsInSequenceCount++;
			} else {
				emptyRowsInSequenceCount=0;
			}
			
			// Only the first run of four empty rows is recorded.
			if(emptyRowsInSequenceCount==4 && firstPossibleFrameSplit==-1) {
				// For example, with empty rows 40-43 the count reaches 4 at h=43. The split is 41,
				// and the crop keeps rows 0-41.
				firstPossibleFrameSplit=h-2; //keep rows up to two above the current one
			}
		}
		
		//Prevent display of multiple-frame MacOS animation cursor
		if(height>2*width && firstPossibleFrameSplit>0) {
			image=crop(image,new Rectangle(0,0,(int)width,firstPossibleFrameSplit+1));
			// The sizes are updated so the scaling step and toString use the cropped dimensions.
			width=image.getWidth();
			height=image.getHeight();
			
			//Recalculate cursor size
			bestCursorSize
				=Toolkit.getDefaultToolkit().getBestCursorSize((int)width,(int)height);
			if(bestCursorSize.width<width ||
					bestCursorSize.height<height) {
				downscaleRequired=true;
			} else {
				//No down-scaling required.
				downscaleRequired=false;
			}
		}
		
		//Perform scaling
		if(downscaleRequired) {
			BufferedImage image2=new BufferedImage(bestCursorSize.width,bestCursorSize.height,BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d=image2.createGraphics();
			g2d.drawImage(
					image,
					0,0,bestCursorSize.width,bestCursorSize.height,
					0,0,(int)width,(int)height,
					null
			);
			g2d.dispose();
			image=image2; //switch images
			
			//Adjust so cursor is drawn in the right place
			double	xRatio=bestCursorSize.width/width,
					yRatio=bestCursorSize.height/height;
			hotSpotX=Math.round(hotSpotX*xRatio);
			hotSpotY=Math.round(hotSpotY*yRatio);
		}
		
		//Cache image
		cachedImage=image;
		return image;
	}
	
	/**
	 * Most recently used entry first, capped at 20, oldest dropped. Only these two methods
	 * synchronize; inherited list methods do not.
	 */
	public static class CursorInfoCache extends LinkedList {
		public void addToCache(CursorInfo cInfo) {
			synchronized(this) {
				addFirst(cInfo);
				if(size()>20) {
					removeLast();
				}
			}
		}
		
		/**
		 * Linear search; a hit is moved to the front.
		 */
		public CursorInfo getFromCache(int signature) {
			synchronized(this) {
				for(int i=0;i<size();i++) {
					CursorInfo cInfo=(CursorInfo) get(i);
					if(cInfo.signature==signature) {
						//Found it
						//Move to top
						remove(i);
						addFirst(cInfo);
						
						return cInfo;
					}
				}
				
				return null;
			}
		}
	}
	
	/**
	 * Diagnostic loop that prints the cursor state every second and never ends. A second library
	 * folder is tried when no NativeUtils instance is loaded.
	 */
	public static void main(String[] args)
			throws InterruptedException, IOException {
		NativeLibraryLoader.loadLibrary(new File("."));
		if(NativeUtils.getInstance() == null) {
			NativeLibraryLoader.loadLibrary(new File("../QuaneVik/lib"));
		}		

		while(true) {
			Thread.sleep(1000);
			
			System.out.println("Cursor changed: "+NativeScreenUtil.getInstance().cursorHasChanged());
			
			CursorInfo cInfo=new CursorInfo();
			
			System.out.println("GetCursor result = "+NativeScreenUtil.getInstance().getCursor(cInfo));
			System.out.println("Cursor is now: "+cInfo);
		}
	}
}
