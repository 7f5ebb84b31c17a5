/*
 * Touch node with an item number and a photo flag. photoNumber goes into this class's own number
 * field, apart from the number passed to super.
 */
package com.cybetec.model.touch;

import android.graphics.Rect;

public class TouchNodePhotoVideo extends TouchNode {

	public int number;
	public boolean photo;
	
	public TouchNodePhotoVideo(Rect rect, int event, int number, int photoNumber, boolean photo) {
		super(rect, event, number);
		this.number = photoNumber;
		this.photo = photo;
	}

}
