/*
 * A one-shot worker: tasks are added before start, then run executes them in insertion order and
 * posts each listener to a main-looper Handler. cancel stops the loop after the runnable in
 * progress, skipping that task's listener and every later task.
 */
package com.cybetec.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cybetec.CompleteListener;

import java.util.ArrayList;
import java.util.List;

public class BackgroundThread extends Thread {

	private final List<BackgroundTask> mTasks;

	private Handler mHandler;
	private boolean mIsCanceled;
	private boolean mIsStarted;

	public BackgroundThread() {
		mTasks = new ArrayList<BackgroundTask>();

		mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				CompleteListener listener = (CompleteListener) msg.obj;
				listener.complete();
				return true;
			}
		});
	}

	public BackgroundThread(Runnable run, CompleteListener listener) {
		this();
		addTask(run, listener);
	}

	public void addTask(Runnable run, CompleteListener listener) {
		// Once run has begun, new tasks are silently dropped rather than added to the list being
		// iterated.
		if (!mIsStarted) {
			BackgroundTask task = new BackgroundTask();
			task.run = run;
			task.listener = listener;
			mTasks.add(task);
		}
	}

	@Override
	public void run() {
		mIsStarted = true;
		for (BackgroundTask task : mTasks) {
			task.run.run();
			if(mIsCanceled){
				break;
			}

			if (task.listener != null) {
				mHandler.sendMessage(mHandler.obtainMessage(0, task.listener));
			}
		}
	}
	
	public void cancel(){
		mIsCanceled = true;
	}

	private class BackgroundTask {
		Runnable run;
		CompleteListener listener;
	}
}
