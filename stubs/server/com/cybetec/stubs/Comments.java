/*
 * Stands in for the comments server (the portal's index.php on the edition's host, as
 * services/data/CommentsManager.java calls it):
 *   action=get_comments_by_article_id&articleId=..&commentStatus=1  -> RSS <item>s, newest first
 *   action=get_total_comments_by_article_id&articleId=..           -> <total>n</total>
 *   action=insert_comment&articleId=..&subscriber_name=..&comment_title=..[&comment=..][&comment_parent_id=..]
 *                                                                   -> 200, kept and listed from then on
 * Comments are kept by article base id; one comment on "comments-story" is there from the start.
 * While failing is set every insert answers 500 (and is still kept in posts()).
 */
package com.cybetec.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Comments implements StandIns.Handler {

	private final List<String[]> mComments = new ArrayList<String[]>();
	private final List<StandIns.Request> mPosts = Collections.synchronizedList(new ArrayList<StandIns.Request>());
	/** While set, inserts fail with 500. */
	public volatile boolean failing;

	synchronized void reset() {
		failing = false;
		mPosts.clear();
		mComments.clear();
		add("comments-story", "Ann", "First!", "Nice story", null);
	}

	/** Adds a comment: { articleId, id, author, title, description, parentId }. */
	public synchronized void add(String articleId, String author, String title, String text, String parentId) {
		mComments.add(new String[] { articleId, String.valueOf(mComments.size() + 1), String.valueOf(author), String.valueOf(title), text, parentId });
	}

	/** The insert requests received. */
	public List<StandIns.Request> posts() {
		synchronized (mPosts) {
			return new ArrayList<StandIns.Request>(mPosts);
		}
	}

	@Override
	public synchronized StandIns.Reply handle(StandIns.Request request) {
		String action = request.param("action");
		String article = request.param("articleId");
		if ("insert_comment".equals(action)) {
			mPosts.add(request);
			if (failing) {
				return StandIns.Reply.status(500);
			}
			add(article, request.param("subscriber_name"), request.param("comment_title"), request.param("comment"),
					request.param("comment_parent_id"));
			return StandIns.Reply.text(200, "OK");
		}
		List<String[]> found = new ArrayList<String[]>();
		for (String[] c : mComments) {
			if (c[0].equals(article)) {
				found.add(0, c);
			}
		}
		if ("get_total_comments_by_article_id".equals(action)) {
			return xml("<rss><total>" + found.size() + "</total></rss>");
		} else if ("get_comments_by_article_id".equals(action)) {
			StringBuilder sb = new StringBuilder("<rss><channel>");
			for (String[] c : found) {
				sb.append("<item><id>").append(c[1]).append("</id><number>").append(c[1]).append("</number>");
				sb.append("<author>").append(Edition.escape(c[2])).append("</author>");
				sb.append("<title>").append(Edition.escape(c[3])).append("</title>");
				if (c[4] != null) {
					sb.append("<description>").append(Edition.escape(c[4])).append("</description>");
				}
				if (c[5] != null) {
					sb.append("<parentId>").append(c[5]).append("</parentId>");
				}
				sb.append("</item>");
			}
			return xml(sb.append("</channel></rss>").toString());
		}
		return StandIns.Reply.status(400);
	}

	private static StandIns.Reply xml(String body) {
		return new StandIns.Reply(200, "text/xml; charset=utf-8", body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
}
