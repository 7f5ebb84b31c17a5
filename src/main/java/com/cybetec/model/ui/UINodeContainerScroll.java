/*
 * Scroll container for scroll type, scrollbar mode, ticker data and scroll offsets. initFromPanel
 * copies only scrollbar and tickerScroll; scrollType and the remaining fields are set by callers.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Panel;

public class UINodeContainerScroll extends UINodeContainerPanel {
	public int startScroll, start;
	public boolean pullToRefresh, flip, containsDynamicWebView, pullToClose;
	public String externalCollection;
	public static final int SCROLL_TYPE_CAROUSEL = 0; 
	public static final int SCROLL_TYPE_CYCLIC_CAROUSEL = 1; 
	public static final int SCROLL_TYPE_CENTER_FOCUS = 2; 
	public static final int SCROLL_TYPE_DISCO = 3; 
	public static final int SCROLL_TYPE_VER = 4;
	public static final int SCROLL_TYPE_HOR = 5;

	/**
	 * Types 0 to 3 count as carousels, while SCROLL_TYPE_VER (4) and SCROLL_TYPE_HOR (5) do not.
	 * scrollType defaults to 0, so a new node reports true until scrollType is set.
	 */
	public boolean isCarousel() {
		return (scrollType <= SCROLL_TYPE_DISCO);
	}
	
	/**
	 * True for carousel types, or when the container holds a dynamic web view.
	 */
	public boolean childrenInSeparateContainer(){
		return isCarousel() || containsDynamicWebView;
	}
	
	public int scrollbar, scrollType;
	public int []tickerScroll;
	public Rect scrollRect;

	
	public UINodeContainerScroll(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		super(rect, parent, deep, panel);
	}

	@Override
	protected void initFromPanel(Panel panel) {
		super.initFromPanel(panel);
		scrollbar = panel.scrollbarMode;
		tickerScroll = panel.tickerScroll;
	}
}
