/*
 * Static registry of the external data managers, keyed by the integer ids below. get lazily
 * creates and caches one manager per id and hands it the current edition model. updateEditionModel
 * pushes a new model to every created manager and collects the items they return, along with items
 * registered through addExternalData. fetchData sends each FetchRequest to its manager and merges
 * their callbacks into one FetchListener call.
 */
package com.cybetec.services.data;

import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.ExternalData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalManagers {

	public static final int OUTBRAIN = 0;
	public static final int COMMENTS = 1;
	public static final int CHARLTON = 2;
	public static final int EXTERNAL_COLLECTIONS = 3;
	public static final int KIDS_TV = 4;
	public static final int HOP = 5;
	public static final int DO_GOOD = 6;
	public static final int TABOOLA = 7;
	public static final int ADS = 8;


	public static interface FetchListener {
		void onFetchFinished(boolean hasNewContent);
	}


	/**
	 * Holds only managers created so far; updateEditionModel reaches no others.
	 */
	static private Map<Integer,BaseDataManager> sManagers = new HashMap<Integer,BaseDataManager>();
	static private EditionModel sModel;
	/**
	 * Items added through addExternalData, returned again on every model update.
	 */
	private static List<Data> sDataList = new ArrayList<Data>();

	
	static public BaseDataManager get(int type) {
		return get(type, true);
	}

	static public BaseDataManager get(int type, boolean autoCreated) {
		BaseDataManager manager = sManagers.get(type);

		// With autoCreated false, a missing manager yields null instead of being created; an id
		// outside the switch yields null either way.
		if (manager == null && autoCreated) {
			switch (type) {
				case OUTBRAIN:
					manager = new OutbrainManager();
					break;
				case COMMENTS:
					manager = new CommentsManager();
					break;
				case CHARLTON:
					manager = new CharltonManager();
					break;
				case EXTERNAL_COLLECTIONS:
					manager = new ExternalCollectionsManager();
					break;
				case KIDS_TV:
					manager = new KidsTVManager();
					break;
				case HOP:
					manager = new HopManager();
					break;
				case DO_GOOD:
					manager = new DoGoodManager();
					break;
				case TABOOLA:
					manager = new TaboolaManager();
					break;
				case ADS:
					manager = new AdsManager();
					break;
			}
			
			if (manager != null) {
				// A manager created before any updateEditionModel call starts with a null model.
				manager.mModel = sModel;
				
				sManagers.put(type, manager);
			}
		}
		
		return manager;
	}

	static public List<Data> updateEditionModel(EditionModel model) {
		sModel = model;
		List<Data> dataList = new ArrayList<Data>();
		
		Collection<BaseDataManager> managers = sManagers.values();
		for (BaseDataManager manager : managers) {
			List<Data> ldata = manager.updateEditionModel(model);
			if (ldata != null) {
				dataList.addAll(ldata);
			}
		}

		// Globally added items come last, after every manager's items.
		dataList.addAll(sDataList);

		return dataList;
	}

	static public void fetchData(List<FetchRequest> requests, final FetchListener listener) {
		new FetchTaskRunner(requests, listener);
	}
	
	static public void fetchData(FetchRequest request, final FetchListener listener) {
		List<FetchRequest> list = new ArrayList<FetchRequest>();
		list.add(request);
		
		new FetchTaskRunner(list, listener);
	}



	static private class FetchTaskRunner {
		private int mCounter;
		private boolean mUpdate;
		
		public FetchTaskRunner(List<FetchRequest> requests, final FetchListener listener) {
			// The counter is set before any manager is called, so a manager that answers
			// synchronously cannot bring it to zero early.
			mCounter = requests.size();
			
			// An empty request list reports false at once.
			if (mCounter == 0 && listener != null) {
				listener.onFetchFinished(false);
			}
				
			for (FetchRequest request : requests) {
				BaseDataManager manager = ExternalManagers.get(request.managerId);
				
				manager.fetchData(request, new FetchListener() {
					@Override
					public void onFetchFinished(boolean hasNewContent) {
						mCounter--;
						
						// Results are OR-ed, so one manager reporting true makes the merged result
						// true; the outer listener fires only after every manager has called back.
						mUpdate |= hasNewContent;
						
						if (mCounter == 0 && listener != null) {
							listener.onFetchFinished(mUpdate);
						}
					}
				});
			}
		}
	}
	
	static public class FetchRequest {
		public TaskRunMode runMode;
		int managerId;
		int methodId;
		Object[] args;
		
		public FetchRequest(int managerId, int methodId, TaskRunMode runMode, Object... args) {
			this.managerId = managerId;
			this.methodId = methodId;
			this.runMode = runMode;
			this.args = args;
		}
		
		String getStringArg(int index) {
			return (String) args[index];
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof FetchRequest) {
				FetchRequest r = (FetchRequest)o;
				if (r.managerId == managerId && 
					r.methodId == methodId) {
					
					if (r.args == null && args == null) {
						return true;
					}
					
					if (r.args == null || args == null || r.args.length != args.length) {
						return false;
					}
					
					// Arguments are compared pairwise: a null matches only a null, and equals
					// decides otherwise.
					for (int i=0; i<args.length; i++) {
						if (r.args[i] == null && args[i] != null) {
							return false;
						}
						
						if (r.args[i] != null && args[i] == null) {
							return false;
						}
						
						if (r.args[i] != null && args[i] != null) {
							if (!r.args[i].equals(args[i])) {
								return false;
							}
						}
					}
					
					return true;
				}
			}
			
			return false;
		}
	}

	/**
	 * sModel must already be set by updateEditionModel, because the item is also added to the
	 * current model.
	 */
	public static void addExternalData(ExternalData data) {
		sDataList.add(data);
		sModel.addExternalData(data);
	}
	
	/**
	 * Private constructor; all members are static.
	 */
	private ExternalManagers() {

	}
}
