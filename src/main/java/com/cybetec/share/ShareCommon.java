/*
 * Builds ACTION_SEND intents for text or for a screenshot saved to a file and hands them to the
 * inherited sendShareIntent; each method returns whether an intent was sent.
 */
package com.cybetec.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

/**
 * Shares through the system chooser, with any app that takes text or an image.
 */
class ShareCommon extends ShareTask
{
	/**
	 * The chooser needs no particular app, so the default checkApplication of true applies.
	 */
	ShareCommon(Context context)
	{
		super(context);
	}

	/**
	 * Sends msg as plain text, with url on a new line when given; email is not used. Nothing to
	 * send gives false.
	 */
	@Override
    public boolean shareMessage(String msg, String url, String email)
	{
		String text = msg;
		if (!TextUtils.isEmpty(url))
		{
			// A msg of Hi and a url of u give Hi, a line break and u; an empty msg gives u alone.
			text = TextUtils.isEmpty(text) ? url : text + "\n" + url;
		}
		if (TextUtils.isEmpty(text))
		{
			return false;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		sendShareIntent(intent);
		return true;
	}

	@Override
    public boolean shareScreenshot(Bitmap screenshot, String msg)
	{
		Uri uri = saveScreenshotToFile(screenshot);
		// Nothing is sent when the screenshot could not be saved to a shareable Uri.
		if (uri == null)
		{
			return false;
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		// The HTML message is reduced to plain text before being attached to the image.
		if (!TextUtils.isEmpty(msg)) {
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg).toString());
		}
		// The saved file travels as the stream extra, so the receiving app reads the image through
		// the Uri.
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		sendShareIntent(intent);
		return true;
	}
}
