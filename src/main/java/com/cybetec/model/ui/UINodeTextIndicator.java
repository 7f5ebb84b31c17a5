/*
 * Text node that shows a position as text. On initialisation, count and current come from the
 * Article's indicator fields, and buildText formats them.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

public class UINodeTextIndicator extends UINodeTextBase
{
    public int count;
    public int current;
    public int numberOfPanel;
    public boolean withTotal;

    public UINodeTextIndicator(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }

    public String buildText()
    {
        // With withTotal set, current 3 and count 10 give "3 / 10"; without it the result is just
        // "3".
        return withTotal ? current + " / " + count : String.valueOf(current);
    }

    @Override
    protected void initFromArticle(Article source)
    {
        super.initFromArticle(source);
        count = source.indicatorCount;
        current = source.indicatorPosition;
    }
}
