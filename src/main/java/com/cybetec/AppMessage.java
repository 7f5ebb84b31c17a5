/*
 * Catalogue of fixed user-facing messages and UI labels, each a type code plus an id whose text
 * comes from the loaded edition content. The private constructor limits the set to the static
 * constants declared here. getDisplayText resolves the id to an article through EditionModel and
 * reads one tag value of its Data. It keeps the first text found on the instance, so later calls
 * return it without touching the model.
 */
package com.cybetec;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;

public class AppMessage {
	/**
	 * These are the kind codes held in type, and every constant below uses one of these four.
	 */
	public static final int TYPE_OK = 0;
	public static final int TYPE_FLASH = 1;
	public static final int TYPE_CONFIRMATION = 2;
	public static final int TYPE_STRING = 3;
	
	/**
	 * getDisplayText matches each msgId as a base id, so the text appears only if the edition
	 * content has an article for it. Two constants sharing an id would resolve to the same text.
	 */
	public static final AppMessage DOWNLOAD_FAILED = new AppMessage(TYPE_OK, "!M1001");
	public static final AppMessage DOWNLOAD_COLLECTION = new AppMessage(TYPE_OK, "!M1002");
	public static final AppMessage DOWNLOAD_ZIP = new AppMessage(TYPE_OK, "!M1003");
	public static final AppMessage SOCIAL_EMAIL = new AppMessage(TYPE_OK, "!M1004");
	public static final AppMessage SOCIAL_TWEET = new AppMessage(TYPE_OK, "!M1005");
	public static final AppMessage SOCIAL_SHARE = new AppMessage(TYPE_OK, "!M1006");
	public static final AppMessage CART_UNAVAILABLE = new AppMessage(TYPE_OK, "!M1007");
	public static final AppMessage CART_FILL = new AppMessage(TYPE_OK, "!M1008");
	public static final AppMessage CART_CLEAR = new AppMessage(TYPE_CONFIRMATION, "!M1009");
	public static final AppMessage SEARCH_START = new AppMessage(TYPE_FLASH, "!M1010");
	public static final AppMessage SEARCH_FINISH = new AppMessage(TYPE_FLASH, "!M1011");
	public static final AppMessage SEARCH_EMPTY = new AppMessage(TYPE_FLASH, "!M1012");
	public static final AppMessage UPLOAD_START = new AppMessage(TYPE_FLASH, "!M1013");
	public static final AppMessage UPLOAD_DONE = new AppMessage(TYPE_FLASH, "!M1014");
	public static final AppMessage UPLOAD_FAILED = new AppMessage(TYPE_OK, "!M1015");
	public static final AppMessage PHOTO_CLEAR = new AppMessage(TYPE_CONFIRMATION, "!M1016");
	public static final AppMessage PHOTO_ERROR = new AppMessage(TYPE_OK, "!M1017");
	public static final AppMessage SOCIAL_WHATSAPP = new AppMessage(TYPE_OK, "!M1018");
	public static final AppMessage VERSION_OLD = new AppMessage(TYPE_OK, "!M1019");
	public static final AppMessage PORTAL_MISMATCH = new AppMessage(TYPE_OK, "!M1020");
	public static final AppMessage PORTAL_START = new AppMessage(TYPE_FLASH, "!M1021");
	public static final AppMessage PORTAL_FINISH = new AppMessage(TYPE_FLASH, "!M1022");
	public static final AppMessage PORTAL_CONNECTION = new AppMessage(TYPE_OK, "!M1023");
	public static final AppMessage PORTAL_PASSWORD = new AppMessage(TYPE_OK, "!M1024");
	public static final AppMessage SEARCH_MISSING = new AppMessage(TYPE_OK, "!M1025");
	public static final AppMessage NOTIFICATION_OFF = new AppMessage(TYPE_FLASH, "!M1026");
	public static final AppMessage NOTIFICATION_ON = new AppMessage(TYPE_FLASH, "!M1027");
	public static final AppMessage RESTORE_START = new AppMessage(TYPE_FLASH, "!M1028");
	public static final AppMessage RESTORE_DONE = new AppMessage(TYPE_FLASH, "!M1029");
	public static final AppMessage RESTORE_ERROR = new AppMessage(TYPE_OK, "!M1030");
	public static final AppMessage PURCHASE_START = new AppMessage(TYPE_FLASH, "!M1031");
	public static final AppMessage PURCHASE_DONE = new AppMessage(TYPE_FLASH, "!M1032");
	public static final AppMessage PURCHASE_ERROR = new AppMessage(TYPE_OK, "!M1033");
	public static final AppMessage FAVORITES_ADDED = new AppMessage(TYPE_FLASH, "!M1034");
	public static final AppMessage FAVORITES_REMOVED = new AppMessage(TYPE_FLASH, "!M1035");
	public static final AppMessage PORTAL_LOGOUT = new AppMessage(TYPE_CONFIRMATION, "!M1036");
	public static final AppMessage PORTAL_DEVICE_COUNT = new AppMessage(TYPE_OK, "!M1037");
	public static final AppMessage PASSWORD_SENT = new AppMessage(TYPE_OK, "!M1038");
	public static final AppMessage PASSWORD_ERROR = new AppMessage(TYPE_OK, "!M1039");
	public static final AppMessage COMMENT_MISSING = new AppMessage(TYPE_OK, "!M1040");
	public static final AppMessage COMMENT_ADDED = new AppMessage(TYPE_OK, "!M1041");
	public static final AppMessage COMMENT_ERROR = new AppMessage(TYPE_OK, "!M1042");
	public static final AppMessage TOGGLE_PUSH = new AppMessage(TYPE_OK, "!M1043");
	public static final AppMessage EPUB_OPEN = new AppMessage(TYPE_FLASH, "!M1044");
	public static final AppMessage EPUB_STYLE = new AppMessage(TYPE_FLASH, "!M1045");
	public static final AppMessage PLUGIN_MESSAGE = new AppMessage(TYPE_OK, "!M1046");
	public static final AppMessage DOWNLOAD_STARTED = new AppMessage(TYPE_FLASH, "!M1047");
	public static final AppMessage DOWNLOAD_DONE = new AppMessage(TYPE_FLASH, "!M1048");
	public static final AppMessage DOWNLOAD_REMOVE = new AppMessage(TYPE_CONFIRMATION, "!M1049");
	public static final AppMessage DOWNLOAD_OFFLINE = new AppMessage(TYPE_OK, "!M1050");
	public static final AppMessage PARENTAL_GATE = new AppMessage(TYPE_OK, "!M1051");
	public static final AppMessage SOCIAL_INSTAGRAM = new AppMessage(TYPE_OK, "!M1052");
	public static final AppMessage SCREENSHOT_WILL_SAVE = new AppMessage(TYPE_CONFIRMATION, "!M1053");
	public static final AppMessage SCREENSHOT_SAVED = new AppMessage(TYPE_FLASH, "!M1054");
	public static final AppMessage EXIT_APP = new AppMessage(TYPE_CONFIRMATION, "!M1055");
	public static final AppMessage EPUB_WAIT = new AppMessage(TYPE_FLASH, "!M1056");
	public static final AppMessage VIDEO_COUNTRY = new AppMessage(TYPE_OK, "!M1057");
	public static final AppMessage PORTAL_USER_EXISTS = new AppMessage(TYPE_OK, "!M1058");
	public static final AppMessage CART_ADDED = new AppMessage(TYPE_FLASH, "!M1059");
	public static final AppMessage CART_DELETED = new AppMessage(TYPE_FLASH, "!M1060");
	// String only IDs (not messages)
	public static final AppMessage PHOTO_SOURCE = new AppMessage(TYPE_STRING, "!MS001");
	public static final AppMessage PHOTO_CAMERA = new AppMessage(TYPE_STRING, "!MS002");
	public static final AppMessage PHOTO_LIBRARY = new AppMessage(TYPE_STRING, "!MS003");
	public static final AppMessage REFRESH_TIME = new AppMessage(TYPE_STRING, "!MS004");
	public static final AppMessage REFRESH_PULL = new AppMessage(TYPE_STRING, "!MS005");
	public static final AppMessage REFRESH_RELEASE = new AppMessage(TYPE_STRING, "!MS006");
	public static final AppMessage GENERIC_CANCEL = new AppMessage(TYPE_STRING, "!MS007");
	public static final AppMessage CLOSE_PULL = new AppMessage(TYPE_STRING, "!MS008");
	public static final AppMessage CLOSE_RELEASE = new AppMessage(TYPE_STRING, "!MS009");
	public static final AppMessage KEYBOARD_DONE = new AppMessage(TYPE_STRING, "!MS010");
	public static final AppMessage EPUB_HIGHLIGHT = new AppMessage(TYPE_STRING, "!MS011");
	public static final AppMessage EPUB_NOTE = new AppMessage(TYPE_STRING, "!MS012");
	public static final AppMessage EPUB_SEARCH = new AppMessage(TYPE_STRING, "!MS013");

	/**
	 * Cache for the resolved text, null until a lookup succeeds. Every instance is a static
	 * constant, so the cached value is shared across the process, and later calls with a different
	 * model still get the first text.
	 */
	private String mDisplayText;

	public final int type;
	/**
	 * Base id passed to EditionModel.getArticleIdByBaseId; it is fixed at construction.
	 */
	public final String msgId;

	/**
	 * Private, so no messages exist beyond the constants declared in this class.
	 */
	private AppMessage(final int type, final String msgId){
		this.type = type;
		this.msgId = msgId;
	}
	/**
	 * Returns null when model is null, the id is unknown or there is no data. Such failures are
	 * not cached, so a later call with a loaded model can still succeed.
	 */
	public String getDisplayText(final EditionModel model){
		if (mDisplayText != null){
			return mDisplayText;
		}
		if (model != null){
			// Maps the fixed base id to the current edition's article id. A null result skips to
			// the final return.
			final String id = model.getArticleIdByBaseId(msgId);
			if (id != null){
				final Data data = model.getData(id);
				if (data != null){
					// A null tag value leaves the cache empty, so the next call repeats the whole
					// lookup.
					mDisplayText = data.getTagValue(12);
					return mDisplayText;
				}
			}
		}
		return null;
	}
}
