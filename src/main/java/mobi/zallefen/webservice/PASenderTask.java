package mobi.zallefen.webservice;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.zallefen.utils.PALogger;

import org.json.JSONObject;

/**
 * class that handles the sending and receiving of http requests
 */
public class PASenderTask extends AsyncTask<Void, Void, String> {

	/**
	 * basic http request types 
	 */
	public static final String PASENDERTASK_REQUEST_TYPE_GET = "GET";
	public static final String PASENDERTASK_REQUEST_TYPE_POST = "POST";

	/**
	 * http request method GET /POST
	 */
	String requestType;

	/**
	 * the url in the request full url
	 */
	String url;

	/**
	 * the data in the request full data
	 */
	String data;

	/**
	 * sdk key defined in the webservice
	 */
	String sdkKey;

	/**
	 * the interface for handling the webservice response after the request is done
	 */
	PASenderListener listener;

	/**
	 * default http status code
	 */
	int statusCode = 0;

	/**
	 * default http error message
	 */
	String errorMessage = null;

	/**
	 * constructor without listener
	 * @param _requestType -- the method type get / post
	 * @param _url -- the url for the request
	 * @param _data -- the data to send
	 * @param _sdkKey -- the sdk key , according to the server definition
	 */
	PASenderTask(String _requestType, String _url, String _data, String _sdkKey) {
		requestType = _requestType;
		url = _url;
		data = _data;
		sdkKey = _sdkKey;
	}

	/**
	 * constructor with listener
	 * @param _requestType -- the method type get / post
	 * @param _url -- the url for the request
	 * @param _data -- the data to send
	 * @param _sdkKey -- the sdk key , according to the server definition
	 * @param _listener -- the listener to handle the server response
	 */
	PASenderTask(String _requestType, String _url, String _data, String _sdkKey, PASenderListener _listener) {
		requestType = _requestType;
		url = _url;
		data = _data;
		sdkKey = _sdkKey;
		listener = _listener;
	}

	/**
	 * constructor with listener
	 * @param _requestType -- the method type get / post
	 * @param _url -- the url for the request
	 * @param _sdkKey -- the sdk key , according to the server definition
	 * @param _listener -- the listener to handle the server response
	 */
	PASenderTask(String _requestType, String _url, String _sdkKey, PASenderListener _listener) {
		// The request body stays null, so doInBackground sends no body even if this constructor is
		// given the POST type.
		requestType = _requestType;
		url = _url;
		sdkKey = _sdkKey;
		listener = _listener;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		//send callback to the specific listener when the request is done
		if (listener != null){
			try{
				JSONObject obj = new JSONObject(result);
				if (obj.has("message")){
					errorMessage = obj.getString("message");
				}
				PALogger.log("WS response :: " + obj.toString());
				// An error reply hands on only its message: listeners take a non-null object as data.
				listener.response(statusCode, errorMessage, statusCode >= 400 ? null : obj);
			}
			catch(Exception e){
				//send callback with no response data
				listener.response(statusCode, errorMessage, null);
			}
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		PALogger.log("WS: Request URL: " + url );
		String responseString = null;
		try {
			URL currentUrlObj = new URL(url);
			//create the http connection
			HttpURLConnection conn = (HttpURLConnection) currentUrlObj.openConnection();
			conn.setRequestMethod(requestType);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("X-SDK-Key", sdkKey);
			// Only a POST with non-null data writes a body; a GET, or a POST built without data,
			// sends headers only, and data stays null when the four-argument constructor is used.
			if (requestType.equals(PASENDERTASK_REQUEST_TYPE_POST) && data != null){
				//in case this is a post request and we have data
				byte[] outputInBytes = data.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(outputInBytes);
				os.close();
			}
			//in the response we also want to receive the data
			responseString = readInputStreamToString(conn);
			PALogger.log("WS: Response string: " + responseString);
			//also get the status code
			statusCode = conn.getResponseCode();
			PALogger.log("WS: Response code:" + statusCode);
		} 
		catch (Exception e) {
			PALogger.logError(e.getLocalizedMessage());
		}
		return responseString;
	}

	/**
	 * read the input stream from the server and pass as string
	 * @param connection -- http connection with the server
	 * @return -- the response data
	 */
	private String readInputStreamToString(HttpURLConnection connection) {
		String result = null;
		StringBuffer sb = new StringBuffer();
		InputStream is = null;

		try {
			is = new BufferedInputStream(connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream());
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String inputLine = "";
			// readLine drops line breaks, so a multi-line reply is joined into one line. This is
			// fine for JSON but changes any text that relies on newlines.
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine);
			}
			result = sb.toString();
		} catch (Exception e) {
			result = null;
		} finally {
			// Only the input stream is closed; the connection itself is never disconnected here.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}
}
