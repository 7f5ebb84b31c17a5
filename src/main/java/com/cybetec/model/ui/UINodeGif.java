/*
 * Draw-object node that holds a ScreenPicture. Its vertical gravity, horizontal gravity and scale
 * type default to 2, 2 and 3, assigned after UINode's init has run.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.BasePanel;

public class UINodeGif extends UINodeDrawObject {
	public ScreenPicture picture;
	public int vertGravity = 2;
	public int horGravity = 2;
	public int scaleType = 3;

	public UINodeGif(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		super(rect, parent, deep, panel);
	}
	
}
