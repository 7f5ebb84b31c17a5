/*
 * Hit area whose fields, apart from the base ones, are all left for callers to fill after
 * construction.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;
import android.net.Uri;

import com.cybetec.model.data.Command;

public class TouchNodeMediaPlay extends TouchNode {

	public Uri uri;
	public int tagId;
	/**
	 * Starts at -1, not 0, until it is assigned.
	 */
	public int startPosition = -1;
	public boolean isVideo, fromDownloads;
	public Command command;
	public String articleId;
	
	public TouchNodeMediaPlay(Rect rect, int event, int deep) {
		super(rect, event, deep);
	}
	
}
