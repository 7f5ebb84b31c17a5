/*
 * Hit area with a page id and page type; tnScrollPage starts null and is not set here.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeDragPage extends TouchNode {

	public int pageId;
	public int pageType;
	public TouchNodeScrollPage tnScrollPage;

	public TouchNodeDragPage(Rect rect, int event, int deep, int pageId, int pageType) {
		super(rect, event, deep);
		this.pageId = pageId;
		this.pageType = pageType;
	}
}
