/*
 * Describes one feature of a notification: a type string, a position and free-form data, read from
 * and written to JSON. The nested classes list the known type and action button names, but the
 * type field is not limited to them.
 */
package mobi.zallefen.models;

import mobi.zallefen.utils.PALogger;

import org.json.JSONObject;

public class PAFeature {
	public class PAFeatureType {
		public static final String ACTION_BUTTON = "action_button";
		public static final String CUSTOM_FEED = "custom_feed";
		public static final String CONTENT_FEED = "content_feed";
		public static final String EXTERNAL_CONTENT = "external_content";

	};
	public class PAActionButtonType {
		public static final String EMAIL = "email";
		public static final String SMS = "sms";
		public static final String WHATSAPP = "wa";
		public static final String SHARE = "share";
		public static final String CALENDAR = "cal";
		public static final String URL = "url";
		public static final String FACEBOOK = "fb";
		public static final String NAVIGATE = "nav";
		public static final String VIDEO = "video";
		public static final String CUSTOM = "custom";
	};

	private String type;
	/**
	 * Stays 0 when the JSON has no "position". toJSON always writes it, so a missing position
	 * becomes 0 after a round trip.
	 */
	private int position;
	private JSONObject data;

	// CONSTRUCTORS
	public PAFeature() {

	}

	/**
	 * Keys are read in order inside one try, so a non-integer "position" stops parsing before
	 * "data" is read and leaves data null.
	 */
	public PAFeature(JSONObject json) {

		try {
			if (json.has("type")) {
				type = json.getString("type");
			}
			if (json.has("position")) {
				position = json.getInt("position");
			}
			if (json.has("data")) {
				data = json.getJSONObject("data");
			}
		} catch (Exception e) {
			PALogger.log("Could not parse the PAMainSettings object");
		}
	}

	// GETTERS / SETTERS
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	/**
	 * "type" and "data" are written only when they are set.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("position", position);
			if (type != null) {
				json.put("type", type);

			}
			if (data != null) {
				json.put("data", data);

			}

		} catch (Exception e) {
			PALogger.log("Could not translate PAFeature to json object");
		}

		return json;
	}
}
