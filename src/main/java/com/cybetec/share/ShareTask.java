package com.cybetec.share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cybetec.AppMessage;
import com.cybetec.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class ShareTask
{
    /**
     * Type codes accepted by create; any other value makes it return null.
     */
    public static final int EMAIL = 0;
    public static final int FACEBOOK = 1;
    public static final int TWITTER = 2;
    public static final int WHATSAPP = 3;    
    public static final int COMMON = 4;
    public static final int INSTAGRAM = 5;    
    public static final int GALLERY = 6;
    
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    
	public static ShareTask create(Context context, int type)
	{
		ShareTask task;
		
		switch (type)
		{
			case EMAIL:
				task = new ShareEmail(context);
				break;
			case FACEBOOK:
				task = new ShareFacebook(context);
				break;
			case TWITTER:
				task = new ShareTwitter(context);
				break;
			case WHATSAPP:
				task = new ShareWhatsapp(context);
				break;
			case INSTAGRAM:
				task = new ShareInstagram(context);
				break;				
			case GALLERY:
				task = new ShareGallery(context);
				break;				
			case COMMON:
				task = new ShareCommon(context);
				break;				
			default:
				task = null;
				break;
		}
		
		return task;
	}
	
	protected Context mContext;
	
	ShareTask(Context context)
	{
		mContext = context;
	}	
	
	/**
	 * Default for tasks that need no external app; tasks tied to an app override it.
	 */
	public boolean checkApplication()
	{
		return true;
	}
	
	public AppMessage getAppMessage() {
		return null;
	}
	
	/**
	 * Starts sharing using the native UI (shares by 3rd-party app).
	 * @param msg the text message
	 * @return true if sharing has been successfully started and result will be shown
	 * a delay [by 3rd party app]
	 */
    public abstract boolean shareMessage(String msg, String ref, String email);
 
	/**
	 * Shares the screenshot bitmap and message text if it's applicable to the particular application (task).
	 * @param screenshot the screenshot content bitmap
	 * @param msg the text message
	 * @return true if sharing has been successfully started and result will be shown
	 * a delay [by 3rd party app]
	 */
    public abstract boolean shareScreenshot(Bitmap screenshot, String msg);
    
    /**
     * If no activity can handle the chooser, the share fails silently.
     */
    protected void sendShareIntent(Intent intent)
    {
    	try
    	{
    		mContext.startActivity(Intent.createChooser(intent, "Share using"));
    	}
    	catch (ActivityNotFoundException ex)
    	{
    	}    	
    }
    
    protected void sendShareIntent(List<Intent> intents)
    {
		if (!intents.isEmpty())
		{				
    		try
    		{
    			// The last intent becomes the chooser's main target and the rest are offered as
    			// extra initial intents; the caller's list is changed by this.
    			Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), "Share using");
				Intent[] extraIntents = intents.toArray(new Intent[intents.size()]);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
				mContext.startActivity(chooserIntent);
    		}
    		catch (ActivityNotFoundException ex)
    		{
    		}		
		}    	
    }
    
	protected Intent findApplication(String[] packages)
	{
		return findApplication(packages, "*/*");
	}
	
	/**
	 * Packages are tried in array order, and matching is by prefix, so "com.facebook.katana" also
	 * matches any package name that begins with it.
	 */
	protected Intent findApplication(String[] packages, String type)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
       
		String p;
		List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		for (int i = 0; i < packages.length; i++)
		{
			for (ResolveInfo resolveInfo : list) 
			{									
				p = resolveInfo.activityInfo.packageName;
				if (p != null && p.startsWith(packages[i]))
				{
					intent.setPackage(p);
					return intent;
				}
			}
		}
		
		return null;
	}

	/**
	 * Saves the screenshot image to the temporary file.
	 * @param screenshot the screenshot bitmap
	 * @return the file URI to the screenshot image or null in the case of an error writing to the file.
	 */
	protected Uri saveScreenshotToFile(Bitmap screenshot)
	{
		Uri uri;
		try
		{
			// The file goes to a hidden ".temp" folder on external storage; if the folder cannot
			// be made, creating the file throws and null is returned.
			File tempDir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
			if (!tempDir.exists())
			{
				tempDir.mkdir();
			}
			File tmpFile = new File(tempDir, generateScreenshotName() + ".png");
			if (tmpFile.exists())
			{
				tmpFile.delete();
			}
			tmpFile.createNewFile();
			OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile));
			// PNG is lossless, so the quality value 0 does not lower image quality.
			screenshot.compress(Bitmap.CompressFormat.PNG, 0, os);
			// On a write error the stream is left open and the method returns null.
			os.close();
			uri = Uri.fromFile(tmpFile);
		}
		catch(Exception ex)
		{
			uri = null;
			ex.printStackTrace();
		}
		return uri;
	}
	
	protected String generateScreenshotName()
	{
		// The name has second resolution, so two screenshots in the same second reuse the file,
		// which is deleted first.
		return mContext.getString(R.string.app_name) + TIMESTAMP_FORMAT.format(new Date());
	}
}
