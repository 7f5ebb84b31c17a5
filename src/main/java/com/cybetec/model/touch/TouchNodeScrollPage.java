/*
 * Touch node with no data beyond the rect, event and number held by TouchNode.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeScrollPage extends TouchNode {

	public TouchNodeScrollPage(Rect rect, int event, int number) {
		super(rect, event, number);
	}

}
