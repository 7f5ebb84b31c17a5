package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.LoadAd;
import com.cybetec.model.data.BasePanel;

/**
 * View node that holds an ad to load and whether it sits at the bottom.
 */
public class UINodeAdView extends UINodeView {
	public LoadAd ad;
	public boolean isBottom; 

	public UINodeAdView(Rect rect, UINodeContainer parent, int deep, BasePanel panel, LoadAd ad) {
		super(rect, parent, deep, panel);
		this.ad = ad;
	}

}
