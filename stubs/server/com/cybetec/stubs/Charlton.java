/*
 * Stands in for the Charlton TV service (https://charlton.example/api/, as
 * services/data/CharltonManager.java calls it): channels, faq, live?id=, ppv?p1=&p2=, purchases
 * answer {"items":[record, ...]} from the lists below (records are tag id -> text, "items" nested);
 * POST forgot-password?email= answers 200 for an address with an "@" (kept in resets()), else 400.
 * Nobody has purchases unless a test adds one.
 */
package com.cybetec.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Charlton implements StandIns.Handler {

	private static final String CHANNELS = "[{\"3\":\"Sport 1\",\"19\":\"sport1\",\"26\":\"1\"},"
			+ "{\"3\":\"News 24\",\"19\":\"news24\",\"26\":\"0\"}]";
	private static final String FAQ = "[{\"3\":\"Watching\",\"items\":[{\"3\":\"How do I watch live?\",\"4\":\"Pick a channel.\"}]}]";
	private static final String PPV = "[{\"3\":\"Cup final\",\"18\":\"ppv.final\",\"26\":\"1\"}]";

	private final List<String> mResets = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mPurchases = Collections.synchronizedList(new ArrayList<String>());

	void reset() {
		mResets.clear();
		mPurchases.clear();
	}

	/** The addresses a password reset was asked for. */
	public List<String> resets() {
		return new ArrayList<String>(mResets);
	}

	/** Adds a purchase record (JSON object of tag id -> text) to the purchases list. */
	public void addPurchase(String record) {
		mPurchases.add(record);
	}

	@Override
	public StandIns.Reply handle(StandIns.Request request) {
		String what = request.path.substring("/api/".length());
		if (what.equals("forgot-password")) {
			String email = request.param("email");
			if (email == null || !email.contains("@")) {
				return StandIns.Reply.status(400);
			}
			mResets.add(email);
			return StandIns.Reply.json(200, "{}");
		}
		String items;
		if (what.equals("channels")) {
			items = CHANNELS;
		} else if (what.equals("faq")) {
			items = FAQ;
		} else if (what.equals("ppv")) {
			items = PPV;
		} else if (what.equals("purchases")) {
			items = "[" + String.join(",", new ArrayList<String>(mPurchases)) + "]";
		} else if (what.equals("live") && request.param("id") != null) {
			String id = request.param("id");
			items = CHANNELS.contains("\"19\":\"" + id + "\"") ? "[{\"3\":\"" + id + " live\",\"1000\":\"http://charlton.example/live/"
					+ id + ".m3u8\"}]" : "[]";
		} else {
			return StandIns.Reply.status(404);
		}
		return StandIns.Reply.json(200, "{\"items\":" + items + "}");
	}
}
