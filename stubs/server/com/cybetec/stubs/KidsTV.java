/*
 * Stands in for the KidsTV service (https://api.cartoonapp.example, as
 * services/data/KidsTVManager.java calls it):
 *   POST /view/home/                   -> {"items":[{"title":"play","link":"/play/"},{"title":"offers","link":"/offers/?v=1"}]}
 *   GET  /offers/?v=1[&sid=]           -> {"offers":[{"remote_id","name","link"}]}
 *   GET  /play/?media_type=MMS_CLIP&media_id=..[&sid=]
 *                                      -> signed in and subscribed: {"media":[{"link":"<token>"}]};
 *                                         else {"st":{"code":60511}} (not subscribed)
 *   GET  /accounts/logout/?sid=..      -> 200 and the session ends; unknown session 401
 * Sessions are made by the sign-in web page's redirect (a test's signIn); nobody is subscribed.
 */
package com.cybetec.stubs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class KidsTV implements StandIns.Handler {

	private final Set<String> mSessions = Collections.synchronizedSet(new HashSet<String>());

	void reset() {
		mSessions.clear();
	}

	/** Opens a session (as the sign-in page does) and returns its id. */
	public String signIn(String sid) {
		mSessions.add(sid);
		return sid;
	}

	public boolean signedIn(String sid) {
		return mSessions.contains(sid);
	}

	@Override
	public StandIns.Reply handle(StandIns.Request request) {
		String path = request.path;
		if (path.startsWith("/view/home/")) {
			return StandIns.Reply.json(200, "{\"items\":[{\"title\":\"play\",\"link\":\"/play/\"},{\"title\":\"offers\",\"link\":\"/offers/?v=1\"}]}");
		} else if (path.startsWith("/offers/")) {
			return StandIns.Reply.json(200, "{\"offers\":[{\"remote_id\":\"kids.month\",\"name\":\"One month of cartoons\",\"link\":\"/buy/?offer=kids.month\"}]}");
		} else if (path.startsWith("/play/")) {
			return StandIns.Reply.json(200, "{\"st\":{\"code\":60511}}");
		} else if (path.startsWith("/accounts/logout/")) {
			return StandIns.Reply.status(mSessions.remove(request.param("sid")) ? 200 : 401);
		}
		return StandIns.Reply.status(404);
	}
}
