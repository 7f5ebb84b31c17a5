/*
 * Turns cap insets into a serialised nine-patch chunk and hands it, with the bitmap and empty
 * padding, to NinePatchDrawable. Two x divs and two y divs make a three-by-three grid in which
 * only the middle column and the middle row stretch. Every patch gets NO_COLOR.
 */
package com.cybetec.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes stretchable drawables out of plain bitmaps by building the nine-patch chunk the platform
 * otherwise reads from a compiled .9.png.
 */
public class NinePatchBitmapFactory {

	/** Res_png_9patch: the colour of a patch that is drawn as it is */
	private static final int NO_COLOR = 0x00000001;
	/** Res_png_9patch header: 4 bytes of counts, 2 offsets, 4 paddings, colours offset */
	private static final int HEADER_SIZE = 32;

	/**
	 * @param top first stretched row
	 * @param left first stretched column
	 * @param bottom row after the stretched ones
	 * @param right column after the stretched ones
	 * @param name source name of the drawable
	 * @return a drawable drawing the bitmap with only that band stretched (both ways), no padding
	 */
	public static NinePatchDrawable createNinePathWithCapInsets(Resources res, Bitmap bitmap,
			int top, int left, int bottom, int right, String name) {
		// Columns go in as x divs and rows as y divs; with left 10 and right 20, columns 10 to 19
		// stretch.
		byte[] chunk = createChunk(new int[] { left, right }, new int[] { top, bottom });
		return new NinePatchDrawable(res, bitmap, chunk, new Rect(), name);
	}

	/**
	 * Serialises a Res_png_9patch in native byte order: wasDeserialized, numXDivs, numYDivs,
	 * numColors, xDivsOffset, yDivsOffset, paddingLeft/Right/Top/Bottom, colorsOffset, then the
	 * x divs, y divs and one colour per patch.
	 */
	private static byte[] createChunk(int[] xDivs, int[] yDivs) {
		int numColors = (xDivs.length + 1) * (yDivs.length + 1);
		int xDivsOffset = HEADER_SIZE;
		// With two divs each way, the x divs sit at byte 32, the y divs at 40 and the nine colours
		// at 48, 84 bytes in all.
		int yDivsOffset = xDivsOffset + 4 * xDivs.length;
		int colorsOffset = yDivsOffset + 4 * yDivs.length;
		ByteBuffer buffer = ByteBuffer.allocate(colorsOffset + 4 * numColors).order(ByteOrder.nativeOrder());
		buffer.put((byte) 1);
		buffer.put((byte) xDivs.length);
		buffer.put((byte) yDivs.length);
		buffer.put((byte) numColors);
		buffer.putInt(xDivsOffset);
		buffer.putInt(yDivsOffset);
		// padding left, right, top, bottom
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(colorsOffset);
		for (int x : xDivs) {
			buffer.putInt(x);
		}
		for (int y : yDivs) {
			buffer.putInt(y);
		}
		for (int i = 0; i < numColors; i++) {
			buffer.putInt(NO_COLOR);
		}
		// The buffer was allocated to exactly the written size, so its backing array is the whole
		// chunk.
		return buffer.array();
	}
}
