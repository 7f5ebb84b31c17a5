/*
 * Hit area with no payload beyond the base rect, mask and depth.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeEmpty extends TouchNode {

	public TouchNodeEmpty(Rect rect, int event, int deep) {
		super(rect, event, deep);
	}
}
