/*
 * Sets up Robolectric's MediaPlayer for a test and keeps track of the players the app creates.
 * install must run before the app makes a player: it clears the list, reads the host names once,
 * registers a media-info provider that decides for each source whether it plays, and registers a
 * create listener that records each new player. of, playing and state then match the recorded
 * players by how their source string ends.
 */
package com.cybetec.host;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of playing media: Robolectric's MediaPlayer plays a source only once it is told
 * the source's media info. {@link #install()} (at the start of a test) tells it for every source
 * the device could open: a URL of a stand-in host (stubs/hosts) and a local file that exists, each
 * {@link #DURATION} ms long and prepared at once; other sources fail as unknown. It also keeps the
 * players the app makes, so a test can see what plays.
 */
public final class Players {

	/** Length of every playable source, in ms */
	public static final int DURATION = 120000;

	/**
	 * Shared by all tests and guarded by its own lock, since the create listener runs on whichever
	 * thread the app builds a player on.
	 */
	private static final List<MediaPlayer> sPlayers = new ArrayList<MediaPlayer>();

	private Players() {
	}

	public static void install() {
		synchronized (sPlayers) {
			sPlayers.clear();
		}
		final List<String> hosts = StubsHosts.names();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// The DataSource's private dataSource field holds the string the player was given;
				// it is parsed as a URI to tell files from URLs.
				Uri uri = Uri.parse(String.valueOf(ReflectionHelpers.<Object>getField(source, "dataSource")));
				// A file source plays only if its path is an existing file at that moment; any
				// other source plays only if its host is one of the listed names.
				boolean known = "file".equals(uri.getScheme()) ? new File(uri.getPath()).isFile()
						: uri.getHost() != null && hosts.contains(uri.getHost());
				// Known sources last DURATION ms and are prepared with no delay; null leaves a
				// source unknown, so the player fails on it.
				return known ? new ShadowMediaPlayer.MediaInfo(DURATION, 0) : null;
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				synchronized (sPlayers) {
					sPlayers.add(player);
				}
			}
		});
	}

	/** The source a player was given (a URL or file:// URI), or null. */
	public static String source(MediaPlayer player) {
		DataSource source = ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource();
		return source == null ? null : String.valueOf(ReflectionHelpers.<Object>getField(source, "dataSource"));
	}

	/** The players the app made whose source ends with end (newest last). */
	public static List<MediaPlayer> of(String end) {
		List<MediaPlayer> result = new ArrayList<MediaPlayer>();
		synchronized (sPlayers) {
			for (MediaPlayer p : sPlayers) {
				String s = source(p);
				if (s != null && s.endsWith(end)) {
					result.add(p);
				}
			}
		}
		return result;
	}

	/** The player that plays now with a source ending with end, or null. */
	public static MediaPlayer playing(String end) {
		for (MediaPlayer p : of(end)) {
			// Returns the oldest player of that source that is in the STARTED state.
			if (((ShadowMediaPlayer) Shadow.extract(p)).getState() == ShadowMediaPlayer.State.STARTED) {
				return p;
			}
		}
		return null;
	}

	/** The state of the newest player of a source ending with end, or null when there is none. */
	public static ShadowMediaPlayer.State state(String end) {
		List<MediaPlayer> players = of(end);
		// The list is in creation order, so its last element is the most recent player of that
		// source.
		return players.isEmpty() ? null : ((ShadowMediaPlayer) Shadow.extract(players.get(players.size() - 1))).getState();
	}

	/** The host names of stubs/hosts. */
	private static final class StubsHosts {
		static List<String> names() {
			List<String> names = new ArrayList<String>();
			try {
				for (String line : java.nio.file.Files.readAllLines(new File(com.cybetec.stubs.StandIns.DIR, "hosts").toPath())) {
					// Blank lines are skipped and names trimmed; a missing or unreadable file
					// stops install with an IllegalStateException.
					if (!line.trim().isEmpty()) {
						names.add(line.trim());
					}
				}
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			return names;
		}
	}
}
