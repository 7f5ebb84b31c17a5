/*
 * Container that, on scroll, moves the top of its first image down and fades out its first child
 * view.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.view.View;

import com.cybetec.model.ui.UINodeContainer;

public class ResponsiveContainerView extends SimpleContainerView {

	DrawImage image;
	View fadeContainer;
	float fadeHeight = mNodeContainer.rect.height() * 0.75f;

	public ResponsiveContainerView(Context context, UINodeContainer node, PageContainerView pageView) {
		super(context, node, pageView);
	}

	@Override
	protected void fillNodes() {
		super.fillNodes();
		for (DrawObjectBase painter : painters)
			if (painter instanceof DrawImage) {
				image = (DrawImage) painter;
				break;
			}
		if (getChildCount() > 0)
			fadeContainer = getChildAt(0);
	}

	void onScroll(int y) {
		image.nodeImage.rect.top = y;
		image.needDraw = image.nodeImage.rect.top < image.nodeImage.rect.bottom;
		if (fadeContainer != null) {
			// Alpha falls linearly from 1 at y 0 to 0 at three quarters of the height: a height of
			// 400 gives fadeHeight 300, so y 150 gives 0.5.
			float alpha = Math.min(Math.max(1 - (y / fadeHeight), 0), 1);
			fadeContainer.setAlpha(alpha);
		}
		invalidate();
	}
}
