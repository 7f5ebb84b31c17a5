/* Stand-in for the Facebook SDK's LoginManager: nobody is ever signed in; a login attempt opens nothing and sets no token (the app registers no callback to tell). The attempts are kept (getLoginRequests) for a test to read. */
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {
	private static LoginManager sInstance;

	private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
	private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
	private final List<Collection<String>> loginRequests = new ArrayList<>();

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	public void setDefaultAudience(DefaultAudience defaultAudience) {
		this.defaultAudience = defaultAudience;
	}

	public void setLoginBehavior(LoginBehavior loginBehavior) {
		this.loginBehavior = loginBehavior;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		loginRequests.add(permissions);
		Log.w("LoginManager", "Facebook login is not available: nobody is signed in");
	}

	/** The read permissions of each login attempt, oldest first. */
	public List<Collection<String>> getLoginRequests() {
		return new ArrayList<>(loginRequests);
	}

	public void logOut() {
		// Nobody is signed in, so there is no token to clear.
	}
}
