/*
 * Supplies Outbrain recommendations for an article whose data carries a URL in header tag 11. The
 * shared Outbrain manager is asked for recommendations keyed by article id and URL.
 */
package com.cybetec.plugin;

import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.OutbrainManager;

/**
 * Outbrain plugin; usage: 
 * - articles with header-tag: 11 (RecommendationURL)
 */
public class GMPlugInOutbrain extends GMPlugIn {
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult result = new GetArticlesResult();
		if(article.id != null) {
			Data data = article.page.model.getData(article.id);
			if(data != null) {
				String url = data.getTagValue(11);
				if(url != null) {
					OutbrainManager mngr = (OutbrainManager) ExternalManagers.get(ExternalManagers.OUTBRAIN);
					result.datas = mngr.getRecommendations(article.id, url);
					// A null list means the manager holds nothing for this article yet, so the
					// result carries a background fetch request instead of data.
					if(result.datas == null) {
						result.fetchRequest = new ExternalManagers.FetchRequest(ExternalManagers.OUTBRAIN, 
								OutbrainManager.FETCH_RECOMMENDATIONS, TaskRunMode.BG, article.id);
					}
				}
			}
		}
		return result;
	}
}
