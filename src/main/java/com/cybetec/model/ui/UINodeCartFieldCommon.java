/*
 * Text node that keeps the FieldBase list, the original text and the ProductDataItem it is given.
 * It also gets the article id during init when built from an Article. price is not set here.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldBase;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

import java.util.List;

public class UINodeCartFieldCommon extends UINodeTextBase {
	public String originalText, articleId;
	public List<FieldBase> fields;
	public float price;
	public ProductDataItem product;
	
	public UINodeCartFieldCommon(Rect rect, UINodeContainer parent, int deep, BasePanel panel, List<FieldBase> fields, String originalContent, ProductDataItem product) {
		super(rect, parent, deep, panel);
		this.fields = fields;
		this.originalText = originalContent;
		this.product = product;
	}
	
	/**
	 * This runs from the UINode constructor before this class's constructor assignments. articleId
	 * is filled only for Article elements.
	 */
	@Override
	protected void initFromArticle(Article element) {
		super.initFromArticle(element);
		articleId = element.id;
	}
	
}
