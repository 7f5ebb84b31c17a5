package com.cybetec.services;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;

import com.cybetec.LogSystem;
import com.cybetec.Preferences;
import com.cybetec.model.data.Command;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;

import java.net.URI;

public class PushWoosh {
    private Context mContext;
    private String mRegistrationId;
    
	public void onStartUp(Context context) {
		mContext = context;
		
        registerReceivers();
        
		PushManager pushManager = PushManager.getInstance(context);

        // Startup exceptions are swallowed, so push registration still goes ahead.
        try {
			pushManager.onStartup(context);
        } catch (Exception e) {
		}

        pushManager.registerForPushNotifications();
        pushManager.setNotificationFactory(new ZalleFenNotificationFactory());
	}
	
	public void registerReceivers() {
        // The action name is prefixed with the package name, so only this app's registration
        // broadcasts match.
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(mContext.getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
    }
	
	public void unregisterReceivers() {
        try {
            // Unregistering a receiver that is not registered throws. That exception is ignored,
            // so onPause can run more than once.
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        	//pass through
        }
    }
	
	public void onResume() {
		registerReceivers();
	}

	public void onPause() {
		unregisterReceivers();
	}
	
	/**
	 * Returns a URL only for push-receive intents. Registration events update state and return
	 * null, and a null intent also gives null.
	 */
	public String checkMessage(Intent intent) {
		String url = null;
		
		if (intent != null) {
	    	if ( intent.hasExtra("PUSH_RECEIVE_EVENT")) {		     
	    		Bundle bundle = intent.getExtras();
	    		
	    		if(bundle.getString("PAArticleUrl") != null) {	    			
					String articleUrl = bundle.getString("PAArticleUrl");
					if ("Brightside".equals("Harborview")) {
						url = "cmd://gmplugincharltonlink/" + articleUrl;
					} else {
						url = "cmd://" + Command.INTERNET_LINK_INTERNAL.name + "/" + articleUrl;
					}
	    		} else if (intent.hasExtra("ll")) {
			 		url = (String)intent.getExtras().get("ll");
			 		if (url != null) {
			 			if ("Brightside".equals("Harborview")) {
							url = "cmd://gmplugincharltonlink/" + url;
						} else {
				 			try {
								URI uri = new URI(url);
								final String scheme = uri.getScheme(); 
								if (scheme != null && !"cmd".equals(scheme)) {
									url = url.replaceFirst(scheme, "cmd");
								}
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
			 		}
	    		}		        
	        } else if ( intent.hasExtra("REGISTER_EVENT")) {		    
		        mRegistrationId = intent.getStringExtra("REGISTER_EVENT");
		        LogSystem.d("PushToken " + mRegistrationId);
		        Preferences.getInstance().setPushToken(mRegistrationId);
		    } else if ( intent.hasExtra("UNREGISTER_EVENT") ) {
		    	onError();
		    } else if ( intent.hasExtra("REGISTER_ERROR_EVENT")) {
		    	// A registration error also clears the stored token. Unregister events clear only
		    	// the in-memory id.
		    	Preferences.getInstance().setPushToken(null);
		    	onError();
		    } else if( intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
		        onError();
		    }
	    }
		return url;
	}
	
	private void showAlert(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        EditText et = new EditText(mContext);
        et.setText(msg);

        builder.setTitle("PushWoosh " + title).setView(et).setCancelable(false)
               .setPositiveButton("Ok", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
	
	private void onError() {
        mRegistrationId = null;
    }

	
	// Receives Pushwoosh registration and push events
    BroadcastReceiver mBroadcastReceiver = new BaseRegistrationReceiver() {
        @Override
        public void onRegisterActionReceive(Context context, Intent intent) {
            checkMessage(intent);
        }
    };
}
