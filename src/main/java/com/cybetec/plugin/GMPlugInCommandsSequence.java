/*
 * Forwards its action parameter and article id to the template UI container's
 * handleCommandsSequence. It supplies no articles and is not a data plugin.
 */
package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.model.data.Article;

public class GMPlugInCommandsSequence extends GMPlugIn {
	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
	}
	
	@Override
	public void action(String article, String parameter, int openPage) {
		NewManager.getInstance().getTemplateUIContainer().handleCommandsSequence(parameter, article);
	}
}
