/*
 * Robolectric tests of the push flow. After launch they wait until the device has registered with
 * the rich-push backend and its three repeating sync alarms exist. They then deliver pushes as
 * receive broadcasts, fire alarms by sending their PendingIntents, inflate the notification's big
 * view to read and click it, and replay the chain of started activities one at a time with
 * startNext. The backend's requests are read from the host's recorded traffic for the mobile-ws
 * host. The app field can be set only after launch, because the application is created lazily.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cybetec.MagazineActivity;
import com.cybetec.Preferences;
import com.cybetec.host.AppHost;
import com.cybetec.stubs.RichPush;
import com.cybetec.stubs.StandIns;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Push notifications: Pushwoosh and the rich push of mobi.zallefen. The application
 * is made when the app launches (lazily), so what it sends while starting reaches the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushJobsTest {

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Read from the host when the test object is built, before launch; the rule's host already
	 * exists by then.
	 */
	private final RichPush backend = host.stubs.richPush;
	/**
	 * Stays null until a test sets it after launch, and every platform helper below depends on it.
	 */
	private Application app;

	@Test
	public void push() throws Exception {
		host.launch();
		app = RuntimeEnvironment.getApplication();

		// Pushwoosh's token is kept; the device registers with the rich-push backend, whose
		// configuration sets the three sync alarms' rates (minutes)
		assertTrue(host.idleUntil(() -> backend.devices().size() == 1 && alarmMinutes().contains(60L), AppHost.TIMEOUT));
		assertEquals(app.getSharedPreferences("com.pushwoosh.registration", Context.MODE_PRIVATE).getString("push_token", null),
				Preferences.getInstance().getPushToken());
		assertEquals("sample.magazine", backend.devices().get(0).getString("store_identifier"));
		List<Long> minutes = alarmMinutes();
		// Exactly three alarms at 60, 240 and 720 minutes; size 3 rules out any other repeating
		// alarm.
		assertTrue(minutes.toString(), minutes.contains(720L) && minutes.contains(240L) && minutes.size() == 3);

		// the configuration and recommendations alarms go off: the app asks for both
		fire("mobi.zallefen.sync.SYNC_CONFIGURATIONS");
		fire("mobi.zallefen.sync.SYNC_RECOMMENDATIONS");
		assertTrue(host.idleUntil(() -> backend("/v1/application/configuration").size() == 1
				&& backend("/v1/features/get").size() == 1, AppHost.TIMEOUT));
		// JSONObject.opt returns null for a missing key, so the features request made before any
		// push names no campaign.
		assertEquals(null, new JSONObject(new String(backend("/v1/features/get").get(0).body, "UTF-8")).opt("campaign_id"));

		// a push of the "news" campaign: the notification has the campaign's recommendations
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("header", "Sample news").putExtra("message", "Council meets tonight")
				.putExtra("l", "sample://900/").putExtra("pa_c", "news")
				.putExtra("pa_i", "https://mobile-ws.sdk-backend.example/media/story.png");
		app.sendBroadcast(push);
		assertTrue(host.idleUntil(() -> notifications().size() == 1, AppHost.TIMEOUT));
		Notification notification = notifications().get(0);
		assertEquals("Sample news", notification.extras.getString(Notification.EXTRA_TITLE));
		// apply inflates the RemoteViews into real views, so their texts can be read and their
		// clicks performed.
		View big = notification.bigContentView.apply(app, new FrameLayout(app));
		List<String> texts = texts(big);
		assertTrue(texts.toString(), texts.contains("Harbour reopens after storm") && texts.contains("Festival line-up announced")
				&& texts.contains("More stories") && texts.contains("Council meets tonight"));

		// the events alarm uploads the push's events
		fire("mobi.zallefen.events.SYNC_EVENTS");
		assertTrue(host.idleUntil(() -> backend.events().size() >= 2, AppHost.TIMEOUT));

		// tapping the first story reports the click and opens the story in the browser
		big.findViewById(id("zallefen_notification_bottom_layout_first_layout")).performClick();
		assertEquals("mobi.zallefen.PAActivity", startNext().getComponent().getClassName());
		assertEquals("com.pushwoosh.PushHandlerActivity", startNext().getComponent().getClassName());
		assertEquals(MagazineActivity.class.getName(), startNext().getComponent().getClassName());
		Intent browser = startNext();
		assertEquals("https://news.sdk-backend.example/harbour", browser.getDataString());
		assertTrue(host.idleUntil(() -> backend.clicks().size() == 1, AppHost.TIMEOUT));
		assertEquals("news", backend.clicks().get(0).getJSONObject("value_json").optString("campaign_id"));

		// another push of the campaign, opened from its main view: its link shows page 900
		app.sendBroadcast(push);
		assertTrue(host.idleUntil(() -> notifications().size() == 1, AppHost.TIMEOUT));
		notifications().get(0).contentIntent.send();
		// Activities are consumed until one carries a data URI. startNext asserts that one was
		// started, so a chain that ends without a link fails the test instead of looping.
		while (startNext().getData() == null) {
			// PAActivity, PushHandlerActivity, MagazineActivity, then the link
		}
		assertEquals(900, host.page());
	}

	/** A custom action button opens the app with the push's link (it has no article of its own). */
	@Test
	public void customButton() throws Exception {
		host.launch();
		app = RuntimeEnvironment.getApplication();
		assertTrue(host.idleUntil(() -> backend.devices().size() == 1 && alarmMinutes().contains(60L), AppHost.TIMEOUT));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "Weekend offer").putExtra("l", "sample://900/").putExtra("pa_c", "offers")
				.putExtra("pa_i", "https://mobile-ws.sdk-backend.example/media/story.png"));
		assertTrue(host.idleUntil(() -> notifications().size() == 1, AppHost.TIMEOUT));
		View big = notifications().get(0).bigContentView.apply(app, new FrameLayout(app));
		assertTrue(texts(big).contains("Open offer"));
		big.findViewById(id("zallefen_notification_bottom_layout_first_layout")).performClick();
		while (startNext().getData() == null) {
			// PAActivity, PushHandlerActivity, MagazineActivity, then the link
		}
		assertEquals(900, host.page());
	}

	/**
	 * Returns the requests made to the rich-push backend host on this path, in the order they were
	 * sent.
	 */
	private List<StandIns.Request> backend(String path) {
		return host.stubs.requests("mobile-ws.sdk-backend.example", path);
	}

	// ---- the platform's part

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The repeat rates of the scheduled alarms, in minutes. */
	private List<Long> alarmMinutes() {
		List<Long> minutes = new ArrayList<Long>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// The repeat interval is given in milliseconds; dividing by 60000 turns 3,600,000 into
			// 60 minutes.
			minutes.add(alarm.getIntervalMs() / 60000);
		}
		return minutes;
	}

	/** The alarm with this action goes off. */
	private void fire(String action) throws Exception {
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// Every alarm whose saved intent has this action is sent, not only the first one.
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarm.operation.send();
			}
		}
		host.settle();
	}

	/** Starts the activity the app asked for last (a running MagazineActivity gets it as a new intent). */
	private Intent startNext() throws Exception {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", next);
		ComponentName component = next.getComponent();
		// An implicit intent is resolved through the package manager. If nothing resolves it, such
		// as the browser link, it is returned without being started.
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
			if (info == null) {
				return next;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		// The running MagazineActivity receives the intent through the host's controller. Any
		// other activity is built fresh and taken through setup.
		if (component.getClassName().equals(MagazineActivity.class.getName())) {
			host.controller().newIntent(next);
		} else {
			Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(android.app.Activity.class), next).setup();
		}
		host.settle();
		return next;
	}

	private int id(String name) {
		// getIdentifier returns 0 for an unknown name, and findViewById(0) then gives null to the
		// caller.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	/**
	 * Collects only visible TextViews, in the order AppHost.views walks the tree.
	 */
	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (View v : AppHost.views(root)) {
			if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
				texts.add(((TextView) v).getText().toString());
			}
		}
		return texts;
	}
}
