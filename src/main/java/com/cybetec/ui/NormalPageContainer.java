/*
 * Hosts a main page view together with its pop page views and manages how those pop pages open,
 * close and are dragged. Pop pages are kept per type in stacks of the main stack item; open and
 * close calls change those stacks, and processPopPage then turns the change into a full recreate,
 * a background build of a missing view, or an animated transition. The same views are looked up by
 * stack item in the inherited mPopPageViews map, while mModals and mDragPopPages hold subsets of
 * them that control activity and shared dragging. A drag needs an onDragStart that records a page,
 * flipper or zoom target before onDrag and onDragEnd act on it. An optional grid of screen-edge
 * touch nodes lets taps near the screen edges toggle pop pages.
 */
package com.cybetec.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.TaskRunMode;
import com.cybetec.model.CalcPage;
import com.cybetec.model.PageUITree;
import com.cybetec.model.data.Page;
import com.cybetec.model.touch.ClickDetector;
import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.touch.TouchNodeDragPage;
import com.cybetec.model.touch.TouchNodeQuarter;
import com.cybetec.model.touch.TouchNodeScrollPanel;
import com.cybetec.model.touch.TouchNodeZoomPanel;
import com.cybetec.model.ui.UINodeContainer;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.container.ZoomContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.ui.stack.StackItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * mPageView, mPopPageViews, mMainStackItem, mModel, mEnv, mManager and mMagContainer are inherited
 * from SimplePageContainer and shared by every method here.
 */
public class NormalPageContainer extends SimplePageContainer {

  /**
   * Views of pop pages whose floating value is 1; while any of them has a visible node, only these
   * containers are active.
   */
  private List<BasePageContainerView> mModals = new ArrayList<BasePageContainerView>();
  /**
   * Top and bottom pop views that are not under pages (floating 3); they are shifted by the same
   * drag offsets as the main page.
   */
  private List<BasePageContainerView> mDragPopPages = new ArrayList<BasePageContainerView>();
  /**
   * Filled in the constructor from each stack item's visible flag and rebuilt only by
   * removeInvisiblePopPages; later open and close calls do not update it.
   */
  private List<BasePageContainerView> mVisiblePopPages = new ArrayList<BasePageContainerView>();
  /**
   * Set through onDialog; while true, no container is active and taps on the edge grid are
   * ignored.
   */
  private boolean mIsDialogOpened;
  // Drag
  private DraggedItem mDraggedPage;
  /**
   * The panel flipper accepted by the scroll-panel onDragStart; it receives onDrag deltas until
   * onDragEnd clears it.
   */
  private FlipperContainerView mDraggedFlipper;
  /**
   * The zoom view accepted by the zoom-panel onDragStart; it is cleared again in onDragEnd.
   */
  private ZoomContainerView mDraggedZoom;
  // Quarters
  private ClickDetector mQuarterClickDetector;
  /**
   * Holds the eight edge touch nodes; it and mQuarterClickDetector stay null unless
   * addQuarterClickListener runs, and the touch handlers check the detector first.
   */
  private UINodeContainer mQuarterNodeContainer;

  /**
   * Pairs a dragged pop view with its stack item and a DragInfo whose side and travel distance
   * come from the page type.
   */
  private static class DraggedItem {
    BasePageContainerView view;
    StackItem stackItem;
    DragInfo dragInfo;

    public DraggedItem(BasePageContainerView view, StackItem stackItem) {
      this.view = view;
      this.stackItem = stackItem;
      this.dragInfo = new DragInfo();
      // Top and bottom pop pages drag along the height, and left and right ones along the width;
      // any other type keeps the default DragInfo.
      switch (stackItem.page.type) {
        case Page.TYPE_POP_TOP:
          dragInfo.side = DragInfo.TOP;
          dragInfo.distance = stackItem.page.height;
          break;
        case Page.TYPE_POP_BOTTOM:
          dragInfo.side = DragInfo.BOTTOM;
          dragInfo.distance = stackItem.page.height;
          break;
        case Page.TYPE_POP_LEFT:
          dragInfo.side = DragInfo.LEFT;
          dragInfo.distance = stackItem.page.width;
          break;
        case Page.TYPE_POP_RIGHT:
          dragInfo.side = DragInfo.RIGHT;
          dragInfo.distance = stackItem.page.width;
          break;
      }
    }
  }

  /**
   * Builds one view per pop page from the precomputed CalcPage, sorts the views into under and
   * over layers, applies any starting drag offset, and adds the views as children from the bottom
   * layer up.
   */
  public NormalPageContainer(Context context, MagPageViewContainer magContainer, CalcPage calcPage) {
    super(context, magContainer, calcPage);

    // The main view is created from calcPage.main; every pop view is created from its own
    // PageUITree entry.
    mPageView = new BasePageContainerView(mContext, this, calcPage.main.container, calcPage.main.page);

    // The LinkedHashMap keeps over pages in the order of calcPage.pops, so they are stacked in
    // that order; the HashMap gives under pages no defined order.
    Map<StackItem, BasePageContainerView> tempOverPages = new LinkedHashMap<StackItem, BasePageContainerView>();
    Map<StackItem, BasePageContainerView> tempUnderPages = new HashMap<StackItem, BasePageContainerView>();
    for (PageUITree popPage : calcPage.pops) {
      BasePageContainerView popView = new BasePageContainerView(mContext, this, popPage.container, popPage.page);
      // Floating 3 marks an under page, which is never put in mModals or mDragPopPages.
      if (popPage.page.floating == 3) {
        tempUnderPages.put(popPage.stackItem, popView);
      } else {
        tempOverPages.put(popPage.stackItem, popView);
        if (popPage.page.floating == 1) {
          mModals.add(popView);
        }
        if (popPage.page.type == Page.TYPE_POP_TOP || popPage.page.type == Page.TYPE_POP_BOTTOM) {
          mDragPopPages.add(popView);
        }
      }

      // Hidden pop views are still added as children; they are only marked invisible, both in
      // their UI node and as a View.
      if (popPage.stackItem.visible) {
        mVisiblePopPages.add(popView);
      } else {
        popView.getNode().visible = false;
        popView.setVisibility(View.INVISIBLE);
      }
    }
    // Under pages are added before the main view, and the over pages after it, so the under pages
    // sit beneath the main page in child order.
    for (BasePageContainerView popView : tempUnderPages.values()) {
      addView(popView);
    }
    // A nonzero starting offset is applied both to the main view and to every drag pop view, so
    // they begin aligned.
    if (calcPage.startDragX != 0) {
      mPageView.dragToX(calcPage.startDragX);
      for (BasePageContainerView popView : mDragPopPages) {
        popView.dragToX(calcPage.startDragX);
      }
    }
    if (calcPage.startDragY != 0) {
      mPageView.dragToY(calcPage.startDragY);
      for (BasePageContainerView popView : mDragPopPages) {
        popView.dragToY(calcPage.startDragY);
      }
    }
    addView(mPageView);
    for (BasePageContainerView popView : tempOverPages.values()) {
      addView(popView);
    }
    // Registers every pop view by its stack item, with under pages put in before over pages.
    mPopPageViews.putAll(tempUnderPages);
    mPopPageViews.putAll(tempOverPages);

    // Runs after the map is filled so that every pop view gets an active state that reflects the
    // visible modals.
    updatePagesActivity();
    
    // Add the quarter click listener if any pop page is opened by touching screen quarters.
    for (int popPageId : getPage().getPopPages(mEnv.orientation)) {
      Page popPage = mModel.findPageById(popPageId, mEnv.group, mEnv.orientation);
      // The break means at most one edge grid is created, even if several pop pages use popMethod
      // 1.
      if (popPage != null && popPage.popMethod == 1) {
        addQuarterClickListener();
        break;
      }
    }
  }

  /**
   * Returns the field itself, so later changes to the list are visible to the caller.
   */
  public List<BasePageContainerView> getVisiblePopPages() {
    return mVisiblePopPages;
  }

  /**
   * Views are detached from the layout only; their entries remain in mPopPageViews.
   */
  public void removeInvisiblePopPages() {
    // Rebuild the visible list and remove views of invisible pop pages.
    mVisiblePopPages.clear();
    for (BasePageContainerView pageView : mPopPageViews.values()) {
      if (pageView.getNode().visible) {
        mVisiblePopPages.add(pageView);
      } else {
        removeView(pageView);
      }
    }
  }

  /**
   * Checks the UI node's visible flag, not the View visibility, so a modal that is still animating
   * closed counts as hidden once its node is cleared.
   */
  private boolean areThereVisibleModals() {
    for (BasePageContainerView modal : mModals) {
      if (modal.getNode().visible) {
        return true;
      }
    }
    return false;
  }

  /*
   * When the main page needs to be refreshed,
   * attached pop pages are refreshed as well.
   */
  @Override
  public void recreate(TaskRunMode mode) {
    // Recreate all pop pages.
    recreatePopPages();
    // Recreate the main page.
    super.recreate(mode);
  }

  /**
   * Each pop page is recalculated on its own background thread, so the pages may finish in any
   * order.
   */
  public void recreatePopPages() {
    for (Map.Entry<StackItem, BasePageContainerView> entry : mPopPageViews.entrySet()) {
      recreatePopPage(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Uses background mode by default.
   */
  public void recreateMainPage() {
    recreateMainPage(TaskRunMode.BG);
  }

  /*
   * Refreshes the main page only,
   * pop pages are not refreshed.
   */
  public void recreateMainPage(TaskRunMode mode) {
    LogSystem.d("Refresh main page");
    recreateMainPage(mode, false);
  }

  /**
   * Refreshes only the first pop page, in map iteration order, whose page definition contains the
   * panel id; if none contains it, the main page is refreshed instead.
   */
  public void recreatePanel(int id, TaskRunMode mode) {
    for (Map.Entry<StackItem, BasePageContainerView> entry : mPopPageViews.entrySet()) {
      Page p = mModel.findPageById(entry.getKey().pageId, mEnv.group, mEnv.orientation);
      if (p.getPanelById(id) != null) {
        recreatePopPage(entry.getKey(), entry.getValue());
        return;
      }
    }
    recreateMainPage(mode);
  }

  /**
   * Recalculates one pop page on a background thread; the result is written into calcPage.main and
   * is then applied to the existing view. Deletion is checked before the view update and again
   * before focus is restored, because the container can be deleted while either asynchronous step
   * is pending.
   */
  private void recreatePopPage(final StackItem stackItem, final BasePageContainerView pageView) {
    final CalcPage calcPage = new CalcPage(mMainStackItem);
    BackgroundThread thread = new BackgroundThread(
        new Runnable() {
          @Override
          public void run() {
            calcPage.recalcPopPage(stackItem, pageView.getPage());
          }
        },
        new CompleteListener() {
          @Override
          public void complete() {
            if (!mIsDeleted) {
              mManager.loadPictures(calcPage.resultData.getPicturesList());
              pageView.updateChildView(calcPage.main.container,
                                       calcPage.main.page,
                                       new CompleteListener() {
                @Override
                public void complete() {
                  if (!mIsDeleted) {
                    // Set last saved input focus.
                    ContainerUtils.onFocusObtained(pageView, true, false);
                  }
                }
              });
            }
          }
        }
    );
    thread.start();
  }

  /**
   * Decides whether a page-drag gesture may move a pop page; on success it records the dragged
   * item and prepares the main view and the drag pop views to move together.
   */
  public boolean onDragStart(TouchNodeDragPage node, int dir) {
    // A new page drag is refused while the main view is still running a drag animation.
    if (mPageView.isTherePageDragAnim()) {
      return false;
    }
    // Only the top item of that page type's stack can be dragged, and only when it matches the
    // node's page id.
    StackItem stackItem = null;
    List<StackItem> stack = mMainStackItem.getPopStack(node.pageType, false);
    if (stack != null) {
      int count = stack.size();
      if (count > 0) {
        StackItem top = stack.get(count - 1);
        if (top.pageId == node.pageId) {
          stackItem = top;
        }
      }
    }
    if (stackItem == null) {
      return false;
    }
    BasePageContainerView pageView = mPopPageViews.get(stackItem);
    // Pages with popMethod 3 are never dragged.
    if (pageView == null || pageView.getPage().popMethod == 3) {
      return false;
    }
    // An invisible page can be dragged open only if it opens by slide
    // and the current page references it as a pop page.
    boolean visible = pageView.getNode().visible;
    if (!visible && pageView.getPage().slideToOpen &&
        mPageView.getPage().getPopPages(Environment.getInstance().orientation).contains(pageView.getPage().id)) {
      // Do not open pop page by slide if another visible under pop page
      // or page of the same type is shown
      for (BasePageContainerView p : mPopPageViews.values()) {
        if (p.getPage().id != node.pageId && p.getNode().visible &&
            (p.getPage().floating == 3 || p.getPage().type == pageView.getPage().type)) {
          return false;
        }
      }
    } else if (!visible) {
      return false;
    }
    // Check that the drag direction fits the page type and its visibility.
    switch (pageView.getPage().type) {
      case Page.TYPE_POP_TOP:
        // The && operators bind before ||, so this reads (visible and dir is not 2) or (hidden and
        // dir is not 3); each type pairs one direction code for closing with the opposite code for
        // opening. For example, a hidden left page accepts only dir 1.
        if (visible && dir != 2 || !visible && dir != 3) {
          return false;
        }
        break;
      case Page.TYPE_POP_BOTTOM:
        if (visible && dir != 3 || !visible && dir != 2) {
          return false;
        }
        break;
      case Page.TYPE_POP_LEFT:
        if (visible && dir != 0 || !visible && dir != 1) {
          return false;
        }
        break;
      case Page.TYPE_POP_RIGHT:
        if (visible && dir != 1 || !visible && dir != 0) {
          return false;
        }
        break;
    }
    // A hidden page is made visible, and its images are loaded, before the drag starts, so it can
    // be seen while it slides in.
    mDraggedPage = new DraggedItem(pageView, stackItem);
    if (!mDraggedPage.stackItem.visible) {
      mDraggedPage.view.setVisibility(View.VISIBLE);
      mDraggedPage.view.loadDataImages();
    }
    mPageView.onDragStart();
    for (BasePageContainerView popView : mDragPopPages) {
      popView.onDragStart();
    }
    return true;
  }

  /**
   * The flipper's result decides the outcome: any value of 0 or more accepts the drag. A value of
   * -2 with a page touch node hands the gesture to the page fling handling, but this method still
   * returns false.
   */
  public boolean onDragStart(TouchNodeScrollPanel node, int vert) {
    FlipperContainerView flipper = ContainerUtils.findFlipper(this, node.panelId, node, node.numberOfPanel);
    if (flipper != null) {
      int value = flipper.onDragStart(vert, -1);
      if (value >= 0) {
        mDraggedFlipper = flipper;
        return true;
      } else if (value == -2 && node.tnScrollPage != null) {
        // if flipper reject vertical drag and reference to touch node in page then call handleFlingEvent
        // method to define direction of page scroll
        mMagContainer.handleFlingTouchNode(node.tnScrollPage, vert, 21);
      }
    }
    return false;
  }

  /**
   * Returns true and records the zoom view only when one is found for the node and that view
   * accepts the drag.
   */
  public boolean onDragStart(TouchNodeZoomPanel node) {
    boolean res = false;
    ZoomContainerView zoom = ContainerUtils.findZoom(this, node.uiNode);
    if (zoom != null) {
      if (zoom.onDragStart()) {
        res = true;
        mDraggedZoom = zoom;
      }
    }
    return res;
  }

  /**
   * A page drag moves only along the axis of its DragInfo. The delta is subtracted from the
   * current offset and clamped by checkValue; for example, dragY 100 with dy 30 gives 70 before
   * clamping. Views are moved and redrawn only when the value actually changes.
   */
  public void onDrag(int dx, int dy) {
    if (mDraggedPage != null) {
      if (mDraggedPage.dragInfo.vertical()) {
        int dragVal = mPageView.getDragY();
        dragVal = dragVal - dy;
        dragVal = mDraggedPage.dragInfo.checkValue(dragVal);
        if (dragVal != mPageView.getDragY()) {
          mPageView.dragToY(dragVal);
          for (BasePageContainerView popView : mDragPopPages) {
            popView.dragToY(dragVal);
          }
          invalidate();
        }
      } else {
        int dragVal = mPageView.getDragX();
        dragVal = dragVal - dx;
        dragVal = mDraggedPage.dragInfo.checkValue(dragVal);
        if (dragVal != mPageView.getDragX()) {
          mPageView.dragToX(dragVal);
          for (BasePageContainerView popView : mDragPopPages) {
            popView.dragToX(dragVal);
          }
          invalidate();
        }
      }
    } else if (mDraggedFlipper != null) {
      // Flipper and zoom targets receive the raw deltas without clamping.
      mDraggedFlipper.onDrag(dx, dy);
    } else if (mDraggedZoom != null) {
      mDraggedZoom.onDrag(dx, dy);
    }
  }

  /**
   * Completes whichever drag is active. For a page drag, isVisibleOnDragEnd decides whether the
   * page closes, the views animate to the final state, and the visibility flags, focus and
   * activity are updated.
   */
  public void onDragEnd() {
    if (mDraggedPage != null) {
      final BasePageContainerView view = mDraggedPage.view;
      CompleteListener listener = new CompleteListener() {
        @Override
        public void complete() {
          view.setVisibility(View.INVISIBLE);
        }
      };
      boolean close = mPageView.isVisibleOnDragEnd(mDraggedPage.dragInfo);
      // The hide listener is passed only when the page closes, so the view becomes INVISIBLE after
      // the main view's end animation.
      mPageView.onDragEnd(mDraggedPage.dragInfo, close, !close ? null : listener);
      for (BasePageContainerView pageView : mDragPopPages) {
        pageView.onDragEnd(mDraggedPage.dragInfo, close, null);
      }
      // In both outcomes the stack item stays in its stack; only the visible flags of the node and
      // the stack item change.
      if (close) {
        mDraggedPage.view.getNode().visible = false;
        mDraggedPage.stackItem.visible = false;
        onPopPageDisappeared(mDraggedPage.stackItem);
      } else {
        mDraggedPage.view.getNode().visible = true;
        mDraggedPage.stackItem.visible = true;
        onPopPageAppeared(mDraggedPage.stackItem);
      }
      invalidate();
      mDraggedPage = null;
      updatePagesActivity();
    } else if (mDraggedFlipper != null) {
      mDraggedFlipper.onDragEnd();
      mDraggedFlipper = null;
    } else if (mDraggedZoom != null) {
      mDraggedZoom.onDragEnd();
      mDraggedZoom = null;
    }
  }

  /**
   * Pushes a new stack item for the page onto its type's stack, which is created if it does not
   * exist, then shows or hides views through processPopPage.
   */
  public void openPopPage(OpenPageBody body) {
    StackItem next = null;
    List<StackItem> stack = mMainStackItem.getPopStack(body.page.type, true);
    // new page has the base properties from the parameters
    next = new StackItem(body.page);
    // Article and collection come from the body only when the body asks to update them; otherwise
    // they are inherited from the main stack item.
    next.article = body.updateArticle ? body.baseArticle : mMainStackItem.article;
    next.collection = body.updateCollection ? body.baseCollection : mMainStackItem.collection;

    StackItem last = null;
    StackItem duplicate = null;
    List<StackItem> copy = null;
    int size = stack.size();
    // find duplicate and cut the whole piece starting from it
    for (int i = 0; i < size; ++i) {
      StackItem page = stack.get(i);
      if (page.equals(next)) {
        duplicate = page;
        copy = new ArrayList<StackItem>();
      }
      if (copy != null) {
        copy.add(page);
      }
      if (i == size - 1) {
        last = page;
      }
    }
    StackItem show = null;
    StackItem hide = null;
    // When the duplicate is already the top item, it is only shown again if it was hidden; if it
    // was already visible, show and hide stay null and processPopPage does nothing.
    if (duplicate != null && duplicate == last) {
      if (!duplicate.visible) {
        duplicate.visible = true;
        show = duplicate;
        onPopPageAppeared(duplicate);
      }
    } else {
      if (copy != null) {
        // A hidden last item that was cut here is no longer in its stack, which later makes
        // processPopPage remove and delete its view.
        stack.removeAll(copy);
      }
      // hide last visible
      if (last != null && last.visible) {
        last.visible = false;
        hide = last;
      }
      next.visible = true;
      show = next;
      stack.add(next);
      onPopPageAppeared(next);
    }
    processPopPage(show, hide);
  }

  /**
   * Checks the stacks in MainPageStackItem.TYPES order and closes the first one whose visible top
   * has the given page id; returns whether a page was closed.
   */
  public boolean closePopPageById(int pageId, boolean restore) {
    boolean res = false;
    for (int type : MainPageStackItem.TYPES) {
      List<StackItem> stack = mMainStackItem.getPopStack(type, false);
      if (stack != null) {
        int count = stack.size();
        if (count > 0) {
          StackItem top = stack.get(count - 1);
          if (top.visible && top.pageId == pageId) {
            closePopPage(stack, top, restore);
            res = true;
            break;
          }
        }
      }
    }
    return res;
  }

  /**
   * Closes the top of one type's stack only when that top is visible.
   */
  public boolean closePopPageByType(int type, boolean restore) {
    boolean res = false;
    List<StackItem> stack = mMainStackItem.getPopStack(type, false);
    if (stack != null) {
      int count = stack.size();
      if (count > 0) {
        StackItem top = stack.get(count - 1);
        if (top.visible) {
          closePopPage(stack, top, restore);
          res = true;
        }
      }
    }
    return res;
  }

  /**
   * With restore and at least two items, the top is removed and the item below it is shown again;
   * for example, [A,B] becomes [A] and processPopPage(A, B) runs. Without restore, the top is only
   * hidden, and it stays in the stack when it opens by slide.
   */
  private void closePopPage(List<StackItem> stack, StackItem top, boolean restore) {
    int count = stack.size();
    if (count > 1 && restore) {
      StackItem previous = stack.get(count - 2);
      previous.visible = true;
      top.visible = false;
      stack.remove(top);
      onPopPageAppeared(previous);
      processPopPage(previous, top);
    } else {
      top.visible = false;
      if (!top.page.slideToOpen) {
        // if the page is slide to open then it remains in the stack
        stack.remove(top);
      }
      onPopPageDisappeared(top);
      processPopPage(null, top);
    }
  }

  /**
   * Turns a show and hide pair of stack items into view changes: a full recreate when either page
   * has floating 0, otherwise a view transition, which first builds the shown view in the
   * background if it has no view yet.
   */
  private void processPopPage(final StackItem show, StackItem hide) {    
    if (show == null && hide == null) {
      // nothing to do
      return;
    }
    final BasePageContainerView hideView;
    if (hide != null) {
      hideView = mPopPageViews.get(hide);
    } else {
      hideView = null;
    }
    // A stack item to hide that has no view is dropped, so only changes that have a view go on.
    if (hide != null && hideView == null) {
      // the pop container doesn't yet exist
      hide = null;
    }
    if (show == null && hide == null) {
      // nothing to do
      return;
    }
    // cancel all current dialogs
    mMagContainer.getMagDialogs().closeAll(true);
    // a non-floating pop page requires recreation of the whole container
    boolean fast = false;
    if (show != null && show.page.floating == 0) {
      fast = true;
    }
    if (hide != null && hide.page.floating == 0) {
      fast = true;
    }
    if (fast) {
      mMagContainer.recreateAll(null);
    } else {
      // A hidden item that is no longer in its stack loses its map and modal entries here, and its
      // view is deleted after its close animation.
      boolean removeToClose = false;
      if (hide != null) {
        List<StackItem> stack = mMainStackItem.getPopStack(hide.page.type, false);
        if (stack != null && !stack.contains(hide)) {
          removeToClose = true;
        }
      }
      final boolean removeCloseView = removeToClose;
      if (removeToClose) {
        // the page is no longer in the stack, remove its view from pop pages list
        mPopPageViews.remove(hide);
        if (hide.page.floating == 1) {
          mModals.remove(hideView);
        }
      }
      if (show != null) {
        // try to find it in the cache
        BasePageContainerView showView = mPopPageViews.get(show);
        if (showView == null) {
          // not found, built it from the scratch
          final CalcPage calcPage = new CalcPage(mMainStackItem);
          final BasePageContainerView finalHideView = hideView;
          BackgroundThread thread = new BackgroundThread(
              new Runnable() {
                @Override
                public void run() {
                  calcPage.calcPopPage(show, mPageView.getPage());
                }
              },
              new CompleteListener() {
                @Override
                public void complete() {
                  // The page-opening flag is set from the end of the calculation until the images
                  // are loaded and the view is shown.
                  mMagContainer.setPageOpening(true);
                  final BasePageContainerView popView = new BasePageContainerView(mContext, NormalPageContainer.this,
                                                                                  calcPage.main.container,
                                                                                  calcPage.main.page);
                  popView.create();
                  mManager.loadPictures(calcPage.resultData.getPicturesList());
                  popView.loadImages(new CompleteListener() {
                    @Override
                    public void complete() {
                      // Under pages go to index 0, beneath everything. A vertical over page
                      // (floating 2) is inserted at the index of the first horizontal over page;
                      // for example, with children [under, main, horizontal over] it goes to index
                      // 2, below the horizontal one. Everything else is appended on top.
                      int index = -1;
                      // different elevation handling for under pop and over pop containers
                      if (show.page.floating == 3) {
                        index = 0;
                      } else if (show.page.floating == 2 && show.page.isVert()) {
                        // a vertical over pop page is placed below the first horizontal over pop page
                        for (int i = 0; i < getChildCount(); i++) {
                          View v = getChildAt(i);
                          if (v instanceof BasePageContainerView) {
                            Page p = ((BasePageContainerView) v).getPage();
                            if (p.isHor() && p.floating == 2) {
                              index = i;
                              break;
                            }
                          }
                        }
                      }
                      if (index == -1) {
                        addView(popView);
                      } else {
                        addView(popView, index);
                      }
                      mPopPageViews.put(show, popView);
                      if (show.page.floating == 1) {
                        mModals.add(popView);
                      }
                      updatePagesActivity();
                      processPopPageView(popView, finalHideView, removeCloseView);
                      mMagContainer.setPageOpening(false);
                      mManager.closeWaitingDialog();
                    }
                  });
                }
              }
          );
          // The waiting dialog is shown before the thread starts and is closed only after the new
          // view's images have loaded.
          mManager.showWaitingDialog(show.page.hourGlass ? TaskRunMode.HOUR_GLASS : TaskRunMode.FRONT);
          thread.start();
        } else {
          // found, do UI transition
          processPopPageView(showView, hideView, removeCloseView);
        }
      } else {
        // hide only
        processPopPageView(null, hideView, removeCloseView);
      }
    }
  }

  /**
   * Runs the UI transition. Under pages are revealed by sliding the main view and the drag pop
   * views aside by the page's size; over pages are animated on their own view.
   */
  private void processPopPageView(final BasePageContainerView show, final BasePageContainerView hide,
                                  final boolean removeCloseView) {
    if (show != null) {
      show.setVisibility(View.VISIBLE);
      show.getNode().visible = true;
      updatePagesActivity();
      show.loadDataImages();
      Page page = show.getPage();
      final int duration = page.getAnimationSpeed();
      // Each type sets an offset: top is +height on Y, bottom is -height on Y, left is +width on
      // X, and right is -width on X. For example, a left under page 300 wide slides the main view
      // to x=300.
      if (page.floating == 3) {
        boolean shiftAnim = false;
        if (hide != null) {
          Page prevPage = hide.getPage();
          if (prevPage.floating == 3) {
            shiftAnim = true;
          }
        }
        // When one under page replaces another, the shift animation hides the old one in its
        // listener, and the return below skips the normal hide branch.
        if (shiftAnim) {
          PageAnimationLauncher.startShiftAnimation(show, hide, duration,
              new CompleteListener() {
                @Override
                public void complete() {
                  hide.getNode().visible = false;
                  hide.setVisibility(View.INVISIBLE);
                  // update touch nodes
                  updatePagesActivity();
                }
              }
          );
        }   	
        // update drag touch nodes
        mPageView.updateDragTouchNodes(page);
        for (BasePageContainerView pageView : mDragPopPages) {
          pageView.updateDragTouchNodes(page);
        }

        switch (page.type) {
          case Page.TYPE_POP_TOP:
            mPageView.dragToYWithAnim(page.height, null);
            for (BasePageContainerView popView : mDragPopPages) {
              popView.dragToYWithAnim(page.height, null);
            }
            break;
          case Page.TYPE_POP_BOTTOM:
            mPageView.dragToYWithAnim(-page.height, null);
            for (BasePageContainerView popView : mDragPopPages) {
              popView.dragToYWithAnim(-page.height, null);
            }
            break;
          case Page.TYPE_POP_LEFT:
            mPageView.dragToXWithAnim(page.width, null);
            for (BasePageContainerView popView : mDragPopPages) {
              popView.dragToXWithAnim(page.width, null);
            }
            break;
          case Page.TYPE_POP_RIGHT:
            mPageView.dragToXWithAnim(-page.width, null);
            for (BasePageContainerView popView : mDragPopPages) {
              popView.dragToXWithAnim(-page.width, null);
            }
            break;
        }
        if (shiftAnim) {
          return;
        }
      } else {
        int anim = PageAnimationLauncher.createOpenAnimation(page);
        Animation animation = PageAnimationLauncher.createAnimation(mContext, anim, duration);
        PageAnimationLauncher.startAnimationForView(show, animation, null);
      }
    }
    if (hide != null) {
      Page page = hide.getPage();
      final int duration = page.getAnimationSpeed();
      // Under pages close by sliding the main view back to 0 along X for vertical pages and along
      // Y otherwise; the delete-or-hide listener is attached only to the main view's animation.
      if (page.floating == 3) {
        CompleteListener listener = new CompleteListener() {
          @Override
          public void complete() {
            if (removeCloseView) {
              ContainerUtils.delete(hide);
              removeView(hide);
            } else {
              hide.setVisibility(View.INVISIBLE);
            }
          }
        };
        if (page.isVert()) {
          mPageView.dragToXWithAnim(0, listener);
          for (BasePageContainerView popView : mDragPopPages) {
            popView.dragToXWithAnim(0, null);
          }
        } else {
          mPageView.dragToYWithAnim(0, listener);
          for (BasePageContainerView popView : mDragPopPages) {
            popView.dragToYWithAnim(0, null);
          }
        }
        // update touch nodes
        hide.getNode().visible = false;
        invalidate();
        updatePagesActivity();
      } else {
        int anim = PageAnimationLauncher.createCloseAnimation(page);
        Animation animation = PageAnimationLauncher.createAnimation(mContext, anim, duration);
        PageAnimationLauncher.startAnimationForView(hide, animation, new CompleteListener() {
          @Override
          public void complete() {
            // Views whose items left their stack are deleted and removed; the others are only
            // hidden so they can be shown again.
            if (removeCloseView) {
              ContainerUtils.delete(hide);
              removeView(hide);
            } else {
              hide.getNode().visible = false;
              hide.setVisibility(View.INVISIBLE);
            }
            // update touch nodes
            updatePagesActivity();
          }
        });
      }
    }
  }

  /**
   * True only when the current page of the environment's page stack is this container's main stack
   * item.
   */
  @Override
  protected boolean isInFocus() {
    return mEnv.getPageStack().getCurrentPage() == mMainStackItem;
  }

  /**
   * Closes every under page item in the main stack item and animates each one away.
   */
  public void hideUnderPopPages() {
    for (StackItem item : mMainStackItem.closePopPagesByFloating(3)) {
      processPopPage(null, item);
    }
  }

  /**
   * Animates away every item that closePopPagesById returns for the given tag.
   */
  public void hidePopPages(int toTag) {
    for (StackItem item : mMainStackItem.closePopPagesById(toTag)) {
      processPopPage(null, item);
    }
  }

  public void onDialog(boolean opened) {
    mIsDialogOpened = opened;
    updatePagesActivity();
  }

  /**
   * The main view is active only when no modal is visible and no dialog is open. For example, with
   * a visible modal M, an over page O and no dialog: main is inactive, M is active and O is
   * inactive; with a dialog open, every container is inactive.
   */
  private void updatePagesActivity() {
    // if a modal is visible then only modal containers are active
    boolean thereAreModals = areThereVisibleModals();
    mPageView.setActive(!thereAreModals && !mIsDialogOpened);
    for (BasePageContainerView popView : mPopPageViews.values()) {
      // Invisible under pop pages are never active
      if (popView.getPage().floating == 3
          && !popView.getNode().visible) {
        popView.setActive(false);
      } else {
        // If dialog is opened then any other container should not be active
        // otherwise only modal containers
        boolean active = !mIsDialogOpened && (/* modal always active */mModals.contains(popView)|| !thereAreModals);
        popView.setActive(active);
      }
    }
    // Notify other containers and activities about the status changing
    Environment.getInstance().onPresentedPagesChanged();
  }

  /**
   * Reports the page as shown and signals a focus change, so the focus controller considers the
   * new page.
   */
  private void onPopPageAppeared(StackItem item) {
    mMagContainer.trackPage(item);
    // new visible pop up page has been added, focus controller has to be notified about it
    ContainerUtils.dynamicFocusChanged(this, 13);
  }

  /**
   * Only the focus change is signalled; the page is not reported as hidden.
   */
  private void onPopPageDisappeared(StackItem item) {
    // pop up page has been hidden, focus controller should check current focused node
    // and change active containers
    ContainerUtils.dynamicFocusChanged(this, 13);
  }

  /**
   * Every event is passed to the edge detector along with the events bound at the touch point, but
   * this method does not intercept on its own account, so children still receive the gesture.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (mQuarterClickDetector != null
        && !mIsDialogOpened
        && !areThereVisibleModals()) {
      int bindedEvents = ContainerUtils.getBindedEvents(this, 
          mQuarterNodeContainer.touchChilds, (int) ev.getX(), (int) ev.getY());
      mQuarterClickDetector.onTouch(ev, bindedEvents);
    }
    return super.onInterceptTouchEvent(ev);
  }

  /**
   * The event is consumed only when the detector exists, no dialog or visible modal blocks it, and
   * the detector handles it.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return mQuarterClickDetector != null
        && !mIsDialogOpened
        && !areThereVisibleModals()
        && mQuarterClickDetector.onTouch(event);
  }

  /**
   * Splits the screen into a 3x3 grid using integer quarters. For example, 800x1200 gives 200,
   * 600, 300 and 900, so the top cell is (200,0,600,300). The middle cell gets no node. The last
   * argument is a side mask: 1 left, 2 top, 4 right, 8 bottom, and corners combine two sides, such
   * as 3 or 12.
   */
  private void addQuarterClickListener() {
    mQuarterNodeContainer = new UINodeContainer(new Rect(), null, 0, null);
    mQuarterNodeContainer.bindedEvents = 1;
    int w1_4 = mEnv.width / 4;
    int w3_4 = w1_4 * 3;
    int h1_4 = mEnv.height / 4;
    int h3_4 = h1_4 * 3;
    // left top
    TouchNode ltQ = new TouchNodeQuarter(new Rect(0, 0, w1_4, h1_4), 1, 
        0 , 3);
    mQuarterNodeContainer.touchChilds.add(ltQ);
    // top
    TouchNode tQ = new TouchNodeQuarter(new Rect(w1_4, 0, w3_4, h1_4), 1,
        0, 2);
    mQuarterNodeContainer.touchChilds.add(tQ);
    // right top
    TouchNode rtQ = new TouchNodeQuarter(new Rect(w3_4, 0, mEnv.width, h1_4), 1,
        0, 6);
    mQuarterNodeContainer.touchChilds.add(rtQ);
    // right
    TouchNode rQ = new TouchNodeQuarter(new Rect(w3_4, h1_4, mEnv.width, h3_4), 1,
        0, 4);
    mQuarterNodeContainer.touchChilds.add(rQ);
    // right bottom
    TouchNode rbQ = new TouchNodeQuarter(new Rect(w3_4, h3_4, mEnv.width, mEnv.height), 1,
        0, 12);
    mQuarterNodeContainer.touchChilds.add(rbQ);
    // bottom
    TouchNode bQ = new TouchNodeQuarter(new Rect(w1_4, h3_4, w3_4, mEnv.height), 1,
        0, 8);
    mQuarterNodeContainer.touchChilds.add(bQ);
    // left bottom
    TouchNode lbQ = new TouchNodeQuarter(new Rect(0, h3_4, w1_4, mEnv.height), 1,
        0, 9);
    mQuarterNodeContainer.touchChilds.add(lbQ);
    // left
    TouchNode lQ = new TouchNodeQuarter(new Rect(0, h1_4, w1_4, h3_4), 1,
        0, 1);
    mQuarterNodeContainer.touchChilds.add(lQ);
    
    // Only plain taps matter here: drag starts are always refused, and the other gestures do
    // nothing.
    mQuarterClickDetector = new ClickDetector(new ClickDetector.OnClickListener() {      
      @Override
      public void flingEvent(TouchNode node, int direction, int distance) {}

      @Override
      public void onDragEnd(float velocityX, float velocityY) {}
      
      @Override
      public void onDrag(int dx, int dy) {}
      
      @Override
      public boolean onDragStart(TouchNode node, int dir) {
        return false;
      }
      
      @Override
      public void spreadPinch(TouchNode node, boolean isSpread) { }
      
      @Override
      public void longTouchEvent(TouchNode node, Point location) {}
      
      // Picks the first pop page, in getPopPages order, that opens by edge tap and whose side bit
      // is set in the tapped cell; for example, the right-top cell (6) matches a right or a top
      // page. That page is closed if it is the visible top of its stack, and opened otherwise.
      @Override
      public void touchEvent(TouchNode node, Point location) {
        TouchNodeQuarter qNode = (TouchNodeQuarter) node;
        for (int popPageId : getPage().getPopPages(mEnv.orientation)) {
          Page popPage = mModel.findPageById(popPageId, mEnv.group, mEnv.orientation);
          if (popPage != null && popPage.popMethod == 1) {
            // left
            boolean lPage = popPage.type == Page.TYPE_POP_LEFT 
                && (qNode.position & 1) > 0;
            // right
            boolean rPage = popPage.type == Page.TYPE_POP_RIGHT 
                && (qNode.position & 4) > 0;
            // up
            boolean uPage = popPage.type == Page.TYPE_POP_TOP 
                && (qNode.position & 2) > 0;
            // down
            boolean dPage = popPage.type == Page.TYPE_POP_BOTTOM 
                && (qNode.position & 8) > 0;
            if (lPage || rPage || uPage || dPage) {
              // close opened pop page
              if (!closePopPageById(popPageId, false)) {
                // open new pop page
                OpenPageBody body = OpenPageBody.newBuilder(popPageId).build();
                body.page = popPage;
                openPopPage(body);
              }
              break;
            }
          }
        }
      }
    }, mQuarterNodeContainer.bindedEvents, mQuarterNodeContainer);
  }

}
