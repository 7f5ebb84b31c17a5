/*
 * Callback for the end of a server request, receiving its status code, message and parsed JSON
 * reply.
 */
package mobi.zallefen.webservice;

import org.json.JSONObject;

/**
 * Called on the main thread when a request to the server is done. jsonObj is the parsed reply, or
 * null when there was none or it was not JSON; message is the reply's "message", if any.
 */
public interface PASenderListener {

	public void response(int statusCode, String message, JSONObject jsonObj);
}
