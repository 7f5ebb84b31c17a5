/*
 * Holds the settings for drawing one picture inside a node's rectangle: a normal and a focused
 * picture, gravity, scale mode, rotation, scale factor and corner rounding. The constructor passes
 * the rectangle, parent, depth and source panel to the drawing-object base and marks the image
 * static. Every other field is set by outside code after construction.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.BasePanel;

public class UINodeImage extends UINodeDrawObject
{
// -------------------------------------------------------------------------------------------------------------------------------- Constants
    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    public static final int CENTER = 2;

    /**
     * Horizontal gravity reuses 0 and 1, so LEFT equals TOP and RIGHT equals BOTTOM, and CENTER
     * (2) serves both axes.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /**
     * Scale modes for scaleType; UINodePdf also compares FIT (0) with Article.pictureMode.
     */
    public static final int FIT = 0;
    public static final int STRETCH = 1;
    public static final int CROP = 2;
    public static final int NONE = 3;
    public static final int REPEAT = 4;
// ---------------------------------------------------------------------------------------------------------------------------------- Fields
    public ScreenPicture picture;
    public ScreenPicture focusedPicture;
    public boolean isStatic;
    public int vertGravity = CENTER;
    public int horGravity = CENTER;
    public int scaleType = NONE;
    public int rotation;
    /**
     * Starts at -1 until outside code assigns a scale.
     */
    public float pictureScale = -1;
    public int roundCorners;
    public boolean responsive;
    public boolean visibleWhileVideoLoading;

//-------------------------------------------------------------------------------------------------------------------------------- Functions

    public UINodeImage(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
        isStatic = true;
    }

}
