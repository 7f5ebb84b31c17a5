/*
 * Touch node with a panel id and an article id. The constructor does not set panelArticle, so it
 * starts null.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeReplaceArticle extends TouchNode {
	public String article, panelArticle;
	public int panelId;

	public TouchNodeReplaceArticle(Rect rect, int event, int number, int ownerPanelId, String newArticle) {
		super(rect, event, number);
		panelId = ownerPanelId;
		article = newArticle;
	}

}
