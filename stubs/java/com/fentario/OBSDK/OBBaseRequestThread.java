/* Stand-in for the recommendations SDK's OBBaseRequestThread: a worker thread with its own (plain http) client that runs one request (handleRequest) and then closes the client. */
package com.fentario.OBSDK;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.io.IOException;

public abstract class OBBaseRequestThread extends Thread {

	private static final int TIMEOUT_MS = 15000;

	protected final HttpClient httpClient;

	public OBBaseRequestThread(Context applicationContext) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT_MS)
				.setSocketTimeout(TIMEOUT_MS)
				.build();
		// The recommendations server is spoken to over plain http only. Cookies are handled by
		// OBCookieSyncer, not by the client.
		httpClient = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(
						RegistryBuilder.<ConnectionSocketFactory>create()
								.register("http", PlainConnectionSocketFactory.getSocketFactory())
								.build()))
				.setDefaultRequestConfig(config)
				.disableCookieManagement()
				.build();
	}

	protected abstract void handleRequest();

	@Override
	public void run() {
		try {
			handleRequest();
		} finally {
			try {
				((CloseableHttpClient) httpClient).close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
