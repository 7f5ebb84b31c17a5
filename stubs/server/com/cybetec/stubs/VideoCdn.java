/*
 * Stands in for the KidsTV video CDN (metadata.videocdn.example, as services/data/KidsTVManager.java
 * calls it) and its streaming server (stream.videocdn.example, checked on port 1935):
 *   GET metadata.videocdn.example/vod/vod/<clip>/hls/metadata.xml?smil_profile=mobile1[&token=]
 *       -> <Metadata><SmilURL>http://static.videocdn.example/vod/<clip>/playlist.m3u8</SmilURL>
 *          <Servers><Server>stream.videocdn.example</Server></Servers></Metadata>
 *          for a clip of the library that is free or asked with a token the KidsTV stand-in gave;
 *          else <Error><Description>Not allowed</Description></Error>
 *   GET stream.videocdn.example:1935/  -> 200 (the server is up)
 */
package com.cybetec.stubs;

import java.util.Arrays;
import java.util.List;

public final class VideoCdn implements StandIns.Handler {

	/** The clips the CDN holds, and those of them free to watch. */
	private static final List<String> CLIPS = Arrays.asList("kids-free-1", "kids-clip-7");
	private static final List<String> FREE = Arrays.asList("kids-free-1");

	@Override
	public StandIns.Reply handle(StandIns.Request request) {
		if (request.host.equals("stream.videocdn.example")) {
			return StandIns.Reply.text(200, "up");
		}
		String[] parts = request.path.split("/");
		// "", vod, vod, <clip>, hls, metadata.xml
		if (parts.length == 6 && parts[5].equals("metadata.xml")) {
			String clip = parts[3];
			boolean allowed = CLIPS.contains(clip) && (FREE.contains(clip) || request.param("token") != null);
			String xml = allowed ? "<Metadata><SmilURL>http://static.videocdn.example/vod/" + clip + "/playlist.m3u8</SmilURL>"
					+ "<Servers><Server>stream.videocdn.example</Server></Servers></Metadata>"
					: "<Error><Description>Not allowed</Description></Error>";
			return new StandIns.Reply(200, "text/xml; charset=utf-8", xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		return StandIns.Reply.status(404);
	}
}
