/*
 * Loads a still image or an animated GIF from a file on disk. Still images can be subsampled
 * toward the requested size before decoding and then rounded and resized. GIFs are read whole into
 * memory. Exceptions and out-of-memory errors make either loader return null.
 */
package com.cybetec.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;

import com.cybetec.LogSystem;
import com.cybetec.util.Utils;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FileBitmapLoader extends BitmapLoader
{
	private File mFile;

	public FileBitmapLoader(File file)
	{
		mFile = file;
	}

	@Override
	public boolean isMovie()
	{
		return mFile.getName().endsWith(".gif")
				|| mFile.getName().endsWith(".GIF");
	}

	@Override
	public Bitmap getBitmap(int reqWidth, int reqHeight, int scaleType,
			int cornersRadius)
	{
		Bitmap bitmap = null;
		try
		{
			// Each load refreshes the file's modification time, so anything that judges files by
			// age sees it as recently used.
			mFile.setLastModified(System.currentTimeMillis());
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Subsample the image for these scale types
			if (scaleType == 1
					|| scaleType == 2
					|| scaleType == 0)
			{
				// First pass reads only the dimensions, so the sample size can be chosen from the
				// real width and height before any pixels are allocated.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mFile.getPath(), options);
				options.inSampleSize = Utils
						.calculateInSampleSize(options, reqWidth, reqHeight);
				// Reset so the second decode returns pixels; other scale types skip this block and
				// decode at full size.
				options.inJustDecodeBounds = false;
			}
			bitmap = BitmapFactory.decodeFile(mFile.getPath(), options);
			// Resizing happens only for rounded corners; otherwise the subsampled bitmap is
			// returned.
			if (bitmap != null && cornersRadius > 0)
			{
				bitmap = Utils.resizeBitmap(bitmap, reqWidth, reqHeight,
						scaleType, cornersRadius, 0);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			bitmap = null;
		} catch (OutOfMemoryError e)
		{
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + mFile.getPath());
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
			// The whole file is loaded into memory, and the same array is given to MovieBody with
			// the decoded movie.
			byte[] bytes = FileUtils.readFileToByteArray(mFile);
			Movie m = Movie.decodeByteArray(bytes, 0, bytes.length);
			if (m != null)
			{
				movie = new MovieBody(m, bytes);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} catch (OutOfMemoryError e)
		{
			LogSystem.e(LogSystem.Tag.IMAGE_LOADING, "OutOfMemoryError " + mFile.getPath());
		}
		return movie;
	}

	@Override
	public File getFile()
	{
		return mFile;
	}
}
