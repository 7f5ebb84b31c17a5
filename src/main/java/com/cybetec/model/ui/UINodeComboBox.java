/*
 * Text node that holds the ICombo passed to its constructor and a productId that is left null for
 * callers.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.field.ICombo;
import com.cybetec.model.data.BasePanel;

public class UINodeComboBox extends UINodeTextBase {
	public ICombo combo;
	public String productId;

	public UINodeComboBox(Rect rect, UINodeContainer parent, int deep, BasePanel panel, ICombo combo) {
		super(rect, parent, deep, panel);
		this.combo = combo;
	}

}
