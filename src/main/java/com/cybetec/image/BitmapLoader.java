/*
 * Abstract image source: callers check isMovie to choose between getMovie and getBitmap, and
 * getFile gives the backing file or null.
 */
package com.cybetec.image;

import android.graphics.Bitmap;

import java.io.File;

public abstract class BitmapLoader
{
	public abstract boolean isMovie();
	public abstract Bitmap getBitmap(int reqWidth, int reqHeight, int scaleType, int cornersRadius);
	public abstract MovieBody getMovie();
	public abstract File getFile();
}
