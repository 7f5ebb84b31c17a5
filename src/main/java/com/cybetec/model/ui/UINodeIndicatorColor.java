/*
 * Indicator drawn with a single color, an int supplied to the constructor and stored unchanged in
 * color.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodeIndicatorColor extends UINodeIndicator
{
    public int color;

    public UINodeIndicatorColor(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement,
                                int color)
    {
        super(absoluteRect, parent, depth, sourceElement);
        this.color = color;
    }
}
