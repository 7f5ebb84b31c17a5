/*
 * Argument-free callback that Appirater calls when its launch check ends or its rating dialog is
 * cancelled.
 */
package com.cybetec;

public interface CompleteListener {
	public void complete();
}
