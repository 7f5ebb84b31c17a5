/*
 * View node for a slider whose look and action come from an Article. On initialisation it copies
 * the thumb and progress pictures, the background and progress colors, the plug-in with its
 * parameter, the click analytics event, the slider type and the article id.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.AnalyticsInfo;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.plugin.GMPlugIn;

public class UINodeSlider extends UINodeView
{
    public ScreenPicture thumbPicture;
    public ScreenPicture progressPicture;

    public int bgColor;
    public int progressColor;

    public GMPlugIn plugIn;

    public String plugInParameter;
    public String articleId;
    public AnalyticsInfo event;

    public int sliderType;

    public UINodeSlider(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }

    @Override
    protected void initFromArticle(Article source)
    {
        super.initFromArticle(source);

        thumbPicture = source.screenPicture;
        // focusedScreenPicture doubles as the progress picture, and focusedColor as the progress
        // color below.
        progressPicture = source.focusedScreenPicture;

        bgColor = source.backgroundColor;
        progressColor = source.focusedColor;

        plugIn = source.plugIn;
        plugInParameter = source.plugInParameter;
        event = source.analyticsClick;
        sliderType = source.sliderType;

        articleId = source.id;
    }
}
