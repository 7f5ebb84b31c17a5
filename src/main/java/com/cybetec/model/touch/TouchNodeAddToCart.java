/*
 * Tap area that carries a Data object and a page id for an add-to-cart action, both stored as
 * given.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.model.data.Data;

public class TouchNodeAddToCart extends TouchNode {
	public Data data;
	public int pageId;

	public TouchNodeAddToCart(Rect rect, int event, int deep, Data data, int pageId) {
		super(rect, event, deep);
		this.data = data;
		this.pageId = pageId;
	}
}
