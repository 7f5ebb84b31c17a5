/*
 * Panel container that adds start scroll offsets on both axes, which the constructor leaves at
 * zero.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Panel;

public class UINodeContainerZoom extends UINodeContainerPanel {
	
	public int startScrollX, startScrollY;

	public UINodeContainerZoom(Rect rect, UINodeContainer parent, int deep, Panel panel) {
		super(rect, parent, deep, panel);
	}
}
