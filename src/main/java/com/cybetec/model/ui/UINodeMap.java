/*
 * View node that carries a list of panels in items; the constructor leaves items null until
 * outside code assigns it.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

import java.util.List;

public class UINodeMap extends UINodeView
{
    public List<BasePanel> items;

    public UINodeMap(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }
}
