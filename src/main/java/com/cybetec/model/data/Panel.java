/*
 * Reads one "P" XML element into a panel node and recursively builds its child panels and
 * articles, and also builds a standalone vertical container around a single article. createFromXml
 * is the entry point: the private XML constructor reads the element's own attributes through
 * Utils, then the loop reads nested "P" or other elements as children until the matching end tag.
 * After the loop it calls setVisibilityToChilds and then sets itemsCount, so both see the final
 * item list. makeCopy duplicates a parsed panel, and the query methods derive play time, zoom and
 * the owning article from scrollType and the parent chain.
 */
package com.cybetec.model.data;

import android.graphics.Color;

import com.cybetec.util.Utils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Panel extends BasePanel {
	
	/**
	 * Panel type codes: the XML TR attribute is stored into resizeType with these values, and
	 * panelType is checked against PT_FLIP_VERT when children are attached.
	 */
	public static final int PT_STANDART = 0;
	public static final int PT_HOR = 1;
	public static final int PT_VERT = 2;
    public static final int PT_FLIP_VERT = 3;
    public static final int PT_MAP = 4;
    public static final int PT_FRAME = 5;
    
    public static final int PS_FIXED = 0;
    public static final int PS_DUPLICATE = 1;
    public static final int PS_FITS = 2;
    public static final int PS_DYNAMIC = 3;
	
	/**
	 * Scroll type codes compared against scrollType; the paging codes decide whether playTime
	 * applies and ST_ZOOMPANEL enables getZoom.
	 */
	public static final int ST_CONT = 0;
	public static final int ST_PAGE = 1;
	public static final int ST_FIXPAGE = 2;
	public static final int ST_CONTPAGE = 3;
	public static final int ST_CAROUSEL = 4;
	public static final int ST_CYCLCAROUSEL = 5;
	public static final int ST_DISCO = 6;
	public static final int ST_CYCLPAGE = 7;
	public static final int ST_CENTERPAGE = 8;
	public static final int ST_ZOOMPANEL = 9;
	public static final int ST_SLIDEPAGE = 10;
	public static final int ST_CENTERFOCUS = 11;
	
	public static final int SCROLLBAR_HIDE = 1;
	public static final int SCROLLBAR_AUTO_HIDE = 2;
	public static final int SCROLLBAR_SHOW_ALWAYS = 3;
	
	public static final int ZOOM_TOP_LEFT = 0;
	public static final int ZOOM_TOP_CENTER = 1;
	public static final int ZOOM_TOP_RIGHT = 2;
	public static final int ZOOM_MIDDLE_LEFT = 3;
	public static final int ZOOM_MIDDLE_CENTER = 4;
	public static final int ZOOM_MIDDLE_RIGHT = 5;
	public static final int ZOOM_BOTTOM_LEFT = 6;
	public static final int ZOOM_BOTTOM_CENTER = 7;
	public static final int ZOOM_BOTTOM_RIGHT = 8;
	
	public String externalCollection;
	public int startScroll;
    public int numberOfPanel;
    public int overWidth;
    public int overHeight;
	public int id;
	public boolean preloadPages;

	public int playTime;
	public int minZoom;
	public int maxZoom;
	public int defaultZoom;
	public int zoomedAlignment;
	public AnalyticsInfo analyticsScroll;
	public AnalyticsInfo analyticsToEnd;
	public boolean scrollToFocused;
	public int scrollbarMode;
	public int[] tickerScroll;
	public boolean isDynamicShowHidePanel;
	public int panelPageNumber = 1;
	public String baseArticleId;
	
	private Panel() {
	}
	
	protected Panel(XmlPullParser xpp, BasePanel p, Page page) throws XmlPullParserException, IOException {
		super(xpp, p, page);
		
		// -1 marks a panel without an ID; such a panel is never registered as hidden and getId
		// returns "-1".
		id = Utils.parseInteger(xpp, "ID", -1);
		// A panel that is invisible from the start and has an ID is recorded in the model's
		// hidden-panel registry.
		if (visible == 0 && id != -1) {
			page.model.hiddenPanels.hide(id, null, null);
		}
		
		resizeType = Utils.parseInteger(xpp, "TR", 1);
		// Map panels are handled as horizontal panels whose maxHeight is capped at their parsed
		// height.
		if (resizeType == PT_MAP) {
			resizeType = PT_HOR;
			maxHeight = height;
		}
		// An absent TO attribute or a value of 0 turns page preloading on; any other value turns
		// it off.
		preloadPages = Utils.parseInteger(xpp, "TO", 0) == 0;

		playTime = Utils.parseInteger(xpp, "TY", 0);

		int color = Utils.parseColor(xpp, "OC", Color.BLACK);
		int alpha = Utils.parseInteger(xpp, "OA", 0);

		// Color.argb takes red, green, blue in that order, so the parsed blue channel lands in the
		// red slot and red in the blue slot, with OA as the alpha.
		borderColor = Color.argb(alpha, Color.blue(color),Color.green(color) ,Color.red(color));

		borderWidth = Utils.parseDimension(xpp, "OW",1);

		// All three zoom values default to 100, meaning no zoom; see getZoom for when they take
		// effect.
		minZoom = Utils.parseInteger(xpp, "TW", 100);
		maxZoom = Utils.parseInteger(xpp, "TZ", 100);
		defaultZoom = Utils.parseInteger(xpp, "TK", 100);
		zoomedAlignment = Utils.parseInteger(xpp, "TQ", ZOOM_MIDDLE_CENTER);


		String as = Utils.parseString(xpp, "AS", null);
		if (as != null) {
			analyticsScroll = new AnalyticsInfo(as);
		}
		as = Utils.parseString(xpp, "AE", null);
		if (as != null) {
			analyticsToEnd = new AnalyticsInfo(as);
		}

		// An absent TF attribute or any value up to 1 enables scrolling to the focused item; 2 or
		// more disables it.
		scrollToFocused = Utils.parseInteger(xpp, "TF", 0) <= 1;
		scrollbarMode = Utils.parseInteger(xpp, "TH", 0);
		// 0 means no TH attribute was given: carousels and centre or slide paging hide the
		// scrollbar, all other scroll types auto-hide it.
		if (scrollbarMode == 0) {
			if (isCarousel() || scrollType == ST_CENTERPAGE || scrollType == ST_SLIDEPAGE) {
				scrollbarMode = SCROLLBAR_HIDE;
			}else {
				scrollbarMode = SCROLLBAR_AUTO_HIDE;
			}
		}

		// DY holds a semicolon-separated list of integers.
		tickerScroll = Utils.parseIntegerArray(xpp, "DY", ";");
	}
	
	@Override
	public BasePanel makeCopy() {
		// copyTo fills the fields held by the base class; the fields below are specific to this
		// class.
		Panel p = new Panel();
		copyTo(p);
		p.id = id;
		p.preloadPages = preloadPages;
		p.playTime = playTime;
		p.minZoom = minZoom;
		p.maxZoom = maxZoom;
		p.defaultZoom = defaultZoom;
		p.zoomedAlignment = zoomedAlignment;
		// The analytics objects and the tickerScroll array are shared by reference between the
		// original and the copy.
		p.analyticsScroll = analyticsScroll;
		p.analyticsToEnd = analyticsToEnd;
		p.scrollToFocused = scrollToFocused;
		p.scrollbarMode = scrollbarMode;
		p.tickerScroll = tickerScroll;

        p.overHeight = overHeight;
        p.overWidth = overWidth;

        p.startScroll = startScroll;
        p.panelPageNumber = panelPageNumber;
		
		return p;
	}
	
	@Override
	public String getId() {
		return String.valueOf(id);
	}
	
	public boolean isScrollContainer() {
		return scrollType == ST_CONT;
	}
	
	/**
	 * Only paging scroll types use playTime; for example, a panel with ST_CAROUSEL or ST_CONT
	 * returns 0 whatever TY held.
	 */
	public int getPagePanelPlayTime() {
		return (scrollType == ST_FIXPAGE || scrollType == ST_PAGE || scrollType == ST_CENTERPAGE || scrollType == ST_CYCLPAGE || scrollType == ST_SLIDEPAGE) ? playTime : 0;
	}

	/**
	 * Walks up the parent chain and returns the id of the nearest Article ancestor, or
	 * defaultArticleId when no ancestor is an Article.
	 */
	public String getParentArticleId(String defaultArticleId) {
		BasePanel p = parent;
		String s = null;
		while (p != null) {
			if (p instanceof Article) {
				s = ((Article)p).id;
				break;
			}else {
				p = p.parent;
			}
		}
		return s == null ? defaultArticleId : s;
	}
	
	/**
	 * Zoom applies only to a zoom panel whose min and max match and exceed 100: min 150 and max
	 * 150 gives 150, min 100 and max 200 gives 100.
	 */
	public int getZoom() {
		return scrollType == ST_ZOOMPANEL && minZoom == maxZoom && minZoom > 100 ?  minZoom : 100;
	}

	/**
	 * When the parser is not on a "P" start tag, an empty panel is returned and the parser is not
	 * moved; otherwise the parser is left on this element's own "P" end tag.
	 */
	public static Panel createFromXml(XmlPullParser xpp, BasePanel p, Page page) throws XmlPullParserException, IOException {
		Panel panel = new Panel();
		
		int e = xpp.getEventType();
		if (e == XmlPullParser.START_TAG && "P".equals(xpp.getName()) ) {
			panel = new Panel(xpp, p, page);
			
			e = xpp.nextTag();
			// A nested "P" end tag is consumed by the recursive call, so only this element's own
			// end tag stops the loop.
			while (e != XmlPullParser.END_TAG || !"P".equals(xpp.getName())) {
				if (e == XmlPullParser.START_TAG) {
					BasePanel ch;
					if ("P".equals(xpp.getName())) {
						ch = Panel.createFromXml(xpp, panel, page);
					}else {
						ch = Article.createFromXml(xpp, panel, page);
					}
					// Children that have no alignment default to alignment 1.
					if (panel.panelType == PT_FLIP_VERT && ch.align == 0)
						ch.align = 1;
					// Children get the zoom as a factor; for example, a panel zoom of 150 sets
					// 1.5f on each child.
					if(panel.getZoom() > 100)
						ch.setZoom(((float)panel.getZoom())/100);
					panel.items.add(ch);
				}
				e = xpp.nextTag();
			}
			
			// Runs after all children are added so visibility reaches every child.
			panel.setVisibilityToChilds();
			panel.itemsCount = panel.items.size();
		}
		
		return panel;
	}

    /**
     * Builds a vertical, continuously scrolling container that holds only the given article, as
     * wide as the article and with height 0, and fills by hand the fields the XML constructor
     * would otherwise parse.
     */
    public static Panel createMainComboboxPanel(Article article, Page page) {
        Panel panel = new Panel();
        panel.page = page;
        panel.panelType = PT_VERT;
        panel.scrollType = ST_CONT;
        panel.pagingStyle = PS_DYNAMIC;
        panel.align = 4;
        panel.alignType = 0;
        panel.display = 15;
        panel.width = article.width;
        panel.height = 0;
        panel.link = -1;
        panel.margin = new Offsets(null);
        panel.padding = new Offsets(null);
        panel.resizeType = PT_HOR;
        panel.backgroundColor = 0;
        panel.borderColor = 0;
        panel.borderWidth = 1;
        panel.visible = 7;
        panel.hideNoData = 0;
        panel.inspectionTag = -1;
        panel.regularVisibility = true;
        panel.contentType = -1;
        panel.items.add(article);
        panel.setVisibilityToChilds();
        panel.itemsCount = panel.items.size();
        return panel;
    }
}
