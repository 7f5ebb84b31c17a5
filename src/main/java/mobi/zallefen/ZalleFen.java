/*
 * Acts as the SDK's static entry point. register reads the key from the app manifest, saves it to
 * shared preferences, registers the device on a background thread, and then starts or clears the
 * sync and events alarms depending on device capability. buildNotification validates a
 * notification and asks the server for the campaign's enrichment. It may then fetch external
 * recommendations or fresher content before passing everything to buildAndShowNotification, which
 * builds and shows the notification on a new thread. One shared instance holds the application
 * context and key, and its constructor reloads the key from preferences, so notifications built in
 * a later process still use the key saved by register.
 */
package mobi.zallefen;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.events.PAEvent;
import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.external.PAOutbrainListener;
import mobi.zallefen.external.PAOutbrainManager;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PATemplate;
import mobi.zallefen.notifications.PANotificationBuilder;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.sync.PASyncManager;
import mobi.zallefen.utils.PAConfig;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZalleFen {

	/**
	 * Shared instance, created lazily by getInstance or buildNotification; because it is static it
	 * lives for the process and holds only the application context.
	 */
	static ZalleFen mManager = null;
	/**
	 * Replaced on each register call that gets past the key check; the alarms are scheduled or
	 * cleared through it.
	 */
	private static PASyncManager mSyncManager = null;

	Context mAppContext;
	/**
	 * Loaded from preferences on construction and replaced by internalInit; used for the
	 * registration and enrichment requests.
	 */
	String mSdkKey;

	/**
	 * Reads the SDK key from the manifest, registers the device and starts or clears the sync and events alarms.
	 */
	public static void register(Context context) {
		
		// Reuses any existing instance, so a second register call overwrites the key on the same
		// object.
		mManager = getInstance(context);

		String sdkKeyFromManifest = PAGeneralUtils.getStringFromMetaDataByKey("ZalleFen_SdkKey", mManager.mAppContext);

		// A missing or empty key stops registration before anything is stored, sent or scheduled.
		if (sdkKeyFromManifest == null || sdkKeyFromManifest.length() == 0) {
			PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
			return;
		}
		
		// The key must be set before register() starts its thread, because that task reads
		// mManager.mSdkKey.
		mManager.internalInit(sdkKeyFromManifest);
		
		mManager.register();
		
		mSyncManager = new PASyncManager(mManager.mAppContext);
		// On devices without support the alarms are cleared, so a schedule left from an earlier
		// run stops.
		if (PAConfig.PADeviceCapabilities.PA_AVAILABLE){
			mSyncManager.startSyncScheduler();
			PAEventManager.startEventsAlarm(mManager.mAppContext);
		}
		else{
			mSyncManager.clearAlarms();
			PAEventManager.clearEventsAlarm(mManager.mAppContext);
		}
	}

	/**
	 * You can call this to get a singleton object.
	 */
	public static ZalleFen getInstance(Context context) {
		// Creates the instance on the first call only; once an instance exists, the context passed
		// in later calls is ignored.
		if (mManager == null) {
			mManager = new ZalleFen(context);
		}
		return mManager;
	}

	private ZalleFen(Context context) {
		// Keeping the application context rather than the caller's avoids holding an activity
		// alive through the static field.
		mAppContext = context.getApplicationContext();
		// Empty string when register has never stored a key.
		mSdkKey = PASharedData.getInstance(mAppContext).getPrefString("SDK_KEY", "");
	}

	/**
	 * Checks run in order: non-empty text, app enabled in the saved sync configuration, then
	 * device capability. The first check that fails calls the failure callback and returns. Later
	 * results arrive through the listener, not as a return value.
	 */
	public static void buildNotification(final Context context, final Intent intent, final PANotification notification, final PABuildNotificationListener listener) {
		try {
			// Lets a notification be built even when register was not called in this process; the
			// key then comes from preferences.
			if (mManager == null) {
				mManager = new ZalleFen(context.getApplicationContext());
			}

			if (PAStringUtils.isEmptyString(notification.getText())) {
				String msg = "Notification text is mandatory (and currently missing)";
				PALogger.logError(msg);
				listener.onZalleFenBuildNotificationFailure(context, intent, msg);
				return;
			}

			PASyncConfigurationModel savedModel = new PASyncConfigurationModel(context);
			if (!savedModel.isEnabled()) {
				String msg = "Application is currently disabled";
				PALogger.logError(msg);
				listener.onZalleFenBuildNotificationFailure(context, intent, msg);
				return;
			}

			if (!PAConfig.PADeviceCapabilities.PA_AVAILABLE){
				String msg = "ZalleFen supports Android 4.1 and up";
				PALogger.logError(msg);
				listener.onZalleFenBuildNotificationFailure(context, intent, msg);
				return;
			}
			
			// set the category to default in case there is none
			if (PAStringUtils.isEmptyString(notification.getCampaignId())) {
				notification.setCampaignId("default");
			}

			// set the app name as title if title is empty
			if (PAStringUtils.isEmptyString(notification.getTitle())) {
				notification.setTitle(PAGeneralUtils.getApplicationName(context));
			}
			
			// The lookup is asynchronous, so everything below runs in the response callback; any
			// exception there, including JSON parsing, is reported as a missing campaign.
			PAServerManager.getEnrichmentForCampaign(context.getApplicationContext(), mManager.mSdkKey, notification.getCampaignId(), notification.getText(), new PASenderListener() {

				@Override
				public void response(int statusCode, String message, JSONObject jsonObj) {
					// get campaign
					try {
						// A campaign that fails to initialize from the reply means the server
						// returned no usable campaign.
						final PACampaign campaign = new PACampaign(jsonObj);

						// error
						if (!campaign.isInitialized()) {
							String msg = "Could not find the selected campaign";
							PALogger.logError(msg);
							listener.onZalleFenBuildNotificationFailure(context, intent, msg);
							return;
						}

						// outbrain
						boolean obNeeded = false;
						PATemplate template = campaign.getSelectedTemplate();
						PAFeature feature = null;
						if (template != null) {
							// Only the template's first feature decides the path. External
							// recommendations are used only when its type is external_content and
							// its data type is ob_sdk.
							feature = template.getFeatures().get(0);
							if (feature != null && feature.getType().equals("external_content") && feature.getData() != null && feature.getData().has("type")) {
								String type = feature.getData().getString("type");
								if (type.equals("ob_sdk")) {
									obNeeded = true;
								}
							}
						}

						if (obNeeded) { // has outbrain
							// If the required external SDK is absent, the build fails rather than
							// falling back to other content.
							if (PAGeneralUtils.isOutbrainSDKInstalled()) {
								String obWidgetId = feature.getData().getString("ob_widget_id");
								// The notification is shown only after the recommendations return
								// successfully; the widget id comes from the same feature data.
								PAOutbrainManager.fetchOutbrainRecommendations(context, notification.getText(), notification.getUrl(), obWidgetId, new PAOutbrainListener() {
									@Override
									public void onZalleFenOutbrainFinished(boolean success, String message) {
										if (success) {
											buildAndShowNotification(context.getApplicationContext(), intent, campaign, notification, listener);
										} else {
											PALogger.logError(message);
											listener.onZalleFenBuildNotificationFailure(context, intent, message);
										}
									}
								});
							} else {
								String msg = "Outbrain SDK in needed but not installed";
								PALogger.logError(msg);
								listener.onZalleFenBuildNotificationFailure(context, intent, msg);
							}
						} else {// no outbrain
								// GET MORE ARTICLES

							boolean needFetchRecentFeatures = false;
							// For a content_feed feature, local articles are checked before
							// contacting the server again.
							if (feature.getType().equals("content_feed")) {

								// Example: layout content_with_three needs 3 articles and any
								// other layout needs 2, so finding only 2 local articles for a
								// three-article layout triggers a server fetch.
								int numOfFeeds = 2;
								String layoutId = template.getLayoutId();
								if (layoutId.equals("content_with_three") || layoutId.equals("content_wide_image_with_three")) {
									numOfFeeds = 3;
								}

								PASyncManager syncManager = new PASyncManager(context);
								ArrayList<PAArticle> localArticles = syncManager.fetchLocalRecommendations(campaign.getCampaignId(), template.getTemplateId(), numOfFeeds, notification.getText(), notification.getUrl(), notification.getImageUrl(), false);
								// A null result and a short list are both treated as not enough
								// content.
								if (localArticles == null || localArticles.size() < numOfFeeds) {
									needFetchRecentFeatures = true;
								}
							}
							

							if (needFetchRecentFeatures) {

								PAServerManager.getEnrichmentFeatures(context, mManager.mSdkKey, notification.getCampaignId(), new PASenderListener() {
									@Override
									public void response(int statusCode, String message, JSONObject jsonObj) {
										try {
											// A null reply, or one without a true success flag,
											// fails the build instead of showing the notification.
											if (jsonObj != null && jsonObj.has("success") && jsonObj.getBoolean("success")) {
												// Returned articles go to the sync manager before
												// the build; a reply without internal_content still
												// proceeds to the build.
												if (jsonObj.has("internal_content")) {
													JSONArray contentArray = jsonObj.getJSONObject("internal_content").getJSONArray("articles");
													PASyncManager syncManager = new PASyncManager(mManager.mAppContext);
													syncManager.updateInternalContentData(contentArray);
												}
												buildAndShowNotification(context.getApplicationContext(), intent, campaign, notification, listener);
											} else {

												String msg = "Could not get recent enrichment content";
												PALogger.logError(msg);
												listener.onZalleFenBuildNotificationFailure(context, intent, msg);

											}
										} catch (Exception e) {
											// Parsing errors here are only logged, and no callback
											// is made.
											PALogger.log("Error parsing server response on getEnrichmentFeatures with campaign id");
										}
									}
								});
							} else {// in case the content is already ready
								buildAndShowNotification(context.getApplicationContext(), intent, campaign, notification, listener);
							}

						}

					} catch (Exception e) {
						String msg = "Could not find the selected campaign";
						PALogger.logError(msg);
						listener.onZalleFenBuildNotificationFailure(context, intent, msg);
					}
				}
			});
		} catch (Exception e) {
			// Catches errors raised before or while sending the request, such as a null
			// notification.
			String msg = "Error building notification. Please check your input";
			PALogger.logError(msg);
			listener.onZalleFenBuildNotificationFailure(context, intent, msg);
		}
	}

	/**
	 * Builds on a new thread so the calling callback is not blocked. A successful build gets no
	 * callback; only a false result from the builder reports failure.
	 */
	static void buildAndShowNotification(final Context context, final Intent intent, final PACampaign campaign, final PANotification notification, final PABuildNotificationListener listener) {
		try {
			Runnable task = new Runnable() {
				public void run() {
					PANotificationBuilder builder = new PANotificationBuilder(context.getApplicationContext(), intent, campaign, notification);
					boolean result = builder.buildAndShow();
					if (!result) {
						String msg = "One or more of the enrichment components were missing";
						PALogger.logError(msg);
						listener.onZalleFenBuildNotificationFailure(context, intent, msg);
					}
				}
			};
			// The try covers only creating and starting the thread, not exceptions thrown inside
			// run.
			new Thread(task).start();

		} catch (Exception e) {
			PALogger.log("General error in buildAndShowNotification: " + e.getLocalizedMessage());
		}

	}
	
	/**
	 * Reads the key from the manifest on each call rather than from the instance, so it needs no
	 * prior register. Events are serialized in list order into one JSON array and sent in a single
	 * request.
	 */
	protected static void reportClicks(Context context, List<PAEvent> events, PASenderListener listener){
		String sdkKeyFromManifest = PAGeneralUtils.getStringFromMetaDataByKey("ZalleFen_SdkKey", context);

		if (sdkKeyFromManifest == null || sdkKeyFromManifest.length() == 0) {
			PALogger.logError("Can't find SDK key. Are you sure it's in your app manifest?");
			// Without a key nothing is sent and the listener is not called.
			return;
		}
		
		JSONArray jsonArr = new JSONArray();
		for (int i = 0; i < events.size(); i++) {
			jsonArr.put(events.get(i).toJSON());
		}

		PAServerManager.reportClicks(sdkKeyFromManifest, context, jsonArr, listener);
	}

	protected void registerClick(String url, String clickType, String mainText, String type, String view, String mainImageUrl, String icon, String source) {

	}

	/**
	 * Use this to report a page view.
	 * 
	 * @param context The context from which the method is called
	 * @param url The article's URL that we want to report
	 */
	public static void trackUrlView(Context context, String url) {
		PAEvent ev = new PAEvent();
		ev.setCategory("article");
		ev.setAction("article_view");
		ev.addObjectKeyValueToJsonValue("url", url);
		ev.addLongKeyValueToJsonValue("timestamp", System.currentTimeMillis());
		// The event is handed to the events manager to save rather than sent to the server here.
		PAEventManager.saveAnalyticsEvent(context.getApplicationContext(), ev);
	}

	/**
	 * Get the device ID that is used as the device's unique identifier within the SDK
	 */
	public static String getDeviceId(Context context) {
		return PADeviceUtils.getDeviceId(context);
	}

	/**
	 * Get the SDK version
	 * 
	 * @return SDK version string
	 */
	public static String getSdkVersion() {
		return "1.5.2";
	}

	private void internalInit(String sdkKey) {
		setSdkKey(sdkKey);
		// Keeps the in-memory key and the saved preference in step, so the constructor recovers
		// the key in a later process.
		PASharedData.getInstance(mAppContext).setPrefString("SDK_KEY", sdkKey);
	}

	private void register() {
		Runnable task = new Runnable() {
			public void run() {
				// Reads the key through the shared instance when the task runs, not when the
				// thread is started.
				PAServerManager.register(mManager.mSdkKey, mManager.mAppContext);
			}
		};
		new Thread(task).start();
	}

	private void setSdkKey(String sdkKey) {
		this.mSdkKey = sdkKey;
	}

}
