/*
 * Process-wide singleton for screen size, the page stack and per-page text zoom. Zoom levels are
 * indexes into ZOOM_ARRAY stored by page id; init loads them from preferences and each change
 * writes them back. It also notifies registered listeners when the presented pages change.
 */
package com.cybetec.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseIntArray;

import com.cybetec.Preferences;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Environment {
	
	public static interface OnPageListener {
		void onChanged();
	}
	
	private static Environment sInstance;
	
	public static Environment getInstance() {
		if (sInstance == null) {
			sInstance = new Environment();
		}
		
		return sInstance;
	}
	
	/* true if seek bar is sliding */
	public static boolean sIsSeekBarSliding = false;
	
	/**
	 * Index 2 (ZOOM_DEFAULT_NUMBER) is the 1x level, used for any page with no saved entry.
	 */
	public static final float[] ZOOM_ARRAY = { 0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f };
	public static final int ZOOM_DEFAULT_NUMBER = 2;
	
	public int orientation;
	public int width;
	public int height;
	
	public int group;
	public String clickedArticleId;
	public String hrefText;
	
	private MainPageStack mPageStack;
	
	private final SparseIntArray mSavedTextZooms = new SparseIntArray();
	
	public Point touchPoint = new Point();
	public Rect touchArea = new Rect();
	
	public int pageAnimationSpeed = -1;
	
	private final Object mSyncObject = new Object();
	private final List<OnPageListener> mOnPageListeners = Collections.synchronizedList(new ArrayList<OnPageListener>());
	
	private Environment() {
	}
	
	/**
	 * Must run before getPageStack returns a stack; it also reloads the saved zooms and drops any
	 * held only in memory.
	 */
	public void init(MainPageStack pageStack) {
		restoreTextZooms();
		mPageStack = pageStack;
	}

	public MainPageStack getPageStack() {
		return mPageStack;
	}
	
	public boolean isInLandscape() {
		return width > height;
	}
	
	public float getTextZoom(int pageId) {
		return ZOOM_ARRAY[getTextZoomNumber(pageId)];
	}
	
	public int getTextZoomNumber(int pageId) {
		// -1 marks a page with no saved entry, which then gets the default index.
		int zoom = mSavedTextZooms.get(pageId, -1);
		if (zoom == -1) {
			zoom = ZOOM_DEFAULT_NUMBER;
		}
		
		return zoom;
	}
	
	public boolean setDefaultZoom(int pageId) {
		boolean result = false;
		int zoom = getTextZoomNumber(pageId);
		if (zoom != ZOOM_DEFAULT_NUMBER) {
			// Stores the default explicitly rather than deleting the entry; returns false without
			// saving when the page is already at the default.
			mSavedTextZooms.put(pageId, ZOOM_DEFAULT_NUMBER);
			saveTextZooms();
			result = true;
		}
		
		return result;
	}
	
	public boolean increaseZoom(int pageId) {
		boolean result = false;
		int zoom = getTextZoomNumber(pageId);
		// Stops at the last index (2x) and returns false there; decreaseZoom likewise stops at
		// index 0 (0.5x).
		if (zoom != ZOOM_ARRAY.length - 1) {
			mSavedTextZooms.put(pageId, zoom + 1);
			saveTextZooms();
			result = true;
		}
		
		return result;
	}
	
	public boolean decreaseZoom(int pageId) {
		boolean result = false;
		int zoom = getTextZoomNumber(pageId);
		if (zoom != 0) {
			mSavedTextZooms.put(pageId, zoom - 1);
			saveTextZooms();
			result = true;
		}
		
		return result;
	}
	
	public boolean setTextZoomNumber(int pageId, int textZoom) {
		int zoom = getTextZoomNumber(pageId);
		boolean result = false;
		// Out-of-range or unchanged indexes are ignored and return false, and nothing is saved.
		if (zoom != textZoom && textZoom >= 0 && textZoom < ZOOM_ARRAY.length) {
			mSavedTextZooms.put(pageId, textZoom);
			saveTextZooms();
			result = true;
		}
		
		return result;
	}
	
	private void saveTextZooms() {
		StringBuilder builder = new StringBuilder();
		// Writes entries as id%index joined by ';', e.g. page 7 at index 3 and page 12 at index 1
		// give "7%3;12%1", in ascending id order because SparseIntArray keeps its keys sorted.
		for (int i = 0; i < mSavedTextZooms.size(); i++) {
			if (i > 0) {
				builder.append(";");
			}
			builder.append(mSavedTextZooms.keyAt(i));
			builder.append("%");
			builder.append(mSavedTextZooms.valueAt(i));
		}
		
		Preferences.getInstance().setTextZooms(builder.toString());
	}
	
	private void restoreTextZooms() {
		mSavedTextZooms.clear();
		String[] textZooms = Preferences.getInstance().getTextZooms().split(";");
		for (String text : textZooms) {
			// Parts without '%' are skipped, so an empty preference string loads no entries.
			if (text.contains("%")) {
				String[] pageZoom = text.split("%");
				mSavedTextZooms.put(Utils.parseInteger(pageZoom[0], 0), Utils.parseInteger(pageZoom[1], 0));
			}
		}
	}
	
	public void addOnPageListener(OnPageListener listener) {
		synchronized (mSyncObject) {
			mOnPageListeners.add(listener);
		}
	}
	
	public void removeOnPageListener(OnPageListener listener) {
		synchronized (mSyncObject) {
			mOnPageListeners.remove(listener);
		}
	}
	
	public void onPresentedPagesChanged() {
		// Add, remove and notification share one lock, so a registration from another thread waits
		// until every listener has been told.
		synchronized (mSyncObject) {
			for (OnPageListener listener : mOnPageListeners) {
				listener.onChanged();
			}
		}
	}
}
