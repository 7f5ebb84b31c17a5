/*
 * Hit area holding an ICombo reference passed to the constructor.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.field.ICombo;

public class TouchNodeComboBox extends TouchNode {
	public ICombo combo;
	public TouchNodeComboBox(Rect rect, int event, int deep, ICombo combo) {
		super(rect, event, deep);
		this.combo = combo;
	}
}
