/*
 * View node that, when built from an Article, stores the article's id in pageId. Otherwise pageId
 * stays null.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public class UINodeEpub extends UINodeView {
	public String pageId;

	public UINodeEpub(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		super(rect, parent, deep, panel);
	}
	
	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		pageId = article.id;
	}

}
