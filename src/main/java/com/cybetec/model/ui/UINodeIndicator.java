/*
 * Abstract base for position indicators. When the node is initialised from an Article, count and
 * current are copied from the article's indicator fields, and subclasses add how each position is
 * drawn.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;

abstract
public class UINodeIndicator extends UINodeDrawObject
{
    public int count;
    public int current;
    public int numberOfPanel;
//-------------------------------------------------------------------------------------------------------------------------------- Functions

    public UINodeIndicator(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement)
    {
        super(absoluteRect, parent, depth, sourceElement);
    }

    @Override
    protected void initFromArticle(Article source)
    {
        super.initFromArticle(source);
        count = source.indicatorCount;
        current = source.indicatorPosition;
    }
}
