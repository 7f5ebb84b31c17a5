/*
 * Touch node that opens or closes a page or panel. The constructor stores the target kind (what),
 * the action and an id. The two factories preset a PAGE target with OPEN or CLOSE and fill one
 * extra field each. The other public fields keep their Java defaults, except animationSpeed, which
 * starts at -1.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeOpenClose extends TouchNode {
	public static final int OPEN = 0;
	public static final int CLOSE = 1; 
	public static final int OPEN_CLOSE = 2;
	
	public static final int PAGE = 0;
	public static final int PANEL = 1;
	
	public int id, what;
	public int action;
	public int pageType;
	public String article, newId, collection, newCollection;
	public boolean updateBaseValues, hideAutomatically, forgetCollection;
	public int animationSpeed = -1;
	public int fling;
	
	/**
	 * Both what and action are plain ints and what comes first, so swapping them still compiles.
	 */
	public TouchNodeOpenClose(Rect rect, int event, int number, int what, int action, int id) {
		super(rect, event, number);
		this.action = action;
		this.what = what;
		this.id = id;
	}
	
	public static TouchNodeOpenClose createOpenPage(Rect rect, int event, int number, int id, boolean forget) {
		TouchNodeOpenClose tn = new TouchNodeOpenClose(rect, event, number, PAGE, OPEN, id);
		tn.forgetCollection = forget;
		return tn;
	}
	
	public static TouchNodeOpenClose createClosePage(Rect rect, int event, int number, int id, int pageType) {
		TouchNodeOpenClose tn = new TouchNodeOpenClose(rect, event, number, PAGE, CLOSE, id);
		tn.pageType = pageType;
		return tn;
	}
	
}
