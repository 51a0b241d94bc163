/*
 * Java front for a native library loaded once when the class initializes: left and right images go
 * in as int pixel arrays with sizes, are adjusted by offsets and skew, come back as bytes or are
 * saved, then freed.
 */
package com.calretro.gif3d.free;

public class mycv {

	static { 
        System.loadLibrary("mycv"); 
    } 


	   public native boolean setSourceImageL(int []imageL, int w, int h);
	   public native boolean setSourceImageLforStereo(int []imageL, int w, int h);
	   public native boolean setSourceImageR(int []imageR, int w, int h);
	   public native boolean setSourceImageRforStereo(int []imageR, int w, int h, int max_x, int max_y);
	   public native void saveStereoImages(String path_Left, String path_Right, int posX, int posY, float xfactor);
	   public native void adjustImages(int offsetX, int offsetY, float skew);
	   public native byte[] getAdjustedImage();
	    public native void releaseImages();
}
