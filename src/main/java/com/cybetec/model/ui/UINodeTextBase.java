/*
 * Abstract base holding the text settings shared by its subclasses: font style, alignment,
 * spacing, zoom, HTML flag, rotation, paddings, and the scroll, ellipsis, truncate and
 * wrap-to-height switches. All are public fields set by outside code; the constructor only
 * forwards to UINodeView.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.FontStyle;

abstract
public class UINodeTextBase extends UINodeView
{
// ---------------------------------------------------------------------------------------------------------------------------------- Fields
    public FontStyle textStyle;
    public int alignment;
    /**
     * Spacing and textZoom default to 1 rather than 0.
     */
    public float spacing = 1;
    public float textZoom = 1;
    public boolean isHtmlText;
    public int rotation;
    public BasePanel.Offsets paddings;
    public boolean scroll;
    public boolean ellipsis;
    public boolean truncate;
    public boolean wrapToHeight;
//-------------------------------------------------------------------------------------------------------------------------------- Functions

    public UINodeTextBase(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }
}
