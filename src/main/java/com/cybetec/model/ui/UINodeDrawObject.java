/*
 * UI node for drawn content that adds an overlap flag, which starts false.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeDrawObject extends UINode {
	public boolean overlap;

	public UINodeDrawObject(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		super(rect, parent, deep, panel);
	}
}
