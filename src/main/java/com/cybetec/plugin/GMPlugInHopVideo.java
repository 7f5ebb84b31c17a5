/*
 * Resolves a live video URL through HopManager from the video id in tag 9 of an article. It serves
 * both a remote video request and a one-item article list. Both paths ask the manager for the
 * cached URL and return a DIM fetch request keyed by the video id when the URL is null.
 */
package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.HopManager;

import java.util.ArrayList;

public class GMPlugInHopVideo extends GMPlugIn {
	
	@Override
	public boolean isRemoteVideoPlugin() {
		return true;
	}

	@Override
	public RemoteVideoResult getRemoteVideoArticles(String subsArticleId, String url) {
		RemoteVideoResult retval = new RemoteVideoResult();
		Data data = NewManager.getInstance().getTemplateModel().getData(subsArticleId);
		String videoId = getVideoId(data);
		if (videoId != null) {
			retval.url = ((HopManager)ExternalManagers.get(ExternalManagers.HOP)).getLiveVideo(videoId);
			if (retval.url == null) {
				retval.fetchRequest = new ExternalManagers.FetchRequest(
						ExternalManagers.HOP, HopManager.FETCH_LIVE, TaskRunMode.DIM, videoId);
			}
		}
		return retval;
	}
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult retval = new GetArticlesResult();
		if (article.id != null) {
			Data data = article.page.model.getData(article.id);
			String videoId = getVideoId(data);
			if (videoId != null) {
				String url = ((HopManager)ExternalManagers.get(ExternalManagers.HOP)).getLiveVideo(videoId);
				// A null URL gets a fetch request. An empty string gives neither data nor a fetch
				// request.
				if (url == null) {
					retval.fetchRequest = new ExternalManagers.FetchRequest(
							ExternalManagers.HOP, HopManager.FETCH_LIVE, TaskRunMode.DIM, videoId);
				} else if (url.length() > 0) {
					// The article's own Data object is returned, with the URL written into its tag
					// 6.
					retval.datas = new ArrayList<Data>();
					retval.datas.add(data);
					data.putTagValue(6, url);
				}
			}
		}
		return retval;
	}
	
	/**
	 * Null data gives a null id, which makes both callers skip the lookup.
	 */
	private String getVideoId(Data data) {
		return data != null ? data.getTagValue(9) : null;
	}
}
