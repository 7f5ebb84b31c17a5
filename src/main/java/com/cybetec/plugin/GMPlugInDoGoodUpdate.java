/*
 * Combines two plugins. It first restores the article's stored user fields through
 * GMPlugInDoGoodUploads, then runs GMPlugInDoGoodSubmit's checks and upload, so those checks see
 * the freshly restored values.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;

public class GMPlugInDoGoodUpdate extends GMPlugIn {
	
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
		GMPlugInDoGoodUploads plugIn1 = (GMPlugInDoGoodUploads)getPlugIn(GMPlugInDoGoodUploads.class, true);
		plugIn1.updateUserFields(article);
		GMPlugInDoGoodSubmit plugIn2 = (GMPlugInDoGoodSubmit)getPlugIn(GMPlugInDoGoodSubmit.class, true);
		plugIn2.action(article, parameter, openPage);
	}
	
}
