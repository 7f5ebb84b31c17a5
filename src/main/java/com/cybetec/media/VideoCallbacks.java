/*
 * Notice sent once a video's width and height are known.
 */
package com.cybetec.media;

/**
 * Told by MyMediaPlayer once the video's width and height are both known.
 */
interface VideoCallbacks {
	void onVideoSizeKnown();
}
