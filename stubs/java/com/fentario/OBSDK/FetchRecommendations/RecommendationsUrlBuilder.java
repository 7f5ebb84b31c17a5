/* Stand-in for the recommendations SDK's RecommendationsUrlBuilder: the request address on the stand-in server,
   http://odb.outbrain.example/utils/get?key=<partner key>&url=<page url>&widget_id=<widget>&idx=<n>&apv=<true|false>&app_ver=<app version>. */
package com.fentario.OBSDK.FetchRecommendations;

import android.content.Context;

import com.fentario.OBSDK.Entities.OBLocalSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RecommendationsUrlBuilder {

	static final String BASE_URL = "http://odb.outbrain.example/utils/get";

	private final OBLocalSettings localSettings;

	public RecommendationsUrlBuilder(OBLocalSettings localSettings) {
		this.localSettings = localSettings;
	}

	public String getUrl(Context context, OBRequest request) throws UnsupportedEncodingException {
		return BASE_URL
				+ "?key=" + URLEncoder.encode(localSettings.getPartnerKey(), "UTF-8")
				+ "&url=" + URLEncoder.encode(request.getUrl(), "UTF-8")
				+ "&widget_id=" + URLEncoder.encode(request.getWidgetId(), "UTF-8")
				+ "&idx=" + request.getIdx()
				+ "&apv=" + FetchRecommendationsThread.SESSION_ADS_PAGE_VIEW
				+ "&app_ver=" + URLEncoder.encode(localSettings.getAppVersion(), "UTF-8");
	}
}
