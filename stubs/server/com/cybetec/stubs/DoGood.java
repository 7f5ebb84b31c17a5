/*
 * Stands in for the DoGood uploads feed (the URL is the GMPlugInDoGoodUploads article's DM,
 * http://dogood.example/uploads?user=<user name>, asked by services/data/DoGoodManager.java):
 * answers {"subscriber_content":[{"subscriber_content_id","date_insert","custom_data":"<JSON of
 * the form's fields>"}, ...]} with the uploads kept for that user (one for "dana" at the start).
 */
package com.cybetec.stubs;

import java.util.ArrayList;
import java.util.List;

public final class DoGood implements StandIns.Handler {

	private final List<String[]> mUploads = new ArrayList<String[]>();

	synchronized void reset() {
		mUploads.clear();
		add("dana", "2024-05-01", "{\"Edit1\":\"Beach cleanup\",\"Memo1\":\"Two hours\",\"!Amutot\":\"sea-guardians\",\"Number1\":\"3\",\"Check2\":1}");
	}

	/** Adds an upload of user: its date and its form fields as JSON. */
	public synchronized void add(String user, String date, String fieldsJson) {
		mUploads.add(new String[] { user, String.valueOf(mUploads.size() + 1), date, fieldsJson });
	}

	@Override
	public synchronized StandIns.Reply handle(StandIns.Request request) {
		String user = request.param("user");
		StringBuilder sb = new StringBuilder("{\"subscriber_content\":[");
		String sep = "";
		for (String[] u : mUploads) {
			if (u[0].equals(user)) {
				sb.append(sep).append("{\"subscriber_content_id\":\"").append(u[1]).append("\",\"date_insert\":\"").append(u[2])
						.append("\",\"custom_data\":\"").append(u[3].replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
				sep = ",";
			}
		}
		return StandIns.Reply.json(200, sb.append("]}").toString());
	}
}
