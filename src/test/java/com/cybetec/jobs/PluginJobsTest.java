package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.webkit.WebView;

import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.host.AppHost;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.stubs.StandIns;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Plug-ins and outside data. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void dataPlugins() {
		host.launch();
		host.cmd("cmd://1000/");
		// the parental gate asks a sum and refuses a wrong answer
		Matcher sum = null;
		for (String text : host.texts()) {
			Matcher m = Pattern.compile("(\\d) \\+ (\\d)").matcher(text);
			if (m.matches()) {
				sum = m;
			}
		}
		assertNotNull("question shown: " + host.texts(), sum);
		host.tapText("Enter");
		assertNotNull(host.findText("Wrong answer"));
		host.tapText("OK");
		type(FieldName.NUMBER_5, String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2))));
		host.tapText("Enter");
		assertEquals(1001, host.page());

		// a commands sequence runs its links in order
		host.cmd("cmd://1000/");
		host.tapText("Run sequence");
		assertTrue("page " + host.page(), host.idleUntil(() -> host.page() == 1002, AppHost.TIMEOUT));
	}

	@Test
	public void listPlugins() {
		host.launch();
		type(FieldName.USER_NAME, "SampleReader");
		Location here = new Location("gps");
		here.setLatitude(32);
		here.setLongitude(34.8);
		NewManager.getInstance().getLocationService().onLocationChanged(here);
		host.cmd("cmd://GMPlugInCommandsSequence/cmd://1120/");
		// the reader's own collection, places nearest first, random picks, the minutes left (slider default 1, page 600)
		assertEquals(host.texts().toString(), Arrays.asList("Reader book", "Near place", "Far place"), host.texts().subList(0, 3));
		assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Pick one", "Pick two", "1")));

		// the collection starts filtered by its first letter with matches, sorted by title
		host.tapText("Books");
		assertTrue(host.texts().toString(), Collections.indexOfSubList(host.texts(), Arrays.asList("Apple pie", "Avocado")) >= 0);
		assertNull(host.findText("Banana bread"));
		host.tapText("Letter B");
		assertNotNull(host.texts().toString(), host.findText("Banana bread"));
		assertNull(host.findText("Apple pie"));
	}

	@Test
	public void comments() {
		host.launch();
		host.cmd("cmd://1010/comments-story");
		// the story's comments and their count come from the comments server
		host.waitFor(() -> host.findText("Nice story") != null && host.findText("1") != null);

		// without a name and title nothing is sent
		host.tapText("Post comment");
		assertNotNull(host.findText("Write your name and a title"));
		host.tapText("OK");
		assertTrue(host.stubs.plugins.comments.posts().isEmpty());

		type(FieldName.FIRST_NAME, "Bob");
		type(FieldName.COMMENT_TITLE, "Agreed");
		type(FieldName.COMMENT, "Well said");
		host.tapText("Post comment");
		host.waitFor(() -> !host.stubs.plugins.comments.posts().isEmpty() && host.findText("Comment added") != null);
		StandIns.Request post = host.stubs.plugins.comments.posts().get(0);
		assertEquals("comments-story", post.param("articleId"));
		assertEquals("Bob", post.param("subscriber_name"));
		host.tapText("OK");
		host.waitFor(() -> host.findText("Well said") != null);

		// a post the server refuses is reported as not sent
		host.stubs.plugins.comments.failing = true;
		type(FieldName.FIRST_NAME, "Bob");
		type(FieldName.COMMENT_TITLE, "Again");
		host.tapText("Post comment");
		host.waitFor(() -> host.findText("Comment not sent") != null);
	}

	@Test
	public void doGood() {
		host.launch();
		// the signed-in user's uploads come from the DoGood feed
		type(FieldName.USER_NAME, "dana");
		host.cmd("cmd://1030/");
		host.waitFor(() -> host.findText("Beach cleanup") != null);
		host.tapText("Beach cleanup");
		// the upload's fields fill the form; only associations its number allows are offered
		assertEquals(1031, host.page());
		assertNotNull(host.texts().toString(), host.findText("Editing Beach cleanup"));
		assertNotNull(host.findText("Sea Guardians"));
		assertNull(host.findText("Forest Friends"));

		// saving uploads the form as an update of that record
		host.tapText("Save");
		host.waitFor(() -> !host.stubs.portal.uploads().isEmpty());
		StandIns.Request upload = host.stubs.portal.uploads().get(0);
		assertEquals(upload.toString(), "1", upload.param("RecordID"));
	}

	@Test
	public void toothbrushReminders() {
		host.launch();
		host.cmd("cmd://1020/");
		// the evening time comes from !Evening, digit by digit; its reminder is off at first
		assertTrue(host.texts().toString(), Collections.indexOfSubList(host.texts(), Arrays.asList("2", "1", "3", "0")) >= 0);
		assertNull(eveningAlarm());

		// switched on, a daily alarm is set at the evening time
		host.tapText("Evening reminder");
		ShadowAlarmManager.ScheduledAlarm alarm = eveningAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertEquals(21 * 60 + 30, minuteOfDay(alarm.getTriggerAtMs()));

		// a new time is shown and moves the alarm
		host.tapText("Change evening time");
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(22, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(host.texts().toString(), Collections.indexOfSubList(host.texts(), Arrays.asList("2", "2", "1", "5")) >= 0);
		assertEquals(22 * 60 + 15, minuteOfDay(eveningAlarm().getTriggerAtMs()));

		// switched off, the alarm goes
		host.tapText("Evening reminder");
		assertNull(eveningAlarm());
	}

	/** The evening reminder's alarm (request code 2), or null. */
	private static ShadowAlarmManager.ScheduledAlarm eveningAlarm() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 2) {
				return alarm;
			}
		}
		return null;
	}

	private static int minuteOfDay(long millis) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(millis);
		return at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
	}

	@Test
	public void recommendations() {
		host.launch();
		host.cmd("cmd://1040/");
		// Outbrain recommends by the story's page URL, Taboola by its own link
		host.waitFor(() -> host.findText("Ten walks by the sea") != null);
		StandIns.Request outbrain = host.stubs.requests("odb.outbrain.example", "/utils/get").get(0);
		assertEquals("http://news.example/story", outbrain.param("url"));
		host.waitFor(() -> host.findText("Cheap flights this summer") != null);
		assertEquals("init", taboola(0).param("session"));
		assertEquals("recommended-story", taboola(0).param("id"));

		// More asks Taboola again in the session it opened
		host.tapText("More");
		host.waitFor(() -> host.stubs.requests("api.taboola.example", "/recommendations").size() > 1
				&& host.findText("Cheap flights this summer") != null);
		assertEquals("s-1", taboola(1).param("session"));
	}

	private StandIns.Request taboola(int i) {
		return host.stubs.requests("api.taboola.example", "/recommendations").get(i);
	}

	@Test
	public void kidsTV() {
		host.launch();
		host.cmd("cmd://1050/");
		assertNull(host.findText("Log out"));
		host.tapText("Sign in");
		assertEquals(1051, host.page());
		// the sign-in page ends by redirecting to the app's field link with the session
		host.stubs.plugins.kidsTV.signIn("sess-42");
		WebView web = null;
		for (View v : AppHost.views(host.activity().getWindow().getDecorView())) {
			web = v instanceof WebView ? (WebView) v : web;
		}
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gayafieldset://login?Edit1=sess-42"));
		host.settle();
		assertEquals(1050, host.page());

		// signed in, the user may log out
		host.tapText("Log out");
		assertNotNull(host.findText("Do you want to log out?"));
		host.tapText("OK");
		assertTrue(host.idleUntil(() -> !host.stubs.plugins.kidsTV.signedIn("sess-42"), AppHost.TIMEOUT));
		assertTrue(host.idleUntil(() -> FieldManager.getInstance().getCommonField(FieldName.EDIT_1).getString() == null, AppHost.TIMEOUT));

		// the offers come from the service; with billing unpaid a purchase reaches no KidsTV server
		host.cmd("cmd://1170/");
		host.waitFor(() -> host.findText("One month of cartoons") != null);
		host.tapText("Buy");
		assertTrue(host.stubs.requests("api.cartoonapp.example", "/buy/").isEmpty());
	}

	@Test
	public void kidsTVVideo() {
		host.launch();
		// a free clip plays from the CDN's streaming server
		assertEquals("http://stream.videocdn.example/vod/kids-free-1/playlist.m3u8", played(() -> host.cmd("cmd://1171/")));
		// a clip for subscribers opens the subscribe page
		host.cmd("cmd://1172/");
		assertTrue(host.idleUntil(() -> host.page() == 10011, AppHost.TIMEOUT));
		assertNotNull(host.findText("Subscribe to watch"));

		// HopVideo plays the lowest-rate rendition the media library has for the video id
		assertEquals("http://media.example/hop/4002-400.mp4", played(() -> host.cmd("cmd://1180/")));
		assertEquals("4002", host.stubs.requests("api.brightcove.com", "/services/library").get(0).param("video_id"));
	}

	/** Opens a page with open and returns the address the video player was started with (the video plays as the page opens). */
	private String played(Runnable open) {
		ShadowActivity activity = shadowOf(host.activity());
		activity.clearNextStartedActivities();
		open.run();
		assertTrue(host.idleUntil(() -> activity.peekNextStartedActivity() != null, AppHost.TIMEOUT));
		return activity.getNextStartedActivity().getStringExtra("video_uri");
	}

	@Test
	public void charlton() {
		host.launch();
		host.cmd("cmd://1100/");
		// the channels come from the Charlton service; a tap shows the channel's live stream
		host.waitFor(() -> host.findText("News 24") != null);
		host.tapText("Sport 1");
		assertEquals(1101, host.page());
		host.waitFor(() -> host.findText("http://charlton.example/live/sport1.m3u8") != null);

		// a password reset is asked for the address typed
		host.cmd("cmd://1100/");
		type(FieldName.EMAIL, "fan@example.com");
		host.tapText("Forgot password");
		host.waitFor(() -> host.findText("Password sent") != null);
		assertEquals(Arrays.asList("fan@example.com"), host.stubs.plugins.charlton.resets());
		host.tapText("OK");

		// the FAQ groups, a group's entries, the PPV events of the page's event, and (a paid channel
		// being known) the user's purchases
		host.stubs.plugins.charlton.addPurchase("{\"3\":\"Season pass\"}");
		host.cmd("cmd://1160/");
		host.waitFor(() -> host.findText("Cup final") != null && host.findText("Season pass") != null);
		assertEquals("2026", host.stubs.requests("charlton.example", "/api/ppv").get(0).param("p2"));
		// the service, the reset with its address among the rest, is asked over https only
		assertTrue(host.stubs.requests("charlton.example", "/api/").stream().allMatch(r -> r.https));
		host.tapText("Watching");
		assertEquals(1161, host.page());
		assertNotNull(host.texts().toString(), host.findText("Pick a channel."));

		// a video by its channel id plays the channel's live stream
		host.cmd("cmd://1160/");
		assertEquals("http://charlton.example/live/news24.m3u8", played(() -> host.tapText("Watch News 24")));
		assertEquals(10007, host.page());

		// a link opens the service's page in the app
		host.cmd("cmd://1160/");
		host.tapText("Match centre");
		assertEquals(10001, host.page());
		WebView web = null;
		for (View v : AppHost.views(host.activity().getWindow().getDecorView())) {
			web = v instanceof WebView ? (WebView) v : web;
		}
		assertEquals("http://charlton.example/watch/sport1#live", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void dataAskedForTwice() {
		// a second asker of data already in flight (a page and its player, say) is answered too
		host.launch();
		boolean[] done = new boolean[2];
		for (int i = 0; i < 2; i++) {
			int n = i;
			ExternalManagers.fetchData(new ExternalManagers.FetchRequest(2, CharltonManager.FETCH_CHANNELS, TaskRunMode.DIM),
					update -> done[n] = true);
		}
		assertTrue(host.idleUntil(() -> done[0] && done[1], AppHost.TIMEOUT));
	}

	/** What the user typed into a field. */
	private static void type(FieldName field, String value) {
		FieldManager.getInstance().getCommonField(field).setValue(value);
	}
}
