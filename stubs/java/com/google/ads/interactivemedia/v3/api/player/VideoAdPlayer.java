/* Stand-in for the IMA SDK's VideoAdPlayer: the player the app gives the SDK to play ad media. */
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {

	interface VideoAdPlayerCallback {
		void onPlay();

		void onPause();

		void onResume();

		void onEnded();

		void onError();
	}

	void addCallback(VideoAdPlayerCallback callback);

	void removeCallback(VideoAdPlayerCallback callback);

	VideoProgressUpdate getAdProgress();

	void loadAd(String url);

	void playAd();

	void pauseAd();

	void resumeAd();

	void stopAd();
}
