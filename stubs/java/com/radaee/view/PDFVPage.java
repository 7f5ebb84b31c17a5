/* Stand-in for the Radaee PDF library's PDFVPage: one page as laid out in a view, its size in pixels at the view's scale. */
package com.radaee.view;

public class PDFVPage {
	private final int pageno;
	private final float pdfWidth;
	private final float pdfHeight;
	private float scale = 1;

	PDFVPage(int pageno, float pdfWidth, float pdfHeight) {
		this.pageno = pageno;
		this.pdfWidth = pdfWidth;
		this.pdfHeight = pdfHeight;
	}

	void setScale(float scale) {
		this.scale = scale;
	}

	public int GetWidth() {
		return (int) (pdfWidth * scale);
	}

	public int GetHeight() {
		return (int) (pdfHeight * scale);
	}

	public float GetScale() {
		return scale;
	}
}
