/*
 * Indicator drawn with two pictures: the constructor stores its gray argument as picture and its
 * white argument as focusedPicture, so argument order decides which one is kept as the focused
 * picture.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.BasePanel;

public class UINodeIndicatorPictures extends UINodeIndicator
{
    public ScreenPicture picture;
    public ScreenPicture focusedPicture;

    public UINodeIndicatorPictures(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement,
                                   ScreenPicture gray, ScreenPicture white)
    {
        super(absoluteRect, parent, depth, sourceElement);
        picture = gray;
        focusedPicture = white;
    }
}
