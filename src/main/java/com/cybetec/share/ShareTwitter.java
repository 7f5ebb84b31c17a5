/*
 * Shares text and screenshots to the first installed client matching the listed package prefixes.
 * For screenshots, the bitmap is saved to a file and sent as a stream together with the message
 * converted to plain text.
 */
package com.cybetec.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.cybetec.AppMessage;

class ShareTwitter extends ShareTask
{
	/**
	 * findApplication tries these prefixes in array order, so an earlier entry wins when several
	 * clients are installed.
	 */
	private static final String[] PKG = 
		{"com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android"};
	
	ShareTwitter(Context context)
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
		return AppMessage.SOCIAL_TWEET;
	}

	@Override
    public boolean shareMessage(String msg, String url, String email)
	{
		boolean result;
		// The URL goes on its own line after the message, e.g. "Hello" + "\n" + url. With a null
		// message only the URL is sent; with both null the text extra is null.
		if (url != null)
		{
			msg = msg != null ? msg + "\n" + url : url;
		}
		
		Intent intent = findApplication(PKG, "text/plain");
		if (intent != null)
		{
			intent.putExtra(Intent.EXTRA_TEXT, msg);
		    sendShareIntent(intent);
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}

	@Override
    public boolean shareScreenshot(Bitmap screenshot, String msg)
	{
		boolean result;
		
		Intent intent = findApplication(PKG, "image/*");
		if (intent != null)
		{
			Uri uri = saveScreenshotToFile(screenshot);
			if (uri != null)
			{
				if (!TextUtils.isEmpty(msg)) {
					// The message is HTML, so it is reduced to plain text before it is sent with
					// the image.
					intent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(msg).toString());
				}
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				sendShareIntent(intent);
				result = true;
			}
			else
			{
				result = false;
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}
}
