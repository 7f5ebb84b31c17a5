/*
 * View node whose type field holds FEED_BUTTON, PANEL_VIEW or BANNER, passed unchecked through the
 * constructor; any other int is stored as given.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeKidoz extends UINodeView
{
    public static final int FEED_BUTTON = 0;
    public static final int PANEL_VIEW = 1;
    public static final int BANNER = 2;

    public int type;

    public UINodeKidoz(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement, int type)
    {
        super(absoluteRect, parent, depth, sourceElement);
        this.type = type;
    }
}
