/* Stand-in for the IMA SDK's AdDisplayContainer: holds the ad container view and the video ad player. */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public final class AdDisplayContainer {

	private ViewGroup mAdContainer;
	private VideoAdPlayer mPlayer;

	AdDisplayContainer() {
	}

	/**
	 * The container is only stored, and nothing is drawn into it; the IMA SDK places its ad UI in
	 * this view.
	 */
	public void setAdContainer(ViewGroup container) {
		mAdContainer = container;
	}

	public void setPlayer(VideoAdPlayer player) {
		mPlayer = player;
	}

	VideoAdPlayer getPlayer() {
		return mPlayer;
	}
}
