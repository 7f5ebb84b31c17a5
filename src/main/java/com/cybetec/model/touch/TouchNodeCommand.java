/*
 * Hit area that pairs a Command with an optional data object.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.model.data.Command;

public class TouchNodeCommand extends TouchNode {
	
	public Command command;
	public Object data;
	
	public TouchNodeCommand(Rect rect, int event, int deep, Command command, Object data) {
		super(rect, event, deep);
		this.command = command;
		this.data = data;
	}
	/**
	 * This shorter form leaves data null.
	 */
	public TouchNodeCommand(Rect rect, int event, int deep, Command command) {
		this(rect, event, deep, command, null);
	}
}
