/*
 * Callback base for a keyed task's start, progress values and finish.
 */
package com.cybetec.thread;

public abstract class ProgressListener {
	public String key;

	public abstract void progress(int value);
	public abstract void finished();
	public abstract void started();

	public ProgressListener(String key) {
		this.key = key;
	}

}
