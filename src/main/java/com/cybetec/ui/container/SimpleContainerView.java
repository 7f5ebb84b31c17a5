/*
 * Plain container that runs fillNodes after the base class has created its views, so a subclass
 * overriding fillNodes works on the built children.
 */
package com.cybetec.ui.container;

import android.content.Context;

import com.cybetec.model.ui.UINodeContainer;

public class SimpleContainerView extends UIContainerView {

	public SimpleContainerView(Context context, UINodeContainer node, PageContainerView pageView) {
		super(context, node, pageView);
	}

	public SimpleContainerView(Context context, UINodeContainer node) {
		super(context, node);
	}

	@Override
	public void createViews() {
		super.createViews();
		fillNodes();
	}
}
