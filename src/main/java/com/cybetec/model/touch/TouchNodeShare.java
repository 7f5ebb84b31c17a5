/*
 * Touch node that pairs an article id with a Command. The constructor does not set screenshotMsg,
 * tagId or panelId, so they start null or 0.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.model.data.Command;

public class TouchNodeShare extends TouchNode {
	public Command command;
	public String screenshotMsg;
	public int tagId, panelId;
	public String article;
	
	public TouchNodeShare(Rect rect, int event, int number, String article, Command command) {
		super(rect, event, number);
		this.article = article;
		this.command = command;
		
	}
	

}
