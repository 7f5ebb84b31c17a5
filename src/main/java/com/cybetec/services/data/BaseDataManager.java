/*
 * Base for managers that fetch external data for an edition model, plus two one-shot fetch
 * helpers. Subclasses receive the current EditionModel through updateEditionModel and serve
 * requests through fetchData. FetchDataTask and FetchTask run doFetchData at most once per cached
 * result. A subclass's doFetchData must end by calling onFetchFinished, which caches a non-null
 * result and tells the stored listener whether anything changed.
 */
package com.cybetec.services.data;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;

import java.util.List;

public abstract class BaseDataManager {
	
	/**
	 * Hands out ids from one static counter that starts at -10000000, so the first calls return
	 * "-10000000", then "-9999999".
	 */
	public static String getNextArticleId() {
		int id = sArticleIdCounter;
		sArticleIdCounter++;
		return String.valueOf(id);
	}
	
	protected abstract List<Data> updateEditionModel(EditionModel model);
	
	protected abstract void fetchData(ExternalManagers.FetchRequest request, ExternalManagers.FetchListener listener);
	
	public abstract void clearCache();
	
	protected EditionModel mModel;
	
	abstract class FetchDataTask {
		
		private List<Data> mList;
		private boolean mIsFetching;
		private ExternalManagers.FetchListener mListener;
		
		public List<Data> getData() {
			return mList;
		}
		
		public void fetchData(ExternalManagers.FetchListener listener) {
			// A cached list or a fetch already in flight makes the call report false at once,
			// without fetching again.
			if (mList != null || mIsFetching) {
				listener.onFetchFinished(false);
			} else {
				mIsFetching = true;
				mListener = listener;
				doFetchData();
			}
		}
		
		void onFetchFinished(List<Data> list) {
			mIsFetching = false;
			// A null list means failure: nothing is cached, so a later fetchData call can retry.
			if (list != null) {
				mList = list;
				callback(true);
			} else {
				callback(false);
			}
		}
		
		private void callback(boolean forceUpdate) {
			if (mListener != null) {
				mListener.onFetchFinished(forceUpdate);
			}
		}
		
		public void updateModel(EditionModel model) {
			if (mList != null) {
				for (Data data : mList) {
					data.model = model;
				}
			}
		}
		
		public void clear() {
			// Removes the cached items from the manager's model before forgetting them, so the
			// next fetch starts from a clean model.
			if (mList != null && mModel != null) {
				for (Data data : mList) {
					mModel.removeExternalData(data);
				}
			}
			mList = null;
		}
		
		protected abstract void doFetchData();
		
	}
	
	/**
	 * Follows the same one-shot flow as FetchDataTask but caches a String result; clear only
	 * forgets that string.
	 */
	abstract class FetchTask {
		
		private String mResult;
		private boolean mIsFetching;
		private ExternalManagers.FetchListener mListener;
		
		public String getResult() {
			return mResult;
		}
		
		public void fetchData(ExternalManagers.FetchListener listener) {
			if (mResult != null || mIsFetching) {
				listener.onFetchFinished(false);
			} else {
				mIsFetching = true;
				mListener = listener;
				doFetchData();
			}
		}
		
		void onFetchFinished(String result) {
			mIsFetching = false;
			if (result != null) {
				mResult = result;
				callback(true);
			} else {
				callback(false);
			}
		}
		
		private void callback(boolean forceUpdate) {
			if (mListener != null) {
				mListener.onFetchFinished(forceUpdate);
			}
		}
		
		public void clear() {
			mResult = null;
		}
		
		protected abstract void doFetchData();
		
	}
	
	private static int sArticleIdCounter = -10000000;
	
}
