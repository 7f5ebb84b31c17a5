/*
 * Hit area tied to a FieldCheckBox, with an integer group stored as given.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.field.FieldCheckBox;

public class TouchNodeCheckBox extends TouchNode {

	public FieldCheckBox field;
	public int group;

	public TouchNodeCheckBox(Rect rect, int event, int deep, FieldCheckBox field, int group) {
		super(rect, event, deep);
		this.field = field;
		this.group = group;
	}
}
