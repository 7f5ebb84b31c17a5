/*
 * Tracks Facebook SDK login state for one Activity. The constructor initialises the SDK, create()
 * starts token tracking, and destroy() stops it, so create must run before destroy. Whenever a
 * token appears, a "me" graph request runs asynchronously. Its JSON result is passed to every
 * registered listener through onSessionChanged. On a request error or a logout, listeners get
 * (null, null) instead. mAccessToken is the session state shared by isSessionOpened, getUserId and
 * the login/logout helpers.
 */
package com.cybetec.services;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.FacebookSdkNotInitializedException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class FacebookManager {
	private AccessToken mAccessToken;
	
	private Activity mContext;
	private AccessTokenTracker mTracker;
	/**
	 * Listeners are notified in insertion order. A listener added twice is notified twice, and
	 * remove drops one occurrence.
	 */
	private List<FacebookListener> mListeners = Collections
			.synchronizedList(new LinkedList<FacebookListener>());
	
	public FacebookManager(Activity context) {
		mContext = context;
		
		// An initialisation failure is only logged, and construction continues.
		try {
			FacebookSdk.sdkInitialize(context);
		} catch (FacebookSdkNotInitializedException e) {
			e.printStackTrace();
		}
	}
	
	public String getUserId() {
		return mAccessToken != null ? mAccessToken.getUserId() : null;
	}
	
	public void create() {
		AppEventsLogger.activateApp(mContext);
		
		mTracker = new AccessTokenTracker() {
		    @Override
		    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
		        // The token is stored before the request so that makeMeRequest sends the new one.
		        // A null token means logout and is reported as (null, null).
		        mAccessToken = newAccessToken;
                if (newAccessToken != null) {
					makeMeRequest();
				} else  {
					postSessionChanged(null, null);
				}
		    }
		};
		
		mTracker.startTracking();
		// The tracker reports only changes, so a token that already exists is read here and
		// fetched once.
		mAccessToken = AccessToken.getCurrentAccessToken();
		
		if (mAccessToken != null) {
			makeMeRequest();
		}
	}
	
	public boolean isSessionOpened() {
		return mAccessToken != null;
	}
	
	public void destroy() {
		mTracker.stopTracking();
		AppEventsLogger.deactivateApp(mContext);
	}
	
	private void makeMeRequest() {
	    GraphRequest request = GraphRequest.newMeRequest(mAccessToken, new GraphRequest.GraphJSONObjectCallback() {
      		public void onCompleted(JSONObject object, GraphResponse response) {
				// The token is checked again because it may have been cleared while the request
				// was running. A graph error is reported the same way as a logout.
				if (mAccessToken != null && response.getError() == null) {
					postSessionChanged(mAccessToken.getUserId(), object);
				} else  {
					postSessionChanged(null, null);
				}
			}
	    });
	    request.executeAsync();
	}

	public void addListener(FacebookListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(FacebookListener listener) {
		mListeners.remove(listener);
	}
	
	private void postSessionChanged(String userId, JSONObject user) {
		for (FacebookListener listener : mListeners) {
			listener.onSessionChanged(userId, user);
		}
	}
	
	public void customLogin() {
		// Asks for no extra read permissions. The outcome arrives later through the tracker
		// callback, not as a return value.
		if (!isSessionOpened()) {
			LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS);
			LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
			LoginManager.getInstance().logInWithReadPermissions(mContext, Collections.<String>emptyList());
		}
	}

	public void customLogout() {
		// logOut clears the current token, and the tracker then reports it as null to listeners.
		if (isSessionOpened()) {
			LoginManager.getInstance().logOut();
		}
	}
	
	public interface FacebookListener {
		void onSessionChanged(String userName, JSONObject user);
	}
}
