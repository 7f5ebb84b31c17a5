/* Stand-in for the recommendations SDK's OBRequest: which page (url) and which widget to recommend for; idx is the widget's index on the page (0 = a new page view). */
package com.fentario.OBSDK.FetchRecommendations;

public class OBRequest {

	private final String url;
	private final String widgetId;
	private final int idx;

	public OBRequest(String url, String widgetId) {
		this(url, widgetId, 0);
	}

	public OBRequest(String url, String widgetId, int idx) {
		this.url = url;
		this.widgetId = widgetId;
		this.idx = idx;
	}

	public String getUrl() {
		return url;
	}

	public String getWidgetId() {
		return widgetId;
	}

	public int getIdx() {
		return idx;
	}
}
