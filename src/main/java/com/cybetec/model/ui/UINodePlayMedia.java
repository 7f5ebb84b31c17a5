/*
 * Drawing object that keeps a reference to a TouchNode given at construction. Its initFromArticle
 * override only calls the base version, so initialising from an Article behaves exactly as in
 * UINodeDrawObject.
 */
package com.cybetec.model.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.touch.TouchNode;

public class UINodePlayMedia extends UINodeDrawObject
{
    public TouchNode touchNode;
//-------------------------------------------------------------------------------------------------------------------------------- Functions

    public UINodePlayMedia(Rect absoluteRect, UINodeContainer parent, int depth, BasePanel sourceElement, TouchNode node)
    {
        super(absoluteRect, parent, depth, sourceElement);
        this.touchNode = node;
    }

    @Override protected void initFromArticle(Article source)
    {
        super.initFromArticle(source);
    }
}
