/*
 * Stand-in for the card-payment server named by the template's ECServer attributes (POSTs of
 * text/xml, as cart/PaymentCreditCard.java sends them with the sample edition's ECServerLogin,
 * ECOrderCall and ECServerResponse): a login, then an order call that carries the login's session.
 *   <Login><User>..</User><Password>..</Password></Login>  -> a session for any user with a password
 *   <OrderCall><Session>..</Session><Order>..</Order></OrderCall> -> the order is kept (orders());
 *       it is declined unless a test has called approve(true), then it gets an order number
 * Answers are <Response><Status>OK|DENIED|DECLINED</Status><Result>session, order number or
 * reason</Result></Response>, always with HTTP 200.
 */
package com.cybetec.stubs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CardPayments implements StandIns.Handler {

	private final Set<String> mSessions = new HashSet<String>();
	private final List<String> mOrders = new ArrayList<String>();
	private boolean mApprove;
	private int mNumber;

	/** From now on orders are paid (true) or declined (false, as at the start). */
	public synchronized void approve(boolean approve) {
		mApprove = approve;
	}

	/** The <Order> parts of the order calls received, paid or not. */
	public synchronized List<String> orders() {
		return new ArrayList<String>(mOrders);
	}

	synchronized void reset() {
		mSessions.clear();
		mOrders.clear();
		mApprove = false;
	}

	@Override
	public synchronized StandIns.Reply handle(StandIns.Request r) {
		String body = new String(r.body, StandardCharsets.UTF_8);
		if (body.contains("<Login>")) {
			String user = element(body, "User");
			String password = element(body, "Password");
			if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
				return reply("DENIED", "Login failed");
			}
			String session = "session-" + (mSessions.size() + 1);
			mSessions.add(session);
			return reply("OK", session);
		} else if (body.contains("<OrderCall>")) {
			if (!mSessions.contains(element(body, "Session"))) {
				return reply("DENIED", "Not logged in");
			}
			String order = element(body, "Order");
			mOrders.add(order);
			if (!mApprove) {
				return reply("DECLINED", "The card was declined");
			}
			mNumber++;
			return reply("OK", "EC-" + (1000 + mNumber));
		}
		return reply("DENIED", "Unknown request");
	}

	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static StandIns.Reply reply(String status, String result) {
		return new StandIns.Reply(200, "text/xml; charset=utf-8", ("<Response><Status>" + status + "</Status><Result>" + result
				+ "</Result></Response>").getBytes(StandardCharsets.UTF_8));
	}
}
