package com.cybetec.services.data;

import android.text.TextUtils;

import com.cybetec.AppMessage;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.ExternalData;
import com.cybetec.network.HttpAsyncTask;
import com.cybetec.services.data.ExternalManagers.FetchListener;
import com.cybetec.services.data.ExternalManagers.FetchRequest;
import com.cybetec.thread.AsyncTask;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Charlton TV service: channels, FAQ, live streams, pay-per-view events and the user's
 * purchases. Every list is null until fetched and kept until clearCache (the portal and the
 * Facebook session call it when the user changes).
 *
 * Server: CHARLTON_URL. Every request carries sid=<portal SID field> when the user has one.
 *   GET  channels                 -> {"items":[record, ...]}  tag 26 "1" = paid channel, "0" free
 *   GET  faq                      -> {"items":[record, ...]}  a record may hold "items": its entries
 *   GET  live?id=<tag 19 id>      -> {"items":[record, ...]}  tag 1000 = stream URL
 *   GET  ppv?p1=<a>&p2=<b>        -> {"items":[record, ...]}  a;b = the PPV plug-in's parameter
 *   GET  purchases                -> {"items":[record, ...]}
 *   POST forgot-password?email=<email> -> HTTP 200 when the mail is sent
 * A record is an object of tag id -> tag text, like a control.xml record, e.g.
 * {"3":"Sport 1","5":"U0:0:http://charlton.example/logo.png","19":"sport1","26":"1"}.
 */
public class CharltonManager extends BaseDataManager {

	public static int FETCH_CHANNELS = 0;
	public static int FETCH_FAQ = 1;
	public static int FETCH_LIVE = 2;
	public static int FETCH_PPV = 3;
	public static int FETCH_PURCHASES = 4;

	private static final String CHARLTON_URL = "https://charlton.example/api/";

	private CharltonDataTask mChannels = new CharltonDataTask("channels");
	private CharltonDataTask mFAQ = new CharltonDataTask("faq");
	private CharltonDataTask mPPV = new CharltonDataTask("ppv");
	private CharltonDataTask mPurchases = new CharltonDataTask("purchases");
	private Map<String, CharltonDataTask> mLiveVideos = new HashMap<String, CharltonDataTask>();

	CharltonManager() {}

	@Override
	public void clearCache() {
		mChannels.clear();
		mFAQ.clear();
		mPPV.clear();
		mPurchases.clear();
		for (CharltonDataTask task : mLiveVideos.values()) {
			task.clear();
		}
		mLiveVideos.clear();
	}

	@Override
	protected List<Data> updateEditionModel(EditionModel model) {
		mModel = model;
		List<Data> result = new ArrayList<Data>();

		mChannels.addAllData(result);
		mFAQ.addAllData(result);
		mPPV.addAllData(result);
		mPurchases.addAllData(result);
		for (CharltonDataTask task : mLiveVideos.values()) {
			task.addAllData(result);
		}

		return result;
	}

	@Override
	protected void fetchData(FetchRequest request, FetchListener listener) {
		if (request.methodId == FETCH_CHANNELS) {
			mChannels.fetchData(listener);
		} else if (request.methodId == FETCH_FAQ) {
			mFAQ.fetchData(listener);
		} else if (request.methodId == FETCH_LIVE) {
			getLiveTask(request.getStringArg(0)).fetchData(listener);
		} else if (request.methodId == FETCH_PPV) {
			mPPV.mParams = new String[] {"p1", request.getStringArg(0), "p2", request.getStringArg(1)};
			mPPV.fetchData(listener);
		} else if (request.methodId == FETCH_PURCHASES) {
			mPurchases.fetchData(listener);
		}
	}

	public List<Data> getChannels() {
		return mChannels.getData();
	}

	/**
	 * The entries of the FAQ record with this id, or the whole FAQ list for any other id.
	 */
	public List<Data> getFAQ(String id) {
		return mFAQ.getEntries(id);
	}

	/**
	 * The stream records of a channel id (tag 19); the task is created on the first call.
	 */
	public List<Data> getLiveVideo(String id) {
		return getLiveTask(id).getData();
	}

	/**
	 * The entries of the PPV record with this id, or the whole PPV list for a null or other id.
	 */
	public List<Data> getPPV(String id) {
		return mPPV.getEntries(id);
	}

	public List<Data> getPurchases() {
		return mPurchases.getData();
	}

	public void forgotPassword(String email) {
		final NewManager nm = NewManager.getInstance();
		nm.showWaitingDialog(TaskRunMode.DIM);

		StringBuilder url = new StringBuilder(CHARLTON_URL).append("forgot-password");
		addParam(url, "email", email);

		new HttpAsyncTask(url.toString(), true, false).start(new AsyncTask.AsyncTaskListener() {
			@Override
			public void onAsyncTaskSuccess(Object data) {
				nm.closeWaitingDialog();
				nm.getTemplateUIContainer().openMessageBox(AppMessage.PASSWORD_SENT, null);
			}

			@Override
			public void onAsyncTaskFailure() {
				nm.closeWaitingDialog();
				nm.getTemplateUIContainer().openMessageBox(AppMessage.PASSWORD_ERROR, null);
			}
		});
	}

	private CharltonDataTask getLiveTask(String id) {
		CharltonDataTask task = mLiveVideos.get(id);
		if (task == null) {
			task = new CharltonDataTask("live", "id", id);
			mLiveVideos.put(id, task);
		}
		return task;
	}

	private static void addParam(StringBuilder url, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			url.append(url.indexOf("?") < 0 ? '?' : '&').append(key).append('=').append(Utils.encodeURLComponent(value));
		}
	}

	/**
	 * One list of records from one endpoint; the entries of each record are kept by its id.
	 */
	class CharltonDataTask extends FetchDataTask implements AsyncTask.AsyncTaskListener {
		private String mPath;
		String[] mParams;
		private Map<String, List<Data>> mEntries = new HashMap<String, List<Data>>();

		CharltonDataTask(String path, String... params) {
			mPath = path;
			mParams = params;
		}

		List<Data> getEntries(String id) {
			List<Data> entries = id != null ? mEntries.get(id) : null;
			return entries != null ? entries : getData();
		}

		void addAllData(List<Data> result) {
			if (getData() != null) {
				result.addAll(getData());
			}
			for (List<Data> entries : mEntries.values()) {
				result.addAll(entries);
			}
		}

		@Override
		protected void doFetchData() {
			StringBuilder url = new StringBuilder(CHARLTON_URL).append(mPath);
			for (int i = 0; i + 1 < mParams.length; i += 2) {
				addParam(url, mParams[i], mParams[i + 1]);
			}
			addParam(url, "sid", FieldManager.getInstance().getCommonField(FieldName.SID).getString());

			LogSystem.d("Charlton request " + mPath);
			new HttpAsyncTask(url.toString(), false, true).start(this);
		}

		@Override
		public void onAsyncTaskSuccess(Object data) {
			try {
				JSONObject json = new JSONObject((String) data);
				onFetchFinished(parseItems(json.optJSONArray("items")));
			} catch (JSONException e) {
				e.printStackTrace();
				onFetchFinished(null);
			}
		}

		@Override
		public void onAsyncTaskFailure() {
			onFetchFinished(null);
		}

		private List<Data> parseItems(JSONArray items) throws JSONException {
			List<Data> result = new ArrayList<Data>();
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					final JSONObject item = items.getJSONObject(i);
					ExternalData data = new ExternalData(getNextArticleId()) {
						@Override
						protected String getExternalTagData(int tagId) {
							return item.optString(String.valueOf(tagId), null);
						}
					};
					mModel.addExternalData(data);
					result.add(data);
					mEntries.put(data.id, parseItems(item.optJSONArray("items")));
				}
			}
			return result;
		}

		@Override
		public void clear() {
			if (mModel != null) {
				for (List<Data> entries : mEntries.values()) {
					for (Data data : entries) {
						mModel.removeExternalData(data);
					}
				}
			}
			mEntries.clear();
			super.clear();
		}
	}
}
