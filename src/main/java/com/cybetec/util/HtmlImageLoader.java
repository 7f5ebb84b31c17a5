/*
 * Turns an HTML string into a styled Spanned on a background thread and hands it to a listener on
 * the UI thread. The constructor prepares the markup once. doInBackground then runs Html.fromHtml
 * with an image getter that builds each inline image, either by Base64-decoding a data URI or by
 * downloading the source URL. onPostExecute passes the result to LoadListener.done.
 */
package com.cybetec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;

import java.io.InputStream;
import java.net.URL;

public class HtmlImageLoader extends AsyncTask<Void, Object, Spanned> {

	private String mMsg;
	private final LoadListener mListener;

	public interface LoadListener {
		public void done(Spanned result);
	}

	public HtmlImageLoader(String msg, LoadListener listener) {
		// Every double quote is removed, and each closing table row gets a line break after it so
		// that rows end on separate lines in the rendered text.
		mMsg = msg.replaceAll("\"", "");
		mMsg = mMsg.replaceAll("</tr>", "</tr><br>");
		mListener = listener;

	}

	@Override
	protected Spanned doInBackground(Void... params) {
		Spanned body = Html.fromHtml(mMsg, new Html.ImageGetter() {

					@Override
					public Drawable getDrawable(String source) {
						Drawable drawable = null;
						Uri uri = Uri.parse(source);
						// A decoding failure leaves the drawable null, while a download failure is
						// only logged.
						if ("data".equals(uri.getScheme())) {
							try {
								// only the part after the comma of a data URI is Base64
								byte[] decodedString = Base64.decode(source.substring(source.indexOf(',') + 1),
										Base64.DEFAULT);
								Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
										decodedString.length);
								drawable = new BitmapDrawable(decodedByte);
							} catch (IllegalArgumentException e) {
							}

						} else {
							URL url;
							try {
								url = new URL(source);
								drawable = Drawable.createFromStream((InputStream) url.getContent(),
										"");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The drawable is sized to its intrinsic dimensions; a null return lets
						// fromHtml fall back to its placeholder.
						if (drawable != null) {
							drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
									drawable.getIntrinsicHeight());
						}
						return drawable;
					}
				}, null);
		return body;
	}

	@Override
	protected void onPostExecute(Spanned result) {
		mListener.done(result);
		super.onPostExecute(result);
	}
}
