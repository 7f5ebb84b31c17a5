/*
 * Stand-in for the portal (POST https://<services host>/gaia-portal/endpoint/status.php, form
 * parameters as services/portal/Portal.java and cart/Coupon.java send them), with a plain sign-in:
 * users are kept in memory, nobody exists until registered (by the app or a test).
 *   action=status   anonymous, or signed in with UserName + Password (else 401); NewPassword and
 *                   user fields update the user. Answer: {"User", "Rights", "Products", "CustomData":{"SID"}}
 *   action=register UserName taken: 412; else the user is made from the fields sent
 *   action=logout   {}
 *   action=upload   the form and its files are kept (uploads())
 *   action=confirm  the purchase receipt is kept (receipts()); answers the status
 *   action=coupon   only codes a test adds are known: {"Discount", "Edition"}; else 404 {"Error"}
 * Rights and products are none unless a test sets them.
 */
package com.cybetec.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Portal implements StandIns.Handler {

	/** The user fields the app sends and reads back (FieldName names). */
	public static final String[] USER_FIELDS = { "UserName", "Email", "FirstName", "MiddleName", "LastName", "Birthday",
			"Phone", "Location", "Address", "City", "State", "Zip", "Country" };

	private final Map<String, Map<String, String>> mUsers = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, String[]> mCoupons = new LinkedHashMap<String, String[]>();
	private final List<StandIns.Request> mUploads = Collections.synchronizedList(new ArrayList<StandIns.Request>());
	private final List<StandIns.Request> mReceipts = Collections.synchronizedList(new ArrayList<StandIns.Request>());
	private String mRights = "[]";
	private String mProducts = "[]";

	/** Adds a user (fields by FieldName name, e.g. "Email"). */
	public synchronized void addUser(String userName, String password, String... nameValues) {
		Map<String, String> user = new LinkedHashMap<String, String>();
		user.put("UserName", userName);
		user.put("Password", password);
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			user.put(nameValues[i], nameValues[i + 1]);
		}
		mUsers.put(userName, user);
	}

	/** A user's fields (with Password), or null. */
	public synchronized Map<String, String> user(String userName) {
		return mUsers.get(userName);
	}

	/** The Rights and Products JSON arrays answered from now on. */
	public synchronized void rights(String rightsJson, String productsJson) {
		mRights = rightsJson;
		mProducts = productsJson;
	}

	/** Makes a coupon code known: discount ("5" or "10%") and the edition it opens (or null). */
	public synchronized void addCoupon(String code, String discount, String edition) {
		mCoupons.put(code, new String[] { discount, edition });
	}

	public List<StandIns.Request> uploads() {
		return new ArrayList<StandIns.Request>(mUploads);
	}

	public List<StandIns.Request> receipts() {
		return new ArrayList<StandIns.Request>(mReceipts);
	}

	synchronized void reset() {
		mUsers.clear();
		mCoupons.clear();
		mUploads.clear();
		mReceipts.clear();
		mRights = "[]";
		mProducts = "[]";
	}

	@Override
	public synchronized StandIns.Reply handle(StandIns.Request r) {
		String action = r.param("action");
		if ("register".equals(action)) {
			String name = r.param("UserName");
			if (name == null || name.isEmpty() || mUsers.containsKey(name)) {
				return StandIns.Reply.json(412, "{\"Error\":\"User exists\"}");
			}
			addUser(name, r.param("Password"));
			update(mUsers.get(name), r);
			return status(mUsers.get(name));
		} else if ("status".equals(action) || "confirm".equals(action)) {
			Map<String, String> user = null;
			String name = r.param("UserName");
			if (name != null && !name.isEmpty()) {
				user = mUsers.get(name);
				if (user == null || !String.valueOf(user.get("Password")).equals(r.param("Password"))) {
					return StandIns.Reply.json(401, "{\"Error\":\"Wrong user name or password\"}");
				}
				update(user, r);
				if (r.param("NewPassword") != null && !r.param("NewPassword").isEmpty()) {
					user.put("Password", r.param("NewPassword"));
				}
			}
			if ("confirm".equals(action)) {
				mReceipts.add(r);
			}
			return status(user);
		} else if ("logout".equals(action)) {
			return StandIns.Reply.json(200, "{}");
		} else if ("upload".equals(action)) {
			mUploads.add(r);
			return StandIns.Reply.json(200, "{}");
		} else if ("coupon".equals(action)) {
			String[] coupon = mCoupons.get(r.param("Coupon"));
			if (coupon == null) {
				return StandIns.Reply.json(404, "{\"Error\":\"Unknown coupon\"}");
			}
			return StandIns.Reply.json(200, "{\"Discount\":\"" + coupon[0] + "\""
					+ (coupon[1] != null ? ",\"Edition\":\"" + coupon[1] + "\"" : "") + "}");
		}
		return StandIns.Reply.json(400, "{\"Error\":\"Unknown action\"}");
	}

	private static void update(Map<String, String> user, StandIns.Request r) {
		for (String field : USER_FIELDS) {
			String value = r.param(field);
			if (value != null && !value.isEmpty() && !field.equals("UserName")) {
				user.put(field, value);
			}
		}
	}

	private StandIns.Reply status(Map<String, String> user) {
		StringBuilder json = new StringBuilder("{\"Rights\":").append(mRights).append(",\"Products\":").append(mProducts);
		if (user != null) {
			json.append(",\"User\":{");
			boolean first = true;
			for (String field : USER_FIELDS) {
				if (user.containsKey(field)) {
					json.append(first ? "" : ",").append('"').append(field).append("\":\"")
							.append(user.get(field).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
					first = false;
				}
			}
			json.append("},\"CustomData\":{\"SID\":\"").append(UUID.randomUUID()).append("\"}");
		}
		return StandIns.Reply.json(200, json.append('}').toString());
	}
}
