/*
 * Text node for an editable field. Its hint, tab order, typed field and input type are copied from
 * an Article during init. product is not set here.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldTyped;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public class UINodeCartFieldEdited extends UINodeTextBase {
	public FieldTyped field;
	public String hint;
	public int inputType;
	public int tabOrder;
	public ProductDataItem product;

	public UINodeCartFieldEdited(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		super(rect, parent, deep, panel);
	}

	@Override
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		hint = article.userFieldHint;
		tabOrder = article.tabOrder;
		field = (FieldTyped) article.singleUserField;
		inputType = article.getInputType();
	}
}
