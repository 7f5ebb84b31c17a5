/*
 * Panel container whose flip settings are copied from a Panel during init. playTime and type are
 * not set here.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Panel;

public class UINodeContainerFlipper extends UINodeContainerPanel {
	public boolean continuous, smart, cyclic, pageSliding;
	public int numOfPanel;
	public int playTime;
	public int displayChild;
	public int type;
	
	public UINodeContainerFlipper(Rect rect, UINodeContainer parent, int deep, Panel panel){
		super(rect, parent, deep, panel);
	}
	
	@Override
	protected void initFromPanel(Panel panel) {
		super.initFromPanel(panel);
		
		// A panelPageNumber of 1 gives displayChild 0.
		displayChild = panel.panelPageNumber - 1;
		continuous = panel.isContPagePanel();
		cyclic = panel.isCyclicPagePanel();
		smart = panel.isSmartPagePanel();
		numOfPanel = panel.numberOfPanel;
		pageSliding = (panel.scrollType == Panel.ST_SLIDEPAGE);
	}
}
