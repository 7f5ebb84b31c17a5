/*
 * Base hit area for ClickDetector: a rect, a mask of ClickDetector event bits, and a depth used to
 * choose the deepest node under a finger. Subclasses add the payload for their action.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.model.ExternalVisibility;
import com.cybetec.model.data.AnalyticsInfo;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Page;
import com.cybetec.model.ui.UINodeImage;

abstract public class TouchNode extends ExternalVisibility {
	public Rect rect;
	public int event;
	public int deep;
	/**
	 * Nodes with active false are skipped by every hit test.
	 */
	public boolean active = true;
	public boolean flash;
	public AnalyticsInfo analyticsClick;
	public String soundTap;
	public Page fromPage;
	public UINodeImage clickImageNode;
	public String articleId;
	

	TouchNode(Rect rect, int event, int deep) {
		this.rect = rect;
		this.event = event;
		this.deep = deep;
		// True if any tap bit is set; for example SINGLE_CLICK|DRAG (0x41) gives true, and DRAG
		// alone gives false.
		flash = (event & (ClickDetector.SINGLE_CLICK | ClickDetector.DOUBLE_CLICK | ClickDetector.TWO_FINGERS_CLICK)) > 0;
	}
	
	public void initFromArticle(Article article) {
	}
	
	public boolean overrideAnalyticsClick() {
		return false;
	}
}
