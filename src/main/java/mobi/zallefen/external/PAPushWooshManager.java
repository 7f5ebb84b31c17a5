/*
 * Converts a push notification Bundle into a JSON object that holds every extra. It also decodes
 * the "u" extra into an additional "userdata" entry.
 */
package mobi.zallefen.external;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PAPushWooshManager {

    public static JSONObject bundleToJSON(Bundle bundle)
    {
        JSONObject notificationObject = new JSONObject();
        Set<String> keys = bundle.keySet();


        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
            String key = iterator.next();
            // A string "u" starting with a brace or bracket is parsed as JSON, and any other
            // string is stored as is. A non-string value gets no userdata entry. If parsing fails,
            // userdata is skipped, but "u" is still copied raw below.
            if (key.equals("u")) {
                try {
                    Object objU = bundle.get("u");
                    if (objU != null && (objU instanceof String)) {
                        if (((String) objU).startsWith("{")) {
                            objU = new JSONObject((String) objU);
                        } else if (((String) objU).startsWith("[")) {
                            objU = new JSONArray((String) objU);
                        }
                        notificationObject.put("userdata", objU);
                    }
                } catch (JSONException e) {
                    // no-op
                }
            }
            /* then put all the values from the bundle into the JSON */
            try {
                notificationObject.put(key, bundle.get(key));
            } catch (JSONException e) {
                // no-op
            }
        }

        return notificationObject;
    }
}
