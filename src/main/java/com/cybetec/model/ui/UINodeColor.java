/*
 * Draw-object node for fill, focus and shadow settings, with no init logic. width starts at -1,
 * assigned after UINode's init runs. The other fields start at zero or false.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeColor extends UINodeDrawObject {
	public int width = -1;
	public int color;
	public int focusColor;
	public int roundCorners;
	public boolean isShadow;
	public int shadowOffsetX;
	public int shadowOffsetY;
	

	public UINodeColor(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		super(rect, parent, deep, panel);
	}

	

}
