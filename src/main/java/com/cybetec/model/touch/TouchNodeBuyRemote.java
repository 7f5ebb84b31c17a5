/*
 * Hit area holding a SKU; link and plugin are not set by the constructor.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.plugin.GMPlugIn;

public class TouchNodeBuyRemote extends TouchNode {
	public String sku;
	public int link;
	public GMPlugIn plugin;
	
	public TouchNodeBuyRemote(Rect rect, int event, int deep, String sku) {
		super(rect, event, deep);
		this.sku = sku;
	}
	
	@Override
	public boolean overrideAnalyticsClick() {
		return true;
	}
}
