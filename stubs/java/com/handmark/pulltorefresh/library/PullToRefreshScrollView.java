/* Stand-in for the (modified) Android-PullToRefresh library's PullToRefreshScrollView: a PullToRefreshBase around a ScrollView. */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {
	public PullToRefreshScrollView(Context context, Mode mode, PullStyle style) {
		super(context, mode, style);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		// A plain ScrollView whose overscroll never reaches OverscrollHelper, unlike the library's
		// own inner scroll view on newer platforms.
		return new ScrollView(context, attrs);
	}
}
