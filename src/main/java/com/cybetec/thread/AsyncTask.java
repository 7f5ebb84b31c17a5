/*
 * Runs doInBackground once on a new BackgroundThread, records the outcome in mSuccess and mData
 * from that worker, then reports it to the listener from the completion callback that
 * BackgroundThread delivers on the main looper.
 */
package com.cybetec.thread;

import com.cybetec.CompleteListener;

public abstract class AsyncTask {

	public interface AsyncTaskListener{
		void onAsyncTaskSuccess(Object data);
		void onAsyncTaskFailure();
	}
	
	private Object mData;

	private boolean mSuccess;

	public void start(final AsyncTaskListener listener){
		final BackgroundThread thread = new BackgroundThread(new Runnable() {
			
			@Override
			public void run() {
				
				Object data = doInBackground();
				// Null, or a result equal to the string "null", counts as failure; mData then
				// keeps its previous value.
				if(data == null || data.equals("null")){
					onTaskFailure();
				}
				else{
					onTaskSuccess(data);
				}	
			}
		}, new CompleteListener() {
			
			@Override
			public void complete() {
				if(mSuccess){
					listener.onAsyncTaskSuccess(mData);
				}
				else{
					listener.onAsyncTaskFailure();
				}
			}
		});
		thread.start();
	}
		
	public abstract Object doInBackground();
	
	private void onTaskSuccess(Object data)
	{
		mSuccess = true;
		mData = data;
	}
	
	private void onTaskFailure()
	{
		mSuccess = false;
	}
	
	public boolean isSuccess(){
		return mSuccess;
	}
}
