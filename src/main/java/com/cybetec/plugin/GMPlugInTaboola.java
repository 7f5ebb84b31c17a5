/*
 * Fetches Taboola recommendations for an article whose plugin parameter is a URL template. The
 * template is filled from fields, and the shared manager is asked for recommendations for that
 * article and URL. When none are available, a background fetch request is returned instead. action
 * drops the article's recommendations and refreshes the page, so the next getArticles call finds
 * none and asks for a fetch.
 */
package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.field.FieldCommon;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.TaboolaManager;

/**
 * Taboola plugin usage:
 * - plugin parameter: recommendation URL, formatted with fields
 * - FF - SessionID
 */
public class GMPlugInTaboola extends GMPlugIn {

	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult result = new GetArticlesResult();
		if (article.id != null && article.plugInParameter != null) {
			// init template ff
			FieldCommon sessionField = FieldManager.getInstance().getCommonField(FieldName.SESSION_ID);
			// Seeding happens before the URL is formatted, so a template that uses the session
			// field gets 'init' on first use.
			if (sessionField.getValue() == null)
				sessionField.setValue("init");
			
			// build recommendation URL
			String url = article.page.model.formatStringWithFields(article.plugInParameter, article.id, null, false);

			// get from manager 
			TaboolaManager mngr = (TaboolaManager) ExternalManagers.get(ExternalManagers.TABOOLA);
			result.datas = mngr.getRecommendations(article.id, url);
			if(result.datas == null) {
				result.fetchRequest = new ExternalManagers.FetchRequest(ExternalManagers.TABOOLA,
				        TaboolaManager.FETCH_RECOMMENDATIONS, TaskRunMode.BG, article.id);
			}
		}
		return result;
	}

	@Override
	public void action(String articleId, String parameter, int link) {
		TaboolaManager mngr = (TaboolaManager) ExternalManagers.get(ExternalManagers.TABOOLA);
		mngr.clearRecommendations(articleId);
		NewManager.getInstance().getTemplateUIContainer().refreshNormalPage();
	}
}
