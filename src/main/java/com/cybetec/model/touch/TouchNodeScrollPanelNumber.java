/*
 * Scroll panel touch node that adds a panel number. panelNumber goes into this class's number
 * field, apart from the number given to super.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeScrollPanelNumber extends TouchNodeScrollPanel {
	public int number;
	
	public TouchNodeScrollPanelNumber(Rect rect, int event, int number, int panelId, int panelNumber) {
		super(rect, event, number, panelId);
		this.number = panelNumber;
	}

}
