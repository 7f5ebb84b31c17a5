/*
 * Wraps a picture with the size it is shown at and marks it small when it fits the shared size
 * limit. Equality and hashCode both come from the picture hash, so a set holds at most one entry
 * per picture.
 */
package com.cybetec.model;

import com.cybetec.model.data.Picture;

public class ScreenPicture {
	public static int SMALL_PICTURE_SIZE;
	public int height;
	public int width;
	public Picture picture;
	public boolean isSmall;


	public ScreenPicture(Picture picture) {
        this.picture = picture;
		height = picture.height;
		width = picture.width;
        init();
	}

    public ScreenPicture(Picture picture, int width, int height) {
        this.picture = picture;
		this.width = width;
		this.height = height;
        init();
    }

    private void init() {
        if (picture.url != null) {
                isSmall = false;
        }
        // Small only when both width and height are at most SMALL_PICTURE_SIZE; with a limit of
        // 100, a picture of 80 by 120 is not small.
        isSmall = width <= SMALL_PICTURE_SIZE && height <= SMALL_PICTURE_SIZE;
    }

    public boolean equals(Object o) {
		if (o instanceof ScreenPicture)
			return ((ScreenPicture)o).picture.hash.equals(picture.hash);
		return false;
	}

	@Override
	public int hashCode() {
		return picture.hash.hashCode();
	}
}
