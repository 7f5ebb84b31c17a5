/*
 * Reports the comment count for an article from CommentsManager, keyed by the article id and its
 * data's baseId. If the count is not cached, it returns a background FETCH_COMMENTS_COUNT request
 * keyed by the article id. Articles without data yield an empty result.
 */
package com.cybetec.plugin;

import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.CommentsManager;
import com.cybetec.services.data.ExternalManagers;

public class GMPlugInCommentsCount extends GMPlugIn {
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult retval = new GetArticlesResult();
		Data data = article.page.model.getData(article.id);
		if (data != null) {
			retval.datas = ((CommentsManager)ExternalManagers.get(ExternalManagers.COMMENTS)).getCommentsCount(article.id, data.baseId);
			if (retval.datas == null) {
				retval.fetchRequest = new ExternalManagers.FetchRequest(
						ExternalManagers.COMMENTS, CommentsManager.FETCH_COMMENTS_COUNT, TaskRunMode.BG, article.id);
			}
		}
		return retval;
	}
}
