/*
 * Holds the display, layout, animation and navigation settings of one page of an edition model,
 * along with its root panel tree. Pages come from three places: createFromXml reads a Page XML
 * element, createComboboxPage builds a dialog page around an article, and makeCopy clones an
 * existing page. Many attributes absent from the XML fall back to edition-wide values read from
 * the EditionModel passed in. Some settings are resolved only when read: the paging animation
 * consults user preferences, and the animation speed consults a global environment override.
 * Panels reach back to their page through the panel tree, so a copy must re-point its panels at
 * the new page.
 */
package com.cybetec.model.data;

import android.content.res.Configuration;
import android.graphics.Color;

import com.cybetec.Preferences;
import com.cybetec.model.ScreenPicture;
import com.cybetec.ui.Environment;
import com.cybetec.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instances come only from the static factories and makeCopy, because the constructor is private;
 * fields not set by a factory keep Java defaults of 0, false or null.
 */
public final class Page {
	public static final int TYPE_STANDARD=0;
	public static final int TYPE_FLOATING = 1;
	public static final int TYPE_DIALOG = 2;
	
	/**
	 * The four pop types form the contiguous range 3..6, which isPopPage tests with a simple range
	 * check.
	 */
	public static final int TYPE_POP_TOP = 3;
	public static final int TYPE_POP_BOTTOM = 4;
	public static final int TYPE_POP_LEFT = 5;
	public static final int TYPE_POP_RIGHT = 6;
	/**
	 * createFromXml relies on this ordering: its test type<=TYPE_FLOATING covers the standard and
	 * floating types.
	 */
	public static final int TYPE_FRAME = 7;
	
	public static final int DISPLAY_BOTH = 0;
	public static final int DISPLAY_PORTRAIT = 1;
	public static final int DISPLAY_LANDSCAPE = 2;
	
	public static final int POSITION_CENTER = 0;
	public static final int POSITION_WHERE_CLICKED = 1;
	public static final int POSITION_TOP_LEFT = 2;
	public static final int POSITION_TOP_RIGHT = 3;
	public static final int POSITION_BOTTOM_LEFT = 4;
	public static final int POSITION_BOTTOM_RIGHT = 5;
	public static final int POSITION_CUSTOM = 6;
	public static final int POSITION_ABOVE_CLICK = 7;
	public static final int POSITION_BELOW_CLICK = 8;
	public static final int POSITION_ALIGN_PARENT = 9;
	public static final int POSITION_LEFTWARD_OF_CLICK = 10;
	public static final int POSITION_RIGHTWARD_OF_CLICK = 11;
	
	public static final int PIXELS = 0;
	public static final int PERCENTAGE = 1;
	public static final int AUTO_SIZE = 2;
	
	
	/**
	 * checkAnimation accepts 0..5, 7, 12 and 13; any other value above 5 falls back to
	 * ANIMATION_SCROLL.
	 */
	public static final int ANIMATION_SCROLL=0;
	public static final int ANIMATION_PAGE=1;
	public static final int ANIMATION_ZOOM=2;
	public static final int ANIMATION_FADE=3;
	public static final int ANIMATION_FLIP=4;
	public static final int ANIMATION_NO_ANIM=5;
	public static final int ANIMATION_SKIP_PAGE=7;
	public static final int ANIMATION_SELECTED=12;
	public static final int ANIMATION_ZOOM_FADE=13;
	
	public static final int SCROLL_FROM_TOP=0;
	public static final int SCROLL_FROM_LEFT=1;
	public static final int SCROLL_FROM_RIGHT=2;
	public static final int SCROLL_FROM_BOTTOM=3;
		
	public static final int LOCK_DISPLAY_NO_LOCK=0;
	public static final int LOCK_DISPLAY_PORTRAIT_ONLY=1;
	public static final int LOCK_DISPLAY_LANDSCAPE_ONLY=2;
	
	public static final int DISABLE_PAGING_NONE=0;
	public static final int DISABLE_PAGING_LEFT=1;
	public static final int DISABLE_PAGING_RIGHT=2;
	public static final int DISABLE_PAGING_LEFT_RIGHT=3;
	
	public static final int POP_METHOD_AUTO = 0;
	public static final int POP_METHOD_QUARTER = 1;
	public static final int POP_METHOD_MENU = 2;
	public static final int POP_METHOD_NO = 3;
	
	/**
	 * These values are not in declaration order; createFromXml folds the sixteen XML codes 0..15
	 * onto these four.
	 */
	public static final int FLOATING_PUSH = 0;
	public static final int FLOATING_ABOVE = 2;
	public static final int FLOATING_MODAL = 1;
	public static final int FLOATING_UNDER = 3;

	public static final int PAGING_PAIRS_EVEN = 2;	
	
	public static final int PAGING_PAIRS_ODD = 1;	
	
	public static final int PAGING_REGULAR = 0;
	
	private static final String TAG_PAGE="Page";
	
	public int id;
	public int number;
	public int display;
	public int type;
	public int position;
	public int widthType;
	public int heightType;
	public int left;
	public int top;
	public int width;
	/**
	 * Holds a fraction, so an XML Width of 50 with widthType 1 becomes 0.5f, and width is then 0.
	 */
	public float widthPercents;
	public int height;
	public float heightPercents;
	/**
	 * Both pageLeft and pageRight are -1 when the attribute is absent.
	 */
	public int pageLeft;
	public int pageRight;
	/**
	 * Private so that reads go through getPagingAnimation, which resolves ANIMATION_SELECTED from
	 * preferences.
	 */
	private int pagingAnimation;
	
	public int openAnimation;
	public int closeAnimation;
	public int scrollFrom;
	public int lockDisplay;
	/**
	 * ARGB built from the Background attribute with its red and blue bytes exchanged; the default
	 * black is unchanged by the swap.
	 */
	public int background;
	public boolean hasCustomBackground;
	public Picture picture;
	/**
	 * Never null after createFromXml or createComboboxPage, since an empty list is used when
	 * neither the XML nor the model supplies one.
	 */
	private List<Integer> popPages;
	/**
	 * May stay null; getPopPages then falls back to popPages in landscape as well.
	 */
	private List<Integer> popPagesLand;
	public boolean hourGlass;
	public boolean statusBar;
	public int disablePaging;
	public int timeout;
	public int group;
	/**
	 * Built the same way as background: alpha plus the color with red and blue exchanged,
	 * defaulting to the model's flash settings.
	 */
	public int flash;
	public int popMethod;
	public int floating;
	public String deviceBack;
	public boolean stayOpen;
	public boolean slideToOpen;
	public int menuPanel; 
	public String defArticleId; 
	public String defCollection;
	public boolean isVideoPage;
	public boolean hasMediaPlayItem;
	
	public int mainPanelPage; 
	
	public Panel panel;
	public EditionModel.SinglePage singlePage;
	
	public boolean duplicateOnScroll;
	public int refreshPanel;
	public int closePanel;
	int animationSpeed;//time to open page in milliseconds
	public boolean forceSibling;
	public int pagingMode;
	/**
	 * Names stored lower-cased; the list stays null until addPlugin is first called.
	 */
	private List<String> plugins;
	public String analyticsScreen;
	public boolean cachePages;
	/**
	 * Panel ids, null until addScreenshotPanel is first called.
	 */
	private List<Integer> screenshotPanels;
	
	
	public boolean isLeftToRight;
	public boolean isMessageBox;
	public boolean isComboBox;
	public boolean hasSearch;
	public boolean hasFavorites;
	public boolean hasMediaDownloads;
	public int comboboxPageId;
	public int comboboxLevel;
	public int comboboxFilter;
	public int gravity;
	
	public boolean isHasRemoteVideo;
	public boolean hasBigHTML;
	
	public EditionModel model;
	
	public ScreenPicture screenPicture;
	
	public int refreshTime;
	
	/**
	 * Private so every page is created through createFromXml, createComboboxPage or makeCopy.
	 */
	private Page(){
		//default constructor
	}
	
	/**
	 * Model, picture and singlePage are shared by reference, while the integer and string lists
	 * get new ArrayList instances. screenPicture is not carried over.
	 */
	public Page makeCopy(){
		Page newPage=new Page();
		newPage.model=this.model;
		newPage.id=this.id;
		newPage.number=this.number;
		newPage.display=this.display;
		newPage.type=this.type;
		newPage.collection = this.collection; 
		newPage.position=this.position;
		newPage.widthType=this.widthType;
		newPage.heightType=this.heightType;
		newPage.left=this.left;
		newPage.top=this.top;
		newPage.width=this.width;
		newPage.widthPercents = this.widthPercents;
		newPage.height=this.height;
		newPage.heightPercents = this.heightPercents;
		newPage.pageLeft=this.pageLeft;
		newPage.pageRight=this.pageRight;
		newPage.pagingAnimation = this.pagingAnimation;
		newPage.openAnimation=this.openAnimation;
		newPage.closeAnimation=this.closeAnimation;
		newPage.scrollFrom=this.scrollFrom;
		newPage.lockDisplay=this.lockDisplay;
		newPage.background=this.background;
		newPage.hasCustomBackground = this.hasCustomBackground;
		newPage.picture=this.picture;
		newPage.popPages=new ArrayList<Integer>();
		// addAll needs this.popPages to be non-null, which the factories guarantee.
		newPage.popPages.addAll(this.popPages);
		if(this.popPagesLand!=null){
			newPage.popPagesLand=new ArrayList<Integer>();
			newPage.popPagesLand.addAll(this.popPagesLand);
		}
		newPage.hourGlass=this.hourGlass;
		newPage.statusBar=this.statusBar;
		newPage.disablePaging=this.disablePaging;
		newPage.timeout=this.timeout;
		newPage.group=this.group;
		newPage.flash=this.flash;
		newPage.popMethod=this.popMethod;
		newPage.floating=this.floating;
		newPage.menuPanel = this.menuPanel; 
		newPage.singlePage = this.singlePage;
		newPage.defArticleId = this.defArticleId;
		newPage.defCollection = this.defCollection;
		newPage.stayOpen = this.stayOpen;
		newPage.slideToOpen = this.slideToOpen;
		newPage.duplicateOnScroll = this.duplicateOnScroll;
		newPage.refreshPanel = this.refreshPanel;
		newPage.closePanel = this.closePanel;
		newPage.animationSpeed= this.animationSpeed;
		newPage.forceSibling = this.forceSibling;
		newPage.pagingMode = this.pagingMode;
		newPage.analyticsScreen = this.analyticsScreen;
		newPage.cachePages = this.cachePages;
		newPage.isLeftToRight = this.isLeftToRight;
		// The panel tree is copied, detached from any parent, and then told about newPage, so
		// lookups from the copied panels reach the copy and not this page.
		newPage.panel=(Panel) this.panel.makeCopy();
		newPage.panel.parent = null;
		newPage.panel.updatePage(newPage);
		newPage.isHasRemoteVideo = this.isHasRemoteVideo;
		newPage.hasFavorites = this.hasFavorites;
		newPage.hasMediaDownloads = this.hasMediaDownloads;
		newPage.hasSearch = this.hasSearch;
		newPage.isMessageBox= this.isMessageBox;
		newPage.isComboBox=this.isComboBox;
		newPage.comboboxPageId = this.comboboxPageId;
		newPage.comboboxLevel = this.comboboxLevel;
		newPage.comboboxFilter = this.comboboxFilter;
		newPage.hasBigHTML = this.hasBigHTML;
		newPage.isVideoPage = this.isVideoPage;
		newPage.hasMediaPlayItem = this.hasMediaPlayItem;
		newPage.refreshTime = this.refreshTime;
		newPage.deviceBack = this.deviceBack;
		if(this.plugins!=null){
			newPage.plugins = new ArrayList<String>();
			newPage.plugins.addAll(this.plugins);
		}
		if(this.screenshotPanels!=null){
			newPage.screenshotPanels = new ArrayList<Integer>();
			newPage.screenshotPanels.addAll(this.screenshotPanels);
		}
		newPage.gravity= this.gravity;
		newPage.mainPanelPage = this.mainPanelPage;
		return newPage;
	}
	
	/**
	 * Searches the whole panel tree from the root downward; returns null for a page with no panel.
	 */
	public Panel getPanelById(int id){
		return (panel!=null?panel.findPanelDown(id):null);
	}
	
	/**
	 * Landscape returns the landscape list only if one was configured; every other orientation, or
	 * a missing landscape list, gets popPages.
	 */
	public List<Integer> getPopPages(int orientation){
		if(orientation==Configuration.ORIENTATION_LANDSCAPE &&popPagesLand!=null ){
			return popPagesLand;
		}else{
			return popPages;
		}
	}
	
	public boolean isVert(){
		return type==TYPE_POP_LEFT || type==TYPE_POP_RIGHT ;
	}
	
	public boolean isHor(){
		return type==TYPE_POP_TOP || type==TYPE_POP_BOTTOM;
	}
	
	/**
	 * True when the page id matches any of the model's three message page ids, or when the flag
	 * was set explicitly.
	 */
	public boolean isMessageBox(){
		return id==model.messageFlashPage || id==model.messageOkCancelPage || id==model.messageOkPage || isMessageBox;
	}
	/**
	 * Only standard pages that do not duplicate on scroll answer true.
	 */
	public boolean cantHaveBaseArticle(){
		return type==TYPE_STANDARD &&!duplicateOnScroll;
	}
	
	/**
	 * A global speed other than -1 overrides the per-page value; for example, a global 300 beats
	 * the parsed default of 500.
	 */
	public int getAnimationSpeed() {
		int speed = Environment.getInstance().pageAnimationSpeed;
		if(speed!=-1){
			return speed;
		}
		return animationSpeed;
	}
	
	public boolean containPlugin(String pluginName){
		// Both sides are lower-cased, so "Video" matches a plugin added as "VIDEO".
		return plugins!=null && plugins.contains(pluginName.toLowerCase());
	}
	
	public void addPlugin(String pluginName){
		if(plugins==null){
			plugins = new ArrayList<String>();
		}
		plugins.add(pluginName.toLowerCase());
	}
	
	public boolean isScreenshotPanel(int id){
		return screenshotPanels!=null && screenshotPanels.contains(id);
	}
	
	public void addScreenshotPanel(int id){
		if(screenshotPanels==null){
			screenshotPanels = new ArrayList<Integer>();
		}
		screenshotPanels.add(id);
	}
	
	/**
	 * ANIMATION_SELECTED is re-resolved on every call, so a change in preferences takes effect
	 * without re-parsing. Only "Fade" maps to ANIMATION_FADE, and any other choice scrolls.
	 */
	public int getPagingAnimation() {
		if(pagingAnimation==ANIMATION_SELECTED){
			String selected = Preferences.getInstance().getSelectedAnimation();
			switch (selected) {
			case "Fade":
				return ANIMATION_FADE;
			default:
				return ANIMATION_SCROLL;
			}
		}else{
			return pagingAnimation;
		}
	}
	
	public boolean isPopPage(){
		return type>=TYPE_POP_TOP && type<=TYPE_POP_RIGHT;
	}
	/**
	 * Lower-cased during parsing and kept null when the XML has no Collection attribute.
	 */
	public String collection;

	private static final String ATT_ID="ID";
	private static final String ATT_NUMBER="PageNumber";
	private static final String ATT_COLLECTION="Collection";
	private static final String ATT_DISPLAY="Display";
	private static final String ATT_TYPE="Type";
	private static final String ATT_POSITION="Position";
	private static final String ATT_WIDTH_TYPE="WidthType";
	private static final String ATT_HEIGHT_TYPE = "HeightType";
	private static final String ATT_LEFT = "Left";
	private static final String ATT_TOP = "Top";
	private static final String ATT_WIDTH = "Width";
	private static final String ATT_HEIGHT = "Height";
	private static final String ATT_PAGE_LEFT="PageLeft";
	private static final String ATT_PAGE_RIGHT="PageRight";
	private static final String ATT_PAGING_ANIMATION="PagingAnimation";
	private static final String ATT_OPEN_ANIMATION="OpenAnimation";
	private static final String ATT_CLOSE_ANIMATION="CloseAnimation";
	private static final String ATT_SCROLL_FROM="ScrollFrom";
	private static final String ATT_LOCK_DISPLAY="LockDisplay";
	private static final String ATT_BACKGROUND = "Background";
	private static final String ATT_BACKGROUND_ALPHA = "BackgroundAlpha";
	private static final String ATT_PICTURE = "Picture";
	private static final String ATT_POP_PAGES ="PopPages";
	private static final String ATT_POP_PAGES_LAND ="PopPagesLandscape";
	private static final String ATT_HOUR_GLASS ="HourGlass";
	private static final String ATT_STATUS_BAR = "StatusBar";
	private static final String ATT_DISABLE_PAGING ="DisablePaging";
	private static final String ATT_TIMEOUT = "TimeOut";
	private static final String ATT_FLASH_COLOR = "FlashColor";
	private static final String ATT_FLASH_ALPHA ="FlashAlpha";
	private static final String ATT_POP_METHOD = "PopMethod";
	private static final String ATT_GROUP="Group";
	private static final String ATT_FLOATING = "Floating";
	private static final String ATT_STAY_OPEN="StayOpen";
	private static final String ATT_SLIDE_TO_OPEN="SlideToOpen";
	private static final String ATT_MENU_PANEL="MenuPanel";
	private static final String ATT_DEF_ARTICLE_ID="DefArticleID";
	private static final String ATT_DEFAULT_COLLECTION="DefaultCollection";
	private static final String ATT_DUPLICATE_ON_SCROLL="DuplicateOnScroll";
	private static final String ATT_REFRESH_PANEL="RefreshPanel";
	private static final String ATT_CLOSE_PANEL="ClosePanel";
	private static final String ATT_ANIMATION_SPEED="AnimationSpeed";
	private static final String ATT_FORCE_SIBLING="ForceSibling";
	private static final String ATT_PAGING_MODE="PagingMode";
	private static final String ATT_ANALYTICS_SCREEN="AnalyticsScreen";
	
	//unknown animations above ANIMATION_NO_ANIM fall back to scrolling
	static int checkAnimation(int animation){
		if(animation>ANIMATION_NO_ANIM && animation!=ANIMATION_SKIP_PAGE && animation!=ANIMATION_SELECTED && animation!=ANIMATION_ZOOM_FADE){
			return ANIMATION_SCROLL;
		}
		return animation;
	}

	/**
	 * The parser must sit on a Page start tag; otherwise the page comes back with nothing but Java
	 * defaults and the parser is not advanced. On success the parser ends on the matching Page end
	 * tag.
	 */
	public static Page createFromXml(XmlPullParser parser, EditionModel model) throws XmlPullParserException, IOException {
		Page page=new Page();
		int eventType=parser.getEventType();
		if(eventType == XmlPullParser.START_TAG && TAG_PAGE.equals(parser.getName())){
			page.model=model;
			page.id=Utils.parseInteger(parser, ATT_ID, -1);
			page.number=Utils.parseInteger(parser, ATT_NUMBER, 0);
			page.display=Utils.parseInteger(parser, ATT_DISPLAY, DISPLAY_BOTH);
			page.type=Utils.parseInteger(parser, ATT_TYPE, 0);
			page.collection=Utils.parseString(parser, ATT_COLLECTION, null);
			if(page.collection!=null){
				page.collection=page.collection.toLowerCase();
			}
			page.position=Utils.parseInteger(parser, ATT_POSITION, 0);
			page.widthType=Utils.parseInteger(parser, ATT_WIDTH_TYPE, 0);
			page.heightType=Utils.parseInteger(parser, ATT_HEIGHT_TYPE, 0);
			page.left=Utils.parseDimension(parser, ATT_LEFT);
			page.top=Utils.parseDimension(parser, ATT_TOP);
			// Width type 1 is PERCENTAGE: the attribute is read as a whole percent and stored as a
			// fraction, and other types read a dimension into width.
			if(page.widthType==1){
				page.widthPercents = ((float)Utils.parseInteger(parser, ATT_WIDTH, 0))/100;
				page.width=0;
			}else
				page.width=Utils.parseDimension(parser, ATT_WIDTH);
			if(page.heightType==1){
				page.heightPercents = ((float)Utils.parseInteger(parser, ATT_HEIGHT, 0))/100;
				page.height=0;
			}else{
				page.height=Utils.parseDimension(parser, ATT_HEIGHT);
			}
			page.defArticleId = Utils.parseString(parser, ATT_DEF_ARTICLE_ID, null);
			if(page.defArticleId!=null){
				// The XML holds a base id, which the model turns into the article id it actually
				// uses.
				page.defArticleId = page.model.getArticleIdByBaseId(page.defArticleId);
			}
			page.defCollection= Utils.parseString(parser, ATT_DEFAULT_COLLECTION, null);
			if(page.defCollection!=null){
				page.defCollection=page.defCollection.toLowerCase();
			}
			page.pageLeft=Utils.parseInteger(parser, ATT_PAGE_LEFT, -1);
			page.pageRight=Utils.parseInteger(parser, ATT_PAGE_RIGHT, -1);
			// The edition-wide animation is the default, and both the XML value and that default
			// pass through checkAnimation.
			page.pagingAnimation = Utils.parseInteger(parser, ATT_PAGING_ANIMATION, model.pagingAnimation);
			page.pagingAnimation = checkAnimation(page.pagingAnimation);
			page.openAnimation = Utils.parseInteger(parser, ATT_OPEN_ANIMATION, model.openAnimation);
			page.openAnimation = checkAnimation(page.openAnimation);
			page.closeAnimation = Utils.parseInteger(parser, ATT_CLOSE_ANIMATION, model.closeAnimation);
			page.closeAnimation = checkAnimation(page.closeAnimation);
			page.scrollFrom=Utils.parseInteger(parser, ATT_SCROLL_FROM, 0);
			page.lockDisplay = Utils.parseInteger(parser, ATT_LOCK_DISPLAY,model.lockDisplay);
			int color = Utils.parseColor(parser, ATT_BACKGROUND, Color.BLACK);
			int alpha = Utils.parseInteger(parser, ATT_BACKGROUND_ALPHA, 255);
			// Red and blue are exchanged, so a parsed value with only its blue byte at 255 becomes
			// pure red here.
			page.background = Color.argb(alpha, Color.blue(color), Color.green(color), Color.red(color));
			page.hasCustomBackground = parser.getAttributeValue(null, ATT_BACKGROUND)!=null;
			page.picture=Picture.create(Utils.parseString(parser, ATT_PICTURE, null));
			// An explicit attribute is split on ";" with 0 as the fallback entry; otherwise the
			// model's own list object is shared rather than copied.
			if(parser.getAttributeValue(null, ATT_POP_PAGES)!=null){
				page.popPages = Utils.parseIntegerArray(parser, ATT_POP_PAGES,";", 0);
			}else{
				if(model.popPages!=null){
					page.popPages = model.popPages;
				}else{
					page.popPages = new ArrayList<Integer>();
				}
			}
			if(parser.getAttributeValue(null, ATT_POP_PAGES_LAND)!=null){
				page.popPagesLand = Utils.parseIntegerArray(parser, ATT_POP_PAGES_LAND,";",0);
			}else{
				page.popPagesLand = model.popPagesLand;
			}
			// The attribute's presence is checked first, because an absent value must inherit the
			// model's boolean, while a present one is true only when greater than 0.
			if((parser.getAttributeValue(null, ATT_HOUR_GLASS))!=null){
				page.hourGlass=  Utils.parseInteger(parser, ATT_HOUR_GLASS, 0)>0;
				
			}else{
				page.hourGlass = model.hourGlass;
			}
			if(parser.getAttributeValue(null, ATT_STATUS_BAR)!=null){
				page.statusBar=  Utils.parseInteger(parser, ATT_STATUS_BAR, 0)>0;
				
			}else{
				page.statusBar = model.statusBar;
			}
			page.disablePaging = Utils.parseInteger(parser, ATT_DISABLE_PAGING, model.disablePaging);
			page.timeout = Utils.parseInteger(parser, ATT_TIMEOUT, 0);
			page.group = Utils.parseInteger(parser, ATT_GROUP, model.group);
			color = Utils.parseColor(parser, ATT_FLASH_COLOR, model.flashColor);
			alpha = Utils.parseInteger(parser, ATT_FLASH_ALPHA, model.flashAlpha);
			page.flash = Color.argb(alpha, Color.blue(color), Color.green(color), Color.red(color));
			
			page.stayOpen=Utils.parseInteger(parser, ATT_STAY_OPEN, 0)>0;
			page.slideToOpen=Utils.parseInteger(parser, ATT_SLIDE_TO_OPEN, 0)>0;
			page.menuPanel = Utils.parseInteger(parser, ATT_MENU_PANEL, -1);
			page.duplicateOnScroll=Utils.parseInteger(parser, ATT_DUPLICATE_ON_SCROLL, 0)>0;
			page.refreshPanel = Utils.parseInteger(parser, ATT_REFRESH_PANEL, -1);
			page.closePanel = Utils.parseInteger(parser, ATT_CLOSE_PANEL, -1);
			page.animationSpeed=Utils.parseInteger(parser, ATT_ANIMATION_SPEED, 500);
			page.forceSibling=Utils.parseInteger(parser, ATT_FORCE_SIBLING, 1)>0;
			page.pagingMode=Utils.parseInteger(parser, ATT_PAGING_MODE, PAGING_REGULAR);
			page.analyticsScreen = Utils.parseString(parser, ATT_ANALYTICS_SCREEN, null);
			// Codes 1 and 3 enable caching and 0 or 2 disable it; an absent attribute means 1,
			// which enables it.
			int cache = Utils.parseInteger(parser, "CachePages", 1);
			page.cachePages=cache==1 || cache==3;
			if((parser.getAttributeValue(null, "Orientation"))!=null){
				// Orientation 0 means left-to-right and any other value means right-to-left; an
				// absent attribute inherits the model's direction.
				page.isLeftToRight=  Utils.parseInteger(parser, "Orientation", 0)==0;
				
			}else{
				page.isLeftToRight = model.isLeftToRight;
			}
			page.deviceBack = Utils.parseString(parser, "DeviceBack", null);
			
			
			
			// The XML codes cycle through auto, quarter and menu in steps of three for 0..8, and
			// 9..11 mean none; for example, 7 becomes QUARTER. Any other code leaves the field at
			// 0, which equals POP_METHOD_AUTO.
			int pop = Utils.parseInteger(parser, ATT_POP_METHOD, page.POP_METHOD_AUTO);
			switch(pop){
			case 0: case 3: case 6:
				page.popMethod = POP_METHOD_AUTO;
				break;
				
			case 1: case 4: case 7:
				page.popMethod = POP_METHOD_QUARTER;
				break;
				
			case 2:case 5:case 8:
				page.popMethod = POP_METHOD_MENU;
				break;
				
			case 9: case 10: case 11:
				page.popMethod = POP_METHOD_NO;
				break;
			}
			
			// popMethod must be resolved first, because the FLOATING_UNDER branch downgrades a
			// quarter pop method to none. A code outside 0..15 leaves floating at 0, which is
			// FLOATING_PUSH.
			pop = Utils.parseInteger(parser, ATT_FLOATING, page.FLOATING_PUSH);
			switch(pop){
			case 0:case 7:case 10:case 13:
				page.floating  = FLOATING_PUSH;
				break;
			case 1:case 4:case 11:case 14:
				page.floating  = FLOATING_MODAL;
				break;
			case 2:case 5:case 8:case 15:
				page.floating  = FLOATING_ABOVE;
				break;
			case 3:case 6:case 9:case 12:
				page.floating  = FLOATING_UNDER;
				if(page.popMethod==POP_METHOD_QUARTER)page.popMethod = POP_METHOD_NO; 
			}
			
			
			
			// Moves past the Page start tag to the first child element, or straight to the end tag
			// when the page has no children.
			eventType=parser.nextTag();
			// Every child builds a Panel that overwrites page.panel, so only
			// the last child element before the closing Page tag is kept.
			while(eventType!=XmlPullParser.END_TAG || !TAG_PAGE.equals(parser.getName())){
				Panel panel=Panel.createFromXml(parser, null, page);
				// The vertical-panel rules apply only to standard, floating and left/right pop
				// pages; dialogs, top/bottom pops and frames keep the parsed panel types.
				if(page.type<=TYPE_FLOATING || page.type==TYPE_POP_LEFT || page.type==TYPE_POP_RIGHT){
					Panel verPanel=findNearestVerticalPanel(panel);
					// When no descendant panel is vertical, the root panel itself takes the
					// vertical role.
					if(verPanel==null){
						panel.panelType=Panel.PT_VERT;
					}
					// A ST_CONT panel is forced to PT_VERT whether or not a vertical
					// panel exists, and paging style 1 is promoted to 3.
					if(panel.scrollType==Panel.ST_CONT){
						panel.panelType=Panel.PT_VERT;
						panel.scrollType=Panel.ST_CONT;
						if(panel.pagingStyle==1){
							panel.pagingStyle=3;
						}
					}
				}
				page.panel=panel;
				eventType=parser.nextTag();
			}
		}
		return page;
		
	}
	
	/**
	 * The page opens as a dialog below the click, sized to the article's width with automatic
	 * height, a white background and fade animations. Pop methods and pop pages are left empty,
	 * and pagingAnimation stays 0, which is ANIMATION_SCROLL.
	 */
	public static Page createComboboxPage(int pageId, Article art, EditionModel model){
		Page page=new Page();
		page.model=model;
		page.id=pageId;
		page.number=0;
		page.popPages = new ArrayList<Integer>();
		page.display=DISPLAY_BOTH;
		page.type=TYPE_DIALOG;
		page.position=POSITION_BELOW_CLICK;
		page.widthType=PIXELS;
		page.heightType = AUTO_SIZE;
		page.width=art.width;
		page.height=0;
		page.openAnimation = ANIMATION_FADE;
		page.closeAnimation= ANIMATION_FADE;
		page.background=Color.WHITE;
		page.hourGlass = false;
		page.statusBar = model.statusBar;
		// Uses the same red/blue exchange as the parsed pages so that flash colors match.
		page.flash=Color.argb(model.flashAlpha, Color.blue(model.flashColor), Color.green(model.flashColor), Color.red(model.flashColor));
		page.menuPanel = -1;
		page.refreshPanel=-1;
		page.closePanel = -1;
		page.animationSpeed = 500;
		
		page.panel=Panel.createMainComboboxPanel(art, page);
		return page;
	} 
	
	/**
	 * Depth-first, pre-order search that does not test the root: each child panel is checked, then
	 * its subtree, before the next sibling is tried. The first vertical panel found wins, and a
	 * panel with no items yields null.
	 */
	private static Panel findNearestVerticalPanel(Panel panel){
		Panel result=null;
		if(!panel.items.isEmpty()){
			for (int i = 0; i < panel.items.size(); i++) {
				if(panel.items.get(i) instanceof Panel){
					Panel p=(Panel) panel.items.get(i);
					if(p.isVerticalPanel()){
						result=p;
					}
					if(result==null){
						result=findNearestVerticalPanel(p);
					}
					// Stops at the first match from this child or its subtree, so later siblings
					// are never examined.
					if(result!=null){
						break;
					}
				}
			}
		}
		return result;
	}

	
}
