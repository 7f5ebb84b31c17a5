package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.cybetec.AlarmReceiver;
import com.cybetec.MagazineActivity;
import com.cybetec.Preferences;
import com.cybetec.R;
import com.cybetec.host.AppHost;
import com.cybetec.model.data.Page;
import com.cybetec.stubs.StandIns;
import com.cybetec.ui.container.BasePageContainerView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.kidoz.sdk.api.FeedButton;
import com.kidoz.sdk.api.KidozBanner;
import com.kidoz.sdk.api.PanelView;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

/** Share, ads, interstitials, analytics, local notifications, settings. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * The application the host's activity runs in, used to reach its shadows and system services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void share() {
		host.launch();
		host.cmd("cmd://800/");
		assertEquals(800, host.page());

		// the system chooser gets the share message and the story's public URL
		host.tapText("Share story");
		// The share message and the story URL are joined by a newline.
		assertEquals("Read this\nhttp://share.example/story", shared().getStringExtra(Intent.EXTRA_TEXT));
		host.cmd("cmd://share-app-universally");
		assertEquals("Get the sample app", shared().getStringExtra(Intent.EXTRA_TEXT));

		// without Twitter the app says so
		host.tapText("Tweet story");
		// No resolver is registered for the target yet, so the app shows a dialog instead of
		// sharing.
		assertNotNull(host.findText("Twitter is not installed"));
		host.tapText("OK");

		install("com.twitter.android");
		install("com.facebook.katana");
		host.tapText("Tweet story");
		Intent tweet = shared();
		// Once installed, the tweet goes to that package directly, carrying only the URL as text.
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("http://share.example/story", tweet.getStringExtra(Intent.EXTRA_TEXT));

		host.tapText("Share app on Facebook");
		assertEquals("Get the sample app http://share.example/app", shared().getStringExtra(Intent.EXTRA_TEXT));

		// a picture of panel 8001 goes to the chooser with the screenshot message
		host.tapText("Share screenshot");
		Intent screenshot = shared();
		assertEquals("image/png", screenshot.getType());
		assertEquals("Look at this", screenshot.getStringExtra(Intent.EXTRA_TEXT));
		// The shared stream must point at a non-empty file.
		assertTrue(png(screenshot).length() > 0);

		// the other message shares, with a mail app and WhatsApp
		install("com.whatsapp");
		// This mail app resolves only mailto: SENDTO intents, not SEND.
		install("mail.app", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
		host.cmd("cmd://801/");
		host.tapText("Email story");
		Intent mail = shared();
		assertEquals("mailto:", mail.getDataString());
		assertEquals("A story", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Here the text arrives as a CharSequence extra.
		assertEquals("Read Story", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		host.tapText("Write to support");
		assertEquals("mailto:help@sample.example", shared().getDataString());
		assertEquals("Read Story", text("WhatsApp story"));
		assertEquals("Look: http://share.example/story", text("Facebook story"));
		assertEquals("Get the app", text("Email app"));
		assertEquals("Get it\nhttp://share.example/app", text("Tweet app"));
		assertEquals("Get it on WhatsApp", text("WhatsApp app"));
		assertEquals("http://share.example/web", text("Share web page"));
	}

	@Test
	public void shareScreenshots() {
		host.launch();
		install("com.instagram.android");
		install("com.facebook.katana");
		install("com.twitter.android");
		install("mail.app", new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
		host.cmd("cmd://802/");
		// a picture of panel 8020 goes to each app
		host.tapText("Screenshot to Instagram");
		Intent instagram = shared();
		assertEquals("com.instagram.android", instagram.getPackage());
		assertTrue(png(instagram).length() > 0);
		host.tapText("Screenshot to Facebook");
		assertEquals("com.facebook.katana", shared().getPackage());
		host.tapText("Screenshot to Twitter");
		assertEquals("Tweeted", shared().getStringExtra(Intent.EXTRA_TEXT));
		host.tapText("Screenshot by email");
		Intent mail = shared();
		assertEquals("mail.app", mail.getPackage());
		assertEquals("By mail", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(png(mail).length() > 0);

		// the photos ask first, then the picture goes to the gallery
		host.tapText("Screenshot to photos");
		// Saving to photos asks for confirmation first.
		assertNotNull(host.findText("Save the screenshot?"));
		host.tapText("OK");
		assertNotNull(host.findText("Saved to your photos"));
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
		// The newest insert is the one the save just made.
		ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		String name = insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
		// The display name begins with the app's name.
		assertTrue(name, name.startsWith(app.getString(R.string.app_name)));
	}

	@Test
	public void bannerAdsAndKidoz() {
		// Marks that unit as filling. This is set before launch so the first ad request already
		// sees it.
		host.stubs.ads.fill("filled-banner-unit");
		host.launch();
		host.cmd("cmd://810/");
		assertEquals(810, host.page());

		// the 360x50 banner doesn't fill, so the app asks once more for the 320x50 size
		assertTrue(host.idleUntil(() -> adRequests("banner", "banner-unit").size() >= 2, AppHost.TIMEOUT));
		host.settle();
		List<String> sizes = new ArrayList<String>();
		for (StandIns.Request r : adRequests("banner", "banner-unit")) {
			sizes.add(r.param("size"));
		}
		assertEquals(Arrays.asList("360x50", "320x50"), sizes);
		// a banner that fills stays at its first size: no fallback asked
		assertEquals(1, adRequests("banner", "filled-banner-unit").size());

		// Kidoz: the feed button (kidoz-open), the panel (parameter 1) and the banner
		assertTrue(shown(FeedButton.class));
		assertTrue(shown(PanelView.class));
		assertTrue(shown(KidozBanner.class));
	}

	@Test
	public void interstitials() throws Exception {
		host.launch();
		// on launch: the interstitial ad of ad style 800 is asked for; nothing fills, page 1 stays
		assertTrue(host.idleUntil(() -> !adRequests("interstitial", "interstitial-unit").isEmpty(), AppHost.TIMEOUT));
		assertEquals(1, host.page());

		// a click that opens page 820: the local notification of reminder-note, 60 seconds later
		host.cmd("cmd://820/");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = reminder(alarms);
		// Checks the alarm is more than 50 s ahead, which leaves slack below the 60 s delay for
		// the time spent running.
		assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 50000);
		alarms.fireAlarm(alarm);
		host.settle();
		// Firing the alarm runs AlarmReceiver, which posts under the id AlarmReceiver.DEFAULT.
		Notification notification = notifications().getNotification(AlarmReceiver.DEFAULT);
		assertEquals("Reminder", shadowOf(notification).getContentTitle().toString());
		assertEquals("Come back soon", shadowOf(notification).getContentText().toString());

		// a page change to 821: the interstitial page 822 over it
		host.cmd("cmd://821/");
		assertTrue(host.idleUntil(() -> host.page() == 822, AppHost.TIMEOUT));
		assertNotNull(host.findText("Interstitial page"));
	}

	@Test
	public void analytics() {
		host.launch();
		host.cmd("cmd://830/");
		host.tapText("Open second");
		assertEquals(831, host.page());

		List<Tracker> trackers = GoogleAnalytics.getInstance(app).getTrackers();
		// The hits come from the most recently created tracker.
		List<Map<String, String>> hits = trackers.get(trackers.size() - 1).getHits();
		List<String> seen = new ArrayList<String>();
		for (Map<String, String> hit : hits) {
			// Each hit becomes "type:detail". Events give category/action/label/value, as in
			// "event:analytics/open/second/7", and screen views their screen name.
			seen.add(hit.get("&t") + ":" + (hit.get("&t").equals("event")
					? hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") + "/" + hit.get("&ev") : hit.get("&cd")));
		}
		int home = seen.indexOf("screenview:Analytics Home");
		assertTrue(seen.toString(), home >= 0);
		// The two hits right after the home screen view must be the click's event followed by the
		// second screen.
		assertEquals(Arrays.asList("event:analytics/open/second/7", "screenview:Analytics Second"), seen.subList(home + 1, home + 3));

		List<String> names = AppsFlyerLib.getInstance().getTrackedEventNames();
		assertEquals("analytics_open", names.get(names.size() - 1));
		List<Map<String, Object>> events = AppsFlyerLib.getInstance().getTrackedEvents();
		// The event's value is the opened page's id as a string.
		assertEquals("831", events.get(events.size() - 1).get("analytics_open"));

		// Tapjoy: connected with the edition's key, the activity started
		assertEquals("sample-tapjoy-key", Tapjoy.getSdkKey());
		assertEquals(1, Tapjoy.getStartedActivities());
	}

	@Test
	public void dailyNotification() {
		host.launch();
		host.cmd("cmd://840/");
		// switching the morning reminder on sets a daily alarm at its time, 7:30
		host.tapText("Morning reminder");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = reminder(alarms);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// 7 × 60 + 30 = 450 minutes after midnight, in local time.
		assertEquals(7 * 60 + 30, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

		alarms.fireAlarm(alarm);
		host.settle();
		Notification notification = notifications().getNotification(AlarmReceiver.DEFAULT);
		assertEquals("Time to brush", shadowOf(notification).getContentText().toString());

		// a tap opens the app and runs the reminder's command
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MagazineActivity.class.getName(), tap.getComponent().getClassName());
		host.controller().newIntent(tap);
		host.settle();
		assertEquals(841, host.page());
	}

	@Test
	public void settings() {
		MagazineActivity activity = host.launch();
		host.cmd("cmd://850/");
		// the edition hides the status bar
		assertTrue(fullScreen(activity));

		host.tapText("Notifications");
		assertNotNull(host.findText("Notifications are off"));
		// Tapping Notifications switches pushes off and shows a dialog saying so.
		assertFalse(Preferences.getInstance().arePushesEnabled());
		host.tapText("OK");

		host.tapText("Fade");
		assertEquals("Fade", Preferences.getInstance().getSelectedAnimation());

		// page 851 shows the status bar and pages with the chosen animation
		host.tapText("Status bar page");
		assertEquals(851, host.page());
		assertFalse(fullScreen(activity));
		// The animation is read from the page model of the shown page 851.
		assertEquals(Page.ANIMATION_FADE, shownPage(851).getPagingAnimation());
	}

	// ---- helpers

	/** The intent the last share handed to the system chooser (or to the app directly). */
	private Intent shared() {
		// Each call consumes one started activity. Calls must therefore match taps one to one.
		Intent started = shadowOf(app).getNextStartedActivity();
		// (the location service asks for its permission once it connects, at a time of its own)
		if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
			started = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("nothing shared", started);
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		// The returned intent is the one wrapped inside the chooser, not the chooser itself.
		return started.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The text the share of button hands on. */
	private String text(String button) {
		host.tapText(button);
		return String.valueOf(shared().getCharSequenceExtra(Intent.EXTRA_TEXT));
	}

	private static File png(Intent intent) {
		// Reads the stream URI's path as a local file.
		return new File(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	/** Makes an app that takes the intents (ACTION_SEND of any type when none) known to the package manager. */
	private void install(String packageName, Intent... intents) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Share";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		// With no intents given, the app answers SEND for any type, plain text and images.
		if (intents.length == 0) {
			intents = new Intent[] { new Intent(Intent.ACTION_SEND).setType("*/*"),
					new Intent(Intent.ACTION_SEND).setType("text/plain"), new Intent(Intent.ACTION_SEND).setType("image/*") };
		}
		for (Intent intent : intents) {
			// Every intent resolves to the same activity of the package.
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		}
	}

	/** The alarm that posts a local notification (AlarmReceiver). */
	private static ShadowAlarmManager.ScheduledAlarm reminder(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms without a PendingIntent are skipped. The first whose saved intent targets
			// AlarmReceiver is returned.
			Intent intent = alarm.operation != null ? shadowOf(alarm.operation).getSavedIntent() : null;
			if (intent != null && intent.getComponent() != null
					&& AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		throw new AssertionError("no notification alarm");
	}

	private List<StandIns.Request> adRequests(String format, String unit) {
		List<StandIns.Request> result = new ArrayList<StandIns.Request>();
		// Filters the recorded ad requests by their format and ad_unit parameters, keeping the
		// order they were made in.
		for (StandIns.Request r : host.stubs.requests("googleads.example", "/mads/")) {
			if (format.equals(r.param("format")) && unit.equals(r.param("ad_unit"))) {
				result.add(r);
			}
		}
		return result;
	}

	private boolean shown(Class<? extends View> type) {
		for (View root : AppHost.windows()) {
			for (View v : AppHost.views(root)) {
				// Uses View.isShown, unlike findAll's AppHost.onScreen check.
				if (type.isInstance(v) && v.isShown()) {
					return true;
				}
			}
		}
		return false;
	}

	private static Page shownPage(int id) {
		for (View root : AppHost.windows()) {
			for (View v : AppHost.views(root)) {
				// The first page container whose page has this id wins.
				if (v instanceof BasePageContainerView && ((BasePageContainerView) v).getPage() != null
						&& ((BasePageContainerView) v).getPage().id == id) {
					return ((BasePageContainerView) v).getPage();
				}
			}
		}
		throw new AssertionError("page " + id + " not shown");
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static boolean fullScreen(MagazineActivity activity) {
		// True while the window carries FLAG_FULLSCREEN, that is, the status bar is hidden.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}
}
