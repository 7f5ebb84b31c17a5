/*
 * Downloads collection XML files, one part at a time, into the template files directory and feeds
 * them to the edition model's collection parser, reporting to a FetchListener whether anything was
 * added. A CollectionsLoader owns one DownloadThread per load, mLoader holds at most one loader,
 * and each new load first cancels the current one. Each CollectionPartLoader builds the URL, local
 * file name and ETag key for a part, queues the download, and falls back to an existing local file
 * on error. It then parses on a BackgroundThread and calls its CompleteListener, which the owning
 * loader uses to count finished parts and reach onFinished.
 */
package com.cybetec.services.data;

import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.services.data.ExternalManagers.FetchListener;
import com.cybetec.services.data.ExternalManagers.FetchRequest;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.thread.DownloadThread;
import com.cybetec.thread.DownloadThread.DownloadListener;
import com.cybetec.thread.DownloadThread.DownloadTask;
import com.cybetec.thread.EtagCache;
import com.cybetec.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExternalCollectionsManager extends BaseDataManager  {
	/**
	 * Method id matched against FetchRequest.methodId.
	 */
	public static int FETCH_COLLECTIONS = 0;

	private CollectionsLoader mLoader;
	
	@Override
	protected List<Data> updateEditionModel(EditionModel model) {
		mModel = model;
		
		// A model swap stops any running load; null is returned because parts are added to the
		// model through addCollectionsData, not returned.
		cancelDownloading();
		
		return null;
	}

	@Override
	protected void fetchData(FetchRequest request, final FetchListener listener) {
		if (request.methodId == FETCH_COLLECTIONS) {
			cancelDownloading();
			
			mLoader = new CollectionsLoader();
			
			// A String argument loads one collection starting from its next part; otherwise the
			// argument must map collection names to whether the whole collection file is wanted.
			if (request.args[0] instanceof String) {
				mLoader.loadMoreArticlesFromStart((String)request.args[0], listener);
			} else {
				mLoader.loadMoreArticles((Map<String,Boolean>)request.args[0], listener);
			}			
		}
	}

	@Override
	public void clearCache() {
		// nothing
	}

	public void cancelDownloading() {
		if (mLoader != null) {
			// The field is cleared before cancel so the loader being canceled is no longer the
			// current one.
			CollectionsLoader loader = mLoader;
			mLoader = null;
			loader.cancel();
		}
	}

	/**
	 * latest loads the next part; otherwise the previous part is loaded, possibly followed by one
	 * more (see loadMoreArticlesFromEnd).
	 */
	public void loadMoreArticles(String collectionName, final boolean latest, final FetchListener listener) {
		cancelDownloading();
		
		mLoader = new CollectionsLoader();
		
		if (latest) {
			mLoader.loadMoreArticlesFromStart(collectionName, listener);
		} else {
			mLoader.loadMoreArticlesFromEnd(collectionName, listener);
		}
	}

	private class CollectionsLoader {
		/**
		 * Part loads still outstanding in a batch; onFinished runs when this reaches zero.
		 */
		private int mCounter;
		private FetchListener mListener;
		private DownloadThread mThread;
		private boolean mIsCanceled;
		/**
		 * Reported to the listener as hasNewContent.
		 */
		private boolean mWasCollectionAdded;

		public void loadMoreArticles(Map<String,Boolean> categoryList, FetchListener listener) {
			mListener = listener;
			// The counter is set before any load is queued, so a part that finishes early cannot
			// bring it to zero while others are still being started.
			mCounter = categoryList.size();

			mThread = new DownloadThread();
			mThread.start();
		
			if (categoryList.isEmpty()) {
				onFinished();
				return;
			}

			Iterator<Entry<String,Boolean>> it = categoryList.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String,Boolean> entry = it.next();
				String collectionName = entry.getKey();

				final CollectionPartLoader partLoader = new CollectionPartLoader();
				
				// true selects the whole collection file, marked by Integer.MAX_VALUE; false
				// selects the model's next part for that name.
				final int part = entry.getValue() ? Integer.MAX_VALUE : 
								 ExternalCollectionsManager.this.mModel.getNextCollectionPart(collectionName);
				
				partLoader.load(mThread, collectionName, part, new CompleteListener() {
					@Override
					public void complete() {
						if (partLoader.success) {
							// In a batch, only a part that yielded articles counts as new content;
							// a part with count 0 does not.
							if (partLoader.count>0) {
								mWasCollectionAdded = true;
							}
						}
						mCounter--;
						if (mCounter == 0) {
							onFinished();
						}
					}
				});
			}		
		}	
		
		public void cancel() {
			// The flag turns any later onFinished into a no-op, so a canceled loader reports once,
			// with false.
			mIsCanceled = true;
			mLoader = null;

			mThread.dead();
			if (mListener != this) {
				mListener.onFetchFinished(false);
			}
		}

		private void onFinished() {
			if (!mIsCanceled) {
				mLoader = null;

				mThread.dead();
				if (mListener != this) {
					mListener.onFetchFinished(mWasCollectionAdded);
				}
			}
		}

		public void loadMoreArticlesFromStart(String collectionName, FetchListener listener) {
			mListener = listener;

			mThread = new DownloadThread();
			mThread.start();

			final CollectionPartLoader partLoader = new CollectionPartLoader();

			final int part = ExternalCollectionsManager.this.mModel.getNextCollectionPart(collectionName);
			partLoader.load(mThread, collectionName, part, new CompleteListener() {
				@Override
				public void complete() {
					if (partLoader.success) {
						// Unlike the batch path, success alone counts as new content, whatever the
						// article count.
						mWasCollectionAdded = true;
					}

					onFinished();
				}
			});
		}

		public void loadMoreArticlesFromEnd(final String collectionName, FetchListener listener) {
			mListener = listener;
			
			mThread = new DownloadThread();
			mThread.start();
			
			final CollectionPartLoader partLoader = new CollectionPartLoader();
			
			// A part of -1 makes the part loader fail at once without downloading.
			final int part = ExternalCollectionsManager.this.mModel.getPrevCollectionPart(collectionName);
			partLoader.load(mThread, collectionName, part, new CompleteListener() {
				@Override
				public void complete() {
					// After part 0 loads, the model is asked again; if it now reports another
					// previous part (not -1), that part is loaded on the same thread before
					// finishing, so one call can bring in two parts and the result then depends on
					// the second part's success.
					if (part == 0) {
						if (partLoader.success) {
							if (ExternalCollectionsManager.this.mModel.getPrevCollectionPart(collectionName) == -1) {
								mWasCollectionAdded = true;
								onFinished();
							} else {
								final CollectionPartLoader secondLoader = new CollectionPartLoader();
								secondLoader.load(mThread, collectionName, ExternalCollectionsManager.this.mModel.getPrevCollectionPart(collectionName), new CompleteListener() {
									@Override
									public void complete() {
										if (secondLoader.success) {
											mWasCollectionAdded = true;
										}
										
										onFinished();
									}
								});
							}
						} else {
							onFinished();
						}
					} else {
						if (partLoader.success) {
							mWasCollectionAdded = true;
						}
						
						onFinished();
					}
				}
			});
		}		
				
		private class CollectionPartLoader {
			CompleteListener listener;
			/**
			 * Articles added by the parse; stays 0 when parsing throws.
			 */
			int count;
			/**
			 * True whenever a file was available to parse, even if the parse itself threw.
			 */
			boolean success;

			void load(DownloadThread thread, final String collectionName, final int part, CompleteListener listener) {
				this.listener = listener;
				
				// Negative parts fail immediately with success false.
				if (part>=0) {
					TemplateUrl templateUrl = NewManager.getInstance().getTemplateUrl();
					final String templateFilesDir = NewManager.getInstance().getTemplateFileDir();
					final EtagCache templateEtagCache = NewManager.getInstance().getTemplateEtagCache();

					String url = null;
					String localFileName = null;

					// Lower-casing first makes names that differ only in case share files and
					// cache keys.
					final String md5 = Utils.md5(collectionName.toLowerCase());
					
					final String key;
					
					// Example: for part 3 the ETag key is md5 + "-3" and the file is
					// collection-<md5>-3.xml; for Integer.MAX_VALUE the bare md5 and
					// collection-<md5>.xml are used.
					if (part==Integer.MAX_VALUE) {
						key = md5;
						url = templateUrl.getCollectionUrl(md5);
						localFileName = "collection-" + md5 + ".xml";
					} else {
						key = md5 + "-" + part;
						url = templateUrl.getCollectionUrl(md5, part);
						localFileName = "collection-" + md5 + "-" + part + ".xml";
					}
					
					final File file = new File(templateFilesDir, localFileName);

					LogSystem.d("Fetch collection " + collectionName + " (" + md5 + "), part " + part);
					
					DownloadTask task = new DownloadTask(url, templateFilesDir);

					task.setListener(new DownloadListener() {
						@Override
						public void onSuccess(boolean updated, final String etagInfo) {
							// The ETag is stored only for an updated download that sent one, so an
							// unchanged file keeps its earlier entry.
							if (updated && etagInfo != null) {
								templateEtagCache.putEtagInfo(key, etagInfo);
							}							

							onCollectionLoaded(collectionName, part, file);
						}
						
						@Override
						public void onError(String error) {
							// A download error still counts as loaded when an earlier copy of the
							// file exists locally.
							if (file.exists()) {
								onCollectionLoaded(collectionName, part, file);
							} else {
								onCollectionFailed(collectionName, part);
							}
						}
					});

					task.setEtagInfo(templateEtagCache.getEtagInfo(key));

					thread.newTask(task);
					
				} else {
					onFinished(false);
				}
			}
			
			private void onFinished(boolean success) {
				this.success = success;
				
				if (this.listener != null) {
					this.listener.complete();
				}
			}

			private void onCollectionFailed(String collectionName, int part) {
				try {
					// The model gets a null parser for a failed part; anything it throws is logged
					// and ignored so the listener still runs.
					mModel.addCollectionsData(null, collectionName, part);
				} catch (Exception e) {
					e.printStackTrace();
				}

				onFinished(false);
			}

			private void onCollectionLoaded(final String collectionName, final int part, final File file) {
				BackgroundThread thread = new BackgroundThread(new Runnable() {
					@Override
					public void run() {
						try {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							XmlPullParser parser = factory.newPullParser();
							parser.setInput(new FileInputStream(file), null);
							
							// Runs on the background thread; the owner's listener reads count only
							// after the completion callback.
							count = mModel.addCollectionsData(parser, collectionName, part);
							
							LogSystem.d("Collection " + collectionName + " is fetched with " + count + " articles");
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new CompleteListener() {
					@Override
					public void complete() {
						// Reports success even when the parse above threw, since a file was
						// present.
						onFinished(true);
					}
				});
				
				thread.start();
			}
		}		
	}
}
