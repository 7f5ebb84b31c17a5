/*
 * Fetches per-article recommendations over HTTP and turns the JSON reply into ExternalData items
 * for the current edition model. getRecommendations registers a key with its URL, and a
 * FETCH_RECOMMENDATIONS request then starts an HTTP task for that key. The task's success callback
 * stores the reply's session value in a common field, parses the "list" array, adds each item to
 * the model and passes the new list to onFetchFinished. Switching the edition model drops every
 * registered key, while clearRecommendations drops a single one.
 */
package com.cybetec.services.data;

import com.cybetec.LogSystem;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.ExternalData;
import com.cybetec.network.HttpAsyncTask;
import com.cybetec.thread.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaboolaManager extends BaseDataManager {
	
	public static int FETCH_RECOMMENDATIONS;
	private Map<String, ArticleRecommendations> mRecommendations = new HashMap<String, ArticleRecommendations>();
	
	TaboolaManager() {}

	@Override
	protected List<Data> updateEditionModel(EditionModel editionModel) {
		mModel = editionModel;
		// Every registered task is dropped, so keys must be registered again through
		// getRecommendations before they can be fetched; nothing is returned to merge into the
		// model.
		mRecommendations.clear();
		return null;
	}
	
	@Override
	protected void fetchData(ExternalManagers.FetchRequest request, ExternalManagers.FetchListener listener) {
		// Other methodIds are ignored without calling the listener.
		if (request.methodId == FETCH_RECOMMENDATIONS) {
			fetchRecommendations(request.getStringArg(0), listener);
		}
	}

	@Override
	public void clearCache() {
		// do nothing!
	}
	
	/**
	 * Only the first URL given for a key is kept until the key is cleared or the edition model
	 * changes.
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
	 * A key that was never registered, or was cleared, is ignored and its listener is not called.
	 */
	private synchronized void fetchRecommendations(String key, ExternalManagers.FetchListener listener) {
		ArticleRecommendations recommendations = mRecommendations.get(key);
		if (recommendations != null) {
			recommendations.fetchData(listener);
		}		
	}
	
	/**
	 * The task's own data is cleared before the key is removed, so a later getRecommendations for
	 * that key starts a new task.
	 */
	public synchronized void clearRecommendations(String key) {
		ArticleRecommendations recommendations = mRecommendations.get(key);
		if (recommendations != null) {
			recommendations.clear();
			mRecommendations.remove(key);
		}		
	}
	
	class ArticleRecommendations extends FetchDataTask implements AsyncTask.AsyncTaskListener {

		private String mUrl;
		private String mKey;
		
		ArticleRecommendations(String key, String url) {
			mKey = key;
			mUrl = url;
		}
		
		@Override
		protected void doFetchData() {
			LogSystem.d("Fetch recommendations for "+mKey+", url = "+mUrl);
			new HttpAsyncTask(mUrl, true, true).start(this); 
		}

		@Override
		public void onAsyncTaskSuccess(Object data) {
			// The task result is cast to String; a body that is not a JSON object ends in the
			// JSONException branch and reports null.
			String response = (String) data;
			try {
				JSONObject obj = new JSONObject(response);
				// session
				String session = obj.optString("session");
				// The session is written before the list is parsed, so it is kept even when an
				// item later fails to parse.
				FieldManager.getInstance().getCommonField(FieldName.SESSION_ID).setValue(session);
				JSONArray array = obj.optJSONArray("list");
				List<Data> newList = new ArrayList<>();
				if (array != null) {
					for (int i=0; i<array.length(); i++) {
						// getJSONObject throws when an element is not an object; the whole fetch
						// then reports null, while items already added to the model stay there.
						final JSONObject item = array.getJSONObject(i);
						String articleId = BaseDataManager.getNextArticleId();
						ExternalData dataObject = new ExternalData(articleId) {
							@Override
							public String getExternalTagData(int tag) {
								switch (tag) {
								// Each tag reads one field of the item's JSON when asked, and a
								// missing field gives null.
								case 9:
									return item.optString("branding", null);
								case 3:
									return item.optString("name", null);
								case 12:
									return item.optString("description", null);
								case 8:
									return item.optString("created", null);
								case 27:
									return item.optString("views", null);
								case 11:
									return item.optString("url", null);
								case 5:
									try {
										JSONArray thumbs = item.optJSONArray("thumbnail");
										if (thumbs != null && thumbs.length() > 0) {
											String url = thumbs.optJSONObject(0).optString("url");
											if (url != null) {
												// Only the first thumbnail's URL is used and the
												// size is written as zeros, e.g. URL x gives
												// "U0:0:x".
												return "U"+0+":"+0+":"+url;
											}
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									// without a thumbnail the branding is returned
									return item.optString("branding", null);
								case 13:
									String founder = item.optString("origin", null);
									// Only an origin of "sponsored", in any letter case, yields
									// "1".
									return "sponsored".equalsIgnoreCase(founder)? "1": null;
								case -65:
									// Prefixes the task's key, e.g. key 42 gives "A-42".
									return String.format("A-%s", ArticleRecommendations.this.mKey);
								}
								return null;
							}
						};
						TaboolaManager.this.mModel.addExternalData(dataObject);
						newList.add(dataObject);
					}
				}
				onFetchFinished(newList);
				LogSystem.d("Recommendations are fetched "+newList.size());
			} catch (JSONException e) {
				e.printStackTrace();
				onFetchFinished(null);
			}
		}

		@Override
		public void onAsyncTaskFailure() {
			onFetchFinished(null);
		}
	}
}
