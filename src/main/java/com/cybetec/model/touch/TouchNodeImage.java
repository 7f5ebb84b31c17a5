/*
 * Hit area carrying two strings, hash and id, stored as passed.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeImage extends TouchNode {

	public String hash;
	public String id;

	public TouchNodeImage(Rect rect, int event, int deep, String hash, String id) {
		super(rect, event, deep);
		this.hash = hash;
		this.id = id;
	}
}
