/*
 * Holds process-wide playback state: a playing flag that the player keeps updated, and one shared
 * playlist.
 */
package com.cybetec.media;

import android.content.Context;
import android.net.Uri;

public class MediaGlobal {

	public static boolean isPlaying() {
		return IS_PLAYING;
	}

	static boolean IS_PLAYING = false;

	static Playlist sCurrentPlaylist;

	static Playlist createPlaylist(Context context, Uri contentUri,
			String adTag) {
		// Loading the same content URI again returns the existing playlist, with its state and
		// saved position.
		if (sCurrentPlaylist != null
				&& contentUri.equals(sCurrentPlaylist.content.uri)) {
			return sCurrentPlaylist;
		}

		sCurrentPlaylist = new Playlist(context, contentUri, adTag);
		return sCurrentPlaylist;
	}

	public static void destroyCurrentPlaylist() {
		if (sCurrentPlaylist != null) {
			sCurrentPlaylist.destroy();
			sCurrentPlaylist = null;
		}
	}

}
