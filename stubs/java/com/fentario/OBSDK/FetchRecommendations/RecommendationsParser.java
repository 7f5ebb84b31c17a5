/* Stand-in for the recommendations SDK's RecommendationsParser. The stand-in server answers
   {"response":{"settings":{"apv":false},
                "documents":{"doc":[{"content":"<title>","url":"<click link>","orig_url":"<content address, optional>",
                                     "source_name":"..","author":"..","publish_date":<epoch ms>,
                                     "same_source":false,"paid":false,"is_video":false,
                                     "thumbnail":{"url":"..","width":300,"height":200}}]}}}
   and, with any other status, {"response":{"status":{"id":<code>,"content":"<message>"}}}.
   Only "content" and "url" are required in a doc. */
package com.fentario.OBSDK.FetchRecommendations;

import com.fentario.OBSDK.Entities.OBBaseEntity;
import com.fentario.OBSDK.Entities.OBError;
import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.Entities.OBThumbnail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

public class RecommendationsParser {

	public static OBBaseEntity parse(String json) throws JSONException {
		JSONObject response = new JSONObject(json).getJSONObject("response");

		JSONObject settingsJson = response.optJSONObject("settings");
		OBRecommendationsResponse.Settings settings = new OBRecommendationsResponse.Settings(
				settingsJson != null && settingsJson.optBoolean("apv", false));

		ArrayList<OBRecommendation> recommendations = new ArrayList<>();
		JSONArray docs = response.getJSONObject("documents").getJSONArray("doc");
		for (int i = 0; i < docs.length(); i++) {
			JSONObject doc = docs.getJSONObject(i);
			OBThumbnail thumbnail = null;
			JSONObject thumbnailJson = doc.optJSONObject("thumbnail");
			if (thumbnailJson != null) {
				thumbnail = new OBThumbnail(thumbnailJson.getString("url"), thumbnailJson.optInt("width", 0), thumbnailJson.optInt("height", 0));
			}
			recommendations.add(new OBRecommendation(
					doc.getString("content"),
					doc.getString("url"),
					optString(doc, "orig_url"),
					optString(doc, "source_name"),
					optString(doc, "author"),
					doc.has("publish_date") && !doc.isNull("publish_date") ? new Date(doc.getLong("publish_date")) : null,
					doc.optBoolean("same_source", false),
					doc.optBoolean("paid", false),
					doc.optBoolean("is_video", false),
					thumbnail));
		}
		return new OBRecommendationsResponse(recommendations, settings);
	}

	public static OBBaseEntity parseError(String json) throws JSONException {
		JSONObject status = new JSONObject(json).getJSONObject("response").getJSONObject("status");
		return new OBError(status.optInt("id", 0), status.optString("content", ""));
	}

	private static String optString(JSONObject json, String key) {
		return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
	}
}
