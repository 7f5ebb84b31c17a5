/*
 * Stand-in for the media host (media.example) that serves the editions' audio and video files:
 *   GET /<edition folder>/<name>   the file stubs/edition/<edition folder>/media/<name>, with its length
 * (HEAD gives the headers only). Unknown files: 404. The requests are kept by StandIns.
 */
package com.cybetec.stubs;

import java.io.File;
import java.nio.file.Files;

public final class Media implements StandIns.Handler {

	@Override
	public StandIns.Reply handle(StandIns.Request request) throws Exception {
		String[] parts = request.path.substring(1).split("/", 2);
		if (parts.length == 2) {
			File dir = new File(new File(new File(StandIns.DIR, "edition"), parts[0]), "media");
			File f = new File(dir, parts[1]);
			if (f.isFile() && f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				String name = f.getName();
				String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
				return new StandIns.Reply(200, type, Files.readAllBytes(f.toPath()));
			}
		}
		return StandIns.Reply.status(404);
	}
}
