/*
 * Stands in for the Google Mobile Ads ad server (googleads.example, asked by the AdView and
 * InterstitialAd stand-ins): GET /mads/gma?ad_unit=..&format=banner|interstitial[&size=WxH].
 * No ad unit fills (204) unless a test's own call fills it; a filled unit answers 200 with the ad.
 */
package com.cybetec.stubs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Ads implements StandIns.Handler {

	private final Set<String> mFilled = Collections.synchronizedSet(new HashSet<String>());

	/** From now on the ad unit fills (every format and size). */
	public void fill(String adUnit) {
		mFilled.add(adUnit);
	}

	void reset() {
		mFilled.clear();
	}

	@Override
	public StandIns.Reply handle(StandIns.Request request) {
		String unit = request.param("ad_unit");
		if (unit == null || unit.isEmpty() || request.param("format") == null) {
			return StandIns.Reply.status(400);
		}
		if (!mFilled.contains(unit)) {
			return StandIns.Reply.status(204);
		}
		return StandIns.Reply.json(200, "{\"ad_unit\":\"" + unit + "\",\"format\":\"" + request.param("format") + "\"}");
	}
}
