/*
 * Hit area for an action on a TemplateUrl; action should hold OPEN, ARCHIVE or DOWNLOAD, and the
 * constructor stores any int it gets.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.model.TemplateUrl;

public class TouchNodeEdition extends TouchNode {

	public static final int OPEN = 0;
	public static final int ARCHIVE = 1;
	public static final int DOWNLOAD = 2;

	public int action;
	public TemplateUrl url;

	public TouchNodeEdition(Rect rect, int event, int deep, int action, TemplateUrl url) {
		super(rect, event, deep);
		this.action = action;
		this.url = url;
	}
}
