/*
 * Supplies a remote video URL for a Charlton live stream. It is not a data plugin, so getArticles
 * returns null.
 */
package com.cybetec.plugin;

import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;

import java.util.List;

public class GMPlugInCharltonVideo extends GMPlugIn {
	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}

	@Override
	public boolean isDataPlugin() {
		return false;
	}

	@Override
	public RemoteVideoResult getRemoteVideoArticles(String subsArticleId, String url) {
		RemoteVideoResult retval = new RemoteVideoResult();
		List<Data> videos = ((CharltonManager)ExternalManagers.get(ExternalManagers.CHARLTON)).getLiveVideo(url);
		// A null list gets a DIM fetch request keyed by url. An empty list leaves both url and
		// fetchRequest unset. Otherwise the URL is tag 1000 of the first item.
		if (videos == null) {
			retval.fetchRequest = new ExternalManagers.FetchRequest(
					ExternalManagers.CHARLTON, CharltonManager.FETCH_LIVE, TaskRunMode.DIM, url);
		} else if (videos.size() > 0) {
			retval.url = videos.get(0).getTagValue(1000);
		}
		return retval;
	}	
}
