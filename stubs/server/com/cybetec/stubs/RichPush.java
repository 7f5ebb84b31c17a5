/*
 * Stand-in for the rich-push SDK backend of mobi.zallefen (mobile-ws.sdk-backend.example,
 * events-ws.sdk-backend.example, ws.zallefen.mobi), answering from stubs/sdk-backend/:
 *   POST mobile-ws /v1/devices/register      the device is kept (devices()); {"success":true,
 *                                            "application_configuration": configuration.json}
 *   GET  mobile-ws /v1/application/configuration?sdk_version=&deviceId=   configuration.json
 *   GET  <c_cdn>  /v1/campaigns/<id>?sdk_key=&text=   the campaign of campaigns.json, else 404
 *   POST mobile-ws /v1/features/get {"device_id","campaign_id"?}   {"success":true,
 *                                            "internal_content":{"articles":[...]}}: articles.json
 *                                            (those related to the campaign when one is given),
 *                                            each stamped with the time the data was loaded
 *   POST mobile-ws /v1/clicks, events-ws /v1/events   the events are kept (clicks(), events())
 *   POST ws.zallefen.mobi /User/NotificationOpened     the report is kept (opened())
 *   GET  mobile-ws /media/<file>                        a picture of stubs/sdk-backend/media
 * Every mobile-ws/events-ws request must carry the SDK key (X-SDK-Key header; campaigns also sdk_key), else 401.
 */
package com.cybetec.stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RichPush implements StandIns.Handler {

	private static final File DIR = new File(StandIns.DIR, "sdk-backend");

	private final List<JSONObject> mDevices = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<JSONObject> mClicks = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<JSONObject> mEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
	private final List<JSONObject> mOpened = Collections.synchronizedList(new ArrayList<JSONObject>());
	private long mLoaded;

	/** The devices registered, as sent. */
	public List<JSONObject> devices() {
		return new ArrayList<JSONObject>(mDevices);
	}

	/** The click events received (each as sent, with the batch's device_id). */
	public List<JSONObject> clicks() {
		return new ArrayList<JSONObject>(mClicks);
	}

	/** The analytics events received. */
	public List<JSONObject> events() {
		return new ArrayList<JSONObject>(mEvents);
	}

	/** The push-opened reports received. */
	public List<JSONObject> opened() {
		return new ArrayList<JSONObject>(mOpened);
	}

	void reset() {
		mDevices.clear();
		mClicks.clear();
		mEvents.clear();
		mOpened.clear();
		mLoaded = System.currentTimeMillis();
	}

	@Override
	public StandIns.Reply handle(StandIns.Request request) throws Exception {
		String path = request.path;
		if (path.startsWith("/media/")) {
			File file = new File(new File(DIR, "media"), new File(path.substring(7)).getName());
			return file.isFile() ? new StandIns.Reply(200, "image/png", Files.readAllBytes(file.toPath())) : StandIns.Reply.status(404);
		}
		if (request.host.equals("ws.zallefen.mobi") && path.equals("/User/NotificationOpened")) {
			mOpened.add(new JSONObject(body(request)));
			return ok();
		}
		String key = request.header("X-SDK-Key");
		if (key == null || key.isEmpty()) {
			return StandIns.Reply.json(401, "{\"success\":false,\"message\":\"no SDK key\"}");
		}
		if (path.equals("/v1/devices/register")) {
			JSONObject device = new JSONObject(body(request));
			if (!device.has("device_id")) {
				return StandIns.Reply.json(400, "{\"success\":false,\"message\":\"device_id missing\"}");
			}
			mDevices.add(device);
			return StandIns.Reply.json(200, new JSONObject().put("success", true)
					.put("application_configuration", new JSONObject(read("configuration.json"))).toString());
		}
		if (path.equals("/v1/application/configuration")) {
			return StandIns.Reply.json(200, read("configuration.json"));
		}
		if (path.startsWith("/v1/campaigns/")) {
			JSONObject campaigns = new JSONObject(read("campaigns.json"));
			String id = path.substring("/v1/campaigns/".length());
			if (!key.equals(request.param("sdk_key")) || !campaigns.has(id)) {
				return StandIns.Reply.json(404, "{\"success\":false,\"message\":\"no such campaign\"}");
			}
			return StandIns.Reply.json(200, campaigns.getJSONObject(id).toString());
		}
		if (path.equals("/v1/features/get")) {
			JSONObject asked = new JSONObject(body(request));
			String campaign = asked.optString("campaign_id", null);
			JSONArray articles = new JSONArray(read("articles.json"));
			JSONArray answer = new JSONArray();
			for (int i = 0; i < articles.length(); i++) {
				JSONObject article = articles.getJSONObject(i);
				if (campaign == null || related(article, campaign)) {
					answer.put(article.put("timestamp", mLoaded));
				}
			}
			return StandIns.Reply.json(200, new JSONObject().put("success", true)
					.put("internal_content", new JSONObject().put("articles", answer)).toString());
		}
		if (path.equals("/v1/clicks") || path.equals("/v1/events")) {
			JSONObject batch = new JSONObject(body(request));
			JSONArray events = batch.getJSONArray("events");
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.getJSONObject(i).put("device_id", batch.optString("device_id"));
				(path.equals("/v1/clicks") ? mClicks : mEvents).add(event);
			}
			return ok();
		}
		return StandIns.Reply.json(404, "{\"success\":false,\"message\":\"unknown\"}");
	}

	private static boolean related(JSONObject article, String campaign) {
		JSONArray relations = article.optJSONArray("relations");
		for (int i = 0; relations != null && i < relations.length(); i++) {
			if (campaign.equals(relations.optJSONObject(i).optString("c_id"))) {
				return true;
			}
		}
		return false;
	}

	private static StandIns.Reply ok() {
		return StandIns.Reply.json(200, "{\"success\":true}");
	}

	private static String body(StandIns.Request request) {
		return new String(request.body, StandardCharsets.UTF_8);
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(DIR, name).toPath()), StandardCharsets.UTF_8);
	}
}
