/*
 * Shows the photo or video thumbnail stored in a numbered FieldManager slot, and can optionally
 * pan and pinch-zoom it. The constructor picks a centred or matrix scale type and loads the
 * current image through onChanged. updateDrawable decodes the bitmap and, when zoom is enabled,
 * derives zoom limits and the starting matrix. After that the touch listener and ScaleListener
 * move the matrix through translate and scale, which both keep the image inside the view. The
 * clear methods empty the slot and the image.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldManager;
import com.cybetec.model.ui.UINodePhotoVideo;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.util.Utils;

public class PhotoImageView extends ImageView implements UIContainerView.ILifeCycle, UIContainerView.CartFieldListener {
	private UINodePhotoVideo nodePhoto;

	public PhotoImageView(Context context, UINodePhotoVideo nodePhoto) {
		super(context);
		this.nodePhoto = nodePhoto;
		setWillNotDraw(false);
		if (nodePhoto.zoomEnabled) {
			// The view size is taken from the node rectangle rather than from layout, and all zoom
			// and pan math uses it.
			viewWidth = nodePhoto.rect.width();
			viewHeight = nodePhoto.rect.height();
			mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
			matrix = new Matrix();
			matrixValues = new float[9];
			mode = NONE;
			setImageMatrix(matrix);
			setScaleType(ScaleType.MATRIX);
			setOnTouchListener(mOnTouchListener);
		} else {
			setScaleType(ScaleType.CENTER);
		}
		onChanged(nodePhoto.number, nodePhoto.video);
	}

	public void onChanged(int number, boolean video) {
		// Changes to other slots are ignored; the image is cleared first so a missing URI leaves
		// the view empty.
		if (nodePhoto.video == video && nodePhoto.number == number) {
			setImageDrawable(null);
			Uri uri;
			if (nodePhoto.video) {
				uri = FieldManager.getInstance().getVideoUri(nodePhoto.number);
			} else {
				uri = FieldManager.getInstance().getPhotoUri(nodePhoto.number);
			}
			if (uri != null) {
				updateDrawable(uri);
			}
		}
	}

	private void updateDrawable(Uri uri) {
		Bitmap bitmap;
		if (nodePhoto.video) {
			bitmap = Utils.createVideoThumbnail(getContext(), uri, nodePhoto.rect.width(), nodePhoto.rect.height(), nodePhoto.scaleType, nodePhoto.roundCorners);
		} else if (nodePhoto.zoomEnabled) {
			// Zoomable images are decoded without target-size scaling, so the matrix can zoom into
			// full detail.
			bitmap = Utils.getImageBitmap(getContext(), uri, nodePhoto.roundCorners);
		} else {
			bitmap = Utils.getImageBitmap(getContext(), uri, nodePhoto.rect.width(), nodePhoto.rect.height(), nodePhoto.scaleType, nodePhoto.roundCorners);
		}
		setImageBitmap(bitmap);
		if (bitmap != null && nodePhoto.zoomEnabled) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
			float x = (float) viewWidth / imageWidth;
			float y = (float) viewHeight / imageHeight;
			// The base scale fits the whole image in the view: for a 400x300 view and an 800x400
			// image, min(0.5, 0.75) gives 0.5.
			float initScale = Math.min(x, y);
			// Zoom settings are percentages of the base scale; a minZoom of 100 gives a minScale
			// of 0.5 in the example.
			minScale = nodePhoto.minZoom * initScale / 100;
			maxScale = nodePhoto.maxZoom * initScale / 100;
			float startScale = nodePhoto.defaultZoom * initScale / 100;
			// This centres the image: at a scale of 0.5 the image becomes 400x200, leaving 0 spare
			// pixels horizontally and 50 at top and bottom.
			float redundantXSpace = (viewWidth - (startScale * imageWidth)) / 2;
			float redundantYSpace = (viewHeight - (startScale * imageHeight)) / 2;
			matrix.setScale(startScale, startScale);
			matrix.postTranslate(redundantXSpace, redundantYSpace);
			setImageMatrix(matrix);
			saveScale = startScale;
			mode = NONE;
		}
	}

	@Override
	public void onDelete() {
		setImageDrawable(null);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onUpdate() {
	}

	@Override
	public boolean hasKey(String keyValue) {
		return false;
	}

	@Override
	public void clearFieldOnUpload() {
		if (nodePhoto.clearOnUpload) {
			clear();
		}
	}

	@Override
	public void clearFieldOnPageOpen() {
		if (nodePhoto.clearOnPageOpen) {
			clear();
		}
	}

	@Override
	public String passField() {
		return null;
	}

	@Override
	public FieldBase getFieldToUpload() {
		return null;
	}

	private void clear() {
		if (nodePhoto.video) {
			// The slot itself is reset, not just the view, so the photo or video is removed from
			// the stored field.
			FieldManager.getInstance().setVideoUri(null, nodePhoto.number);
		} else {
			FieldManager.getInstance().setPhotoUri(null, nodePhoto.number);
		}
		setImageDrawable(null);
	}

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;

	private PointF last = new PointF();
	private int imageWidth;
	private int imageHeight;
	private float minScale = 1f;
	private float maxScale = 3.0f;
	private float saveScale = 1f;
	private int viewWidth;
	private int viewHeight;
	private float[] matrixValues;
	private ScaleGestureDetector mScaleDetector;
	private Matrix matrix;

	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mScaleDetector.onTouchEvent(event);
			PointF curr = new PointF(event.getX(), event.getY());
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				last.set(curr);
				// Dragging is only allowed while zoomed away from the minimum; at the minimum the
				// image is centred and does not pan.
				if (saveScale != minScale) {
					mode = DRAG;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					float deltaX = curr.x - last.x;
					float deltaY = curr.y - last.y;
					translate(deltaX, deltaY);
					last.set(curr.x, curr.y);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				if (saveScale != minScale) {
					// After a finger lifts, the mode leaves DRAG, so further moves do not pan
					// until a new ACTION_DOWN.
					mode = ZOOM;
				} else {
					mode = NONE;
				}
				break;
			}
			setImageMatrix(matrix);
			invalidate();
			return true;
		}
	};

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (saveScale == minScale) {
				mode = NONE;
			}
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();
			scale(saveScale * mScaleFactor, detector.getFocusX(), detector.getFocusY());
			return true;
		}
	}

	private void scale(float scale, float x, float y) {
		if (scale > maxScale) {
			scale = maxScale;
		} else if (scale < minScale) {
			scale = minScale;
		}
		if (scale != saveScale) {
			float mScaleFactor = scale / saveScale;
			// While the image is smaller than the view in either direction it zooms about the view
			// centre; otherwise it zooms about the gesture focus.
			if ((imageWidth * scale <= viewWidth) || (imageHeight * scale <= viewHeight)) {
				matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
			} else {
				matrix.postScale(mScaleFactor, mScaleFactor, x, y);
			}
			saveScale = scale;
			// A zero translate re-clamps the position after scaling, so zooming out cannot leave
			// gaps at the edges.
			translate(0, 0);
		}
	}

	private void translate(float deltaX, float deltaY) {
		matrix.getValues(matrixValues);
		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];
		// The desired translation is clamped per axis, and only the difference from the current
		// translation is applied to the matrix.
		float fixTransX = checkTransValue(transX + deltaX, viewWidth, imageWidth * saveScale);
		float fixTransY = checkTransValue(transY + deltaY, viewHeight, imageHeight * saveScale);
		float fixTransXDelta = fixTransX - transX;
		float fixTransYDelta = fixTransY - transY;
		if (fixTransXDelta != 0 || fixTransYDelta != 0) {
			matrix.postTranslate(fixTransXDelta, fixTransYDelta);
		}
	}

	private float checkTransValue(float trans, float contentSize, float imageSize) {
		// A smaller image is centred; a larger one is kept in [contentSize - imageSize, 0], so
		// with a 400 view and 600 image a translation of 50 becomes 0.
		if (imageSize <= contentSize) {
			trans = (contentSize - imageSize) / 2;
		} else if (trans < contentSize - imageSize) {
			trans = contentSize - imageSize;
		} else if (trans > 0) {
			trans = 0;
		}
		return trans;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Exceptions thrown while drawing are printed and do not leave onDraw.
			super.onDraw(canvas);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
