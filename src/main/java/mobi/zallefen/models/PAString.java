/*
 * Holds a named string together with a map of translations, keyed by the JSON object's own keys,
 * and converts it to and from JSON.
 */
package mobi.zallefen.models;

import java.util.HashMap;
import java.util.Iterator;

import mobi.zallefen.utils.PALogger;

import org.json.JSONObject;

public class PAString {

	private String name;
	private HashMap<String, String> translations;

	public PAString() {

	}

	/**
	 * Parse errors are swallowed without logging. A failure partway through leaves the map holding
	 * only the entries read before it, and a missing "translations" leaves the map null, not
	 * empty.
	 */
	public PAString(JSONObject jsonObject) {


        try {
            if (jsonObject.has("name")) {
                this.name = jsonObject.getString("name");
            }

            if (jsonObject.has("translations")) {
                this.translations = new HashMap<>();
                JSONObject translationJSONObject = jsonObject.getJSONObject("translations");
                Iterator<String> keysItr = translationJSONObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    String value = translationJSONObject.getString(key);
                    translations.put(key, value);
                }
            }
        } catch (Exception e) {

        }
	}


    public String getName() {
        return name;
    }

    public HashMap<String, String> getTranslations() {
        return translations;
    }

    public JSONObject toJSON() {

        JSONObject eventObj = new JSONObject();

        try {

            if (this.name != null) {
                eventObj.put("name", this.name);
            }

            // The map is written as a nested JSON object, the same shape the constructor reads.
            if (this.translations != null) {
                eventObj.put("translations", new JSONObject(this.translations));
            }


        } catch (Exception e) {
            PALogger.log("Could not translate PACampaign to json object");
        }

        return eventObj;
    }
}
