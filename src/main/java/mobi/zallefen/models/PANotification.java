/*
 * Carries one push's campaign id, texts, links, sound and notification id. It is made either with
 * the Builder, which has no id, or from JSON. toJSON writes the same keys the JSON constructor
 * reads, so the two form a round trip.
 */
package mobi.zallefen.models;

import mobi.zallefen.utils.PALogger;

import org.json.JSONObject;

/**
 * The push being enriched: its texts, links and sound, and the id it is shown under. toJSON writes
 * the keys that the JSON constructor reads, so it travels through intent extras.
 */
public class PANotification {

	private String campaignId;
	private String title;
	private String text;
	private String url;
	private String imageUrl;
	private String sound;
	private int notificationId;

	/**
	 * notificationId is not copied here, so a built notification has id 0 until setNotificationId
	 * is called.
	 */
	private PANotification(Builder builder) {
		this.campaignId = builder.campaignId;
		this.title = builder.title;
		this.text = builder.text;
		this.url = builder.url;
		this.imageUrl = builder.imageUrl;
		this.sound = builder.sound;
	}

	/**
	 * Missing keys stay unset; a parse error is only logged.
	 */
	public PANotification(JSONObject json) {
		// Keys are read in order; if one fails, the ones after it stay unset while those read
		// before it keep their values.
		try {
			if (json.has("c_id")) {
				this.campaignId = json.getString("c_id");
			}
			if (json.has("title")) {
				this.title = json.getString("title");
			}
			if (json.has("text")) {
				this.text = json.getString("text");
			}
			if (json.has("url")) {
				this.url = json.getString("url");
			}
			if (json.has("image_url")) {
				this.imageUrl = json.getString("image_url");
			}
			if (json.has("sound")) {
				this.sound = json.getString("sound");
			}
			if (json.has("notification_id")) {
				this.notificationId = json.getInt("notification_id");
			}
		} catch (Exception e) {
			PALogger.log("Could not parse the PANotification object");
		}
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			// The id is always written, even when 0; the other keys only when set, so an unset
			// field reads back as null.
			json.put("notification_id", notificationId);
			if (campaignId != null) {
				json.put("c_id", campaignId);
			}
			if (title != null) {
				json.put("title", title);
			}
			if (text != null) {
				json.put("text", text);
			}
			if (url != null) {
				json.put("url", url);
			}
			if (imageUrl != null) {
				json.put("image_url", imageUrl);
			}
			if (sound != null) {
				json.put("sound", sound);
			}
		} catch (Exception e) {
			PALogger.log("Could not translate PANotification to json object");
		}
		return json;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getSound() {
		return sound;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	/**
	 * Each setter returns the builder itself. build copies the current values into a new
	 * notification every time, so one builder can make several.
	 */
	public static class Builder {

		private String campaignId;
		private String title;
		private String text;
		private String url;
		private String imageUrl;
		private String sound;

		public Builder campaignId(String campaignId) {
			this.campaignId = campaignId;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		public Builder imageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
			return this;
		}

		public Builder sound(String sound) {
			this.sound = sound;
			return this;
		}

		public PANotification build() {
			return new PANotification(this);
		}
	}
}
