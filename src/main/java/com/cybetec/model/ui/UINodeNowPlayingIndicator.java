/*
 * Text node with no fields of its own; it inherits every text setting from UINodeTextBase
 * unchanged.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeNowPlayingIndicator extends UINodeTextBase
{
    public UINodeNowPlayingIndicator(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }
}
