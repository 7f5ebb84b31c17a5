/*
 * Touch node that adds one page number to TouchNode's rect, event and number.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeOpenPage extends TouchNode {
	public int pageNumber;

	public TouchNodeOpenPage(Rect rect, int event, int number, int page) {
		super(rect, event, number);
		this.pageNumber = page;
	}

}
