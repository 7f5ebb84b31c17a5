/*
 * Container for a panel or an article. init records the page id, margins and parent background.
 * initFromPanel adds the panel id, base article id and analytics.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.AnalyticsInfo;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Panel;

public class UINodeContainerPanel extends UINodeContainer{
	public String baseArticleId;
	public AnalyticsInfo analyticsScroll, analyticsToEnd;

	public int panelId, pageId;
	public BasePanel.Offsets margins;
	public boolean inverse;
	public int parentBGColor;
	
	public UINodeContainerPanel(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		super(rect, parent, deep, panel);
	}

	@Override
	protected void init(BasePanel element) {
		// super.init runs the initFromArticle and initFromPanel overrides first, so pageId,
		// margins and parentBGColor are not yet set while those run.
		super.init(element);
		pageId = element.page.id;
		margins = element.margin;
		// Requires element.page to be non-null when the element has no parent.
		parentBGColor = (element.parent != null) ? element.parent.backgroundColor : element.page.background;
	}
	
	@Override
	protected void initFromArticle(Article element) {
		super.initFromArticle(element);
		// -1 marks a container built from an Article rather than a Panel.
		panelId = -1;
	}

	@Override
	protected void initFromPanel(Panel panel) {
		super.initFromPanel(panel);
		panelId = panel.id;
		baseArticleId = panel.baseArticleId;
		analyticsScroll = panel.analyticsScroll;
		analyticsToEnd = panel.analyticsToEnd;
	}

}
