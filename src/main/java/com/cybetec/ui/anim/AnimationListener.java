package com.cybetec.ui.anim;

/**
 * Told by an AnimationThread of each step of the value it drives, from its own thread.
 */
public interface AnimationListener {
	
	/**
	 * @param value the current value, between the thread's from and to values
	 * @param finished true on the last step, when value has reached the to value
	 */
	void onProgress(float value, boolean finished);
}
