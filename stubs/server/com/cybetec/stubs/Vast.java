/*
 * Stand-in for a VAST ad server (vast.example), asked for a video's pre-roll by its ad tag URL:
 *   GET /<any path>?<ad tag parameters>   a VAST 3.0 document
 * No ad fills: the document holds no <Ad>. The requests are kept by StandIns.
 */
package com.cybetec.stubs;

import java.nio.charset.StandardCharsets;

public final class Vast implements StandIns.Handler {

	@Override
	public StandIns.Reply handle(StandIns.Request request) {
		return new StandIns.Reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\"/>\n"
				.getBytes(StandardCharsets.UTF_8));
	}
}
