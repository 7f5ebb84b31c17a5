/*
 * Touch node whose uiNode reference to a UINodeContainerZoom stays null until a caller assigns it.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.model.ui.UINodeContainerZoom;

public class TouchNodeZoomPanel extends TouchNode {
	public UINodeContainerZoom uiNode;

	public TouchNodeZoomPanel(Rect rect, int event, int number) {
		super(rect, event, number);
	}
}
