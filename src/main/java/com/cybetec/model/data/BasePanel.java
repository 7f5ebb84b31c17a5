/*
 * Abstract node of a layout tree whose panels and articles are built from short XML attribute
 * names, holding layout, visibility, picture, sound and analytics settings. The constructor reads
 * all attributes from the parser's current start tag and needs page and page.model set, since
 * article ids and picture mode depend on them. Children sit in items and point back through
 * parent. Most public methods walk this tree recursively, either pushing a value down to
 * descendants or searching depth-first and returning the first match. copyTo, called from each
 * subclass's makeCopy, deep-copies the children and shares mutable helper objects.
 */
package com.cybetec.model.data;

import android.graphics.Color;

import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldCommon;
import com.cybetec.field.FieldManager;
import com.cybetec.model.DynamicFocus;
import com.cybetec.model.ScreenPicture;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BasePanel {

    /**
     * Equals Integer.MAX_VALUE and marks a number with no value set.
     */
    public static final int NO_NUMBER_VALUE = Integer.MAX_VALUE;

    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_BOTTOM = 1;
    public static final int ALIGN_LEFT = 2;
    public static final int ALIGN_RIGHT = 3;
    public static final int ALIGN_ALL = 4;
    public static final int ALIGN_CENTER_VERTICAL = 5;
    public static final int ALIGN_CENTER_HORIZONTAL = 6;
    public static final int ALIGN_CENTER = 7;

    // alignType constants
    public static final int ALIGN_TYPE_NORMAL = 0;
    public static final int ALIGN_TYPE_FLOATING = 1;
    public static final int ALIGN_TYPE_AUTO_HIDE = 2;
    public static final int ALIGN_TYPE_SNAP = 3;

    /**
     * Orientation bits combined in display; the constructor's default of 15 sets all four.
     */
    public static final int DISPLAY_0 = 1;
    public static final int DISPLAY_90 = 2;
    public static final int DISPLAY_180 = 4;
    public static final int DISPLAY_270 = 8;

    public static final int PIC_FIT_WIDTH = 0;
    public static final int PIC_STRETCH = 1;
    public static final int PIC_CROP = 2;
    public static final int PIC_FIT_TOP_LEFT = 3;
    public static final int PIC_FIT_BOTTOM_RIGHT = 4;
    public static final int PIC_TOP_LEFT = 5;
    public static final int PIC_MIDDLE_LEFT = 6;
    public static final int PIC_BOTTOM_LEFT = 7;
    public static final int PIC_TOP_CENTER = 8;
    public static final int PIC_MIDDLE_CENTER = 9;
    public static final int PIC_BOTTOM_CENTER = 10;
    public static final int PIC_TOP_RIGHT = 11;
    public static final int PIC_MIDDLE_RIGHT = 12;
    public static final int PIC_BOTTOM_RIGHT = 13;
    public static final int PIC_FIT_PROPORTIONAL = 14;
    public static final int PIC_RESPONSIVE = 15;

    public static final int SHOW_ALWAYS = 0;
    public static final int SHOW_ONLY_IF_SECURED = 4;
    public static final int SHOW_EVEN_IF_SECURED = 3;
    public static final int SHOW_IF_HAS_MORE_ARTICLES = 6;
    public static final int SHOW_IF_IN_CART = 7;

    /**
     * Bit flags stored in visible above its low plain values; a visible greater than
     * SHOW_IF_IN_CART is treated as flag-based by setVisibilityToChilds.
     */
    public static final int CART_EMPTY = 0x0100; // 256
    public static final int SEARCH_EMPTY = 0x0200; // 512
    public static final int FAVOURITES_EMPTY = 0x0400; // 1024
    public static final int VISIBLE_LOGGED_IN_FB = 0x0800;
    public static final int ONE_PAGE_EXISTS = 0x1000;
    public static final int DOWNLOADS_EMPTY = 0x2000;
    public static final int CONNECTION_IS_OFFLINE = 0x4000;
    public static final int HIDE_IOS = 0x0040;
    public static final int HIDE_ANDROID = 0x0080;
    public static final int AD_IS_AVAILABLE = 0x8000;

    public static final int VISIBLE_FIRST_PAGE = 0x01;
    public static final int VISIBLE_MIDDLE_PAGE = 0x02;
    public static final int VISIBLE_LAST_PAGE = 0x04;
    public static final int VISIBLE_DOWNLOAD_IN_PROGRESS = 0x08;
    public static final int VISIBLE_NEW_EDITION_EXISTS = 0x10;
    public static final int VISIBLE_LOGGED_IN_PORTAL = 0x20;

    public static final int HIDE_IF_NO_DATA = 0x01;
    public static final int HIDE_IF_DATA_PRESENT = 0x02;
    public static final int HIDE_IF_HAS_MORE_ARTICLES = 0x05;
    public static final int HIDE_IF_IN_CART = 0x08;

    public static final int RESIZE_TYPE_FIXED = 0;
    public static final int RESIZE_TYPE_DATA = 1;
    public static final int RESIZE_TYPE_PARENT = 2;
    public static final int RESIZE_TYPE_PROPORTIONALLY = 3;
    public static final int RESIZE_TYPE_MAX = 4;

    public int align;
    public int alignType;
    public int display;
    /**
     * Holds a percentage when widthType is 1 (from the LP attribute), otherwise the parsed LW
     * dimension.
     */
    public int width;
    public int widthType;
    public int height;
    /**
     * Starts at -1; the constructor never reads it from XML, and copyTo carries it over.
     */
    public int maxHeight = -1;
    public Offsets margin;
    public Offsets padding;

    public int resizeType;

    public int contentType;

    public int visible;
    public boolean regularVisibility;
    public int hideNoData;
    public int visibleIfOnPage;
    public int inspectionTag;
    public FieldCommon inspectionField;

    public int panelType;
    public int scrollType;
    public int pagingStyle;
    public int duplicateLimit;

    public int backgroundColor;
    public int borderColor;
    public int borderWidth;

    public Picture picture;
    public int pictureMode;
    public float pictureScale;
    public int roundCorners;

    public int link;

    public boolean forgetCollection;

    public boolean sticky;

    public String baseCollection;

    public BasePanel parent;
    public ArrayList<BasePanel> items = new ArrayList<BasePanel>();
    /**
     * copyTo sets it to the number of children copied.
     */
    public int itemsCount;
    public Page page;

    public AnalyticsInfo analyticsView;
    public AnalyticsInfo analyticsClick;

    public String soundTap;
    public String soundLeft;
    public String soundRight;
    public String soundUp;
    public String soundDown;

    public String animationTap;

    public int dataHeight;
    public String sku;
    public ScreenPicture screenPicture;

    /**
     * Computed layout size and position; they start at zero, copyTo carries them over, and
     * getProportionallyHeight uses realWidth.
     */
    public int realWidth = 0;
    public int realHeight = 0;
    public int realLeft = 0;
    public int realTop = 0;

    protected static final String TAG_PANEL = "P";
    protected static final String TAG_ARTICLE = "A";

    protected static final String ATT_ID = "ID";
    protected static final String ATT_WIDTH = "LW";
    protected static final String ATT_HEIGHT = "LH";
    protected static final String ATT_BACKGROUND_ALPHA = "BA";
    protected static final String ATT_BORDER_COLOR = "OC";
    protected static final String ATT_BORDERS_ALPHA = "OA";
    protected static final String ATT_BORDER_WIDTH = "OW";
    protected static final String ATT_RESIZE_TYPE = "TR";

    protected BasePanel() {
    }

    protected BasePanel(XmlPullParser parser, BasePanel parent, Page page)
            throws XmlPullParserException, IOException {
        // parent and page are set first because forgetCollection inheritance, parseArticleId and
        // the picture-mode rule below read them.
        this.parent = parent;
        this.page = page;

        align = Utils.parseInteger(parser, "LA", 0);
        alignType = Utils.parseInteger(parser, "LT", 0);
        // Without LD every orientation bit is set, giving 15.
        display = Utils.parseInteger(parser, "LD", (DISPLAY_0 | DISPLAY_90 | DISPLAY_180
                | DISPLAY_270));

        // A positive LP overrides LW and LY: LP=50 gives width 50 and widthType 1, so width is
        // then a percentage rather than a dimension.
        int percen = Utils.parseInteger(parser, "LP", 0);
        if (percen > 0) {
            width = percen;
            widthType = 1;
        } else {
            width = Utils.parseDimension(parser, "LW");
            widthType = Utils.parseInteger(parser, "LY", 0);
        }

        height = Utils.parseDimension(parser, "LH");
        margin = new Offsets(Utils.parseString(parser, "LM", null));
        padding = new Offsets(Utils.parseString(parser, "LI", null));

        panelType = Utils.parseInteger(parser, "TP", 0);
        scrollType = Utils.parseInteger(parser, "TS", 0);
        pagingStyle = Utils.parseInteger(parser, "TG", 0);
        // A non-standard panel that scrolls continuously with paging style 1 is switched to paging
        // style 3; standard panels keep the parsed value.
        if (panelType != Panel.PT_STANDART && scrollType == Panel.ST_CONT && pagingStyle == 1) {
            pagingStyle = 3;
        }
        duplicateLimit = Utils.parseInteger(parser, "TL", 0);
        link = Utils.parseInteger(parser, "DL", -1);
        contentType = Utils.parseInteger(parser, "LC", -1);

        // Defaults: visible 7 when LV is absent, regularVisibility true unless LF is non-zero, and
        // hideNoData 1, which equals HIDE_IF_NO_DATA.
        visible = Utils.parseInteger(parser, "LV", 7);
        regularVisibility = Utils.parseInteger(parser, "LF", 0) == 0;

        hideNoData = Utils.parseInteger(parser, "DH", 1);
        visibleIfOnPage = Utils.parseInteger(parser, "LG", -1);

        // DI is either a number stored in inspectionTag or a field name; inspectionTag stays -1 in
        // the second case and when DI is absent.
        String value = Utils.parseString(parser, "DI", null);
        inspectionTag = -1;
        if (value != null) {
            try {
                inspectionTag = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
                // a non-numeric value is treated as the name of an inspection field
                String fieldName = "$" + value + "$";
                // DI=Price is looked up as $Price$; the field is kept only if the manager returns
                // a FieldCommon, otherwise inspectionField stays null.
                FieldBase field = FieldManager.getInstance().getField(fieldName);
                if (field != null && (field instanceof FieldCommon)) {
                    inspectionField = (FieldCommon) field;
                }
            }
        }

        // panels and articles have pictures
        picture = Picture.create(Utils.parseString(parser, "BP", null));
        pictureMode = Utils.parseInteger(parser, "BM", 1);
        // For phase-one models a picture mode of 0 is replaced by 9, the value of
        // PIC_MIDDLE_CENTER; the default when BM is absent is 1, PIC_STRETCH.
        if (pictureMode == 0 && page.model.isPhaseOne()) {
            pictureMode = 9;
        }

        pictureScale = Utils.parseFloat(parser, "BS", 1.0f);

        roundCorners = Utils.parseDimension(parser, "BR");

        int bkColor = Utils.parseColor(parser, "BC", 0xFFFFFFFF);
        // Alpha defaults to 0, so without BA the background is fully transparent whatever colour
        // BC holds.
        int trAlpha = Utils.parseInteger(parser, "BA", 0);

        backgroundColor = Color.argb(trAlpha, Color.blue(bkColor),
                Color.green(bkColor), Color.red(bkColor));

        // Once any ancestor forgets its collection every descendant does too, regardless of its
        // own DO value; this relies on the parent's fields being set before the child is built.
        forgetCollection = parent != null && parent.forgetCollection;
        if (!forgetCollection) {
            forgetCollection = Utils.parseInteger(parser, "DO", 0) == 1;
        }

        // TT=sticky
        sticky = Utils.parseInteger(parser, "TT", 0) > 0;

        // user analytics
        value = Utils.parseString(parser, "AV", null);
        // Views and clicks each get their own parsed token, only when the attribute is present.
        if (value != null) {
            analyticsView = new AnalyticsInfo(value);
        }
        value = Utils.parseString(parser, "AC", null);
        if (value != null) {
            analyticsClick = new AnalyticsInfo(value);
        }

        // Sound attributes hold base ids that are mapped to article ids through the page's model
        // when a mapping exists.
        soundTap = parseArticleId(parser, "ST");
        soundLeft = parseArticleId(parser, "SL");
        soundRight = parseArticleId(parser, "SR");
        soundUp = parseArticleId(parser, "SU");
        soundDown = parseArticleId(parser, "SD");

        // Defaults to "Scroll" when NA is absent.
        animationTap = Utils.parseString(parser, "NA", "Scroll");
    }

    /**
     * Copies every layout and behaviour field, but baseCollection, sku, dataHeight and
     * screenPicture are not transferred here.
     */
    protected void copyTo(BasePanel newPanel) {
        newPanel.parent = this.parent;
        newPanel.page = this.page;
        newPanel.align = this.align;
        newPanel.alignType = this.alignType;
        newPanel.display = this.display;
        newPanel.width = this.width;
        newPanel.widthType = this.widthType;
        newPanel.height = this.height;
        newPanel.maxHeight = this.maxHeight;
        newPanel.resizeType = this.resizeType;
        newPanel.margin = this.margin; // no copy
        newPanel.padding = this.padding; // no copy
        newPanel.panelType = this.panelType;
        newPanel.scrollType = this.scrollType;
        newPanel.pagingStyle = this.pagingStyle;
        newPanel.duplicateLimit = this.duplicateLimit;
        newPanel.link = this.link;
        newPanel.inspectionTag = this.inspectionTag;
        newPanel.inspectionField = this.inspectionField;
        newPanel.contentType = this.contentType;
        newPanel.visible = this.visible;
        newPanel.visibleIfOnPage = this.visibleIfOnPage;
        newPanel.regularVisibility = this.regularVisibility;
        newPanel.hideNoData = this.hideNoData;
        newPanel.picture = this.picture; // no copy
        newPanel.pictureMode = this.pictureMode;
        newPanel.pictureScale = this.pictureScale;
        newPanel.roundCorners = this.roundCorners;
        newPanel.backgroundColor = this.backgroundColor;
        newPanel.borderColor = this.borderColor;
        newPanel.borderWidth = this.borderWidth;
        newPanel.forgetCollection = this.forgetCollection;
        newPanel.sticky = this.sticky;
        newPanel.analyticsView = this.analyticsView; // no copy
        newPanel.analyticsClick = this.analyticsClick; // no copy
        newPanel.soundTap = this.soundTap;
        newPanel.soundLeft = this.soundLeft;
        newPanel.soundRight = this.soundRight;
        newPanel.soundUp = this.soundUp;
        newPanel.soundDown = this.soundDown;
        newPanel.animationTap = this.animationTap;

        // Children are copied through their own makeCopy and re-parented, so each copied child's
        // parent is the copy; itemsCount becomes the actual number of children, not the source's
        // itemsCount.
        for (BasePanel item : items) {
            BasePanel newItem = item.makeCopy();
            newItem.parent = newPanel;
            newPanel.items.add(newItem);
        }
        newPanel.itemsCount = items.size();

        newPanel.realWidth = this.realWidth;
        newPanel.realHeight = this.realHeight;
        newPanel.realLeft = this.realLeft;
        newPanel.realTop = this.realTop;
    }

    abstract public String getId();

    /**
     * Returns the mapped article id, or the raw attribute value when the model has no mapping, or
     * null when the attribute is absent.
     */
    protected String parseArticleId(XmlPullParser parser, String tag) {
        String link = Utils.parseString(parser, tag, null);
        if (link != null) {
            String id = page.model.getArticleIdByBaseId(link);
            if (id != null) {
                link = id;
            }
        }
        return link;
    }

    /**
     * Checks this node and then each ancestor in turn, returning the nearest Panel with the id, or
     * null at the root.
     */
    public Panel findPanelUp(int id) {
        if (this instanceof Panel && ((Panel) this).id == id) {
            return (Panel) this;
        }
        if (parent != null) {
            return parent.findPanelUp(id);
        } else {
            return null;
        }
    }

    /**
     * At each level checks the node itself, then searches every sibling subtree depth-first, then
     * repeats one level up; the subtree below the starting node is never searched.
     */
    public Panel findPanelUpWidely(int id) {
        // tries to find panel in given object's siblings
        if (this instanceof Panel && ((Panel) this).id == id) {
            return (Panel) this;
        }
        if (parent != null) {
            for (BasePanel item : parent.items) {
                if (item != this) {
                    // look for a panel inside of a sibling parent
                    Panel panel = item.findPanelDown(id);
                    if (panel != null) {
                        return panel;
                    }
                }
            }
            // if not found, go up
            return parent.findPanelUpWidely(id);
        } else {
            return null;
        }
    }

    /**
     * Pre-order depth-first search: this node, then each child subtree in order, so the first
     * match in document order wins.
     */
    public Panel findPanelDown(int id) {
        if (this instanceof Panel && ((Panel) this).id == id) {
            return (Panel) this;
        }
        for (BasePanel item : items) {
            Panel found = item.findPanelDown(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Articles with dataType 3 or 10 stop the walk, so their whole subtree is left unvisited;
     * other articles take headers only if they have none, and their children are still visited.
     */
    protected void setCollections(List<String> headers) {
        if (this instanceof Article) {
            Article self = (Article) this;
            if (self.dataType == 3
                    || self.dataType == 10) {
                return;
            }
            if (self.collections.size() == 0) {
                self.collections.addAll(headers);
            }
        }
        for (BasePanel item : items) {
            item.setCollections(headers);
        }
    }

    /**
     * An article with dataType 3 keeps its own baseCollection and blocks the value from reaching
     * its descendants.
     */
    public void setBaseCollection(String baseCollection) {
        if (this instanceof Article) {
            Article article = (Article) this;
            if (article.dataType == 3) {
                return;
            }
        }
        this.baseCollection = baseCollection;
        for (BasePanel child : items) {
            child.setBaseCollection(baseCollection);
        }
    }

    public void clearCollections() {
        if (this instanceof Article) {
            Article self = (Article) this;
            self.collections.clear();
        }
        for (BasePanel item : items) {
            item.clearCollections();
        }
    }

    /**
     * Replaces page on this node and every node below it.
     */
    public void updatePage(Page page) {
        this.page = page;
        for (BasePanel item : items) {
            item.updatePage(page);
        }
    }

    /**
     * Only Article children receive the sku recursively, so articles nested inside a child Panel
     * keep their previous sku.
     */
    public void setSku(String sku) {
        this.sku = sku;
        for (BasePanel item : items) {
            if (item instanceof Article) {
                item.setSku(sku);
            }
        }
    }


    public void setUrl(String urls) {
        if (this instanceof Article) {
            Article self = (Article) this;
            // An article with tagType 4, or with tagType 2 and the PLAY_FOREGROUND command, gets
            // the urls string as its text and is marked as a browser article; the walk continues
            // below every node.
            boolean isAnchor = self.tagType == 2
                    && self.command == Command.PLAY_FOREGROUND;
            if (self.tagType == 4 || isAnchor) {
                self.text = urls;
                self.isBrowser = true;
            }
        }
        for (BasePanel item : items) {
            item.setUrl(urls);
        }

    }

    /**
     * Sets the static Focus to all elements of total hierarchy
     *
     */
    public void updateStaticFocus(boolean focus) {
        if (this instanceof Article) {
            Article article = (Article) this;
            article.inStaticFocus = focus;
        }
        for (BasePanel item : items) {
            item.updateStaticFocus(focus);
        }
    }

    /**
     * Sets the dynamic focus to all elements of total hierarchy
     *
     * @param focus focus panel
     */
    public void updateDynamicFocus(DynamicFocus focus) {
        if (this instanceof Article) {
            Article article = (Article) this;
            article.inDynamicFocus = focus;
        }
        for (BasePanel item : items) {
            item.updateDynamicFocus(focus);
        }
    }

    /**
     * Walks up from the parent to the first Panel ancestor; a Panel ancestor must exist because
     * the loop dereferences parent without a null check.
     */
    public Panel getSiblingPanel() {
        BasePanel parent = this.parent;
        while (!(parent instanceof Panel)) {
            parent = parent.parent;
        }
        return (Panel) parent;
    }

    /**
     * ALIGN_CENTER counts as both vertical and horizontal.
     */
    public boolean isVertical() {
        return align == ALIGN_TOP || align == ALIGN_BOTTOM
                || align == ALIGN_CENTER_VERTICAL || align == ALIGN_CENTER;
    }

    public boolean isHorizontal() {
        return align == ALIGN_LEFT || align == ALIGN_RIGHT
                || align == ALIGN_CENTER_HORIZONTAL || align == ALIGN_CENTER;
    }

    /**
     * True for the three centre alignments (values 5 to 7) or a floating or auto-hide align type;
     * ALIGN_ALL is not floating.
     */
    public boolean isFloating() {
        return align >= ALIGN_CENTER_VERTICAL || alignType == ALIGN_TYPE_FLOATING
                || alignType == ALIGN_TYPE_AUTO_HIDE;
    }

    /**
     * Sets the same visibility parameters to all subarticles
     */
    public void setVisibilityToChilds() {
        // Only flag-based visibility (above SHOW_IF_IN_CART) is pushed down; plain values such as
        // 0 or 4 leave children untouched.
        if (visible > SHOW_IF_IN_CART) {
            setVisibilityToChilds(visible);
        }
    }

    private void setVisibilityToChilds(int visible) {
        for (BasePanel child : items) {
            // Skips a child that has flag visibility of its own, leaving it untouched while
            // later siblings are still processed.
            if (child.visible > SHOW_IF_IN_CART) {
                continue;
            }
            // The parent's bits are ORed in, so a child with visible 3 under a parent with
            // CART_EMPTY gets 259, and the parent's regularVisibility replaces the child's.
            child.visible |= visible;
            child.regularVisibility = regularVisibility;
            child.setVisibilityToChilds(visible);
        }
    }

    /**
     * Depth-first search of this node and its subtree for any article whose tagId is 13.
     */
    public boolean hasCreditArticle() {
        if (this instanceof Article) {
            Article article = (Article) this;
            if (article.tagId == 13) {
                return true;
            }
        }
        for (BasePanel item : items) {
            if (item.hasCreditArticle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the singleUserField of the nearest article among this node and its ancestors that
     * has one, or null at the root.
     */
    public FieldBase getUserField() {
        if (this instanceof Article) {
            if (((Article) this).singleUserField != null) {
                return ((Article) this).singleUserField;
            }
        }
        return parent != null ? parent.getUserField() : null;
    }

    /**
     * Finds the first Panel in pre-order with a non-zero pagingStyle.
     */
    public Panel findDupPanel() {
        if (this instanceof Panel && ((Panel) this).pagingStyle != 0) {
            return (Panel) this;
        }
        for (BasePanel child : items) {
            Panel dup = child.findDupPanel();
            if (dup != null) {
                return dup;
            }
        }
        return null;
    }

    /**
     * Pre-order search comparing command by reference, returning the first matching article or
     * null.
     */
    public Article findCommandArticle(Command command) {
        if (this instanceof Article && ((Article) this).command == command) {
            return (Article) this;
        }
        for (BasePanel child : items) {
            Article res = child.findCommandArticle(command);
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    /**
     * Returns this article's plugin, or falls back to the nearest ancestor article with a non-null
     * one; panels only pass the search upward.
     */
    public GMPlugIn findPlugin() {
        GMPlugIn ret = null;
        if (this instanceof Article) {
            ret = ((Article) this).plugIn;
        }
        if (ret == null) {
            ret = parent != null ? parent.findPlugin() : null;
        }
        return ret;
    }

    public abstract BasePanel makeCopy();

    /**
     * Scales height by the ratio of laid-out to declared width: height 100, width 200, realWidth
     * 300 gives 150. The division is in float, so width 0 with a positive realWidth gives
     * Infinity, which the int cast turns into Integer.MAX_VALUE.
     */
    public int getProportionallyHeight() {
        return (int) (this.height * ((float) this.realWidth / this.width));
    }

    public void setZoom(float factor) {
        // Compound assignment casts back to int and truncates: width 101 at factor 1.5 becomes
        // 151. Margins, padding and every descendant are scaled the same way.
        this.width *= factor;
        this.height *= factor;
        this.margin.setZoom(factor);
        this.padding.setZoom(factor);
        for (BasePanel child : items) {
            child.setZoom(factor);
        }
    }

    /**
     * Searches strict ancestors only, returning the id of the nearest article with a positive
     * dataType, or null.
     */
    public String findParentDataArticleId() {
        if (parent != null) {
            if (parent instanceof Article && ((Article) parent).dataType > 0) {
                return ((Article) parent).id;
            } else {
                return parent.findParentDataArticleId();
            }
        }
        return null;
    }

    /**
     * Pre-order search for the first article whose articleType is 5.
     */
    public Article findCommercialArticle() {
        if (this instanceof Article && ((Article) this).articleType == 5) {
            return (Article) this;
        }
        for (BasePanel child : items) {
            Article res = child.findCommercialArticle();
            if (res != null) {
                return res;
            }
        }

        return null;
    }

    public boolean isVerticalPanel() {
        return panelType == Panel.PT_VERT || panelType == Panel.PT_FLIP_VERT;
    }

    public boolean isHorizontalPanel() {
        return panelType == Panel.PT_HOR;
    }

    public boolean isPageContainer() {
        return scrollType == Panel.ST_PAGE || scrollType == Panel.ST_FIXPAGE
                || scrollType == Panel.ST_CONTPAGE
                || scrollType == Panel.ST_CYCLPAGE
                || scrollType == Panel.ST_CENTERPAGE
                || scrollType == Panel.ST_SLIDEPAGE;
    }

    public boolean isCarousel() {
        return scrollType == Panel.ST_CAROUSEL
                || scrollType == Panel.ST_CYCLCAROUSEL
                || scrollType == Panel.ST_DISCO
                || scrollType == Panel.ST_CENTERFOCUS;
    }

    /**
     * A subset of the page-container scroll types that leaves out the cyclic and centre paging
     * ones.
     */
    public boolean isSmartPagePanel() {
        return scrollType == Panel.ST_PAGE || scrollType == Panel.ST_FIXPAGE
                || scrollType == Panel.ST_CONTPAGE
                || scrollType == Panel.ST_SLIDEPAGE;
    }

    public boolean isCyclicPagePanel() {
        return scrollType == Panel.ST_CYCLPAGE
                || scrollType == Panel.ST_CENTERPAGE;
    }

    public boolean isContPagePanel() {
        return scrollType == Panel.ST_CONTPAGE;
    }

    public static class Offsets {
        public int left;
        public int top;
        public int right;
        public int bottom;

        /**
         * Parses "left;top;right;bottom" dimensions after trimming; a null value or any count of
         * parts other than four leaves all offsets at zero.
         */
        public Offsets(String value) {
            if (value != null) {
                value = value.trim();
                String[] items = value.split(";");
                if (items.length == 4) {
                    left = Utils.parseDimension(items[0]);
                    top = Utils.parseDimension(items[1]);
                    right = Utils.parseDimension(items[2]);
                    bottom = Utils.parseDimension(items[3]);
                }
            }
        }

        /**
         * Each side is scaled and truncated to int, as in BasePanel.setZoom.
         */
        public void setZoom(float zoom) {
            left *= zoom;
            top *= zoom;
            right *= zoom;
            bottom *= zoom;
        }

        /**
         * Sum of the left and right insets; vertical gives top plus bottom.
         */
        public int horizontal() {
            return left + right;
        }

        public int vertical() {
            return top + bottom;
        }
    }
}
