/*
 * Runs queued downloads one at a time on a single worker thread: newTask appends a DownloadTask
 * and wakes run, which removes the head, issues a GET (conditional when an ETag is supplied) and,
 * for archive URLs, unpacks the body into the task's folder. Results are written onto the task,
 * and the task itself is posted to a main-looper Handler that calls its listeners. mSyncObject
 * guards the queue, mCurrentTask and the sleep/wake handshake shared with cancelCurrentTasks and
 * dead.
 */
package com.cybetec.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadThread extends Thread{

	private static final int MSG_FINISH = 0;
	private static final int MSG_PROGRESS = 1;

	public interface DownloadListener{
		void onSuccess(boolean changed, String etag);
		void onError(String error);
	}
	
	public interface DownloadProgressListener{
		void onProgress(int percent);
	}
	
	public static class DownloadTask{
		private String mUrl;
		private String mPath;
		private DownloadListener mListener;
		private DownloadProgressListener mProgressListener;
		private String mEtagInfo;
		/**
		 * Set by cancelCurrentTasks from another thread and polled by run between zip entries and
		 * between read chunks.
		 */
		private boolean cancel;
		
		/**
		 * Result fields written by the worker before MSG_FINISH is posted and read by the
		 * main-looper handler.
		 */
		boolean success;
		boolean changed;
		String error;
		String etag;
		
		public DownloadTask(String url, String path){
			mUrl = url;
			mPath = path;
		}
		
		public void setListener(DownloadListener listener){
			mListener = listener;
		}
		public void setProgressListener(DownloadProgressListener listener){
			mProgressListener = listener;
		}
		public void setEtagInfo(String etag){
			mEtagInfo = etag;
		}
		boolean needProgress(){
			return mProgressListener != null;
		}
	}

	private final List<DownloadTask> mTasks;
	private boolean mAlive;
	private final Object mSyncObject;
	private Handler mHandler;

	private DownloadTask mCurrentTask;

	public DownloadThread(){
		mTasks = Collections.synchronizedList(new LinkedList<DownloadTask>());
		mAlive = true;
		
		mSyncObject = new Object();
		
		this.setName("Main Download Thread");
		
		// Runs on the main thread; a task reaching MSG_FINISH must have a DownloadListener, and
		// progress messages are only sent when needProgress is true.
		mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				final DownloadTask task = (DownloadTask)msg.obj;
				if(msg.what == MSG_FINISH){
					if(task.success){
						task.mListener.onSuccess(task.changed, task.etag);
					}
					else{
						task.mListener.onError(task.error);
					}
				}
				else{
					task.mProgressListener.onProgress(msg.arg1);
				}
				return true;
			}
		});
	}
	
	private static void checkInsideFolder(String folder, File f) throws IOException{
		// Resolving folder/. canonicalises the folder itself; the trailing separator stops a
		// sibling such as /data/out2 from passing as inside /data/out. An entry name whose
		// canonical path escapes the folder throws, which fails the whole task.
		String base = new File(folder, ".").getCanonicalPath();
		if(!base.endsWith(File.separator)){
			base = base + File.separator;
		}
		if(!f.getCanonicalPath().startsWith(base)){
			throw new IOException("Zip entry is outside of the target folder: " + f.getPath());
		}
	}
	
	public void newTask(DownloadTask task){
		synchronized (mSyncObject) {
			mTasks.add(task);			
			mSyncObject.notifyAll();
		}
	}
	
	/**
	 * The running task is only flagged, so it stops at its next check and reports nothing; queued
	 * tasks are dropped unstarted.
	 */
	public void cancelCurrentTasks(){
		synchronized (mSyncObject) {
			if(mCurrentTask != null){
				mCurrentTask.cancel = true;
			}
			mTasks.clear();
		}
	}
	
	public void dead(){
		synchronized (mSyncObject) {
			mAlive = false;
			
			mSyncObject.notifyAll();
		}
	}
	
	@Override
	public void run() {
		while(mAlive){
			
			synchronized (mSyncObject) {
				if(mTasks.size() > 0){
					mCurrentTask = mTasks.get(0);
					mTasks.remove(0);
				}
				else{
					mCurrentTask = null;
				}
			}
			
			if(mCurrentTask != null){

				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				BufferedOutputStream bout = null;
				
				try{
					if(mCurrentTask.needProgress()){
						mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, 0, 0, mCurrentTask));
					}

					final HttpGet request = new HttpGet(mCurrentTask.mUrl);
					// With a stored ETag the request is conditional, and a 304 reply is reported
					// as success with changed false.
					if(mCurrentTask.mEtagInfo != null)
					{
						request.addHeader("If-None-Match", mCurrentTask.mEtagInfo);
					}
																	
					HttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
					final DefaultHttpClient client = new DefaultHttpClient(httpParams);
					HttpResponse response = client.execute(request);
										
					switch(response.getStatusLine().getStatusCode()){
						case HttpStatus.SC_NOT_MODIFIED:
							mCurrentTask.success = true;
							mCurrentTask.changed = false;
							break;
						case HttpStatus.SC_OK:
							Header hETag = response.getFirstHeader("ETag");
							if(hETag != null){
								mCurrentTask.etag = hETag.getValue();
							}
							InputStream content = response.getEntity().getContent();
							final long fullSize = response.getEntity().getContentLength();
							long curDownloadedSize = 0;
							
							// The zip suffix check is case-sensitive, the epub one is not; a 200
							// reply for any other URL is marked changed without reading or saving
							// the body.
							if(mCurrentTask.mUrl.endsWith("zip") || mCurrentTask.mUrl.toLowerCase().endsWith("epub")){
								ZipEntry ze;
								is = new ZipInputStream(content);
								while(!mCurrentTask.cancel && (ze = ((ZipInputStream) is).getNextEntry())!=null){
									File f = new File(mCurrentTask.mPath, ze.getName());
									checkInsideFolder(mCurrentTask.mPath, f);
									// mkdirs also creates f itself as a directory; for file
									// entries the delete below removes that empty directory before
									// createNewFile.
									f.mkdirs();
									if(ze.isDirectory()){
										continue;
									}
									if(f.exists()){
										f.delete();
									}
									f.createNewFile();
									// Closing the previous entry's buffered stream also closes its
									// FileOutputStream, so each entry releases its file before the
									// next one opens.
									if(bout != null){
										bout.close();
									}
									fileOutputStream = new FileOutputStream(f);
									byte[] buffer = new byte[8192];
									bout = new BufferedOutputStream(fileOutputStream, buffer.length);
									int len = 0;
									long extraLength = ze.getExtra()==null?0:ze.getExtra().length;
									// Progress is scaled to compressed bytes because fullSize is
									// the archive's length: compressed size 500, size 1046, a
									// 10-character name and no extra field give total 46 and ratio
									// 0.5, so 1000 bytes read add 500, which against fullSize 2000
									// is 25%.
									long total = ze.getName().length() + 16 + 20 + extraLength;
									// approximates compressed bytes consumed per uncompressed byte, for progress
									float ratio = (float)ze.getCompressedSize()/(ze.getSize()-total);
									while(!mCurrentTask.cancel && (len = is.read(buffer)) != -1){
										bout.write(buffer, 0, len);
										bout.flush();
										
										curDownloadedSize += len * ratio;
										// A content length of 0 yields 0% instead of dividing by
										// zero.
										int percent = fullSize==0?0:(int)(curDownloadedSize*100/fullSize);
										
										if(mCurrentTask.needProgress()){
											mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, percent, 0, mCurrentTask));
										}
									}
									((ZipInputStream) is).closeEntry();
								}
							}
							mCurrentTask.success = true;
							mCurrentTask.changed = true;
							// On cancel the request is aborted and the connection manager shut
							// down, and the finally block skips closing the streams.
							if(mCurrentTask.cancel){
								request.abort();
								client.getConnectionManager().shutdown();
							}
							break;
						default:
							mCurrentTask.success = false;
							// Any status other than 200 or 304 fails with an empty error string;
							// exceptions, including the outside-folder check, fail with their
							// message.
							mCurrentTask.error = "";
							break;
					}
				}
				catch(Exception e){
					e.printStackTrace();
					mCurrentTask.success = false;
					mCurrentTask.error = e.getMessage();
				}
				finally{
					if(!mCurrentTask.cancel){
						if(bout != null){
							try {
								bout.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}							
						if(fileOutputStream != null){
							try {
								fileOutputStream.flush();
								fileOutputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(is != null){
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				// A cancelled task gets neither the 100% progress nor a finish callback.
				if(!mCurrentTask.cancel){
					if (mCurrentTask.needProgress()) {
						mHandler.sendMessage(mHandler.obtainMessage(MSG_PROGRESS, 100, 0, mCurrentTask));
					}
					mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH, mCurrentTask));
				}
			}
			
			synchronized (mSyncObject) {
				// Cleared under the lock so cancelCurrentTasks cannot flag a finished task; the
				// wait is guarded the same way so a notify from newTask or dead is not lost.
				mCurrentTask = null;
				
				if(mTasks.size() == 0 && mAlive){
					try {
						mSyncObject.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
}
