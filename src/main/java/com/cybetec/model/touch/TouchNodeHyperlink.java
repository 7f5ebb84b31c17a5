/*
 * Hit area holding a link string; linkedPage, internal and isWebSearch keep Java defaults until
 * assigned.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeHyperlink extends TouchNode {
	public String link;
	public int linkedPage;
	public boolean internal;
	public boolean isWebSearch;
	public TouchNodeHyperlink(Rect rect, int event, int deep, String link) {
		super(rect, event, deep);
		this.link = link;
	}
}
