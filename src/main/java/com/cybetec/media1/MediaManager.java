/*
 * Runs one media playback session for the app. A lazily created singleton holds at most one
 * current PlayItem, built from a touched media node, a downloaded file or a URL read from article
 * data, and every new item replaces the old one. Each PlayItem owns a Playlist that goes from
 * created, through optional ad loading and ad playback, to content playing, and it swaps in a
 * fresh MyMediaPlayer for each ad or content segment. Player and ad callbacks come back into the
 * PlayItem, which saves positions, fires progress analytics, feeds the watch-limit plugin and
 * passes progress on to the PlayListeners and the single MediaListener. init must run before
 * destroy or any download call, because the download manager is only created there.
 */
package com.cybetec.media1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.AnalyticsInfo;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.touch.TouchNodeMediaPlay;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInVideoWatchLimit;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.thread.ProgressListener;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaManager implements MediaDownloadManager.OnChangeListener {

	/**
	 * Created on the first getInstance call and never cleared, so after destroy the same instance
	 * is reused by a later init.
	 */
	private static MediaManager sInstance;
	/**
	 * Activity set by init; used to build players, reach the audio service, host the ad overlay
	 * and start the ad tap-through intent.
	 */
	private Activity mContext;
	/**
	 * Video surface, or null when unbound; setNewPlayer hands it to every new player, and
	 * bindVideoHolder hands it to the current one.
	 */
	private SurfaceHolder mHolder;

	public static boolean IS_PLAYING = false;

	private MediaDownloadManager mDownloadManager;
	/**
	 * The only active item, or null when idle; playNewItem destroys the previous item before
	 * replacing it.
	 */
	private PlayItem mPlayItem;
	/**
	 * Item parked by onPageStartLeaved while a page transition runs; it keeps its player until
	 * onPageLeaved destroys it.
	 */
	private PlayItem mLeavedPlayItem;

	private MediaListener mMediaListener;
	private List<PlayListener> mPlayListeners = new ArrayList<>();

	/**
	 * Resume positions keyed by the item's URI string, in the same units as positionUpdated;
	 * zeroed on completion and kept only in memory.
	 */
	private Map<String, Integer> mSavedPositions = new HashMap<>();

	// analytics info
	public static AnalyticsInfo PLAYER_AT_25;
	/**
	 * Left null here; trackEvent ignores a null event, so milestone analytics are sent only once
	 * these are set.
	 */
	public static AnalyticsInfo PLAYER_AT_50;
	public static AnalyticsInfo PLAYER_AT_75;
	public static AnalyticsInfo PLAYER_AT_95;
	public static AnalyticsInfo PLAYER_SKIP_TO_NEXT;

	// interface to post changes to corresponding views
	public interface MediaListener {
		/**
		 * Called from onDownloadsChanged whenever the download manager reports a change.
		 */
		void onMediaDownloadsChanged();
		/**
		 * Called after playNewItem or stopMedia swaps the current item.
		 */
		void onPlayItemChanged();
		/**
		 * Called on every playModeChanged, so the button follows the player's real state.
		 */
		void updatePlayPauseButton();
	}

	// interface to post progress changes to sliders
	public interface PlayListener {
		/**
		 * progress is a fraction of duration from 0 to 1; a new content player first posts (0, 0)
		 * to reset sliders.
		 */
		void onProgressChanged(float progress, int duration);
		void onSecondaryProgressChanged(float progress); // loading progress
		/**
		 * Locked while an ad plays and unlocked when content is shown, so the user cannot seek
		 * inside an ad.
		 */
		void lockSlider();
		void unlockSlider();
	}

	public static MediaManager getInstance() {
		if (sInstance == null) {
			sInstance = new MediaManager();
		}
		return sInstance;
	}

	private MediaManager() {
	}

	/**
	 * Puts downloads in the first external cache directory, falling back to the internal cache
	 * when none is reported.
	 */
	public void init(Activity context) {
		mContext = context;
		// create download manager
		File[] allCaches = ContextCompat.getExternalCacheDirs(context);
		File cacheDir;
		if (allCaches != null && allCaches.length > 0) {
			cacheDir = allCaches[0];
		} else {
			cacheDir = context.getCacheDir();
		}
		File dir = new File(cacheDir, "media_downloads");
		mDownloadManager = new MediaDownloadManager(dir, this);
	}

	/**
	 * Forwards to the item, which gives up audio focus and pauses only video players.
	 */
	public void onPause() {
		if (mPlayItem != null) {
			mPlayItem.onPause();
		}
	}

	public void onResume() {
		if (mPlayItem != null) {
			mPlayItem.onResume();
		}
	}

	/**
	 * Re-runs initPlaylist, which builds a new player at the playlist's current state, position
	 * and play flag.
	 */
	public void recreateMedia() {
		if (mPlayItem != null) {
			mPlayItem.recreate();
		}
	}

	/**
	 * Unlike stopMedia, the MediaListener is not told here.
	 */
	public void destroy() {
		if (mPlayItem != null) {
			mPlayItem.destroy();
			mPlayItem = null;
		}
		mDownloadManager.destroy();
	}

	/**
	 * Returns false only when a geo lock blocks the video; every other path returns true, even
	 * when nothing starts.
	 */
	public boolean playMedia(TouchNodeMediaPlay node) {
		if (node.articleId == null) {
			return true;
		}

		PlayItem playItem = null;
		// A node tagId of 0 or less matches the current item on article id alone.
		if (mPlayItem != null && mPlayItem.is(node.articleId, node.tagId)) {
			playItem = mPlayItem;
		}

		// PLAY_PAUSE only pauses a playing item and PLAY_RESUME only resumes a paused one; both
		// act on the current item whatever the node names.
		if (node.command == Command.PLAY_PAUSE) {
			if (mPlayItem != null && mPlayItem.playlist.isPlaying) {
				mPlayItem.playPause();
			}
		} else if (node.command == Command.PLAY_RESUME) {
			if (mPlayItem != null && !mPlayItem.playlist.isPlaying) {
				mPlayItem.playPause();
			}
		} else if (playItem != null) {
			playItem.playPause();
		} else if (node.tagId > 0) {
			if (node.isVideo) {
				String currCountry = FieldManager.getInstance().getCommonField(FieldName.COUNTRY).getString();
				String geoLock = NewManager.getInstance().getTemplateModel().getArticleGeoLock(node.articleId);
				// An empty country or empty lock skips the check. With lock "DE;FR", country "FR"
				// passes and "US" returns false.
				if (!TextUtils.isEmpty(currCountry) && !TextUtils.isEmpty(geoLock)) {
					List<String> countries = Arrays.asList(geoLock.trim().split(";"));
					if (!countries.contains(currCountry)) {
						return false;
					}
				}
			}
			// A download with a local file plays from disk; otherwise the URL is resolved as
			// audio, so the remote-video fallback is never tried. With no download entry nothing
			// plays.
			if (node.fromDownloads) {
				MediaDownloadItem downItem = getDownloads().getItem(node.articleId);
				if (downItem != null) {
					if (downItem.file != null) {
						playItem = new PlayItem(node.articleId, node.tagId, Uri.fromFile(downItem.file));
					} else {
						playItem = createPlayItem(node.articleId, node.tagId, false);
					}
					if (playItem != null) {
						playItem.fromDownloads = true;
					}
				}
			} else {
				if (node.uri != null) {
					playItem = new PlayItem(node.articleId, node.tagId, node.uri);
				} else {
					playItem = createPlayItem(node.articleId, node.tagId, node.isVideo);
				}
			}

			if (playItem != null) {
				playItem.isVideo = node.isVideo;
				// Only PLAY_BACKGROUND keeps the item playing when the page is left; see
				// onPageStartLeaved.
				playItem.playInBackground = node.command == Command.PLAY_BACKGROUND;
				if (playItem.isVideo) {
					// Ads and the start position are set only for video; audio keeps the
					// Playlist's own starting position.
					String vasttag = NewManager.getInstance().getTemplateModel().getArticleVast(playItem.id);
					if (vasttag != null) {
						playItem.setVast(vasttag);
					}
					playItem.initStartPosition(node.startPosition);
				}
				playNewItem(playItem);
			}
		}
		return true;
	}

	/**
	 * Returns null when the article has no data or no URL. When the remote plugin needs a fetch,
	 * null is returned at once and the item is rebuilt and played later from the fetch callback.
	 */
	private PlayItem createPlayItem(final String articleId, final int tagId, boolean isVideo) {
		Data data = NewManager.getInstance().getTemplateModel().getData(articleId);
		if (data != null) {
			String itemUrl = data.getTagValue(tagId);
			if (itemUrl == null && isVideo) {
				// try remote video plugin
				GMPlugIn plugIn = GMPlugIn.getRemoteVideoPlugin();
				if (plugIn != null) {
					// The remote id comes from a data tag, or from baseId when that tag is absent.
					String remoteId = data.getTagValue(18);
					if (remoteId == null) {
						remoteId = data.baseId;
					}
					if (remoteId != null) {
						GMPlugIn.RemoteVideoResult result = plugIn.getRemoteVideoArticles(articleId, remoteId);
						itemUrl = result.url;
						if (itemUrl == null && result.fetchRequest != null) {
							// The dialog dims the UI until the fetch finishes and is closed
							// whether or not data changed.
							NewManager.getInstance().showWaitingDialog(TaskRunMode.DIM);
							ExternalManagers.fetchData(result.fetchRequest, new ExternalManagers.FetchListener() {
								@Override
								public void onFetchFinished(boolean update) {
									NewManager.getInstance().closeWaitingDialog();
									if (update) {
										// Retries with the fetched data; the new item is always
										// video and foreground, and gets neither setVast nor
										// initStartPosition.
										PlayItem playItem = createPlayItem(articleId, tagId, true);
										if (playItem != null) {
											playItem.isVideo = true;
											playItem.playInBackground = false;
											playNewItem(playItem);
										}
									}
								}
							});
						}
					}
				}
			}
			if (itemUrl != null) {
				return new PlayItem(articleId, tagId, Uri.parse(itemUrl));
			}
		}
		return null;
	}

	/**
	 * Returns whether a new item started; onCompletion depends on false to rewind instead.
	 */
	public boolean playNextMedia(boolean fromUser) {
		return playSiblingMedia(true, fromUser);
	}

	public void playPrevMedia(boolean fromUser) {
		playSiblingMedia(false, fromUser);
	}

	/**
	 * Downloaded items step through the downloads' audio order; if the neighbour is the same
	 * article, for example when only one is downloaded, nothing starts. Other items only ask the
	 * UI to open the sibling page, and the result stays false because no item is built here.
	 */
	private boolean playSiblingMedia(boolean next, boolean fromUser) {
		boolean result = true;

		if (mPlayItem != null) {
			PlayItem playItem = null;
			if (mPlayItem.fromDownloads) {
				MediaDownloadItem downItem;
				if (next) {
					downItem = getDownloads().getNextAudioItem(mPlayItem.id);
				} else {
					downItem = getDownloads().getPrevAudioItem(mPlayItem.id);
				}
				// check for same item
				if (!mPlayItem.id.equals(downItem.dataId)) {
					if (downItem.file != null) {
						playItem = new PlayItem(downItem.dataId, downItem.tagId, Uri.fromFile(downItem.file));
					} else {
						playItem = createPlayItem(downItem.dataId, mPlayItem.tagId, false);
					}
					if (playItem != null) {
						playItem.fromDownloads = true;
					}
				}
			} else {
				// navigate inside stack
				EditionModel model = NewManager.getInstance().getTemplateModel();
				Data data = model.getData(mPlayItem.id);
				if (data != null && data instanceof ExternalData) {
					NewManager.getInstance().getTemplateUIContainer().openSiblingMediaPage(next);
				} else {
					NewManager.getInstance().getTemplateUIContainer().openSiblingMediaPage(next);
				}
			}
			if (playItem != null) {
				if (fromUser) {
					// The skip event is sent only for user actions and is tagged with the outgoing
					// item's id.
					mPlayItem.trackEvent(PLAYER_SKIP_TO_NEXT);
				}
				// The new item inherits the video and background flags but not a start position.
				playItem.isVideo = mPlayItem.isVideo;
				playItem.playInBackground = mPlayItem.playInBackground;
				if (playItem.isVideo) {
					String vasttag = NewManager.getInstance().getTemplateModel().getArticleVast(playItem.id);
					if (vasttag != null) {
						playItem.setVast(vasttag);
					}
				}
				playNewItem(playItem);
			} else {
				result = false;
			}
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * The old item is destroyed first so its player and audio focus are freed before the new
	 * player is built by initPlaylist and started by open.
	 */
	private void playNewItem(PlayItem playItem) {
		if (mPlayItem != null) {
			mPlayItem.destroy();
		}
		mPlayItem = playItem;
		mPlayItem.initPlaylist();
		mPlayItem.open();

		if (mMediaListener != null) {
			mMediaListener.onPlayItemChanged();
		}
	}

	public void stopMedia() {
		if (mPlayItem != null) {
			mPlayItem.destroy();
			mPlayItem = null;
			if (mMediaListener != null) {
				mMediaListener.onPlayItemChanged();
			}
		}
	}

	/**
	 * Holds a single listener; a new one replaces the old.
	 */
	public void addMediaListener(MediaListener listener) {
		mMediaListener = listener;
	}

	/**
	 * Clears only when the same listener is passed, so a late remove from an old view keeps a
	 * newer listener.
	 */
	public void removeMediaListener(MediaListener listener) {
		if (mMediaListener == listener) {
			mMediaListener = null;
		}
	}

	/**
	 * Duplicates are allowed; remove drops one occurrence at a time.
	 */
	public void addPlayListener(PlayListener listener) {
		mPlayListeners.add(listener);
	}

	public void removePlayListener(PlayListener listener) {
		mPlayListeners.remove(listener);
	}
	
	private void postProgress(float progress, int duration) {
		for (PlayListener listener : mPlayListeners) {
			listener.onProgressChanged(progress, duration);
		}
	}

	private void lockSlider() {
		for (PlayListener listener : mPlayListeners) {
			listener.lockSlider();
		}
	}

	private void unlockSlider() {
		for (PlayListener listener : mPlayListeners) {
			listener.unlockSlider();
		}
	}

	/**
	 * progress is a fraction of the item's duration, passed on to the player.
	 */
	public void seekToProgress(float progress) {
		if (mPlayItem != null) {
			mPlayItem.seekToProgress(progress);
		}
	}

	public String getPlayItemId() {
		return mPlayItem != null ? mPlayItem.id : null;
	}

	public boolean isPlaying(String dataId) {
		return mPlayItem != null && mPlayItem.id.equals(dataId) && mPlayItem.playlist.isPlaying;
	}

	public void onPageLeaved() {
		if (mLeavedPlayItem != null) {
			mLeavedPlayItem.destroy();
			mLeavedPlayItem = null;
		}
	}

	/**
	 * Background items stay current and keep playing. Others leave the current slot but keep
	 * playing until onPageLeaved; playNewItem does not touch the parked item.
	 */
	public void onPageStartLeaved() {
		if (mPlayItem != null && !mPlayItem.playInBackground) {
			// keep play item until page full leave
			mLeavedPlayItem = mPlayItem;
			mPlayItem = null;
		}
	}

	// playlist states: 0 - initial, 1 - preparing ad, 2 - playing ad, 3 - playing content
	private class PlayItem implements PlayerCallbacks, VideoTagsLoader.AdCallbacks, AudioManager.OnAudioFocusChangeListener {

		/**
		 * Article id; compared by is, isPlaying and the download navigation.
		 */
		String id;
		int tagId;
		Playlist playlist;
		/**
		 * Full-size overlay added to the template container only while ads load; removed in
		 * destroy.
		 */
		ViewGroup adContainer;
		boolean fromDownloads;
		boolean isVideo;
		boolean playInBackground;   // play media when leaving page

		/**
		 * Player for the current segment, replaced whenever the item switches between ad and
		 * content.
		 */
		MyMediaPlayer player;
		/**
		 * Also the key into mSavedPositions.
		 */
		String playUrl;             // to save media position

		PlayItem(String id, int tagId, Uri uri) {
			this.id = id;
			this.tagId = tagId;
			playlist = new Playlist(uri);
			playUrl = uri.toString();
		}

		/**
		 * -1 means resume from the saved position, other negatives mean 0. With 42000 saved for
		 * this URL, -1 gives 42000, -5 gives 0 and 10000 stays 10000.
		 */
		void initStartPosition(int currentPosition) {
			if (currentPosition == -1) {
				// check position map
				Integer savedPos = mSavedPositions.get(playUrl);
				if (savedPos != null) {
					currentPosition = savedPos;
				} else {
					currentPosition = 0;
				}
			} else if (currentPosition < 0) {
				currentPosition = 0;
			}
			playlist.content.currentPosition = currentPosition;
		}

		void setVast(String vast) {
			playlist.setVast(mContext, vast);
		}

		boolean is(String id, int tagId) {
			return this.id.equals(id) && (tagId <= 0 || this.tagId == tagId);
		}

		/**
		 * Builds the player that matches the playlist state. It runs on first play, recreate, stop
		 * and content errors.
		 */
		private void initPlaylist() {
			if (playlist.adLoader != null) {
				// The ad loader gets this item as its callback target each time the playlist is
				// rebuilt.
				playlist.adLoader.init(this);
			}
			if (playlist.getState() == Playlist.STATE_CREATED || playlist.getState() == Playlist.STATE_ADS_LOADING) {
				unlockSlider();
				// In the created and ads-loading states the content player is built and seeked but
				// not opened; open, or the ad flow, starts it.
				MyMediaPlayer player = new MyMediaPlayer(mContext, playlist.content.uri);
				postProgress(0, 0);
				player.seekToTime(playlist.content.currentPosition);
				setNewPlayer(player);
				if (playlist.getState() == Playlist.STATE_ADS_LOADING) {
					player.setShouldPlay(true);
				}
				// do not prepare video yet
			} else if (playlist.getState() == Playlist.STATE_CONTENT_PLAYING) {
				resumeContent();
			} else {
				playAd(playlist.currentAd);
			}
		}

		void recreate() {
			initPlaylist();
		}

		/**
		 * The play flag is read before setNewPlayer destroys the old player, so the ad continues
		 * in the same play or pause state.
		 */
		private void playAd(VideoTagsLoader.AdInfo ad) {
			boolean play = playlist.isPlaying;
			lockSlider();

			playlist.currentAd = ad;
			MyMediaPlayer player = new MyMediaPlayer(mContext, ad.uri);
			player.setShouldPlay(play);
			player.seekToTime(ad.currentPosition);

			setNewPlayer(player);
			player.open();
			player.setShouldPlay(play);

			showController();
		}

		/**
		 * Posting the stored content progress moves the sliders back from the ad to where the
		 * content stopped.
		 */
		private void resumeContent() {
			boolean play = playlist.isPlaying;
			unlockSlider();
			postProgress(playlist.content.currentProgress, playlist.content.duration);

			MyMediaPlayer player = new MyMediaPlayer(mContext, playlist.content.uri);
			player.setShouldPlay(play);
			player.seekToTime(playlist.content.currentPosition);

			setNewPlayer(player);
			player.open();
			player.setShouldPlay(play);

			showController();
		}

		/**
		 * Clearing currentAd first makes isVastOpened false and points the progress getters back
		 * at content.
		 */
		private void finishAd() {
			playlist.currentAd = null;
			playlist.setState(Playlist.STATE_CONTENT_PLAYING);
			resumeContent();
		}

		/**
		 * Removes the old player first so only one exists; callbacks are set last, after the
		 * surface is attached.
		 */
		private void setNewPlayer(MyMediaPlayer player) {
			removePlayer();

			this.player = player;
			if (mHolder != null) {
				player.setHolder(mHolder);
			}
			player.setCallback(this);
		}

		/**
		 * Callbacks are removed before destroy so the dying player cannot report into this item.
		 */
		private void removePlayer() {
			if (player != null) {
				player.removeCallbacks();
				player.destroy();
				player = null;
			}
		}

		/**
		 * Acts only in the created state. If focus is refused the state stays created, so the next
		 * playPause retries through open. With an ad loader the content player is flagged to play
		 * and the overlay is handed to the loader; the ad callbacks decide what plays next.
		 */
		void open() {
			if (playlist.getState() == Playlist.STATE_CREATED) {
				// start only once

				if (takeFocus()) {
					if (playlist.adLoader != null) {
						playlist.setState(Playlist.STATE_ADS_LOADING);
						player.setShouldPlay(true);

						adContainer = new FrameLayout(mContext);
						NewManager.getInstance().getTemplateUIContainer().addView(adContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						playlist.adLoader.load(adContainer);
					} else {
						playlist.setState(Playlist.STATE_CONTENT_PLAYING);
						player.open();
					}
				}
			}
		}

		//-- Audio Focus Listener ---------------------------------------------

		private boolean takeFocus() {
			// Returns true only when the request is granted for music gain.
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		private void freeFocus() {
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			am.abandonAudioFocus(this);
		}

		/**
		 * Audio keeps playing after giving up focus; only video players are paused.
		 */
		public void onPause() {
			freeFocus();
			if (isVideo && player != null) {
				player.onPause();
			}
		}

		public void onResume() {
			// Video resumes only when focus is granted again.
			if (takeFocus() && isVideo) {
				if (player != null) {
					player.onResume();
				}
			}
		}

		//-- Player controls --------------------------------------------------

		void playPause() {
			// A player never opened goes through open, which also asks for focus and starts ads.
			if (player.getState() == MyMediaPlayer.STATE_CREATED) {
				open();
			} else {
				player.playPause();
			}
		}

		void stop() {
			// Used on permanent focus loss: the playlist is reset and a paused player rebuilt.
			playlist.reset();
			initPlaylist();
		}

		// full stop and free all resources
		void destroy() {
			// Order: release focus, destroy the playlist, drop the player, then remove the ad
			// overlay.
			LogSystem.d("play item destroy");
			freeFocus();
			playlist.destroy();
			removePlayer();

			if (adContainer != null) {
				NewManager.getInstance().getTemplateUIContainer().removeView(adContainer);
				adContainer = null;
			}
		}

		void seekToProgress(float progress) {
			if (player != null) {
				player.seekToProgress(progress);
			}
		}

		//-- PlayerCallbacks --------------------------------------------------

		// analytics constants
		private static final int AT_0	= 0;
		/**
		 * Bands returned by getIntervalByProgress; AT_0 maps to no event.
		 */
		private static final int AT_25	= 1;
		private static final int AT_50	= 2;
		private static final int AT_75	= 3;
		private static final int AT_95	= 4;
		/**
		 * Start of the current watch-count window, or -1 before the first counted position.
		 */
		int startCountPosition = -1;
		/**
		 * Last content position seen by the watch counter.
		 */
		int lastCountPosition;

		@Override
		public void playModeChanged(boolean isPlaying) {
			// Saved on the playlist so playAd and resumeContent carry the play state to the next
			// player.
			playlist.isPlaying = isPlaying;
			if (mMediaListener != null) {
				mMediaListener.updatePlayPauseButton();
			}

			// post info to ad view
			if (playlist.adLoader != null && playlist.adLoader.videoAdCallback != null) {
				if (isPlaying) {
					playlist.adLoader.videoAdCallback.onResume();
				} else {
					playlist.adLoader.videoAdCallback.onPause();
				}
			}
		}

		@Override
		public void bufferingUpdated(int percent) {
			for (PlayListener listener : mPlayListeners) {
				// Buffering percent becomes a fraction, for example 40 becomes 0.4.
				listener.onSecondaryProgressChanged(percent / 100f);
			}
		}

		@Override
		public void positionUpdated(int currentPosition, int totalDuration) {
			// Zero positions are ignored. For 30000 of 120000 the progress is 0.25; moving from
			// 0.24 changes the band from AT_0 to AT_25 and sends PLAYER_AT_25 once. Seeking back
			// across a band sends that lower band's event again.
			if (currentPosition > 0) {
				float progress = 0;
				if (totalDuration > 0) {
					progress = (float) currentPosition / totalDuration;
				}
				if (playlist.getState() == Playlist.STATE_CONTENT_PLAYING) {
					playlist.content.currentPosition = currentPosition;
					playlist.content.duration = totalDuration;
					if (totalDuration > 0) {
						int oldInterval = getIntervalByProgress(playlist.content.currentProgress);
						int newInterval = getIntervalByProgress(progress);
						if (oldInterval != newInterval) {
							trackEvent(getEventByInterval(newInterval));
						}
						playlist.content.currentProgress = progress;
						postProgress(progress, totalDuration);
						// save progress position
						mSavedPositions.put(playUrl, currentPosition);
					}
					// watch limit
					if (startCountPosition == -1) {
						// The first counted position opens a window. A jump of at least 1000
						// counts as a seek: the window is charged up to the last position before
						// the jump and then restarts at the new one.
						lastCountPosition = currentPosition;
						startCountPosition = currentPosition;
					} else if (Math.abs(currentPosition - lastCountPosition) >= 1000) {
						// reset watch position
						postPositionToPlugin();
						lastCountPosition = currentPosition;
						startCountPosition = currentPosition;
					} else {
						// With the window opened at 10000, a position of 13050 charges 3050, which
						// is 3 whole seconds, and opens a new window at 13050.
						if (currentPosition - startCountPosition >= 3000) {
							// post 3 sec
							lastCountPosition = currentPosition;
							postPositionToPlugin();
							startCountPosition = currentPosition;
						} else {
							lastCountPosition = currentPosition;
						}
					}
				} else if (playlist.getState() == Playlist.STATE_AD_PLAYING) {
					// The ad position is stored so playAd can resume the ad, and the ad progress
					// getter can report it.
					playlist.currentAd.currentPosition = currentPosition;
					if (totalDuration > 0) {
						playlist.currentAd.currentProgress = progress;
					}
				}
			}
		}

		private int getIntervalByProgress(float progress) {
			// For example, 0.949 gives AT_75 and 0.95 gives AT_95.
			return (progress * 100) < 25 ? AT_0 :
					(progress * 100) < 50 ? AT_25 :
					(progress * 100) < 75 ? AT_50 :
					(progress * 100) < 95 ? AT_75 : AT_95;
		}

		private AnalyticsInfo getEventByInterval(int interval) {
			switch (interval) {
				case AT_25:
					return PLAYER_AT_25;
				case AT_50:
					return PLAYER_AT_50;
				case AT_75:
					return PLAYER_AT_75;
				case AT_95:
					return PLAYER_AT_95;
			}
			return null;
		}

		private void postPositionToPlugin() {
			// Integer division drops part seconds, so a 950 window charges nothing; a window with
			// no forward movement is skipped.
			int second = lastCountPosition - startCountPosition;
			GMPlugIn plugin = GMPlugIn.getPlugIn(GMPlugInVideoWatchLimit.class);
			if (second > 0 && plugin != null) {
				GMPlugInVideoWatchLimit limit = (GMPlugInVideoWatchLimit) plugin;
				limit.decreaseWatchLimit(second / 1000);
			}
		}

		@Override
		public void showController() {
		}

		@Override
		public void onStateChanged(int state) {
			LogSystem.d("play item onStateChanged " + state);
			// A content error resets and rebuilds a paused player; an ad error skips to content.
			if (state == MyMediaPlayer.STATE_ERROR) {
				if (playlist.adLoader != null && playlist.adLoader.videoAdCallback != null) {
					playlist.adLoader.videoAdCallback.onError();
				}
				if (playlist.getState() == Playlist.STATE_CONTENT_PLAYING) {
					playlist.reset();
					initPlaylist();
				} else if (playlist.getState() == Playlist.STATE_AD_PLAYING) {
					finishAd();
				}
			} else if (state == MyMediaPlayer.STATE_CREATED) {
				showController();
			}
		}

		@Override
		public void onCompletion() {
			// Only content completion is handled: its saved position is zeroed so a replay starts
			// at the beginning, then the next item plays or, failing that, this one rewinds.
			if (playlist.adLoader != null && playlist.adLoader.videoAdCallback != null) {
				playlist.adLoader.videoAdCallback.onEnded();
			}
			if (playlist.getState() == Playlist.STATE_CONTENT_PLAYING) {
				// remove start position
				mSavedPositions.put(playUrl, 0);
				if (!playNextMedia(false)) {
					playlist.reset();
					initPlaylist();
				}
			}
		}

		@Override
		public void onVideoSizeKnown() {
		}

		//-- AdCallbacks ------------------------------------------------------

		@Override
		public void onAdLoaded(VideoTagsLoader.AdInfo adInfo) {
			// Ignored unless ads are still loading, so an ad that arrives after the fallback to
			// content cannot interrupt it.
			if (playlist.getState() == Playlist.STATE_ADS_LOADING) {
				playlist.setState(Playlist.STATE_AD_PLAYING);
				playAd(adInfo);
				if (playlist.adLoader.videoAdCallback != null) {
					playlist.adLoader.videoAdCallback.onPlay();
				}
			}
		}

		@Override
		public VideoProgressUpdate getAdProgress() {
			// Uses the player's duration with the ad position while an ad is set, else the content
			// position; not ready until the duration is known.
			VideoProgressUpdate result;
			if (player == null) {
				result = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
			} else {
				int duration = player.getDuration();
				if (duration <= 0) {
					result = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
				} else {
					long pos = playlist.currentAd != null ? playlist.currentAd.currentPosition : playlist.content.currentPosition;
					result = new VideoProgressUpdate(pos, duration);
				}
			}
			return result;
		}

		@Override
		public VideoProgressUpdate getContentProgress() {
			VideoProgressUpdate result;
			if (player == null) {
				result = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
			} else {
				int duration = player.getDuration();
				if (duration <= 0) {
					result = VideoProgressUpdate.VIDEO_TIME_NOT_READY;
				} else {
					long pos = playlist.currentAd != null ? playlist.currentAd.currentPosition : playlist.content.currentPosition;
					result = new VideoProgressUpdate(pos, duration);
				}
			}
			return result;
		}

		@Override
		public void onAdError() {
			// Only load failures are handled here; errors during ad playback arrive through
			// onStateChanged.
			if (playlist.getState() == Playlist.STATE_ADS_LOADING) {
				playlist.setState(Playlist.STATE_CONTENT_PLAYING);
				resumeContent();
			}
		}

		@Override
		public void pauseContentForAdPlayback() {
		}

		@Override
		public void resumeContentForAdPlayback() {
			// Ends the ad only while one is playing, so repeated calls have no effect.
			if (playlist.getState() == Playlist.STATE_AD_PLAYING) {
				finishAd();
			}
		}

		@Override
		public void onAdTapped(String url) {
			// Links open only while an ad is shown; a failed start, such as no activity for the
			// URL, is printed and dropped.
			if (isVastOpened()) {
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		//-- AudioManager.OnAudioFocusChangeListener ----------------------------

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Gain resumes at full volume, permanent loss stops and rewinds, transient loss
			// pauses, and ducking drops volume to 10 percent.
			if (player != null) {
				switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					player.onResume();
					player.setVolume(1f, 1f);
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					stop();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					player.onPause();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					player.setVolume(0.1f, 0.1f);
					break;
				}
			}
		}

		//-- video holder -----------------------------------------------------

		void setHolder(SurfaceHolder holder) {
			if (player != null) {
				player.setHolder(holder);
			}
		}

		public int getWidth() {
			// Returns 0 when no player exists.
			return player != null ? player.getWidth() : 0;
		}

		public int getHeight() {
			return player != null ? player.getHeight() : 0;
		}

		public boolean isVastOpened() {
			// True only while an ad segment is playing.
			return playlist.getState() == Playlist.STATE_AD_PLAYING && playlist.currentAd != null;
		}

		void trackEvent(AnalyticsInfo event) {
			if (event != null) {
				NewManager.getInstance().trackEvent(event, id, null);
			}
		}

		void seekToStart() {
			// Forces playback before rewinding, so a paused player restarts from 0.
			if (player != null) {
				player.forcePlay();
				player.seekToTime(0);
			}
		}
	}

	//-- video holder -----------------------------------------------------------

	public void bindVideoHolder(SurfaceHolder holder) {
		// The holder is kept so players created later also get it.
		mHolder = holder;
		if (mPlayItem != null && mHolder != null) {
			mPlayItem.setHolder(mHolder);
		}
	}

	public void unbindVideoHolder(SurfaceHolder holder) {
		// Clears only the holder that is bound, so a late unbind from an old surface keeps a newer
		// one.
		if (mHolder == holder) {
			mHolder = null;
		}
	}

	//-- player size -----------------------------------------------------------

	public int getPlayerWidth() {
		// Returns 0 with no current item.
		return mPlayItem != null ? mPlayItem.getWidth() : 0;
	}

	public int getPlayerHeight() {
		return mPlayItem != null ? mPlayItem.getHeight() : 0;
	}

	/**
	 * False when idle; otherwise true only while an ad is showing.
	 */
	public boolean isVastOpened() {
		return mPlayItem != null && mPlayItem.isVastOpened();
	}

	/**
	 * Does nothing when no item is current.
	 */
	public void seekToStart() {
		if (mPlayItem != null) {
			mPlayItem.seekToStart();
		}
	}

	//-- Downloading implementation -----------------------------------------------

	@Override
	public void onDownloadsChanged() {
		// Passes the download manager's change notice on to the media listener, if any.
		if (mMediaListener != null) {
			mMediaListener.onMediaDownloadsChanged();
		}
	}

	public void checkDatas(EditionModel templateModel, Set<String> downloadedDatas) {
		mDownloadManager.checkDatas(templateModel, downloadedDatas);
	}

	public MediaDownloads getDownloads() {
		return mDownloadManager.getDownloads();
	}

	/**
	 * The current item's tag is passed along, or -1 when nothing plays.
	 */
	public void download(String articleId, int libTagId) {
		// set item tagId
		int itemTagId = -1;
		if (mPlayItem != null) {
			itemTagId = mPlayItem.tagId;
		}
		mDownloadManager.download(articleId, libTagId, itemTagId);
	}

	public void deleteDownloaded(String articleId) {
		mDownloadManager.deleteDownloaded(articleId);
	}

	public String getDownloadSize(String articleId) {
		return mDownloadManager.getDownloadSize(articleId);
	}

	public boolean isDownloaded(String articleId) {
		return mDownloadManager.isDownloaded(articleId);
	}

	public void addDownloadProgressListener(ProgressListener listener) {
		mDownloadManager.addDownloadProgressListener(listener);
	}

	public void removeDownloadProgressListener(ProgressListener listener) {
		mDownloadManager.removeDownloadProgressListener(listener);
	}

	public boolean isDownloadInProgress(String articleId) {
		return mDownloadManager.isDownloadInProgress(articleId);
	}

	/**
	 * Delegates to the download manager, whose order also drives next and previous for downloaded
	 * items.
	 */
	public void shuffle() {
		mDownloadManager.shuffle();
	}
}
