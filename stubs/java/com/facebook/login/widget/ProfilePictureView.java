/* Stand-in for the Facebook SDK's ProfilePictureView: a plain view that keeps the profile id; no picture is fetched. */
package com.facebook.login.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {
	private String profileId;

	/**
	 * Only this constructor exists; the SDK's view also takes XML attributes.
	 */
	public ProfilePictureView(Context context) {
		super(context);
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
}
