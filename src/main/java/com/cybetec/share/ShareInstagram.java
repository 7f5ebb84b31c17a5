package com.cybetec.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cybetec.AppMessage;

class ShareInstagram extends ShareTask
{
	private static final String[] PKG = {"com.instagram.android"};
	
	ShareInstagram(Context context)
	{
		super(context);
	}
	
	@Override
	public boolean checkApplication()
	{
		Intent intent = findApplication(PKG);
		return intent != null;
	}
	
	@Override
	public AppMessage getAppMessage() {
		return AppMessage.SOCIAL_INSTAGRAM;
	}
	
	@Override
    public boolean shareMessage(String msg, String url, String email)
	{
		return false;
	}

	@Override
    public boolean shareScreenshot(Bitmap screenshot, String msg)
	{
		// Looking up the app first means no file is written when the app is missing.
		Intent intent = findApplication(PKG, "image/*");
		if (intent != null)
		{
			Uri uri = saveScreenshotToFile(screenshot);
			if (uri != null)
			{
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				sendShareIntent(intent);
				return true;			
			}
		}
		
		return false;
	}
}
