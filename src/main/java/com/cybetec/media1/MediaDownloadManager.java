/*
 * Runs media downloads for data records. It keeps a persisted list of download items and one
 * background thread per record id. Items enter through download or checkDatas, and downloadItem
 * registers and starts a worker that streams the URL into a file in the download directory. The
 * worker posts started, progress and finished messages to a main-looper handler, which passes each
 * one to the ProgressListeners whose key matches the item id. mSyncObject guards the thread map,
 * the listener list and the list changes a worker makes when it finishes.
 */
package com.cybetec.media1;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cybetec.AppMessage;
import com.cybetec.NewManager;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.thread.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MediaDownloadManager {
	private final Object mSyncObject = new Object();
	private File mDownloadDirectory;
	private MediaDownloads mDownloads;
	private OnChangeListener mListener;
	private List<ProgressListener> mDownloadProgressListeners = new ArrayList<ProgressListener>();
	/**
	 * Keyed by record id. An entry lives from the moment a thread is started until it succeeds,
	 * fails, is cancelled or is removed, and its presence stops a second thread starting for the
	 * same id.
	 */
	private Map<String, MediaDownloadThread> mDownloadThreads = new HashMap<String, MediaDownloadThread>();
	
	interface OnChangeListener {
		void onDownloadsChanged();
	}
	
	MediaDownloadManager(File downloadDirectory, OnChangeListener listener) {
		mDownloadDirectory = downloadDirectory;
		mDownloads = new MediaDownloads();
		mListener = listener;
	}
	
	/**
	 * Only sets each thread's cancel flag and forgets the threads. A worker stops at its next read
	 * and skips onSuccess and onError, so the list is not touched after destroy.
	 */
	void destroy() {
		synchronized (mSyncObject) {
			for (MediaDownloadThread thread : mDownloadThreads.values()) {
				thread.cancel();
			}
			mDownloadThreads.clear();
		}
	}
	
	/**
	 * After the list is synced with the model, every item still without a local file is started
	 * quietly; ids that already have a thread are skipped inside downloadItem.
	 */
	void checkDatas(EditionModel model, Set<String> processedDataIds) {
		mDownloads.checkDatas(model, processedDataIds);
		for (MediaDownloadItem item : mDownloads.getItems()) {
			if (!item.isDownloaded()) {
				downloadItem(item, false);
			}
		}
	}
	
	/**
	 * Tag choice: an explicit tagIndexType wins, then tagIndexTypeSwf, then the record's first
	 * media tag. For example (-1, 4) downloads tag 4, and if every source gives -1 nothing is
	 * added.
	 */
	void download(String dataId, int tagIndexType, int tagIndexTypeSwf) {
		MediaDownloadItem item = mDownloads.getItem(dataId);
		if (item != null) {
			// Already in the downloads
			NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.DOWNLOAD_DONE, null);
		} else {
			Data data = NewManager.getInstance().getTemplateModel().getData(dataId);
			// Determine tag index, -1 means none given
			if (tagIndexType == -1 && tagIndexTypeSwf != -1) {
				tagIndexType = tagIndexTypeSwf;
			}
			if (tagIndexType == -1) { 
				tagIndexType = data.getFirstMediaTag();
			}
			if (tagIndexType != -1) {
				item = new MediaDownloadItem(data, tagIndexType);
				mDownloads.addItem(item);
				downloadItem(item, true);
			}
		}
	}
	
	/**
	 * The running thread is cancelled only after the item has left the list. Its cancel flag makes
	 * onSuccess and onError return early, so a late finish neither saves nor removes anything.
	 */
	void deleteDownloaded(String dataId) {
		boolean removed = mDownloads.removeItem(dataId);
		if (removed) {
			// See if it is currently downloading
			synchronized (mSyncObject) {
				MediaDownloadThread thread = mDownloadThreads.get(dataId);
				if (thread != null) {
					thread.cancel();
				}
				mDownloadThreads.remove(dataId);
			}
			mListener.onDownloadsChanged();
		}
	}
	
	/**
	 * Without a download directory nothing starts and no change is reported.
	 */
	private void downloadItem(MediaDownloadItem item, boolean verbose) {
		if (mDownloadDirectory != null) {
			synchronized (mSyncObject) {
				if (mDownloadThreads.containsKey(item.dataId)) {
					// Already downloading
					return;
				}
				// The thread is put in the map inside the lock before it starts, so a concurrent
				// call for the same id finds it and returns.
				MediaDownloadThread thread = new MediaDownloadThread(item, verbose);
				mDownloadThreads.put(item.dataId, thread);
				thread.start();
			}
			if (verbose) {
				NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.DOWNLOAD_STARTED, null);
			}
			// Called outside the lock, after the thread is registered, so the listener sees the
			// item as in progress.
			mListener.onDownloadsChanged();
		}
	}
	
	MediaDownloads getDownloads() {
		return mDownloads;
	}
	
	void shuffle() {
		if (mDownloads.shuffle()) {
			mListener.onDownloadsChanged();
		}
	}
	
	String getDownloadSize(String dataId) {
		MediaDownloadItem item = mDownloads.getItem(dataId);
		return item != null ? item.formatFileSize() : null;
	}

	boolean isDownloaded(String dataId) {
		return mDownloads.getItem(dataId) != null;
	}
	
	/**
	 * A listener added while its download runs is given the current percentage at once instead of
	 * waiting for the next progress message.
	 */
	void addDownloadProgressListener(ProgressListener listener) {
		synchronized (mSyncObject) {
			mDownloadProgressListeners.add(listener);
			MediaDownloadThread thread = mDownloadThreads.get(listener.key);
			if (thread != null) {
				// Synchronize progress with existing thread
				listener.progress(thread.getCurrentProgress());
			}
		}
	}
	
	void removeDownloadProgressListener(ProgressListener listener) {
		synchronized (mSyncObject) {
			mDownloadProgressListeners.remove(listener);
		}
	}
	
	boolean isDownloadInProgress(String dataId) {
		synchronized (mSyncObject) {
			return mDownloadThreads.containsKey(dataId);
		}
	}
	
	/**
	 * Each worker handles one item. Its callbacks go through a Handler on the main looper, so
	 * handleMessage and the listeners run on the UI thread while run() does the network and file
	 * work.
	 */
	private class MediaDownloadThread extends Thread implements Handler.Callback {
		private MediaDownloadItem mItem;
		private Handler mHandler;
		private boolean mIsCanceled;
		private boolean mVerbose;
		private int mCurrentProgress;
		MediaDownloadThread(MediaDownloadItem item, boolean verbose) {
			mItem = item;
			mVerbose = verbose;
			mHandler = new Handler(Looper.getMainLooper(), this);
		}
		@Override
		public void run() {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				onStarted();
				onProgress(0);
				String url = mItem.getUrl();
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.connect();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					onError(connection.getResponseMessage());
					return;
				}
				// The response's content length becomes the item's size; an unknown length (-1) or
				// zero takes the error path, which removes the item.
				mItem.fileSize = connection.getContentLength();
				if (mItem.fileSize <= 0) {
					onError(null);
					return;
				}
				input = connection.getInputStream();
				// The extension is everything from the last dot of the URL, dot included, so
				// ".../song.mp3" is saved as "<id>.mp3" in the download directory.
				String ext = url.substring(url.lastIndexOf('.'));
				File file = new File(mDownloadDirectory, mItem.getId() + ext);
				file.mkdirs();
				// Any existing entry at the target path is deleted first, so createNewFile starts
				// an empty file.
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				output = new FileOutputStream(file);
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// On cancel the worker returns without calling onSuccess, so the item's file
					// stays unset; the finally block still closes the streams and the connection.
					if (mIsCanceled) {
						// Canceled: stop without setting the file
						input.close();
						return;
					}
					total += count;
					// Percentage of bytes read so far, computed in long to avoid overflow: 2048 of
					// 8192 bytes gives 25.
					onProgress((int) (total * 100 / mItem.fileSize));
					output.write(data, 0, count);
				}
				onProgress(100);
				onSuccess(file);
			} catch (Exception e) {
				onError(e.getMessage());
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) {
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		private void onStarted() {
			mHandler.sendMessage(mHandler.obtainMessage(0, mItem));
		}
		private void onProgress(int value) {
			mCurrentProgress = value;
			mHandler.sendMessage(mHandler.obtainMessage(1, mCurrentProgress, 0, mItem));
		}
		/**
		 * On success, the file is set, the list is saved and the thread leaves the map, all under
		 * the lock. The finished message then carries arg1 = 1.
		 */
		private void onSuccess(File file) {
			if (!mIsCanceled) {
				synchronized (mSyncObject) {
					mItem.file = file;
					mDownloads.save();
					mDownloadThreads.remove(mItem.getId());
				}
				mHandler.sendMessage(mHandler.obtainMessage(2, 1, 0, mItem));
			}
		}
		/**
		 * On failure, the item leaves both the thread map and the download list, so checkDatas
		 * will not retry it. The finished message carries arg1 = -1.
		 */
		private void onError(String message) {
			if (!mIsCanceled) {
				synchronized (mSyncObject) {
					mDownloadThreads.remove(mItem.getId());
					mDownloads.removeItem(mItem.getId());
				}
				mHandler.sendMessage(mHandler.obtainMessage(2, -1, 0, mItem));
			}
		}
		void cancel() {
			mIsCanceled = true;
		}
		int getCurrentProgress() {
			return mCurrentProgress;
		}
		// what: 0 started, 1 progress, 2 finished (arg1 < 0 on failure)
		@Override
		public boolean handleMessage(Message msg) {
			// Only failures trigger onDownloadsChanged here, with a message box only for verbose
			// (user-started) downloads.
			MediaDownloadItem item = (MediaDownloadItem)msg.obj;
			synchronized (mSyncObject) {
				for (ProgressListener listener : mDownloadProgressListeners) {
					if (listener.key.equals(item.getId())) {
						if (msg.what == 0) {
							listener.started();
						} else if (msg.what == 1) {
							listener.progress(msg.arg1);
						} else if (msg.what == 2) {
							listener.finished();
						}
					}
				}
			}
			if (msg.what == 2 && msg.arg1 < 0) {
				if (mVerbose) {
					NewManager.getInstance().getTemplateUIContainer().openMessageBox(AppMessage.DOWNLOAD_FAILED, null);
				}
				mListener.onDownloadsChanged();
			}
			return true;
		}
	}
}
