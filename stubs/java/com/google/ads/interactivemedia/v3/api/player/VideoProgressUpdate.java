/* Stand-in for the IMA SDK's VideoProgressUpdate: a playback position and duration in milliseconds. */
package com.google.ads.interactivemedia.v3.api.player;

public final class VideoProgressUpdate {

	public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

	/**
	 * These are never read back; this stub has no getters, unlike the IMA SDK's
	 * VideoProgressUpdate.
	 */
	private final long mCurrentTimeMs;
	private final long mDurationMs;

	public VideoProgressUpdate(long currentTimeMs, long durationMs) {
		mCurrentTimeMs = currentTimeMs;
		mDurationMs = durationMs;
	}
}
