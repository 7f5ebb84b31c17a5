/*
 * The stand-in servers: one HTTP server on ${stubs.ip}:80 (and :1935) and one HTTPS server on ${stubs.ip}:443
 * (certificate target/stubs.jks, which the test JVM trusts), standing in for every outside host
 * the app calls. The JVM's hosts file (target/hosts, from stubs/hosts) points those host names
 * here. A request goes to the handler routed for its Host header and the longest matching path
 * prefix; every request is kept (requests()), so a test can read what left the app.
 */
package com.cybetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

	/** What a stand-in does with a request. */
	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	/** The stubs/ folder (system property stubs.dir). */
	public static final File DIR = new File(System.getProperty("stubs.dir", "stubs"));

	/** The content server: settings.json and the editions of stubs/edition. */
	public final Content content = new Content();
	/** The portal (accounts, status, uploads, coupons). */
	public final Portal portal = new Portal();
	/** The server search of the editions' data. */
	public final Search search = new Search(content);
	/** The media host (audio and video files of stubs/edition/<e>/media/). */
	public final Media media = new Media();
	/** The VAST ad server (no ad fills unless a test fills an ad tag). */
	public final Vast vast = new Vast();
	/** The card-payment server of the sample edition's ECServer attributes. */
	public final CardPayments cardPayments = new CardPayments();
	/** The ad server (banners and interstitials). */
	public final Ads ads = new Ads();
	/** The plug-ins' servers (comments, DoGood, recommendations, KidsTV, video CDN and library, Charlton). */
	public final PlugIns plugins = new PlugIns();
	/** The rich-push SDK backend (mobi.zallefen). */
	public final RichPush richPush = new RichPush();

	private final Map<String, Handler> mRoutes = new LinkedHashMap<String, Handler>();
	private final List<Request> mRequests = Collections.synchronizedList(new ArrayList<Request>());

	private static StandIns sInstance;

	private StandIns() {
		route("settings.example", "/versions/android/", content);
		route("services.example", "/devices/", content);
		route("services.example", "/gaia-portal/endpoint/status.php", portal);
		route("services.example", "/coreapp/searchdata", search);
		route("media.example", "/", media);
		route("vast.example", "/", vast);
		route("ecserver.example", "/", cardPayments);
		route("googleads.example", "/mads/", ads);
		plugins.route(this);
		route("mobile-ws.sdk-backend.example", "/", richPush);
		route("events-ws.sdk-backend.example", "/", richPush);
		route("ws.zallefen.mobi", "/", richPush);
	}

	/**
	 * Starts the servers once per JVM and returns the stand-ins. A Robolectric sandbox has its own
	 * copy of these classes (e.g. a test in another graphics mode); the servers stay bound and the
	 * copy of the sandbox that asks takes them over.
	 */
	public static synchronized StandIns get() {
		if (sInstance == null) {
			sInstance = new StandIns();
		}
		sInstance.bind();
		return sInstance;
	}

	/** Routes requests for host whose path starts with pathPrefix to handler (replacing any). */
	public synchronized void route(String host, String pathPrefix, Handler handler) {
		mRoutes.put(host.toLowerCase(Locale.ROOT) + pathPrefix, handler);
	}

	/** Everything received since the last reset, oldest first. */
	public List<Request> requests() {
		synchronized (mRequests) {
			return new ArrayList<Request>(mRequests);
		}
	}

	/** The requests received for host whose path starts with pathPrefix. */
	public List<Request> requests(String host, String pathPrefix) {
		List<Request> result = new ArrayList<Request>();
		for (Request r : requests()) {
			if (r.host.equals(host) && r.path.startsWith(pathPrefix)) {
				result.add(r);
			}
		}
		return result;
	}

	/** Forgets the requests, brings the network up and puts every stand-in's data back as it is in stubs/. */
	public void reset() {
		offline = false;
		mRequests.clear();
		content.reset();
		portal.reset();
		cardPayments.reset();
		ads.reset();
		vast.reset();
		plugins.reset();
		richPush.reset();
	}

	private synchronized Handler find(String host, String path) {
		Handler best = null;
		int length = -1;
		for (Map.Entry<String, Handler> e : mRoutes.entrySet()) {
			String key = e.getKey();
			if ((host + path).startsWith(key) && key.length() > length) {
				best = e.getValue();
				length = key.length();
			}
		}
		return best;
	}

	/**
	 * While set, the network is down: every request is dropped (the connection closes with no
	 * answer), and still kept in requests().
	 */
	public volatile boolean offline;

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request(exchange);
			mRequests.add(request);
			if (offline) {
				exchange.close();
				return;
			}
			Handler handler = find(request.host, request.path);
			reply = handler != null ? handler.handle(request) : Reply.status(404);
			request.status = reply.status;
		} catch (Exception ex) {
			ex.printStackTrace();
			reply = Reply.text(500, String.valueOf(ex));
		}
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		boolean noBody = reply.body.length == 0 || reply.status == 304 || "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
		if (!noBody) {
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
			out.close();
		}
		exchange.close();
	}

	private static final String SERVERS = "stubs.servers";

	private void bind() {
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		};
		synchronized (System.getProperties()) {
			HttpServer[] servers = (HttpServer[]) System.getProperties().get(SERVERS);
			try {
				if (servers == null) {
					String ip = System.getProperty("stubs.ip", "127.0.0.1");
					HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 50);
					HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
					https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
					// and the streaming servers' port (the KidsTV CDN checks its servers there)
					HttpServer stream = HttpServer.create(new InetSocketAddress(ip, 1935), 50);
					servers = new HttpServer[] { http, https, stream };
					for (HttpServer server : servers) {
						server.createContext("/", handler);
						server.setExecutor(Executors.newCachedThreadPool());
						server.start();
					}
					System.getProperties().put(SERVERS, servers);
				} else {
					for (HttpServer server : servers) {
						server.removeContext("/");
						server.createContext("/", handler);
					}
				}
			} catch (Exception ex) {
				throw new IllegalStateException("stand-in servers: cannot bind (run as root, and stubs/prepare.sh "
						+ "through the build, for target/hosts and target/stubs.jks)", ex);
			}
		}
	}

	private static SSLContext sslContext() throws Exception {
		String store = System.getProperty("javax.net.ssl.trustStore", "target/stubs.jks");
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(store);
		try {
			ks.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/** A request as the stand-ins saw it. Parameter values are decoded. */
	public static final class Request {
		public final String method;
		/** Host header without port, lower case */
		public final String host;
		public final String path;
		public final String query;
		public final boolean https;
		/** Header values by lower-case name */
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		/** Query, url-encoded form and multipart text parameters */
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		/** Multipart file parts by name */
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		public final byte[] body;
		/** The status the stand-in answered (0 while unanswered or dropped) */
		public volatile int status;

		Request(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			https = exchange instanceof com.sun.net.httpserver.HttpsExchange;
			for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
				// Only the first value of a repeated header is kept, whereas HTTP treats repeated
				// fields as one combined list.
				headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
			}
			String h = headers.containsKey("host") ? headers.get("host") : "";
			host = h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			path = exchange.getRequestURI().getPath();
			query = exchange.getRequestURI().getRawQuery();
			body = readAll(exchange.getRequestBody());
			parseForm(query);
			String type = header("content-type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")
					|| type == null && method.equals("POST")) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			} else if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(type.substring(type.indexOf("boundary=") + 9));
			}
		}

		public String param(String name) {
			return params.get(name);
		}

		public String header(String name) {
			return headers.get(name.toLowerCase(Locale.ROOT));
		}

		private void parseForm(String form) {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				// A pair with no '=', such as "flag", is dropped here, and so is one that starts
				// with '='. The standard urlencoded form parser would keep "flag" as a name with
				// an empty value.
				if (eq > 0) {
					params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
		}

		private static String decode(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}

		private void parseMultipart(String boundary) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int start = indexOf(body, delimiter, 0);
			while (start >= 0) {
				int headersStart = start + delimiter.length + 2;
				int next = indexOf(body, delimiter, headersStart);
				if (next < 0 || headersStart > body.length) {
					break;
				}
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
				if (headersEnd < 0 || headersEnd > next) {
					break;
				}
				String partHeaders = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
				int contentEnd = next - 2 >= headersEnd + 4 ? next - 2 : next;
				byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, contentEnd);
				String name = attribute(partHeaders, "name");
				if (name != null) {
					if (attribute(partHeaders, "filename") != null) {
						files.put(name, content);
					} else {
						params.put(name, new String(content, StandardCharsets.UTF_8));
					}
				}
				start = next;
			}
		}

		private static String attribute(String headers, String name) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
			return m.find() ? m.group(1) : null;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		@Override
		public String toString() {
			return method + " " + (https ? "https://" : "http://") + host + path + (query != null ? "?" + query : "") + " " + params;
		}
	}

	/** A stand-in's answer. */
	public static final class Reply {
		public final int status;
		public final byte[] body;
		public final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.body = body;
			if (type != null) {
				headers.put("Content-Type", type);
			}
		}

		public static Reply status(int status) {
			return new Reply(status, null, new byte[0]);
		}

		public static Reply text(int status, String text) {
			return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply json(int status, String json) {
			return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}

		/** 200 with an ETag of the content, or 304 when the request's If-None-Match holds it. */
		public static Reply tagged(Request request, String type, byte[] body) {
			String etag = "\"" + md5(body) + "\"";
			// Only an exact match with the single ETag gives 304 here; HTTP also lets
			// If-None-Match carry a list of tags or "*", which this code answers with a full 200.
			Reply reply = etag.equals(request.header("If-None-Match")) ? status(304) : new Reply(200, type, body);
			reply.headers.put("ETag", etag);
			return reply;
		}
	}

	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
