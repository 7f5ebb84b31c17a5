/*
 * Builds an analytics event from a category, an action and an optional set of custom key/value
 * data, then renders it as a JSON object. Callers set fields and add values in any order before
 * calling toJSON. The custom data object is created lazily by the first add call.
 */
package mobi.zallefen.events;

import mobi.zallefen.utils.PALogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PAEvent {

    private String category;
    private String action;
    /// Use this object to save other custom data
    JSONObject jsonValue;

    /**
     * Set the event category.
     * @param category  the event category.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /// Set the event action.
    public void setAction(String action) {
        this.action = action;
    }

    public void addObjectKeyValueToJsonValue(String key, Object value) {
        // The object is created before the null check, so a call with a null key or value still
        // leaves an empty custom object, which toJSON then emits as an empty value_json.
        if (jsonValue == null) {
            jsonValue = new JSONObject();
        }
        if (key == null || value == null) {
            return;
        }
        try {
            jsonValue.put(key, value);
        } catch (JSONException e) {
            // A failed put is only logged, and the event keeps whatever values were added before
            // it.
            PALogger.log("Error while adding key value to event: " + e.getLocalizedMessage());
        }
    }

    public void addLongKeyValueToJsonValue(String key, long value) {
        if (jsonValue == null) {
            jsonValue = new JSONObject();
        }
        try {
            jsonValue.put(key, value);
        } catch (JSONException e) {
            PALogger.log("Error while adding key value to event: " + e.getLocalizedMessage());
        }
    }

    public void addBooleanKeyValueToJsonValue(String key, boolean value) {
        if (jsonValue == null) {
            jsonValue = new JSONObject();
        }
        try {
            jsonValue.put(key, value);
        } catch (JSONException e) {
            PALogger.log("Error while adding key value to event: " + e.getLocalizedMessage());
        }
    }




    /**
     * Transforms PAEvent object to JSONObject.
     * @return  PAEvent as JSONObject.
     */
    public JSONObject toJSON() {

        JSONObject eventObj = new JSONObject();

        try {

            // Each field is written only when set, so an event with nothing set serializes to an
            // empty object.
            if (this.category != null) {
                eventObj.put("category", this.category);
            }

            if (this.action != null) {
                eventObj.put("action", this.action);
            }

            if (this.jsonValue != null) {
                eventObj.put("value_json", this.jsonValue);
            }


        } catch (Exception e) {
            PALogger.log("Error creating a JSON object: " + e.getLocalizedMessage());
        }

        return eventObj;
    }

}
