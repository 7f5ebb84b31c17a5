/*
 * Writes into MediaStore under a name built from the app name and a timestamp; text sharing is not
 * supported and returns false.
 */
package com.cybetec.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Shares screenshot to Gallery application.
 */
class ShareGallery extends ShareTask
{
	ShareGallery(Context context)
	{
		super(context);
	}
		
	@Override
    public boolean shareMessage(String msg, String url, String email) {
		return false;
	}

	@Override
    public boolean shareScreenshot(Bitmap screenshot, String msg)
	{
		String result =  MediaStore.Images.Media.insertImage(mContext.getContentResolver(), 
				screenshot, generateScreenshotName(), null);
		// insertImage returns the new image's URI string, or null when the insert fails.
		return result != null;
	}
}
