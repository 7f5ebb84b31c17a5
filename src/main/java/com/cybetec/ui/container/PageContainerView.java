/*
 * Root container of a page. It acts as its own page view, runs a global visibility controller that
 * walks the whole view tree whenever visibility changes, and always consumes touches. It also
 * keeps the set of view ids registered on the page and answers tab-order lookups.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.ui.UINodeContainer;
import com.cybetec.ui.VisibilityControllerGlobal;

import java.util.ArrayList;
import java.util.List;

public class PageContainerView extends SimpleContainerView implements UIContainerView.ILifeCycle {
	private BasePageContainerView mParentView;
    private VisibilityControllerGlobal mVisibilityController;
    private List<Integer> mViewIds = new ArrayList<Integer>();

	public PageContainerView(Context cont, UINodeContainer node, BasePageContainerView parentView) {
		super(cont, node);
		mParentView = parentView;
		mPageView = this;
	}
	
	@Override
    public void createViews() {
		super.createViews();
		// The controller exists only after createViews has run, and onDelete depends on it.
		mVisibilityController = new VisibilityControllerGlobal() {
			@Override
			public void onChanged() {
				PageContainerView.this.changeVisibility(PageContainerView.this, this);
			}
		};
	}
	
	public BasePageContainerView getParentView() {
		return mParentView;
	}
	
	/**
	 * Touch nodes with a positive visibleFlag take their active state from the controller,
	 * painters update themselves, and then every child ViewGroup is visited recursively.
	 */
	private void changeVisibility(ViewGroup cont, VisibilityControllerGlobal controller) {
		if (cont instanceof UIContainerView) {
            for (TouchNode tn : ((UIContainerView) cont).mNodeContainer.touchChilds) {
                if (tn.visibleFlag > 0) {
                	tn.active = controller.getVisibility(tn);
                }
            }
            for (DrawObjectBase obj : ((UIContainerView) cont).painters) {
        		obj.changeVisibility(controller);
            }
		}
		
		int size = cont.getChildCount();
		for (int i = 0; i < size; i++) {
			View child = cont.getChildAt(i);
			if (child instanceof ViewGroup) {
				changeVisibility((ViewGroup) child, controller);
			}
		}
	}
	
	public void onDelete() {
		mVisibilityController.destroy();
	}

    public void onPause() {
    }

    public void onResume() {
    }
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
		// Touches always count as handled, whatever the base class returns.
		super.onTouchEvent(event);
		return true;
    }

	/**
	 * Returns false for a duplicate id, which is not added again.
	 */
	public boolean addViewId(int viewId) {
		if (mViewIds.contains(viewId))
			return false;
		mViewIds.add(viewId);
		return true;
	}

	/**
	 * Gives the next id in tabOrder, or -1 when the id is absent or last: for [4, 7, 9], 7 gives 9
	 * and 9 gives -1.
	 */
	public int getNextViewId(int viewId) {
		int i = mNodeContainer.tabOrder.indexOf(viewId);
		int size = mNodeContainer.tabOrder.size();
		if (i < 0 || i >= size - 1)
			return -1;
		return mNodeContainer.tabOrder.get(i + 1);
	}
	
	public void loadDataImages() {
		onScreenChanged(true);
	}
	
	public void unloadDataImages() {
		onScreenChanged(false);
	}
}
