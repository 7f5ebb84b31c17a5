/*
 * Reports a view's size rectangle and its current horizontal and vertical scroll.
 */
package com.cybetec.ui.container;

import android.graphics.Rect;

public interface IScreenPosition {
	
	Rect getSizeRect();
	int getScrollYPos();
	int getScrollXPos();
	
}
