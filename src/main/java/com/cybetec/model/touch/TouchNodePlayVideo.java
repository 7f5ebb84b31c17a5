/*
 * Touch node that keeps a reference to a UINodeVideo, beside TouchNode's rect, event and number.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

import com.cybetec.model.ui.UINodeVideo;

public class TouchNodePlayVideo extends TouchNode {
	public UINodeVideo uiNodeVideo;

	public TouchNodePlayVideo(Rect rect, int event, int number, UINodeVideo video) {
		super(rect, event, number);
		uiNodeVideo = video;
	}
}
