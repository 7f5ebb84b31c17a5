/*
 * View node for a numbered photo or video item. The constructor stores number and the video flag,
 * while zoom limits, zoomEnabled, scaleType and roundCorners stay at 0 or false until outside code
 * sets them.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.BasePanel;

public class UINodePhotoVideo extends UINodeView
{
    public int number;
    public int defaultZoom;
    public int minZoom;
    public int maxZoom;
    public boolean zoomEnabled;
    public boolean video;
    public int scaleType;
    public int roundCorners;

    public UINodePhotoVideo(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement,
                            int number, boolean video)
    {
        super(absoluteRect, parent, depth, sourceElement);
        this.number = number;
        this.video = video;
    }
}
