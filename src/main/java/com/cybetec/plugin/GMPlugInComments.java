/*
 * Lists comments for an article and posts new ones through CommentsManager. getArticles asks the
 * manager for comments keyed by the article id and the data's baseId, filtered by tags built from
 * the plugin parameter. If nothing is cached, it returns a background fetch request. action
 * creates a comment and sends replies to their parent article.
 */
package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.CommentsManager;
import com.cybetec.services.data.ExternalManagers;

public class GMPlugInComments extends GMPlugIn {
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult retval = new GetArticlesResult();
		Data data = article.page.model.getData(article.id);
		if (data != null) {
			String tags = null;
			if (article.plugInParameter != null) {
				// Field placeholders in the parameter are expanded against this article. Without a
				// parameter, tags stays null.
				tags = article.page.model.formatStringWithFields(article.plugInParameter, article.id, null, false);
			}
			String key = article.id;
			retval.datas = ((CommentsManager)ExternalManagers.get(ExternalManagers.COMMENTS)).getComments(key, data.baseId, tags);
			if (retval.datas == null) {
				retval.fetchRequest = new ExternalManagers.FetchRequest(
						ExternalManagers.COMMENTS, CommentsManager.FETCH_COMMENTS, TaskRunMode.BG, key);
			}
		}
		return retval;
	}
	
	@Override
	public void action(String article, String parameter, int openPage) {
		Data data = NewManager.getInstance().getTemplateModel().getData(article);
		if (data != null) {
			String baseId = null;
			String parentId = data.getTagValue(19);
			// When tag 19 is set, the article is treated as a reply. The ids are swapped, so the
			// comment is created on the parent article with the original article as parentId, and
			// baseId comes from the parent's data.
			if (parentId != null) {
				String temp = article;
				article = parentId;
				parentId = temp;
				data = NewManager.getInstance().getTemplateModel().getData(article);
				if (data != null) {
					baseId = data.baseId;
				}
			} else {
				baseId = data.baseId;
			}
			// No comment is created when the parent's data cannot be found.
			if (baseId != null) {
				((CommentsManager)ExternalManagers.get(ExternalManagers.COMMENTS)).createComment(
						article, baseId, parentId, parameter);
			}
		}
	}
}
