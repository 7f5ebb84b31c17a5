/*
 * Events a media player sends to the view that displays it: state, play mode, buffering, position,
 * controls and completion.
 */
package com.cybetec.media;

/**
 * What MyMediaPlayer tells the view that shows it; positions and durations are in milliseconds.
 */
interface PlayerCallbacks {
	void onStateChanged(int state);
	void playModeChanged(boolean play);
	void bufferingUpdated(int percent);
	void positionUpdated(int position, int duration);
	void showControls(boolean show);
	void onCompletion();
}
