/*
 * Touch node that adds one group value to TouchNode's rect, event and number.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodePageGroup extends TouchNode {
	public int group;

	public TouchNodePageGroup(Rect rect, int event, int number, int group) {
		super(rect, event, number);
		this.group = group;
	}
}
