/*
 * Loads a still image or an animated GIF from the app's assets, opened by path through the shared
 * context. Failures and out-of-memory errors return null instead of throwing. There is no file on
 * disk behind an asset, so getFile gives null.
 */
package com.cybetec.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;

import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.util.Utils;

import java.io.File;
import java.io.InputStream;

public class AssetBitmapLoader extends BitmapLoader
{
	private String mPath;

	public AssetBitmapLoader(String filename)
	{
		mPath = filename;
	}

	@Override
	public boolean isMovie()
	{
		// Only an all-lowercase or all-uppercase extension counts, so "a.Gif" is treated as a
		// still image.
		return mPath.endsWith(".gif") || mPath.endsWith(".GIF");
	}

	@Override
	public Bitmap getBitmap(int reqWidth, int reqHeight, int scaleType,
			int cornersRadius)
	{
		Bitmap bitmap = null;
		try
		{
			InputStream imgFile = NewManager.getInstance().getContext()
					.getAssets().open(mPath);
			// The full-size image is decoded; the requested size is used only when corners are
			// rounded below.
			bitmap = BitmapFactory.decodeStream(imgFile);
			// When cornersRadius is zero or less, the bitmap is returned at its decoded size.
			if (bitmap != null && cornersRadius > 0)
				bitmap = Utils.resizeBitmap(bitmap, reqWidth, reqHeight,
						scaleType, cornersRadius, 0);
		} catch (Exception e)
		{
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError e)
		{
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + mPath);
			bitmap = null;
		}
		return bitmap;
	}

	@Override
	public MovieBody getMovie()
	{
		MovieBody movie = null;
		try
		{
			InputStream is = NewManager.getInstance().getContext().getAssets()
					.open(mPath);
			Movie m = Movie.decodeStream(is);
			if (m != null)
			{
				// The open stream is handed to MovieBody along with the decoded movie.
				movie = new MovieBody(m, is);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} catch (OutOfMemoryError e)
		{
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + mPath);
		}
		return movie;
	}

	@Override
	public File getFile()
	{
		return null;
	}
}
