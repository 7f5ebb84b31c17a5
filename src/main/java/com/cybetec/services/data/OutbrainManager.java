/*
 * Wraps a recommendations SDK so that each article key gets its own cached list of Data objects. A
 * caller first registers a key and URL through getRecommendations, which creates an
 * ArticleRecommendations task. A later FETCH_RECOMMENDATIONS request for that key runs the task,
 * and the SDK's success callback turns each recommendation into an ExternalData that is added to
 * the current edition model and passed to onFetchFinished. updateEditionModel swaps in a new model
 * and returns every list fetched so far, and the key-to-task map is only touched under the
 * manager's lock.
 */
package com.cybetec.services.data;

import android.text.TextUtils;

import com.cybetec.LogSystem;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.ExternalData;
import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.Entities.OBThumbnail;
import com.fentario.OBSDK.FetchRecommendations.OBRequest;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.Outbrain;
import com.fentario.OBSDK.OutbrainException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutbrainManager extends BaseDataManager {
	
	public static int FETCH_RECOMMENDATIONS;
	/**
	 * Keyed by the caller's article key; entries are never removed here, so fetched lists survive
	 * edition model changes.
	 */
	private Map<String, ArticleRecommendations> mRecommendations = new HashMap<String, ArticleRecommendations>();
	
	OutbrainManager() {}

	@Override
	protected List<Data> updateEditionModel(EditionModel editionModel) {
		// The new model is stored first so that later fetches add their items to it; keys whose
		// data is still null are skipped.
		mModel = editionModel;
		List<Data> data = new ArrayList<Data>();
		for (ArticleRecommendations recommendations: mRecommendations.values()) {
			if (recommendations.getData() != null) {
				data.addAll(recommendations.getData());
			}
		}
		return data;
	}

	@Override
	public void clearCache() {
		// do nothing!
	}
	
	@Override
	protected void fetchData(ExternalManagers.FetchRequest request, ExternalManagers.FetchListener listener) {
		// Requests with any other methodId are ignored and their listener is never called.
		if (request.methodId == FETCH_RECOMMENDATIONS) {
			fetchRecommendations(request.getStringArg(0), listener);
		}
	}
	
	/**
	 * A key is registered only on its first call, so a later call with a different URL keeps the
	 * first URL. The task's current data is returned, which may be null before a fetch has
	 * finished.
	 */
	public synchronized List<Data> getRecommendations(String key, String url) {
		ArticleRecommendations recommendations = mRecommendations.get(key);
		if (recommendations == null) {
			recommendations = new ArticleRecommendations(key, url);
			mRecommendations.put(key, recommendations);
		}
		return recommendations.getData();
	}
	
	/**
	 * Keys never registered through getRecommendations are ignored, so that call has to come
	 * first.
	 */
	private synchronized void fetchRecommendations(String key, ExternalManagers.FetchListener listener) {
		ArticleRecommendations recommendations = mRecommendations.get(key);
		if (recommendations != null) {
			recommendations.fetchData(listener);
		}
	}
	
	class ArticleRecommendations extends FetchDataTask implements RecommendationsListener {

		private String mUrl;
		private String mKey;
		
		ArticleRecommendations(String key, String url) {
			mKey = key;
			mUrl = url;
		}
		
		@Override
		protected void doFetchData() {
			LogSystem.d("Fetch recommendations for "+mKey+", url = "+mUrl);
			try {
				// The SDK answers through this object's listener methods; an exception thrown
				// while issuing the request is reported like a failure, with null data.
				Outbrain.fetchRecommendations(new OBRequest(mUrl, "sdk_3"), this);
			} catch (OutbrainException e) {
				onFetchFinished(null);
			}
		}

		@Override
		public void onOutbrainRecommendationsFailure(Exception ex) {
			onFetchFinished(null);
		}

		@Override
		public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse recommendationsResponse) {
			List<Data> list = new ArrayList<>();
			// Each recommendation gets a fresh article id and is registered with the manager's
			// model, so updateEditionModel must have run before a fetch succeeds.
			for (final OBRecommendation recommendation: recommendationsResponse.getAll()) {
				String articleId = BaseDataManager.getNextArticleId();
				ExternalData dataObject = new ExternalData(articleId) {
					String origUrl;
					@Override
					protected String getExternalTagData(int tag) {
						// Values are read from the recommendation each time a tag is asked for;
						// empty strings and false flags become null, and true flags become "1".
						switch (tag) {
						case 3:
							return !TextUtils.isEmpty(recommendation.getContent())? recommendation.getContent(): null;
						case 8:
							return recommendation.getPublishDate() != null? recommendation.getPublishDate().toString(): null;
						case 4:
							return !recommendation.isSameSource()? "1": null;
						case 13:
							return recommendation.isPaid()? "1": null;
						case 11:
							// the click is registered only on the first request
							if (origUrl == null) {
								// A null result leaves origUrl unset, so the next request for this
								// tag asks the SDK again.
								origUrl = Outbrain.getOriginalContentURLAndRegisterClick(recommendation);
							}
							return origUrl;
						case 10:
							return !TextUtils.isEmpty(recommendation.getAuthor())? recommendation.getAuthor(): null;
						case 19:
							return recommendation.isVideo()? "1": null;
						case 5:
							OBThumbnail img = recommendation.getThumbnail();
							// Width, height and URL are joined with colons, e.g. a 300 by 200
							// thumbnail at x gives "U300:200:x".
							return img != null? "U"+img.getWidth()+":"+img.getHeight()+":"+img.getUrl(): null;
						case 15:
							return !TextUtils.isEmpty(recommendation.getUrl())? recommendation.getUrl(): null;
						case 9:
							return !TextUtils.isEmpty(recommendation.getSourceName())? recommendation.getSourceName(): null;
						}
						return null;
					}
				};
				OutbrainManager.this.mModel.addExternalData(dataObject);
				list.add(dataObject);
			}
			LogSystem.d("Recommendations are fetched "+list.size());
			onFetchFinished(list);
		}
	}
}
