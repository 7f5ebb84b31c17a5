/*
 * Draw-object node that, when built from an Article, takes the article's FieldCheckBox and uses
 * its pageNumber as the group.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.field.FieldCheckBox;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public class UINodeCheckbox extends UINodeDrawObject {
	public FieldCheckBox field;
	public int group;

	public UINodeCheckbox(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		super(rect, parent, deep, panel);
		
	}

	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		
		// Throws ClassCastException if singleUserField is not a FieldCheckBox.
		field = (FieldCheckBox) article.singleUserField;
		group = article.pageNumber;
	}
}
