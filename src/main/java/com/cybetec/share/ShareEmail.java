/*
 * Shares text and screenshots through email apps on the device. checkApplication asks whether any
 * activity answers a mailto SENDTO intent. shareMessage shows a waiting dialog, loads the images
 * referenced in the HTML message in the background, then closes the dialog and opens the chooser
 * with the rendered text. shareScreenshot saves the bitmap to a file and offers one labeled SEND
 * intent per mail app found by the same mailto query, so the file goes as an attachment.
 */
package com.cybetec.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.cybetec.AppMessage;
import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.util.HtmlImageLoader;

import java.util.ArrayList;
import java.util.List;

class ShareEmail extends ShareTask
{
	ShareEmail(Context context)
	{
		super(context);
	}

	@Override
	public boolean checkApplication()
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("message/rfc822");
		intent.setData(Uri.parse("mailto:"));
       
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which are the
		// ones startActivity can launch from this intent.
		List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0; 
	}
	
	@Override
	public AppMessage getAppMessage() {
		return AppMessage.SOCIAL_EMAIL;
	}
	
	@Override
    public boolean shareMessage(String msg, final String subject, final String email) 
	{
		// The dialog stays up until the loader's done callback closes it, so true is returned
		// before any mail app opens.
		NewManager.getInstance().showWaitingDialog(TaskRunMode.HOUR_GLASS);
		
		// A null message becomes an empty string so the loader always gets text.
		HtmlImageLoader loader = new HtmlImageLoader(msg != null ? msg: "", new HtmlImageLoader.LoadListener() {			
			@Override
			public void done(Spanned out) {				
				NewManager m = NewManager.getInstance();
				// If the manager is gone when loading finishes, the dialog is not closed and no
				// intent is sent.
				if (m != null) {
					NewManager.getInstance().closeWaitingDialog();
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setType("message/rfc822");					
					if (subject != null) {
						intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					}
					intent.putExtra(Intent.EXTRA_TEXT, out);
					// With no address the data is just "mailto:", so the user picks the recipient
					// in the mail app.
					intent.setData(Uri.parse("mailto:" + (email != null ? email : "")));
					sendShareIntent(intent);
				}
			}
		});
		loader.execute();
		
		return true;
	}	
	
	@Override
    public boolean shareScreenshot(Bitmap screenshot, String msg)
	{
		boolean result = false;
		
		Uri uri = saveScreenshotToFile(screenshot);
		if (uri != null)
		{
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setType("message/rfc822");
			emailIntent.setData(Uri.parse("mailto:"));
			
			final PackageManager pm = mContext.getPackageManager();			
			List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(emailIntent, PackageManager.GET_SIGNATURES);  			        			        
			String packageName;

			Intent intent;
			List<Intent> intentList = new ArrayList<Intent>();
			// Each mail activity from the mailto query gets its own explicit SEND intent, which
			// can carry the EXTRA_STREAM attachment while still reaching only mail apps.
			for (final ResolveInfo resolveInfo : pkgAppsList)
			{
				packageName = resolveInfo.activityInfo.packageName;		        
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.setPackage(packageName);
				intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name)); 
				if (!TextUtils.isEmpty(msg)) {
					// The HTML message is reduced to plain text; an empty message adds no text
					// extra.
					intent.putExtra(Intent.EXTRA_TEXT,  Html.fromHtml(msg).toString());
				}
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intentList.add(new LabeledIntent(intent, packageName, resolveInfo.loadLabel(pm), resolveInfo.icon));
			}
			
			// The helper uses the last intent as the chooser base and passes the rest as initial
			// intents; an empty list opens nothing, yet true is still returned.
			sendShareIntent(intentList);
			result = true;  
		}
		else
		{
			result = false;
		}

		return result;
	}			
}
