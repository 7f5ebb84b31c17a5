/*
 * Displays a PDF, or two PDFs shown side by side, inside a page container, using the Radaee
 * PDFViewDual to render, scroll and zoom. init() picks a loader that finds the file or waits for
 * its download and then calls onPDFReady, which builds the view. onSizeChanged and onPDFReady both
 * feed updatePdfSize, which computes fit-width and fit-page scales. fitByWidth and fitByPage apply
 * those scales and sync the parent's fit flags, and onDraw clears a flag once the user zooms away.
 * Screen activation and onDelete create and release the loader and view, so init can run again
 * after each deactivation.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.model.ui.UINodePdf;
import com.cybetec.thread.ImagesDownloader;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.container.IScreenPosition;
import com.cybetec.ui.container.UIContainerView;
import com.radaee.pdf.Document;
import com.radaee.util.PDFFileStream;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;
import com.radaee.view.PDFViewDual;

import java.io.File;

public class PDFDrawView extends View implements UIContainerView.ILifeCycle, IScreenPosition, PDFView.PDFViewListener,
		UIContainerView.IScreenChanged {
	/**
	 * Null until a document has opened; every use is guarded on this.
	 */
	private PDFViewDual mPDFView;
	private PDFLoader mPDFLoader;
	private UINodePdf mNode;
	private SimplePageContainer mParent;
	private boolean mIsInit;
	/**
	 * -1 means no size has arrived yet, and updatePdfSize waits for both values to be
	 * non-negative.
	 */
	private int mWidth = -1;
	private int mHeight = -1;
	/**
	 * -2 means not computed; fitByWidth and fitByPage ignore non-positive scales, so they do
	 * nothing until updatePdfSize has run.
	 */
	private float mFitWidthScale = -2;
	private float mFitPageScale = -2;

	public PDFDrawView(Context context, UINodePdf node, SimplePageContainer parent) {
		super(context);
		mNode = node;
		mParent = parent;
		setWillNotDraw(false);
	}

	public void init() {
		// mIsInit keeps a second call from creating a second loader while one is active; onDelete
		// resets it.
		if (mNode.pdf != null && !mIsInit) {
			mIsInit = true;
			// Without a right-hand PDF a single file is loaded; otherwise both files are merged
			// into one two-page document.
			if (mNode.rightPdf == null) {
				mPDFLoader = new SinglePDFLoader(mNode.pdf.picture.hash);
			} else {
				mPDFLoader = new PairedPDFLoader(mNode.pdf.picture.hash, mNode.rightPdf.picture.hash);
			}
			mPDFLoader.load();
		}
	}

	@Override
	public void onScreenChanged(boolean isScreenActive) {
		if (isScreenActive && !mIsInit) {
			init();
		} else if (!isScreenActive && mIsInit) {
			onDelete();
		}
	}

	private void onPDFReady(Document document) {
		LogSystem.d("onPDFReady " + document.GetPageCount());
		mPDFView = new PDFViewDual(getContext());
		mPDFView.vOpen(document, 0, 0, this);
		// updatePdfSize is called here as well as in onSizeChanged because the layout size may
		// arrive before the document is ready.
		mPDFView.vSetLayoutPara(null, null, false, false);
		updatePdfSize();
	}

	@Override
	public void onDelete() {
		if (mIsInit) {
			LogSystem.d("pdf destroy " + mNode.pdf.picture.hash);
			mIsInit = false;
			if (mPDFView != null) {
				mPDFView.vClose();
				mPDFView = null;
			}
			if (mPDFLoader != null) {
				mPDFLoader.destroy();
				mPDFLoader = null;
			}
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no view the scale stays 0, which lies outside the tolerance band around the initial
		// -2 fit values, so both parent flags are cleared.
		float scale = 0;
		if (mPDFView != null) {
			scale = mPDFView.vGetScale();
			mPDFView.vDraw(canvas);
		}
		onScaleChanged(scale);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are consumed while no PDF is open.
		return mPDFView == null || mPDFView.vTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		updatePdfSize();
	}

	private void updatePdfSize() {
		if (mPDFView != null && mWidth >= 0 && mHeight >= 0) {
			mPDFView.vResize(mWidth, mHeight);
			int totalWidth = 0;
			// Page widths are summed because the dual view lays pages side by side; with two pages
			// 400 wide the total is 800.
			for (int i = 0; i < mPDFLoader.document.GetPageCount(); i++) {
				totalWidth += mPDFView.vGetPage(i).GetWidth();
			}
			int pageHeight = mPDFView.vGetPage(0).GetHeight();
			float pageScale = mPDFView.vGetPage(0).GetScale();
			// Scale that fits the combined width to the view: for a 1000-wide view, total 800 and
			// page scale 1 this gives 1.25.
			mFitWidthScale = mWidth * pageScale / totalWidth;
			float scale1 = (float) mWidth / totalWidth;
			float scale2 = (float) mHeight / pageHeight;
			// Fit-page takes the smaller of the width and height ratios: with a 600-high view and
			// 500-high page, min(1.25, 1.2) gives 1.2.
			mFitPageScale = Math.min(scale1, scale2) * pageScale;

			LogSystem.d("updatePdfSize widthScale = " + mFitWidthScale + ", pageScale = " + mFitPageScale);
			if (mNode.fitWidth) {
				fitByWidth();
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mPDFView != null) {
			mPDFView.vComputeScroll();
		}
	}

	public void OnPDFPosChanged(PDFView.PDFPos pdfPos) {
	}

	@Override
	public boolean OnPDFDoubleTapped(float x, float y) {
		return false;
	}

	@Override
	public boolean OnPDFSingleTapped(float x, float y) {
		return false;
	}

	@Override
	public void OnPDFLongPressed(float x, float y) {
	}

	@Override
	public void OnPDFShowPressed(float x, float y) {
	}

	@Override
	public void OnPDFSelectEnd() {
	}

	@Override
	public void OnPDFFound(boolean found) {
	}

	@Override
	public void OnPDFInvalidate(boolean post) {
		if (post) {
			postInvalidate();
		} else {
			invalidate();
		}
	}

	@Override
	public void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage) {
	}

	@Override
	public void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2) {
	}

	@Override
	public void OnPDFPageChanged(int pageIndex) {
	}

	@Override
	public Rect getSizeRect() {
		return mNode.rect;
	}

	@Override
	public int getScrollXPos() {
		return 0;
	}

	@Override
	public int getScrollYPos() {
		return 0;
	}

	public void fitByWidth() {
		if (mPDFView != null && mFitWidthScale > 0) {
			mPDFView.vSetScale(mFitWidthScale, 0, 0);
			// Flags are only written when they change, and the opposite mode is turned off so at
			// most one fit flag is set.
			if (!mParent.isPdfFitWidth()) {
				mParent.setPdfFitWidth(true);
			}
			if (mParent.isPdfFitPage()) {
				mParent.setPdfFitPage(false);
			}
		}
	}

	public void fitByPage() {
		if (mPDFView != null && mFitPageScale > 0) {
			mPDFView.vSetScale(mFitPageScale, 0, 0);
			if (!mParent.isPdfFitPage()) {
				mParent.setPdfFitPage(true);
			}
			if (mParent.isPdfFitWidth()) {
				mParent.setPdfFitWidth(false);
			}
		}
	}

	private void onScaleChanged(float scale) {
		// A 0.05 tolerance keeps small drift from clearing the flag; with fitWidth 1.25, a scale
		// of 1.32 clears it but 1.28 does not.
		if (!(scale >= mFitWidthScale - 0.05f && scale <= mFitWidthScale + 0.05f)) {
			if (mParent.isPdfFitWidth()) {
				mParent.setPdfFitWidth(false);
			}
		}
		if (!(scale >= mFitPageScale - 0.05f && scale <= mFitPageScale + 0.05f)) {
			if (mParent.isPdfFitPage()) {
				mParent.setPdfFitPage(false);
			}
		}
	}

	private abstract class PDFLoader {
		ImagesDownloader.ImageUpdateListener listener;
		PDFFileStream stream;
		Document document;
		/**
		 * Set by destroy so callbacks that arrive later do not open a document.
		 */
		boolean destroyed;

		abstract void load();

		void openDocument(File pdfFile) {
			document = new Document();
			stream = new PDFFileStream();
			stream.open(pdfFile.getPath());
			// A result of 0 means the stream opened; any other result releases the stream and
			// leaves document null, so no view is built.
			int result = document.OpenStream(stream, null);
			if (result == 0) {
				onPDFReady(document);
			} else {
				stream.close();
				stream = null;
				document = null;
			}
		}

		void destroy() {
			destroyed = true;
			if (listener != null) {
				NewManager.getInstance().removeImageUpdateListener(listener);
				listener = null;
			}
			if (document != null) {
				document.Close();
				document = null;
			}
			if (stream != null) {
				stream.close();
				stream = null;
			}
		}
	}

	private class SinglePDFLoader extends PDFLoader {
		String hash;

		SinglePDFLoader(String hash) {
			this.hash = hash;
		}

		@Override
		void load() {
			LogSystem.d("Init pdf " + hash);
			File pdfFile = NewManager.getInstance().findPdfFile(hash);
			if (pdfFile != null) {
				openDocument(pdfFile);
			} else {
				// The file is not local yet, so the loader waits for its download and opens it
				// once it arrives unless destroyed first.
				listener = new ImagesDownloader.ImageUpdateListener() {

					@Override
					public void onImageUpdated(File file, boolean smallPreview) {
						if (!destroyed) {
							openDocument(file);
						}
					}
				};
				NewManager.getInstance().addImageUpdateListener(hash, listener);
			}
		}
	}

	private class PairedPDFLoader extends PDFLoader {
		String leftHash;
		String rightHash;
		File leftFile;
		File rightFile;
		ImagesDownloader.ImageUpdateListener secondListener;

		PairedPDFLoader(String leftHash, String rightHash) {
			this.leftHash = leftHash;
			this.rightHash = rightHash;
		}

		@Override
		void load() {
			LogSystem.d("Init pdf " + leftHash + " " + rightHash);
			// A merged file from an earlier run is looked up first under the combined key, which
			// skips both downloads and the merge.
			String pairedHash = leftHash + "-" + rightHash;
			File pdfFile = NewManager.getInstance().findPdfFile(pairedHash);
			if (pdfFile != null) {
				openDocument(pdfFile);
			} else {
				leftFile = NewManager.getInstance().findPdfFile(leftHash);
				if (leftFile != null) {
					// rightFile has not been looked up yet here, so this call does nothing; the
					// merge happens on the later call once both files are known.
					onPdfFileLoaded();
				} else {
					listener = new ImagesDownloader.ImageUpdateListener() {
						@Override
						public void onImageUpdated(File file, boolean smallPreview) {
							leftFile = file;
							onPdfFileLoaded();
						}
					};
					NewManager.getInstance().addImageUpdateListener(leftHash, listener);
				}
				rightFile = NewManager.getInstance().findPdfFile(rightHash);
				if (rightFile != null) {
					onPdfFileLoaded();
				} else {
					secondListener = new ImagesDownloader.ImageUpdateListener() {
						@Override
						public void onImageUpdated(File file, boolean smallPreview) {
							rightFile = file;
							onPdfFileLoaded();
						}
					};
					NewManager.getInstance().addImageUpdateListener(rightHash, secondListener);
				}
			}
		}

		// Merges the first page of the left and right PDFs into one two-page document and opens it.
		void onPdfFileLoaded() {
			// Each listener calls this when its file arrives, so it only merges after both files
			// are present.
			if (!destroyed) {
				if (leftFile != null && rightFile != null) {
					// The merged file is written next to the left file, with the left hash in its
					// path replaced by the same combined key that load looks up first.
					File pairedFile = new File(leftFile.getPath().replace(leftHash, leftHash + "-" + rightHash));
					Document dstDocument = new Document();
					dstDocument.Create(pairedFile.getPath());
					dstDocument.SetCache(getContext().getFilesDir().getPath() + "/pdfCache.dat");
					Document srcDocument = new Document();
					PDFFileStream srcStream = new PDFFileStream();
					srcStream.open(leftFile.getPath());
					srcDocument.OpenStream(srcStream, null);
					Document.ImportContext importContext = dstDocument.ImportStart(srcDocument);
					dstDocument.ImportPage(importContext, 0, 0);
					importContext.Destroy();
					srcStream.close();
					srcDocument.Close();

					Document rightSrcDocument = new Document();
					PDFFileStream rightSrcStream = new PDFFileStream();
					rightSrcStream.open(rightFile.getPath());
					rightSrcDocument.OpenStream(rightSrcStream, null);
					importContext = dstDocument.ImportStart(rightSrcDocument);
					dstDocument.ImportPage(importContext, 0, 1);
					importContext.Destroy();
					rightSrcStream.close();
					rightSrcDocument.Close();

					dstDocument.Save();
					dstDocument.Close();
					openDocument(pairedFile);
				}
			}
		}

		@Override
		void destroy() {
			super.destroy();
			if (secondListener != null) {
				// The base class only knows the first listener, so the right-hand one is removed
				// here.
				NewManager.getInstance().removeImageUpdateListener(secondListener);
				secondListener = null;
			}
		}
	}
}
