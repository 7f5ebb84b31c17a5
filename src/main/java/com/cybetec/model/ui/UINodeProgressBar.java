/*
 * View node with no fields or overrides of its own; its state is only what UINodeView holds.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeProgressBar extends UINodeView
{
    public UINodeProgressBar(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }
}
