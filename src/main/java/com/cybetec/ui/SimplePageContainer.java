/*
 * Hosts the page view of a main stack item plus popup page views keyed by their stack items, built
 * from a CalcPage result, and drives their life cycle. create builds the views and queues the
 * build's pictures, loadImages and unloadImages bracket image memory, and onFocusObtained tracks
 * the page, sends analytics, fetches external data and may start periodic rebuilds.
 * recreateMainPage recalculates the page on a background thread and swaps the child view in on
 * completion. delete sets mIsDeleted, which every asynchronous callback checks before touching the
 * views. The waiting dialog is shared state: rebuilds open and close it by run mode, and
 * mShowFetchHourGlass tracks one opened for an external fetch.
 */
package com.cybetec.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.CalcPage;
import com.cybetec.model.SiblingPages;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Page;
import com.cybetec.services.data.AdsManager;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.StackItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SimplePageContainer extends FrameLayout {
    /**
     * The build this container came from; its fetch request and analytics event lists are emptied
     * once sent, so a later focus does not resend them.
     */
    private CalcPage.CalcPageResultData mBuildResultData;
    protected Context mContext;
    protected boolean mIsDeleted;
    private boolean mIsPdfFitPage;
    private boolean mIsPdfFitWidth;
    protected MagPageViewContainer mMagContainer;
    protected MainPageStackItem mMainStackItem;
    protected NewManager mManager;
    protected BasePageContainerView mPageView;
    /**
     * onFocusObtained tracks only the popups whose stack item is visible.
     */
    protected Map<StackItem, BasePageContainerView> mPopPageViews;
    /**
     * Replaced only when a rebuild is asked to update sibling pages.
     */
    private SiblingPages mSiblingPages;
    WebPageLoadListener mWebPageLoadListener;
    protected Environment mEnv;
    protected EditionModel mModel = null;
    /**
     * True while a waiting dialog opened by fetchExternalData is up, so that dialog is closed
     * once: when the fetch ends without update, when a fetch has no requests, or on delete.
     */
    private boolean mShowFetchHourGlass = false;

    public interface WebPageLoadListener {
        void onWebPageLoaded();
    }

    protected abstract boolean isInFocus();

    /**
     * mPageView is not assigned here, yet most methods below dereference it, so it must be set
     * before they run.
     */
    public SimplePageContainer(Context context, MagPageViewContainer magContainer, CalcPage main) {
        super(context);
        this.mPopPageViews = new HashMap();
        this.mContext = context;
        this.mMagContainer = magContainer;
        this.mMainStackItem = main.mainStackItem;
        this.mManager = NewManager.getInstance();
        this.mEnv = Environment.getInstance();
        this.mModel = this.mMainStackItem.page.model;
        this.mBuildResultData = main.resultData;
        this.mSiblingPages = main.resultData.siblingPages;
    }

    public MagPageViewContainer getMagContainer() {
        return this.mMagContainer;
    }

    public SiblingPages getSiblingPages() {
        return this.mSiblingPages;
    }

    public Page getPage() {
        return this.mPageView.getPage();
    }

    public BasePageContainerView getPageView() {
        return this.mPageView;
    }

    public Map<StackItem, BasePageContainerView> getPopPageViews() {
        return this.mPopPageViews;
    }

    public void delete() {
        // Set first; callbacks from rebuilds, auto refresh and video resizing check it and stop.
        this.mIsDeleted = true;
        this.mPageView.delete();
        for (BasePageContainerView popView : this.mPopPageViews.values()) {
            popView.delete();
        }
        if (this.mShowFetchHourGlass) {
            this.mShowFetchHourGlass = false;
            this.mManager.closeWaitingDialog();
        }
    }

    public void create() {
        this.mPageView.create();
        for (BasePageContainerView popView : this.mPopPageViews.values()) {
            popView.create();
        }
        // Queues the pictures the build listed, after every view exists.
        this.mManager.loadPictures(this.mBuildResultData.getPicturesList());
    }

    /**
     * Static images of the main and popup views are queued on one background thread, started only
     * after all are queued; the listener fires through the monitor when those loads report back,
     * and data images are loaded afterwards without being tracked.
     */
    public void loadImages(final CompleteListener listener) {
        BackgroundThread thread = new BackgroundThread();
        CreationMonitor monitor = new CreationMonitor();
        monitor.setCompleteListener(new CompleteListener() {
            @Override
            public void complete() {
                CompleteListener completeListener = listener;
                // A null listener is allowed; completion then does nothing.
                if (completeListener != null) {
                    completeListener.complete();
                }
            }
        });
        // The increment before handing out per-view listeners and the decrement after bracket
        // their creation.
        monitor.increment();
        this.mPageView.loadStaticImages(thread, monitor.createNewListener());
        for (BasePageContainerView popView : this.mPopPageViews.values()) {
            popView.loadStaticImages(thread, monitor.createNewListener());
        }
        monitor.decrement();
        thread.start();
        this.mPageView.loadDataImages();
        for (BasePageContainerView popView2 : this.mPopPageViews.values()) {
            popView2.loadDataImages();
        }
    }

    public void unloadImages() {
        this.mPageView.unloadStaticImages();
        for (BasePageContainerView popView : this.mPopPageViews.values()) {
            popView.unloadStaticImages();
        }
        this.mPageView.unloadDataImages();
        for (BasePageContainerView popView2 : this.mPopPageViews.values()) {
            popView2.unloadDataImages();
        }
    }

    public void linkedPanelChanged(int updatePageId, int originCurrentPanel, int currentPanelNum, int scrollPanelNum) {
        ContainerUtils.linkedPanelChanged(this, updatePageId, originCurrentPanel, currentPanelNum, scrollPanelNum);
    }

    public void onKeyboardAppeared(int keyboardTop, int selectedElemBottom) {
        ContainerUtils.onKeyboardAppeared(this.mPageView, keyboardTop, selectedElemBottom);
    }

    public void setWebPageLoadListener(WebPageLoadListener listener) {
        this.mWebPageLoadListener = listener;
    }

    public void onWebPageLoaded() {
        WebPageLoadListener webPageLoadListener = this.mWebPageLoadListener;
        if (webPageLoadListener != null) {
            webPageLoadListener.onWebPageLoaded();
        }
    }

    public boolean isPdfFitWidth() {
        return this.mIsPdfFitWidth;
    }

    public void setPdfFitWidth(boolean isPdfFitWidth) {
        this.mIsPdfFitWidth = isPdfFitWidth;
        ContainerUtils.dynamicFocusChanged(this, 4);
    }

    public boolean isPdfFitPage() {
        return this.mIsPdfFitPage;
    }

    public void setPdfFitPage(boolean isPdfFitPage) {
        this.mIsPdfFitPage = isPdfFitPage;
        ContainerUtils.dynamicFocusChanged(this, 5);
    }

    /**
     * Rebuilds the main page while keeping the current sibling pages.
     */
    public void recreate(TaskRunMode runMode) {
        LogSystem.d("recreate");
        recreateMainPage(runMode, false);
    }

    /**
     * Builds a fresh CalcPage for the same stack item; unless siblings are to be updated, the
     * current ones are copied in so only the main page is recalculated against the page currently
     * shown.
     */
    protected void recreateMainPage(final TaskRunMode runMode, final boolean updateSiblingPages) {
        LogSystem.d("recreateMainPage");
        final CalcPage calcPage = new CalcPage(this.mMainStackItem);
        calcPage.setHtmlLink(this.mMainStackItem.internetLink);
        if (!updateSiblingPages) {
            calcPage.resultData.siblingPages = this.mSiblingPages;
        }
        BackgroundThread thread = new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calcPage.recalcMainPage(SimplePageContainer.this.mPageView.getPage(), updateSiblingPages);
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                // The container may have been deleted while the page was recalculated; the
                // waiting dialog shown for this rebuild is closed all the same.
                if (SimplePageContainer.this.mIsDeleted) {
                    // The rebuild's dialog is closed even though the result is thrown away.
                    if (runMode != TaskRunMode.BG) {
                        SimplePageContainer.this.mManager.closeWaitingDialog();
                    }
                    return;
                }
                // Pictures are queued before the child view is swapped in.
                SimplePageContainer.this.mManager.loadPictures(calcPage.resultData.getPicturesList());
                SimplePageContainer.this.mPageView.updateChildView(calcPage.main.container, calcPage.main.page, new CompleteListener() {
                    @Override
                    public void complete() {
                        // Closed after the new child view is in place, whether or not the
                        // container was deleted meanwhile.
                        if (runMode != TaskRunMode.BG) {
                            SimplePageContainer.this.mManager.closeWaitingDialog();
                        }
                        if (SimplePageContainer.this.mIsDeleted) {
                            return;
                        }
                        if (updateSiblingPages) {
                            SimplePageContainer.this.mSiblingPages = calcPage.resultData.siblingPages;
                            // New siblings are handed to the magazine container so it can prepare
                            // those pages.
                            SimplePageContainer.this.mMagContainer.updatePrecreatePages(SimplePageContainer.this.mSiblingPages.getAllPages());
                        }
                        SimplePageContainer.this.trackAnalyticsEvents(SimplePageContainer.this.mBuildResultData.analyticsViewEvents);
                        // True when the rebuild produced fetch requests, which fetchExternalData
                        // just after sends and clears.
                        boolean waitForPluginData = calcPage.resultData.fetchRequests.size() > 0;
                        ContainerUtils.onFocusObtained(SimplePageContainer.this, true, waitForPluginData);
                        SimplePageContainer.this.fetchExternalData(calcPage.resultData);
                    }
                });
            }
        });
        // BG runs never show or close the waiting dialog. Other modes close it in the callbacks
        // above.
        if (runMode != TaskRunMode.BG) {
            this.mManager.showWaitingDialog(runMode);
        }
        thread.start();
    }

    /**
     * For a pre-built page whose articles were removed, a background rebuild replaces the normal
     * focus handling, since its completion tracks analytics, refocuses and fetches by itself. The
     * pre-build flag is cleared either way, so the next focus takes the normal path.
     */
    public void onFocusObtained(boolean needFocus) {
        if (this.mMainStackItem.isPreBuild()) {
            if (this.mMainStackItem.preBuild.wereArticlesRemoved) {
                recreateMainPage(TaskRunMode.BG, this.mMainStackItem.preBuild.needUpdateSiblingPages);
                this.mMainStackItem.setPreBuild(false);
                return;
            }
            this.mMainStackItem.setPreBuild(false);
        }
        this.mMagContainer.trackPage(this.mMainStackItem);
        for (StackItem stackItem : this.mPopPageViews.keySet()) {
            if (stackItem.visible) {
                this.mMagContainer.trackPage(stackItem);
            }
        }
        // The list is emptied after sending, so focusing again sends nothing twice.
        trackAnalyticsEvents(this.mBuildResultData.analyticsViewEvents);
        boolean waitForPluginData = this.mBuildResultData.fetchRequests.size() > 0;
        ContainerUtils.onFocusObtained(this, needFocus, waitForPluginData);
        fetchExternalData(this.mBuildResultData);
        // A positive refreshTime starts the periodic rebuild loop.
        if (this.mPageView.getPage().refreshTime > 0) {
            autoRefresh(this.mPageView.getPage().refreshTime);
        }
        // For a product page, the quantity field shows the cart's quantity for that SKU, or 1 when
        // it is not in the cart, and the page's fields bound to that key are refreshed.
        if (this.mBuildResultData.sku != null) {
            int quantity = 1;
            ProductDataItem product = Cart.getInstance().getProduct(this.mBuildResultData.sku);
            if (product != null) {
                quantity = product.quantity;
            }
            FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY).setValue(Integer.valueOf(quantity));
            ContainerUtils.updateUserFields(this.mPageView, FieldName.ADD_QUANTITY.key);
        }
    }

    /**
     * Posts to the view's handler after time milliseconds; each run rebuilds in BG and posts
     * itself again, and the loop ends at the first run after delete.
     */
    private void autoRefresh(final int time) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SimplePageContainer.this.mIsDeleted) {
                    return;
                }
                SimplePageContainer.this.recreateMainPage(TaskRunMode.BG, false);
                SimplePageContainer.this.autoRefresh(time);
            }
        }, time);
    }

    public void downloadCollection(String collectionUid) {
        List<ExternalManagers.FetchRequest> preBuildFetchRequest = new ArrayList<>();
        // Run mode DIM is not BG, so this request opens the waiting dialog unless one is already
        // up.
        preBuildFetchRequest.add(new ExternalManagers.FetchRequest(ExternalManagers.EXTERNAL_COLLECTIONS, ExternalCollectionsManager.FETCH_COLLECTIONS, TaskRunMode.DIM, collectionUid));
        fetchExternalData(preBuildFetchRequest);
    }

    private void fetchExternalData(CalcPage.CalcPageResultData data) {
        // Appends to this build's own request list (a rebuild's too), which the fetch below clears
        // once dispatched. So each request is sent only once per build.
        List<ExternalManagers.FetchRequest> preBuildFetchRequest = data.fetchRequests;
        // Collections use the build's own run mode, so they can open the waiting dialog.
        if (data.collections != null && data.collections.size() > 0) {
            preBuildFetchRequest.add(new ExternalManagers.FetchRequest(ExternalManagers.EXTERNAL_COLLECTIONS, ExternalCollectionsManager.FETCH_COLLECTIONS, data.collectionsRunMode, data.collections));
        }
        if (data.ads != null && data.ads.size() > 0) {
            // Ads always run in BG and so never open the dialog by themselves.
            preBuildFetchRequest.add(new ExternalManagers.FetchRequest(ExternalManagers.ADS, AdsManager.FETCH_ADS, TaskRunMode.BG, data.ads));
        }
        fetchExternalData(preBuildFetchRequest);
    }

    /**
     * The dialog opens at most once, at the strongest run mode among the requests found by
     * TaskRunMode.max, and only if that mode is not BG.
     */
    private void fetchExternalData(List<ExternalManagers.FetchRequest> preBuildFetchRequest) {
        if (preBuildFetchRequest.size() > 0) {
            if (!this.mShowFetchHourGlass) {
                TaskRunMode runMode = TaskRunMode.BG;
                for (ExternalManagers.FetchRequest item : preBuildFetchRequest) {
                    runMode = TaskRunMode.max(runMode, item.runMode);
                }
                if (runMode != TaskRunMode.BG) {
                    this.mShowFetchHourGlass = true;
                    this.mManager.showWaitingDialog(runMode);
                }
            }
            ExternalManagers.fetchData(preBuildFetchRequest, new ExternalManagers.FetchListener() {
                @Override
                public void onFetchFinished(boolean hasUpdate) {
                    // On update the page is rebuilt in BG if still in focus and the dialog flag is
                    // left set; the rebuild ends in fetchExternalData, which closes the dialog
                    // when it has no further requests.
                    if (hasUpdate) {
                        if (!SimplePageContainer.this.isInFocus()) {
                            return;
                        }
                        SimplePageContainer.this.recreate(TaskRunMode.BG);
                        return;
                    }
                    // Without an update the fetch dialog closes and focus is re-run without
                    // waiting for plugin data.
                    if (SimplePageContainer.this.mShowFetchHourGlass) {
                        SimplePageContainer.this.mShowFetchHourGlass = false;
                        SimplePageContainer.this.mManager.closeWaitingDialog();
                    }
                    ContainerUtils.onFocusObtained(SimplePageContainer.this, true, false);
                }
            });
            // Emptied right after being handed over, so a later call with this build's list sends
            // nothing new.
            preBuildFetchRequest.clear();
        } else if (this.mShowFetchHourGlass) {
            this.mShowFetchHourGlass = false;
            this.mManager.closeWaitingDialog();
        }
    }

    /**
     * Each event is sent to the magazine container, then the list is cleared so it is tracked only
     * once.
     */
    private void trackAnalyticsEvents(List<CalcPage.AnalyticsViewEvent> list) {
        for (CalcPage.AnalyticsViewEvent event : list) {
            this.mMagContainer.trackEvent(event.event, event.baseArticleId);
        }
        list.clear();
    }

    /**
     * Recalculates the normal page layout in the background and updates only the video child view;
     * no waiting dialog is shown, and nothing happens if the container was deleted meanwhile.
     */
    public void resizeVideoPlayerPage() {
        LogSystem.d("resizeVideoPlayerPage");
        final CalcPage calcPage = new CalcPage(this.mMainStackItem);
        BackgroundThread thread = new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calcPage.calcNormalPage();
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                if (SimplePageContainer.this.mIsDeleted) {
                    return;
                }
                SimplePageContainer.this.mPageView.updateVideoChildView(calcPage.main.container, calcPage.main.page);
            }
        });
        thread.start();
    }
}
