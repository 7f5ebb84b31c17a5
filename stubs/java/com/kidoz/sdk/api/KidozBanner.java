/* Stand-in for the Kidoz ad SDK's KidozBanner: a plain empty view; no ad fills, so the banner never reports ready and shows nothing. */
package com.kidoz.sdk.api;

import android.content.Context;
import android.widget.FrameLayout;

import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;

public class KidozBanner extends FrameLayout {
	private KidozBannerListener listener;

	public KidozBanner(Context context) {
		super(context);
	}

	public void setKidozBannerListener(KidozBannerListener listener) {
		this.listener = listener;
	}

	/** There is no loaded banner to show. */
	public void showBanner() {
	}
}
