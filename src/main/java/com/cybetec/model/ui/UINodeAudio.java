package com.cybetec.model.ui;

import android.graphics.Rect;
import android.net.Uri;

import com.cybetec.model.data.BasePanel;

/**
 * Audio view node; uri and autoPlay are set after it is built.
 */
public class UINodeAudio extends UINodeView {
	public Uri uri;
	public boolean autoPlay;

	public UINodeAudio(Rect rect, UINodeContainer parent, int deep, BasePanel panel) {
		super(rect, parent, deep, panel);
	}

}
