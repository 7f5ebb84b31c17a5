/*
 * Describes a notification campaign: its ids, a list of templates parsed from JSON, and which
 * template is selected. When the JSON names no selected template, one is picked at random. toJSON
 * writes that choice back, so a restored campaign keeps the same template.
 */
package mobi.zallefen.models;

import java.util.ArrayList;
import java.util.Random;

import mobi.zallefen.utils.PALogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PACampaign {
	public class PALayoutType {
		public static final String BUTTONS_BOTTOM = "buttons_bottom";
		public static final String BUTTONS_SIDE = "buttons_side";
		public static final String CONTENT_WITH_TWO = "content_with_two";
		public static final String CONTENT_WITH_THREE = "content_with_three";
		public static final String CONTENT_WIDE_IMAGE_WITH_THREE = "content_wide_image_with_three";
		public static final String CONTENT_WIDE_IMAGE_WITH_TWO = "content_wide_image_with_two";
	};

	private String notificationId;
	private String campaignId;
	/**
	 * True only after a non-null JSON object parsed without an exception; the empty constructor
	 * leaves it false.
	 */
	private boolean initialized;
	private ArrayList<PATemplate> templates;
	/**
	 * -1 means no template is chosen, and toJSON then omits "selected_template".
	 */
	private int selectedTemplate = -1;

	// CONSTRUCTORS
	public PACampaign() {

	}

	public PACampaign(JSONObject json) {

		try {
			initialized = false;
			if (json != null) {

				if (json.has("c_id")) {
					campaignId = json.getString("c_id");
				}
				if (json.has("n_id")) {
					notificationId = json.getString("n_id");
				}

				templates = new ArrayList<PATemplate>();
				// "templates" is required. If it is absent, getJSONArray throws, the campaign
				// stays uninitialized, and any ids already read are kept.
				JSONArray templatesJsonArray = json.getJSONArray("templates");
				for (int i = 0; i < templatesJsonArray.length(); i++) {
					PATemplate template = new PATemplate(
							templatesJsonArray.getJSONObject(i));
					templates.add(template);
				}
				if (json.has("selected_template")) {
					// The stored index is not range-checked here; getSelectedTemplate checks it on
					// access.
					selectedTemplate = json.getInt("selected_template");
				} else {
					if (templates.size() > 0) {
						// With three templates this picks 0, 1 or 2 with equal chance. With none,
						// the index stays -1.
						selectedTemplate = new Random()
								.nextInt(templates.size());
					}
				}

				initialized = true;
			}

		} catch (Exception e) {
			initialized = false;
			PALogger.log("Could not parse the PACampaign object");
		}
	}

	// GETTERS / SETTERS
	public String getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(String notificationId) {
		this.notificationId = notificationId;
	}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("initialized", this.initialized);
			if (selectedTemplate != -1) {
				json.put("selected_template", this.selectedTemplate);
			}

			if (campaignId != null) {
				json.put("c_id", campaignId);
			}
			if (notificationId != null) {
				json.put("n_id", notificationId);
			}
			if (templates != null) {
				JSONArray templatesJson = new JSONArray();
				for (int i = 0; i < templates.size(); i++) {
					templatesJson.put(templates.get(i).toJSON());
				}
				json.put("templates", templatesJson);
			}

		} catch (Exception e) {
			PALogger.log("Could not translate PACampaign to json object");
		}

		return json;
	}

	public ArrayList<PATemplate> getTemplates() {
		return templates;
	}

	public void setTemplates(ArrayList<PATemplate> templates) {
		this.templates = templates;
	}

	public PATemplate getSelectedTemplate() {
		// Returns null for any index outside the list, for example -1, or 5 when there are three
		// templates.
		return (selectedTemplate >= 0 && selectedTemplate < templates.size()) ? templates
				.get(selectedTemplate) : null;
	}
}
