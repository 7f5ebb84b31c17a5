/*
 * Stand-in for the (modified) Android-PullToRefresh library's PullToRefreshBase: a vertical layout
 * around the refreshable view. A drag that starts where the refreshable view cannot scroll further
 * toward the mode's edge pulls the content; released past a threshold it calls onRefresh once,
 * and onRefreshComplete makes it ready for the next pull. No indicator is drawn.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/** The pull distance is this share of the finger's travel. */
	static final float FRICTION = 2.0f;
	private static final int PULL_THRESHOLD_DP = 64;

	public enum Mode {
		PULL_FROM_START, PULL_FROM_END
	}

	/** What the pull is for; both styles call onRefresh. */
	public enum PullStyle {
		REFRESH, CLOSE
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final Mode mode;
	private final PullStyle pullStyle;
	private final T refreshableView;
	private final int touchSlop;
	private final int pullThreshold;
	private OnRefreshListener<T> onRefreshListener;
	private boolean scrollingWhileRefreshingEnabled;
	private boolean refreshing;
	private boolean beingDragged;
	private float initialY;

	public PullToRefreshBase(Context context, Mode mode, PullStyle pullStyle) {
		super(context);
		this.mode = mode;
		this.pullStyle = pullStyle;
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullThreshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
		refreshableView = createRefreshableView(context, null);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final Mode getMode() {
		return mode;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
		scrollingWhileRefreshingEnabled = enabled;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		// Jumps back at once; the real view scrolls back smoothly.
		setPull(0);
	}

	/** True when the refreshable view is at the edge the mode pulls from. */
	protected boolean isReadyForPull() {
		return mode == Mode.PULL_FROM_START ? !refreshableView.canScrollVertically(-1)
				: !refreshableView.canScrollVertically(1);
	}

	/** Moves the content by the pull (negative pulls down from the start, positive up from the end). */
	final void setPull(int pull) {
		// No upper limit on the pull here; the real view caps it at a share of its own size.
		scrollTo(0, pull);
	}

	private int pullFor(float dy) {
		int pull = Math.round(dy / FRICTION);
		return mode == Mode.PULL_FROM_START ? Math.min(0, -pull) : Math.max(0, -pull);
	}

	private void release() {
		boolean pastEdge = Math.abs(getScrollY()) >= pullThreshold;
		if (!refreshing) {
			// Snaps the content back at once, even when a refresh starts; the real view scrolls
			// smoothly and keeps the loading header in view until onRefreshComplete.
			setPull(0);
		}
		if (pastEdge && !refreshing) {
			refreshing = true;
			if (onRefreshListener != null) {
				onRefreshListener.onRefresh(this);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (refreshing && !scrollingWhileRefreshingEnabled) {
			return true;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				initialY = event.getY();
				beingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - initialY;
				boolean towardEdge = mode == Mode.PULL_FROM_START ? dy > touchSlop : dy < -touchSlop;
				if (!refreshing && towardEdge && isReadyForPull()) {
					beingDragged = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				beingDragged = false;
				break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing && !scrollingWhileRefreshingEnabled) {
			return true;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				initialY = event.getY();
				return isReadyForPull();
			case MotionEvent.ACTION_MOVE:
				if (!beingDragged && !refreshing && isReadyForPull()) {
					beingDragged = true;
				}
				if (beingDragged) {
					setPull(pullFor(event.getY() - initialY));
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (beingDragged) {
					beingDragged = false;
					release();
					return true;
				}
				break;
		}
		return false;
	}
}
