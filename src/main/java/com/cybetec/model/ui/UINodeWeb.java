/*
 * View node for web content: a url, background color, text zoom, video mode and browser settings.
 * Initialising from an Article fills only color, externalBrowser and resizeByData; url and the
 * other fields are left for outside code.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public class UINodeWeb extends UINodeView
{
    /**
     * Values for videoMode, 0 to 4; videoMode itself starts at 0, which is VIDEO_INSIDE.
     */
    public static final int VIDEO_INSIDE = 0;
    public static final int VIDEO_INSIDE_AUTOPLAY = 1;
    public static final int VIDEO_OPEN_INTERNAL = 2;
    public static final int VIDEO_OPEN_EXTERNAL = 3;
    public static final int VIDEO_OPEN_FS = 4;

    public String url;
    public int color;
    public float textZoom = 1.0f;
    public int videoMode;
    public int externalBrowser;
    public boolean isVideo;
    public boolean resizeByData;
    public boolean sport1Page;
    public String sport1ArticleId;
//-------------------------------------------------------------------------------------------------------------------------------- Functions

    public UINodeWeb(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }

    @Override protected void initFromArticle(Article source)
    {
        super.initFromArticle(source);
        color = source.backgroundColor;
        externalBrowser = source.externalBrowser;
        // Only resizeType 1 turns resizeByData on; 0, 2 or any other value leaves it false.
        resizeByData = source.resizeType == 1;
    }
}
