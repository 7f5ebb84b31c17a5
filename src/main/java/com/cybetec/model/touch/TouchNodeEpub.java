/*
 * Hit area for an action on an EpubUrl, using the same OPEN, ARCHIVE and DOWNLOAD codes; link
 * stays 0 until it is assigned.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.model.EpubUrl;

public class TouchNodeEpub extends TouchNode {
	public static final int OPEN = 0;
	public static final int ARCHIVE = 1;
	public static final int DOWNLOAD = 2;

	public int action;
	public EpubUrl url;

	public TouchNodeEpub(Rect rect, int event, int deep, int action, EpubUrl url) {
		super(rect, event, deep);
		this.action = action;
		this.url = url;
	}
	
	public int link;
}
