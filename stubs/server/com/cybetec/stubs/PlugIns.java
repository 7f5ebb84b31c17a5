/*
 * The stand-ins of the servers the data plug-ins call, routed together.
 */
package com.cybetec.stubs;

public final class PlugIns {

	/** The comments server (the portal's index.php on the edition host). */
	public final Comments comments = new Comments();
	/** The DoGood uploads feed. */
	public final DoGood doGood = new DoGood();
	/** The Outbrain and Taboola recommendation servers. */
	public final Recommendations recommendations = new Recommendations();
	/** The KidsTV service. */
	public final KidsTV kidsTV = new KidsTV();
	/** The Charlton TV service. */
	public final Charlton charlton = new Charlton();
	/** The KidsTV video CDN and its streaming server. */
	public final VideoCdn videoCdn = new VideoCdn();
	/** The HopVideo media library. */
	public final VideoLibrary videoLibrary = new VideoLibrary();

	void route(StandIns stubs) {
		stubs.route("services.example", "/gaia-portal/endpoint/portal/index.php", comments);
		stubs.route("charlton.example", "/api/", charlton);
		stubs.route("dogood.example", "/uploads", doGood);
		stubs.route("odb.outbrain.example", "/utils/get", recommendations);
		stubs.route("api.taboola.example", "/recommendations", recommendations);
		stubs.route("api.cartoonapp.example", "/", kidsTV);
		stubs.route("metadata.videocdn.example", "/vod/", videoCdn);
		stubs.route("stream.videocdn.example", "/", videoCdn);
		stubs.route("api.brightcove.com", "/services/library", videoLibrary);
	}

	void reset() {
		comments.reset();
		charlton.reset();
		doGood.reset();
		recommendations.reset();
		kidsTV.reset();
	}
}
