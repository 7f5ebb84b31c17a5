/*
 * Hit area for a checkout; type takes PAY_PAL or CREDIT_CARD, and pageId is copied from
 * dataPageId.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeCheckout extends TouchNode {
	public static final int PAY_PAL = 0;
	public static final int CREDIT_CARD = 1;
	public int type;
	public int pageId;

	public TouchNodeCheckout(Rect rect, int event, int deep, int type, int dataPageId) {
		super(rect, event, deep);
		this.type = type;
		this.pageId = dataPageId;
	}
}
