package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cybetec.host.AppHost;
import com.cybetec.host.Players;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybetec.R;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.media1.MediaDownloadItem;
import com.cybetec.media1.MediaManager;
import com.cybetec.stubs.StandIns;
import com.cybetec.media.AudioView;
import com.cybetec.media.PlaylistVideoActivity;
import com.cybetec.media.PlaylistVideoView;
import com.cybetec.ui.view.ProgressView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** Media: playback, video views, offline media, sounds. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	@Before
	public void players() {
		Players.install();
	}

	@Test
	public void playback() {
		// the user's profile says France; the local news is for US and CA only
		RuntimeEnvironment.getApplication().getSharedPreferences("sample_fields", 0).edit().putString("$country$", "FR").commit();
		host.launch();
		host.deliver("sample://600");
		host.tapText("Listen");
		assertEquals(601, host.page());
		assertTrue(host.texts().contains("First song"));
		assertTrue(host.idleUntil(() -> Players.playing("song1.wav") != null, 5000));

		// the time and the slider follow the song
		clock(5);
		assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.matches("0:0[5-9]/2:00")));
		host.tapText("Pause");
		assertEquals(State.PAUSED, Players.state("song1.wav"));
		host.tapText("Resume");
		assertEquals(State.STARTED, Players.state("song1.wav"));
		// dragging the slider to three quarters seeks the song there; From the start goes back
		View slider = shown(ProgressView.class);
		int[] at = new int[2];
		slider.getLocationInWindow(at);
		float y = at[1] + slider.getHeight() / 2f;
		host.swipe(at[0] + slider.getHeight() / 2f, y, at[0] + slider.getWidth() * 0.75f, y, 300);
		int position = Players.playing("song1.wav").getCurrentPosition();
		assertTrue("at " + position, position > 80000 && position < 110000);
		host.tapText("From the start");
		assertTrue("at " + Players.playing("song1.wav").getCurrentPosition(), Players.playing("song1.wav").getCurrentPosition() < 30000);

		// next and previous page through the songs, each plays as its page opens
		host.tapText("Next");
		assertTrue(host.texts().contains("Second song"));
		assertNotNull(Players.playing("song2.wav"));
		assertNull(Players.playing("song1.wav"));
		host.tapText("Previous");
		assertTrue(host.texts().contains("First song"));
		assertNotNull(Players.playing("song1.wav"));

		// played in the background, the song goes on on the songs page, which shows it; Stop ends it
		host.tapText("Back");
		assertEquals(600, host.page());
		assertTrue(host.texts().toString(), host.texts().contains("First song"));
		assertNotNull(Players.playing("song1.wav"));
		host.tapText("Stop");
		assertNull(Players.playing("song1.wav"));
		assertTrue(host.texts().toString(), !host.texts().contains("First song"));

		// geo-lock: the video does not play in France; the app says so and goes back
		host.tapText("Watch the local news");
		assertTrue(host.texts().toString(), host.texts().contains("This video cannot be watched in your country."));
		assertTrue(Players.of("clip.mp4").isEmpty());
		host.tapText("OK");
		assertEquals(1, host.page());
		host.deliver("sample://600");
		// where it may be watched, the VAST server's pre-roll plays first, then the video
		FieldManager.getInstance().getCommonField(FieldName.COUNTRY).setValue("US");
		host.stubs.vast.fill("/preroll?slot=news", "http://media.example/sample/preroll.mp4");
		host.tapText("Watch the local news");
		prerollThenClip();
		host.tapText("Stop");

		// the watch limit (1 minute a day) runs out while a song plays; then nothing more plays
		host.tapText("Listen");
		clock(65);
		host.tapText("Play or pause");
		assertTrue(host.texts().toString(), host.texts().contains("Your watching time for today is used up."));
	}

	@Test
	public void watchLimitNewDay() {
		// yesterday the day's minute was used up; the first start on a new day gives it back
		RuntimeEnvironment.getApplication().getSharedPreferences("sample_fields", 0).edit().putInt("$slidervalue$", 1).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("common_settings", 0).edit().putInt("watch_limit", 0)
				.putLong("last_template_time", System.currentTimeMillis() - 86400000L).commit();
		host.launch();
		host.deliver("sample://600");
		host.tapText("Listen");
		assertTrue(host.texts().toString(), host.idleUntil(() -> Players.playing("song1.wav") != null, 5000));
	}

	@Test
	public void videoViews() {
		host.launch();
		// the inline video plays as its page opens, after asking the ad server for its pre-roll (no ad fills)
		host.deliver("sample://602");
		assertTrue(host.idleUntil(() -> Players.playing("clip.mp4") != null, 5000));
		assertEquals("slot=harbour", host.stubs.requests("vast.example", "/preroll").get(0).query);
		View bar = shown(PlaylistVideoView.class).findViewById(R.id.media_play_pause);
		assertTrue(bar.isShown());
		host.tap(bar);
		assertEquals(State.PAUSED, Players.state("clip.mp4"));
		// the inline view's full-screen button opens the player activity on the same video
		View fullScreen = shown(PlaylistVideoView.class).findViewById(R.id.media_fullscreen);
		assertTrue(fullScreen.isShown());
		host.tap(fullScreen);
		Intent playlist = shadowOf(host.activity()).getNextStartedActivity();
		assertEquals(PlaylistVideoActivity.class.getName(), playlist.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(PlaylistVideoActivity.class, playlist).setup().get().isFinishing());

		// the audio view plays from its own bar
		host.tap(shown(AudioView.class).findViewById(R.id.media_play_pause));
		assertTrue(host.idleUntil(() -> Players.playing("song1.wav") != null, 5000));

		// full screen: the player activity opens and plays the video at once
		host.deliver("sample://603");
		host.tapText("Full screen");
		Intent intent = shadowOf(host.activity()).getNextStartedActivityForResult().intent;
		assertEquals(PlaylistVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://media.example/sample/film.mp4", intent.getStringExtra(PlaylistVideoActivity.EXTRA_VIDEO_URI));
		Robolectric.buildActivity(PlaylistVideoActivity.class, intent).setup();
		assertTrue(host.idleUntil(() -> Players.playing("film.mp4") != null, 5000));
		// started with nothing to play, the player activity closes at once
		assertTrue(Robolectric.buildActivity(PlaylistVideoActivity.class, new Intent(host.activity(), PlaylistVideoActivity.class)).setup().get().isFinishing());

		// when the ad server fills the tag, the VAST pre-roll plays first, then the video
		host.stubs.vast.fill("/preroll?slot=harbour", "http://media.example/sample/preroll.mp4");
		host.deliver("sample://602");
		prerollThenClip();
	}

	@Test
	public void offlineMedia() throws Exception {
		host.launch();
		host.deliver("sample://604");
		assertEquals(2, host.texts().stream().filter("Download"::equals).count());
		MediaManager media = MediaManager.getInstance();
		// when the media host answers with an error the download fails: the app says so and keeps nothing
		CountDownLatch held = hold("/sample/song1.wav", 404);
		try {
			host.tap(texts("Download").get(0));
			assertTrue(host.idleUntil(() -> !host.texts().contains("The download has started."), 10000));
		} finally {
			release(held, "/sample/song1.wav");
		}
		assertTrue(host.idleUntil(() -> host.texts().contains("The download failed."), 10000));
		host.tapText("OK");
		assertTrue(!media.isDownloaded("6200"));

		host.tap(texts("Download").get(0));
		assertTrue(host.idleUntil(() -> media.isDownloaded("6200") && media.getDownloads().getItem("6200").file != null
				&& !media.isDownloadInProgress("6200"), 10000));
		host.settle();
		assertEquals(1, host.stubs.requests("media.example", "/sample/song1.wav").stream().filter(r -> r.status == 200).count());
		File file = media.getDownloads().getItem("6200").file;
		assertEquals(new File(StandIns.DIR, "edition/sample/media/song1.wav").length(), file.length());
		// the downloaded talk is listed under Downloaded
		assertEquals(2, host.texts().stream().filter("Morning talk"::equals).count());

		// a second download: its progress bar shows while it downloads (the media host holds the file back a while)
		// and goes when it is done; then shuffle until the order changes
		assertTrue(host.idleUntil(() -> host.page() == 604, 5000));
		held = hold("/sample/song2.wav", 200);
		try {
			host.tap(texts("Download").get(1));
			assertEquals(1, progressBars());
		} finally {
			release(held, "/sample/song2.wav");
		}
		assertTrue(host.texts() + " " + host.stubs.requests(), host.idleUntil(() -> media.isDownloaded("6201") && !media.isDownloadInProgress("6201"), 10000));
		host.settle();
		assertEquals(0, progressBars());
		List<String> before = downloaded(media);
		for (int i = 0; i < 20 && downloaded(media).equals(before); i++) {
			host.tapText("Shuffle");
		}
		assertTrue(!downloaded(media).equals(before));

		// remove the first one listed (after the confirmation): its file goes, the list no longer shows it
		MediaDownloadItem first = media.getDownloads().getItems().get(0);
		String title = first.data.getTagValue(3);
		host.tap(texts("Remove").get(0));
		assertTrue(host.texts().contains("Remove this download?"));
		host.tapText("OK");
		assertEquals(1, media.getDownloads().getItems().size());
		assertTrue(!first.file.exists());
		assertEquals(1, host.texts().stream().filter(title::equals).count());
	}

	@Test
	public void sounds() {
		// the !Sounds sounds are fetched as the data comes
		host.launch();
		assertTrue(host.idleUntil(() -> !host.stubs.requests("media.example", "/sample/tap.wav").isEmpty(), 5000));
		host.deliver("sample://605");
		host.tapText("Ring and go home");
		assertNotNull(Players.playing("/files/tap.wav"));
		assertEquals(1, host.page());
	}

	private static List<String> downloaded(MediaManager media) {
		List<String> ids = new ArrayList<String>();
		for (Object item : media.getDownloads().getItems()) {
			ids.add(((MediaDownloadItem) item).getId());
		}
		return ids;
	}

	/** Has the media host hold back path until the latch opens, then answer with status (200: the file). */
	private CountDownLatch hold(String path, int status) {
		CountDownLatch latch = new CountDownLatch(1);
		host.stubs.route("media.example", path, r -> {
			latch.await(10, TimeUnit.SECONDS);
			return status == 200 ? host.stubs.media.handle(r) : StandIns.Reply.status(status);
		});
		return latch;
	}

	private void release(CountDownLatch latch, String path) {
		latch.countDown();
		host.stubs.route("media.example", path, host.stubs.media);
	}

	/** How many progress bars are on screen. */
	private static long progressBars() {
		return AppHost.windows().stream().flatMap(root -> AppHost.views(root).stream())
				.filter(v -> v instanceof ProgressBar && AppHost.onScreen(v)).count();
	}

	/** The views on screen showing exactly text, top to bottom. */
	private static List<View> texts(String text) {
		List<View> found = new ArrayList<View>();
		for (View root : AppHost.windows()) {
			for (View v : AppHost.views(root)) {
				if (v instanceof TextView && AppHost.onScreen(v) && ((TextView) v).getText().toString().equals(text)) {
					found.add(v);
				}
			}
		}
		found.sort((a, b) -> Integer.compare(top(a), top(b)));
		return found;
	}

	private static int top(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		return at[1];
	}

	/** The view of type shown on screen. */
	private static <T extends View> T shown(Class<T> type) {
		for (View root : AppHost.windows()) {
			for (View v : AppHost.views(root)) {
				if (type.isInstance(v) && AppHost.onScreen(v)) {
					return type.cast(v);
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " on screen");
	}

	/** Lets seconds of the app's time pass (the players play on). */
	private void clock(int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		host.settle();
	}

	/** The VAST pre-roll plays, and once it ends the video (clip.mp4) plays in its place. */
	private void prerollThenClip() {
		assertTrue(host.idleUntil(() -> Players.playing("preroll.mp4") != null, 5000));
		assertNull(Players.playing("clip.mp4"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Players.DURATION + 1000));
		assertTrue(host.idleUntil(() -> Players.playing("clip.mp4") != null, 5000));
		assertNull(Players.playing("preroll.mp4"));
	}
}
