package com.cybetec.thread;

import com.cybetec.model.LoadPicture;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed set of three workers that pull tasks from getNextTask, skipping keys another worker is
 * already loading.
 */
public abstract class DownloadThreadPool {

	private static final int THREADS_MAX_COUNT = 3;

	class LoadTask{

	    String key;
	}

	class WorkerThread extends Thread{

	    private LoadTask mCurrentTask;
	    private boolean mAlive = true;

	    private final Object mWakeObject = new Object();

	    private void executeTask(LoadTask task)
	    {
	    }
	    
	    @Override
	    public void run() {
	        while(mAlive){

	            synchronized (mSyncObject) {
	                LoadTask task;
	                do
	                {
	                    task = getNextTask();
	                }while(isNowDownloading(task.key));
	                mCurrentTask = task;
	            }

	            if(mCurrentTask != null){

	                executeTask(mCurrentTask);

	                synchronized (mSyncObject) {
	                    mCurrentTask = null;
	                }

	            }else{

	                // Waits on a per-worker object, so wakeUp from downloadImages or dead resumes
	                // only that worker.
	                synchronized (mWakeObject) {
	                    try {
	                        mWakeObject.wait();
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        }
	    }

	    public boolean isDownloading(String key)
	    {
	        // Called while holding the pool's mSyncObject, which also guards mCurrentTask changes.
	        return mCurrentTask != null && mCurrentTask.key.equals(key);
	    }

	    public WorkerThread(){
	        super();
	    }

	    /**
	     * Sets the flag then wakes the worker; a worker busy in executeTask exits after its
	     * current task.
	     */
	    public void dead(){
	        mAlive = false;
	        wakeUp();
	    }

	    public void wakeUp()
	    {
	        synchronized (mWakeObject) {

	            mWakeObject.notifyAll();
	        }
	    }
	}

	private List<WorkerThread> mWorkers;

	private final Object mSyncObject;

	public DownloadThreadPool(){

	    mWorkers = new ArrayList<WorkerThread>(THREADS_MAX_COUNT);
	    mSyncObject = new Object();

	    for(int i = 0; i < THREADS_MAX_COUNT; i++){

	        WorkerThread thread = new WorkerThread();
	        thread.setName("Pictures Download Thread " + (i+1));
	        thread.start();

	        mWorkers.add(thread);
	    }
	}

	public void downloadImages(List<LoadPicture> loadPictures){

	    synchronized (mSyncObject) {

	    }

	    for(WorkerThread thread : mWorkers){
	        thread.wakeUp();
	    }
	}

	public void dead(){

	    for(WorkerThread thread : mWorkers){
	        thread.dead();
	    }
	}

	public boolean isNowDownloading(String key)
	{
	    synchronized (mSyncObject) {
	        for(WorkerThread thread : mWorkers){
	            if(thread.isDownloading(key))
	                return true;
	        }
	    }
	    return false;
	}

	abstract LoadTask getNextTask();
}
