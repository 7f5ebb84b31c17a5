/*
 * Builds one page's layout as a tree of drawable UI nodes, with touch nodes hung on their
 * containers, from the page's panel and article model. startProcess creates a root container and
 * adds gesture touch nodes that depend on the page type. It then adds a child container with the
 * page background and picture, and walks page.panel recursively through ProcessPanel and
 * ProcessArticle, which share ProcessBasePanel's geometry, visibility and node-adding steps. After
 * the walk it wraps overlapping draw objects, grows containers for negative offsets, collects
 * sorted tab orders and logs the tree. mPageNumberCounter and mLinkToPanelCount are shared across
 * the whole walk, so the numbers they hand out follow traversal order.
 */
package com.cybetec.model;

import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldCheckBox;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldProduct;
import com.cybetec.field.ICombo;
import com.cybetec.media1.MediaDownloadItem;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.Panel;
import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.touch.TouchNodeAddToCart;
import com.cybetec.model.touch.TouchNodeBuyRemote;
import com.cybetec.model.touch.TouchNodeCheckBox;
import com.cybetec.model.touch.TouchNodeCheckout;
import com.cybetec.model.touch.TouchNodeComboBox;
import com.cybetec.model.touch.TouchNodeCommand;
import com.cybetec.model.touch.TouchNodeDragPage;
import com.cybetec.model.touch.TouchNodeEdition;
import com.cybetec.model.touch.TouchNodeEmpty;
import com.cybetec.model.touch.TouchNodeEpub;
import com.cybetec.model.touch.TouchNodeHyperlink;
import com.cybetec.model.touch.TouchNodeImage;
import com.cybetec.model.touch.TouchNodeMediaPlay;
import com.cybetec.model.touch.TouchNodeOpenClose;
import com.cybetec.model.touch.TouchNodeOpenPage;
import com.cybetec.model.touch.TouchNodePageGroup;
import com.cybetec.model.touch.TouchNodePhotoVideo;
import com.cybetec.model.touch.TouchNodePlayVideo;
import com.cybetec.model.touch.TouchNodePlugin;
import com.cybetec.model.touch.TouchNodeReplaceArticle;
import com.cybetec.model.touch.TouchNodeScrollPage;
import com.cybetec.model.touch.TouchNodeScrollPanel;
import com.cybetec.model.touch.TouchNodeScrollPanelDirection;
import com.cybetec.model.touch.TouchNodeScrollPanelNumber;
import com.cybetec.model.touch.TouchNodeSearch;
import com.cybetec.model.touch.TouchNodeSelectPageComboBox;
import com.cybetec.model.touch.TouchNodeShare;
import com.cybetec.model.touch.TouchNodeZoomPanel;
import com.cybetec.model.ui.UINode;
import com.cybetec.model.ui.UINodeAdView;
import com.cybetec.model.ui.UINodeAudio;
import com.cybetec.model.ui.UINodeCartFieldCommon;
import com.cybetec.model.ui.UINodeCartFieldEdited;
import com.cybetec.model.ui.UINodeCheckbox;
import com.cybetec.model.ui.UINodeColor;
import com.cybetec.model.ui.UINodeComboBox;
import com.cybetec.model.ui.UINodeContainer;
import com.cybetec.model.ui.UINodeContainerFlipper;
import com.cybetec.model.ui.UINodeContainerPanel;
import com.cybetec.model.ui.UINodeContainerScroll;
import com.cybetec.model.ui.UINodeContainerZoom;
import com.cybetec.model.ui.UINodeDrawObject;
import com.cybetec.model.ui.UINodeEpub;
import com.cybetec.model.ui.UINodeFacebook;
import com.cybetec.model.ui.UINodeImage;
import com.cybetec.model.ui.UINodeIndicatorColor;
import com.cybetec.model.ui.UINodeIndicatorPictures;
import com.cybetec.model.ui.UINodeKidoz;
import com.cybetec.model.ui.UINodeMap;
import com.cybetec.model.ui.UINodeNowPlayingIndicator;
import com.cybetec.model.ui.UINodePdf;
import com.cybetec.model.ui.UINodePhotoVideo;
import com.cybetec.model.ui.UINodePlayMedia;
import com.cybetec.model.ui.UINodeProgressBar;
import com.cybetec.model.ui.UINodeSlider;
import com.cybetec.model.ui.UINodeText;
import com.cybetec.model.ui.UINodeTextBase;
import com.cybetec.model.ui.UINodeTextIndicator;
import com.cybetec.model.ui.UINodeVideo;
import com.cybetec.model.ui.UINodeVideoOutput;
import com.cybetec.model.ui.UINodeView;
import com.cybetec.model.ui.UINodeWeb;
import com.cybetec.plugin.GMKidoz;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.ui.view.MyWebView;
import com.cybetec.util.HtmlFixedParser;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageUITree {
    /**
     * Incremented once per article with linkTo 2 in resolveTouchNodes, so the third such article
     * met in traversal order opens page number 3. It is never reset, so a second startProcess on
     * the same instance keeps counting from where the first stopped.
     */
    private int mPageNumberCounter;
    /**
     * Maps a linked panel id to how many linkTo 3 articles pointing at it have been seen so far.
     * resolveTouchNodes increments the entry and ProcessArticle.start reads it back afterwards, so
     * the second article linking to panel 12 gets both touch number 2 and linkedNumber 2.
     */
    private SparseIntArray mLinkToPanelCount = new SparseIntArray();
    /**
     * Shared build context: the walk reads textZoom, pops and magazine page data from it and
     * writes analytics events, sku, epub rect, hasWebView and other flags into it.
     */
    private CalcPage mCalcPage;

    /**
     * Root of the built tree, in page coordinates; it stays null until startProcess runs and is
     * read by other trees through mCalcPage.pops.
     */
    public UINodeContainer container;
    public Page page;
    public StackItem stackItem;
    /**
     * Created only in startProcess for standard or floating pages that have sibling pages or a
     * collection to load; otherwise it stays null and null is what scroll-panel and drag touch
     * nodes receive.
     */
    private TouchNodeScrollPage tnScrollPage;

    /**
     * One instance per visited BasePanel. It holds the offset (left, top) of the item relative to
     * the current parent container, the nesting depth, the computed rectangles, and link and
     * visibility data inherited from ancestors that processItem copies down to each child
     * processor.
     */
    abstract class ProcessBasePanel {
        BasePanel basePanel;
        UINodeContainer parentNode;
        int left;
        int top;
        int deep;
        /**
         * childRect is the item's rectangle in the coordinates of parentNode after start();
         * childRectWithPaddings is the same rectangle shrunk by basePanel.padding.
         */
        Rect childRect;
        Rect childRectWithPaddings;

        /**
         * Set by an ancestor ProcessArticle and passed to every descendant through processItem;
         * color, image and text nodes attach parentLinkNumber with setLink and indicator nodes
         * take parentLinkIndicator.
         */
        UINode.Link parentLinkIndicator;
        UINode.Link parentLinkNumber;

        /**
         * ORed into every UI and touch node this processor adds; start() replaces it with the
         * item's own flag whenever that flag is non-zero.
         */
        int parentVisibilityFlag;

        public ProcessBasePanel(BasePanel basePanel, UINodeContainer parentNode, int left, int top, int deep) {
            this.basePanel = basePanel;
            this.parentNode = parentNode;
            this.left = left;
            this.top = top;
            this.deep = deep;
        }

        /**
         * Places the item by adding its real position to the accumulated offset. For realLeft 10,
         * realTop 20, size 100x50 and left 5, top 0, childRect is (15, 20, 115, 70). childRect
         * must be set before needNewContainer is called because subclasses build their containers
         * from it.
         */
        void start() {
            childRect = new Rect();
            childRect.left = this.basePanel.realLeft + left;
            childRect.top = this.basePanel.realTop + top;
            childRect.right = childRect.left + this.basePanel.realWidth;
            childRect.bottom = childRect.top + this.basePanel.realHeight;

            // A non-zero own flag replaces the inherited one instead of combining with it, so an
            // item with its own bits drops its ancestors' bits; a zero flag keeps the inherited
            // value.
            int visibleFlag = getExternalVisibilityFlag();
            if(visibleFlag > 0) {
                parentVisibilityFlag = visibleFlag;
            }

            // Check if new UINodeContainer is needed to UINodes
            boolean needNewUINodeContainer = true;
            // The subclass hook is asked first; only when it returns null does the default rule
            // apply, which forces a plain container under flipper, zoom, or separate-children
            // scroll parents, or for any non-zero alignType.
            UINodeContainer serviceNode = needNewContainer();
            if(serviceNode != null) {
                needNewUINodeContainer = false;
            } else if((this.parentNode instanceof UINodeContainerFlipper) ||
                      (this.parentNode instanceof UINodeContainerZoom) ||
                      (this.parentNode instanceof UINodeContainerScroll && ((UINodeContainerScroll)this.parentNode).childrenInSeparateContainer()) ||
                      (this.basePanel.alignType != 0)) {
                needNewUINodeContainer = true;
            } else {
                needNewUINodeContainer = false;
            }
            if(needNewUINodeContainer) {
                serviceNode = new UINodeContainer(childRect, this.parentNode, deep, this.basePanel);
            }

            // The new container is added to the old parent before parentNode is switched to it.
            // From then on this item's nodes and children are placed relative to the container's
            // origin, so left and top drop to 0, childRect becomes (0, 0, width, height) and deep
            // grows by one.
            if(serviceNode != null) {
                addUINode(serviceNode);
                this.deep++;
                this.parentNode = serviceNode;

                this.top = 0;
                this.left = 0;
                this.childRect = new Rect(0, 0, this.basePanel.realWidth, this.basePanel.realHeight);
            } else {
                // Without a container the offsets accumulate, so children stay in the coordinates
                // of the nearest ancestor container.
                this.left += this.basePanel.realLeft;
                this.top += this.basePanel.realTop;
            }
            // Built after the possible reset so it uses the same coordinates as childRect; (0, 0,
            // 100, 50) with padding 4 on each side gives (4, 4, 96, 46).
            this.childRectWithPaddings = new Rect(childRect.left + basePanel.padding.left, childRect.top + basePanel.padding.top,
                    childRect.right - basePanel.padding.right, childRect.bottom - basePanel.padding.bottom);
        }

        /**
         * Applies the inherited visibility flag and appends the node to the current parentNode, so
         * the order of addUINode calls is the order of parentNode.childs.
         */
        void addUINode(UINode node) {
            node.addVisibleFlag(parentVisibilityFlag);
            this.parentNode.childs.add(node);

            // Bits 0x10 and 0x20 come from getExternalVisibilityFlag only when visibleIfOnPage or
            // inspectionField is set, so the copied values are present whenever the bit is.
            if((node.visibleFlag & 0x10) > 0) {
                node.visibleIfOnPage = this.basePanel.visibleIfOnPage;
            }
            if((node.visibleFlag & 0x20) > 0) {
                node.inspectionField = this.basePanel.inspectionField;
            }
        }

        /**
         * Mirrors addUINode for touch nodes and also records the node's event bits in the parent's
         * bindedEvents, the source page and the regular visibility.
         */
        void addTouchNode(TouchNode node) {
            // The click analytics tag is copied only for nodes listening to event bit 1.
            if((node.event & 1) > 0) {
                node.analyticsClick = basePanel.analyticsClick;
            }
            node.soundTap = basePanel.soundTap;

            this.parentNode.touchChilds.add(node);
            node.addVisibleFlag(parentVisibilityFlag);
            node.regularVisibility = this.basePanel.regularVisibility;
            // ORs rather than assigns, so bindedEvents ends up as the union of every touch child's
            // events; touch nodes added directly by startProcess update it the same way.
            this.parentNode.bindedEvents |= node.event;

            if((node.visibleFlag & 0x10) > 0) {
                node.visibleIfOnPage = this.basePanel.visibleIfOnPage;
            }
            if((node.visibleFlag & 0x20) > 0) {
                node.inspectionField = this.basePanel.inspectionField;
            }

            node.fromPage = basePanel.page;

            // Empty touch nodes and commands that do nothing get flash turned off; every other
            // node keeps whatever flash its constructor gave it.
            if(node instanceof TouchNodeEmpty) {
                node.flash = false;
            } else if(node instanceof TouchNodeCommand) {
                Command cmd = ((TouchNodeCommand)node).command;
                if(cmd == Command.NO_COMMAND || cmd == Command.FORCE_NO_ACTION) {
                    node.flash = false;
                }
            }
        }

        /**
         * Items with zero or negative width or height are skipped together with their whole
         * subtree. The child processor is created at depth deep + 1 and receives the inherited
         * links and visibility flag before start(), because start() reads parentVisibilityFlag for
         * its own nodes.
         */
        void processItem(BasePanel item, UINodeContainer pNode, int l, int t) {
            if(item.realWidth <= 0 || item.realHeight <= 0) {
                return;
            }

            // Precondition: any item that is not a Panel is an Article, as the else branch casts
            // without checking.
            if (item instanceof Panel) {
                ProcessPanel process = new ProcessPanel((Panel)item, pNode, l, t, deep + 1);
                process.parentLinkIndicator = parentLinkIndicator;
                process.parentLinkNumber = parentLinkNumber;
                process.parentVisibilityFlag = parentVisibilityFlag;
                process.start();
            } else {
                ProcessArticle process = new ProcessArticle((Article)item, pNode, l, t, deep + 1);
                process.parentLinkIndicator = parentLinkIndicator;
                process.parentLinkNumber = parentLinkNumber;
                process.parentVisibilityFlag = parentVisibilityFlag;
                process.start();
            }
        }

        /**
         * Uses the parentNode, left and top that start() has already adjusted, so it is only
         * meaningful after start().
         */
        void processItem(BasePanel item) {
            processItem(item, this.parentNode, this.left, this.top);
        }

        void configureImageNode(UINodeImage node, int pictureMode) {
            node.scaleType = 3;
            // Mode 14: keep the picture unscaled if it fits, otherwise fit it to size
            if (pictureMode == 14) {
                // Mode 14 is resolved to another mode first: a 80x60 picture in a 100x100 rect
                // becomes mode 9, which hits the default case and keeps scaleType 3, while a
                // 200x60 picture becomes mode 0. node.rect and node.picture must be set before the
                // call because this branch reads both.
                int rectW = node.rect.width();
                int rectH = node.rect.height();
                int picW = node.picture.picture.width;
                int picH = node.picture.picture.height;
                if (picW <= rectW && picH <= rectH)
                    pictureMode = 9;
                else
                    pictureMode = 0;
            }

            // Modes 5 to 13 except 9 keep scaleType 3 from the first line and only change gravity;
            // modes 0 to 4 and 15 change scaleType, and any unlisted mode leaves the node at
            // scaleType 3 with untouched gravity.
            switch (pictureMode) {
                case 0:
                    node.scaleType = 0;
                    break;
                case 1:
                    node.scaleType = 1;
                    break;
                case 2:
                case 15:
                    node.scaleType = 2;
                    break;
                case 3:
                    node.scaleType = 0;
                    node.horGravity = 0;
                    node.vertGravity = 0;
                    break;
                case 4:
                    node.scaleType = 0;
                    node.horGravity = 1;
                    node.vertGravity = 1;
                    break;
                case 5:
                    node.horGravity = 0;
                    node.vertGravity = 0;
                    break;
                case 6:
                    node.horGravity = 0;
                    break;
                case 7:
                    node.horGravity = 0;
                    node.vertGravity = 1;
                    break;
                case 8:
                    node.vertGravity = 0;
                    break;
                case 10:
                    node.vertGravity = 1;
                    break;
                case 11:
                    node.horGravity = 1;
                    node.vertGravity = 0;
                    break;
                case 12:
                    node.horGravity = 1;
                    break;
                case 13:
                    node.horGravity = 1;
                    node.vertGravity = 1;
                    break;
                default:
                    break;
            }

            // Only mode 15 marks the image responsive; it shares scaleType 2 with mode 2.
            node.responsive = (pictureMode == 15);
        }

        /**
         * Returns a new rectangle moved to the origin and grown by the overflow; (10, 20, 110,
         * 220) with overHeight 300 becomes (0, 0, 100, 500). The passed rectangle is not changed.
         */
        Rect calcScrollRect(Rect childRect, int overWidth, int overHeight) {
            Rect rect = new Rect();
            rect.set(childRect);
            rect.offset(-rect.left, -rect.top);
            rect.right += overWidth;
            rect.bottom += overHeight;
            return rect;
        }

        /**
         * Функция возвращает флаг видимости UINode из внешних параметров BasePanel
         * @return флаг видимости UINode {@link UINode#visibleFlag}
         */
        int getExternalVisibilityFlag() {
            // Maps bits of basePanel.visible onto node flag bits: 8 to 2, 0x10 to 4 and 0x100 to
            // 1, so visible 0x18 gives 6. UPLOAD_FORM articles add 8, a positive visibleIfOnPage
            // adds 0x10 and a non-null inspectionField adds 0x20.
            int flag = 0;
            if((basePanel.visible & 8) > 0) {
                flag |= 2;
            }
            if((basePanel.visible & 0x10) > 0) {
                flag |= 4;
            }
            if((basePanel.visible & 0x100) > 0) {
                flag |= 1;
            }
            if(basePanel instanceof Article) {
                if(((Article)basePanel).command == Command.UPLOAD_FORM) {
                    flag |= 8;
                }
            }
            if(basePanel.visibleIfOnPage > 0) {
                flag |= 0x10;
            }
            if(basePanel.inspectionField != null) {
                flag |= 0x20;
            }
            return flag;
        }

        /**
         * Hook for start(): return the container to use for this item's nodes, or null to let the
         * default rule decide; childRect is already computed when it runs.
         */
        abstract UINodeContainer needNewContainer();
    }

    /**
     * Processor for Panel items: draws the panel's own layers and picks a content container (zoom,
     * scroll, carousel, flipper or none) for its children.
     */
    class ProcessPanel extends ProcessBasePanel {
        Panel panel;

        public ProcessPanel(Panel panel, UINodeContainer parentNode, int left, int top, int deep) {
            super(panel, parentNode, left, top, deep);
            this.panel = panel;
        }

        @Override
        UINodeContainer needNewContainer() {
            UINodeContainer node = null;
            if(panel.isDynamicShowHidePanel || panel.page.isScreenshotPanel(panel.id)) {
                node = new UINodeContainerPanel(childRect, parentNode, deep, panel);
                Panel panel = (Panel) this.basePanel;
                node.visible = !panel.page.model.hiddenPanels.isHidden(panel.id, panel.baseArticleId, panel.baseCollection);

            }
            return node;
        }

        @Override
        void start() {
            if(panel.analyticsView != null) {
                CalcPage.AnalyticsViewEvent viewEvent = new CalcPage.AnalyticsViewEvent();
                viewEvent.event = panel.analyticsView;
                viewEvent.baseArticleId = panel.baseArticleId;
                mCalcPage.resultData.analyticsViewEvents.add(viewEvent);
            }

            super.start();

            // Layers are appended in this order: background color over childRect, then picture and
            // border over the padded rect, then the open-page touch node, then the content
            // container and children, then floating items, then the debug outline.
            if (!Utils.isColorTransparent(panel.backgroundColor)) {
                UINodeColor nodeColor = new UINodeColor(childRect, parentNode, deep, panel);
                nodeColor.color = panel.backgroundColor;
                nodeColor.roundCorners = panel.roundCorners;
                addUINode(nodeColor);
            }

            if (panel.screenPicture != null) {
                UINodeImage nodeImage = new UINodeImage(childRectWithPaddings, parentNode, deep, panel);
                nodeImage.roundCorners = panel.roundCorners;
                nodeImage.picture = panel.screenPicture;
                nodeImage.pictureScale = panel.pictureScale;
                configureImageNode(nodeImage, panel.pictureMode);
                addUINode(nodeImage);
            }

            if (panel.borderWidth > 0 && !Utils.isColorTransparent(panel.borderColor)) {
                UINodeColor nodeBorder = new UINodeColor(childRectWithPaddings, parentNode, deep, panel);
                nodeBorder.color = panel.borderColor;
                nodeBorder.width = panel.borderWidth;
                nodeBorder.roundCorners = panel.roundCorners;
                addUINode(nodeBorder);
            }

            // A link of -1 means the panel opens nothing; otherwise a touch node on event 1 opens
            // the linked page.
            if (panel.link != -1) {
                TouchNodeOpenClose node = TouchNodeOpenClose.createOpenPage(childRect, 1, deep, panel.link, panel.forgetCollection);
                addTouchNode(node);
            }

            UINodeContainer panelNode = null;
            UINodeContainer extraNode = null;

            // firstItem is null for an empty panel; the zoom test checks the size before
            // dereferencing it.
            BasePanel firstItem = panel.items.size() > 0 ? panel.items.get(0) : null;
            // Zoom applies only when zoom is above 100 and the first item overflows the panel in
            // at least one dimension.
            if (panel.getZoom() > 100 && panel.items.size() > 0 && (firstItem.realWidth > panel.realWidth || firstItem.realHeight > panel.realHeight)) {
                UINodeContainerZoom zoomNode = new UINodeContainerZoom(childRect, parentNode, deep, panel);

                // A saved horizontal scroll for this panel id takes priority, and the vertical one
                // is stored under the negated id. -1 means nothing was saved, so the start
                // position comes from zoomedAlignment instead.
                zoomNode.startScrollX = stackItem.getSavedScroll(panel.id, panel.baseArticleId);
                if (zoomNode.startScrollX == -1) {
                    // Overflow is clamped at 0 so a dimension that fits never scrolls. A 300x200
                    // item in a 100x100 panel gives diffX 200 and diffY 100; alignment 4 starts at
                    // (100, 50), alignment 8 at (200, 100), and an unlisted alignment keeps the
                    // node's defaults.
                    int diffX = Math.max(firstItem.realWidth - panel.realWidth, 0);
                    int diffY = Math.max(firstItem.realHeight - panel.realHeight, 0);

                    switch (panel.zoomedAlignment) {
                        case 1:
                            zoomNode.startScrollX = diffX / 2;
                            break;
                        case 2:
                            zoomNode.startScrollX = diffX;
                            break;
                        case 3:
                            zoomNode.startScrollY = diffY / 2;
                            break;
                        case 4:
                            zoomNode.startScrollX = diffX / 2;
                            zoomNode.startScrollY = diffY / 2;
                            break;
                        case 5:
                            zoomNode.startScrollX = diffX;
                            zoomNode.startScrollY = diffY / 2;
                            break;
                        case 6:
                            zoomNode.startScrollY = diffY;
                            break;
                        case 7:
                            zoomNode.startScrollX = diffX / 2;
                            zoomNode.startScrollY = diffY;
                            break;
                        case 8:
                            zoomNode.startScrollX = diffX;
                            zoomNode.startScrollY = diffY;
                            break;
                        default:
                            break;
                    }
                } else {
                    zoomNode.startScrollY = stackItem.getSavedScroll(-panel.id, panel.baseArticleId);
                }

                panelNode = zoomNode;
                // The zoom touch node on events 192 is bound to the zoom container so gestures
                // reach it.
                TouchNodeZoomPanel nodeTouch = new TouchNodeZoomPanel(childRect, 192, deep);
                nodeTouch.uiNode = zoomNode;
                addTouchNode(nodeTouch);
            } else if (panel.panelType == Panel.PT_MAP) {
                // Map panels hand their items to the map node instead of building children, and
                // the early return also skips the extra node and the debug outline.
                UINodeMap nodeMap = new UINodeMap(childRect, parentNode, deep, panel);
                nodeMap.items = panel.items;
                addUINode(nodeMap);
                addTouchNode(new TouchNodeEmpty(childRect, 192, deep));
                return;
            } else if ((panel.panelType == Panel.PT_STANDART) || panel.items.size() <= 0 || !panel.isPageContainer()) {
                // Covers standard panels, empty panels and panels that are not page containers. A
                // horizontal carousel with items gets a scroll container, builds all children
                // inside it at (0, 0) and returns early, so the shared child loop below does not
                // run for it.
                if (panel.isHorizontalPanel() && panel.items.size() > 0 && panel.isCarousel()) {
                    UINodeContainerScroll scrollNode = new UINodeContainerScroll(childRect, parentNode, deep, panel);

                    switch (panel.scrollType) {
                        case Panel.ST_CAROUSEL:
                            scrollNode.scrollType = UINodeContainerScroll.SCROLL_TYPE_CAROUSEL;
                            break;
                        case Panel.ST_CYCLCAROUSEL:
                            scrollNode.scrollType = UINodeContainerScroll.SCROLL_TYPE_CYCLIC_CAROUSEL;
                            break;
                        case Panel.ST_DISCO:
                            scrollNode.scrollType = UINodeContainerScroll.SCROLL_TYPE_DISCO;
                            break;
                        case Panel.ST_CENTERFOCUS:
                            scrollNode.scrollType = UINodeContainerScroll.SCROLL_TYPE_CENTER_FOCUS;
                            break;
                        default:
                            break;
                    }
                    // A first child aligned 3 marks the carousel inverse, which mirrors its start
                    // index and reverses its built children at the end.
                    BasePanel firstChild = panel.items.get(0);
                    scrollNode.inverse = firstChild.align == 3;

                    boolean isPagePreviews = false;
                    if(firstChild instanceof Article) {
                        Article article = (Article)firstChild;
                        isPagePreviews = article.linkTo == 2;
                    }

                    // Page-preview carousels start at the current magazine page, and only when
                    // magPageId is set. With 10 pages and page number 3, an inverse carousel
                    // starts at 7 and a normal one at 4.
                    if (isPagePreviews) {
                        if(mCalcPage.magPageId != -1) {
                            EditionModel model = panel.page.model;
                            int pNumber = model.getMagazinePageNumber(mCalcPage.magPageId, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
                            scrollNode.start = scrollNode.inverse ? model.getMagazinePagesCount(mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation) - pNumber : pNumber + 1;
                        }
                    } else {
                        // Other carousels start at startScroll, mirrored when inverse: 5 items
                        // with startScroll 1 start at 3.
                        if (scrollNode.inverse) {
                            scrollNode.start = panel.items.size() - 1 - panel.startScroll;
                        } else {
                            scrollNode.start = panel.startScroll;
                        }
                    }

                    addUINode(scrollNode);
                    addTouchNode(new TouchNodeEmpty(childRect, 8, deep));

                    // Children are built straight into the scroll node, so their rectangles are
                    // relative to it.
                    for (BasePanel basePanel : panel.items) {
                        processItem(basePanel, scrollNode, 0, 0);
                    }

                    // Reversal happens after all children exist, so childs ends in the opposite
                    // order of panel.items.
                    if(scrollNode.inverse) {
                        Collections.reverse(scrollNode.childs);
                    }
                    return;
                }

                // Check dynamic webview in panel.items
                boolean htmlByData = false;
                for(BasePanel item: panel.items) {
                    if(item.resizeType != 1) {
                        continue;
                    }
                    if(!(item instanceof Article)) {
                        continue;
                    }
                    Article article = (Article)item;
                    CharSequence sequence = (article.text != null) ? article.text : article.tagText;
                    if(article.tagType == 4 && sequence != null && article.articleType != 2) {
                        htmlByData = true;
                        break;
                    }
                }

                // Items with alignType 2 or 3 float outside the scrolled content. Snapped items
                // (3) also shrink the scroll area on the side given by align: 0 top, 1 bottom, 2
                // left, 3 right.
                if (panel.isVerticalPanel() || panel.isHorizontalPanel()) {
                    Rect scrollRect = new Rect(childRect);

                    List<BasePanel> floatingItems = new ArrayList<BasePanel>();
                    for (BasePanel item: panel.items) {
                        boolean autoHide = item.alignType == 2;
                        boolean snap = item.alignType == 3;
                        if (!autoHide && !snap) {
                            continue;
                        }

                        floatingItems.add(item);

                        // A 400-tall panel with a 50-tall snapped item aligned 0 gets a scroll
                        // rectangle whose top is 50 lower.
                        if (snap) {
                            switch (item.align) {
                                case 0:
                                    scrollRect.top += item.realHeight;
                                    break;
                                case 1:
                                    scrollRect.bottom -= item.realHeight;
                                    break;
                                case 2:
                                    scrollRect.left += item.realWidth;
                                    break;
                                case 3:
                                    scrollRect.right -= item.realWidth;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // Removes the floating items from the model's own list, so they are no longer
                    // in panel.items for the loops below or for any later build of this Panel.
                    panel.items.removeAll(floatingItems);

                    // Floating items force a vertical scroll container even on a horizontal panel;
                    // otherwise vertical scroll needs overHeight or dynamic HTML. The scroll
                    // extent is the shrunk rect moved to the origin and grown by overHeight only.
                    if (floatingItems.size() > 0 || (panel.isVerticalPanel() && (panel.overHeight > 0 || htmlByData))) {
                        UINodeContainerScroll scrollNode = new UINodeContainerScroll(scrollRect, parentNode, deep, panel);
                        scrollNode.scrollRect = calcScrollRect(scrollRect, 0, panel.overHeight);
                        scrollNode.startScroll = panel.startScroll;
                        scrollNode.scrollType = UINodeContainerScroll.SCROLL_TYPE_VER;
                        scrollNode.externalCollection = panel.externalCollection;
                        scrollNode.flip = (panel.panelType == Panel.PT_FLIP_VERT);
                        scrollNode.containsDynamicWebView = htmlByData;
                        // Pull-to-refresh and pull-to-close are enabled only when the page names
                        // this panel's id as its refresh or close panel.
                        scrollNode.pullToRefresh = (panel.page.refreshPanel != -1 && panel.page.refreshPanel == panel.id);
                        scrollNode.pullToClose = (panel.page.closePanel != -1 && panel.page.closePanel == panel.id);
                        // A first remaining item aligned 1 marks the vertical scroll inverse.
                        if (panel.items.size() > 0) {
                            scrollNode.inverse = panel.items.get(0).align == 1;
                        }
                        addTouchNode(new TouchNodeEmpty(scrollRect, 16, deep));

                        panelNode = scrollNode;
                    } else if (panel.isHorizontalPanel() && panel.overWidth > 0) {
                        // Horizontal scrolling needs overWidth and no floating items; if neither
                        // branch applies, panelNode stays null and children are built directly
                        // into the current parent.
                        UINodeContainerScroll scrollNode = new UINodeContainerScroll(scrollRect, parentNode, deep, panel);
                        scrollNode.scrollRect = calcScrollRect(scrollRect, panel.overWidth, 0);
                        scrollNode.startScroll = panel.startScroll;
                        scrollNode.scrollType = UINodeContainerScroll.SCROLL_TYPE_HOR;
                        scrollNode.externalCollection = panel.externalCollection;
                        if (panel.items.size() > 0) {
                            scrollNode.inverse = panel.items.get(0).align == 3;
                        }
                        addTouchNode(new TouchNodeEmpty(scrollRect, 8, deep));

                        panelNode = scrollNode;
                    }

                    // Floating items get their own container over the full panel rect, built at
                    // (0, 0) inside it and added after the content container.
                    if (floatingItems.size() > 0) {
                        extraNode = new UINodeContainer(childRect, parentNode, deep, panel);
                        extraNode.containsScrollFloatingPanels = true;

                        // Each floating item is built here rather than in the main loop, because
                        // the removeAll above already took it out of panel.items.
                        for (BasePanel basePanel : floatingItems) {
                            processItem(basePanel, extraNode, 0, 0);
                        }
                    }
                }
            } else {
                // Page-container panels with items become flippers, so firstItem is never null
                // here. A first item aligned 3 on a horizontal panel gives type 1, one aligned 1
                // on a vertical panel gives type 3, and both set inverse.
                UINodeContainerFlipper flipperNode = new UINodeContainerFlipper(childRect, parentNode, deep, panel);
                int action;
                // Horizontal flippers listen on event 64 and vertical ones on 128 for their swipe
                // touch node.
                if (panel.isHorizontalPanel()) {
                    if (firstItem.align == 3) {
                        flipperNode.type = 1;
                        flipperNode.inverse = true;
                    } else {
                        flipperNode.type = 0;
                        flipperNode.inverse = false;
                    }
                    action = 64;
                } else {
                    if (firstItem.align == 1) {
                        flipperNode.type = 3;
                        flipperNode.inverse = true;
                    } else {
                        flipperNode.type = 2;
                        flipperNode.inverse = false;
                    }
                    action = 128;
                }

                // A single page, or a ST_FIXPAGE panel, gets no swipe touch node.
                if (panel.scrollType != Panel.ST_FIXPAGE && panel.items != null && panel.items.size() > 1) {
                    // The swipe node shares tnScrollPage so it is linked to the page-level scroll
                    // node when one exists.
                    TouchNodeScrollPanel nodeTouch = new TouchNodeScrollPanel(childRect, action, deep, panel.id);
                    nodeTouch.numberOfPanel = panel.numberOfPanel;
                    nodeTouch.tnScrollPage = tnScrollPage;
                    addTouchNode(nodeTouch);
                }

                // Play time is copied for every flipper, including the ones that get no swipe
                // node.
                flipperNode.playTime = panel.getPagePanelPlayTime();

                panelNode = flipperNode;
            }

            // With no content container, children keep the current offsets; with one, it is added
            // first and children are placed at (0, 0) inside it.
            if(panelNode == null) {
                for (BasePanel basePanel : panel.items) {
                    processItem(basePanel);
                }
            } else {
                // The container is appended before its children are built, so it sits after the
                // panel's background, picture and border in the parent.
                addUINode(panelNode);

                for (BasePanel basePanel : panel.items) {
                    processItem(basePanel, panelNode, 0, 0);
                }
            }

            // The floating container goes in after the content container, so it follows the
            // scrolled content in the parent's children.
            if(extraNode != null) {
                addUINode(extraNode);
            }

            // The debug outline is added last, after all children, as a 2-pixel red border over
            // childRect.
            if (NewManager.DEBUG_BORDERS) {
                UINodeColor nodeBorder = new UINodeColor(childRect, parentNode, deep, panel);
                nodeBorder.color = Color.RED;
                nodeBorder.width = 2;
                addUINode(nodeBorder);
            }
        }

        @Override
        void addTouchNode(TouchNode node) {
            super.addTouchNode(node);

            // Touch nodes made for a panel carry the panel's base article id; ProcessArticle sets
            // its own article id the same way.
            node.articleId = panel.baseArticleId;
        }
    }

    /**
     * Processor for Article items: it creates touch nodes first, then background, shadow, border
     * and content nodes chosen by articleType and tagType, and then builds child items.
     */
    class ProcessArticle extends ProcessBasePanel {
        Article article;
        /**
         * The command touch node returned by resolveTouchNodes, or null; auto-play media nodes and
         * the focusable-image link use it.
         */
        TouchNode commandTouchNode;

        public ProcessArticle(Article article, UINodeContainer parentNode, int left, int top, int deep) {
            super(article, parentNode, left, top, deep);
            this.article = article;
        }

        @Override
        UINodeContainer needNewContainer() {
            UINodeContainer node = null;
            // displayMode 15 gives the article its own responsive container, and any article whose
            // parent container is responsive also gets a container of its own.
            if(article.displayMode == 15) {
                node = new UINodeContainer(childRect, parentNode, deep, article);
                node.responsive = true;
            } else if(parentNode != null && parentNode.responsive) {
                node = new UINodeContainer(childRect, parentNode, deep, article);
            }
            return node;
        }

        @Override
        void start() {
            if(article.analyticsView != null) {
                CalcPage.AnalyticsViewEvent viewEvent = new CalcPage.AnalyticsViewEvent();
                viewEvent.event = article.analyticsView;
                viewEvent.baseArticleId = article.id;
                mCalcPage.resultData.analyticsViewEvents.add(viewEvent);
            }

            // Geometry is set up before touch nodes are created, because resolveTouchNodes builds
            // every node from childRect and deep.
            super.start();
            // Touch nodes are created before any UI node of this article, and before the link data
            // below, so they get no parentLinkNumber.
            commandTouchNode = resolveTouchNodes();

            // An explicit page number wins over linkTo 3. These links replace the inherited ones
            // and pass on to every child item.
            if (article.pageNumber != -1) {
                parentLinkNumber = new UINode.Link();
                parentLinkNumber.linkedPanelId = article.link;
                parentLinkNumber.linkedPanelNumber = article.numberOfParentPanel;
                parentLinkNumber.linkedNumber = article.pageNumber;
            } else if (article.linkTo == 3) {
                // Reads the counter resolveTouchNodes has just incremented, so this UI link and
                // the article's scroll touch node share one number; reading it before
                // resolveTouchNodes would lag by one.
                parentLinkNumber = new UINode.Link();
                parentLinkNumber.linkedPanelId = article.link;
                parentLinkNumber.linkedPanelNumber = article.numberOfParentPanel;
                parentLinkNumber.linkedNumber = mLinkToPanelCount.get(article.link);
            }

            // Indicator type 3 sets the link later used by indicator nodes built under this
            // article.
            if (article.indicatorType == 3) {
                parentLinkIndicator = new UINode.Link();
                parentLinkIndicator.linkedPanelId = article.link;
                parentLinkIndicator.linkedPanelNumber = article.numberOfParentPanel;
            }

            // Integer.MAX_VALUE in focusedColor means no focus color; a background node is made
            // when the plain color or the focus color is visible, except for articleType 9.
            if (article.articleType != 9) {
                boolean haveFocusColorState = article.focusedColor != Integer.MAX_VALUE && !Utils.isColorTransparent(article.focusedColor);
                if (!Utils.isColorTransparent(article.backgroundColor) || haveFocusColorState) {
                    UINodeColor nodeColor = new UINodeColor(childRect, parentNode, deep, article);
                    nodeColor.setLink(parentLinkNumber);
                    nodeColor.color = article.backgroundColor;
                    if(haveFocusColorState) {
                        nodeColor.focusColor = article.focusedColor;
                        nodeColor.haveFocusState = true;
                    }
                    nodeColor.roundCorners = article.roundCorners;
                    addUINode(nodeColor);
                }
            }

            // The shadow uses a copy of the padded rect, and its radius is used as the corner
            // rounding.
            if (article.shadowRadius > 0) {
                Rect rect = new Rect();
                rect.set(childRectWithPaddings);
                UINodeColor nodeColor = new UINodeColor(rect, parentNode, deep, article);
                nodeColor.isShadow = true;
                nodeColor.color = article.shadowColor;
                nodeColor.roundCorners = article.shadowRadius;
                nodeColor.shadowOffsetX = article.shadowX;
                nodeColor.shadowOffsetY = article.shadowY;
                addUINode(nodeColor);
            }

            // Same focus rule as the background: Integer.MAX_VALUE means unset. Articles of type 3
            // get no border node here.
            boolean haveFocusBorderColorState = article.focusedBorderColor != Integer.MAX_VALUE && !Utils.isColorTransparent(article.focusedBorderColor);
            if (article.articleType != 3 && article.borderWidth > 0 && (!Utils.isColorTransparent(article.borderColor) || haveFocusBorderColorState)) {
                UINodeColor nodeBorder = new UINodeColor(childRectWithPaddings, parentNode, deep, article);
                nodeBorder.setLink(parentLinkNumber);
                nodeBorder.color = article.borderColor;
                if(haveFocusBorderColorState) {
                    nodeBorder.focusColor = article.focusedBorderColor;
                    nodeBorder.haveFocusState = true;
                }
                nodeBorder.width = article.borderWidth;
                nodeBorder.roundCorners = article.roundCorners;
                addUINode(nodeBorder);
            }

            // Any article needing clearing on page open sets the flag for the whole page; nothing
            // here clears it again.
            if(article.clearOnPageOpen) {
                mCalcPage.resultData.hasFieldClearOnOpen = true;
            }

            // Types 0, 1, 2 and 10 share the content path. The first three branches break early,
            // so they skip video, web, text, image and child items.
            switch (article.articleType) {
                case 0:
                case 1:
                case 2:
                case 10:
                    if (article.command == Command.FACEBOOK_SDK_LOGIN) {
                        addUINode(new UINodeFacebook(childRectWithPaddings, parentNode, deep, article, 0));
                        break;
                    } else if(article.command == Command.OPEN_KIDOZ_FEED) {
                        addUINode(new UINodeKidoz(childRectWithPaddings, parentNode, deep, article, 0));
                        addTouchNode(new TouchNodeEmpty(childRect, 1, deep));
                        break;
                    } else if(article.plugIn != null && article.plugIn instanceof GMKidoz) {
                        // Plug-in parameter "1" selects mode 1 and adds event bit 0x40, giving
                        // event 0x41; any other value, null included, gives mode 2 with event 1.
                        int mode = "1".equals(article.plugInParameter) ? 1 : 2;
                        int event = 1;
                        if(mode == 1) {
                            event |= 0x40;
                        }
                        addUINode(new UINodeKidoz(childRectWithPaddings, parentNode, deep, article, mode));
                        addTouchNode(new TouchNodeEmpty(childRect, event, deep));
                        break;
                    }

                    // Type 10 adds a video output node and later marks its image visible while the
                    // video loads.
                    if(article.articleType == 10) {
                        addUINode(new UINodeVideoOutput(childRectWithPaddings, parentNode, deep, article));
                    }
                    if((article.command == Command.PLAY_BACKGROUND || article.command == Command.PLAY_FOREGROUND) && article.autoPlay != 0) {
                        // Auto-play media nodes go into the page's first child container, whatever
                        // the article's depth. That is the childContainer startProcess adds first
                        // to container.childs, so they sit at depth 0 in a 1x1 rect.
                        UINodeContainer cc = (UINodeContainer)container.childs.get(0);
                        cc.childs.add(new UINodePlayMedia(new Rect(0, 0, 1, 1), cc, 0, article, commandTouchNode));
                    }
                    // The model data's sku is copied to the result; when several add-to-cart
                    // articles have one, the last built wins.
                    if(article.command == Command.ADD_TO_CART) {
                        Data data = article.page.model.getData(article.id);
                        if(data != null) {
                            Data.SkuResponse skuResponse = data.getSku();
                            if(skuResponse != null) {
                                mCalcPage.resultData.sku = skuResponse.value;
                            }
                        }
                    }

                    // By default the article's text is shown. textData prefers tagText for media
                    // and web sources, and tag marks type 2 articles for the display-mode text
                    // options.
                    UINodeVideo nodeVideo = null;
                    CharSequence textToDisplay = article.text;
                    boolean tag = article.articleType == 2;
                    CharSequence textData = (article.tagText != null) ? article.tagText : article.text;
                    // Every media case except 7 and 9 clears textToDisplay, so media articles show
                    // no text even when no media node was made.
                    switch (article.tagType) {
                        case 4:
                            if(article.articleType != 2 && textData != null) {
                                // A browser article with text loads that text; otherwise textData.
                                // Fields are then filled from the stack item's article and
                                // collection.
                                String webUrl = (article.isBrowser && article.text != null) ? article.text.toString() : textData.toString();
                                webUrl = article.page.model.formatStringWithFields(webUrl, stackItem.article, stackItem.collection, false);
                                Uri uri = Uri.parse(webUrl);
                                // URIs that Utils.isVideoUri accepts become a video node; anything
                                // else becomes a web view and marks the page as having one.
                                if(Utils.isVideoUri(uri)) {
                                    nodeVideo = createVideoNode(uri);
                                } else {
                                    final UINodeWeb nodeWeb = new UINodeWeb(childRectWithPaddings, parentNode, deep, article);
                                    mCalcPage.hasWebView = true;
                                    nodeWeb.url = webUrl;
                                    // Text zoom follows the page only when enlargeAllowed is
                                    // exactly 1, as in updateBackgroundText.
                                    if(article.enlargeAllowed == 1) {
                                        nodeWeb.textZoom = mCalcPage.textZoom;
                                    }
                                    nodeWeb.isVideo = Utils.isVideoStream(uri);
                                    // Video mode is 3 for Utils.isVimeoVideo matches, 1 for
                                    // Utils.isYoutubeVideo matches only on the model's internet
                                    // page, and 0 otherwise.
                                    if(nodeWeb.isVideo) {
                                        nodeWeb.videoMode = Utils.isVimeoVideo(uri) ? 3 :
                                                            (Utils.isYoutubeVideo(uri) && (page.id == page.model.internetPage)) ? 1 :
                                                                                                                                   0;
                                    }
                                    nodeWeb.sport1Page = "SampleNews".equals("SampleApp") && nodeWeb.url.contains("#mobile");
                                    if(nodeWeb.sport1Page) {
                                        String number = nodeWeb.url.substring(0, nodeWeb.url.indexOf('#'));
                                        number = number.substring(number.lastIndexOf('/') + 1);
                                        if(Utils.isNumber(number)) {
                                            nodeWeb.sport1ArticleId = number;
                                        }
                                        final MyWebView webView = UIContainerView.getSport1WebView();
                                        if(webView != null) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(nodeWeb.sport1ArticleId == null) {
                                                        webView.loadHttpUrl(nodeWeb.url);
                                                    } else {
                                                        String script = String.format("javascript:window.angular_location('art', {id: '%1$s', AdiD: '%2$s'});", nodeWeb.sport1ArticleId, Utils.sAdvertiserId);
                                                        webView.callJSFunction(script);
                                                    }
                                                    webView.callJSFunction("javascript:window.show_webview();");
                                                }
                                            });
                                        }
                                    }
                                    addUINode(nodeWeb);
                                }
                            }
                            textToDisplay = null;
                            break;
                        case 2:
                            // External links and play commands drive their media through their own
                            // touch nodes, so no inline video node is made for them.
                            if (article.command != Command.INTERNET_LINK_EXTERNAL && article.command != Command.PLAY_FOREGROUND && article.command != Command.PLAY_PAUSE && article.command != Command.PLAY_RESUME) {
                                if (textData != null) {
                                    MediaDownloadItem download = MediaManager.getInstance().getDownloads().getItem(article.id);
                                    // A finished download of this article is played from its local
                                    // file in preference to the remote address.
                                    Uri uri = (download != null && download.isDownloaded()) ? Uri.fromFile(download.file) : Uri.parse(textData.toString());
                                    nodeVideo = createVideoNode(uri);
                                } else if(article.id != null) {
                                    // With no source text but an id, the remote-video plug-in
                                    // plays the data. remoteId is tag 18 of the data, or its
                                    // baseId when that tag is null.
                                    GMPlugIn plugIn = GMPlugIn.getRemoteVideoPlugin();
                                    Data data = article.page.model.getData(article.id);
                                    if(plugIn != null && data != null) {
                                        nodeVideo = createVideoNode(null);
                                        nodeVideo.plugIn = plugIn;
                                        nodeVideo.remoteId = data.getTagValue(18);
                                        if(nodeVideo.remoteId == null) {
                                            nodeVideo.remoteId = data.baseId;
                                        }
                                        nodeVideo.articleId = article.id;
                                    }
                                }

                                // textData != article.text is a reference check: VAST data is
                                // attached only when the source came from tagText, with tagId 6
                                // and a non-null id.
                                if(nodeVideo != null && textData != article.text && article.tagId == 6 && article.id != null) {
                                    nodeVideo.vast = article.page.model.getArticleVast(article.id);
                                }
                            }
                            textToDisplay = null;
                            break;
                        case 3:
                            // Audio is only built for articles without a command. Its touch node
                            // uses event 65, and deep grows so later nodes of this article sit one
                            // level deeper.
                            if (textData != null && article.command == Command.NO_COMMAND) {
                                Uri uri = Uri.parse(textData.toString());
                                UINodeAudio nodeAudio = new UINodeAudio(childRectWithPaddings, parentNode, deep, article);
                                nodeAudio.uri = uri;
                                nodeAudio.autoPlay = (article.autoPlay != 0);
                                addUINode(nodeAudio);
                                addTouchNode(new TouchNodeEmpty(childRect, 65, deep));
                                deep++;
                                // Clearing the pictures on the model article stops the image node
                                // below from covering the player; the change persists in the
                                // model.
                                article.screenPicture = null;
                                article.focusedScreenPicture = null;
                            }
                            textToDisplay = null;
                            break;
                        case 0:
                        case 5:
                            // Plain tags show tagText instead of text when present, and tag = true
                            // enables the ellipsis, truncate and scroll display modes.
                            if (article.tagText != null) {
                                textToDisplay = article.tagText;
                            }
                            tag = true;
                            break;
                        case 6: {
                            // A combo is built only when both the model data and its list for
                            // tagId exist; its touch node was already made in resolveTouchNodes.
                            Data data = article.page.model.getData(article.id);
                            if(data != null) {
                                ICombo combo = data.getListData(article.tagId);
                                if(combo != null) {
                                    UINodeComboBox nodeCombo = new UINodeComboBox(childRectWithPaddings, parentNode, deep, article, combo);
                                    nodeCombo.spacing = article.lineSpacing;
                                    updateBackgroundText(nodeCombo, article, false);
                                    addUINode(nodeCombo);
                                }
                            }
                            textToDisplay = null;
                            break;
                        }
                        case 7:
                            // Plug-in video takes its remote id from tagText and its plug-in from
                            // the article.
                            if(article.page.model.getData(article.id) != null) {
                                nodeVideo = createVideoNode(null);
                                if(article.tagText != null) {
                                    nodeVideo.remoteId = article.tagText.toString();
                                }
                                nodeVideo.plugIn = article.plugIn;
                                nodeVideo.articleId = article.id;
                            }
                            break;
                        case 8:
                            // A PDF node is only made with a picture, but the pictures are cleared
                            // in every case so no image node is drawn.
                            if(article.screenPicture != null) {
                                addUINode(new UINodePdf(childRectWithPaddings, parentNode, deep, article));
                                addTouchNode(new TouchNodeEmpty(childRect, 32, deep));
                            }
                            article.screenPicture = null;
                            article.focusedScreenPicture = null;
                            break;
                        case 9:
                            // The epub rect is recorded even when the article has no id and no
                            // node is built.
                            mCalcPage.resultData.epubRect = childRectWithPaddings;
                            if(article.id != null) {
                                addUINode(new UINodeEpub(childRectWithPaddings, parentNode, deep, article));
                                addTouchNode(new TouchNodeEmpty(childRect, 1, deep));
                            }
                            break;
                        default:
                            break;
                    }

                    // The video node is added after the switch. An inline video clears the
                    // pictures, adds an event 65 touch node and pushes later nodes one level
                    // deeper, as audio does.
                    if(nodeVideo != null) {
                        addUINode(nodeVideo);

                        if(nodeVideo.insidePage) {
                            article.screenPicture = null;
                            article.focusedScreenPicture = null;
                            addTouchNode(new TouchNodeEmpty(childRect, 65, deep));
                            deep++;
                        }
                    }

                    // These commands use the text as their address, so it is never drawn.
                    if (article.command == Command.INTERNET_LINK_INTERNAL ||
                            article.command == Command.INTERNET_LINK_EXTERNAL ||
                            article.command == Command.WEB_SEARCH ||
                            article.command == Command.UPLOAD_FORM) {
                        textToDisplay = null;
                    }

                    // An image is drawn when either picture exists; picture is assigned before
                    // configureImageNode because mode 14 reads it.
                    if (article.screenPicture != null || article.focusedScreenPicture != null) {
                        UINodeImage nodeImage = new UINodeImage(childRectWithPaddings, parentNode, deep, article);
                        nodeImage.setLink(parentLinkNumber);
                        nodeImage.roundCorners = article.roundCorners;
                        nodeImage.picture = article.screenPicture;
                        if(article.focusedScreenPicture != null) {
                            nodeImage.focusedPicture = article.focusedScreenPicture;
                            nodeImage.haveFocusState = true;
                        }
                        // Tag pictures are laid out by displayMode, and others by pictureMode with
                        // pictureScale; only images without a tag picture are static.
                        if (article.tagPicture != null) {
                            configureImageNode(nodeImage, article.displayMode);
                        } else {
                            configureImageNode(nodeImage, article.pictureMode);
                            nodeImage.pictureScale = article.pictureScale;
                        }
                        nodeImage.isStatic = (article.tagPicture == null);

                        // The command node is linked to the image only when the image is static
                        // and has a focus picture, and the command is not one of the excluded
                        // scroll, show/hide, media, favourite, bookmark and page-group commands.
                        if(commandTouchNode != null && article.command != Command.SCROLL_TO_PANEL && article.command != Command.SHOW_HIDE_PANEL &&
                                article.command != Command.PLAY_BACKGROUND && article.command != Command.PLAY_FOREGROUND &&
                                article.command != Command.PLAY_PAUSE && article.command != Command.PLAY_RESUME &&
                                article.command != Command.DOWNLOAD_MEDIA && article.command != Command.TOGGLE_FAVOURITES &&
                                article.command != Command.TOGGLE_BOOKMARK &&
                                article.command != Command.SWITCH_PAGE_GROUP && nodeImage.isStatic && nodeImage.haveFocusState) {
                            commandTouchNode.clickImageNode = nodeImage;
                        }

                        addUINode(nodeImage);
                        // Set after the node is added; only articleType 10 keeps its image visible
                        // while its video loads.
                        nodeImage.visibleWhileVideoLoading = (article.articleType == 10);
                    }

                    // User fields take precedence over plain text: when the list is non-empty,
                    // textToDisplay is ignored. The product is looked up once by sku and used by
                    // the field nodes.
                    if (article.userFields != null && article.userFields.size() > 0) {
                        UINodeTextBase nodeField = null;
                        ProductDataItem product = null;
                        if(article.sku != null) {
                            product = Cart.getInstance().getProducts().getItem(article.sku);
                        }

                        // Field kinds are tested in this order; the first match wins. Facebook
                        // picture, photo/video and checkbox nodes are added directly, while the
                        // others share the formatting step below.
                        if (article.isUserField(FieldName.FACEBOOK_PICTURE)) {
                            UINodeFacebook nodeFacebook = new UINodeFacebook(childRectWithPaddings, parentNode, deep, article, 1);
                            addUINode(nodeFacebook);
                        } else if(article.isUserField(FieldName.PHOTO) || article.isUserField(FieldName.VIDEO)) {
                            boolean video = article.isUserField(FieldName.VIDEO);
                            UINodePhotoVideo nodePhotoVideo = new UINodePhotoVideo(childRectWithPaddings, parentNode, deep, article, article.photoVideoNumber, video);

                            // Picture modes 1 and 2 map to the same scale types; every other mode
                            // maps to 0.
                            if (article.pictureMode == 1) {
                                nodePhotoVideo.scaleType = 1;
                            } else if (article.pictureMode == 2) {
                                nodePhotoVideo.scaleType = 2;
                            } else {
                                nodePhotoVideo.scaleType = 0;
                            }
                            nodePhotoVideo.roundCorners = article.roundCorners;
                            nodePhotoVideo.defaultZoom = 100;

                            // Zooming is enabled only when the direct parent is a Panel of scroll
                            // type ST_ZOOMPANEL; the limits come from that panel and an event 224
                            // touch node is added.
                            if (article.parent instanceof Panel) {
                                Panel panel = (Panel) article.parent;
                                if (panel.scrollType == Panel.ST_ZOOMPANEL) {
                                    nodePhotoVideo.zoomEnabled = true;

                                    nodePhotoVideo.maxZoom = panel.maxZoom;
                                    nodePhotoVideo.minZoom = panel.minZoom;
                                    nodePhotoVideo.defaultZoom = panel.defaultZoom;
                                    addTouchNode(new TouchNodeEmpty(childRect, 224, deep));
                                }
                            }

                            addUINode(nodePhotoVideo);
                        } else if(article.isComboUserField()) {
                            // Combo fields reuse the single user field as their item list,
                            // matching the combo touch node from resolveTouchNodes.
                            nodeField = new UINodeComboBox(childRectWithPaddings, parentNode, deep, article, (ICombo)article.singleUserField);
                        } else if(article.isEditUserField()) {
                            nodeField = new UINodeCartFieldEdited(childRectWithPaddings, parentNode, deep, article);
                            if(article.singleUserField instanceof FieldProduct) {
                                ((UINodeCartFieldEdited)nodeField).product = product;
                            }
                        } else if(article.isEditTagField()) {
                            nodeField = new UINodeCartFieldEdited(childRectWithPaddings, parentNode, deep, article);
                        } else if(article.isCheckBoxField()) {
                            addUINode(new UINodeCheckbox(childRectWithPaddings, parentNode, deep, article));
                        } else {
                            String text = article.text.toString();
                            if (article.userFields.size() == 0) {
                                nodeField = new UINodeText(childRectWithPaddings, parentNode, deep, article);
                                ((UINodeText)nodeField).text = HtmlFixedParser.fromHtml(text);
                            } else {
                                nodeField = new UINodeCartFieldCommon(childRectWithPaddings, parentNode, deep, article, article.userFields, text, product);
                            }
                            // For articles with an id but no sku, a FINAL_PRICE field makes the
                            // node take its price from the model.
                            if(article.id != null && article.sku == null) {
                                for(FieldBase field: article.userFields) {
                                    if(field.is(FieldName.FINAL_PRICE)) {
                                        ((UINodeCartFieldCommon)nodeField).price = article.page.model.findPrice(article.id);
                                    }
                                }
                            }
                        }

                        // The Facebook, photo/video and checkbox branches leave nodeField null, so
                        // only text and edit nodes get spacing and text style here.
                        if (nodeField != null) {
                            nodeField.spacing = article.lineSpacing;
                            updateBackgroundText(nodeField, article, false);
                            addUINode(nodeField);
                        }
                    } else if (textToDisplay != null) {
                        // Plain text carries the inherited link. tagType 5 marks it as HTML, and
                        // tag enables the display-mode options.
                        UINodeText nodeText = new UINodeText(childRectWithPaddings, parentNode, deep, article);
                        nodeText.setLink(parentLinkNumber);
                        nodeText.text = textToDisplay;
                        nodeText.isHtmlText = (article.tagType == 5);
                        nodeText.wrapToHeight = article.wrapToHeight;
                        nodeText.spacing = article.lineSpacing;
                        // Must run before the scroll check, because it sets nodeText.scroll and
                        // textStyle, which the measurement below reads.
                        updateBackgroundText(nodeText, article, tag);
                        nodeText.focusedTextStyle = article.focusedFontStyle;
                        if(article.focusedFontStyle != null) {
                            nodeText.focusedTextStyle = article.focusedFontStyle;
                            nodeText.haveFocusState = true;
                        }

                        if(nodeText.scroll) {
                            TextPaint textPaint = new TextPaint();
                            textPaint.setTypeface(nodeText.textStyle.typeface);
                            textPaint.setTextSize(nodeText.textStyle.size);
                            // Measures the wrapped text at the padded width with the node's
                            // typeface and size.
                            int th = Utils.getTextHeight(nodeText.text, childRectWithPaddings.width(), textPaint, nodeText.spacing);
                            // Only text taller than its box is put in a scroll container. A
                            // 200x100 box with text measuring 340 gives a 200x100 scroll container
                            // holding the text at (0, 0, 200, 340), with an event 16 touch node.
                            if(th > childRectWithPaddings.height()) {
                                UINodeContainerScroll scrollNode = new UINodeContainerScroll(childRectWithPaddings, parentNode, deep, article);
                                scrollNode.scrollType = UINodeContainerScroll.SCROLL_TYPE_VER;
                                addUINode(scrollNode);

                                TouchNode nodeTouch = new TouchNodeEmpty(childRectWithPaddings, 16, deep);
                                addTouchNode(nodeTouch);

                                // The text is added to the scroll node's children by hand, so
                                // addUINode's visibility and download setup is not applied to it.
                                nodeText.parentNode = scrollNode;
                                nodeText.rect = new Rect(0, 0, childRectWithPaddings.width(), th);
                                nodeText.deep++;
                                scrollNode.childs.add(nodeText);
                            } else {
                                addUINode(nodeText);
                            }
                        } else {
                            addUINode(nodeText);
                        }
                    }

                    // Child items are built in this article's coordinates after all its own nodes,
                    // so they follow them in the parent.
                    for(BasePanel basePanel: article.items) {
                        processItem(basePanel);
                    }

                    break;

                case 6:
                    // Type 6 is a progress bar only; its child items are not built.
                    addUINode(new UINodeProgressBar(childRectWithPaddings, parentNode, deep, article));
                    break;

                case 3:
                    // Indicator type 6 shows what is playing. Other indicators need a positive
                    // indicatorCount and follow indicatorStyle; all of them use the link from an
                    // ancestor's indicator type 3.
                    if(article.indicatorType == 6) {
                        UINodeNowPlayingIndicator node = new UINodeNowPlayingIndicator(childRectWithPaddings, parentNode, deep, article);
                        updateBackgroundText(node, article, false);
                        addUINode(node);
                    } else if (article.indicatorCount > 0) {
                        switch (article.indicatorStyle) {
                            case 0: {
                                // Style 0 bullets take their color from borderColor, which is also
                                // why type 3 articles get no border node.
                                UINodeIndicatorColor nodeBullets = new UINodeIndicatorColor(childRectWithPaddings, parentNode, deep, article, article.borderColor);
                                nodeBullets.link = parentLinkIndicator;
                                nodeBullets.numberOfPanel = article.numberOfParentPanel;
                                addUINode(nodeBullets);
                            }
                            break;
                            case 2: {
                                // Style 2 needs both pictures; with either missing nothing is
                                // drawn.
                                if(article.screenPicture != null && article.focusedScreenPicture != null) {
                                    UINodeIndicatorPictures nodePics = new UINodeIndicatorPictures(childRectWithPaddings, parentNode, deep, article, article.screenPicture, article.focusedScreenPicture);
                                    nodePics.link = parentLinkIndicator;
                                    nodePics.numberOfPanel = article.numberOfParentPanel;
                                    addUINode(nodePics);
                                }
                            }
                            break;
                            default: {
                                UINodeTextIndicator node = new UINodeTextIndicator(childRectWithPaddings, parentNode, deep, article);
                                node.link = parentLinkIndicator;
                                node.numberOfPanel = article.numberOfParentPanel;
                                // Every other style draws text, with the total count only for
                                // style 1.
                                node.withTotal = (article.indicatorStyle == 1);
                                updateBackgroundText(node, article, false);
                                addUINode(node);
                            }
                            break;
                        }
                    }
                    break;

                case 4:
                    // Type 4 draws a color from tagText; with tagText null, neither the color nor
                    // the child items are built.
                    if (article.tagText != null) {
                        int color = Integer.MAX_VALUE;

                        // Integer.MAX_VALUE marks "no color". Color.parseColor is tried first; a
                        // string it rejects falls through to the two patterns.
                        try {
                            color = Color.parseColor(article.tagText.toString());
                        }
                        catch (IllegalArgumentException e) {
                            // matches() needs the whole string, so "rgb(10, 20, 30)" becomes
                            // Color.rgb(10, 20, 30) but extra text around it does not match; argb
                            // takes alpha first.
                            Pattern pattern = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
                            Matcher matcher = pattern.matcher(article.tagText);
                            if(matcher.matches()) {
                                color = Color.rgb(Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2)), Integer.valueOf(matcher.group(3)));
                            } else {
                                pattern = Pattern.compile("argb *\\( *([0-9]+), *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
                                matcher = pattern.matcher(article.tagText);
                                if(matcher.matches()) {
                                    color = Color.argb(Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2)), Integer.valueOf(matcher.group(3)), Integer.valueOf(matcher.group(4)));
                                }
                            }
                        }

                        // Unparsable text leaves the sentinel, so no color node is drawn, but the
                        // child items below are still built.
                        if(color != Integer.MAX_VALUE) {
                            UINodeColor nodeLine = new UINodeColor(childRect, parentNode, deep, article);
                            nodeLine.color = color;
                            nodeLine.roundCorners = article.roundCorners;
                            addUINode(nodeLine);
                        }

                        for(BasePanel basePanel : article.items) {
                            processItem(basePanel);
                        }
                    }
                    break;
                case 5:
                    // An ad is made only for a non-empty ad id; isBottom is set for bottom pop
                    // pages.
                    final String adID = article.getAdID();
                    if (!TextUtils.isEmpty(adID)) {
                        UINodeAdView node = new UINodeAdView(childRectWithPaddings, parentNode, deep, article, article.createLoadAd(adID));
                        node.isBottom = article.page.type == Page.TYPE_POP_BOTTOM;
                        addUINode(node);
                    }
                    break;
                case 9: {
                    // Sliders take touch on event 65 and clear the model article's pictures.
                    addUINode(new UINodeSlider(childRectWithPaddings, parentNode, deep,  article));
                    addTouchNode(new TouchNodeEmpty(childRect, 65, deep));
                    article.screenPicture = null;
                    article.focusedScreenPicture = null;
                }
                break;
                default:
                    break;
            }

            // Like the panel outline, added after everything else for this article.
            if (NewManager.DEBUG_BORDERS) {
                UINodeColor nodeBorder = new UINodeColor(childRect, parentNode, deep, article);
                nodeBorder.color = Color.RED;
                nodeBorder.width = 2;
                addUINode(nodeBorder);
            }
        }

        /**
         * Creates a video node in the padded rect and decides where its tap goes, returning it to
         * the caller to add.
         */
        private UINodeVideo createVideoNode(Uri uri) {
            UINodeVideo nodeVideo = new UINodeVideo(childRectWithPaddings, parentNode, deep, article);
            nodeVideo.uri = uri;
            nodeVideo.autoPlay = (article.autoPlay != 0);
            // Starts false so external videos never play inside the page.
            nodeVideo.insidePage = false;
            // Utils.isYoutubeVideo matches are external and get no tap node here; a null URI
            // always takes the other branch.
            if(uri != null && Utils.isYoutubeVideo(uri)) {
                nodeVideo.external = true;
            } else {
                // autoPlay 2 plays inside the page, as does finding a PLAY_VIDEO_IN_OBJECT command
                // article; PLAY_VIDEO_FS is looked up only when that search fails.
                nodeVideo.insidePage = article.autoPlay == 2;
                Article cmdArticle = article.findCommandArticle(Command.PLAY_VIDEO_IN_OBJECT);
                if(cmdArticle != null) {
                    nodeVideo.insidePage = true;
                }
                if(cmdArticle == null) {
                    cmdArticle = article.findCommandArticle(Command.PLAY_VIDEO_FS);
                }

                // When another article holds the play command, it receives the video node. Its
                // PLAY_VIDEO case in createCommandTouchNode makes a touch node only if uiNodeVideo
                // is already set, so that article must be built after this one.
                if(cmdArticle != null && cmdArticle != article) {
                    cmdArticle.uiNodeVideo = nodeVideo;
                } else {
                    // Otherwise the video article's own area plays it on event 1, and the node
                    // keeps that touch node as clickNode.
                    TouchNodePlayVideo mediaTouch = new TouchNodePlayVideo(childRect, 1, deep, nodeVideo);
                    addTouchNode(mediaTouch);
                    nodeVideo.clickNode = mediaTouch;
                }
            }
            return nodeVideo;
        }

        /**
         * Picks at most one primary touch node by testing article kinds in order; the first match
         * wins. Only the command paths return their node. A long-press command and an
         * image-enlarge node may be added alongside the primary one.
         */
        private TouchNode resolveTouchNodes() {
            TouchNode node = null;
            TouchNode result = null;
            // Every primary node listens on event 1; event is reused later for the enlarge bits.
            int event = 1;
            // Data-driven combos need both the data and its list; otherwise no primary node is
            // made and later branches are not tried.
            if(article.tagType == 6) {
                Data data = article.page.model.getData(article.id);
                if(data != null) {
                    ICombo combo = data.getListData(article.tagId);
                    if(combo != null) {
                        node = new TouchNodeComboBox(childRect, event, deep, combo);
                    }
                }
            } else if(article.isComboUserField()) {
                node = new TouchNodeComboBox(childRect, event, deep, (ICombo)article.singleUserField);
            } else if(article.isEditUserField() && article.getInputType() != 0) {
                node = new TouchNodeEmpty(childRect, event, deep);
            } else if(article.isUserField(FieldName.PHOTO) && article.getInputType() != 0) {
                node = new TouchNodePhotoVideo(childRect, event, deep, article.photoVideoNumber, true);
            } else if(article.isUserField(FieldName.VIDEO) && article.getInputType() != 0) {
                node = new TouchNodePhotoVideo(childRect, event, deep, article.photoVideoNumber, false);
            } else if(article.isCheckBoxField()) {
                node = new TouchNodeCheckBox(childRect, event, deep, (FieldCheckBox)article.singleUserField, article.pageNumber);
            } else if (article.dataType == 2) {
                // Combo-source pages select directly; other list articles open the combo page only
                // when they have a combo parent and no drop-down command article.
                if(article.page.isComboBox) {
                    node = new TouchNodeSelectPageComboBox(childRect, event, deep, article);
                } else if(article.findCommandArticle(Command.COMBO_DROP_DOWN) == null && article.comboParentId != null) {
                    // The combo page id is the decimal page id followed by the combo level: page
                    // 12 at level 3 gives 123.
                    int comboPageId = Integer.parseInt("" + article.page.id + article.comboLevel);
                    node = TouchNodeOpenClose.createOpenPage(childRect, event, deep, comboPageId, article.forgetCollection);
                    ((TouchNodeOpenClose)node).newId = article.comboParentId;
                    ((TouchNodeOpenClose)node).updateBaseValues = true;
                }
            } else if (article.linkTo == 2) {
                // Pre-increment, so numbering starts at 1.
                mPageNumberCounter++;
                node = new TouchNodeOpenPage(childRect, event, deep, mPageNumberCounter);
            } else if (article.linkTo == 3) {
                // The count for this link starts at 0 when absent, so the first article gets 1 and
                // is stored back for the next one and for start().
                int number = mLinkToPanelCount.get(article.link, 0) + 1;
                mLinkToPanelCount.put(article.link, number);
                TouchNodeScrollPanelNumber pNode = new TouchNodeScrollPanelNumber(childRect, event, deep, article.link, number);
                pNode.numberOfPanel = article.numberOfParentPanel;
                pNode.linkToAnotherPage = article.linkToAnotherPage;
                node = pNode;
            } else if (article.articleType == 2) {
                node = createCommandTouchNode(new CommandNodeBody(article, childRect, deep, tnScrollPage));
                result = node;
            } else if (article.isCmdTagText) {
                // Writes the command back into the model article, so start() later treats it as a
                // link and hides its text.
                article.command = Command.INTERNET_LINK_INTERNAL;

                node = createCommandTouchNode(new CommandNodeBody(article, childRect, deep, tnScrollPage));
                result = node;
            } else if (article.link != -1) {
                // linkTo 0 opens the linked page and passes this article's id and first
                // collection; linkTo 1 replaces the article in the linked panel instead.
                if(article.linkTo == 0) {
                    node = TouchNodeOpenClose.createOpenPage(childRect, event, deep, article.link, article.forgetCollection);
                    TouchNodeOpenClose ocNode = (TouchNodeOpenClose)node;
                    ocNode.updateBaseValues = true;
                    ocNode.newId = article.id;
                    ocNode.newCollection = article.getFirstCollection();
                    ocNode.animationSpeed = article.animationSpeed;
                } else if(article.linkTo == 1) {
                    // The replaced panel's current base article is stored when the link resolves
                    // to a panel.
                    node = new TouchNodeReplaceArticle(childRect, event, deep, article.link, article.id);
                    Panel linkedPanel = article.findPanelByLink();
                    if (linkedPanel != null) {
                        ((TouchNodeReplaceArticle) node).panelArticle = linkedPanel.baseArticleId;
                    }
                }
            }

            // The primary node may be null when no branch matched or createCommandTouchNode
            // returned null.
            if(node != null) {
                addTouchNode(node);
            }

            // A long-press command of a type 2 article gets a second command node on event 256
            // over the same rect.
            if(article.articleType == 2 && article.commandLong != Command.NO_COMMAND) {
                CommandNodeBody body = new CommandNodeBody(article, childRect, deep, tnScrollPage);
                body.command = article.commandLong;
                body.event = 256;

                TouchNode touchNode = createCommandTouchNode(body);
                if(touchNode != null) {
                    addTouchNode(touchNode);
                }
            }

            // Picture enlargement needs tagType 1, a tagText hash and enlargeAllowed. Bits of the
            // model's enlargeMethod become events: 2 gives event 1 only when the article has no
            // command or link, 1 gives 2, and 4 gives 4.
            if(article.enlargeAllowed != 0 && article.tagText != null && article.tagType == 1) {
                int enlarge = article.page.model.enlargeMethod;
                String hash = article.tagText.toString();
                // With enlargeMethod 3, a linked article gets event 2 and an unlinked one gets 3.
                boolean hasLink = (article.articleType == 2 || article.link != -1);
                // Resetting event means a method with none of these bits adds no enlarge node.
                event = 0;
                if(!hasLink && (enlarge & 2) > 0) {
                    event |= 1;
                }
                if((enlarge & 1) > 0) {
                    event |= 2;
                }
                if((enlarge & 4) > 0) {
                    event |= 4;
                }

                if(event > 0) {
                    node = createTouchImageNode(article, childRect, event, deep, hash);
                    addTouchNode(node);
                }
            }

            // Only the command node is returned; link, field and enlarge nodes are not, so start()
            // never links an image to them.
            return result;
        }

        /**
         * Drops one trailing "-" from the hash: "a1b2-" becomes "a1b2".
         */
        TouchNodeImage createTouchImageNode(Article article, Rect rect, int event, int deep, String hash) {
            String s = hash.endsWith("-") ? hash.substring(0, hash.length() - 1) : hash;
            return new TouchNodeImage(rect, event, deep, s, article.id);
        }

        /**
         * Ellipsis, truncate and scroll apply only when tag is true, for displayMode 5, 4 and 2
         * respectively.
         */
        void updateBackgroundText(UINodeTextBase textNode, Article article, boolean tag) {
            textNode.ellipsis = tag && article.displayMode == 5;
            textNode.truncate = tag && article.displayMode == 4;
            textNode.alignment = article.textAlignment;
            textNode.scroll = tag && article.displayMode == 2;
            // The model's default font style is used when the article has none.
            textNode.textStyle = (article.fontStyle != null) ? article.fontStyle : article.page.model.defaultFontStyle;
            // enlargeAllowed 1 follows the page text zoom; any other value fixes zoom at 1.
            textNode.textZoom = (article.enlargeAllowed == 1) ? mCalcPage.textZoom : 1f;
            textNode.paddings = article.padding;
        }

        @Override
        void addUINode(UINode node) {
            super.addUINode(node);
            checkDownloadVisibility(node);
        }

        @Override
        void addTouchNode(TouchNode node) {
            super.addTouchNode(node);
            node.articleId = article.id;
            checkDownloadVisibility(node);
        }

        /**
         * Fills the download fields of a node whose inherited flag has bit 2, which
         * getExternalVisibilityFlag sets from visible bit 8.
         */
        private void checkDownloadVisibility(ExternalVisibility ev) {
            if((parentVisibilityFlag & 2) > 0) {
                // Pages with media downloads key by article id with type 2; otherwise the template
                // URL, then the epub URL, is used with type 0.
                if(article.page.hasMediaDownloads) {
                    ev.downloadType = 2;
                    ev.downloadKey = article.id;
                } else {
                    // Must run before templateUrl is read, as it is the step that resolves it.
                    article.checkOnTemplateUrl();
                    if(article.templateUrl != null) {
                        ev.downloadType = 0;
                        ev.downloadKey = article.templateUrl.url;
                    } else if(article.epubUrl != null) {
                        ev.downloadType = 0;
                        ev.downloadKey = article.epubUrl.url;
                    } else {
                        // Type 1 has no key; downloadKey keeps whatever it held.
                        ev.downloadType = 1;
                    }
                }
            }
        }
    }

    /**
     * Argument bundle for createCommandTouchNode. The article constructor copies link, command,
     * page number, model and id from the article. The other constructor has no article, an empty
     * rect, depth 0 and no page node, so every case that reads article checks for null.
     */
    private static class CommandNodeBody {
        Rect rect;
        int deep;

        /**
         * Tap by default; resolveTouchNodes sets 256 for long-press commands.
         */
        int event = 1;

        int link;
        String id;
        int pageNumber;
        Command command;

        Article article;
        EditionModel model;
        TouchNodeScrollPage pageNode;

        /**
         * The rect is shared, not copied, so every node built from this body uses the article's
         * childRect object.
         */
        public CommandNodeBody(Article article, Rect rect, int deep, TouchNodeScrollPage pageNode) {
            this.article = article;
            this.rect = rect;
            this.deep = deep;

            link = article.link;
            command = article.command;
            pageNumber = article.pageNumber;
            model = article.page.model;
            id = article.id;
            this.pageNode = pageNode;
        }

        /**
         * Used by the public factory, where no article or page scroll node exists.
         */
        public CommandNodeBody(Command command, int link, String id, int pageNumber, EditionModel model) {
            rect = new Rect();
            deep = 0;

            this.link = link;
            this.command = command;
            this.pageNumber = pageNumber;
            this.model = model;
            this.id = id;
        }
    }

    /**
     * Only stores the inputs; nothing is built until startProcess.
     */
    public PageUITree(CalcPage calcPage, Page page, StackItem stackItem) {
        mCalcPage = calcPage;
        this.page = page;
        this.stackItem = stackItem;
    }

    /**
     * Builds the whole tree for the page; container holds the result when this returns.
     */
    public void startProcess() {
        // The root sits at the page position, while everything inside it uses childRect at the
        // origin.
        Rect pageRect = new Rect(page.left, page.top, page.left + page.width, page.top + page.height);
        Rect childRect = new Rect(0, 0, page.width, page.height);

        int deep = 0;
        int event;

        // The root has no model item and depth 0; page-level touch nodes attach to it directly.
        container = new UINodeContainer(pageRect, null, deep, null);

        // Only standard and floating pages get sibling paging, dialogs a close swipe, and other
        // page types drag or close gestures.
        switch (page.type) {
            case Page.TYPE_STANDARD:
            case Page.TYPE_FLOATING: {
                // Если есть границы, то добавляем перелистывание страниц
                if(mCalcPage.resultData.siblingPages.getLeftPage() != null || mCalcPage.resultData.siblingPages.getRightPage() != null ||
                   mCalcPage.resultData.siblingPages.needLoadCollection()) {
                    // Paging animations 0 and 7 scroll by dragging on event 64, and others use 8;
                    // a collection to load always adds 8, so animation 3 with loading gives 8.
                    int pagingAnimation = page.getPagingAnimation();
                    boolean scrollByDrag = (pagingAnimation == 0) || (pagingAnimation == 7);
                    mCalcPage.resultData.siblingPages.scrollByDrag = scrollByDrag;
                    event = scrollByDrag ? 64 : 8;
                    if(mCalcPage.resultData.siblingPages.needLoadCollection()) {
                        event |= 8;
                    }
                    // Stored in the field so later scroll-panel and drag nodes can take it.
                    tnScrollPage = new TouchNodeScrollPage(childRect, event, deep);
                    container.bindedEvents |= tnScrollPage.event;
                    container.touchChilds.add(tnScrollPage);
                }
                // For floating pops of kind 3, the root's drag nodes are updated whenever the pop
                // type differs from the last visible one. Top pops also get updates for left and
                // right pops, which needs those pops' containers to be built already.
                int type = -1;
                for(PageUITree pop: mCalcPage.pops) {
                    if(pop.page.floating == 3) {
                        if(type != pop.page.type) {
                            container.updateDragTouchNodes(pop.page);

                            for(PageUITree pop1: mCalcPage.pops) {
                                if(pop1.page.type == Page.TYPE_POP_TOP &&
                                  (pop.page.type == Page.TYPE_POP_LEFT || pop.page.type == Page.TYPE_POP_RIGHT)) {
                                    pop1.container.updateDragTouchNodes(pop.page);
                                }
                            }
                        }
                        // Only visible pops change the remembered type, so an invisible pop does
                        // not stop the next one of the same type from updating.
                        if(pop.stackItem.visible) {
                            type = pop.page.type;
                        }
                    }
                }
            }
            break;

            case Page.TYPE_DIALOG:
                // Dialogs close by swipe only when closeAnimation is 0: event 128 when scrolling
                // from 0 or 3, and 64 otherwise.
                if(page.closeAnimation == 0) {
                    event = (page.scrollFrom == 0 || page.scrollFrom == 3) ? 128 : 64;
                    TouchNodeOpenClose touchNode = TouchNodeOpenClose.createClosePage(childRect, event, deep, page.id, page.type);
                    container.bindedEvents |= touchNode.event;
                    container.touchChilds.add(touchNode);
                }
                break;

            default:
                // Floating kind 3 pages get a drag node, with 128 for horizontal pages and 64 for
                // others.
                if(page.floating == 3) {
                    event = page.isHor() ? 128 : 64;
                    TouchNodeDragPage nodeTouch = new TouchNodeDragPage(childRect, event, deep, page.id, page.type);
                    nodeTouch.tnScrollPage = tnScrollPage;
                    container.bindedEvents |= nodeTouch.event;
                    container.touchChilds.add(nodeTouch);
                } else if(page.floating == 2 && page.closeAnimation != 5) {
                    // Floating kind 2 pages close on event 16 if horizontal or 8 otherwise, unless
                    // closeAnimation is 5.
                    event = page.isHor() ? 16 : 8;
                    TouchNodeOpenClose TouchNodeCommand = TouchNodeOpenClose.createClosePage(childRect, event, deep, page.id, page.type);
                    // The fling value follows the pop side: top 2, bottom 3, left 0, right 1;
                    // other types keep the default.
                    switch (page.type) {
                        case Page.TYPE_POP_TOP:
                            TouchNodeCommand.fling = 2;
                            break;
                        case Page.TYPE_POP_BOTTOM:
                            TouchNodeCommand.fling = 3;
                            break;
                        case Page.TYPE_POP_LEFT:
                            TouchNodeCommand.fling = 0;
                            break;
                        case Page.TYPE_POP_RIGHT:
                            TouchNodeCommand.fling = 1;
                            break;
                        default:
                            break;
                    }
                    container.bindedEvents |= TouchNodeCommand.event;
                    container.touchChilds.add(TouchNodeCommand);
                }
                break;
        }

        // Everything except page-level gestures lives in this child container. Being the first of
        // container.childs is what lets auto-play media find it with get(0).
        UINodeContainer childContainer = new UINodeContainer(childRect, container, deep, null);
        container.childs.add(childContainer);
        // Background, picture and the root panel all sit at depth 1.
        deep++;

        if (!Utils.isColorTransparent(page.background)) {
            UINodeColor nodeColor = new UINodeColor(childRect, childContainer, deep, null);
            nodeColor.color = page.background;
            childContainer.childs.add(nodeColor);
        }

        if (page.screenPicture != null) {
            UINodeImage nodeImage = new UINodeImage(childRect, childContainer, deep, null);
            nodeImage.picture = page.screenPicture;
            // The page picture always uses scale type 4, whatever the page's picture mode.
            nodeImage.scaleType = 4;
            childContainer.childs.add(nodeImage);
        }

        // The page's root panel starts at offset (0, 0) in the child container.
        ProcessPanel process = new ProcessPanel(page.panel, childContainer, 0, 0, deep);
        process.start();

        // Overlaps are resolved before negative margins, so new wrapper containers are also grown;
        // tab order is collected last.
        resolveOverlaps(childContainer);
        resolveNegativeMargins(childContainer);

        // The tab order list holds distinct positive values in ascending order.
        childContainer.tabOrder = new ArrayList<Integer>();
        fillTabOrderList(childContainer, childContainer.tabOrder);
        Collections.sort(childContainer.tabOrder);

        // The log covers UI nodes only; touch nodes are not written.
        dump(container);
    }

    /**
     * Writes one debug line per UI node, depth first, for example
     * "UINodeContainer->UINodeText(200x40,10,5), deep = 2".
     */
    private void dump(UINodeContainer parentNode) {
        for(UINode node: parentNode.childs) {
            LogSystem.d(LogSystem.Tag.PAGE_BUILDER, parentNode.getClass().getSimpleName() + "->" + node.getClass().getSimpleName() + "(" + node.rect.width() + "x" + node.rect.height() + "," + node.rect.left + "," + node.rect.top + "), deep = " + node.deep);
            if(node instanceof UINodeContainer) {
                dump((UINodeContainer)node);
            }
        }
    }

    /**
     * Collects tab orders of edit fields anywhere below the container. Zero and negative values
     * are ignored, and repeats are stored once.
     */
    private void fillTabOrderList(UINodeContainer container, List<Integer> list) {
        for(UINode child: container.childs) {
            if(child instanceof UINodeCartFieldEdited) {
                UINodeCartFieldEdited editNode = (UINodeCartFieldEdited)child;
                if(editNode.tabOrder > 0 && !list.contains(editNode.tabOrder)) {
                    list.add(editNode.tabOrder);
                }
            } else if(child instanceof UINodeContainer) {
                // Only containers are searched deeper; an edit node's own children are not.
                fillTabOrderList((UINodeContainer)child, list);
            }
        }
    }

    /**
     * For each draw object, looks through the siblings for UINodeViews that intersect it: one
     * before it and one from its own position onward. Objects with both are moved into their own
     * container; objects with only an earlier one are marked overlap. Passes repeat until one
     * wraps nothing, then each child container is handled the same way.
     */
    private void resolveOverlaps(UINodeContainer container) {
        List<UINode> overlaps = new ArrayList<UINode>();
        // Wrapping changes the list, so each pass starts over on the current children.
        do {
            overlaps.clear();
            for (UINode child : container.childs) {
                if(!(child instanceof UINodeDrawObject)) {
                    continue;
                }

                // A view intersecting the child before it and another one after it
                boolean before = false;
                // before is set only by an intersecting view met before the child itself; once the
                // child is reached with no such view, the scan stops.
                boolean middle = false;
                boolean after = false;
                for (UINode other : container.childs) {
                    if (other == child) {
                        middle = true;
                        if(!before) {
                            break;
                        }
                    }
                    if (!(other instanceof UINodeView)) {
                        continue;
                    }
                    if(!middle && !before && Rect.intersects(child.rect, other.rect)) {
                        before = true;
                        continue;
                    }
                    if(middle && Rect.intersects(child.rect, other.rect)) {
                        after = true;
                        break;
                    }
                }

                // Objects with no earlier intersecting view are left unchanged.
                if(before) {
                    if(after) {
                        overlaps.add(child);
                    } else {
                        ((UINodeDrawObject)child).overlap = true;
                    }
                }
            }

            // Wrapping is done after the scan so the list is not changed while it is iterated.
            for (UINode child : overlaps) {
                // The wrapper takes the child's rect and depth and replaces it at the same index,
                // so sibling order is kept.
                UINodeContainer uinc = new UINodeContainer(child.rect, container, child.deep, null);

                int index = container.childs.indexOf(child);
                container.childs.remove(child);
                container.childs.add(index, uinc);

                uinc.childs.add(child);

                // The child moves to the wrapper's origin at depth 0: a child at (50, 60, 150,
                // 100) gets a wrapper with that rect and becomes (0, 0, 100, 40).
                child.rect = new Rect(0, 0, child.rect.width(), child.rect.height());
                child.deep = 0;
                child.parentNode = uinc;
            }
        } while (overlaps.size() > 0);

        // Child containers, including new wrappers, are handled only after this level stops
        // changing.
        for (UINode child : container.childs) {
            if (child instanceof UINodeContainer) {
                resolveOverlaps((UINodeContainer) child);
            }
        }
    }

    /**
     * Функция увеличивает размеры контейнеров, позволяя учесть отрицательные отступы у UINode
     * @param container UINodeContainer для перебора его дочек
     */
    private void resolveNegativeMargins(UINodeContainer container) {
        // Siblings moved by an earlier child's step are checked with their new positions. Under a
        // container with top 40, children at -10 and -20 cause two shifts of 10, ending with the
        // container's top at 20 and both children at 0.
        for (UINode child : container.childs) {
            // Walks up the containers and pulls each positive top up by as much as is still
            // needed. That container's UI and touch children move down by the same amount, so the
            // child's position relative to the container's parent does not change.
            if (child.rect.top < 0) {
                int topNegValue = -child.rect.top;
                UINodeContainer cc = container;
                // The walk stops once the offset is used up, at the root, or at a container whose
                // top is negative; containers with top 0 are passed over.
                while(topNegValue > 0 && cc != null && cc.rect.top >= 0) {
                    if(cc.rect.top > 0) {
                        // A container with top 40 and a child at -15 gets top 25, and its children
                        // move down 15, putting that child at 0.
                        int addMargin = Math.min(topNegValue, cc.rect.top);
                        cc.rect.top -= addMargin;
                        for(UINode ch : cc.childs) {
                            ch.rect.top += addMargin;
                            ch.rect.bottom += addMargin;
                        }
                        for(TouchNode ch: cc.touchChilds) {
                            ch.rect.top += addMargin;
                            ch.rect.bottom += addMargin;
                        }
                        topNegValue -= addMargin;
                    }
                    // Any offset left over passes to the next container up.
                    cc = cc.parentNode;
                }
            }

            // The same walk for negative left offsets, moving each container's left edge and its
            // children along the x axis.
            if (child.rect.left < 0) {
                int leftNegValue = -child.rect.left;
                UINodeContainer cc = container;
                while(leftNegValue > 0 && cc != null && cc.rect.left >= 0) {
                    if(cc.rect.left > 0) {
                        int addMargin = Math.min(leftNegValue, cc.rect.left);
                        cc.rect.left -= addMargin;
                        for(UINode ch : cc.childs) {
                            ch.rect.left += addMargin;
                            ch.rect.right += addMargin;
                        }
                        for(TouchNode ch: cc.touchChilds) {
                            ch.rect.left += addMargin;
                            ch.rect.right += addMargin;
                        }
                        leftNegValue -= addMargin;
                    }
                    cc = cc.parentNode;
                }
            }

            // Children are handled after their container has been grown.
            if (child instanceof UINodeContainer) {
                resolveNegativeMargins((UINodeContainer) child);
            }
        }
    }

    /**
     * Makes the touch node for a command, or null when the command lacks what it needs: most cases
     * require an article, an id or model data. Unlisted commands get a plain TouchNodeCommand.
     * Nodes built from an article are then initialised from it.
     */
    private static TouchNode createCommandTouchNode(CommandNodeBody body) {
        TouchNode node = null;

        switch (body.command) {
            // Needs a user field on the article; without one no node is made.
            case CLEAR_FIELD:
                if(body.article != null) {
                    FieldBase field = body.article.getUserField();
                    if(field != null) {
                        node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, field);
                    }
                }
                break;
            // Looks up the parents for the nearest Article with dataType 2 and opens its combo
            // page, whose id is built as in resolveTouchNodes.
            case COMBO_DROP_DOWN:
                if(body.article != null) {
                    Article comboArticle = null;
                    // The search starts at the article's parent, so the article itself is never
                    // chosen.
                    BasePanel parent = body.article.parent;
                    while(comboArticle == null && parent != null) {
                        if(parent instanceof Article) {
                            if(((Article) parent).dataType == 2) {
                                comboArticle = ((Article) parent);
                            }
                        }
                        parent = parent.parent;
                    }
                    if (comboArticle != null) {
                        // Page 12 at combo level 3 gives combo page 123.
                        int comboPageId = Integer.parseInt("" + comboArticle.page.id + comboArticle.comboLevel);
                        node = TouchNodeOpenClose.createOpenPage(body.rect, body.event, body.deep, comboPageId, body.article.forgetCollection);
                    }
                }
                break;
            // Needs nothing but the rect, event and depth.
            case BACK_PAGE:
                node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command);
                break;
            case CLOSE_PAGE:
                if(body.article != null) {
                    int id;
                    // Closes the linked page if there is one, otherwise the current page when it
                    // is a dialog. Otherwise it passes -1.
                    if(body.link != -1) {
                        id = body.link;
                    } else if(body.article.page.type == Page.TYPE_DIALOG) {
                        id = body.article.page.id;
                    } else {
                        id = -1;
                    }
                    // The close node also takes the article's animation speed; the page type is
                    // passed whatever id was picked.
                    node = TouchNodeOpenClose.createClosePage(body.rect, body.event, body.deep, id, body.article.page.type);
                    ((TouchNodeOpenClose)node).animationSpeed = body.article.animationSpeed;
                } else {
                    // Without an article the link is used directly, with the same argument pattern
                    // that OPEN_CLOSE_PAGE uses with 2.
                    node = new TouchNodeOpenClose(body.rect, body.event, body.deep, 0, 1, body.link);
                }
                break;
            // With an article, opens the linked page and passes its id and first collection.
            // Without one, a link of -1 opens by page number; otherwise the link is opened, and an
            // id is passed with no collection.
            case OPEN_PAGE:
                if(body.article != null) {
                    node = TouchNodeOpenClose.createOpenPage(body.rect, body.event, body.deep, body.link, body.article.forgetCollection);
                    TouchNodeOpenClose ocn = (TouchNodeOpenClose)node;
                    ocn.updateBaseValues = true;
                    ocn.newId = body.id;
                    ocn.newCollection = body.article.getFirstCollection();
                    ocn.animationSpeed = body.article.animationSpeed;
                } else if(body.link == -1) {
                    node = new TouchNodeOpenPage(body.rect, body.event, body.deep, body.pageNumber);
                } else {
                    node = TouchNodeOpenClose.createOpenPage(body.rect, body.event, body.deep, body.link, false);
                    if(body.id != null) {
                        ((TouchNodeOpenClose)node).updateBaseValues = true;
                        ((TouchNodeOpenClose)node).newId = body.id;
                        ((TouchNodeOpenClose)node).newCollection = null;
                    }
                }
                break;
            // The link is opened or closed; the article id is always passed, and article fields
            // only when an article exists.
            case OPEN_CLOSE_PAGE:
                node = new TouchNodeOpenClose(body.rect, body.event, body.deep, 0, 2, body.link);
                ((TouchNodeOpenClose)node).newId = body.id;
                if(body.article != null) {
                    ((TouchNodeOpenClose)node).animationSpeed = body.article.animationSpeed;
                    ((TouchNodeOpenClose)node).updateBaseValues = true;
                    ((TouchNodeOpenClose)node).newCollection = body.article.getFirstCollection();
                }
                break;
            // Page scrolling targets the page's root panel, direction 3 up and 2 down.
            case SCROLL_PAGE_UP:
                if(body.article != null) {
                    TouchNodeScrollPanelDirection pNode = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, body.article.page.panel.id, 3);
                    pNode.tnScrollPage = body.pageNode;
                    node = pNode;
                }
                break;
            case SCROLL_PAGE_DOWN:
                if(body.article != null) {
                    TouchNodeScrollPanelDirection pNode = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, body.article.page.panel.id, 2);
                    pNode.tnScrollPage = body.pageNode;
                    node = pNode;
                }
                break;
            // Panel scrolling targets the linked panel, or the article's sibling panel when there
            // is no link; up is 3, down 2, left 1 and right 0.
            case SCROLL_PANEL_UP:
                if(body.article != null) {
                    int panelId;
                    if(body.link != -1) {
                        panelId = body.link;
                    } else {
                        panelId = body.article.getSiblingPanel().id;
                    }
                    TouchNodeScrollPanelDirection pNode = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, panelId, 3);
                    pNode.numberOfPanel = body.article.numberOfParentPanel;
                    pNode.tnScrollPage = body.pageNode;
                    node = pNode;
                }
                break;
            case SCROLL_PANEL_DOWN:
                if(body.article != null) {
                    int panelId = (body.link != -1) ? body.link : body.article.getSiblingPanel().id;
                    TouchNodeScrollPanelDirection pNode = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, panelId, 2);
                    pNode.numberOfPanel = body.article.numberOfParentPanel;
                    pNode.tnScrollPage = body.pageNode;
                    node = pNode;
                }
                break;
            case SCROLL_PANEL_LEFT:
                if(body.article != null) {
                    int panelId;
                    if(body.link != -1) {
                        panelId = body.link;
                    } else {
                        panelId = body.article.getSiblingPanel().id;
                    }
                    TouchNodeScrollPanelDirection pNode = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, panelId, 1);
                    pNode.numberOfPanel = body.article.numberOfParentPanel;
                    pNode.tnScrollPage = body.pageNode;
                    node = pNode;
                }
                break;
            case SCROLL_PANEL_RIGHT:
                if(body.article != null) {
                    int panelId;
                    if(body.link != -1) {
                        panelId = body.link;
                    } else {
                        panelId = body.article.getSiblingPanel().id;
                    }
                    TouchNodeScrollPanelDirection pNode = new TouchNodeScrollPanelDirection(body.rect, body.event, body.deep, panelId, 0);
                    pNode.numberOfPanel = body.article.numberOfParentPanel;
                    pNode.tnScrollPage = body.pageNode;
                    node = pNode;
                }
                break;

            // Show, hide and toggle differ only in the last int: show passes (1, 0), hide (1, 1)
            // and toggle (1, 2).
            case SHOW_PANEL:
                node = new TouchNodeOpenClose(body.rect, body.event, body.deep, 1, 0, body.link);
                ((TouchNodeOpenClose)node).article = body.id;
                if(body.article != null) {
                    ((TouchNodeOpenClose)node).collection = body.article.baseCollection;
                }
                break;

            // Same as SHOW_PANEL except the last int is 1.
            case HIDE_PANEL:
                node = new TouchNodeOpenClose(body.rect, body.event, body.deep, 1, 1, body.link);
                ((TouchNodeOpenClose)node).article = body.id;
                if(body.article != null) {
                    ((TouchNodeOpenClose)node).collection = body.article.baseCollection;
                }
                break;

            // Same as SHOW_PANEL except the last int is 2.
            case SHOW_HIDE_PANEL:
                node = new TouchNodeOpenClose(body.rect, body.event, body.deep, 1, 2, body.link);
                ((TouchNodeOpenClose)node).article = body.id;
                if(body.article != null) {
                    ((TouchNodeOpenClose)node).collection = body.article.baseCollection;
                }
                break;


            // Built like SHOW_PANEL with hideAutomatically set.
            case SHOW_THEN_HIDE_PANEL:
                node = new TouchNodeOpenClose(body.rect, body.event, body.deep, 1, 0, body.link);
                ((TouchNodeOpenClose)node).hideAutomatically = true;
                ((TouchNodeOpenClose)node).article = body.id;
                if(body.article != null) {
                    ((TouchNodeOpenClose)node).collection = body.article.baseCollection;
                }
                break;

            // Scrolls the linked panel to the body's page number.
            case SCROLL_TO_PANEL:
                node = new TouchNodeScrollPanelNumber(body.rect, body.event, body.deep, body.link, body.pageNumber);
                if(body.article != null) {
                    ((TouchNodeScrollPanelNumber)node).numberOfPanel = body.article.numberOfParentPanel;
                    ((TouchNodeScrollPanelNumber)node).linkToAnotherPage = body.article.linkToAnotherPage;
                }
                break;

            // Switches to the page group given by the page number.
            case SWITCH_PAGE_GROUP:
                node = new TouchNodePageGroup(body.rect, body.event, body.deep, body.pageNumber);
                break;

            // All sharing and email commands use one node type, which receives the command itself
            // to tell them apart.
            case SEND_EMAIL:
            case FACEBOOK:
            case TWITTER:
            case WHATSAPP:
            case SHARE:
            case SHARE_APP_FACEBOOK:
            case SHARE_APP_TWITTER:
            case SHARE_APP_EMAIL:
            case SHARE_APP_WHATSAPP:
            case SHARE_APP:
            case SHARE_LAST_URL:
            case SEND_SUPPORT_EMAIL:
                node = new TouchNodeShare(body.rect, body.event, body.deep, body.id, body.command);
                break;

            // Buying needs an id, model data and a tag 18 value, read even if it is secured; any
            // of them missing gives no node.
            case BUY_STORE_ITEM:
                if(body.id != null) {
                    Data data = body.model.getData(body.id);
                    if(data != null) {
                        // Tag 18 is also the remote id used for plug-in video above.
                        String sku = data.getTagValueEvenIfSecured(18);
                        if(sku != null) {
                            node = new TouchNodeBuyRemote(body.rect, body.event, body.deep, sku);
                            ((TouchNodeBuyRemote)node).link = body.link;
                            if(body.article != null) {
                                ((TouchNodeBuyRemote)node).plugin = body.article.findPlugin();
                            }
                        }
                    }
                }
                break;

            // Stores the article's own page id, so the article is required.
            case DONT_SHOW_PAGE:
                if(body.article != null) {
                    node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article.page.id);
                }
                break;

            // Needs model data for the id; the node gets the data itself plus the link.
            case ADD_TO_CART:
                if(body.id != null) {
                    Data data = body.model.getData(body.id);
                    if(data != null) {
                        node = new TouchNodeAddToCart(body.rect, body.event, body.deep, data, body.link);
                    }
                }
                break;

            // Cart removal needs the article's sku; quantity changes below follow the same rule.
            case REMOVE_FROM_CART:
                if(body.article != null && body.article.sku != null) {
                    node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article.sku);
                }
                break;

            // Opening an epub or edition passes mode 0; archive passes 1 and download 2.
            case OPEN_EPUB:
                if(body.article != null && body.article.epubUrl != null) {
                    node = new TouchNodeEpub(body.rect, body.event, body.deep, 0, body.article.epubUrl);
                    ((TouchNodeEpub)node).link = body.link;
                }
                break;

            // Editions need a template URL.
            case OPEN_EDITION:
                if(body.article != null && body.article.templateUrl != null) {
                    node = new TouchNodeEdition(body.rect, body.event, body.deep, 0, body.article.templateUrl);
                }
                break;

            // Gallery needs both the id and the article, whose picture hash picks the image.
            case OPEN_GALLERY:
                if(body.id != null && body.article != null) {
                    node = new TouchNodeImage(body.rect, body.event, body.deep, body.article.findPictureHash(), body.id);
                }
                break;

            // Screenshot sharing carries the link as the panel id, plus the article's tag id and
            // plug-in parameter when present.
            case SHARE_SCREENSHOT_FACEBOOK:
            case SHARE_SCREENSHOT_TWITTER:
            case SHARE_SCREENSHOT_INSTAGRAM:
            case SHARE_SCREENSHOT_GALLERY:
            case SHARE_SCREENSHOT_EMAIL:
            case SHARE_SCREENSHOT:
                node = new TouchNodeShare(body.rect, body.event, body.deep, body.id, body.command);
                ((TouchNodeShare)node).panelId = body.link;
                if(body.article != null) {
                    ((TouchNodeShare)node).tagId = body.article.tagId;
                    ((TouchNodeShare)node).screenshotMsg = body.article.plugInParameter;
                }
                break;

            // The template URL is tried before the epub URL; with neither, no node is made.
            case ARCHIVE_EDITION:
                if(body.article != null) {
                    if(body.article.templateUrl != null) {
                        node = new TouchNodeEdition(body.rect, body.event, body.deep, 1, body.article.templateUrl);
                    } else if(body.article.epubUrl != null) {
                        node = new TouchNodeEpub(body.rect, body.event, body.deep, 1, body.article.epubUrl);
                    }
                }
                break;

            // PayPal passes mode 0, the server 1.
            case PAY_VIA_PAYPAL:
                node = new TouchNodeCheckout(body.rect, body.event, body.deep, 0, body.link);
                break;

            // Same node type as PAY_VIA_PAYPAL with mode 1.
            case PAY_VIA_SERVER:
                node = new TouchNodeCheckout(body.rect, body.event, body.deep, 1, body.link);
                break;

            // Article text is preferred over tagText as the address; with neither, no node is
            // made.
            case INTERNET_LINK_INTERNAL:
            case INTERNET_LINK_EXTERNAL:
                CharSequence text = null;
                if(body.article != null) {
                    if(body.article.text != null) {
                        text = body.article.text;
                    } else {
                        text = body.article.tagText;
                    }
                } else {
                    // Without an article, the id is used as the address.
                    text = body.id;
                }

                if(text != null) {
                    TouchNodeHyperlink pNode = new TouchNodeHyperlink(body.rect, body.event, body.deep, text.toString());
                    pNode.internal = (body.command == Command.INTERNET_LINK_INTERNAL);
                    pNode.linkedPage = body.link;
                    node = pNode;
                }
                break;

            // Search needs an article for its text; it stays internal unless externalBrowser is
            // exactly 1.
            case WEB_SEARCH:
                if(body.article != null) {
                    CharSequence text1;
                    if(body.article.text != null) {
                        text1 = body.article.text;
                    } else {
                        text1 = body.article.tagText;
                    }

                    if(text1 != null) {
                        TouchNodeHyperlink pNode = new TouchNodeHyperlink(body.rect, body.event, body.deep, text1.toString());
                        pNode.isWebSearch = true;
                        pNode.internal = (body.article.externalBrowser != 1);
                        pNode.linkedPage = body.link;
                        node = pNode;
                    }
                }
                break;

            // Client search passes false; the substring variants set the next flag. Collections
            // and the source page come from the article.
            case CLIENT_SEARCH_ASTERISK:
            case CLIENT_SEARCH_SUBSTRING: {
                    node = new TouchNodeSearch(body.rect, body.event, body.deep, false, body.command == Command.CLIENT_SEARCH_SUBSTRING, body.link);
                    if(body.article != null) {
                        ((TouchNodeSearch)node).collections = body.article.collections;
                        ((TouchNodeSearch)node).skipCollections = body.article.skipCollections;
                        ((TouchNodeSearch)node).sourcePageId = body.article.page.id;
                    }
                }
                break;

            // Server search passes true and also takes the plug-in parameter.
            case SERVER_SEARCH_ASTERISK:
            case SERVER_SEARCH_SUBSTRING: {
                    node = new TouchNodeSearch(body.rect, body.event, body.deep, true, body.command == Command.SERVER_SEARCH_SUBSTRING, body.link);
                    if(body.article != null) {
                        ((TouchNodeSearch)node).collections = body.article.collections;
                        ((TouchNodeSearch)node).skipCollections = body.article.skipCollections;
                        ((TouchNodeSearch)node).sourcePageId = body.article.page.id;
                        ((TouchNodeSearch)node).pluginParameter = body.article.plugInParameter;
                    }
                }
                break;

            // Same rule as ARCHIVE_EDITION with mode 2.
            case DOWNLOAD_EDITION:
                if(body.article != null) {
                    if(body.article.templateUrl != null) {
                        node = new TouchNodeEdition(body.rect, body.event, body.deep, 2, body.article.templateUrl);
                    } else if(body.article.epubUrl != null) {
                        node = new TouchNodeEpub(body.rect, body.event, body.deep, 2, body.article.epubUrl);
                    }
                }
                break;

            // Uses the article's tag id, or -1 without an article.
            case DOWNLOAD_MEDIA:
                node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, (body.article != null) ? body.article.tagId : -1);
                break;

            // One node type for the four play commands, told apart by the stored command. A
            // browser article plays its text as the URI.
            case PLAY_BACKGROUND:
            case PLAY_FOREGROUND:
            case PLAY_PAUSE:
            case PLAY_RESUME:
                node = new TouchNodeMediaPlay(body.rect, body.event, body.deep);
                ((TouchNodeMediaPlay)node).articleId = body.id;
                ((TouchNodeMediaPlay)node).command = body.command;
                if(body.article != null) {
                    ((TouchNodeMediaPlay)node).tagId = body.article.tagId;
                    ((TouchNodeMediaPlay)node).isVideo = (body.article.tagType == 2);
                    ((TouchNodeMediaPlay)node).fromDownloads = body.article.page.hasMediaDownloads;
                    if(body.article.isBrowser && body.article.text != null) {
                        ((TouchNodeMediaPlay)node).uri = Uri.parse(body.article.text.toString());
                    }

                    // The plug-in parameter is a start time in seconds: "15" gives 15000 ms, with
                    // 0 passed as the fallback for parseInteger.
                    if(body.article.plugInParameter != null) {
                        ((TouchNodeMediaPlay)node).startPosition = Utils.parseInteger(body.article.plugInParameter, 0) * 1000;
                    }
                }
                break;

            // Plays only the video node another article already gave this one through
            // createVideoNode; if it is not set yet, no node is made.
            case PLAY_VIDEO_FS:
            case PLAY_VIDEO_IN_OBJECT:
                if(body.article != null) {
                    if(body.article.uiNodeVideo != null) {
                        node = new TouchNodePlayVideo(body.rect, body.event, body.deep, body.article.uiNodeVideo);
                    }
                }
                break;

            // Selects within a combo page, using the same node as combo-source pages in
            // resolveTouchNodes.
            case SELECT_IN_COMBO:
                if(body.article != null) {
                    node = new TouchNodeSelectPageComboBox(body.rect, body.event, body.deep, body.article);
                }
                break;

            // Passes the page number as the command argument.
            case SWITCH_BETWEEN_DAY_AND_NIGHT:
                node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.pageNumber);
                break;

            // Passes the link as the command argument.
            case DECREASE_FONT:
            case INCREASE_FONT:
                node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.link);
                break;

            case SELECT_FONT:
                if(body.article != null) {
                    node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article.getFirstCollection());
                }
                break;

            // Favourites need an id, which is passed as the argument.
            case ADD_TO_FAVOURITES:
            case REMOVE_TO_FAVOURITES:
            case TOGGLE_FAVOURITES:
                if(body.id != null) {
                    node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.id);
                }
                break;

            case FILTER_COMBO_BOX:
                if(body.article != null) {
                    node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article.page.id);
                }
                break;

            case REGISTER_USER:
                node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.link);
                break;

            case UPLOAD_FORM:
                node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article);
                break;

            // Text containing "$" gives no plug-in node, and neither does an article with no
            // plug-in found.
            case PLUGIN:
                if(body.article != null && (body.article.text == null || !body.article.text.toString().contains("$"))) {
                    GMPlugIn plugin = body.article.findPlugin();
                    if(plugin != null) {
                        node = new TouchNodePlugin(body.rect, body.event, body.deep, plugin, body.id, body.article.plugInParameter, body.article.link);
                    }
                }
                break;

            // Replaces the linked panel's article; with an article, the panel's current base
            // article is recorded as in resolveTouchNodes.
            case PANEL_REPLACE_ARTICLE:
                node = new TouchNodeReplaceArticle(body.rect, body.event, body.deep, body.link, body.id);
                if(body.article != null) {
                    Panel linkedPanel = body.article.findPanelByLink();
                    if(linkedPanel != null) {
                        ((TouchNodeReplaceArticle)node).panelArticle = linkedPanel.baseArticleId;
                    }
                }
                break;

            // Passes the article's tap animation.
            case SELECT_ANIMATION:
                if(body.article != null) {
                    node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article.animationTap);
                }
                break;

            // Same sku rule as REMOVE_FROM_CART.
            case INCREMENT_QUANTITY:
            case DECREMENT_QUANTITY:
                if(body.article != null && body.article.sku != null) {
                    node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command, body.article.sku);
                }
                break;

            // Any other command gets a generic node with only its command.
            default:
                node = new TouchNodeCommand(body.rect, body.event, body.deep, body.command);
                break;
        }

        // Only nodes built from an article are initialised from it.
        if(node != null && body.article != null) {
            node.initFromArticle(body.article);
        }
        return node;
    }

    /**
     * Entry point for callers that have no article: article-dependent commands return null, and
     * any node made is tagged with the given article id.
     */
    public static TouchNode createCommandTouchNode(Command command, int link, String articleId, int pageNumber, EditionModel model) {
        CommandNodeBody body = new CommandNodeBody(command, link, articleId, pageNumber, model);
        TouchNode node = createCommandTouchNode(body);
        if(node != null) {
            node.articleId = articleId;
        }
        return node;
    }
}
