/*
 * Touch node for one panel id. numberOfPanel starts at 1, while tnScrollPage and linkToAnotherPage
 * stay null and false until callers set them.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeScrollPanel extends TouchNode {
	public int panelId;
	public TouchNodeScrollPage tnScrollPage;
	public boolean linkToAnotherPage;
	public int numberOfPanel; 

	public TouchNodeScrollPanel(Rect rect, int event, int number, int panelId) {
		super(rect, event, number);
		this.panelId = panelId;
		this.numberOfPanel = 1;
	}

}
