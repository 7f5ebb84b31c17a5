/*
 * View node that stores the type passed to its constructor. The class defines LOGIN_BUTTON as 0
 * and USER_ICON as 1.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeFacebook extends UINodeView {
	public int type; 
	public static final int LOGIN_BUTTON = 0, USER_ICON = 1;

	public UINodeFacebook(Rect rect, UINodeContainer parent, int deep, BasePanel panel, int type) {
		super(rect, parent, deep, panel);
		this.type = type;
	}

}
