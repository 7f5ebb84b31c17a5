/*
 * Keeps the navigation state of the main page: a linked list of MainPageStackItem entries and an
 * optional dialog page that sits outside that list. The first list entry is the root page and the
 * last is the current page. processNormalPage turns an OpenPageBody into an open, close or
 * recreate step on the list. After each change to the list, updateCurrentPages re-reads mRootPage
 * and mCurrentPage from its ends. precreatePage builds an item the way an OPEN would without
 * touching the list, and replaceTheLast can later swap such an item in; scroll saving, scroll
 * clearing and presence checks go to the dialog page first and fall back to the current page.
 */
package com.cybetec.ui.stack;

import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Page;
import com.cybetec.ui.Environment;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Класс предназначен для хранения состояния главной страницы.
 * При повороте экрана происходит полное пересоздание страницы,
 * но нужно сохранить все открытые всплывающие страницы и их состояние.
 *
 */
public class MainPageStack {
    /**
     * Ordered navigation history, where index 0 is the root and the last element is the current
     * page. Only processNormalPage and replaceTheLast change it.
     */
    private final LinkedList<MainPageStackItem> mStack = new LinkedList<MainPageStackItem>();
    /**
     * Cached ends of mStack, set only by updateCurrentPages, so both stay null until the first
     * page is pushed.
     */
    private MainPageStackItem mCurrentPage;
    private MainPageStackItem mRootPage;
    /**
     * Dialog page held outside mStack; when non-null it takes priority in getOpenedPage,
     * saveScroll, clearScroll and isElementLinkToPageOfStack.
     */
    private MainPageStackItem mDialogPage;
    /**
     * Environment and model handed to every MainPageStackItem this class creates.
     */
    private Environment mEnv;
    private EditionModel mModel;

    public MainPageStack(Environment env, EditionModel model) {
        mEnv = env;
        mModel = model;
    }

    /**
     * @return первая страница в стеке, т.е. далее нельзя вернуться
     */
    public MainPageStackItem getRootPage() {
        return mRootPage;
    }

    public int getRootPageId() {
        // Returns -1 while the stack is empty.
        return mRootPage != null ? mRootPage.pageId : -1;
    }

    public boolean isRootPageOpened() {
        // Compares references, so this is also true before any page is opened, when both are null.
        return mRootPage == mCurrentPage;
    }

    /**
     * @return текущая страница из стека.
     *     Не эквивалентно текущему содержимому стека страницы.
     */
    public MainPageStackItem getCurrentPage() {
        return mCurrentPage;
    }

    public int getCurrentPageId() {
        return mCurrentPage != null ? mCurrentPage.pageId : -1;
    }

    /**
     * @return страница, на которую можно вернуться из текущей
     */
    public int getPenultPageId() {
        // The penultimate entry is the one a CLOSE would make current: a stack [A, B, C] gives B's
        // id, and a stack of zero or one entries gives -1.
        int size = mStack.size();
        return size > 1
                ? mStack.get(size - 2).pageId
                : -1;
    }

    /**
     * Walks the history from newest to oldest to decide whether a link to pageId/article lands on
     * a page already in it. Without a dialog the current (last) page is skipped by starting at
     * size - 2; with a dialog open the current page is included. Example: for [A, B, C] with no
     * dialog it checks B, then A, and it stops with false at the first entry whose pageId equals
     * pageId but whose article does not match. An empty or one-entry stack gives a negative start
     * and returns false.
     */
    public boolean isElementLinkToPageOfStack(int pageId, String article) {
        int startPosition = mDialogPage != null ? mStack.size() - 1 : mStack.size() - 2;

        for (int i = startPosition; i >=0; i--) {
            MainPageStackItem item = mStack.get(i);

            // всегда следует проверять самую последнюю страницу
            if (item.isElementLinkToThisPage(pageId, article)) {
                return true;
            }

            // если доходим до искомой страницы, то дальше ничего не проверяем
            if (item.pageId == pageId) {
                return false;
            }
        }
        return false;
    }

    public MainPageStackItem onDialogOpened(OpenPageBody params) {
        // The stack itself is untouched, and unlike an OPEN this does not build pop pages or set a
        // scroll collection. Article and collection are copied only when the matching update flag
        // is set.
        mDialogPage = new MainPageStackItem(params.page, mEnv, mModel);

        if (params.updateArticle) {
            mDialogPage.article = params.baseArticle;
        }

        if (params.updateCollection) {
            mDialogPage.collection = params.baseCollection;
        }

        return mDialogPage;
    }

    public void onDialogOpened(MainPageStackItem item) {
        // Registers an already built item, such as one from precreatePage, as the dialog page.
        mDialogPage = item;
    }

    public void onDialogClosed() {
        mDialogPage = null;
    }

    public int getDialogPageId() {
        return mDialogPage != null ? mDialogPage.pageId : -1;
    }

    public MainPageStackItem processNormalPage(OpenPageBody params, boolean clearSameLastType, String article) {
        // A non-null article overrides params.baseArticle before the type is examined, so every
        // branch sees it. The method returns the resulting current page, which is null if the
        // stack is empty.
        if (article != null) {
            params.baseArticle = article;
        }

        // RECREATE requires a current page. Pop pages are rebuilt only when the environment's
        // group or orientation differs from what the item last recorded. buildPopPages(null)
        // carries no pop page over from another item.
        if (params.type == OpenPageBody.RECREATE) {
            // обновляем данные текущей странице
            if (article != null) {
                mCurrentPage.article = article;
            }
            if (mCurrentPage.isChanged()) {
                mCurrentPage.page = params.page;
                mCurrentPage.updateEnv();
                mCurrentPage.buildPopPages(null);
            }
        } else if (params.type == OpenPageBody.OPEN) {
            // создаем новую страницу
            MainPageStackItem newPage = new MainPageStackItem(params.page, mEnv, mModel);
            // A standard page (a magazine page) always starts a new stack. It takes baseArticle
            // and baseCollection even when the update flags are not set.
            if (params.page.type == Page.TYPE_STANDARD) {
                // новая страница - это страница типа журнал
                mStack.clear();

                newPage.article = params.baseArticle;
                newPage.collection = params.baseCollection;
                newPage.isScrollCollection = params.isScrollCollection;
                // A fresh history has no base item, so no pop page is kept from an earlier page.
                newPage.buildPopPages(null);
            } else {
                // The previous current page, or null when the stack is empty; its pop pages and
                // scroll collection feed into the new page.
                MainPageStackItem baseItem = null;
                try {
                    baseItem = mStack.getLast();
                } catch (NoSuchElementException e) {
                }

                // распространяем свойства на новую страницу
                if (params.updateArticle) {
                    newPage.article = params.baseArticle;
                }

                if (params.updateCollection) {
                    newPage.collection = params.baseCollection;
                    newPage.isScrollCollection = params.isScrollCollection;
                }

                // Passing baseItem lets a visible stayOpen pop page that is on top of a side of
                // the previous page stay visible on the new page.
                newPage.buildPopPages(baseItem);

                // Scroll collection choice: copy the base's type when asked, else favorites if the
                // base page has them, else search if it has that; with no base item nothing is
                // set.
                if (baseItem != null) {
                    if (params.copyScrollCollectionItems) {
                        // копируем коллекцию из другой страницы
                        newPage.setScrollCollectionItems(baseItem.scrollCollectionType);
                    } else if (baseItem.page.hasFavorites) {
                        newPage.setScrollCollectionItems(MainPageStackItem.FAVORITES);
                    } else if (baseItem.page.hasSearch) {
                        newPage.setScrollCollectionItems(MainPageStackItem.SEARCH);
                    }
                }

                // A new page that shares the root's menu panel (one not equal to -1) restarts the
                // history, so it becomes the only entry and thus the new root.
                if (mRootPage != null && mRootPage.page.menuPanel != -1
                        && mRootPage.page.menuPanel == newPage.page.menuPanel) {
                    // начинаем новый стэк страниц
                    mStack.clear();
                } else {
                    // The loop keeps overwriting stackPosition, so the last entry whose pageId
                    // equals params.pageId wins.
                    MainPageStackItem stackPosition = null;
                    for (MainPageStackItem stackItem: mStack) {
                        if (stackItem.pageId == params.pageId) {
                            stackPosition = stackItem;
                        }
                    }

                    // чистим стэк, если надо, кроме случая кликнули на объект,
                    // расположенный на последней открытой странице
                    if (stackPosition != null
                            && (!clearSameLastType || stackPosition != baseItem || stackPosition.page.forceSibling)) {
                        // The entry is kept only when clearSameLastType is set, it is the previous
                        // current page and its page is not forceSibling. Example: reopening the
                        // current page's id with clearSameLastType true leaves the old entry, so
                        // the id appears twice in the history.
                        mStack.remove(stackPosition);
                    }
                }
            }

            // updateCurrentPages must follow every list change so that the root and current page
            // match the new ends; the root moves only when the list was cleared or empty.
            mStack.add(newPage);
            updateCurrentPages();
        } else {
            // Если текущая страница не единственная, то удаляем её
            if (mStack.size() > 1) {
                // The last remaining entry is never popped, so CLOSE cannot empty the stack.
                mStack.remove(mStack.size() - 1);
                updateCurrentPages();

                // The revealed page is rebuilt if the environment changed while it was hidden.
                // Otherwise only its top pop pages are closed, by the rules in closeTopPopPages.
                if (mCurrentPage.isChanged()) {
                    mCurrentPage.page = params.page;
                    mCurrentPage.updateEnv();
                    mCurrentPage.buildPopPages(null);
                } else {
                    mCurrentPage.closeTopPopPages();
                }
            }
        }

        return mCurrentPage;
    }

    /**
     * Swaps the current page for a given item and refreshes the root and current page; the root
     * changes too if this was the only entry. The stack must not be empty, because remove(-1)
     * throws IndexOutOfBoundsException.
     */
    public void replaceTheLast(MainPageStackItem stackItem) {
        mStack.remove(mStack.size() - 1);
        mStack.add(stackItem);
        updateCurrentPages();
    }

    /**
     * Builds an item the way the OPEN branch of processNormalPage does, using the current last
     * entry as the base. It leaves the list, root and current page untouched and does not apply
     * processNormalPage's article override.
     */
    public MainPageStackItem precreatePage(OpenPageBody params) {
        MainPageStackItem newPage = new MainPageStackItem(params.page, mEnv, mModel);

        if (params.page.type == Page.TYPE_STANDARD) {
            newPage.article = params.baseArticle;
            newPage.collection = params.baseCollection;
            newPage.isScrollCollection = params.isScrollCollection;
            newPage.buildPopPages(null);
        } else {
            MainPageStackItem baseItem = null;
            try {
                baseItem = mStack.getLast();
            } catch (NoSuchElementException e) {
            }

            // распространяем свойства на новую страницу
            if (params.updateArticle) {
                newPage.article = params.baseArticle;
            }

            if (params.updateCollection) {
                newPage.collection = params.baseCollection;
                newPage.isScrollCollection = params.isScrollCollection;
            }

            newPage.buildPopPages(baseItem);

            if (baseItem != null) {
                if (params.copyScrollCollectionItems) {
                    // копируем коллекцию из другой страницы
                    newPage.setScrollCollectionItems(baseItem.scrollCollectionType);
                } else if (baseItem.page.hasFavorites) {
                    newPage.setScrollCollectionItems(MainPageStackItem.FAVORITES);
                } else if (baseItem.page.hasSearch) {
                    newPage.setScrollCollectionItems(MainPageStackItem.SEARCH);
                }
            }
        }

        return newPage;
    }

    private void updateCurrentPages() {
        // getFirst and getLast throw NoSuchElementException on an empty list; catching it is how
        // an empty stack resets both references to null.
        try {
            mRootPage = mStack.getFirst();
            mCurrentPage = mStack.getLast();
        } catch (NoSuchElementException e) {
            mCurrentPage = null;
            mRootPage = null;
        }
    }

    public MainPageStackItem getOpenedPage() {
        // The page shown on top: the dialog when one is open, otherwise the current page.
        return mDialogPage != null ? mDialogPage : mCurrentPage;
    }

    public void saveScroll(int screenId, int panelId, String article, int scroll) {
        if (mDialogPage != null) {
            // A dialog ignores screenId and saves against itself. For the current page, screenId
            // is passed as the page id, which selects the page itself or one of its pop pages.
            mDialogPage.saveScroll(panelId, article, scroll);
        } else if (mCurrentPage != null) {
            mCurrentPage.saveScroll(screenId, panelId, article, scroll);
        }
    }

    public void clearScroll() {
        if (mDialogPage != null) {
            mDialogPage.clearScroll();
        } else if (mCurrentPage != null) {
            mCurrentPage.clearScroll();
        }
    }

    public boolean isPagePresented(int pageId) {
        // True when pageId is the current page, the dialog, or a visible pop page of either.
        return (mCurrentPage != null && mCurrentPage.isPagePresented(pageId))
                || (mDialogPage != null && mDialogPage.isPagePresented(pageId));
    }
}
