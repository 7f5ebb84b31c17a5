/*
 * Scroll panel touch node that adds a direction value. panelId and numberOfPanel are set by
 * TouchNodeScrollPanel.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodeScrollPanelDirection extends TouchNodeScrollPanel {
	public int direction;
	
	public TouchNodeScrollPanelDirection(Rect rect, int event, int number, int panelId, int direction) {
		super(rect, event, number, panelId);
		this.direction = direction;
	}

}
