/*
 * View node with no fields or overrides; it adds only a distinct type over UINodeView.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeVideoOutput extends UINodeView
{
    public UINodeVideoOutput(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }
}
