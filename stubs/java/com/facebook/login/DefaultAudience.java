/* Stand-in for the Facebook SDK's DefaultAudience (only the value the app uses). */
package com.facebook.login;

public enum DefaultAudience {
	FRIENDS
}
