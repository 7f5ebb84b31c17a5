/*
 * View node for PDF pages. When initialised from an Article, it takes screenPicture as pdf and
 * focusedScreenPicture as rightPdf, and derives fitWidth from the article's picture mode.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public class UINodePdf extends UINodeView
{
    public boolean fitWidth;
    public ScreenPicture pdf;
    public ScreenPicture rightPdf;
//-------------------------------------------------------------------------------------------------------------------------------- Functions

    public UINodePdf(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }

    @Override
    protected void initFromArticle(Article source)
    {
        super.initFromArticle(source);

        pdf = source.screenPicture;
        rightPdf = source.focusedScreenPicture;
        // True for pictureMode 0 (UINodeImage.FIT) or 14; for example, mode 2 (CROP) gives false.
        fitWidth = (source.pictureMode == UINodeImage.FIT) || (source.pictureMode == 14);
    }
}
