/*
 * Wraps a panel node as a container view whose visibility follows the node's visible flag. The
 * flag is applied at construction and changed only through show and hide. Callers identify a panel
 * with check or getPanelId, and can render it together with its margins into a bitmap.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.cybetec.model.ui.UINodeContainerPanel;
import com.cybetec.ui.ContainerUtils;

/**
 * A simple wrapper for UIContainerPanel.
 */
public class SimplePanelContainerView extends SimpleContainerView {
    private UINodeContainerPanel mNode;

    public SimplePanelContainerView(Context context, UINodeContainerPanel node,
            PageContainerView page) {
        super(context, node, page);
        mNode = node;
        if (!mNode.visible)
            setVisibility(GONE);
    }

    public boolean check(int panelId, String article) {
        // True only when both the panel id and the base article match; TextUtils.equals treats two
        // nulls as equal.
        return mNode.panelId == panelId && TextUtils.equals(article, mNode.baseArticleId);
    }

    public void show() {
        // Acts only on a hidden-to-shown change, so repeated calls neither re-notify nor request
        // focus again.
        if (!mNode.visible) {
            mNode.visible = true;
            setVisibility(VISIBLE);
            onScreenChanged(true);
            ContainerUtils.onFocusObtained(this, true, false);
        }
    }

    public void hide() {
        if (mNode.visible) {
            mNode.visible = false;
            setVisibility(GONE);
            onScreenChanged(false);
        }
    }

    public int getPanelId() {
        return mNode.panelId;
    }

    public Bitmap takeScreenshot() {
        Bitmap b = null;
        try {
            // The bitmap covers the view plus its margins and is filled with the parent background
            // colour. The view is drawn offset by the left and top margins. Returns null if
            // allocation throws OutOfMemoryError.
            int w = getWidth() + mNode.margins.horizontal();
            int h = getHeight() + mNode.margins.vertical();
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(mNode.parentBGColor);
            c.translate(mNode.margins.left, mNode.margins.top);
            draw(c);
        } catch (OutOfMemoryError e) {
        }
        return b;
    }

}
