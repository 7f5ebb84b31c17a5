/*
 * Abstract layer between UINode and the view node classes; it adds no state and only forwards its
 * four constructor arguments to UINode.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

abstract
public class UINodeView extends UINode
{
//-------------------------------------------------------------------------------------------------------------------------------- Functions


    public UINodeView(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }
}
