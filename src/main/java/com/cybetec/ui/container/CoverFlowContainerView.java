/*
 * Builds a cover flow from a scroll node container: each UINodeContainer child becomes a
 * CoverFlowItemView with its views built, in disco mode when scrollType is SCROLL_TYPE_DISCO. The
 * items go to a CoverFlow sized to the container's width, which is added as a child after the base
 * views are created.
 */
package com.cybetec.ui.container;

import android.content.Context;

import com.cybetec.model.ui.UINode;
import com.cybetec.model.ui.UINodeContainer;
import com.cybetec.model.ui.UINodeContainerScroll;
import com.cybetec.ui.coverflow.CoverFlow;

import java.util.ArrayList;
import java.util.List;

public class CoverFlowContainerView extends UIContainerView implements IWholeScreen {

	private CoverFlow mFlow;
	private final UINodeContainerScroll mScrollNodeContainer;

	public CoverFlowContainerView(Context context, UINodeContainerScroll nodeContainer,
			PageContainerView pageContainerView) {
		super(context, nodeContainer, pageContainerView);

		mScrollNodeContainer = nodeContainer;
	}

	@Override
	public void createViews() {
		super.createViews();

		UINodeContainer currentChild = null;
		final List<CoverFlowItemView> childs = new ArrayList<CoverFlowItemView>();
		// Children that are not UINodeContainer get no item view.
		for (UINode child : mScrollNodeContainer.childs) {
			if (child instanceof UINodeContainer) {
				if (currentChild == null) {
					currentChild = (UINodeContainer) child;
				}
				CoverFlowItemView view = new CoverFlowItemView(mContext, (UINodeContainer) child, mPageView);
				view.setDisco(mScrollNodeContainer.scrollType == UINodeContainerScroll.SCROLL_TYPE_DISCO);
				childs.add(view);
				view.createViews();
			}
		}

		// The scroll type and start value are passed through unchanged to the CoverFlow.
		mFlow = new CoverFlow(mContext, mScrollNodeContainer.rect.width(), childs,
				mScrollNodeContainer.scrollType,mScrollNodeContainer.start);
		addView(mFlow);
	}

}
