/*
 * Stands in for the two recommendation servers:
 *  - Outbrain (odb.outbrain.example/utils/get?key=<partner key>&url=<page url>&widget_id=..&idx=..,
 *    asked by the OBSDK stand-in): {"response":{"settings":{"apv":false},"documents":{"doc":[..]}}}
 *    with the recommendations kept for the page url; an unknown partner key gets
 *    {"response":{"status":{"id":401,"content":"unknown partner"}}} with 401.
 *  - Taboola (api.taboola.example/recommendations?session=..&id=.., the GMPlugInTaboola article's
 *    DM): {"session":"..","list":[{"name","branding","url"}]}; session "init" opens a new session.
 * The lists are the ones below; a test may add more.
 */
package com.cybetec.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Recommendations implements StandIns.Handler {

	/** The partner key of the app's assets/OBConfig.json. */
	public static final String PARTNER_KEY = "sample-partner";

	private final Map<String, List<String[]>> mOutbrain = new LinkedHashMap<String, List<String[]>>();
	private final List<String[]> mTaboola = new ArrayList<String[]>();
	private int mSessions;

	synchronized void reset() {
		mOutbrain.clear();
		mTaboola.clear();
		mSessions = 0;
		addOutbrain("http://news.example/story", "Ten walks by the sea", "Travel Weekly", "http://travel.example/walks");
		addTaboola("Cheap flights this summer", "Sky Deals", "http://sky.example/deals");
	}

	/** Adds an Outbrain recommendation for the page url: its title, source and content address. */
	public synchronized void addOutbrain(String pageUrl, String title, String source, String address) {
		List<String[]> list = mOutbrain.get(pageUrl);
		if (list == null) {
			list = new ArrayList<String[]>();
			mOutbrain.put(pageUrl, list);
		}
		list.add(new String[] { title, source, address });
	}

	/** Adds a Taboola recommendation. */
	public synchronized void addTaboola(String name, String branding, String url) {
		mTaboola.add(new String[] { name, branding, url });
	}

	@Override
	public synchronized StandIns.Reply handle(StandIns.Request request) {
		StringBuilder sb = new StringBuilder();
		if (request.host.startsWith("odb.")) {
			if (!PARTNER_KEY.equals(request.param("key"))) {
				return StandIns.Reply.json(401, "{\"response\":{\"status\":{\"id\":401,\"content\":\"unknown partner\"}}}");
			}
			List<String[]> list = mOutbrain.get(request.param("url"));
			int n = 0;
			for (String[] r : list != null ? list : new ArrayList<String[]>()) {
				sb.append(n > 0 ? "," : "").append("{\"content\":").append(quote(r[0])).append(",\"source_name\":").append(quote(r[1]))
						.append(",\"orig_url\":").append(quote(r[2])).append(",\"url\":")
						.append(quote("http://odb.outbrain.example/click?doc=" + n++));
				sb.append("}");
			}
			return StandIns.Reply.json(200, "{\"response\":{\"settings\":{\"apv\":false},\"documents\":{\"doc\":[" + sb + "]}}}");
		}
		String session = request.param("session");
		if (session == null || session.isEmpty() || "init".equals(session)) {
			session = "s-" + ++mSessions;
		}
		for (String[] r : mTaboola) {
			sb.append(sb.length() > 0 ? "," : "").append("{\"name\":").append(quote(r[0])).append(",\"branding\":").append(quote(r[1]))
					.append(",\"url\":").append(quote(r[2])).append("}");
		}
		return StandIns.Reply.json(200, "{\"session\":" + quote(session) + ",\"list\":[" + sb + "]}");
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
