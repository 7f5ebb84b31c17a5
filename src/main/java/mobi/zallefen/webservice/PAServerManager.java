/*
 * Builds JSON bodies and query URLs for the SDK's backend calls and hands each one to a
 * PASenderTask, which performs the HTTP request off the main thread and, when a listener is given,
 * calls it with the status code, error message and parsed JSON. Registration is gated by two
 * preference values: the time of the last successful registration and the exact payload it sent.
 * Both are written only from the success callback, which also stores any application configuration
 * the server returns and reschedules only the alarms whose rates changed. POST requests start
 * through executeTask, while GET requests use the task's plain execute().
 */
package mobi.zallefen.webservice;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.sync.PASyncManager;
import mobi.zallefen.utils.PADeviceUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PAServerManager {

	/**
	 * Events go to a separate host; every other fixed endpoint below uses BASE_URL.
	 */
	private static final String BASE_URL = "https://mobile-ws.sdk-backend.example";
	private static final String BASE_URL_EVENTS = "https://events-ws.sdk-backend.example";

	private static final String REGISTER_URL = BASE_URL +  "/v1/devices/register";
	private static final String TRACK_EVENTS = BASE_URL_EVENTS +  "/v1/events";
	private static final String GET_FEATURES = BASE_URL +  "/v1/features/get";
	private static final String GET_SYNC_CONFIGURATION = BASE_URL +  "/v1/application/configuration";
	/**
	 * Only a path: getEnrichmentForCampaign prefixes it at runtime with the CDN base read from the
	 * sync configuration.
	 */
	private static final String GET_CAMPAIGN_DETAILS = "/v1/campaigns";
	private static final String REPORT_CLICKS = BASE_URL + "/v1/clicks";

	/**
	 * Holds the JSON text of the last payload that registered successfully; it is compared field
	 * by field against a fresh payload.
	 */
	private static final String KEY_LAST_REGISTERED_USER = "KEY_LAST_REGISTERED_USER";
	/**
	 * Holds the epoch milliseconds of the last successful registration; -1 is read as never
	 * registered.
	 */
	private static final String KEY_LAST_REGISTERED_DATE = "KEY_LAST_REGISTERED_DATE";

	/**
	 * Collects device properties and posts them only when the gate below allows it. Every
	 * exception is logged and never reaches the caller, and nothing is stored unless the server
	 * reports success.
	 */
	public static void register(final String sdkKey, final Context context) {
		try {
			final JSONObject jsonObject = new JSONObject();
			jsonObject.put("device_id", PADeviceUtils.getDeviceId(context));
			jsonObject.put("store_identifier", PADeviceUtils.getPackageName(context));
			jsonObject.put("imei",  PADeviceUtils.getIMEI(context));
			jsonObject.put("android_id", PADeviceUtils.getAndroidId(context));
			jsonObject.put("os_version", PADeviceUtils.getOSVersion());
			jsonObject.put("sdk_version", PADeviceUtils.getSdkVersion());
			jsonObject.put("app_version", PADeviceUtils.getAppVersion(context));
			jsonObject.put("timezone", PADeviceUtils.getTimeZoneDescription());
			jsonObject.put("utc_offset", PADeviceUtils.getTimeZoneOffset());
			jsonObject.put("language", PADeviceUtils.getDeviceLanguage());
			jsonObject.put("country", PADeviceUtils.getDeviceCountry());
			jsonObject.put("ip", PADeviceUtils.getIPAddress(true));
			jsonObject.put("device_description", PADeviceUtils.getDeviceType());
			jsonObject.put("platform", "android");
			jsonObject.put("sdk_type", "android_push");

			// The advertising id is optional; if its lookup throws, the key is absent, the
			// comparison below then throws, and the catch treats that as a change.
			try {
				jsonObject.put("ad_id", PADeviceUtils.getAdvertisingId(context));
			} catch (Exception e) {
				PALogger.log("Cannot extract ad id: " + e.getMessage());
			}

			boolean sendTheRequest = false;
			long lastRegistered = PASharedData.getInstance(context).getPrefLong(KEY_LAST_REGISTERED_DATE, -1);

			if (lastRegistered == -1) {
				// first time we send the request
				sendTheRequest = true;
			} else {
				// later times:
				// -- if more than 2 weeks passed since the last registration
				// -- if more than 1 day passed and one of the saved device properties has changed

				long diffInMs = Calendar.getInstance().getTime().getTime() - lastRegistered;

				// Example: a registration 3 days ago gives 259,200,000 ms, or 4320 minutes. That
				// is above 1440 but not above 20160, so the fields are compared. At 10 hours, or
				// 600 minutes, nothing is sent, and exactly 1440 minutes does not count either.
				long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
				if (diffInMinutes > 1440) // 24*60 - 1 day
				{
					if (diffInMinutes > 20160) // 14*24*60 - 2 weeks
					{
						sendTheRequest = true;
					} else {
						// check if one of the saved values has changed:
						try{
							// If no payload was ever saved or it cannot be parsed, the constructor
							// throws and the catch forces a send.
							String savedString = PASharedData.getInstance(context).getPrefString(KEY_LAST_REGISTERED_USER, "");						
							JSONObject userObject = new JSONObject(savedString);
	
							if (userObject != null) {
								// The chain stops at the first differing field. ip and
								// device_description are not compared, so a change in them alone
								// does not trigger registration inside the two-week window.
								if (!jsonObject.getString("device_id").equals(userObject.get("device_id")))
									sendTheRequest = true;
	
								else if (!jsonObject.getString("store_identifier").equals(userObject.get("store_identifier")))
									sendTheRequest = true;
	
								else if (!jsonObject.getString("imei").equals(userObject.get("imei")))
									sendTheRequest = true;
	
								else if (!jsonObject.getString("android_id").equals(userObject.get("android_id")))
									sendTheRequest = true;
	
								else if (!jsonObject.getString("os_version").equals(userObject.get("os_version")))
									sendTheRequest = true;
	
								else if (!jsonObject.getString("sdk_version").equals(userObject.get("sdk_version")))
									sendTheRequest = true;
	
								else if (!jsonObject.getString("app_version").equals(userObject.get("app_version")))
									sendTheRequest = true;
	
								else if (!jsonObject.getString("timezone").equals(userObject.get("timezone")))
									sendTheRequest = true;
	
								else if (!jsonObject.getString("utc_offset").equals(userObject.get("utc_offset")))
									sendTheRequest = true;
	
								else if (!jsonObject.getString("language").equals(userObject.get("language")))
									sendTheRequest = true;
	
								else if (!jsonObject.getString("country").equals(userObject.get("country")))
									sendTheRequest = true;
									
								else if (!jsonObject.getString("ad_id").equals(userObject.get("ad_id")))
									sendTheRequest = true;
							}
						}
						catch(Exception e){
							// if something failed we want to send the request
							sendTheRequest = true;
							// Any failure while comparing, including a key missing from either
							// object, ends with the request being sent.
							PALogger.log("Failed comparing old and new device properties: " + e.getMessage());
						}						

					}

				}
			}

			if (sendTheRequest) {
				// send the request, and set the shared data
				final Context fnlContext = context;
				// The stored payload is this exact object, so the next comparison is made against
				// what the server last accepted.
				final JSONObject fnlJsonObject = jsonObject;
				PAServerManager.sendHttpRequestOnDifferentThread(REGISTER_URL, jsonObject.toString(), sdkKey, new PASenderListener() {

					@Override
					public void response(int statusCode, String errorMessage, JSONObject jsonObj) {
						// We read the results and set the local saved data
						// only if there was no error
						try {
							// A reply counts as success only with a true "success" flag;
							// PASenderTask passes null here for status 400 and above. On failure
							// the preferences stay untouched, so the next call tries again.
							if (jsonObj != null && jsonObj.has("success") && jsonObj.getBoolean("success")) {

								// set the last registration time
								PASharedData.getInstance(fnlContext).setPrefLong(KEY_LAST_REGISTERED_DATE, Calendar.getInstance().getTime().getTime());

								// set the last registration details
								PASharedData.getInstance(fnlContext).setPrefString(KEY_LAST_REGISTERED_USER, fnlJsonObject.toString());

								// handle the SYNC CONFIGURATION sent inside
								// the response of the registration request
								// (if sent)
								if (jsonObj.has("application_configuration")) {
									
									PASharedData sharedData = PASharedData.getInstance(fnlContext);
									// The old model is built before the configuration preference
									// is overwritten and the new one after, so the comparisons
									// below contrast the previous and received settings.
									PASyncConfigurationModel oldConfiguration = new PASyncConfigurationModel(fnlContext);																	
									sharedData.setPrefString("SYNC_CONFIGURATION_KEY", jsonObj.getJSONObject("application_configuration").toString());									
									PASyncConfigurationModel newConfiguration = new PASyncConfigurationModel(fnlContext);									
									PASyncManager syncManager = new PASyncManager(fnlContext);
									// Only rates that actually changed reschedule their alarms, so
									// unchanged schedules are left running as they are.
									if (oldConfiguration.getConf_rate() != newConfiguration.getConf_rate()){
										syncManager.updateConfigurationAlarmRate();
									}	
									if (oldConfiguration.getReq_smp_rate() != newConfiguration.getReq_smp_rate()){
										syncManager.updateRecommendationsAlarmRate();
									}	
									if (oldConfiguration.getEvent_rate() != newConfiguration.getEvent_rate()){
										PAEventManager.updateEventsAlarmRate(fnlContext);
									}
								}
								
							}
						} catch (JSONException e) {
							// The last-registration time and payload are stored before the
							// configuration is parsed, so a failure here does not cause the next
							// call to register again.
							PALogger.log("Error while handling register response: " + e.getMessage());
						}
					}
				});
			}
		}
		catch(Exception e){
			PALogger.log("General exception while trying to register this device: " + e.getMessage());
		}
	}

	/**
	 * A null or empty array returns at once without calling the listener, so callers must not wait
	 * for a response in that case.
	 */
	public static void reportClicks(final String sdkKey, final Context context, JSONArray jsonArray, final PASenderListener listener) {
		try {
			if (jsonArray == null || jsonArray.length() == 0) {
				// no clicks to send
				return;
			}
			
			JSONObject jsonObject = new JSONObject();			
			jsonObject.put("device_id", PADeviceUtils.getDeviceId(context));
			jsonObject.put("component", "android_sdk");
			jsonObject.put("events", jsonArray);

            try {
                jsonObject.put("ad_id", PADeviceUtils.getAdvertisingId(context));
            } catch (Exception e) {
                PALogger.log("Cannot extract ad_id in reportClicks request" + e.getMessage());
            }
			// Clicks are posted to the main host, not the events host.
			PAServerManager.sendHttpRequestOnDifferentThread(REPORT_CLICKS, jsonObject.toString(), sdkKey, listener);
		} catch (Exception e) {
			PALogger.log("General error in trackMultipleEvnet request" + e.getMessage());
		}
	}

	/**
	 * Fire-and-forget: no listener is passed, so PASenderTask does no callback and the server's
	 * reply is only logged.
	 */
	public static void trackEvents(final String sdkKey, final Context context, JSONArray jsonArray) {
		try {
			if (jsonArray == null || jsonArray.length() == 0) {
				// no events to send
				return;
			}

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("device_id", PADeviceUtils.getDeviceId(context));
			jsonObject.put("component", "android_sdk");
			jsonObject.put("events", jsonArray);

			try {
				jsonObject.put("ad_id", PADeviceUtils.getAdvertisingId(context));
			} catch (Exception e) {
				PALogger.log("Cannot extract ad_id in trackMultipleEvnet request" + e.getMessage());
			}

			PAServerManager.sendHttpRequestOnDifferentThread(TRACK_EVENTS, jsonObject.toString(), sdkKey);
		}
		catch (Exception e) {
			PALogger.log("General error in trackMultipleEvnet request" + e.getMessage());
		}
	}

	public static void getSyncConfiguration(final String sdkKey, final Context context, final PASenderListener listener) {
		try {
			String deviceId = PADeviceUtils.getDeviceId(context);
			String url = GET_SYNC_CONFIGURATION;
			
			// Example: with device id "abc", the URL becomes the configuration endpoint +
			// "?sdk_version=" + the SDK version + "&deviceId=abc". The values are appended without
			// URL encoding.
			url += "?sdk_version=" + PADeviceUtils.getSdkVersion();
			if(deviceId != null) {
				url += "&deviceId=" + deviceId;
			}

			PAServerManager.sendHttpGetRequestOnDifferentThread(url, sdkKey, listener);
		} catch (Exception e) {
			PALogger.log("General error in getSyncConfiguration request" + e.getMessage());
		}
	}
	
	/**
	 * get the enrichment data from the cdn url.
	 * 
	 * @param context
	 * @param sdkKey
	 * @param campaignId
	 *            = null for default
	 * @param notificationText
	 *            = null if not relevant
	 * @param listener
	 *            - the response listener
	 */
	public static void getEnrichmentForCampaign(Context context, final String sdkKey, String campaignId, String notificationText, final PASenderListener listener) {
		try {
			PASyncConfigurationModel model = new PASyncConfigurationModel(context);
			// The host comes from the stored sync configuration, not from BASE_URL.
			String url = model.getC_cdn() + GET_CAMPAIGN_DETAILS;

			// Example: a null campaign id, key K and text "Hi there" give cdn +
			// "/v1/campaigns/default?sdk_key=K&text=Hi+there". The text is URL-encoded, while the
			// key is appended raw.
			if (!PAStringUtils.isEmptyString(campaignId)) {
				url += "/" + campaignId;
			} else {
				url += "/" + "default";
			}
			url += "?sdk_key=" + sdkKey;
			if (!PAStringUtils.isEmptyString(notificationText)) {
				url += "&text=" + URLEncoder.encode(notificationText, "utf-8");;
			}
			
			PAServerManager.sendHttpGetRequestOnDifferentThread(url, sdkKey, listener);
		} catch (Exception e) {
			PALogger.log("General error in getEnrichmentForCampaign request" + e.getMessage());
		}
	}

	/**
	 * Posts the device id, and the campaign id only when it is non-null, to the features endpoint.
	 * Any exception is logged, and then the listener is never called.
	 */
	public static void getEnrichmentFeatures(Context context, final String sdkKey, String campaignId, final PASenderListener listener) {
		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("device_id", PADeviceUtils.getDeviceId(context));
			if (campaignId != null)
				jsonObject.put("campaign_id", campaignId);
			try {
				jsonObject.put("ad_id", PADeviceUtils.getAdvertisingId(context));
			} catch (Exception e) {
				PALogger.log("Cannot extract ad_id in getEnrichmentFeatures request" + e.getMessage());
			}

			PAServerManager.sendHttpRequestOnDifferentThread(GET_FEATURES, jsonObject.toString(), sdkKey, listener);
		} catch (Exception e) {
			PALogger.log("General error in getEnrichmentFeatures request" + e.getMessage());
		}
	}

    /**
     * On API 11 and above, tasks run on the shared thread pool, so several requests can be in
     * flight at once; older versions fall back to execute().
     */
    @TargetApi(11)
    public static void executeTask(PASenderTask task) {
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            task.execute();
        }
    }

	/**
	 * GET requests bypass executeTask and always call execute() directly.
	 */
	static void sendHttpGetRequestOnDifferentThread(String url, String sdkKy, PASenderListener listener) {
		PASenderTask task = new PASenderTask(PASenderTask.PASENDERTASK_REQUEST_TYPE_GET, url, sdkKy, listener);
		task.execute();
	}

	/**
	 * POST with a listener: PASenderTask writes the JSON body because the data is non-null, then
	 * calls the listener on completion.
	 */
	static void sendHttpRequestOnDifferentThread(String url, String json, String sdkKy, PASenderListener listener) {
		PASenderTask task = new PASenderTask(PASenderTask.PASENDERTASK_REQUEST_TYPE_POST, url, json, sdkKy, listener);
        executeTask(task);
	}

	/**
	 * POST without a listener: PASenderTask's onPostExecute skips the callback entirely.
	 */
	static void sendHttpRequestOnDifferentThread(String url, String json, String sdkKy) {
		PASenderTask task = new PASenderTask(PASenderTask.PASENDERTASK_REQUEST_TYPE_POST, url, json, sdkKy);
        executeTask(task);
	}
}
