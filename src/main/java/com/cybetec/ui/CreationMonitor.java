package com.cybetec.ui;

import com.cybetec.CompleteListener;

/**
 * Counts pending creations and fires the complete listener when the count returns to zero.
 */
public class CreationMonitor {
	private int mInnerCretaionsCount = 0;
	public void setCompleteListener(CompleteListener list) {
		mCreationCallback = list;
	}
	private CompleteListener mCreationCallback;
	
	public synchronized void increment(){
		mInnerCretaionsCount++;
	}
	public synchronized void decrement(){
		mInnerCretaionsCount--;
		// Fires on every return to zero, so the callback can run more than once.
		if (mInnerCretaionsCount == 0 && mCreationCallback != null){
			mCreationCallback.complete();
		}
	}
	/**
	 * Each returned listener counts as one pending creation until its complete is called.
	 */
	public CompleteListener createNewListener(){
		increment();
		CompleteListener list = new CompleteListener(){

			@Override
			public void complete() {
				decrement();
			}
		};
		return list;
	}
}
