/*
 * Posts a JSON body to a given URL on a background thread and logs the HTTP status of the reply.
 * The caller builds the task with the URL and the body, then hands it to executeTask, which runs
 * it on AsyncTask's shared thread pool so it does not queue behind other AsyncTasks. Only the
 * status is used; the reply body is never read.
 */
package mobi.zallefen.webservice;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.zallefen.utils.PALogger;

/**
 * Posts a JSON report (e.g. a notification opened) to the push provider's server. The reply is
 * only logged.
 */
public class PAPushProviderTask extends AsyncTask<Void, Void, Integer> {

	private final String url;
	private final String data;

	public PAPushProviderTask(String url, String data) {
		this.url = url;
		this.data = data;
	}

	public static void executeTask(PAPushProviderTask task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(data.getBytes("UTF-8"));
			os.close();
			// getResponseCode sends the request and waits for the answer. Codes of 400 and up
			// carry their body on the error stream, which can be null, hence the check before
			// closing.
			int statusCode = conn.getResponseCode();
			InputStream is = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (is != null) {
				is.close();
			}
			PALogger.log("Push provider report " + url + " answered " + statusCode);
			return statusCode;
		} catch (Exception e) {
			PALogger.log("Push provider report failed: " + e.getMessage());
			// 0 means no HTTP answer came, e.g. a malformed URL, no network or a failed write; the
			// task overrides no result callback, so nothing else receives this value.
			return 0;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
