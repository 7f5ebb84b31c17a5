/*
 * Stand-in for a VAST ad server (vast.example), asked for a video's pre-roll by its ad tag URL:
 *   GET /<path>?<ad tag parameters>   a VAST 3.0 document
 * No ad fills (the document holds no <Ad>) unless a test's own call fills the ad tag: then the
 * document holds one inline linear ad whose MediaFile is the media URL the test gave.
 * The requests are kept by StandIns.
 */
package com.cybetec.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Vast implements StandIns.Handler {

	private final Map<String, String> mFilled = new ConcurrentHashMap<String, String>();

	/** From now on the ad tag path?query (e.g. "/preroll?slot=harbour") answers an ad playing mediaUrl. */
	public void fill(String adTag, String mediaUrl) {
		mFilled.put(adTag, mediaUrl);
	}

	void reset() {
		mFilled.clear();
	}

	@Override
	public StandIns.Reply handle(StandIns.Request request) {
		String media = mFilled.get(request.query == null ? request.path : request.path + "?" + request.query);
		// The inline ad here has no Impression or Duration, and its MediaFile has no width or
		// height. VAST 3.0 requires these of an inline linear ad.
		String ads = media == null ? "" : "  <Ad id=\"1\">\n    <InLine>\n      <AdSystem>vast.example</AdSystem>\n"
				+ "      <AdTitle>Pre-roll</AdTitle>\n      <Creatives>\n        <Creative>\n          <Linear>\n"
				+ "            <MediaFiles>\n              <MediaFile delivery=\"progressive\" type=\"video/mp4\">" + media
				+ "</MediaFile>\n            </MediaFiles>\n          </Linear>\n        </Creative>\n      </Creatives>\n"
				+ "    </InLine>\n  </Ad>\n";
		return new StandIns.Reply(200, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">\n"
				+ ads + "</VAST>\n").getBytes(StandardCharsets.UTF_8));
	}
}
