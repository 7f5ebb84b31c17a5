/*
 * A long-lived worker that runs queued runnables one at a time in FIFO order. performTask appends
 * a task and wakes the worker; run takes the head under mSyncObject, executes it outside the lock,
 * then posts the task's listener to mHandler. dead stops the loop once the current task returns,
 * and tasks still queued are not run.
 */
package com.cybetec.thread;

import android.os.Handler;
import android.os.Message;

import com.cybetec.CompleteListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackgroundQueueThread extends Thread{

private static int sCounter = 0;
	
	private class BackgroundTask{
		Runnable run;
		CompleteListener listener;
	}
	
	private final List<BackgroundTask> mTasks;
	private boolean mAlive;
	private final Object mSyncObject;
	private Handler mHandler;
	
	public BackgroundQueueThread(){
		mTasks = Collections.synchronizedList(new ArrayList<BackgroundTask>());
		mAlive = true;
		
		mSyncObject = new Object();
		
		sCounter++;
		this.setName("Background Thread " + sCounter);
		
		// Bound to the looper of the constructing thread, so completion callbacks run there; that
		// thread must have a looper.
		mHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				CompleteListener listener = (CompleteListener)msg.obj;
				listener.complete();
				return true;
			}
		});
	}
	
	public void performTask(Runnable run, CompleteListener listener){
		synchronized (mSyncObject) {
			BackgroundTask task = new BackgroundTask();
			task.run = run;
			task.listener = listener;
			mTasks.add(task);
			
			mSyncObject.notifyAll();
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
			BackgroundTask currentTask = null;
			
			synchronized (mSyncObject) {
				if(mTasks.size() > 0){
					currentTask = mTasks.get(0);
					mTasks.remove(0);
				}
			}
			
			if(currentTask != null){
				currentTask.run.run();
				
				if(currentTask.listener != null){
					mHandler.sendMessage(mHandler.obtainMessage(0, currentTask.listener));
				}
			}
			
			synchronized (mSyncObject) {
				// Checked under the same lock that performTask and dead notify on, so a wake-up
				// between dequeuing and waiting is not missed.
				if(mAlive && mTasks.size() == 0){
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
