/* Stand-in for the Radaee PDF library's PDFView: only its listener and position types are used. */
package com.radaee.view;

import android.graphics.Canvas;

public class PDFView {
	public static class PDFPos {
		public int pageno;
		public float x;
		public float y;
	}

	public interface PDFViewListener {
		boolean OnPDFDoubleTapped(float x, float y);

		boolean OnPDFSingleTapped(float x, float y);

		void OnPDFLongPressed(float x, float y);

		void OnPDFShowPressed(float x, float y);

		void OnPDFSelectEnd();

		void OnPDFFound(boolean found);

		void OnPDFInvalidate(boolean post);

		void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage);

		void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2);

		void OnPDFPageChanged(int pageIndex);
	}
}
