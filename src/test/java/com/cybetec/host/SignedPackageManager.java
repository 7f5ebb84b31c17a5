/*
 * Overrides getPackageInfo so it always returns signatures: Robolectric's package info is used as
 * it is, and only when its signatures are null does it get a single fixed signature.
 */
package com.cybetec.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** Host part: an installed app is signed on a device; Robolectric's package has no signature. */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
		PackageInfo info = super.getPackageInfo(packageName, flags);
		if (info.signatures == null) {
			info.signatures = new Signature[] { new Signature("30") };
		}
		return info;
	}
}
