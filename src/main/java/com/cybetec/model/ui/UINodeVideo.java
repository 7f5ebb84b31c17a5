/*
 * View node describing a video by Uri, vast string, plug-in, click TouchNode and flags such as
 * autoPlay. The constructor sets none of these, so all start null or false.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;
import android.net.Uri;

import com.cybetec.model.data.BasePanel;
import com.cybetec.model.touch.TouchNode;
import com.cybetec.plugin.GMPlugIn;

public class UINodeVideo extends UINodeView
{
    public Uri uri;
    public String vast;
    public GMPlugIn plugIn;
    public boolean external;
    public TouchNode clickNode;
    public boolean autoPlay;
    public String remoteId;
    public boolean insidePage;
    public String articleId;

    public UINodeVideo(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }
}
