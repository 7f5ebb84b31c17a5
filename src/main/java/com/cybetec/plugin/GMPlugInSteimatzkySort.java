/*
 * Holds the sort choice that GMPlugInSteimatzky reads, and supplies no data itself. action stores
 * a newly chosen article id and refreshes the page, and isButtonFocused highlights that choice.
 * setDefault turns a base id into an article id for the initial choice.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.ui.Environment;

public class GMPlugInSteimatzkySort extends GMPlugIn {
	String sortArticle;
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
	}
	
	@Override
	public void action(String articleId, String parameter, int link) {
		if(!TextUtils.equals(articleId, sortArticle)) {  
			sortArticle = articleId;
			Environment.getInstance().getPageStack().clearScroll();
			NewManager.getInstance().getTemplateUIContainer().refreshNormalPage(TaskRunMode.HOUR_GLASS);
		}
	}

	@Override
	public boolean isButtonFocused(String articleId, String parameter) {
	    return articleId != null && articleId.equals(sortArticle);
    }
	
	@Override
	public void setDefault(String value) {
		// The lookup result is stored without a check.
		String article = NewManager.getInstance().getTemplateModel().getArticleIdByBaseId(value);
		sortArticle = article;
	}

}
