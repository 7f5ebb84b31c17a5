/*
 * Downloads files from URLs into a target folder on a small pool of background threads. Callers
 * queue LoadTask entries with downloadFile or downloadFiles; the first such call starts the
 * workers, and every call wakes them. Workers take tasks from the shared list under mSyncObject,
 * skip any URL another worker is already fetching, and stream the content to disk. An idle worker
 * waits on its own monitor until wakeUp or dead is called.
 */
package com.cybetec.thread;

import com.cybetec.LogSystem;
import com.cybetec.LogSystem.Tag;
import com.cybetec.model.FileUrl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class FilesDownloader{
	private static final int THREADS_MAX_COUNT = 2;
	
	private List<WorkerThread> mWorkers = new ArrayList<WorkerThread>(THREADS_MAX_COUNT);
	
	private final List<LoadTask> mTaskList = new ArrayList<LoadTask>();
	private final Object mSyncObject = new Object(); 
	
	/**
	 * The whole batch is queued in one locked step, so a worker sees either none of it or all of
	 * it; every worker is then woken because any of them may be idle.
	 */
	public void downloadFiles(List<FileUrl> urls, String path) {
		createThreadsIfNeeded();
		
		synchronized (mSyncObject) {
			for (FileUrl item : urls) {
				mTaskList.add(new LoadTask(item, path));
			}
		}
		
		for (WorkerThread thread : mWorkers){
			thread.wakeUp();
		}
	}
	
	public void downloadFile(FileUrl url, String path) {
		createThreadsIfNeeded();
		
		synchronized (mSyncObject) {
			mTaskList.add(new LoadTask(url, path));			
		}
		
		for (WorkerThread thread : mWorkers){
			thread.wakeUp();
		}
		
		
	}
	
	/**
	 * Threads are started only while the pool is empty, so two are made on the first download call
	 * and reused afterwards; a pool stopped with dead is not rebuilt.
	 */
	private void createThreadsIfNeeded() {
		if (mWorkers.size() == 0) {
			for (int i = 0; i < THREADS_MAX_COUNT; i++) {
				WorkerThread thread =  new WorkerThread();
				thread.setName("File Download Thread " + (i+1));
				thread.start();
				mWorkers.add(thread);
			}
		}

	}
	
	/**
	 * Workers set and clear their current task under this same lock, so none changes during the
	 * scan.
	 */
	public boolean isNowDownloading(FileUrl url) {
		synchronized (mSyncObject) {
			for (WorkerThread item : mWorkers) {
				if (item.isDownloading(url)){
					return true;
				}
			}
			return false;
		}
	}	
	
	public void dead(){
		for (WorkerThread thread : mWorkers){
			thread.dead();
		}
	}
	
	private class WorkerThread extends Thread{
		private LoadTask mCurrentTask;
		private boolean mAlive = true;
		private final Object mWakeObject = new Object();
		
		@Override
		public void run() {
			while (mAlive) {
				synchronized (mSyncObject) {
					// Tasks come off the head, first in first out. A task whose URL is already
					// being fetched is removed and discarded, not requeued; this worker's own
					// mCurrentTask is null here, so only other workers can match.
					while (mTaskList.size() > 0) {
						LoadTask task = mTaskList.get(0);
						mTaskList.remove(0);
							
						if (!isNowDownloading(task.url)){
							mCurrentTask = task;
							break;
						}
					}
				} 
				
				if (mCurrentTask != null){
					executeTask(mCurrentTask);
					synchronized (mSyncObject) {
						// Cleared under the lock the duplicate checks hold, so the URL counts as
						// in progress until the file is fully written.
						mCurrentTask = null;
					}	
				} else {
					synchronized (mWakeObject) {
						try {
							// Tasks added or dead() called since the check above would have lost their wake-up.
							synchronized (mSyncObject) {
								if (!mAlive || !mTaskList.isEmpty()) continue;
							}
							mWakeObject.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}	
					}
				}
			}
		}
	
		public void dead(){
			mAlive = false;	
			wakeUp();
		}
		
		public void wakeUp() {
			synchronized (mWakeObject) {
				mWakeObject.notifyAll();
			}
		}
		
		public boolean isDownloading(FileUrl url){
			return mCurrentTask != null && mCurrentTask.url.equals(url);
		}
		
		/**
		 * mkdirs makes the parent folders, and the exists/delete step clears anything at the
		 * target path so createNewFile starts an empty file. Data is copied in 8 KB chunks until
		 * read returns -1; on any exception the partial file is deleted and the task is dropped.
		 */
		private void executeTask(LoadTask task) {
			File file = new File(task.path, task.url.name);
			try {
				file.mkdirs();
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				
				LogSystem.d(Tag.DOWNLOAD, "Download file " + task.url.url); 
				
				URL url = new URL(task.url.url);
				URLConnection conn = url.openConnection();
				conn.connect();
				
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(file);
				
				byte data[] = new byte[8 * 1024];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
					output.flush();
				}
				
				output.flush();
				output.close();
				input.close();
				
				LogSystem.d(Tag.DOWNLOAD, "File " + file.getPath() + " is downloaded");
			} catch (Exception e) {
				LogSystem.d(Tag.DOWNLOAD, "A downloading of file " + file.getName() + " failed, " + e.getMessage());
				e.printStackTrace();
				file.delete();
			}			
		}	
	}
	
	private class LoadTask{
		FileUrl url;
		String path;
		
		public LoadTask(FileUrl url, String path){
			this.url = url;
			this.path = path;
		}
	}
}
