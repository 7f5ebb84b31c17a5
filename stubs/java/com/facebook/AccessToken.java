/* Stand-in for the Facebook SDK's AccessToken: nobody is ever signed in, so there is never a current token. */
package com.facebook;

public final class AccessToken {
	private final String userId;

	private AccessToken(String userId) {
		this.userId = userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public String getUserId() {
		return userId;
	}
}
