/*
 * Adds a side or corner bitmask, built from the four flag constants, to a touch node.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

/**
 * Touch region along an edge or corner of the screen, used to open and close pop pages on the
 * matching side. position is a bitmask: 1 left, 2 top, 4 right, 8 bottom (corners combine two).
 */
public class TouchNodeQuarter extends TouchNode {
	public static final int LEFT = 1;
	public static final int TOP = 2;
	public static final int RIGHT = 4;
	public static final int BOTTOM = 8;

	public int position;

	public TouchNodeQuarter(Rect rect, int event, int deep, int position) {
		super(rect, event, deep);
		// Stored as given; a top-left corner is LEFT | TOP, which is 3.
		this.position = position;
	}
}
