/*
 * Builds and posts one Android notification for a push campaign, with optional custom collapsed
 * and expanded layouts described by the campaign's selected template. buildAndShow drives the
 * flow: it sets the standard builder fields, asks getSmallContentView for the collapsed layout,
 * builds the Notification, then asks getBigContentView for the expanded one. getBigContentView
 * chooses a layout resource from the template's layout id and fills its lower slots from the
 * template features, either with recommended articles or with action buttons. Every clickable area
 * gets its own PendingIntent that opens PAActivity, carrying the campaign, the notification and a
 * click type. The collapsed and expanded builders share the downloaded main image through a field,
 * and the article builders leave the articles they used in localArticles for the event reported
 * after the notification is shown.
 */
package mobi.zallefen.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import mobi.zallefen.PAActivity;
import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.external.PAOutbrainManager;
import mobi.zallefen.models.PAArticle;
import mobi.zallefen.models.PACampaign;
import mobi.zallefen.models.PAFeature;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.models.PATemplate;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.sync.PASyncManager;
import mobi.zallefen.utils.PAConfig;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PAImageUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PAStringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is meant for a single build: the four-argument constructor fills every field that
 * buildAndShow reads, and the methods then store the main image and the shown articles on the
 * instance as they run.
 */
public class PANotificationBuilder {

	/**
	 * Used for system services, resource lookups and the package name of every RemoteViews and
	 * PendingIntent built here.
	 */
	private Context context;
	/**
	 * Intent that delivered the push; its extras are copied into every click intent.
	 */
	private Intent intent;
	private PACampaign campaign;
	/**
	 * Selected template of the campaign, read once in the constructor; its settings, layout id,
	 * features and translations decide which views are built and how they are filled.
	 */
	private PATemplate template;
	/**
	 * Notification model whose title, text, image URL, sound and URL fill the views; the
	 * constructor also writes its id, which is later used to post it and to make click actions
	 * unique.
	 */
	private PANotification notification;
	/**
	 * Main image shared between the collapsed and expanded layouts, so a bitmap loaded by
	 * getSmallContentView is reused by getBigContentView instead of being downloaded again.
	 */
	private Bitmap mainNotificationImage;
	/**
	 * Read together with mainNotificationImage: a download is started only while both show no
	 * earlier result.
	 */
	private boolean didTryDownloadingMainNotificationImage;
	
	/**
	 * Articles chosen by the article feature builders, passed to the features-view event in
	 * buildAndShow; this list stays null when only action button features are built.
	 */
	private ArrayList<PAArticle> localArticles;

	/**
	 * Sets no fields, so buildAndShow cannot run on an instance made this way; it would fail on
	 * the null context and be caught, returning false.
	 */
	public PANotificationBuilder() {

	}

	/**
	 * Stores its inputs and gives the notification a random id; the campaign must be non-null
	 * because its selected template is read right away.
	 */
	public PANotificationBuilder(Context context, Intent intent, PACampaign campaign, PANotification notification) {

		this.context = context;
		this.intent = intent;
		this.campaign = campaign;
		this.template = this.campaign.getSelectedTemplate();
		this.notification = notification;

		// Generate notification id
		int notificationId = new Random().nextInt(2304) + 1;
		
		// nextInt(2304) yields 0 to 2303, so after adding one the id is between 1 and 2304; a
		// later push that draws the same id replaces this notification in the tray, because notify
		// uses it as the key.
		this.notification.setNotificationId(notificationId);
	}

	/**
	 * Returns true only when the notification was posted and the received event reported; any
	 * exception along the way is logged and turns into false, so no notification appears in that
	 * case.
	 */
	public boolean buildAndShow() {

		try {
			
			PALogger.log("Going to build the enriched notification");
			
			// Create the notification manager
			NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Create the notification builder
			Notification.Builder builder = new Notification.Builder(this.context);

			// Set default pending intent
			PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PADefaultLayoutClick, -1, null);
			// Tapping the body of the notification outside any custom click area sends the
			// "Default" click type; the position is -1, so no PAPosition extra is added.
			builder.setContentIntent(pendingIntent);

			// Set base attributes
			builder.setSmallIcon(getNotificationSmallIcon(this.context));
			// Title and text go both into the standard fields and, further on, into the custom
			// views, so the notification still reads correctly when a custom layout is not used.
			builder.setTicker(this.notification.getTitle());
			builder.setContentTitle(this.notification.getTitle());
			builder.setContentText(this.notification.getText());
			// Auto cancel removes the notification from the tray once one of its content intents
			// is fired.
			builder.setAutoCancel(true);
			builder.setWhen(System.currentTimeMillis());

			// Get configuration
			PASyncConfigurationModel configurationModel = new PASyncConfigurationModel(this.context);
			
			// Set priority
			if (PAConfig.PADeviceCapabilities.PA_NOTIFICATION_PRIORITY) {
				// The priority comes from the stored sync configuration and is applied only when
				// the device capability flag allows it.
				builder.setPriority(configurationModel.getPriority());
			}
			
			// Check if supports vibrations
			if (checkIfVibrationExistsAndGranted(this.context)) {
				// Only the vibrate default is set here; sound is given explicitly below through
				// setSound.
				builder.setDefaults(Notification.DEFAULT_VIBRATE);
			}

			// Set big text style
			if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIT_TEXT_STYLE) {
				// With the big text style, the standard expanded form shows the whole message; a
				// custom big content view set later takes its place on the built notification.
				builder.setStyle(new Notification.BigTextStyle().bigText(this.notification.getText()));
			}

			// Set sound
			builder.setSound(getNotificationSound(this.context, this.notification.getSound()));
			
			// Add small view?
			RemoteViews smallContentView = null;
			
			// The collapsed layout has to be built before the expanded one, because it may
			// download the main image and store it for getBigContentView to reuse.
			if (this.template.getSettings().isShowSmallView()) {
				smallContentView = getSmallContentView();
				if (smallContentView != null) {
					// When building the collapsed layout fails it returns null, and the builder
					// keeps its standard collapsed form.
					builder.setContent(smallContentView);
				}
			}

			// Build the notification
			Notification notif = builder.build();

			// Add big content view?
			RemoteViews bigContentView = null;
			
			// The expanded layout is set on the built Notification's bigContentView field directly
			// rather than through the builder.
			if (PAConfig.PADeviceCapabilities.PA_SUPPORT_BIG_CONTENT_VIEW) {
				bigContentView = getBigContentView();
				if (bigContentView != null) {
					notif.bigContentView = bigContentView;
				}
				else {
					// With no expanded layout there is nothing to drag open, so the hint icon
					// turned on in the collapsed layout is hidden again; RemoteViews edits made
					// after build still apply, as the same object is attached to the notification
					// and only sent on notify.
					if (this.template.getSettings().isShowDragToExpand() && smallContentView != null) {
						smallContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", this.context), View.GONE);
					}
				}
			}
			
			// Show the notification
			notificationManager.notify(this.notification.getNotificationId(), notif);
			
			// Report events
			long timeInMillis = System.currentTimeMillis();
			
			// Both events share one timestamp, taken just after the notification is posted.
			PAEventManager.reportPushReceivedEvent(this.context, this.notification, this.campaign, timeInMillis);
			if (bigContentView != null) {
				// The features-view event is reported only when an expanded layout was attached;
				// localArticles may be null here when that layout holds action buttons only.
				PAEventManager.reportPushFeaturesViewEvent(this.context, this.notification, this.campaign, this.localArticles, timeInMillis);
			}
			
			return true;

		} catch (Exception e) {

			// Catching every Exception also covers errors from the template, configuration and
			// event calls, not only from notification building.
			PALogger.log("Build and show failed: " + e.getLocalizedMessage());
		}
		
		return false;
	}

	/**
	 * Maps a template layout id to a layout resource name: both "content_with_two" and
	 * "content_with_three" use "content1", and the three-article forms show their third slot at
	 * build time. Any other id returns null, and no expanded layout is built.
	 */
	private String getLayoutXmlNameForLayoutId(String layoutId) {

		String layoutXmlName = null;
		
		if (layoutId.equals("content_with_two") || layoutId.equals("content_with_three")) {
			layoutXmlName = "content1";
		}
		else if (layoutId.equals("content_wide_image_with_two") || layoutId.equals("content_wide_image_with_three")) {
			layoutXmlName = "content2";
		}
		else if (layoutId.equals("buttons_side")) {
			layoutXmlName = "action_buttons1";
		}
		else if (layoutId.equals("buttons_bottom")) {
			layoutXmlName = "action_buttons2";
		}
		
		return layoutXmlName;
	}
	
	/**
	 * Puts additionalData in first and the fixed keys after, so PACampaign, PANotification,
	 * PAClickType and PAPosition win over any key of the same name in additionalData.
	 */
	private Bundle getIntentBundleForZalleFenActions(String clickType, int position, Bundle additionalData) {

		Bundle bundle = new Bundle();
		
		if (additionalData != null) {
			bundle.putAll(additionalData);
		}
		
		bundle.putString("PACampaign", this.campaign.toJSON().toString());
		bundle.putString("PANotification", this.notification.toJSON().toString());
		bundle.putString("PAClickType", clickType);
		
		// A position of -1 means the click has no slot, so PAPosition is left out rather than
		// stored as -1.
		if (position != -1) {
			bundle.putInt("PAPosition", position);
		}
		
		return bundle;
	}
	
	/**
	 * Makes the intent that one click area fires, opening PAActivity with the click type, the
	 * position and the serialized campaign and notification.
	 */
	private PendingIntent getPendingIntentForAction(String clickType, int position, Bundle additionalData) {

		Intent actionIntent = new Intent();
		actionIntent.setClass(this.context, PAActivity.class);
		// SINGLE_TOP with CLEAR_TOP delivers the click to a running PAActivity at the top of its
		// task instead of stacking a new copy, and NEW_TASK is needed to start an activity from a
		// non-activity context.
		actionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The action makes each PendingIntent distinct: all use request code 0 and
		// FLAG_UPDATE_CURRENT, so intents equal in action would share one PendingIntent and the
		// last one's extras would overwrite the others. For click type "Enrichment_2" and
		// notification id 57 the action is "Enrichment_2_57".
		actionIntent.setAction(clickType + "_" + this.notification.getNotificationId());

		// The extras of the intent that delivered the push are carried into every click intent,
		// with the fixed ZalleFen keys taking precedence over them.
		actionIntent.putExtras(getIntentBundleForZalleFenActions(clickType, position, this.intent.getExtras()));
		
		// Each key of additionalData is written again as a string extra; in the calls here the
		// only such key is PAArticle, which holds a JSON string.
		if (additionalData != null) {
			Set<String> keys = additionalData.keySet();
			for (String key : keys) {
				String value = additionalData.getString(key);
				actionIntent.putExtra(key, value);
			}
		}

		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// action, so a later notification that draws the same id and click type updates the
		// earlier one's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pendingIntent;
	}

	/**
	 * Builds the custom collapsed layout from the "small" layout resource; any exception while
	 * filling it returns null, and buildAndShow then keeps the standard collapsed form.
	 */
	private RemoteViews getSmallContentView() {
		
		RemoteViews smallContentView = null;
		
		try {
			
			PALogger.log("Going to add rich small view to notification");

			// Inflate resource
			smallContentView = new RemoteViews(this.context.getApplicationContext().getPackageName(), 
					PANotificationUtils.getIdentifier("small", "layout", this.context));
			
			// Set main image
			Bitmap bm = null;

			// A missing or empty image URL leaves bm null, and the image view is hidden below.
			if (this.notification.getImageUrl() != null && this.notification.getImageUrl().length() > 0) {
				// This is the first of the two layouts to load the image, so normally the download
				// happens here and the result is reused by the expanded layout.
				if (this.mainNotificationImage == null && this.didTryDownloadingMainNotificationImage == false) {
					bm = PAImageUtils.drawableFromUrl(this.context, this.notification.getImageUrl(), false, false);
				}
				else {
					bm = this.mainNotificationImage;
				}
			}

			if (bm != null) {
				
				// Only a non-null bitmap is cached, so a failed download leaves the field null for
				// the expanded layout's own check.
				this.mainNotificationImage = bm;

				PALogger.log("Adding main image to small view");

				smallContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", this.context), View.VISIBLE);
				smallContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", this.context), bm);
			}
			else {
				
				PALogger.log("No main image for this rich small view, let's hide it");

				smallContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_main_image_view", "id", this.context), View.GONE);
			}

			// Set text colors
			int color = Color.BLACK;
			// Text is fixed to black on a white background below, so the custom layout keeps the
			// same colors whatever the system notification theme.
			smallContentView.setTextColor(PANotificationUtils.getIdentifier("notification_title_text_view", "id", this.context), color);
			smallContentView.setTextColor(PANotificationUtils.getIdentifier("notification_message_text_view", "id", this.context), color);
			smallContentView.setTextColor(PANotificationUtils.getIdentifier("notification_time_text_view", "id", this.context), color);
			
			// Set background color
			int backgroundColor = Color.WHITE;
			// setInt calls the named view method by reflection when the RemoteViews is applied,
			// which is how a background color is set on a remote view.
			smallContentView.setInt(PANotificationUtils.getIdentifier("notification_small_main_layout", "id", this.context), "setBackgroundColor", backgroundColor);

			// Set application icon
			smallContentView.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_image_view", "id", this.context), getApplicationIcon(this.context));
			// The icon here is the application icon, which can differ from the small status bar
			// icon chosen by getNotificationSmallIcon.
			smallContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_title_text_view", "id", this.context), this.notification.getTitle());
			smallContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_message_text_view", "id", this.context), this.notification.getText());

			// Set time
			smallContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view", "id", this.context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());

			// Set drag to expand OR small share
			
			smallContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_small_main_layout", "id", this.context), 
					getPendingIntentForAction(PAClickType.PAMainSmallViewClick, -1, null));
			
			// At most one of the share button and the drag-to-expand hint is shown, and the share
			// button wins when both settings are on; buildAndShow may hide the hint again when no
			// expanded layout is built.
			if (this.template.getSettings().isShowSmallShareButton()) {
				
				smallContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", this.context), View.VISIBLE);
				smallContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", this.context), View.GONE);
				
				smallContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_share_image_view", "id", this.context), 
						getPendingIntentForAction(PAClickType.PASmallShareClick, -1, null));
			}
			else if (this.template.getSettings().isShowDragToExpand()) {
				
				smallContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", this.context), View.VISIBLE);
				smallContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", this.context), PAImageUtils.getDragToExpandImage());
				
				smallContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", this.context), View.GONE);
			}
			else {
				
				// Hide both
				smallContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_image_view", "id", this.context), View.GONE);
				smallContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_drag_to_expand_image_view", "id", this.context), View.GONE);
			}
		}
		catch (Exception e) {
			
			PALogger.logError("Couldn't create the small view layout");
			smallContentView = null;
		}
		
		return smallContentView;
	}
	
	/**
	 * Wraps one article in a click intent; the click type "Enrichment_" plus the slot number, such
	 * as "Enrichment_1", and the article JSON under the PAArticle key keep each slot's intent
	 * distinct.
	 */
	private PendingIntent getArticlePendingIntent(PAArticle article, int position) {
		
		Bundle additionalData = new Bundle();
		additionalData.putString("PAArticle", article.toJSON().toString());
		
		return getPendingIntentForAction(PAClickType.PAEnrichmentClick + "_" + position, position, additionalData);
	}
	
	/**
	 * Builds the expanded layout: chooses the layout resource, fills the upper part from the main
	 * image and text, then fills the lower part from the template features. Returns null when the
	 * layout id is unknown, when no main image exists and the template does not allow building
	 * without one, when a feature builder fails, or on any exception.
	 */
	private RemoteViews getBigContentView() {
		
		RemoteViews bigContentView = null;
		
		try {
			
			// Get layout xml file by the layout id key
			String layoutXmlName = getLayoutXmlNameForLayoutId(this.template.getLayoutId());
			
			if (layoutXmlName == null) {
				// An unknown layout id means no expanded layout; a null layout id throws here and
				// is caught below, giving the same null result.
				return null;
			}
			
			// Inflate resource
			bigContentView = new RemoteViews(this.context.getApplicationContext().getPackageName(), 
					PANotificationUtils.getIdentifier(layoutXmlName, "layout", this.context));
			
			// Get main image
			Bitmap bm = null;

			// Same image logic as the collapsed layout; when that layout already cached a bitmap,
			// the cached one is used here without a new download.
			if (this.notification.getImageUrl() != null && this.notification.getImageUrl().length() > 0) {
				if (this.mainNotificationImage == null && this.didTryDownloadingMainNotificationImage == false) {
					bm = PAImageUtils.drawableFromUrl(this.context, this.notification.getImageUrl(), false, false);
				}
				else {
					bm = this.mainNotificationImage;
				}
			}
			
			if (bm != null) {
				
				// The layout holds two upper sections, one with the main image and one without it,
				// and exactly one of them is hidden depending on whether a bitmap is available.
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout_no_main_image", "id", this.context), View.GONE);
				
				// Set main image
				bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_main_image_view", "id", this.context), bm);

				// Get application icon
				bigContentView.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon", "id", this.context), getApplicationIcon(this.context));
				bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_title", "id", this.context), this.notification.getTitle());
				bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle", "id", this.context), this.notification.getText());

				// Set time
				bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view", "id", this.context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());
			}
			else {
				
				// Without a main image the expanded layout is built only when the template allows
				// it; otherwise null is returned and buildAndShow keeps the standard expanded
				// form.
				if (!this.template.getSettings().isBuildWithoutMainImage()) {
					return null;
				}
				else {
					
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_upper_layout", "id", this.context), View.GONE);
					
					// Get application icon
					bigContentView.setImageViewResource(PANotificationUtils.getIdentifier("notification_icon_no_main_image", "id", this.context), getApplicationIcon(this.context));
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_title_no_main_image", "id", this.context), this.notification.getTitle());
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_subtitle_no_main_image", "id", this.context), this.notification.getText());

					// Set time
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_time_text_view_no_main_image", "id", this.context), PANotificationUtils.getCurrentTimeStringInHoursMinuteFormat());
				}
			}

			// Set share button
			if (this.template.getSettings().isShowBigShareButton()) {
				
				// The big share button fires its own "BigShare" click type, apart from the small
				// share button.
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_big_text_view", "id", this.context), View.VISIBLE);
				
				bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_share_big_text_view", "id", this.context), 
						getPendingIntentForAction(PAClickType.PABigShareClick, -1, null));
			}
			else {
				
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_share_big_text_view", "id", this.context), View.GONE);
			}

			// Features are read in template order. A content_feed, external_content or custom_feed
			// feature fills all lower slots and ends the loop at once, while action_button
			// features keep the loop going so several buttons can each fill the slot named by
			// their position.
			for (int i = 0; i < this.template.getFeatures().size(); i++) {

				PAFeature feature = this.template.getFeatures().get(i);

				if (feature.getType().equals("content_feed")) {
					bigContentView = buildFeatureContentFeed(bigContentView, feature);
					break;
				}
				else if (feature.getType().equals("external_content")) {

					// getString throws when the "type" key is missing, which is caught below and
					// drops the whole expanded layout.
					String externalContentType = feature.getData().getString("type");
					// Only the "ob_sdk" type fills the slots; for any other type the view keeps
					// what was set above and the loop still ends.
					if (externalContentType.equals("ob_sdk")) {

						String obWidgetId = feature.getData().getString("ob_widget_id");

						bigContentView = buildFeatureOutbrainSDK(bigContentView, feature, obWidgetId);

					}
					else if (externalContentType.equals("ob_api")) {

						// Not handled
					}
					else if (externalContentType.equals("taboola_api")) {

						// Not handled
					}

					break;
				}
				else if (feature.getType().equals("custom_feed")) {
					
					JSONObject data = feature.getData();
					// Each element of the "articles" array becomes a PAArticle; a missing array or
					// a non-object element throws and is caught below, dropping the expanded
					// layout.
					JSONArray articles = data.getJSONArray("articles");
					
					ArrayList<PAArticle> mArticles = new ArrayList<PAArticle>();
					for (int j = 0; j < articles.length(); j++) {
						PAArticle article = new PAArticle(articles.getJSONObject(j));
						mArticles.add(article);
					}
					
					bigContentView = buildFeatureCustomFeed(bigContentView, feature, mArticles);
					break;
				}
				else if (feature.getType().equals("action_button")) {
					
					// Action buttons are built only on top of a main image; without one the whole
					// expanded layout is dropped.
					if (bm != null) {
						bigContentView = buildFeatureActionButton(bigContentView, feature);
					}
					else {
						bigContentView = null;
						
						PALogger.logError("Cannot create an action buttons layout without a main notificatio image");
					}
					
					// A null result from an action button stops the loop, and null is returned, so
					// one failing button removes the expanded layout entirely.
					if (bigContentView == null) {
						break;
					}
				}
			}
		}
		catch (Exception e) {
			
			// The exception itself is not logged, only that building failed.
			PALogger.logError("Couldn't create the big view layout");
			bigContentView = null;
		}
		
		return bigContentView;
	}
	
	/**
	 * Fills the lower slots with recommended articles fetched through PASyncManager; returns null
	 * when fewer articles come back than the layout needs, or on any exception.
	 */
	private RemoteViews buildFeatureContentFeed(RemoteViews bigContentView, PAFeature feature) {

		try {
			
			// getBoolean throws when "recommendations_title" is missing, and that is caught below
			// and returns null.
			boolean showRecommendationsTitle = feature.getData().getBoolean("recommendations_title");
			
			if (showRecommendationsTitle) {
				
				String translatedRecommendationsTitle = this.template.getTranslation("recommendations_title");
				// With the flag on but an empty translation, the title views are left as the
				// layout defines them.
				if (!PAStringUtils.isEmptyString(translatedRecommendationsTitle)) {
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", this.context), View.VISIBLE);
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", this.context), View.VISIBLE);
				
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", this.context), translatedRecommendationsTitle);
				}
			}
			else {
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", this.context), View.GONE);
			}
			
			// Two slots by default; the two three-article layout ids ask for three. For
			// "content_wide_image_with_three", three articles are fetched and the third slot is
			// shown.
			int numberOfArticles = 2;
			
			String layoutId = this.template.getLayoutId();
			if (layoutId.equals("content_with_three") || layoutId.equals("content_wide_image_with_three")) {
				numberOfArticles = 3;
			}
			
			PASyncManager syncManager = new PASyncManager(this.context);
			ArrayList<PAArticle> articles = syncManager.fetchLocalRecommendations(this.campaign.getCampaignId(), this.template.getTemplateId(), numberOfArticles, 
					this.notification.getText(), this.notification.getUrl(), this.notification.getImageUrl(), true);
			
			// The fetched list is stored before the size check, so localArticles can hold a short
			// list even when this method returns null.
			this.localArticles = articles;
			
			// Fewer articles than slots means no expanded layout: with numberOfArticles 3 and two
			// articles returned, null is returned and no slot is filled.
			if (articles == null || articles.size() < numberOfArticles) {
				return null;
			}
			
			PAArticle article1 = articles.get(0);
			bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", this.context), article1.getTitle());
			// Each thumbnail is downloaded here while the notification is being built, so the
			// build waits for every image.
			bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", this.context), 
					PAImageUtils.drawableFromUrl(this.context, article1.getThumbUrl(), true, true));
			bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", this.context), 
					getArticlePendingIntent(article1, 1));
			
			// The play overlay is set only for articles whose media type is "video"; for other
			// articles the overlay view keeps its layout default.
			if (article1.getMediaType().equals("video")) {
				
				bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_play_image_view", "id", this.context), PAImageUtils.getPlayOverVideoImage());
			}
			
			PAArticle article2 = articles.get(1);
			bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", this.context), article2.getTitle());
			bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", this.context), 
					PAImageUtils.drawableFromUrl(this.context, article2.getThumbUrl(), true, true));
			bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", this.context), 
					getArticlePendingIntent(article2, 2));
			
			if (article2.getMediaType().equals("video")) {
				
				bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_play_image_view", "id", this.context), PAImageUtils.getPlayOverVideoImage());
			}
			
			// The third slot is shown only for the three-article layouts and hidden otherwise,
			// since both variants share one layout resource.
			if (numberOfArticles == 3) {
				
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", this.context), View.VISIBLE);
				
				PAArticle article3 = articles.get(2);
				bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", this.context), article3.getTitle());
				bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", this.context), 
						PAImageUtils.drawableFromUrl(this.context, article3.getThumbUrl(), true, true));
				bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", this.context), 
						getArticlePendingIntent(article3, 3));
				
				if (article3.getMediaType().equals("video")) {
					
					bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_play_image_view", "id", this.context), PAImageUtils.getPlayOverVideoImage());
				}
			}
			else {
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", this.context), View.GONE);
			}
		}
		catch (Exception e) {
			
			PALogger.logError("Couldn't create the big view layout for the content feed feature");
			bigContentView = null;
		}
		
		return bigContentView;
	}
	
	/**
	 * Fills the lower slots with recent recommendations from PAOutbrainManager, adds the logo with
	 * its own click type, and marks each external "ob_sdk" article with its publisher; returns
	 * null when there are too few articles or on any exception. The widgetId argument is not read
	 * in this method.
	 */
	private RemoteViews buildFeatureOutbrainSDK(RemoteViews bigContentView, PAFeature feature, String widgetId) {

		try {
			
			// Missing "recommendations_title" throws and the whole method returns null, as in the
			// other feed builders.
			boolean showRecommendationsTitle = feature.getData().getBoolean("recommendations_title");
			
			if (showRecommendationsTitle) {
				
				String translatedRecommendationsTitle = this.template.getTranslation("recommendations_title");
				if (!PAStringUtils.isEmptyString(translatedRecommendationsTitle)) {
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", this.context), View.VISIBLE);
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", this.context), View.VISIBLE);
				
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", this.context), translatedRecommendationsTitle);
				}
			}
			else {
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", this.context), View.GONE);
			}
			
			// Add outbrain logo
			bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", this.context), View.VISIBLE);
			
			bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_outbrain_logo_layout", "id", this.context), View.VISIBLE);
			bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_outbrain_logo_image_view", "id", this.context), PAImageUtils.getOutbrainLogo());
			
			// Tapping the logo fires the "OutbrainLink" click type, with no position.
			bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_outbrain_logo_layout", "id", this.context), 
					getPendingIntentForAction(PAClickType.PAOutbrainLinkClick, -1, null));
			
			int numberOfArticles = 2;
			
			String layoutId = this.template.getLayoutId();
			if (layoutId.equals("content_with_three") || layoutId.equals("content_wide_image_with_three")) {
				numberOfArticles = 3;
			}

			// The returned list is cast to ArrayList, so a list of another kind would throw here
			// and the method would return null.
			ArrayList<PAArticle> articles = (ArrayList<PAArticle>) PAOutbrainManager.getRecentOutbrainRecommendations(this.context);
			
			this.localArticles = articles;
			
			// Same rule as the other feeds: fewer articles than slots gives null, with no partial
			// layout.
			if (articles == null || articles.size() < numberOfArticles) {
				return null;
			}
			
			PAArticle article1 = articles.get(0);
			
			bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", this.context), article1.getTitle());
			bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", this.context), 
					PAImageUtils.drawableFromUrl(this.context, article1.getThumbUrl(), true, false));
			
			// Only articles that come from "ob_sdk" and are flagged external show the publisher
			// line; all others hide it and get more lines for the title.
			if (article1.getSystemSource().equals("ob_sdk") && article1.isExternal()) {
				
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_first_text_view", "id", this.context), View.VISIBLE);
				bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_first_text_view", "id", this.context), article1.getPublisher());
				
				// The "ob_ext_prefix" translation is read from the campaign's selected template,
				// the same one stored in the template field at construction.
				String promotedTranslation = this.campaign.getSelectedTemplate().getTranslation("ob_ext_prefix");
			
				// When the prefix exists it is shown and the title is cut to two lines to make
				// room; without it the title keeps the line count the layout defines.
				if (promotedTranslation != null) {
					
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_promo_first_text_view", "id", this.context), View.VISIBLE);
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_promo_first_text_view", "id", this.context), promotedTranslation);
					
					bigContentView.setInt(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", this.context), "setLines", 2);
				}
			}
			else {
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_promoted_text_first", "id", this.context), View.GONE);
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_first_text_view", "id", this.context), View.GONE);
			
				// With no source lines shown, the title gets four lines to fill the slot.
				bigContentView.setInt(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", this.context), "setLines", 4);
			}
			
			bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", this.context), 
					getArticlePendingIntent(article1, 1));

			PAArticle article2 = articles.get(1);
			
			bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", this.context), article2.getTitle());
			bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", this.context), 
					PAImageUtils.drawableFromUrl(this.context, article2.getThumbUrl(), true, false));
			
			if (article2.getSystemSource().equals("ob_sdk") && article2.isExternal()) {
				
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_second_text_view", "id", this.context), View.VISIBLE);
				bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_second_text_view", "id", this.context), article2.getPublisher());
				
				String promotedTranslation = this.campaign.getSelectedTemplate().getTranslation("ob_ext_prefix");
			
				if (promotedTranslation != null) {
					
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_promo_second_text_view", "id", this.context), View.VISIBLE);
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_promo_second_text_view", "id", this.context), promotedTranslation);
					
					bigContentView.setInt(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", this.context), "setLines", 2);
				}
			}
			else {
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_promoted_text_second", "id", this.context), View.GONE);
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_second_text_view", "id", this.context), View.GONE);
			
				bigContentView.setInt(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", this.context), "setLines", 4);
			}
			
			bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", this.context), 
					getArticlePendingIntent(article2, 2));
			
			// The third slot mirrors the first two, including the external source handling, and is
			// hidden for two-article layouts.
			if (numberOfArticles == 3) {
				
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", this.context), View.VISIBLE);
				
				PAArticle article3 = articles.get(2);
				bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", this.context), article3.getTitle());
				bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", this.context), 
						PAImageUtils.drawableFromUrl(this.context, article3.getThumbUrl(), true, false));
				
				if (article3.getSystemSource().equals("ob_sdk") && article3.isExternal()) {
					
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_third_text_view", "id", this.context), View.VISIBLE);
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_third_text_view", "id", this.context), article3.getPublisher());
					
					String promotedTranslation = this.campaign.getSelectedTemplate().getTranslation("ob_ext_prefix");
				
					if (promotedTranslation != null) {
						
						bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_promo_third_text_view", "id", this.context), View.VISIBLE);
						bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_source_promo_third_text_view", "id", this.context), promotedTranslation);
						
						bigContentView.setInt(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", this.context), "setLines", 2);
					}
				}
				else {
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_promoted_text_third", "id", this.context), View.GONE);
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_source_third_text_view", "id", this.context), View.GONE);
				
					bigContentView.setInt(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", this.context), "setLines", 4);
				}
				
				bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", this.context), 
						getArticlePendingIntent(article3, 3));
			}
			else {
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", this.context), View.GONE);
			}
		}
		catch (Exception e) {
			
			PALogger.logError("Couldn't create the big view layout for the external content feature");
			bigContentView = null;
		}
		
		return bigContentView;
	}
	
	/**
	 * Fills the lower slots from articles given in the feature data rather than fetched ones; same
	 * title, slot count and failure rules as the content feed, but with no play overlay.
	 */
	private RemoteViews buildFeatureCustomFeed(RemoteViews bigContentView, PAFeature feature, List<PAArticle> articles) {

		try {
			
			boolean showRecommendationsTitle = feature.getData().getBoolean("recommendations_title");
			
			if (showRecommendationsTitle) {
				
				String translatedRecommendationsTitle = this.template.getTranslation("recommendations_title");
				if (!PAStringUtils.isEmptyString(translatedRecommendationsTitle)) {
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", this.context), View.VISIBLE);
					bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", this.context), View.VISIBLE);
				
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_text_view", "id", this.context), translatedRecommendationsTitle);
				}
			}
			else {
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_recommendation_title_layout", "id", this.context), View.GONE);
			}
			
			int numberOfArticles = 2;
			
			String layoutId = this.template.getLayoutId();
			if (layoutId.equals("content_with_three") || layoutId.equals("content_wide_image_with_three")) {
				numberOfArticles = 3;
			}
			
			// The caller passes an ArrayList, so this cast holds for the calls here; the articles
			// are stored before the size check, as in the other feeds.
			this.localArticles = (ArrayList<PAArticle>) articles;
			
			// The article count must be at least the slot count; extra articles beyond the third
			// are never shown.
			if (this.localArticles == null || this.localArticles.size() < numberOfArticles) {
				return null;
			}
			
			PAArticle article1 = this.localArticles.get(0);
			bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", this.context), article1.getTitle());
			bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", this.context), 
					PAImageUtils.drawableFromUrl(this.context, article1.getThumbUrl(), true, true));
			bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", this.context), 
					getArticlePendingIntent(article1, 1));
			
			PAArticle article2 = this.localArticles.get(1);
			bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", this.context), article2.getTitle());
			bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", this.context), 
					PAImageUtils.drawableFromUrl(this.context, article2.getThumbUrl(), true, true));
			bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", this.context), 
					getArticlePendingIntent(article2, 2));
			
			if (numberOfArticles == 3) {
				
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", this.context), View.VISIBLE);
				
				PAArticle article3 = this.localArticles.get(2);
				bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", this.context), article3.getTitle());
				bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", this.context), 
						PAImageUtils.drawableFromUrl(this.context, article3.getThumbUrl(), true, true));
				bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", this.context), 
						getArticlePendingIntent(article3, 3));
			}
			else {
				bigContentView.setViewVisibility(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", this.context), View.GONE);
			}
		}
		catch (Exception e) {
			
			PALogger.logError("Couldn't create the big view layout for the custom content feed feature");
			bigContentView = null;
		}
		
		return bigContentView;
	}
	
	/**
	 * Fills one lower slot, chosen by the feature position, with a titled icon button. The icon is
	 * taken first from a drawable named by "icon", then from "icon_url", then from the default for
	 * the button "type"; when the chosen source yields nothing, null is returned and the expanded
	 * layout is dropped.
	 */
	private RemoteViews buildFeatureActionButton(RemoteViews bigContentView, PAFeature feature) {
		
		try {
			
			// "title" is required; getString throws when it is missing, which is caught below and
			// returns null.
			String title = feature.getData().getString("title");
			
			int icon = 0;
			Bitmap iconBitmap = null;
			
			if (feature.getData().has("icon")) {
				String iconName = feature.getData().getString("icon");
				// A name with no matching drawable resource gives 0 and falls through to the URL
				// and default icon lookups.
				icon = PAGeneralUtils.getDrawableByName(iconName, this.context);
			}
			
			if (icon == 0) {
				
				String iconUrl = null;
				if (feature.getData().has("icon_url")) {
					iconUrl = feature.getData().getString("icon_url");
				}
				
				// When "icon_url" is given but the download fails, the default icon for the type
				// is not tried.
				if (iconUrl != null) {
					iconBitmap = PAImageUtils.iconFromUrl(this.context, iconUrl);
					if (iconBitmap == null) {
						return null;
					}
				}
				else {
					
					// Check for default icon
					String buttonTypeKey = feature.getData().getString("type");
					// Without "type" getString throws and the method returns null; an unknown type
					// gives no default icon and also returns null.
					iconBitmap = getDefaultIconForType(buttonTypeKey);
					if (iconBitmap == null) {
						return null;
					}
				}
			}
			
			// The click type carries the position, such as "Enrichment_2" for position 2, so each
			// button's intent is distinct and PAActivity gets the position as PAPosition.
			PendingIntent pendingIntent = getPendingIntentForAction(PAClickType.PAEnrichmentClick + "_" + feature.getPosition(), feature.getPosition(), null);
			
			// Only positions 1 to 3 match a slot; any other position fills nothing and returns the
			// view unchanged.
			switch (feature.getPosition()) {
			
				case 1:
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_first_text_view", "id", this.context), title);
					// A drawable resource id is used when found; otherwise the downloaded or
					// default bitmap is set.
					if (icon != 0) {
						bigContentView.setImageViewResource(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", this.context), icon);
					}
					else {
						bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_first_image_view", "id", this.context), iconBitmap);
					}
					bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_first_layout", "id", this.context), pendingIntent);	
					break;
					
				case 2:
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_second_text_view", "id", this.context), title);
					if (icon != 0) {
						bigContentView.setImageViewResource(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", this.context), icon);
					}
					else {
						bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_second_image_view", "id", this.context), iconBitmap);
					}
					bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_second_layout", "id", this.context), pendingIntent);	
					break;
					
				case 3:
					bigContentView.setTextViewText(PANotificationUtils.getIdentifier("notification_bottom_third_text_view", "id", this.context), title);
					if (icon != 0) {
						bigContentView.setImageViewResource(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", this.context), icon);
					}
					else {
						bigContentView.setImageViewBitmap(PANotificationUtils.getIdentifier("notification_bottom_third_image_view", "id", this.context), iconBitmap);
					}
					bigContentView.setOnClickPendingIntent(PANotificationUtils.getIdentifier("notification_bottom_layout_third_layout", "id", this.context), pendingIntent);	
					break;
			}
		}
		catch (Exception e) {
			
			PALogger.logError("Couldn't create the big view layout for the action button feature");
			bigContentView = null;
		}
		
		return bigContentView;
	}
	
	/**
	 * Notification utils
	 */

	private static int getNotificationSmallIcon(Context context) {

		int resourceId = 0;
		
		// Checks a provider-specific drawable first, then the "ZalleFen_NotificationIcon"
		// meta-data entry, then the application icon; each later step runs only when the previous
		// lookup gave resource id 0.
		if (PAGeneralUtils.getCurrentPushProvider() == 1) {
			
			// Try to return the push provider's icon
			resourceId = context.getResources().getIdentifier("pw_notification", "drawable", context.getPackageName());
			
			if (resourceId != 0) {
				return resourceId;
			}
		}
		
		// Try to find using the meta data
		resourceId = PAGeneralUtils.getResourceFromMetaDataByKey("ZalleFen_NotificationIcon", context);
		PALogger.log("Resource id for small notification icon: " + resourceId);

		// If still can't find any, get app icon
		if (resourceId == 0) {
			resourceId = getApplicationIcon(context);
		}
		
		return resourceId;
	}
	
	/**
	 * Returns the icon resource declared for the application, used as the last fallback for the
	 * small icon and as the icon inside the custom layouts.
	 */
	private static int getApplicationIcon(Context context) {

		int resourceId = context.getApplicationInfo().icon;
		PALogger.log("Resource id for application icon: " + resourceId);

		return resourceId;
	}

	/**
	 * True only when the app or its caller holds the VIBRATE permission and the context returns a
	 * vibrator service; it does not check whether the hardware can actually vibrate.
	 */
	private static boolean checkIfVibrationExistsAndGranted(Context context) {

		boolean vibrationEnabled = false;
		
		// checkCallingOrSelfPermission also counts the app's own permissions, so a manifest
		// declaration of VIBRATE is enough here.
		int result = context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE);
		
		if (result == PackageManager.PERMISSION_GRANTED) { 
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (v != null) {
				vibrationEnabled = true;
			}
		}

		return vibrationEnabled;
	}
	
	private static Uri getNotificationSound(Context context, String rawSound) {

		if (rawSound == null || rawSound.length() == 0) {
			return Settings.System.DEFAULT_NOTIFICATION_URI;
		}

		// The name must be given without a file extension, since getIdentifier matches resource
		// names; an unknown name returns 0.
		int resourceId = context.getResources().getIdentifier(rawSound, "raw", context.getPackageName());

		if (resourceId != 0) {
			return Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId);
		}

		return Settings.System.DEFAULT_NOTIFICATION_URI;
	}
	
	/**
	 * Maps a button type key to a built-in bitmap; a type not in the list returns null, which
	 * makes the action button, and so the expanded layout, fail.
	 */
	private static Bitmap getDefaultIconForType(String type) {

		Bitmap icon = null;
		
		if (type.equals("share")) {
			icon = PAImageUtils.getActionButtonIconShare();
		}
		else if (type.equals("fb")) {
			icon = PAImageUtils.getActionButtonIconFacebook();
		}
		else if (type.equals("wa")) {
			icon = PAImageUtils.getActionButtonIconWhatsapp();
		}
		else if (type.equals("sms")) {
			icon = PAImageUtils.getActionButtonIconSms();
		}
		else if (type.equals("email")) {
			icon = PAImageUtils.getActionButtonIconEmail();
		}
		else if (type.equals("cal")) {
			icon = PAImageUtils.getActionButtonIconCalendar();
		}
		else if (type.equals("video")) {
			icon = PAImageUtils.getActionButtonIconVideo();
		}
		else if (type.equals("url")) {
			icon = PAImageUtils.getActionButtonIconUrl();
		}
		else if (type.equals("nav")) {
			icon = PAImageUtils.getActionButtonIconNavigate();
		}
		
		return icon;
	}
	
	/**
	 * Local Classes
	 */

	public static class PAClickType {
		
		public static final String PADefaultLayoutClick = "Default";
		public static final String PAMainLayoutClick = "Main";
		public static final String PAMainSmallViewClick = "SmallView";
		public static final String PASmallShareClick = "SmallShare";
		public static final String PABigShareClick = "BigShare";
		/**
		 * Combined with a slot number, as in "Enrichment_3", for both article slots and action
		 * buttons.
		 */
		public static final String PAEnrichmentClick = "Enrichment";
		public static final String PAOutbrainLinkClick = "OutbrainLink";
	}
}
