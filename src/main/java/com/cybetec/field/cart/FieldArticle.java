/*
 * Base for read-only, non-editable fields whose text value subclasses extract from an Article.
 */
package com.cybetec.field.cart;

import com.cybetec.field.FieldCommon;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;

public abstract class FieldArticle extends FieldCommon
{
	public FieldArticle(FieldName field, int type)
	{
		super(field, false, type, false);
	}

	public abstract String getArticleValue(Article article);
}
