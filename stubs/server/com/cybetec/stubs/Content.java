/*
 * Stand-in for the content servers: settings.example's settings.json (stubs/settings.json, the
 * same for every device type and app version) and services.example's editions, built from the
 * edition folders of stubs/edition/ (see Edition). An edition is addressed as TemplateUrl builds
 * its URLs, with the edition folder's name as the guid segment:
 *   /devices/<site...>/<folder>/<edition>/published/template.zip | draft-template.zip | control.zip
 *   /devices/<site...>/<folder>/<edition>/published/<md5>/collection-<md5>-<part>.zip | collection-<md5>.zip
 *   /devices/<site...>/<folder>/large|small/<c>/<hash>.zip      (picture of pictures/<hash>.*)
 *   /devices/<site...>/<folder>/files/<path>                    (files/<path> as it is)
 * Every answer carries an ETag; a matching If-None-Match gets 304. Unknown editions/files: 404.
 */
package com.cybetec.stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class Content implements StandIns.Handler {

	private static final File EDITIONS = new File(StandIns.DIR, "edition");
	private static final String NO_SETTINGS = new String("-");

	private final Map<String, Edition> mEditions = new HashMap<String, Edition>();
	private volatile String mSettings = NO_SETTINGS;

	/** Serves json as settings.json from now on (null: settings.json is not found) until reset. */
	public void settings(String json) {
		mSettings = json;
	}

	/** The settings.json served now. */
	public String settings() throws IOException {
		return mSettings != NO_SETTINGS ? mSettings : Edition.read(new File(StandIns.DIR, "settings.json"));
	}

	/** The edition of folder stubs/edition/name, or null. */
	public synchronized Edition edition(String name) {
		Edition e = mEditions.get(name);
		if (e == null && name.length() > 0 && !name.startsWith(".") && new File(EDITIONS, name).isDirectory()) {
			e = new Edition(new File(EDITIONS, name));
			mEditions.put(name, e);
		}
		return e;
	}

	synchronized void reset() {
		mSettings = NO_SETTINGS;
		for (Edition e : mEditions.values()) {
			e.reset();
		}
	}

	@Override
	public StandIns.Reply handle(StandIns.Request request) throws Exception {
		String[] parts = request.path.substring(1).split("/");
		if (request.host.equals("settings.example")) {
			String settings = settings();
			return parts[parts.length - 1].equals("settings.json") && settings != null
					? StandIns.Reply.tagged(request, "application/json", settings.getBytes(StandardCharsets.UTF_8))
					: StandIns.Reply.status(404);
		}
		for (int i = 1; i < parts.length; i++) {
			Edition edition = edition(parts[i]);
			if (edition != null) {
				byte[] body = file(edition, java.util.Arrays.copyOfRange(parts, i + 1, parts.length));
				return body != null ? StandIns.Reply.tagged(request, "application/octet-stream", body) : StandIns.Reply.status(404);
			}
		}
		return StandIns.Reply.status(404);
	}

	private static byte[] file(Edition edition, String[] rest) throws Exception {
		if (rest.length == 3 && (rest[0].equals("large") || rest[0].equals("small")) && rest[2].endsWith(".zip")) {
			File picture = edition.picture(rest[2].substring(0, rest[2].length() - 4));
			return picture != null ? Edition.zip(picture.getName(), Files.readAllBytes(picture.toPath())) : null;
		}
		if (rest.length >= 2 && rest[0].equals("files")) {
			File f = new File(edition.dir, String.join("/", rest));
			return f.isFile() && f.getCanonicalPath().startsWith(new File(edition.dir, "files").getCanonicalPath())
					? Files.readAllBytes(f.toPath()) : null;
		}
		String name = rest.length >= 3 ? rest[rest.length - 1] : "";
		String xml = null;
		String entry = name.replaceFirst("\\.zip$", ".xml");
		if (rest.length == 3 && name.equals("template.zip")) {
			xml = edition.template(false);
		} else if (rest.length == 3 && name.equals("draft-template.zip")) {
			xml = edition.template(true);
		} else if (rest.length == 3 && name.equals("control.zip")) {
			xml = edition.control();
		} else if (rest.length == 4 && name.startsWith("collection-" + rest[2]) && name.endsWith(".zip")) {
			String part = name.substring(("collection-" + rest[2]).length(), name.length() - 4);
			xml = edition.collection(rest[2], part.isEmpty() ? -1 : part.startsWith("-") ? parsePart(part.substring(1)) : Integer.MAX_VALUE);
		}
		return xml != null ? Edition.zip(entry, xml.getBytes(StandardCharsets.UTF_8)) : null;
	}

	private static int parsePart(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
