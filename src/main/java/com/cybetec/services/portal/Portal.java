/*
 * Runs a singleton client for a single portal status endpoint on the services host. Every request
 * carries device, app, push, location and user-field parameters, runs on a BackgroundQueueThread,
 * and reports back through a RequestCallback once the task completes. Status, login, user update,
 * logout, register, purchase confirmation and media upload all take this path. Successful JSON
 * answers go through updatePortalJson, which applies rights, products, user fields, SID and login
 * state and saves the JSON in Preferences; restorePortalJson reapplies it before the first status
 * request. init must run before any other instance method, because it creates the manager
 * reference, the thread, the rights and the products.
 */
package com.cybetec.services.portal;

import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.cybetec.AppMessage;
import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.TaskRunMode;
import com.cybetec.billing.Billing;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldCombo;
import com.cybetec.field.FieldComboItem;
import com.cybetec.field.FieldCommon;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.AnalyticsInfo;
import com.cybetec.model.data.Data;
import com.cybetec.network.HttpClient;
import com.cybetec.network.RequestAbstract;
import com.cybetec.network.RequestGet;
import com.cybetec.network.RequestPost;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.thread.BackgroundQueueThread;
import com.cybetec.thread.ProgressListener;
import com.cybetec.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.video.trimmer.natives.VideoTrimmer;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Portal {

	public static String UNEXPECTED_ERROR = null;
	public static String EMAIL = null;

	/**
	 * Passed to Utils.getImageBitmap as the size bound for each photo before it is compressed to
	 * JPEG at quality 75.
	 */
	public static int UPLOAD_PICTURE_SIZE = 1024;
	/**
	 * Passed as the end argument to VideoTrimmer.trim_ with a start of 0, so each uploaded video
	 * is cut to this length.
	 */
	public static int UPLOAD_VIDEO_LENGTH = 10;

	/**
	 * Receives the outcome of register, purchase confirmation and upload.
	 */
	public interface ActionListener {
		void onFinished(boolean success);
	}

	/**
	 * At most one listener is registered at a time. showAppMessage(null) is sent when a request
	 * that showed a message ends.
	 */
	public interface UpdateListener {
		void onPortalFieldsChanged();
		void onPortalUpdated(boolean success);
		void onPortalMessage(AppMessage message);
	}

	/**
	 * Analytics events that are assigned from outside this class; trackEvent skips any that are
	 * still null.
	 */
	public static AnalyticsInfo SUCCESSFUL_STARTUP;
	public static AnalyticsInfo SUCCESSFUL_STATUS;
	public static AnalyticsInfo SUCCESSFUL_LOGIN;
	public static AnalyticsInfo SUCCESSFUL_UPDATE;
	public static AnalyticsInfo SUCCESSFUL_LOGOUT;
	public static AnalyticsInfo SUCCESSFUL_REGISTER;
	public static AnalyticsInfo SUCCESSFUL_PLUGIN;
	public static AnalyticsInfo SUCCESSFUL_PURCHASE;

	/**
	 * Values sent as the "action" parameter to choose what the endpoint does.
	 */
	private static final String ACTION_CONFIRM = "confirm";
	private static final String ACTION_LOGOUT = "logout";
	private static final String ACTION_REGISTER = "register";
	private static final String ACTION_STATUS = "status";
	private static final String ACTION_UPLOAD = "upload";
	/**
	 * The %s is filled with NewManager.SERVICES_HOST by getServerUrl.
	 */
	private static final String SERVER_URL = "https://%s/gaia-portal/endpoint/status.php";
	/**
	 * Passed to HttpClient.setCredentials on every plain and upload request.
	 */
	private static final String USER = "YOUR_PORTAL_USER";
	private static final String PASSWORD = "YOUR_PORTAL_PASSWORD";

	/**
	 * Sent on every request by fillRequest and read back from the "User" JSON by updateUserFields.
	 * upload skips these fields in its own loop.
	 */
	private static final FieldName[] USER_FIELDS =
			{FieldName.USER_NAME, FieldName.PASSWORD, FieldName.EMAIL, FieldName.FIRST_NAME, FieldName.MIDDLE_NAME, FieldName.LAST_NAME,
		FieldName.BIRTHDAY, FieldName.PHONE, FieldName.LOCATION, FieldName.ADDRESS, FieldName.CITY, FieldName.STATE, FieldName.ZIP, FieldName.COUNTRY,};

	/**
	 * Cleared when a purchase confirmation is refused with 401 or 403 while a user name is set.
	 */
	private static final FieldName[] CLEAR_ON_AUTH_ERROR = {FieldName.USER_NAME, FieldName.PASSWORD};

	/**
	 * Cleared after a successful logout. Compared with USER_FIELDS it leaves out BIRTHDAY and
	 * LOCATION and adds SID and CONFIRM_PASSWORD.
	 */
	private static final FieldName[] CLEAR_ON_LOGOUT =
			{FieldName.USER_NAME, FieldName.PASSWORD, FieldName.EMAIL, FieldName.FIRST_NAME, FieldName.MIDDLE_NAME, FieldName.LAST_NAME,
		FieldName.PHONE, FieldName.ADDRESS, FieldName.CITY, FieldName.STATE, FieldName.ZIP, FieldName.COUNTRY, FieldName.SID, FieldName.CONFIRM_PASSWORD,};

	private static String getServerUrl() {
		return String.format(SERVER_URL, NewManager.SERVICES_HOST);
	}

	/**
	 * Created lazily by getInstance without locking and without calling init.
	 */
	private static Portal sInstance;

	public static Portal getInstance() {
		if (sInstance == null) {
			sInstance = new Portal();
		}
		return sInstance;
	}

	private Portal() {
	}

	private NewManager mManager;
	private BackgroundQueueThread mBGThread;
	private PortalRights mRights;
	private boolean mIsLogged;
	private String mFacebookProfileId;
	/**
	 * Both are reset to -1 whenever the social profile id changes, and fillRequest uses them only
	 * when the location service is disabled.
	 */
	private double mFacebookLatitude;
	private double mFacebookLongitude;
	private PortalProducts mProducts;
	private String mGuid;
	private UpdateListener mUpdateListener;
	/**
	 * Set to true when the first status request is sent. It decides whether updateMagazineGUID
	 * restores cached JSON or clears rights, and whether SUCCESSFUL_STARTUP is tracked.
	 */
	private boolean mWasFirstStatus;
	private int mUploadProgress;
	/**
	 * Synchronized list, also guarded by the synchronized listener methods below, because uploads
	 * run on the background thread.
	 */
	private List<ProgressListener> mUploadProgressListeners = Collections
			.synchronizedList(new ArrayList<ProgressListener>());
	/**
	 * True between onUploadStarted and onUploadFinished; upload refuses to start a second upload
	 * while it is set.
	 */
	private boolean mIsUpload;

	/**
	 * Must be called once before any request. The background thread started here carries every
	 * request until destroy.
	 */
	public void init() {
		mManager = NewManager.getInstance();
		mWasFirstStatus = false;
		mBGThread = new BackgroundQueueThread();
		mBGThread.start();
		mRights = new PortalRights();
		mProducts = new PortalProducts();
	}

	public void destroy() {
		mBGThread.dead();
	}

	public boolean isLogged() {
		return mIsLogged;
	}

	/**
	 * Acts only when the GUID really changes. Before the first status of the session, the saved
	 * portal JSON is reapplied so rights, products and the user name are available before the
	 * server answers. After that, rights from the earlier GUID are cleared instead. Both paths end
	 * with a silent status request.
	 */
	public void updateMagazineGUID(String guid) {
		if (!TextUtils.equals(mGuid, guid)) {
			mGuid = guid;

			if (!mWasFirstStatus) {
				String portalJson = Preferences.getInstance().getPortalJson();
				if (portalJson != null) {
					try {
						restorePortalJson(new JSONObject(portalJson));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				mRights.clear();
			}

			updateStatus(false, null);
		}
	}

	/**
	 * On a new profile id, the first name, last name and birthday in data are copied into the user
	 * fields, and a silent status request announces the new SocialId.
	 */
	public void updateFacebook(String fbProfileId, JSONObject data) {
		if (!TextUtils.equals(mFacebookProfileId, fbProfileId)) {
			mFacebookProfileId = fbProfileId;
			mFacebookLatitude = -1;
			mFacebookLongitude = -1;

			if (data != null) {
				updateFacebookUserFields(data);
			}

			updateStatus(false, null);
		}
	}

	/**
	 * Every request except register needs a GUID. Without one, the calling method returns without
	 * sending anything and without calling its listener.
	 */
	private boolean checkGuid() {
		if (mGuid != null) {
			return true;
		}
		return false;
	}

	/**
	 * On success, the logout fields are cleared and a user-started status request follows. That
	 * request shows its own dialog and calls the listener. On error the listener is never called.
	 */
	public void logout(final CompleteListener listener) {
		if (checkGuid()) {
			RequestAbstract request = new RequestPost(getServerUrl());
			fillRequest(request, ACTION_LOGOUT);

			mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);

			sendRequest(request, new RequestCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					mManager.closeWaitingDialog();

					trackEvent(SUCCESSFUL_LOGOUT);

					FieldManager fm = FieldManager.getInstance();
					for (FieldName name : CLEAR_ON_LOGOUT) {
						fm.getField(name).clear();
					}

					updateStatus(true, listener);
				}

				@Override
				public void onError(int code) {
					mManager.closeWaitingDialog();
					handlePortalErrorCode(code);
				}
			});
		}
	}

	/**
	 * Request kinds for the private updateStatus. They choose the analytics event, and only LOGIN
	 * lets updatePortalJson mark the user as logged in.
	 */
	private static final int LOGIN = 1;
	private static final int UPDATE_USER = 2;
	private static final int STATUS = 0;

	public void login(final CompleteListener listener) {
		updateStatus(LOGIN, true, listener);
	}

	public void updateUser(final CompleteListener listener) {
		updateStatus(UPDATE_USER, true, listener);
	}

	public void updateStatus(final boolean fromUser, final CompleteListener listener) {
		updateStatus(STATUS, fromUser, listener);
	}

	/**
	 * NEW_PASSWORD is added next to the USER_FIELDS from fillRequest, so a password change travels
	 * inside a status request. mWasFirstStatus is set at send time, so a second call made before
	 * the first answer is not counted as the first.
	 */
	private void updateStatus(final int type, final boolean fromUser, final CompleteListener listener) {
		if (checkGuid()) {
			RequestAbstract request = new RequestPost(getServerUrl());
			fillRequest(request, ACTION_STATUS);
			addUserFieldsToRequest(request, new FieldName[]{FieldName.NEW_PASSWORD});

			if (fromUser) {
				mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
				showAppMessage(AppMessage.PORTAL_START);
			}

			final boolean isFirstStatus = !mWasFirstStatus;
			mWasFirstStatus = true;

			sendRequest(request, new RequestCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					if (fromUser) {
						mManager.closeWaitingDialog();
						showAppMessage(null);
					}

					// The first status of a session tracks SUCCESSFUL_STARTUP even when it is a
					// login or user update.
					if (isFirstStatus) {
						trackEvent(SUCCESSFUL_STARTUP);
					}
					else if (type == STATUS) {
						trackEvent(SUCCESSFUL_STATUS);
					}
					else if (type == LOGIN) {
						trackEvent(SUCCESSFUL_LOGIN);
					}
					else {
						trackEvent(SUCCESSFUL_UPDATE);
					}

					FieldCommon fPassword = FieldManager.getInstance().getCommonField(FieldName.PASSWORD);
					FieldCommon fNewPassword = FieldManager.getInstance().getCommonField(FieldName.NEW_PASSWORD);

					// Once the server accepts the request, the pending new password becomes
					// PASSWORD and later requests send it.
					String newPassword = fNewPassword.getString();
					if (newPassword != null && newPassword.length() > 0) {
						fPassword.setValue(newPassword);
						fNewPassword.clear();
					}

					// Status and update answers pass false here, so they can keep or clear
					// mIsLogged but never set it.
					boolean updated = updatePortalJson(json, type == LOGIN);

					// A silent status notifies the listener only when rights or login state
					// changed.
					if (fromUser || updated) {
						onPortalUpdated(true);
					}

					if (listener != null) {
						listener.complete();
					}
				}

				@Override
				public void onError(int code) {
					if (fromUser) {
						mManager.closeWaitingDialog();
						showAppMessage(null);
					}

					// A pending new password is dropped on any failure, even a silent one, so it
					// is not resent on the next request.
					FieldCommon fNewPassword = FieldManager.getInstance().getCommonField(FieldName.NEW_PASSWORD);
					String newPassword = fNewPassword.getString();
					if (newPassword != null && newPassword.length() > 0) {
						fNewPassword.clear();
						onFieldsChanged();
					}

					// Silent failures leave the credentials and the screen alone. User-started
					// ones clear the credentials and show a message chosen from the code.
					if (fromUser) {
						onErrorResponse();
						handlePortalErrorCode(code);
					}
				}
			});
		}
	}

	/**
	 * Sent without the GUID check. true is passed to updatePortalJson, so an answer that arrives
	 * while a user name is set marks the user as logged in.
	 */
	public void register(final ActionListener listener) {
		RequestAbstract request = new RequestPost(getServerUrl());
		fillRequest(request, ACTION_REGISTER);

		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
		showAppMessage(AppMessage.PORTAL_START);

		sendRequest(request, new RequestCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				mManager.closeWaitingDialog();
				showAppMessage(null);

				trackEvent(SUCCESSFUL_REGISTER);

				updatePortalJson(json, true);

				if (listener != null) {
					listener.onFinished(true);
				}
			}

			@Override
			public void onError(int code) {
				mManager.closeWaitingDialog();
				showAppMessage(null);
				onErrorResponse();
				handlePortalErrorCode(code);
				if (listener != null) {
					listener.onFinished(false);
				}
			}
		});
	}

	/**
	 * Nothing happens when the SKU has no product or the product has no store id. The store id is
	 * lowercased for Billing. The listener is reached only through confirm, so a failed store
	 * purchase only shows an alert.
	 */
	public void purchaseProduct(String productSku, final ActionListener listener) {
		final PortalProducts.Product product = mProducts.getProduct(productSku);
		if (product != null && !TextUtils.isEmpty(product.googleId)) {
			Billing.getInstance().purchaseProduct(product.googleId.toLowerCase(), new Billing.PurchaseListener() {
				@Override
				public void onProductPurchased(Purchase purchase) {
					confirm(purchase, product.consumable, listener);
				}

				@Override
				public void onPurchaseFailed(String message) {
					mManager.getTemplateUIContainer().showAlert(null, message);
				}
			});
		}
	}

	/**
	 * Sends the purchase JSON and its signature to the server. A consumable purchase is consumed
	 * only after the server accepts the receipt.
	 */
	private void confirm(final Purchase purchase, final boolean consume, final ActionListener listener) {
		RequestAbstract request = new RequestPost(getServerUrl());
		fillRequest(request, ACTION_CONFIRM);

		request.addParam("Receipt", purchase.getOriginalJson());
		request.addParam("ReceiptPWD", purchase.getSignature());

		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
		showAppMessage(AppMessage.PORTAL_START);

		sendRequest(request, new RequestCallback() {
			@Override
			public void onSuccess(JSONObject json) {
				mManager.closeWaitingDialog();
				showAppMessage(null);

				trackEvent(SUCCESSFUL_PURCHASE);

				updatePortalJson(json, false);

				if (consume) {
					Billing.getInstance().consumePurchase(purchase);
				}

				if (listener != null) {
					listener.onFinished(true);
				}
			}

			@Override
			public void onError(int code) {
				mManager.closeWaitingDialog();
				showAppMessage(null);

				// Clearing USER_NAME makes this condition false on the retry, so there is at most
				// one retry. For example, a 401 with user "a" clears the credentials and resends;
				// a second 401 then finds no user name and shows PORTAL_PASSWORD.
				if ((code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
						&& !TextUtils.isEmpty(FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString())) {
					// Drop the stored credentials and retry the confirmation without them
					FieldManager fm = FieldManager.getInstance();
					for (FieldName name : CLEAR_ON_AUTH_ERROR) {
						fm.getField(name).clear();
					}
					onFieldsChanged();

					confirm(purchase, consume, listener);
				}
				else {
					handlePortalErrorCode(code);
				}

				if (listener != null) {
					listener.onFinished(false);
				}
			}
		});
	}

	/**
	 * Needs a GUID and no upload already running. The POST reuses the URL of a GET request filled
	 * by fillRequest; only the email, the non-user fields and the media parts are added to the
	 * POST itself.
	 */
	public void upload(final String email, final List<FieldBase> fields, final ActionListener listener) {
		if (checkGuid() && !mIsUpload) {
			onUploadStarted();

			LogSystem.d(LogSystem.Tag.PORTAL, "upload: start");

			RequestAbstract request2 = new RequestGet(getServerUrl());
			this.fillRequest(request2, ACTION_UPLOAD);

			final RequestAbstract request = new RequestPost(request2.getURL());

			if (email != null) {
				request.addParam("StaticText", email);
			}

			for (FieldBase field : fields) {
				boolean fillOnUpdate = false;
				for (FieldName name : USER_FIELDS) {
					if (field.is(name)) {
						fillOnUpdate = true;
						break;
					}
				}

				if (fillOnUpdate) {
					continue;
				}

				addUserFieldToRequest(request, field);
			}

			List<Pair<String, String>> images = new ArrayList<Pair<String, String>>();
			Uri[] photos = FieldManager.getInstance().getPhotos();

			// Keys use the 1-based slot index, and empty slots are skipped. For example, photos
			// {null, uri} produce a single key ending in "2". Content URIs are resolved to a file
			// path, and a photo whose path cannot be found is left out.
			for (int i = 0; i < photos.length; i++) {
				Uri photo = photos[i];
				if (photo != null) {
					String key = FieldName.PHOTO.name + String.valueOf(i + 1);

					String photoPath = null;
					if (photo.getScheme().equals("content")) {
						photoPath = Utils.convertMediaUriToPath(mManager.getContext(), photo);
					}
					else {
						photoPath = photo.getPath();
					}
					if (photoPath != null) {
						images.add(new Pair<String, String>(key, photoPath));
					}

					LogSystem.d(LogSystem.Tag.PORTAL, "upload: add photo " + photoPath);
				}
			}

			List<Pair<String, String>> videos = new ArrayList<Pair<String, String>>();
			Uri[] videosUri = FieldManager.getInstance().getVideos();

			// Built the same way as photos, with VIDEO keys.
			for (int i = 0; i < videosUri.length; i++) {
				Uri video = videosUri[i];
				if (video != null) {
					String key = FieldName.VIDEO.name + String.valueOf(i + 1);

					String videoPath = null;
					if (video.getScheme().equals("content")) {
						videoPath = Utils.convertMediaUriToPath(mManager.getContext(), video);
					}
					else {
						videoPath = video.getPath();
					}
					if (videoPath != null) {
						videos.add(new Pair<String, String>(key, videoPath));
					}
				}
			}

			showAppMessage(AppMessage.UPLOAD_START);

			// Both outcomes clear the upload state first, so progress listeners get finished()
			// before the result reaches the listener.
			sendUploadRequest(request, images, videos, new RequestCallback() {
				@Override
				public void onSuccess(JSONObject json) {
					onUploadFinished();

					showAppMessage(AppMessage.UPLOAD_DONE);

					if (listener != null) {
						listener.onFinished(true);
					}
				}

				@Override
				public void onError(int code) {
					onUploadFinished();

					handlePortalErrorCode(code);

					if (listener != null) {
						listener.onFinished(false);
					}
				}
			});
		}
	}

	/**
	 * A code of -1 means no response code was read. It falls through with every other unmapped
	 * code to PORTAL_CONNECTION; 409 maps to the device count message and 412 to the user-exists
	 * message.
	 */
	private void handlePortalErrorCode(int code) {
		AppMessage message;
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
			message = AppMessage.PORTAL_PASSWORD;
		}
		else if (code == 409) {
			message = AppMessage.PORTAL_DEVICE_COUNT;
		}
		else if (code == 412) {
			message = AppMessage.PORTAL_USER_EXISTS;
		}
		else {
			message = AppMessage.PORTAL_CONNECTION;
		}
		showAppMessage(message);
	}

	/**
	 * Clears the typed credentials after a failed user-started request and tells the listener the
	 * fields changed.
	 */
	private void onErrorResponse() {
		FieldManager.getInstance().getCommonField(FieldName.USER_NAME).clear();
		FieldManager.getInstance().getCommonField(FieldName.PASSWORD).clear();
		FieldManager.getInstance().getCommonField(FieldName.CONFIRM_PASSWORD).clear();

		onFieldsChanged();
	}

	/**
	 * Adds the parameters shared by every request. The push token and social id are sent only when
	 * known. Coordinates come from the location service when it is enabled, otherwise from the
	 * social profile. They are sent only when both are non-zero, so latitude 0 with longitude 10
	 * sends no location at all.
	 */
	private void fillRequest(RequestAbstract request, String action) {
		request.addParam("action", action);
		request.addParam("GUID", mGuid);
		request.addParam("AppVersion", Utils.getAppVersion(mManager.getContext()));
		request.addParam("Language", Utils.getLanguage());
		request.addParam("DeviceId", Utils.sDeviceId);
		request.addParam("DeviceModel", Utils.getDeviceName());
		request.addParam("DeviceOS", "Android " + Utils.getDeviceOS());
		request.addParam("Platform", 2);

		String pushToken = Preferences.getInstance().getPushToken();
		if (pushToken != null) {
			request.addParam("PushToken", pushToken);
		}

		if (mFacebookProfileId != null) {
			request.addParam("SocialType", 0);
			request.addParam("SocialId", mFacebookProfileId);
		}

		addUserFieldsToRequest(request, USER_FIELDS);

		double latitude = 0;
		double longitude = 0;
		if (mManager.getLocationService().isEnabled()) {
			Location location = mManager.getLocationService().getCurrentLocation();
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
		}
		else if (mFacebookProfileId != null) {
			latitude = mFacebookLatitude;
			longitude = mFacebookLongitude;
		}
		if (latitude != 0 && longitude != 0) {
			request.addParam("Latitude", String.valueOf(latitude));
			request.addParam("Longitude", String.valueOf(longitude));
		}
	}

	/**
	 * Names for which FieldManager returns no field are skipped.
	 */
	private void addUserFieldsToRequest(RequestAbstract request, FieldName[] names) {
		FieldManager fm = FieldManager.getInstance();

		for (FieldName name : names) {
			FieldBase field = fm.getField(name);
			if (field != null) {
				addUserFieldToRequest(request, field);
			}
		}
	}

	/**
	 * Text fields send their string and combos send the selected item's code. Null or empty values
	 * are left out, and the parameter name is the field's displayName.
	 */
	private void addUserFieldToRequest(RequestAbstract request, FieldBase field) {
		String value = null;
		if (field instanceof FieldCommon) {
			value = ((FieldCommon)field).getString();
		}
		else if (field instanceof FieldCombo) {
			FieldComboItem item = ((FieldCombo)field).getValue();
			if (item != null) {
				value = item.code;
			}
		}

		if (value != null && value.length() > 0) {
			request.addParam(field.displayName, value);
		}
	}

	/**
	 * The one-element arrays carry the response code and the JSON from the background Runnable to
	 * the CompleteListener. code stays -1 if an exception happens before the response code is
	 * read.
	 */
	private void sendRequest(final RequestAbstract request, final RequestCallback callback) {
		final int[] code = {-1};
		final JSONObject[] result = new JSONObject[1];

	    mBGThread.performTask(
	    		new Runnable() {
					@Override
					public void run() {
						try{
							LogSystem.d(LogSystem.Tag.PORTAL, "Portal " + request);

							HttpClient client = new HttpClient();
							client.setCredentials(USER, PASSWORD);
							HttpURLConnection connection = client.execute(request);
							code[0] = connection.getResponseCode();
							// For error codes, HttpURLConnection.getInputStream throws. The code
							// is already stored by then, so onError receives the real HTTP code.
							String response = HttpClient.getStringFromInputStream(connection.getInputStream());

							if(code[0] == HttpURLConnection.HTTP_OK){
								LogSystem.d(LogSystem.Tag.PORTAL, "Portal response ("
										+ code[0] + "):" + response);
								// Keep only the JSON object part of the response body
								response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
								// A 200 body with no braces makes substring throw. result stays
								// null and onError(200) is called, which shows PORTAL_CONNECTION.
								result[0] = new JSONObject(response);
							}

							client.destroy();
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
	    		},
	    		new CompleteListener() {
					@Override
					public void complete() {
						// Success needs both a 200 and a parsed JSON object.
						if(code[0] == HttpURLConnection.HTTP_OK && result[0] != null){
							callback.onSuccess(result[0]);
						} else {
							callback.onError(code[0]);
						}
					}
				}
	    	);
	}

	/**
	 * Photo and video failures are logged per item, and that item is left out while the rest are
	 * still sent. Only the response code is read, so onSuccess gets null.
	 */
	private void sendUploadRequest(final RequestAbstract request,
			final List<Pair<String, String>> images, final List<Pair<String, String>> videos, final RequestCallback callback) {
		final int[] code = {-1};

		mBGThread.performTask(
	    		new Runnable() {
					@Override
					public void run() {
						try {
							List<File> files = new ArrayList<File>();

							HttpClient client = new HttpClient();
							client.setCredentials(USER, PASSWORD);

							LogSystem.d(LogSystem.Tag.PORTAL, "Portal " + request);

							List<HttpClient.Part> parts = new ArrayList<HttpClient.Part>();

							if (images != null) {
								for (Pair<String, String> image : images) {
									try {
										Bitmap bm = Utils.getImageBitmap(image.second, UPLOAD_PICTURE_SIZE);
										if (bm != null) {
											ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
											bm.compress(Bitmap.CompressFormat.JPEG, 75, baos);
											byte[] data = baos.toByteArray();

											LogSystem.d(LogSystem.Tag.PORTAL, "Portal: create image bitmap "
													+ bm.getWidth() + "x" + bm.getHeight() + ", " + data.length
													+ " bytes");

											parts.add(new HttpClient.ImagePart(data, image.first));

											baos.close();
											bm.recycle();
										}
										else {
											LogSystem.e(LogSystem.Tag.PORTAL, "Portal: can't create image bitmap");
										}
									} catch (Exception e) {
										e.printStackTrace();
										LogSystem.e(LogSystem.Tag.PORTAL, "Portal: can't create image bitmap");
									}
									catch (OutOfMemoryError e) {
										e.printStackTrace();
										LogSystem.e(LogSystem.Tag.PORTAL, "Portal: can't create image bitmap");
									}
								}
							}

							if (videos != null) {
								for (Pair<String, String> video : videos) {
									File trimFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				                            + "/.temp/", "trim_" + "video.mp4");
									// mkdirs also creates the file path itself as an empty
									// directory. The exists/delete step removes it so
									// createNewFile can make a regular file.
									trimFile.mkdirs();
			                        if (trimFile.exists()) {
			                            trimFile.delete();
			                        }
			                        trimFile.createNewFile();

									try {
										VideoTrimmer trimmer = new VideoTrimmer();
										int trimResult = trimmer.trim_(video.second, trimFile.toString(), 0, UPLOAD_VIDEO_LENGTH);

										// Only a trim result of 0 adds the video. Each video
										// reuses the same temp path, so its bytes are read before
										// the next loop iteration overwrites the file.
										if (trimResult == 0) {
											byte[] data = FileUtils.readFileToByteArray(trimFile);
											parts.add(new HttpClient.VideoPart(data, video.first));
										}
									} catch (Exception e) {
										LogSystem.e(LogSystem.Tag.PORTAL, "Portal: can't create video preview");
										e.printStackTrace();
									}
									catch (OutOfMemoryError e) {
										LogSystem.e(LogSystem.Tag.PORTAL, "Portal: can't create video preview");
										e.printStackTrace();
									}

									// The temp file is queued for deletion even when trimming
									// failed; deletion happens after the request is executed.
									files.add(trimFile);
								}
							}

							HttpURLConnection connection = client.execute(request, parts);

							code[0] = connection.getResponseCode();

							for (File file : files) {
								if (file.exists()) {
									file.delete();
								}
							}

							client.destroy();
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
	    		},
	    		new CompleteListener() {
					@Override
					public void complete() {
						if (code[0] == HttpURLConnection.HTTP_OK) {
							callback.onSuccess(null);
						} else {
							callback.onError(code[0]);
						}
					}
				}
	    	);
	}

	/**
	 * Returns true only when the rights or the login state changed. Products, user fields and SID
	 * are applied without affecting the result. A null json is treated as no session: rights get
	 * null, SID is cleared and a logged-in user is logged out.
	 */
	private boolean updatePortalJson(JSONObject json, boolean userAuthorized) {
		LogSystem.d(LogSystem.Tag.PORTAL, "setPortalJson: " + json);

		boolean isDirty = false;

		JSONArray rights = json != null ? json.optJSONArray("Rights") : null;
		if (mRights.setRights(rights)) {
			isDirty = true;
		}

		JSONObject jsonUser = json != null ? json.optJSONObject("User") : null;
		if (jsonUser != null) {
			// ignoreNull is false, so empty strings from the server overwrite the local fields.
			updateUserFields(jsonUser, false);
		}

		JSONArray products = json != null ? json.optJSONArray("Products") : null;
		mProducts.setProducts(products);

		String sid = null;
		if (json != null) {
			JSONObject customData = json.optJSONObject("CustomData");
			if(customData!=null)
			{
				// optString returns "" when CustomData has no SID, so SID becomes empty rather
				// than null in that case.
				sid = customData.optString("SID");
			}
		}
		FieldManager.getInstance().getCommonField(FieldName.SID).setValue(sid);

		String username = FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString();
		// Logged in requires a JSON, a non-empty user name and userAuthorized. With json present
		// and a user name set, a non-login answer leaves mIsLogged unchanged. A missing json or an
		// empty user name logs out a logged-in user and clears the saved user name.
		if(json != null && !TextUtils.isEmpty(username)){
			if(userAuthorized && !mIsLogged){
				mIsLogged = true;
				isDirty = true;
				Preferences.getInstance().setPortalUser(username);
				// only the user name is kept here; a password kept by an earlier version is removed
				Preferences.getInstance().setPortalPassword(null);
			}
		}
		else if(mIsLogged){
			mIsLogged = false;
			isDirty = true;
			Preferences.getInstance().setPortalUser(null);
			Preferences.getInstance().setPortalPassword(null);
		}

		if (json != null) {
			Preferences.getInstance().setPortalJson(json.toString());
		}
		else {
			Preferences.getInstance().removePortalJson();
		}

		// The cache of this external data manager is cleared after every update.
		BaseDataManager manager = ExternalManagers.get(ExternalManagers.CHARLTON, false);
		if (manager != null) {
			manager.clearCache();
		}

		return isDirty;
	}

	/**
	 * Reapplies saved JSON like updatePortalJson, but without dirty tracking, saving or cache
	 * clearing. Empty stored values do not overwrite fields. Login state is set from the saved
	 * user name only and is never cleared here.
	 */
	private void restorePortalJson(JSONObject json) {
		LogSystem.d(LogSystem.Tag.PORTAL, "restorePortalJson: " + json);

		JSONArray rights = json.optJSONArray("Rights");
		mRights.setRights(rights);

		JSONObject jsonUser = json.optJSONObject("User");
		if (jsonUser != null) {
			updateUserFields(jsonUser, true);
		}

		JSONArray products = json.optJSONArray("Products");
		mProducts.setProducts(products);

		String sid = null;
		JSONObject customData = json.optJSONObject("CustomData");
		if(customData!=null)
		{
			sid = customData.optString("SID");
		}
		FieldManager.getInstance().getCommonField(FieldName.SID).setValue(sid);

		String savedUsername = Preferences.getInstance().getPortalUser();
		if (!TextUtils.isEmpty(savedUsername)) {
			FieldManager.getInstance().getCommonField(FieldName.USER_NAME).setValue(savedUsername);
			mIsLogged = true;
		}
	}

	/**
	 * These notification helpers do nothing while no UpdateListener is registered.
	 */
	private void onPortalUpdated(boolean success) {
		if (mUpdateListener != null) {
			mUpdateListener.onPortalUpdated(success);
		}
	}

	private void showAppMessage(AppMessage message) {
		if (mUpdateListener != null) {
			mUpdateListener.onPortalMessage(message);
		}
	}

	private void onFieldsChanged() {
		if (mUpdateListener != null) {
			mUpdateListener.onPortalFieldsChanged();
		}
	}

	/**
	 * The rights and secured-data queries below all delegate to the PortalRights built in init.
	 */
	public void updateSecuredData(PortalRights.SecuredItem[] secureItems) {
		mRights.updateSecuredData(secureItems);
	}

	public boolean hasSecuredData() {
		return mRights.hasSecuredData();
	}

	public boolean isDataSecured(int tag, Data data) {
		return mRights.isDataSecured(tag, data);
	}

	public boolean isDataSecured(PortalRights.SecuredItem data) {
		return mRights.isDataSecured(data);
	}

	/**
	 * Replaces any listener that was registered before. Removal only clears it when the same
	 * instance is passed.
	 */
	public void setUpdateListener(UpdateListener listener) {
		mUpdateListener = listener;
	}

	public void removeUpdateListener(UpdateListener listener) {
		if (mUpdateListener == listener) {
			mUpdateListener = null;
		}
	}

	private void updateFacebookUserFields(JSONObject userJson) {
		List<Pair<FieldName, String>> values = new ArrayList<Pair<FieldName,String>>();

		// optString returns "" for a missing key, so all three pairs are added. A missing key
		// therefore writes an empty value to a text field.
		String value = userJson.optString("first_name");
		if (value != null) {
			values.add(new Pair<FieldName, String>(FieldName.FIRST_NAME, value));
		}

		value = userJson.optString("last_name");
		if (value != null) {
			values.add(new Pair<FieldName, String>(FieldName.LAST_NAME, value));
		}

		value = userJson.optString("birthday");
		if (value != null) {
			values.add(new Pair<FieldName, String>(FieldName.BIRTHDAY, value));
		}

		updateFields(values);
	}

	private void updateUserFields(JSONObject userJson, boolean ignoreNull) {
		// A missing SubscriberID sets the field to null, because null is given as the default.
		FieldManager.getInstance().setFieldValue(FieldName.SUBSCRIBER_ID, userJson.optString("SubscriberID", null));

		List<Pair<FieldName, String>> values = new ArrayList<Pair<FieldName,String>>();
		for (FieldName name : USER_FIELDS) {
			String value = null;
			if (userJson.has(name.name)) {
				try {
					value = userJson.getString(name.name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// With ignoreNull true only non-empty values are applied; with false, an empty "City"
			// also clears the local city.
			if (value != null && (value.length() > 0 || !ignoreNull)) {
				values.add(new Pair<FieldName, String>(name, value));
			}
		}

		updateFields(values);
	}

	/**
	 * Text fields are set only when the value differs, and combos are set by code only for
	 * non-empty values. Other field kinds are ignored. onFieldsChanged fires once per call, even
	 * if nothing changed.
	 */
	private void updateFields(List<Pair<FieldName, String>> newValues) {
		FieldManager fm = FieldManager.getInstance();

		for (Pair<FieldName, String> pair : newValues) {
			FieldName name = pair.first;
			String value = pair.second;

			FieldBase field = fm.getField(name);
			if (field instanceof FieldCommon) {
				FieldCommon fc = (FieldCommon)field;
				String oldValue = fc.getString();
				if (!TextUtils.equals(oldValue, value)) {
					fc.setValue(value);
				}
			}
			else if (field instanceof FieldCombo) {
				if (value.length() > 0) {
					FieldCombo fc = (FieldCombo)field;
					fc.setValueByCode(value);
				}
			}
		}

		onFieldsChanged();
	}

	public boolean isEditionOpened(String name) {
		return mRights.isEditionOpened(name);
	}

	public String getProductPrice(String id) {
		PortalProducts.Product product = mProducts.getProduct(id);
		// Returns null when the id is unknown or the product has no store id; otherwise Billing is
		// asked for the price of the lowercased store id.
		return product != null && !TextUtils.isEmpty(product.googleId)?Billing.getInstance().getPrice(product.googleId.toLowerCase()):null;
	}

	public String getSku(String productName) {
		return mProducts.getSku(productName);
	}

	/**
	 * Synchronized with the upload state methods, so a listener added during an upload gets the
	 * current progress at once and cannot miss the finish.
	 */
	public synchronized void addProgressListener(ProgressListener listener) {
		mUploadProgressListeners.add(listener);
		if (mIsUpload) {
			listener.progress(mUploadProgress);
		}
	}

	public synchronized void removeProgressListener(ProgressListener listener) {
		mUploadProgressListeners.remove(listener);
	}

	public boolean isUploadInProgress() {
		return mIsUpload;
	}

	/**
	 * Resets progress to 0 and sends started() and progress(0) to every listener.
	 */
	private synchronized void onUploadStarted() {
		mIsUpload = true;
		mUploadProgress = 0;
		for (ProgressListener listener : mUploadProgressListeners) {
			listener.started();
			listener.progress(mUploadProgress);
		}
	}

	private synchronized void onUploadFinished() {
		mIsUpload = false;
		for (ProgressListener listener : mUploadProgressListeners) {
			listener.finished();
		}
	}

	@SuppressWarnings("unused")
	private synchronized void onUploadProgressChanged(int progress) {
		LogSystem.d("upload progress " + progress);

		// Listeners are called only when the value actually changes.
		if (mUploadProgress != progress) {
			mUploadProgress = progress;
			for (ProgressListener listener : mUploadProgressListeners) {
				listener.progress(mUploadProgress);
			}
		}
	}

	/**
	 * Null events are skipped; the rest are passed to the manager with null extras.
	 */
	public void trackEvent(AnalyticsInfo info) {
		if (info != null) {
			mManager.trackEvent(info, null, null);
		}
	}

	/**
	 * onError gets the HTTP code, or -1 when no response code was read. onSuccess gets the parsed
	 * JSON, or null for uploads.
	 */
	public interface RequestCallback {
		void onSuccess(JSONObject json);
		void onError(int code);
	}
}
