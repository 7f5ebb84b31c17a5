/*
 * Opens page 10007 on a newly created external article whose only tag is the action parameter. It
 * loads no data: getArticles returns null and isDataPlugin is false.
 */
package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.ui.stack.OpenPageBody;

public class GMPlugInCharltonVideoID extends GMPlugIn {
	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
	}

	@Override
	public void action(String article, final String parameter, int openPage) {
		// A null parameter makes the action do nothing.
		if (parameter != null) {
			String newArticleId = BaseDataManager.getNextArticleId();
			// The anonymous ExternalData answers tag 19 with the parameter and null for every
			// other tag. It is registered under a fresh id from getNextArticleId, so the page
			// opened next binds to it.
			NewManager.getInstance().getTemplateModel().addExternalData(new ExternalData(newArticleId) {
				
				@Override
				public String getExternalTagData(int tagId) {
					String value = null;
					switch (tagId) {
					case 19:
						value = parameter;
						break;
					}
					return value;
				}
			});
			NewManager.getInstance().getTemplateUIContainer().openPage(
					OpenPageBody.newBuilder(10007)
					.updateArticle(newArticleId)
					.build());
		}
	}
}
