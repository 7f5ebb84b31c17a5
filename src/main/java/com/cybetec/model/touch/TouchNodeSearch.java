/*
 * Touch node for search settings. The constructor sets the server flag, the substring flag and the
 * link. The collection lists, sourcePageId and pluginParameter start null or zero until callers
 * fill them.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import java.util.List;

public class TouchNodeSearch extends TouchNode {

	public boolean isServer;
	public boolean subString;
	public List<String> collections, skipCollections;
	public int link, sourcePageId;
	public String pluginParameter;
	
	public TouchNodeSearch(Rect rect, int event, int number, boolean isServer, boolean subString, int link) {
		super(rect, event, number);
		this.isServer = isServer;
		this.subString = subString;
		this.link = link;
	}

}
