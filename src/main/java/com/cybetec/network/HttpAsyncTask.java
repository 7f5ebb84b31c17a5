/*
 * Runs one HTTP request in the background through HttpClient. The constructor picks a POST or a
 * GET request object. doInBackground then either reads the body of a 200 response or only checks
 * that the status was 200. Each path opens a fresh HttpClient, executes the shared mRequest, then
 * calls destroy before returning.
 */
package com.cybetec.network;

import com.cybetec.thread.AsyncTask;

import java.net.HttpURLConnection;

/**
 * Background task that sends one request; the result is a String body when content is wanted,
 * otherwise Boolean.TRUE (null on failure).
 */
public class HttpAsyncTask extends AsyncTask {

    /**
     * Built once in the constructor; this class adds no parameters to it, so a POST goes out with
     * an empty form body.
     */
    private RequestAbstract mRequest;
    private boolean mHasContent;

    public HttpAsyncTask(String url, boolean urlEncoded, boolean hasContent) {
        // true selects RequestPost, which sends its parameters in the body; false selects
        // RequestGet, which puts them in the URL.
        if(urlEncoded) {
            mRequest = new RequestPost(url);
        } else {
            mRequest = new RequestGet(url);
        }
        mHasContent = hasContent;
    }

    @Override
    public Object doInBackground() {
        if (mHasContent) {
            return sendRequestForEntity();
        }
        // A 200 status gives Boolean.TRUE; any other status, a null connection or an exception
        // gives null instead of false.
        return sendRequest() ? Boolean.TRUE : null;
    }

    private String sendRequestForEntity() {
        String result = null;
        try {
            HttpClient client = new HttpClient();
            HttpURLConnection connection = client.execute(mRequest);
            if (connection != null) {
                int responseCode = connection.getResponseCode();
                // Only exactly 200 is read; any other code, including other 2xx codes, leaves
                // result null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        result = HttpClient.getStringFromInputStream(connection.getInputStream());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Skipped when execute or getResponseCode throws; otherwise destroy disconnects on a
            // separate thread.
            client.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean sendRequest() {
        boolean result = false;
        try {
            HttpClient client = new HttpClient();
            HttpURLConnection connection = client.execute(mRequest);
            if (connection != null) {
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    result = true;
                } else {
                    result = false;
                }
            }
            client.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
