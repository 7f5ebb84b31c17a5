/*
 * Stand-in for the Radaee PDF library's PDFViewDual: lays the document's pages side by side and
 * keeps a scale that starts at fit-page and follows vSetScale and pinch gestures. It draws
 * nothing (there is no renderer).
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.radaee.pdf.Document;

import java.util.ArrayList;
import java.util.List;

public class PDFViewDual extends PDFView {
	private final ScaleGestureDetector scaleDetector;
	private Document document;
	private PDFViewListener listener;
	private final List<PDFVPage> pages = new ArrayList<>();
	private float scale;
	private int width;
	private int height;

	public PDFViewDual(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				vSetScale(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void vOpen(Document document, int pageGap, int backColor, PDFViewListener listener) {
		this.document = document;
		this.listener = listener;
		pages.clear();
		for (int i = 0; i < document.GetPageCount(); i++) {
			pages.add(new PDFVPage(i, document.GetPageWidth(i), document.GetPageHeight(i)));
		}
		scale = 0;
	}

	/** Every page is laid out side by side whatever the layout flags. */
	public void vSetLayoutPara(boolean[] verticals, boolean[] horizontals, boolean rtol, boolean firstPageSingle) {
	}

	public void vClose() {
		document = null;
		listener = null;
		pages.clear();
	}

	/** The first size sets the scale to fit the whole spread in the view. */
	public void vResize(int width, int height) {
		this.width = width;
		this.height = height;
		if (scale <= 0 && !pages.isEmpty()) {
			float totalWidth = 0;
			float maxHeight = 0;
			for (int i = 0; i < pages.size(); i++) {
				totalWidth += document.GetPageWidth(i);
				maxHeight = Math.max(maxHeight, document.GetPageHeight(i));
			}
			if (totalWidth > 0 && maxHeight > 0) {
				setScale(Math.min(width / totalWidth, height / maxHeight));
			}
		}
	}

	public PDFVPage vGetPage(int pageno) {
		return pages.get(pageno);
	}

	public float vGetScale() {
		return scale;
	}

	public void vSetScale(float scale, float focusX, float focusY) {
		// The focus point is ignored in this stub; Radaee zooms about it.
		setScale(scale);
		if (listener != null) {
			listener.OnPDFInvalidate(false);
		}
	}

	private void setScale(float scale) {
		this.scale = scale;
		for (PDFVPage page : pages) {
			page.setScale(scale);
		}
	}

	/** Nothing is rendered. */
	public void vDraw(Canvas canvas) {
	}

	public boolean vTouchEvent(MotionEvent event) {
		// Only pinches are handled in this stub; taps and presses never reach the listener, unlike
		// Radaee's view.
		scaleDetector.onTouchEvent(event);
		return true;
	}

	public void vComputeScroll() {
	}
}
