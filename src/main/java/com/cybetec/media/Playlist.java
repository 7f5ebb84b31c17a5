/*
 * Records where a playback session stands: the content URI with its saved position and progress,
 * an optional ad loader, the current ad, the play mode and a phase that PlaylistMediaView reads to
 * rebuild a player.
 */
package com.cybetec.media;

import android.content.Context;
import android.net.Uri;

public class Playlist {

	public static final int STATE_CREATED = 0;
	public static final int STATE_ADS_LOADING = 1;
	public static final int STATE_AD_PLAYING = 2;
	public static final int STATE_CONTENT_PLAYING = 3;
	public static final int STATE_DESTROYED = 4;

	ContentModel content;
	VideoTagsLoader adLoader;
	VideoTagsLoader.AdInfo currentAd;
	boolean fromFS;
	boolean isPlaying;
	private int mState;

	Playlist(Context context, Uri contentUri, String adTag) {
		super();
		content = new ContentModel(contentUri);
		// Without an ad tag no loader exists, and the view opens the content directly.
		if (adTag != null) {
			adLoader = new VideoTagsLoader(context, adTag);
		}
		setState(STATE_CREATED);
	}

	void reset() {
		// Rewinds the content and drops the current ad, but keeps the ad loader.
		isPlaying = false;
		content.currentPosition = 0;
		content.currentProgress = 0;
		currentAd = null;
		fromFS = false;
		setState(STATE_CREATED);
	}

	void destroy() {
		setState(STATE_DESTROYED);
		if (adLoader != null) {
			adLoader.destroy();
		}
	}

	public void setState(int state) {
		mState = state;
	}

	public int getState() {
		return mState;
	}

	class ContentModel {
		Uri uri;
		int currentPosition;
		int currentProgress;

		ContentModel(Uri uri) {
			super();
			this.uri = uri;
		}
	}

}
