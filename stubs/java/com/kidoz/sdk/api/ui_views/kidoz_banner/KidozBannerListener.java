/* Stand-in for the Kidoz ad SDK's KidozBannerListener (a class: the app calls super.onBannerReady()). */
package com.kidoz.sdk.api.ui_views.kidoz_banner;

public class KidozBannerListener {
	public void onBannerReady() {
	}
}
