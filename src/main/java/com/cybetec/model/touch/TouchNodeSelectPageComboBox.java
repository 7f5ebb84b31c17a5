/*
 * Touch node that copies combo box settings from an Article. The page id, level and filter come
 * from article.page, and articleId comes from the article itself. Both article and article.page
 * must be non-null.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.model.data.Article;

public class TouchNodeSelectPageComboBox extends TouchNode {
	public final int pageId;
	public int level;
	public String articleId;
	public int filterType;

	public TouchNodeSelectPageComboBox(Rect rect, int event, int number, Article article) {
		super(rect, event, number);
		pageId = article.page.comboboxPageId;
		level = article.page.comboboxLevel;
		articleId = article.id;
		filterType = article.page.comboboxFilter;
	}
}
