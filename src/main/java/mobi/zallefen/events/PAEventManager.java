/*
 * Collects push-notification analytics as JSON events and keeps them in a shared-preferences
 * string under the key pa_analytics_events until they are uploaded. The create helpers build an
 * event from the notification, its campaign and the campaign's selected template. The report
 * methods and createClickContentEvent also hand the event to saveAnalyticsEvent, which reads the
 * cached array, appends the event and writes the array back. sendAnalyticsEvents uploads the whole
 * cached batch through PAServerManager and then empties the cache. Separately, a repeating
 * AlarmManager broadcast to PASyncEventsReceiver is scheduled and cancelled through a
 * PendingIntent that the alarm methods must all build the same way.
 */
package mobi.zallefen.events;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZalleFen analytics manager.
 * 
 */
public class PAEventManager {

	/**
	 * Request code shared by clearEventsAlarm and startEventsAlarm. PendingIntent matching
	 * includes the request code, so both must use this value with the same receiver class and
	 * action, or a cancel would miss the scheduled alarm.
	 */
	public static final int DEFAULT_SYNC_PENDING_INTENT_EVENTS_ID = 2302;

    /**
     * Cancels the repeating sync alarm by rebuilding a PendingIntent equal to the one
     * startEventsAlarm registered (same receiver, action and request code) and passing it to
     * AlarmManager.cancel.
     */
    public static void clearEventsAlarm(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The receiver class and the action below are part of intent matching, so they must stay
        // identical to those in startEventsAlarm.
        Intent i = new Intent(context, PASyncEventsReceiver.class);
        i.setAction("mobi.zallefen.events.SYNC_EVENTS");
        // FLAG_UPDATE_CURRENT returns the existing matching PendingIntent when there is one, so
        // the object cancelled below is the one the alarm holds.
        PendingIntent pi = PendingIntent.getBroadcast(context,DEFAULT_SYNC_PENDING_INTENT_EVENTS_ID,i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pi != null){
            // Cancelling the PendingIntent itself, and not only the alarm, removes it from the
            // system. The FLAG_NO_CREATE lookup in startEventsAlarm then returns null and a fresh
            // alarm gets scheduled.
            pi.cancel();
            am.cancel(pi);
        }
    }

    /**
     * Applies a changed event rate by tearing the alarm down and scheduling it again. Calling
     * startEventsAlarm alone would keep the old interval, because it returns early when the alarm
     * already exists.
     */
    public static void updateEventsAlarmRate(Context context) {
        // Clearing must come first; in the other order startEventsAlarm would find the old
        // PendingIntent and skip rescheduling.
        clearEventsAlarm(context.getApplicationContext());
        startEventsAlarm(context.getApplicationContext());
    }


    /**
     * To be called to start a recurring alarm
     *
     * This alarm will fire an intent that will trigger the sync events.
     *
     * The interval is taken from the sync configuration, defaulting to one day
     *
     * @param context The application context
     */
    public static void startEventsAlarm(Context context) {
        PALogger.log("Starting startSyncEvents");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PALogger.log("Created an alarm manager instance: "+am.toString());
        Intent i = new Intent(context, PASyncEventsReceiver.class);
        i.setAction("mobi.zallefen.events.SYNC_EVENTS");

        // FLAG_NO_CREATE only looks up an existing matching PendingIntent and returns null when
        // none exists, so this checks for an already scheduled alarm without creating one.
        PendingIntent pi = PendingIntent.getBroadcast(context,DEFAULT_SYNC_PENDING_INTENT_EVENTS_ID,i, PendingIntent.FLAG_NO_CREATE);
        boolean alarmExists = pi != null;
        PALogger.log("Checked if current alarm already exists: "+(alarmExists?"YES":"NO"));
        // When the alarm exists nothing is changed, so a new rate in the configuration takes
        // effect only after updateEventsAlarmRate or once the PendingIntent is gone.
        if (alarmExists == false) {
            PALogger.log("Creating the pending intent");
            // Flags of 0 create the PendingIntent with the same identity that clearEventsAlarm
            // rebuilds later.
            pi = PendingIntent.getBroadcast(context,DEFAULT_SYNC_PENDING_INTENT_EVENTS_ID,i, 0);
            // Default interval when the configuration gives no positive rate: 1440 minutes, which
            // is 86,400,000 ms after the multiplication below.
            int event_rate_minutes = 60 * 24; // 1 day
            PASyncConfigurationModel configuration = new PASyncConfigurationModel(context);
            // Zero or negative rates are ignored and the one-day default stays. A configured 30
            // gives 60000 * 30 = 1,800,000 ms between broadcasts.
            if(configuration.getEvent_rate() > 0){
                event_rate_minutes = configuration.getEvent_rate();
            }
            PALogger.log("Going to set an inexact repeating for this app");
            // The first trigger is the current elapsed time, so the first broadcast is due at
            // once. ELAPSED_REALTIME does not wake a sleeping device, and inexact repeating lets
            // the system shift and batch later deliveries. The 60000L literal keeps the
            // millisecond product in long arithmetic.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), 60000L * event_rate_minutes, pi);
        }
    }

    /**
	 * This method should be used to save an event which will be sent to the server later.
	 * The current events which already waiting for server will be loaded from local cache,
	 * new event wil be added to it, and saved back
	 * @param context
	 * @param paEvent
	 */
	public static void saveAnalyticsEvent(Context context, PAEvent paEvent){
		// Read, append, write: the whole cached array is parsed, the new event is added at the
		// end, and the full array is serialized back. The stored string therefore grows with every
		// event until sendAnalyticsEvents clears it.
		try{
			JSONArray currentEvents = loadAllAnalyticsEvents(context);
			// Events keep insertion order and duplicates are not detected, so saving the same
			// PAEvent twice stores it twice. The event is stored as a string, so later changes to
			// the PAEvent object do not reach the cached copy.
			currentEvents.put(paEvent.toJSON());
			// Saving the events locally
			PALogger.log("Current events waiting: "+currentEvents.toString());
			// The preference key pa_analytics_events is the one loadAllAnalyticsEvents reads and
			// clearAllAnalyticsEvents empties.
			PASharedData.getInstance(context).setPrefString("pa_analytics_events",currentEvents.toString());
        }catch(Exception e){
            // Any failure, including one from toJSON, is only logged. The event is dropped and the
            // previously cached events stay as they were.
            PALogger.logError("Cannot track event");
        }
	}
	
	
	
	/**
	 * This method will send all PA events waiting in the local cache
	 * and then clear them from the local cache
	 * @param context
	 */
	protected static void sendAnalyticsEvents(Context context){
		// Sending all events
		JSONArray currentEvents = loadAllAnalyticsEvents(context);
		// An empty cache does nothing: there is no SDK key lookup, no request and no clear.
		if(currentEvents.length() > 0){
			PALogger.log("There are unsent PA events. Going to send it now: "+currentEvents.toString());

			// The key is read from the app manifest meta-data entry named ZalleFen_SdkKey. Both a
			// missing and an empty value stop the send.
			String sdkKey = PAGeneralUtils.getStringFromMetaDataByKey("ZalleFen_SdkKey",context);
			if(sdkKey == null || sdkKey.length() == 0){
				PALogger.logError("Can't find SDK key, events will not be sent. Are you sure it's in your app manifest?");
				// Returning before the clear keeps the cached events, so a later call can send
				// them once the key is present.
				return;
			}


			// The whole cached batch goes out in one call, in the order the events were saved.
			PAServerManager.trackEvents(sdkKey, context, currentEvents);
			// The cache is emptied as soon as trackEvents returns; this method does not look at
			// any result from it.
			clearAllAnalyticsEvents(context);
		}
	}
	
	
	/**
	 * 
	 * @param context
	 * @return A <i>JSONArray</i> that contains all the events saved in the local cache,
	 * or a new empty one if there aren't any
	 */
	private static JSONArray loadAllAnalyticsEvents(Context context){
		// Loading current events
		JSONArray currentEvents = new JSONArray();
		// Returns a new empty array both when nothing is stored and when the stored string does
		// not parse. In the parse case, the next saveAnalyticsEvent writes a fresh array over the
		// unreadable string.
		try{
			String currentEventsStr = PASharedData.getInstance(context).getPrefString("pa_analytics_events", "");
			// The empty string is the default and is also what clearAllAnalyticsEvents stores, so
			// both mean no cached events.
			if(currentEventsStr.length() > 0){
				currentEvents = new JSONArray(currentEventsStr);
			}
		}catch(Exception e){
			PALogger.logError("Could not parse the pa_analytics_events array: "+e.getLocalizedMessage());
		}
		return currentEvents;
	}
	
	/**
	 * Clears the local events cache
	 * @param context
	 */
	private static void clearAllAnalyticsEvents(Context context){
		// An empty string, not "[]", is written; loadAllAnalyticsEvents treats it as an empty
		// array.
		PASharedData.getInstance(context).setPrefString("pa_analytics_events", "");
		PALogger.log("Cleared all analytics events from local cache");
	}
	
	
	// *************************************************
	// *************** HELPER METHODS ******************
	// *************************************************
	/**
	 * This method helps to create the the click ’other’ button event.
	 * The event is returned and not saved in the events cache
	 * @param notification
	 * @param campaign
	 * @param openTimestamp
	 */
	public static PAEvent createClickOtherEvent(PANotification notification, PACampaign campaign, String wasOpenedFrom, long openTimestamp){
		// Builds an other_click event with the shared push fields. Each notification or campaign
		// field that is null is left out of the JSON rather than written as null. The caller
		// decides whether to save the event.
		PAEvent otherEvent = new PAEvent();
		otherEvent.setCategory("push");
		otherEvent.setAction("other_click");
		if(notification.getUrl() != null){
			otherEvent.addObjectKeyValueToJsonValue("main_url",notification.getUrl());
		}
		if(notification.getImageUrl() != null){
			otherEvent.addObjectKeyValueToJsonValue("main_image_url",notification.getImageUrl());
		}
		if(notification.getText() != null){
			otherEvent.addObjectKeyValueToJsonValue("main_text",notification.getText());
		}
		if(campaign.getCampaignId() != null){
			otherEvent.addObjectKeyValueToJsonValue("campaign_id",campaign.getCampaignId());
		}
		// The campaign must have a selected template, because its ids and feature names are read
		// without a null check and this method catches nothing.
		if(campaign.getSelectedTemplate().getTemplateId() != null){
			otherEvent.addObjectKeyValueToJsonValue("template_id",campaign.getSelectedTemplate().getTemplateId());
		}
		if(campaign.getNotificationId() != null){
			otherEvent.addObjectKeyValueToJsonValue("notification_id",campaign.getNotificationId());
		}
		if(campaign.getSelectedTemplate().getLayoutId() != null){
			otherEvent.addObjectKeyValueToJsonValue("layout_id",campaign.getSelectedTemplate().getLayoutId());
		}
		// The timestamp is written unconditionally, even when it is 0.
		otherEvent.addLongKeyValueToJsonValue("timestamp",openTimestamp);
		
		String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
		if(featuresNames != null){
			// The feature names are stored as a JSON array under features, in the template's
			// order.
			JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
			if(featuresNamesJson != null){
				otherEvent.addObjectKeyValueToJsonValue("features",featuresNamesJson);
			}
		}

		// view records where the notification was opened from and is present only when the caller
		// passes it.
		if(wasOpenedFrom != null){
			otherEvent.addObjectKeyValueToJsonValue("view",wasOpenedFrom);
		}

		return otherEvent;
	}
	
	
	/**
	 * This method helps to create the the click ’share’ button event.
	 * The event is returned and not saved in the events cache
	 * @param notification
	 * @param campaign
	 * @param openTimestamp
	 */
	public static PAEvent createClickShareEvent(PANotification notification, PACampaign campaign, String wasOpenedFrom, long openTimestamp){
		// Same fields as createClickOtherEvent with the action share_click; the event is returned
		// without being cached.
		PAEvent shareEvent = new PAEvent();
		shareEvent.setCategory("push");
		shareEvent.setAction("share_click");
		if(notification.getUrl() != null){
			shareEvent.addObjectKeyValueToJsonValue("main_url",notification.getUrl());
		}
		if(notification.getImageUrl() != null){
			shareEvent.addObjectKeyValueToJsonValue("main_image_url",notification.getImageUrl());
		}
		if(notification.getText() != null){
			shareEvent.addObjectKeyValueToJsonValue("main_text",notification.getText());
		}
		if(campaign.getCampaignId() != null){
			shareEvent.addObjectKeyValueToJsonValue("campaign_id",campaign.getCampaignId());
		}
		if(campaign.getSelectedTemplate().getTemplateId() != null){
			shareEvent.addObjectKeyValueToJsonValue("template_id",campaign.getSelectedTemplate().getTemplateId());
		}
		if(campaign.getNotificationId() != null){
			shareEvent.addObjectKeyValueToJsonValue("notification_id",campaign.getNotificationId());
		}
		if(campaign.getSelectedTemplate().getLayoutId() != null){
			shareEvent.addObjectKeyValueToJsonValue("layout_id",campaign.getSelectedTemplate().getLayoutId());
		}
		shareEvent.addLongKeyValueToJsonValue("timestamp",openTimestamp);


		String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
		if(featuresNames != null){
			JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
			if(featuresNamesJson != null){
				shareEvent.addObjectKeyValueToJsonValue("features",featuresNamesJson);
			}
		}


		if(wasOpenedFrom != null){
			shareEvent.addObjectKeyValueToJsonValue("view",wasOpenedFrom);
		}

		return shareEvent;
	}
	
	
	/**
	 * This method helps to create the the internal_content_click event.
	 * It will save the event in the events cache for future events send
	 * @param notification
	 * @param campaign
	 * @param feature
	 * @param openedArticle The information about the opened article
	 * @param openTimestamp
	 */
	public static PAEvent createClickContentEvent(Context context,PANotification notification, PACampaign campaign, PAFeature feature,PAArticle openedArticle, long openTimestamp){
		// The common push fields and position are added first; the feature type then picks the
		// action and the article keys. Only the three content types save the event. Any other type
		// returns an event with no action set, and that event is not cached.
		PAEvent articleEvent = new PAEvent();
		articleEvent.setCategory("push");
		if(notification.getUrl() != null){
			articleEvent.addObjectKeyValueToJsonValue("main_url",notification.getUrl());
		}
		if(notification.getImageUrl() != null){
			articleEvent.addObjectKeyValueToJsonValue("main_image_url",notification.getImageUrl());
		}
		if(notification.getText() != null){
			articleEvent.addObjectKeyValueToJsonValue("main_text",notification.getText());
		}
		if(campaign.getCampaignId() != null){
			articleEvent.addObjectKeyValueToJsonValue("campaign_id",campaign.getCampaignId());
		}
		if(campaign.getSelectedTemplate().getTemplateId() != null){
			articleEvent.addObjectKeyValueToJsonValue("template_id",campaign.getSelectedTemplate().getTemplateId());
		}
		if(campaign.getNotificationId() != null){
			articleEvent.addObjectKeyValueToJsonValue("notification_id",campaign.getNotificationId());
		}
		if(campaign.getSelectedTemplate().getLayoutId() != null){
			articleEvent.addObjectKeyValueToJsonValue("layout_id",campaign.getSelectedTemplate().getLayoutId());
		}
		articleEvent.addLongKeyValueToJsonValue("timestamp",openTimestamp);
		// Position here is the clicked feature's own position, while the view events use the
		// article's index in the list.
		articleEvent.addObjectKeyValueToJsonValue("position",feature.getPosition());

		if (feature.getType().equals("content_feed")) {
			articleEvent.setAction("internal_content_click");

			// content_feed is the only click branch with an article id, looked up for this
			// campaign and template. A null id leaves the key out.
			String openedArticleId = openedArticle.getArticleIdForCampaignAndTemplate(campaign.getCampaignId(),campaign.getSelectedTemplate().getTemplateId());
			if (openedArticleId != null) {
				articleEvent.addObjectKeyValueToJsonValue("article_id", openedArticleId);
			}
			if (openedArticle.getTitle() != null) {
				articleEvent.addObjectKeyValueToJsonValue("artice_title", openedArticle.getTitle());
			}
			if (openedArticle.getUrl() != null) {
				articleEvent.addObjectKeyValueToJsonValue("article_url", openedArticle.getUrl());
			}
			if (openedArticle.getThumbUrl() != null) {
				articleEvent.addObjectKeyValueToJsonValue("article_image_url", openedArticle.getThumbUrl());
			}
			if (openedArticle.getAlId() != null) {
				articleEvent.addObjectKeyValueToJsonValue("algorithm_id", openedArticle.getAlId());
			}
			if (openedArticle.getSystemSource() != null) {
				articleEvent.addObjectKeyValueToJsonValue("source", openedArticle.getSystemSource());
			}
			if (openedArticle.getPublisher() != null) {
				articleEvent.addObjectKeyValueToJsonValue("publisher", openedArticle.getPublisher());
			}

			// external is written in each of the three branches, whether it is true or false.
			articleEvent.addBooleanKeyValueToJsonValue("external", openedArticle.isExternal());

			// adding all features
			String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
			if (featuresNames != null) {
				JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
				if (featuresNamesJson != null) {
					articleEvent.addObjectKeyValueToJsonValue("features", featuresNamesJson);
				}
			}

			//Save the event to the events cache.
			saveAnalyticsEvent(context.getApplicationContext(), articleEvent);
		}else if(feature.getType().equals("external_content")){
			// external_content uses the plain keys title, url and image_url instead of the
			// article_ prefixed ones, and it adds neither article_id nor algorithm_id.
			articleEvent.setAction("external_content_click");
			if (openedArticle.getTitle() != null) {
				articleEvent.addObjectKeyValueToJsonValue("title", openedArticle.getTitle());
			}
			if (openedArticle.getUrl() != null) {
				articleEvent.addObjectKeyValueToJsonValue("url", openedArticle.getUrl());
			}
			if (openedArticle.getThumbUrl() != null) {
				articleEvent.addObjectKeyValueToJsonValue("image_url", openedArticle.getThumbUrl());
			}
			if (openedArticle.getSystemSource() != null) {
				articleEvent.addObjectKeyValueToJsonValue("source", openedArticle.getSystemSource());
			}
			if (openedArticle.getPublisher() != null) {
				articleEvent.addObjectKeyValueToJsonValue("publisher", openedArticle.getPublisher());
			}

			//Add Outbrain widget id for Outbrain provider

			if(feature.getData() != null){
				JSONObject dataJson = feature.getData();
				if(dataJson.has("ob_widget_id")){
					try {
						articleEvent.addObjectKeyValueToJsonValue("ob_widget_id", dataJson.get("ob_widget_id"));
					} catch (JSONException e) {
						PALogger.log("Could not add 'ob_widget_id' parameter");
					}
				}
			}

			articleEvent.addBooleanKeyValueToJsonValue("external", openedArticle.isExternal());

			// adding all features
			String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
			if (featuresNames != null) {
				JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
				if (featuresNamesJson != null) {
					articleEvent.addObjectKeyValueToJsonValue("features", featuresNamesJson);
				}
			}

			//Save the event to the events cache.
			saveAnalyticsEvent(context.getApplicationContext(), articleEvent);
		}else if(feature.getType().equals("custom_feed")){
			// custom_feed writes the same keys as external_content except ob_widget_id.
			articleEvent.setAction("custom_feed_click");
			if (openedArticle.getTitle() != null) {
				articleEvent.addObjectKeyValueToJsonValue("title", openedArticle.getTitle());
			}
			if (openedArticle.getUrl() != null) {
				articleEvent.addObjectKeyValueToJsonValue("url", openedArticle.getUrl());
			}
			if (openedArticle.getThumbUrl() != null) {
				articleEvent.addObjectKeyValueToJsonValue("image_url", openedArticle.getThumbUrl());
			}
			if (openedArticle.getSystemSource() != null) {
				articleEvent.addObjectKeyValueToJsonValue("source", openedArticle.getSystemSource());
			}
			if (openedArticle.getPublisher() != null) {
				articleEvent.addObjectKeyValueToJsonValue("publisher", openedArticle.getPublisher());
			}


			articleEvent.addBooleanKeyValueToJsonValue("external", openedArticle.isExternal());

			// adding all features
			String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
			if (featuresNames != null) {
				JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
				if (featuresNamesJson != null) {
					articleEvent.addObjectKeyValueToJsonValue("features", featuresNamesJson);
				}
			}

			//Save the event to the events cache.
			saveAnalyticsEvent(context.getApplicationContext(), articleEvent);
		}
		// The returned object is the one that was saved, or an actionless unsaved event for other
		// feature types.
		return articleEvent;
	}
	
	/**
	 * Builds an action_button_click event from the button feature's data. Unlike
	 * createClickContentEvent it never saves, so the caller must pass the result to
	 * saveAnalyticsEvent for it to be sent.
	 */
	public static PAEvent createClickActionButtonEvent(Context context,PANotification notification, PACampaign campaign, PAFeature feature, long openTimestamp){
		PAEvent buttonEvent = new PAEvent();
		buttonEvent.setCategory("push");
		if(notification.getUrl() != null){
			buttonEvent.addObjectKeyValueToJsonValue("main_url",notification.getUrl());
		}
		if(notification.getImageUrl() != null){
			buttonEvent.addObjectKeyValueToJsonValue("main_image_url",notification.getImageUrl());
		}
		if(notification.getText() != null){
			buttonEvent.addObjectKeyValueToJsonValue("main_text",notification.getText());
		}
		if(campaign.getCampaignId() != null){
			buttonEvent.addObjectKeyValueToJsonValue("campaign_id",campaign.getCampaignId());
		}
		if(campaign.getSelectedTemplate().getTemplateId() != null){
			buttonEvent.addObjectKeyValueToJsonValue("template_id",campaign.getSelectedTemplate().getTemplateId());
		}
		if(campaign.getNotificationId() != null){
			buttonEvent.addObjectKeyValueToJsonValue("notification_id",campaign.getNotificationId());
		}
		if(campaign.getSelectedTemplate().getLayoutId() != null){
			buttonEvent.addObjectKeyValueToJsonValue("layout_id",campaign.getSelectedTemplate().getLayoutId());
		}
		buttonEvent.addLongKeyValueToJsonValue("timestamp",openTimestamp);
		buttonEvent.addObjectKeyValueToJsonValue("position",feature.getPosition());
		buttonEvent.setAction("action_button_click");
		try{
			// The type key is required. JSONObject.get throws when it is missing, and a null
			// getData() throws as well. Either case jumps to the catch, which skips the optional
			// fields and features, while the event keeps its common fields and is still returned.
			buttonEvent.addObjectKeyValueToJsonValue("button_type",feature.getData().get("type"));
			// Adding all optional parameters
			if(feature.getData().has("title")) buttonEvent.addObjectKeyValueToJsonValue("title",feature.getData().get("title"));
			// Each optional key is copied under the same name only when has() finds it, so get()
			// does not throw for these.
			if(feature.getData().has("icon")) buttonEvent.addObjectKeyValueToJsonValue("icon",feature.getData().get("icon"));
			if(feature.getData().has("icon_url")) buttonEvent.addObjectKeyValueToJsonValue("icon_url",feature.getData().get("icon_url"));
			if(feature.getData().has("url")) buttonEvent.addObjectKeyValueToJsonValue("url",feature.getData().get("url"));
			if(feature.getData().has("start_date_time")) buttonEvent.addObjectKeyValueToJsonValue("start_date_time",feature.getData().get("start_date_time"));
			if(feature.getData().has("end_date_time")) buttonEvent.addObjectKeyValueToJsonValue("end_date_time",feature.getData().get("end_date_time"));
			if(feature.getData().has("description")) buttonEvent.addObjectKeyValueToJsonValue("description",feature.getData().get("description"));
			if(feature.getData().has("lat")) buttonEvent.addObjectKeyValueToJsonValue("lat",feature.getData().get("lat"));
			if(feature.getData().has("lng")) buttonEvent.addObjectKeyValueToJsonValue("lng",feature.getData().get("lng"));
			
			// adding all features
			String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
			if (featuresNames != null) {
				JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
				if (featuresNamesJson != null) {
					buttonEvent.addObjectKeyValueToJsonValue("features", featuresNamesJson);
				}
			}
		}catch(Exception e){
			PALogger.log("Error repoting action button event: "+e.getLocalizedMessage());
		}
		
		return buttonEvent;
	}

	/**
	 * Builds the received event when a push arrives and caches it at once. The event carries no
	 * position and no view field.
	 */
	public static void reportPushReceivedEvent(Context context,PANotification notification, PACampaign campaign, long receivedTimestamp){
		PAEvent receivedEvent = new PAEvent();
		receivedEvent.setCategory("push");
		receivedEvent.setAction("received");
		if(notification.getUrl() != null){
			receivedEvent.addObjectKeyValueToJsonValue("main_url",notification.getUrl());
		}
		if(notification.getImageUrl() != null){
			receivedEvent.addObjectKeyValueToJsonValue("main_image_url",notification.getImageUrl());
		}
		if(notification.getText() != null){
			receivedEvent.addObjectKeyValueToJsonValue("main_text",notification.getText());
		}
		if(campaign.getCampaignId() != null){
			receivedEvent.addObjectKeyValueToJsonValue("campaign_id",campaign.getCampaignId());
		}
		if(campaign.getSelectedTemplate().getTemplateId() != null){
			receivedEvent.addObjectKeyValueToJsonValue("template_id",campaign.getSelectedTemplate().getTemplateId());
		}
		if(campaign.getNotificationId() != null){
			receivedEvent.addObjectKeyValueToJsonValue("notification_id",campaign.getNotificationId());
		}
		if(campaign.getSelectedTemplate().getLayoutId() != null){
			receivedEvent.addObjectKeyValueToJsonValue("layout_id",campaign.getSelectedTemplate().getLayoutId());
		}
		// The receive time is stored under "timestamp", the same key the other events use.
		receivedEvent.addLongKeyValueToJsonValue("timestamp",receivedTimestamp);

		// The received event carries the same features array as the click events, so the
		// template's feature names can be matched across event types.
		String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
		if(featuresNames != null){
			JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
			if(featuresNamesJson != null){
				receivedEvent.addObjectKeyValueToJsonValue("features",featuresNamesJson);
			}
		}

		saveAnalyticsEvent(context.getApplicationContext(), receivedEvent);
	}
	
	
	/**
	 * Walks the selected template's features in order and emits view events for the content types
	 * and for action_button; other types are skipped. Each content-type feature triggers a full
	 * pass over articleList, and each action button adds one event.
	 */
	public static void reportPushFeaturesViewEvent(Context context,PANotification notification, PACampaign campaign, List<PAArticle> articleList, long openTimestamp){
		try{
			for (int featureIndex = 0; featureIndex < campaign.getSelectedTemplate().getFeatures().size(); featureIndex++) {
				PAFeature currentFeature = campaign.getSelectedTemplate().getFeatures().get(featureIndex);
				// These three type strings must match the ones checked in reportContentViewEvents
				// and createClickContentEvent.
				if(currentFeature.getType().equals("content_feed") || currentFeature.getType().equals("external_content") || currentFeature.getType().equals("custom_feed")){
					reportContentViewEvents(context,notification, campaign, articleList, openTimestamp);
				}else if(currentFeature.getType().equals("action_button")){
					reportActionButtonViewEvent(context,notification, campaign, currentFeature, openTimestamp);
				}
			}
			
		}catch(Exception e){
			// An exception stops the walk, but events already passed to saveAnalyticsEvent stay
			// cached.
			PALogger.log("Error reporting events: "+e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Saves one view event per article in articleList; an empty list saves nothing.
	 */
	private static void reportContentViewEvents(Context context,PANotification notification, PACampaign campaign, List<PAArticle> articleList, long openTimestamp){
		// The content type is taken from the first content feature of the selected template, not
		// from the feature that led to this call. The action and the fields below follow that
		// feature.
		PAFeature articlesFeature = campaign.getSelectedTemplate().getFeatures().get(0);
		for (int featureIndex = 0; featureIndex < campaign.getSelectedTemplate().getFeatures().size(); featureIndex++) {
			PAFeature candidate = campaign.getSelectedTemplate().getFeatures().get(featureIndex);
			// The first feature matching one of the three content types wins, in template order.
			if(candidate.getType().equals("content_feed") || candidate.getType().equals("external_content") || candidate.getType().equals("custom_feed")){
				articlesFeature = candidate;
				break;
			}
		}

		for (int articleIndex = 0; articleIndex < articleList.size(); articleIndex++) {
			PAArticle currentArticle = articleList.get(articleIndex);
			
			PAEvent contentViewEvent = new PAEvent();
			contentViewEvent.setCategory("push");

			if(notification.getUrl() != null){
				contentViewEvent.addObjectKeyValueToJsonValue("main_url",notification.getUrl());
			}
			if(notification.getImageUrl() != null){
				contentViewEvent.addObjectKeyValueToJsonValue("main_image_url",notification.getImageUrl());
			}
			if(notification.getText() != null){
				contentViewEvent.addObjectKeyValueToJsonValue("main_text",notification.getText());
			}
			if(campaign.getCampaignId() != null){
				contentViewEvent.addObjectKeyValueToJsonValue("campaign_id",campaign.getCampaignId());
			}
			if(campaign.getSelectedTemplate().getTemplateId() != null){
				contentViewEvent.addObjectKeyValueToJsonValue("template_id",campaign.getSelectedTemplate().getTemplateId());
			}
			if(campaign.getNotificationId() != null){
				contentViewEvent.addObjectKeyValueToJsonValue("notification_id",campaign.getNotificationId());
			}
			if(campaign.getSelectedTemplate().getLayoutId() != null){
				contentViewEvent.addObjectKeyValueToJsonValue("layout_id",campaign.getSelectedTemplate().getLayoutId());
			}
			contentViewEvent.addLongKeyValueToJsonValue("timestamp",openTimestamp);
			// Position is the zero-based index in articleList; for example, three articles give 0,
			// 1 and 2.
			contentViewEvent.addLongKeyValueToJsonValue("position",articleIndex); // position
			// The branch depends on the chosen feature's type, not on the article, so every event
			// from one call shares the same action.
			if(articlesFeature.getType().equals("content_feed")){
				contentViewEvent.setAction("internal_content_view");
				
				// As in the click event, only content_feed adds an article_id, looked up for this
				// campaign and template.
				String openedArticleId = currentArticle.getArticleIdForCampaignAndTemplate(campaign.getCampaignId(),campaign.getSelectedTemplate().getTemplateId());
				if(openedArticleId != null){
					contentViewEvent.addObjectKeyValueToJsonValue("article_id", openedArticleId);
				}
				if(currentArticle.getTitle() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("artice_title", currentArticle.getTitle());
				}
				if(currentArticle.getUrl() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("article_url", currentArticle.getUrl());
				}
				if(currentArticle.getThumbUrl() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("article_image_url", currentArticle.getThumbUrl());
				}
				if(currentArticle.getAlId() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("algorithm_id", currentArticle.getAlId());
				}
				if(currentArticle.getSystemSource() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("source", currentArticle.getSystemSource());
				}
				if(currentArticle.getPublisher() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("publisher", currentArticle.getPublisher());
				}



				contentViewEvent.addBooleanKeyValueToJsonValue("external", currentArticle.isExternal());

				String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
				if (featuresNames != null) {
					JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
					if (featuresNamesJson != null) {
						contentViewEvent.addObjectKeyValueToJsonValue("features", featuresNamesJson);
					}
				}

				saveAnalyticsEvent(context.getApplicationContext(), contentViewEvent);
			}else if(articlesFeature.getType().equals("external_content")){
				// The external_content view uses the article_ prefixed keys, while the
				// external_content click event uses title, url and image_url.
				contentViewEvent.setAction("external_content_view");


				if(currentArticle.getTitle() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("artice_title", currentArticle.getTitle());
				}
				if(currentArticle.getUrl() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("article_url", currentArticle.getUrl());
				}
				if(currentArticle.getThumbUrl() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("article_image_url", currentArticle.getThumbUrl());
				}

				if(currentArticle.getSystemSource() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("source", currentArticle.getSystemSource());
				}

				if(currentArticle.getPublisher() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("publisher", currentArticle.getPublisher());
				}


				//Add Outbrain widget id for Outbrain provider

				if(articlesFeature.getData() != null){
					JSONObject dataJson = articlesFeature.getData();
					if(dataJson.has("ob_widget_id")){
						try {
							contentViewEvent.addObjectKeyValueToJsonValue("ob_widget_id", dataJson.get("ob_widget_id"));
						} catch (JSONException e) {
							PALogger.log("Could not add 'ob_widget_id' parameter");
						}
					}
				}

				contentViewEvent.addBooleanKeyValueToJsonValue("external", currentArticle.isExternal());

				String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
				if (featuresNames != null) {
					JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
					if (featuresNamesJson != null) {
						contentViewEvent.addObjectKeyValueToJsonValue("features", featuresNamesJson);
					}
				}

				saveAnalyticsEvent(context.getApplicationContext(), contentViewEvent);

			}else if(articlesFeature.getType().equals("custom_feed")){
				// The custom_feed view writes the same keys as the external_content view except
				// ob_widget_id.
				contentViewEvent.setAction("custom_feed_view");

				if(currentArticle.getTitle() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("artice_title", currentArticle.getTitle());
				}
				if(currentArticle.getUrl() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("article_url", currentArticle.getUrl());
				}
				if(currentArticle.getThumbUrl() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("article_image_url", currentArticle.getThumbUrl());
				}
				if(currentArticle.getSystemSource() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("source", currentArticle.getSystemSource());
				}
				if(currentArticle.getPublisher() != null){
					contentViewEvent.addObjectKeyValueToJsonValue("publisher", currentArticle.getPublisher());
				}


				contentViewEvent.addBooleanKeyValueToJsonValue("external", currentArticle.isExternal());

				String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
				if (featuresNames != null) {
					JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
					if (featuresNamesJson != null) {
						contentViewEvent.addObjectKeyValueToJsonValue("features", featuresNamesJson);
					}
				}

				saveAnalyticsEvent(context.getApplicationContext(), contentViewEvent);
			}
			
		}
	}
	
	
	
	/**
	 * Builds and saves an action_button_view event. It matches the click version except that there
	 * is no position field.
	 */
	private static void reportActionButtonViewEvent(Context context,PANotification notification, PACampaign campaign, PAFeature feature, long openTimestamp){
		PAEvent buttonEvent = new PAEvent();
		buttonEvent.setCategory("push");
		if(notification.getUrl() != null){
			buttonEvent.addObjectKeyValueToJsonValue("main_url",notification.getUrl());
		}
		if(notification.getImageUrl() != null){
			buttonEvent.addObjectKeyValueToJsonValue("main_image_url",notification.getImageUrl());
		}
		if(notification.getText() != null){
			buttonEvent.addObjectKeyValueToJsonValue("main_text",notification.getText());
		}
		if(campaign.getCampaignId() != null){
			buttonEvent.addObjectKeyValueToJsonValue("campaign_id",campaign.getCampaignId());
		}
		if(campaign.getSelectedTemplate().getTemplateId() != null){
			buttonEvent.addObjectKeyValueToJsonValue("template_id",campaign.getSelectedTemplate().getTemplateId());
		}
		if(campaign.getNotificationId() != null){
			buttonEvent.addObjectKeyValueToJsonValue("notification_id",campaign.getNotificationId());
		}
		if(campaign.getSelectedTemplate().getLayoutId() != null){
			buttonEvent.addObjectKeyValueToJsonValue("layout_id",campaign.getSelectedTemplate().getLayoutId());
		}
		buttonEvent.addLongKeyValueToJsonValue("timestamp",openTimestamp);
		buttonEvent.setAction("action_button_view");
		try{
			// As in the click version, a missing type key or null data skips every field below,
			// leaving only the common push fields.
			buttonEvent.addObjectKeyValueToJsonValue("button_type",feature.getData().get("type"));
			// Adding all optional parameters
			if(feature.getData().has("title")) buttonEvent.addObjectKeyValueToJsonValue("title",feature.getData().get("title"));
			if(feature.getData().has("icon")) buttonEvent.addObjectKeyValueToJsonValue("icon",feature.getData().get("icon"));
			if(feature.getData().has("icon_url")) buttonEvent.addObjectKeyValueToJsonValue("icon_url",feature.getData().get("icon_url"));
			if(feature.getData().has("url")) buttonEvent.addObjectKeyValueToJsonValue("url",feature.getData().get("url"));
			if(feature.getData().has("start_date_time")) buttonEvent.addObjectKeyValueToJsonValue("start_date_time",feature.getData().get("start_date_time"));
			if(feature.getData().has("end_date_time")) buttonEvent.addObjectKeyValueToJsonValue("end_date_time",feature.getData().get("end_date_time"));
			if(feature.getData().has("description")) buttonEvent.addObjectKeyValueToJsonValue("description",feature.getData().get("description"));
			if(feature.getData().has("lat")) buttonEvent.addObjectKeyValueToJsonValue("lat",feature.getData().get("lat"));
			if(feature.getData().has("lng")) buttonEvent.addObjectKeyValueToJsonValue("lng",feature.getData().get("lng"));
			
			// adding all features
			String[] featuresNames = campaign.getSelectedTemplate().getFeaturesName();
			if (featuresNames != null) {
				JSONArray featuresNamesJson = new JSONArray(Arrays.asList(featuresNames));
				if (featuresNamesJson != null) {
					buttonEvent.addObjectKeyValueToJsonValue("features", featuresNamesJson);
				}
			}
		}catch(Exception e){
			PALogger.log("Error repoting action button event: "+e.getLocalizedMessage());
		}
		
		// The save sits after the try, so a failure while reading the button data still stores the
		// partial event.
		saveAnalyticsEvent(context.getApplicationContext(), buttonEvent);
	}
	
	
	
}
