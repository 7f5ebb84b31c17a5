/*
 * Stands in for the Brightcove media library (https://api.brightcove.com/services/library, as
 * services/data/HopManager.java calls it):
 *   command=find_video_by_id&video_id=<id>&video_fields=..&token=..
 *       -> the video's record {"id","name","HLSURL"|"FLVURL"|"renditions":[{"url","encodingRate"}]}
 *          from the list below; an unknown id answers "null" (as the library does for no match)
 */
package com.cybetec.stubs;

public final class VideoLibrary implements StandIns.Handler {

	private static final String[][] VIDEOS = {
		{ "4001", "{\"id\":4001,\"name\":\"Hop around\",\"HLSURL\":\"http://media.example/hop/4001.m3u8\",\"FLVURL\":null}" },
		{ "4002", "{\"id\":4002,\"name\":\"Hop again\",\"HLSURL\":null,\"FLVURL\":null,\"renditions\":["
				+ "{\"url\":\"http://media.example/hop/4002-800.mp4\",\"encodingRate\":800},"
				+ "{\"url\":\"http://media.example/hop/4002-400.mp4\",\"encodingRate\":400}]}" },
	};

	@Override
	public StandIns.Reply handle(StandIns.Request request) {
		if (!"find_video_by_id".equals(request.param("command"))) {
			return StandIns.Reply.status(400);
		}
		// video_fields and token are ignored here; the Brightcove Media API returns only the
		// listed fields and rejects a bad token.
		for (String[] video : VIDEOS) {
			if (video[0].equals(request.param("video_id"))) {
				return StandIns.Reply.json(200, video[1]);
			}
		}
		return StandIns.Reply.json(200, "null");
	}
}
