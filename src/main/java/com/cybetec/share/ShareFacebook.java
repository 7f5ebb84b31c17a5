/*
 * Shares links and screenshots to the first installed app whose package starts with one of the
 * listed prefixes. Screenshots are saved to a file first and sent as an image stream.
 */
package com.cybetec.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.cybetec.AppMessage;

class ShareFacebook extends ShareTask
{
	private static final String[] PKG = {"com.facebook.android", "com.facebook.katana"};
	
	ShareFacebook(Context context)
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
		return AppMessage.SOCIAL_SHARE;
	}
	
	@Override
    public boolean shareMessage(String msg, String url, String email)
	{
		// Without a URL nothing is shared and false is returned, even when msg has text.
		if (!TextUtils.isEmpty(url))
		{
			Intent intent = findApplication(PKG, "text/plain");
			if (intent != null)
			{
				// Message and URL are joined with no separator, e.g. "Read this " + url.
				intent.putExtra(Intent.EXTRA_TEXT, msg != null ? msg + url : url);
			    sendShareIntent(intent);
				return true;			
			}
		}
		return false;
	}

	@Override
    public boolean shareScreenshot(Bitmap screenshot, String msg)
	{
		// The app is looked up before the file is written, so nothing is saved when the app is
		// missing.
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
