/*
 * Decides whether a focus state, chosen by id, is on for one article, so the caller can show a
 * control in its active or inactive look. Each id constant picks one check against shared app
 * state such as favourites, preferences, the page stack, the media manager or the open e-book.
 * Some checks are inverted: HEBREW, MEDIA_PLAY_PAUSE and SHOW_HIDE_PANEL are on when their
 * condition is false. Only the two PDF cases use the page container passed in, and unknown ids
 * give false.
 */
package com.cybetec.model;

import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.epub.EpubBook;
import com.cybetec.field.FieldCheckBox;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.FavoriteItem;
import com.cybetec.model.data.Page;
import com.cybetec.ui.Environment;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.util.Utils;

import java.util.List;

public class DynamicFocus {
    /**
     * Ids matched in the inFocus switch; OPENED_POP_PAGE is 13 but is handled next to
     * OPENED_DIALOG.
     */
    public static final int TOGGLE_FAVOURITES = 0;
    public static final int HEBREW = 1;
    public static final int MANAGE_PUSHES = 2;
    public static final int OPENED_DIALOG = 3;
    public static final int PDF_FIT_WIDTH = 4;
    public static final int PDF_FIT_PAGE = 5;
    public static final int SHOW_HIDE_PANEL = 6;
    public static final int MEDIA_PLAY_PAUSE = 7;
    public static final int MEDIA_DOWNLOADED = 8;
    public static final int CHECK_BOX = 9;
    public static final int SELECT_ARTICLE = 10;
    public static final int TOGGLE_BOOKMARK = 11;
    public static final int SELECT_ANIMATION = 12;
    public static final int OPENED_POP_PAGE = 13;

    public int id;
    private Article mArticle;

    public DynamicFocus(int id, Article article) {
        this.id = id;
        this.mArticle = article;
    }

    public boolean inFocus(SimplePageContainer pageContainer) {
        switch (id) {
            case TOGGLE_FAVOURITES:
                List<FavoriteItem> favorites = NewManager.getInstance().getTemplateModel().getFavorites().getItems();
                for (FavoriteItem favorite : favorites) {
                    // Compares each favourite's dataId with the article id, so the article must
                    // have a non-null id.
                    if (favorite.dataId.equals(mArticle.id))
                        return true;
                }
                return false;
            case HEBREW:
                return !Utils.sHebrewDirection;
            case MANAGE_PUSHES:
                return Preferences.getInstance().arePushesEnabled();
            case OPENED_DIALOG:
                MainPageStackItem item = Environment.getInstance().getPageStack().getOpenedPage();
                // On only when the top opened page is a dialog whose page id equals the article's
                // link and whose article matches; TextUtils.equals treats two nulls as equal.
                return item != null && item.page.type == Page.TYPE_DIALOG && item.pageId == mArticle.link && TextUtils.equals(item.article, mArticle.id);
            case OPENED_POP_PAGE:
                return Environment.getInstance().getPageStack().isPagePresented(mArticle.link);
            case PDF_FIT_WIDTH:
                return pageContainer.isPdfFitWidth();
            case PDF_FIT_PAGE:
                return pageContainer.isPdfFitPage();
            case MEDIA_PLAY_PAUSE:
                // True while the media is not playing.
                return !MediaManager.getInstance().isPlaying(mArticle.id);
            case MEDIA_DOWNLOADED:
                return MediaManager.getInstance().isDownloaded(mArticle.id);
            case CHECK_BOX:
                // The cast assumes the article's single user field is a FieldCheckBox.
                return ((FieldCheckBox)mArticle.singleUserField).isChecked();
            case SELECT_ARTICLE:
                return NewManager.getInstance().getTemplateUIContainer().isArticleSelected(mArticle.id);
            case TOGGLE_BOOKMARK:
                EpubBook epubBook = NewManager.getInstance().getTemplateUIContainer().getEpubBook();
                // False when no e-book is open.
                return epubBook != null && epubBook.isInBookmarks(mArticle.id);
            case SELECT_ANIMATION:
                // Also true when both values are null, because TextUtils.equals treats them as
                // equal.
                return TextUtils.equals(mArticle.animationTap, Preferences.getInstance().getSelectedAnimation());
            case SHOW_HIDE_PANEL:
                // True when the panel for this link, article and base collection is not hidden.
                return !NewManager.getInstance().getTemplateModel().hiddenPanels.isHidden(mArticle.link, mArticle.id, mArticle.baseCollection);

            default:
                return false;
        }
    }
}
