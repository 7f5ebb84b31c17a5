/*
 * Plain text node: it adds the text to show, held as a CharSequence so styled text fits too, and a
 * separate FontStyle for the focused state, on top of the shared settings in UINodeTextBase.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.FontStyle;

public class UINodeText extends UINodeTextBase
{
// ---------------------------------------------------------------------------------------------------------------------------------- Fields
    public CharSequence text;
    public FontStyle focusedTextStyle;

//-------------------------------------------------------------------------------------------------------------------------------- Functions

    public UINodeText(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }
}
