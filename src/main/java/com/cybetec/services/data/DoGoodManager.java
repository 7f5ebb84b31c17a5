/*
 * Fetches JSON feeds by URL, turns each feed entry that carries a custom_data payload into an
 * ExternalData item added to the current edition model, and keeps the raw entry JSON for lookup by
 * the item's id. getData registers a per-URL task on first use, and fetchData later drives only
 * tasks registered that way. The task's HTTP callback parses the response and reports the built
 * list. The URL-to-task map and the id-to-entry map are shared state: clearCache drops both, and
 * updateEditionModel reads the tasks to return every item already built.
 */
package com.cybetec.services.data;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.ExternalData;
import com.cybetec.network.HttpAsyncTask;
import com.cybetec.services.data.ExternalManagers.FetchListener;
import com.cybetec.services.data.ExternalManagers.FetchRequest;
import com.cybetec.thread.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoGoodManager extends BaseDataManager {
	/**
	 * Keyed by feed URL; an entry exists only after getData has been called for that URL.
	 */
	private Map<String,DoGoodDataTask> mTaskList = new HashMap<String,DoGoodDataTask>();
	/**
	 * Raw feed entries keyed by the generated article id; filled while parsing and read by
	 * getArticleJson.
	 */
	private Map<String,JSONObject> mReadingData = new HashMap<String,JSONObject>();

	@Override
	public void clearCache() {
		for (DoGoodDataTask task : mTaskList.values()) {
			task.clear();
		}

		mTaskList.clear();
		mReadingData.clear();
	}

	@Override
	protected List<Data> updateEditionModel(EditionModel model) {
		// Stores the new model, so later additions and tag 3 lookups go to it, then returns the
		// union of every task's fetched list; tasks with no data yet contribute nothing.
		mModel = model;
		List<Data> result = new ArrayList<Data>();
		
		for (DoGoodDataTask task : mTaskList.values()) {
			if (task.getData() != null) {
				result.addAll(task.getData());
			}
		}

		return result;
	}

	@Override
	protected void fetchData(FetchRequest request, FetchListener listener) {
		// The first request argument is the feed URL; a URL never passed to getData has no task
		// here, so the request is dropped and the listener is not called.
		DoGoodDataTask task = mTaskList.get(request.getStringArg(0));
		if (task != null) {
			task.fetchData(listener);
		}
	}

	/**
	 * Creates and registers the task for an unseen URL, then returns whatever list that task
	 * currently holds, which may be null.
	 */
	public List<Data> getData(String url) {
		DoGoodDataTask task = mTaskList.get(url);
		if (task == null) {
			task = new DoGoodDataTask(url);
			mTaskList.put(url, task);
		}

		return task.getData();
	}

	class DoGoodDataTask extends FetchDataTask implements AsyncTask.AsyncTaskListener {
		private String mUrl;

		public DoGoodDataTask(String url) {
			super();
			mUrl = url;
		}

		@Override
		protected void doFetchData() {
			new HttpAsyncTask(mUrl, true, true).start(this);
		}
	
		@Override
		public void onAsyncTaskSuccess(Object data) {
			String val = (String)data;
			try {
				JSONObject obj = new JSONObject(val);
				JSONArray arr = obj.optJSONArray("subscriber_content");
				
				List<Data> descList = new ArrayList<Data>();
				
				// A response without a subscriber_content array yields an empty list, not a
				// failure.
				if (arr != null) {
					for (int i=0; i<arr.length(); i++) {
						final JSONObject articleJson = arr.getJSONObject(i);
						// An id is requested for every entry, including entries skipped below for
						// lacking custom_data.
						final String id = getNextArticleId();
						
						String cdata = articleJson.optString("custom_data", null);
						
						if (cdata != null) {
							mReadingData.put(id, articleJson);
							
							// custom_data is itself a JSON string, parsed into a second object; a
							// malformed one throws and fails the whole fetch.
							final JSONObject json = new JSONObject(cdata);
							
							ExternalData externalData = new ExternalData(id) {
								@Override
								public String getExternalTagData(int tagId) {
									// Tags not listed give null, and string tags give null when
									// their field is absent.
									String result = null;
									
									switch (tagId) {
											case 1:
												result = json.optString("Memo2", null);
												break;
											case 3:
												// The field holds the base id of another item in the
												// model, whose tag 3 value is borrowed; mModel is
												// read at call time, so the lookup follows whichever
												// model is current.
												String key = json.optString("!Amutot", null);
												if (key != null) {
													Data data = mModel.getDataByBaseId(key);
													if (data != null) {
														result = data.getTagValue(3);
													}
												}
												break;
											case 4:
												result = json.optString("Edit3", null);
												break;
											case 8:
												result = articleJson.optString("date_insert", null);
												break;
											case 9:
												// A missing Check5 counts as 0, so the tag is "1"
												// unless Check5 is present and nonzero.
												if (json.optInt("Check5", 0) == 0) {
													result = "1";
												}
												break;
											case 10:
												result = json.optString("Edit1", null);
												break;
											case 12:
												result = json.optString("Memo1", null);
												break;
											case 13:
												result = json.optString("Number2", null);
												break;
											case 14:
												result = json.optString("Edit2", null);
												break;
											case 1000:
												result = json.optString("Number1", null);
												break;
											case 1001:
												if (json.optInt("Check2", 0) != 0) {
													result = "1";
												}
												break;
											case 1002:
												if (json.optInt("Check3", 0) != 0) {
													result = "1";
												}
												break;
											case 1003:
												// Mirror of tag 1001: with Check2 = 1, tag 1001
												// gives "1" and this gives null; with Check2 absent
												// or 0 it is the reverse.
												if (json.optInt("Check2", 0) == 0) {
													result = "1";
												}
												break;
											case 1004:
												if (json.optInt("Check1", 0) != 0) {
													result = "1";
												}
												break;
									}
									
									return result;
								}
							};
							
							// Each item reaches the model as soon as it is built, before later
							// entries are parsed.
							mModel.addExternalData(externalData);
							
							descList.add(externalData);
						}
					}
				}

				onFetchFinished(descList);

			} catch (JSONException exc) {
				exc.printStackTrace();
				onFetchFinished(null);
			}
		}

		@Override
		public void onAsyncTaskFailure() {
			onFetchFinished(null);
		}	
	}

	/**
	 * Returns null for ids not produced by a parse since the last clearCache.
	 */
	public JSONObject getArticleJson(String key) {
		return mReadingData.get(key);
	}
}
