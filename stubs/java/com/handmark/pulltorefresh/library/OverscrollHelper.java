/* Stand-in for the Android-PullToRefresh library's OverscrollHelper: a touch scroll past the edge the view pulls from moves the content as a pull. */
package com.handmark.pulltorefresh.library;

public final class OverscrollHelper {
	private OverscrollHelper() {
	}

	public static void overScrollBy(PullToRefreshBase<?> view, int deltaX, int scrollX, int deltaY, int scrollY,
			int scrollRange, boolean isTouchEvent) {
		if (!isTouchEvent || view.isRefreshing()) {
			return;
		}
		int newScrollY = scrollY + deltaY;
		if (view.getMode() == PullToRefreshBase.Mode.PULL_FROM_START && newScrollY < 0) {
			view.setPull(Math.round(newScrollY / PullToRefreshBase.FRICTION));
		} else if (view.getMode() == PullToRefreshBase.Mode.PULL_FROM_END && newScrollY > scrollRange) {
			view.setPull(Math.round((newScrollY - scrollRange) / PullToRefreshBase.FRICTION));
		}
	}
}
