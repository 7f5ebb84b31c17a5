/*
 * Counts pending creations: each listener from createNewListener adds one, its complete call
 * removes one, and the stored callback fires when the count returns to zero.
 */
package com.cybetec.ui;

import com.cybetec.CompleteListener;

public class CreationMonitor {
	private int mInnerCreationsCount = 0;
	public void setCompleteListener(CompleteListener list) {
		mCreationCallback = list;
	}
	private CompleteListener mCreationCallback;
	
	public synchronized void increment(){
		mInnerCreationsCount++;
	}
	public synchronized void decrement(){
		mInnerCreationsCount--;
		// The callback runs while this object's lock is held.
		if (mInnerCreationsCount == 0 && mCreationCallback != null){
			mCreationCallback.complete();
		}
	}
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
