/*
 * Sends text or a screenshot to an app matching the WhatsApp package prefix. Text is converted
 * from HTML to plain text. Screenshots are first saved to a file and sent as an image stream, with
 * the message added as text when it is not empty.
 */
package com.cybetec.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.cybetec.AppMessage;

class ShareWhatsapp extends ShareTask
{
	private static final String[] PKG = {"com.whatsapp"};
	
	ShareWhatsapp(Context context)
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
		return AppMessage.SOCIAL_WHATSAPP;
	}
	
	@Override
    public boolean shareMessage(String msg, String url, String email)
	{
		// A null message returns false without looking up the app; url and email are ignored.
		if (msg != null)
		{
			Intent intent = findApplication(PKG, "text/plain");
			if (intent != null)
			{
				// HTML markup is stripped, e.g. "<b>Hi</b>" is sent as "Hi".
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg).toString());
			    sendShareIntent(intent);		    
				return true;			
			}
		}
		
		return false;
	}

	@Override
    public boolean shareScreenshot(Bitmap screenshot, String msg)
	{
		// The app is checked before the screenshot file is written, so a missing app writes no
		// file.
		Intent intent = findApplication(PKG, "image/*");
		if (intent != null)
		{
			Uri uri = saveScreenshotToFile(screenshot);
			if (uri != null)
			{
				if (!TextUtils.isEmpty(msg)) {
					intent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(msg).toString());
				}
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				sendShareIntent(intent);	
				return true;			
			}
		}
		
		return false;	}
}
