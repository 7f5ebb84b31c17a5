/* Stand-in for the recommendations SDK's RecommendationsFetcher: sends the recommendations GET (with the kept cookies) and hands back the raw answer. */
package com.fentario.OBSDK.FetchRecommendations;

import android.content.Context;

import com.fentario.OBSDK.Utilities.OBCookieSyncer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.IOException;
import java.net.URI;

public class RecommendationsFetcher {

	private final HttpClient httpClient;
	private final RecommendationsUrlBuilder urlBuilder;
	private final HttpGet httpGet;
	private final OBCookieSyncer cookieSyncer;

	public RecommendationsFetcher(HttpClient httpClient, RecommendationsUrlBuilder urlBuilder, HttpGet httpGet, OBCookieSyncer cookieSyncer) {
		this.httpClient = httpClient;
		this.urlBuilder = urlBuilder;
		this.httpGet = httpGet;
		this.cookieSyncer = cookieSyncer;
	}

	public HttpResponse fetch(Context context, OBRequest request) throws IOException {
		httpGet.setURI(URI.create(urlBuilder.getUrl(context, request)));
		httpGet.setHeader("Accept", "application/json");
		if (cookieSyncer != null) {
			cookieSyncer.addCookies(httpGet);
		}
		HttpResponse response = httpClient.execute(httpGet);
		if (cookieSyncer != null) {
			cookieSyncer.keepCookies(response);
		}
		return response;
	}
}
