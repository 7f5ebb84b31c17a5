/*
 * Lists the articles of the collection named by the lowercased USER_NAME field, passing true to
 * getArticlesByCollection. An empty or missing user name leaves the result empty.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;

public class GMPlugInGaiaReader extends GMPlugIn {
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult retval = new GetArticlesResult();
		String userName = FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString();
		if (userName != null && userName.length() > 0) {
			retval.datas = article.page.model.getArticlesByCollection(userName.toLowerCase(), true);
		}
		return retval;
	}

}
