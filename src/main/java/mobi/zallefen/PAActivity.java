/*
 * Handles taps on push notifications: each tap arrives as an intent whose action prefix names the
 * tapped area and whose extras carry the notification and campaign as JSON strings. onCreate and
 * onNewIntent pass the extras to handleMessage, which parses them into fields, reports a click
 * event, then either opens a browser, share, messaging, calendar or map intent, or builds a bundle
 * for the host app and launches it through the current push provider's entry activity.
 * cancelCurrentNotification reports the open to the provider and removes the notification, and
 * handleMessage ends by finishing the activity.
 */
package mobi.zallefen;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.groboot.zallefen.PushManager;

import java.util.ArrayList;

import mobi.zallefen.events.PAEvent;
import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.external.PAParseManager;
import mobi.zallefen.external.PAPushWooshManager;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.webservice.PAPushProviderTask;
import mobi.zallefen.webservice.PASenderListener;

import org.json.JSONObject;

public class PAActivity extends Activity {

	/**
	 * Set from the extras in handleMessage and read later by the share text helpers, the click
	 * reporters and cancelCurrentNotification; feature and article are set only on enrichment
	 * taps.
	 */
	private PANotification notification;
	private PACampaign campaign;
	private PAArticle article;
	private PAFeature feature;

	/*
	 * Click receiver for all types of notification clicks
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			handleMessage(bundle);
		}
        else {
            // An empty bundle is passed rather than skipping the call, so even without extras the
            // activity still goes through handleMessage, which ends by finishing it.
            handleMessage(new Bundle());
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Needed because handleMessage reads the action and extras through getIntent(), which
		// would otherwise still return the intent that first created the activity.
		setIntent(intent);
		Bundle bundle = intent.getExtras();
		// Unlike onCreate, a new intent without extras is ignored and the activity is not
		// finished.
		if (bundle != null) {
			handleMessage(bundle);
		}
	}

	/*
	 * Click handler -> determine what type of click it was and act accordingly
	 */
	@SuppressWarnings("deprecation")
	private void handleMessage(Bundle bundle) {
		try {
            // Taken when the tap is handled, before any parsing, and passed to whichever click
            // report runs for this tap.
            long eventTime = System.currentTimeMillis();
			/*
			 * Store beforehand to use for reporting
			 */
			notification = new PANotification(
					new JSONObject(bundle.getString("PANotification")));
			// If either JSON string is missing or malformed, the catch block runs: the app is
			// launched with an empty bundle and the notification is cancelled only if it had been
			// parsed.
			campaign = new PACampaign(new JSONObject(
					bundle.getString("PACampaign")));

			// Actions are matched by prefix, so anything after the name is ignored; a null action
			// throws and ends in the catch block.
			String action = getIntent().getAction();
			Bundle bundleForMainActivity = null;

			// Default, Main and SmallView taps differ only in the view type they report; each
			// opens the app at the notification URL with the Main click type.
			if (action.startsWith("Default")) {
				bundleForMainActivity = getBundleForMainActivity(
						notification.getUrl(), PANotificationClickType.PANotificationClickTypeMain, null,null);
				cancelCurrentNotification();
                reportOtherClickEvent("default",eventTime);
			}
			else if (action.startsWith("Main")) {

				bundleForMainActivity = getBundleForMainActivity(
						notification.getUrl(), PANotificationClickType.PANotificationClickTypeMain, null, null);
				cancelCurrentNotification();
                reportOtherClickEvent("main",eventTime);

			}
			else if (action.startsWith("SmallView")) {
				bundleForMainActivity = getBundleForMainActivity(
						notification.getUrl(), PANotificationClickType.PANotificationClickTypeMain, null, null);
				cancelCurrentNotification();
                reportOtherClickEvent("small",eventTime);
			}
			else if (action.startsWith("Enrichment")) {
				/*
				 * Act according to the type of the clicked feature
				 */
               
				if (bundle.containsKey("PAPosition")) {
					int position = bundle.getInt("PAPosition");
					// The position from the extras picks the tapped feature of the campaign's
					// selected template; it is kept in a field because the click reporters read
					// it.
					feature = campaign.getSelectedTemplate().getFeatureByPosition(position);
					// The three feed types share one article flow, with the article parsed from
					// the PAArticle extra.
					if (feature.getType().equals("content_feed") ||
                            feature.getType().equals("external_content") ||
                            feature.getType().equals("custom_feed")) {
						article = new PAArticle(new JSONObject(bundle.getString("PAArticle")));

                        // Reported before deciding where the article opens, so the click is
                        // counted on every branch below.
                        reportContentClickEvent(eventTime);

						/*
						 * View scheme is relevant for external article only
						 */
                        if (article.isExternal() &&
                                feature.getData() != null &&
                                feature.getData().has("view_ext_on_browser")) {
                            // Applies only to external articles: true with a non-empty URL opens
                            // the browser at once, while false still leaves the article's own
                            // browser flag below to decide.
                            boolean shouldOpenInBrowser = feature.getData().getBoolean("view_ext_on_browser");
                            if (shouldOpenInBrowser &&
                                    article.getUrl() != null &&
                                    article.getUrl().length() > 0) {
                                openLinkInExternalBrowser(article.getUrl());
                                cancelCurrentNotification();
                                finish();
                                return;
                            }
                        }

						/* Check whether should open external source in regular browser */
						if (article.isShouldOpenInBrowser() && article.getUrl() != null
								&& article.getUrl().length() > 0) {
							openLinkInExternalBrowser(article.getUrl());
							cancelCurrentNotification();
							finish();
							return;
						}

						// Otherwise the app opens at the article URL with the Enrichment click
						// type and the article's media type.
						bundleForMainActivity = getBundleForMainActivity(
								article.getUrl(),
								PANotificationClickType.PANotificationClickTypeEnrichment,
								article.getMediaType(), null);

					}
					else if (feature.getType().equals("action_button")) {
                        // Reported once before the button type is examined, so types handled by
                        // the custom fallback are counted too.
                        reportActionButtonClickEvent(eventTime);
						JSONObject data = feature.getData(); 
						// A button without a type falls through to the cancel below with no
						// bundle; a null data object throws here and goes to the catch block.
						if (data.has("type")) {

							String actionButtonType = data.getString("type");
							if (actionButtonType.equals("share")) {
								// Unlike the other button types, share does not cancel the
								// notification, so it stays in the notification bar.
								shareMainContent();
								finish();
								return;
							} 
							else if (actionButtonType.equals("fb")) {
								// The sharer page receives the notification URL as its u
								// parameter.
								String url = "https://www.facebook.com/sharer/sharer.php?u=" + notification.getUrl();
								openLinkInExternalBrowser(url);
								cancelCurrentNotification();
								finish();
								return;
							} 
							else if (actionButtonType.equals("wa")) {
								// The app package named here is targeted directly only when
								// isUrlSchemeAvailable reports it; otherwise the generic share
								// sheet is used.
								if (PAGeneralUtils.isUrlSchemeAvailable(getApplicationContext(), "com.whatsapp")) {
									String text = getShareMainContentText();
									Intent sendIntent = new Intent(
											android.content.Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.setPackage("com.whatsapp");
									sendIntent.putExtra(Intent.EXTRA_TEXT, text);
									startActivity(sendIntent);
								}
								else {
									shareMainContent();
								}
								cancelCurrentNotification();
								finish();
								return;
							} 
							else if (actionButtonType.equals("sms")) {
								String message = getShareMainContentText();
								
								Intent smsIntent = new Intent(Intent.ACTION_VIEW);
								// The bare sms: URI opens a new message with no recipient, and the
								// text travels in the sms_body extra.
								smsIntent.setData(Uri.parse("sms:"));
								smsIntent.putExtra("sms_body", message);
								// Falls back to the share sheet when no activity resolves the
								// intent, since startActivity would otherwise throw.
								if (PAGeneralUtils
										.isActivityAvailableForIntent(
												getApplicationContext(),
												smsIntent)) {
									startActivity(smsIntent);
								}
								else {
									shareMainContent();
								}
								cancelCurrentNotification();
								finish();
								return;
							} 
							else if (actionButtonType.equals("email")) {
								String subject = getShareMainContentTitle();
								String emailText = getShareMainContentText();

								Intent intent = new Intent(Intent.ACTION_SEND);
								// The message/rfc822 type narrows resolution to apps that handle
								// email messages.
								intent.setType("message/rfc822");
								intent.putExtra(Intent.EXTRA_SUBJECT, subject);
								intent.putExtra(Intent.EXTRA_TEXT, emailText);

								if (PAGeneralUtils
										.isActivityAvailableForIntent(
												getApplicationContext(), intent)) {
									startActivity(intent);
								}
								else {
									shareMainContent();
								}
								cancelCurrentNotification();
								finish();								
								return;
							} 
							else if (actionButtonType.equals("cal")) {
								
								// Without WRITE_CALENDAR, or with no activity for the intent,
								// nothing opens but the notification is still cancelled.
								// start_date and end_date go unchanged into the begin and end time
								// extras, which the calendar reads as epoch milliseconds; a
								// missing key throws and goes to the catch block.
								if (PAGeneralUtils.isPermissionAvailable(getApplicationContext(), Manifest.permission.WRITE_CALENDAR)) {
                                  
									long startDateTime=	 data.getLong("start_date");
								    long endDateTime= data.getLong("end_date");
								    String description =data.getString("description");
									String address = data.getString("address");
									
									// ACTION_EDIT with the event item type asks for an event
									// editor prefilled from these extras; the description field
									// becomes the event title.
									Intent intent = new Intent(Intent.ACTION_EDIT);
									intent.setType("vnd.android.cursor.item/event");									
									intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDateTime);
									intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDateTime);
									intent.putExtra(Events.TITLE, description);
									intent.putExtra(Events.EVENT_LOCATION, address); 
									
									if (PAGeneralUtils.isActivityAvailableForIntent(getApplicationContext(),intent)) {
										startActivity(intent);
                                    }

								}
								
								cancelCurrentNotification();
								finish();
								return;
							} 
							else if (actionButtonType.equals("video")) {
								// Video and url buttons behave the same: the button's url field
								// opens in the browser.
								String url = data.getString("url");
								openLinkInExternalBrowser(url);
								cancelCurrentNotification();
								finish();
								return;

							} 
							else if (actionButtonType.equals("url")) {

								String url = data.getString("url");
								openLinkInExternalBrowser(url);
								cancelCurrentNotification();
								finish();
								return;

							} 
							else if (actionButtonType.equals("nav")) {

								// The geo URI centers on the point and repeats it as the query so
								// map apps place a pin there; lat 32.1 and lng 34.8 give
								// geo:32.1,34.8?q=32.1,34.8. No availability check is made, so
								// with no handler startActivity throws and the catch block runs.
								double lat = data.getDouble("lat");
								double lng = data.getDouble("lng");
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri
                                        .parse("geo:" + lat + "," + lng + "?q="
                                                + lat + "," + lng));
                                startActivity(intent);
								cancelCurrentNotification();
								finish();
								return;

							}
							else {
                                // "custom" and any other button type pass their custom data to the app
                                JSONObject customDataObj = null;
                                // Custom data is optional; when present its JSON text reaches the
                                // app under the CustomData key.
                                if(data.has("data")){
                                    customDataObj = data.getJSONObject("data");
                                    PALogger.log("Custom data for buttono: "+customDataObj.toString());
                                }
                                // A button has no article: the app gets the notification's URL.
                                bundleForMainActivity = getBundleForMainActivity(
                                        notification.getUrl(),
                                        PANotificationClickType.PANotificationClickTypeEnrichment,
                                        null,customDataObj);
							}
						}

					}

				}
				// Runs for every enrichment tap that did not return earlier, including taps
				// without PAPosition, unknown feature types and buttons without a type; those
				// leave bundleForMainActivity null.
				cancelCurrentNotification();
			}
			else if (action.startsWith("SmallShare")) {
                // Share taps report the view type and open the share sheet without cancelling the
                // notification.
                reportShareClickEvent("small",eventTime);
				shareMainContent();
				finish();
				return;
			}
			else if (action.startsWith("BigShare")) {
                reportShareClickEvent("main",eventTime);
				shareMainContent();
				finish();
				return;
			}
			else if (action.startsWith("OutbrainLink")) {
				// This link opens a fixed page, reports no click and leaves the notification in
				// place.
				openLinkInExternalBrowser("https://www.fentario.com/what-is/default/en");
				finish();
				return;
			}

			// Reached by Default, Main and SmallView taps, by enrichment taps that did not return,
			// and by unrecognized actions, which pass a null bundle and cancel nothing.
			startActivityAccordingToPushProvider(bundleForMainActivity);


			finish();
		}
		catch (Exception e) {
			PALogger.log("ZalleFen activity general exception: "
					+ e.getMessage());
            // The app is still launched on failure, with an empty bundle so no click details are
            // passed on.
            startActivityAccordingToPushProvider(new Bundle());
			// Skipped while notification is still null, because cancelCurrentNotification reads
			// its id.
			if (notification != null) {
				cancelCurrentNotification();
			}
			finish();
		}
	}

    /**
     * Tells the current push provider the notification was opened: provider 2 gets a JSON payload
     * sent by PAPushProviderTask, provider 4 gets the intent through PAParseManager, and any other
     * value reports nothing. Failures are only logged, so cancelling the notification still
     * proceeds.
     */
    private void updatePushProviderStatistics() {
        try {
            int currentProvider = PAGeneralUtils.getCurrentPushProvider();
            Bundle extras = getIntent().getExtras();
            switch (currentProvider) {
                case 2: {

                    String notificationId = extras.getString("Id");
                    // A missing Id is sent as an empty string so the NotificationId key is always
                    // present in the payload.
                    if (notificationId == null) {
                        notificationId = "";
                    }
                    JSONObject pushData = new JSONObject();
                    pushData.put("NotificationId",notificationId);
                    pushData.put("AppToken", PushManager.getInstance(getApplicationContext()).getZalleFenAppToken());
                    pushData.put("DeviceId", PushManager.getInstance(getApplicationContext()).getDeviceId());
                    // SDK_INT is sent as its decimal text, so level 21 becomes the string 21.
                    pushData.put("OSVersion", new StringBuilder().append(Build.VERSION.SDK_INT).toString());
                    pushData.put("Layout", "");
                    PAPushProviderTask task = new PAPushProviderTask("https://ws.zallefen.mobi/User/NotificationOpened",pushData.toString());
                    PAPushProviderTask.executeTask(task);
                    break;
                }
                case 4: {
                    PAParseManager.reportPushOpened(getIntent());
                    break;
                }
                default:
                    break;

            }

        }
        catch (Exception e) {
            PALogger.log("Could not report statistics to push provider: " +e.getLocalizedMessage() );
        }

    }
    @SuppressWarnings("rawtypes")
    private void startActivityAccordingToPushProvider(Bundle bundleForMainActivity) {
        // Providers 3 and 1 route into a handler activity loaded by class name; any other value
        // uses the app's own launch intent. Every exception, including a missing class, is only
        // logged, so in that case the app does not open.
        int currentProvider = PAGeneralUtils.getCurrentPushProvider();
        try {
            if (currentProvider == 3) {
                Class activity = Class
                        .forName("com.plugin.gcm.PushHandlerActivity");

                Intent appIntent = new Intent(this, activity);
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity and
                // hands it the intent through onNewIntent instead of stacking a new one.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (bundleForMainActivity != null) {
                    appIntent.putExtra("pushBundle", bundleForMainActivity);
                }
                startActivity(appIntent);
            }
            else if (currentProvider == 1) {
                Class activity = Class
                        .forName("com.pushwoosh.PushHandlerActivity");

                Intent resultIntent = new Intent(getApplicationContext(),
                        activity);

                // The action is the host package name plus a fixed suffix, for example
                // com.example.app.action.PUSH_MESSAGE_RECEIVE.
                String entryActivityAction = getPackageName()
                        + ".action.PUSH_MESSAGE_RECEIVE";
                String pushwooshReceiverEvent = "PUSH_RECEIVE_EVENT";
                String pushwooshPushBundle = "pushBundle";

                resultIntent.setAction(entryActivityAction);
                resultIntent.putExtra(
                        pushwooshReceiverEvent,
                        PAPushWooshManager.bundleToJSON(bundleForMainActivity)
                                .toString());
                // The bundle is handed over three ways: as JSON text under the receive event key,
                // merged into the extras, and nested under pushBundle.
                resultIntent.putExtras(bundleForMainActivity);
                resultIntent.putExtra(pushwooshPushBundle, bundleForMainActivity);
                startActivity(resultIntent);
            }
            else {
                String appPackageName = getPackageName();
                Intent launchIntent = getPackageManager()
                        .getLaunchIntentForPackage(appPackageName);
                // A null bundle launches the app with its plain launch intent and no click
                // details.
                if (bundleForMainActivity != null) {
                    launchIntent.putExtras(bundleForMainActivity);
                }
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(launchIntent);
            }

        }
        catch (Exception e) {
            PALogger.log("Cannot start main application activity"+e.getMessage());
        }

    }


	/*
	 * Gets the bundle to use when entering the app from a notification or
	 * outside via deep link
	 */
	private Bundle getBundleForMainActivity(String articleUrl,
			String notificationClickType, String mediaType,JSONObject customObject) {

		// Starts from a copy of all incoming extras so the app receives whatever else the push
		// carried, then adds the click details and strips the internal keys.
		Bundle bundleForMainActivity = new Bundle(getIntent().getExtras());

		// Written on every call, even when the URL is null, so the key is always present for the
		// app.
		bundleForMainActivity.putString(PANotificationKeys.ArticleUrl,
				articleUrl);
		bundleForMainActivity.putString(PANotificationKeys.ClickType,
				notificationClickType);

		if (mediaType != null) {
			bundleForMainActivity.putString(PANotificationKeys.MediaType,
					mediaType);
		}
        if(customObject!=null){
            bundleForMainActivity.putString(PANotificationKeys.CustomData,
                    customObject.toString());
        }
		/*
		 * Remove internal params that the main activity does not need
		 */
		bundleForMainActivity.remove("PACampaign");
		bundleForMainActivity.remove("PANotification");
		bundleForMainActivity.remove("PAClickType");
		bundleForMainActivity.remove("PAPosition");

		return bundleForMainActivity;
	}

	/*
	 * Helper method to open external links in regular browser
	 */
	private void openLinkInExternalBrowser(String sourceUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourceUrl));
		// NEW_TASK lets the browser open in its own task, apart from this activity, which finishes
		// right after.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/*
	 * Helper method to implement "Share" functionality on whatever activity
	 * wants it
	 */
	private void shareMainContent() {

		String title = getShareMainContentTitle();
		String text = getShareMainContentText();

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sharingIntent.setType("text/plain");

		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

		startActivity(sharingIntent);
		return;
	}

	/*
	 * Get title to use when sharing main content
	 */

	private String getShareMainContentTitle() {
		try {
			String title;
			// The template's share_subject translation wins over the notification title; any
			// exception, such as a missing selected template, falls back to the title.
			if (campaign.getSelectedTemplate()
					.getTranslation("share_subject") != null) {
				title = campaign.getSelectedTemplate().getTranslation(
						"share_subject");
			}
			else {
				title = notification.getTitle();
			}
			return title;
		}
		catch (Exception e) {
			String title = notification.getTitle();
			PALogger.log("Error on extracting share prefix: "
					+ e.getLocalizedMessage());
			return title;
		}

	}

	/*
	 * Get text to use when sharing main content
	 */
	private String getShareMainContentText() {
		try {
			String prefix = "";
			// With prefix "Read: ", text "News" and URL u, the result is "Read: News", a blank
			// line, then u; without a prefix, or on an exception, the text starts directly with
			// the notification text.
			if (campaign.getSelectedTemplate().getTranslation("share_prefix") != null) {
				prefix = campaign.getSelectedTemplate().getTranslation("share_prefix");
			}

			String text = prefix + notification.getText() + "\n\n"
					+ notification.getUrl();
			return text;
		}
		catch (Exception e) {
			String text = notification.getText() + "\n\n"
					+ notification.getUrl();
			PALogger.log("Error on extracting share prefix: "
					+ e.getLocalizedMessage());
			return text;
		}

	}

	/*
	 * Reports the opened notification to the push provider and removes it
	 * from the notification bar.
	 */
	private void cancelCurrentNotification() {

        // Statistics are sent before the notification is removed; both need the notification
        // field, so it must be parsed before this is called.
        updatePushProviderStatistics();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The id must match the one the notification was posted with, or the notification stays in
		// the bar.
		notificationManager.cancel(notification.getNotificationId());

	}

    /**
     * Each report wraps one event in a list and sends it with a listener that ignores the reply;
     * errors are only logged, so a failed report never stops the click action.
     */
    private void reportOtherClickEvent(String viewType,long eventTime) {
        try {
            PAEvent clickEvent = PAEventManager.createClickOtherEvent(notification,campaign,viewType,eventTime);
            ArrayList<PAEvent> events = new ArrayList<PAEvent>();
            events.add(clickEvent);
            ZalleFen.reportClicks(getApplicationContext(),events,new PASenderListener() {
                @Override
                public void response(int statusCode, String errorMessage, JSONObject jsonObj) {
                    // Do nothing
                }
            });
        }
        catch (Exception e) {
            PALogger.log("General error in reportOtherClickEvent: " +e.getLocalizedMessage());
        }
    }
    /**
     * Used for SmallShare and BigShare taps, which pass small or main as the view type.
     */
    private void reportShareClickEvent(String viewType,long eventTime){
        try {
            PAEvent clickEvent = PAEventManager.createClickShareEvent(notification,campaign,viewType,eventTime);
            ArrayList<PAEvent> events = new ArrayList<PAEvent>();
            events.add(clickEvent);
            ZalleFen.reportClicks(getApplicationContext(),events,new PASenderListener() {
                @Override
                public void response(int statusCode, String errorMessage, JSONObject jsonObj) {
                    // Do nothing
                }
            });
        }
        catch (Exception e) {
            PALogger.log("General error in reportShareClickEvent: " +e.getLocalizedMessage());
        }
    }
    /**
     * Content clicks also pass the feature and article fields, so both must be set before this
     * runs.
     */
    private void reportContentClickEvent(long eventTime){
        try {
            PAEvent clickEvent = PAEventManager.createClickContentEvent(getApplicationContext(),notification,campaign,feature,article,eventTime);
            ArrayList<PAEvent> events = new ArrayList<PAEvent>();
            events.add(clickEvent);
            ZalleFen.reportClicks(getApplicationContext(),events,new PASenderListener() {
                @Override
                public void response(int statusCode, String errorMessage, JSONObject jsonObj) {
                    // Do nothing
                }
            });
        }
        catch (Exception e) {
            PALogger.log("General error in createClickContentEvent: " +e.getLocalizedMessage());
        }
    }
    /**
     * Action-button reports pass the feature but no article, since buttons have none.
     */
    private void reportActionButtonClickEvent(long eventTime){
        try {
            PAEvent clickEvent = PAEventManager.createClickActionButtonEvent(getApplicationContext(),notification,campaign,feature,eventTime);
            ArrayList<PAEvent> events = new ArrayList<PAEvent>();
            events.add(clickEvent);
            ZalleFen.reportClicks(getApplicationContext(),events,new PASenderListener() {
                @Override
                public void response(int statusCode, String errorMessage, JSONObject jsonObj) {
                    // Do nothing
                }
            });
        }
        catch (Exception e) {
            PALogger.log("General error in reportActionButtonClickEvent: " +e.getLocalizedMessage());
        }
    }
	/**
	 * Keys that getBundleForMainActivity writes into the bundle handed to the app.
	 */
	public static class PANotificationKeys {
		public static final String ArticleUrl = "PAArticleUrl";
		public static final String ClickType = "PANotificationClickType";
		public static final String MediaType = "PAMediaType";
        public static final String CustomData = "PACustomData";

	}

	/**
	 * Values for the ClickType key: Main for Default, Main and SmallView taps, Enrichment for
	 * feature and button taps.
	 */
	public static class PANotificationClickType {
		public static final String PANotificationClickTypeMain = "Main";
		public static final String PANotificationClickTypeEnrichment = "Enrichment";

	}
}
