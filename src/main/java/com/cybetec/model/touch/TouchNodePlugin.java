/*
 * Touch node that bundles a GMPlugIn with an article id, a parameter string and a link value. The
 * constructor stores each one as given, with no checks, after passing rect, event and number to
 * TouchNode.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.plugin.GMPlugIn;

public class TouchNodePlugin extends TouchNode {
	public GMPlugIn plugin;
	public String pluginParameter;
	public String articleId;
	public int link;

	public TouchNodePlugin(Rect rect, int event, int number, GMPlugIn plugin, String articleId, String pluginParameter, int link) {
		super(rect, event, number);
		this.plugin = plugin;
		this.articleId = articleId;
		this.pluginParameter = pluginParameter;
		this.link = link;
	}

}
