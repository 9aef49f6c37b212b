package com.syrorio.nodelink.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Random;

import javax.imageio.ImageIO;

public class ByteVisualiser implements HeadlessByteVisualiserInterface {
	static int INST = 1;
	DecimalFormat df = new DecimalFormat("00000");
	int x=0,y=0;
	int imageIndex=0;
	// Width and height in pixels of each written image.
	static int IMAGE_SIZE = 100;
	
	BufferedImage bimg;
	File dir;
	FileOutputStream data;

	// Creates a numbered output directory and opens its raw DATA file
	public ByteVisualiser() {
		// INST is shared across instances, so each instance gets its own directory: BV-instance-1,
		// BV-instance-2 and so on.
		File inst = new File("BV-instance-"+(INST++));
		inst.mkdirs();
		dir = inst;
		try {
			// If opening fails, data stays null and each DATA write fails inside write's catch, so
			// only images are produced.
			data = new FileOutputStream(new File(dir,"DATA"));
		} catch(Exception x) {}
	}

	// Plots one byte as a pixel, saving a PNG whenever an image fills up,
	// and appends the byte to the DATA file
	public void write(byte b) {
		int n = (int)b;
		// Negative bytes map to 129..256, for example -1 becomes 129 and -128 becomes 256. n<<8
		// places the value in the green channel, and 256 spills into the lowest red bit.
		if(n<0) n = 128 + -n;
		if(bimg==null) {
			bimg = new BufferedImage(IMAGE_SIZE,IMAGE_SIZE,BufferedImage.TYPE_INT_ARGB);
		}
		bimg.setRGB(x,y,(0xff<<24) | (n<<8));
		x++;
		if(x==IMAGE_SIZE) {
			x = 0;
			y++;
		}
		// A 100x100 image holds 10000 bytes. Full images are written as bviz00000.png,
		// bviz00001.png and so on.
		if(y==IMAGE_SIZE) {
			try {
				ImageIO.write(bimg,"PNG",
					new File(dir,"bviz" + df.format(imageIndex++) + ".png"));
				bimg=null;
				x=0;
				y=0;
			} catch(Exception x) {
				x.printStackTrace();
			}
		}
		try {
			data.write(b);
			// Flushed after every byte so DATA stays current without a close.
			data.flush();
		} catch(Exception x) {}
	}

	// Test main() code
	public static void main(String args[]) throws Exception {
		HeadlessByteVisualiserInterface bv =
			(HeadlessByteVisualiserInterface)Class.forName("com.syrorio.nodelink.utils.ByteVisualiser").newInstance();
		Random r = new Random();
		for(int i=0;i<1000000;i++)
			bv.write((byte)r.nextInt());
		for(int i=0;i<1000;i++)
			bv.write((byte)i);
		for(int i=0;i<1000000;i++)
			bv.write((byte)r.nextInt());
	}
}
