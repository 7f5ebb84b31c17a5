/*
 * Holds one parsed template together with the article data shown in it. updateTemplateAttrs reads
 * the root Template element's attributes into fields here and into static settings of other
 * classes. updateTemplateData then reads styles, tags and interstitials up to the Pages element,
 * and updateTemplatePages reads the pages. These three calls share one forward-moving parser, so
 * they must run in that order. addInitData, addCollectionsData, addSearchData and addExternalData
 * add Data records to mAllData, using base ids in mAllArticles to drop duplicates, and group them
 * into named collections. The navigation, search and placeholder methods read those maps, mostly
 * under the instance lock.
 */
package com.cybetec.model.data;

import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.cart.Cart;
import com.cybetec.cart.PayPalManager;
import com.cybetec.cart.PaymentCreditCard;
import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldCommon;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldTag;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.FileUrl;
import com.cybetec.model.ScreenPicture;
import com.cybetec.plugin.GMPlugInCharltonLink;
import com.cybetec.services.ServerSearch;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.portal.PortalRights;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.util.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EditionModel {
	
	// location service modes
	public static final int LOCATION_OFF  = 0;
	public static final int LOCATION_LOW  = 1;
	public static final int LOCATION_HIGH = 2;
	
	/**
	 * Template versions below this value count as phase one in isPhaseOne; for example version 11
	 * is phase one and version 12 is not.
	 */
	public static final int VERSION_PHASE2 = 12;

	/**
	 * The enlarge values are distinct powers of two; the default of 5 read into enlargeMethod
	 * equals ENLARGE_ONE_FINGER_DOUBLE_CLICK plus ENLARGE_TWO_FINGERS_CLICK.
	 */
	public final static int ENLARGE_ONE_FINGER_DOUBLE_CLICK = 1;
	public final static int ENLARGE_ONE_FINGER_CLICK 		= 2;
	public final static int ENLARGE_TWO_FINGERS_CLICK 		= 4;
	
	/**
	 * Splash modes for splashOnLoad; when the SplashOnLoad attribute is missing, SPLASH_SHOW is
	 * used.
	 */
	public final static int SPLASH_NONE = 0;
	public final static int SPLASH_SHADE = 1;
	public final static int SPLASH_SHOW = 2;
	
    /**
     * Root element name: updateTemplateAttrs skips forward to its start tag, and
     * updateTemplatePages reads until its end tag.
     */
    private static final String TAG_EDITION = "Template"; //$NON-NLS-1$
	
	// news data
	public String name;
	public String analyticsId;
	public String date;
	public String versionTime;
	public String publishDateTime;
	/**
	 * True when the Orientation attribute is 0 or missing; any other value gives right-to-left.
	 */
	public boolean isLeftToRight;
	public int width;
	public int height;
	public int pagingAnimation;
	public int openAnimation;
	public int closeAnimation;
	public boolean statusBar;
	public int background;
	public Picture picture;
	public Picture webSpinner;
	public boolean hourGlass;
	public int enlargeMethod;
	public int disablePaging;
	public int lockDisplay;
	public int group;
	public int appAppleId;
	public String publisherUrl;
	public String emailMsg;
	public String emailSubject;
	public String facebookMsg;
	public String twitterMsg;
	public String whatsAppMsg;
	public String emailMsgApp;
	public String emailSubjectApp;
	public String facebookMsgApp;
	public String twitterMsgApp;
	public String whatsAppMsgApp;
	public String supportEmail;
	public String supportSubject;
	public String supportMessage;
	public int internetPage;
	public int flashColor;
	public int flashAlpha;	
	public String id;
	public int version;
	/**
	 * Both pop page lists are assigned only when their attribute is present, so otherwise they
	 * keep their earlier value, which is null on a new model.
	 */
	public List<Integer> popPages;
	public List<Integer> popPagesLand;
	public String shareMsg;
	public String shareMsgApp;
	public String[] defaultPushTags;
	public String appsFlyerDeveloperID;
	public int appsFlyerSendUID;
	public int bgRefreshTime;
	public String warnVersion;
	public String stopVersion;
	public int messageOkPage;
	public int messageOkCancelPage;
	public int messageFlashPage;
	/**
	 * Page id used as the wrapper for combo articles that have no link of their own; 0 means no
	 * wrapper page, and findPageById then builds a combobox page instead.
	 */
	private int comboPage;
	public int refreshPanelColor;
	public int refreshPanelFontStyleId;
	public int closePanelColor;
	public int closePanelFontStyleId;
	/**
	 * Filled from the URLReplace attribute as source-to-replacement pairs; parsing a later
	 * template adds to this map and does not clear it.
	 */
	public Map<String, String> urlReplacements = new HashMap<String, String>();
	public String[] urlForWebView;
	public String[] urlForBrowser;
	public String vast;
	public int waitForAd;
	public int splashOnLoad;
	public int videoPlayerPage;
	public String tapjoyKey;
	public String geoLock;
	public FontStyle defaultFontStyle;
	/**
	 * Raw semicolon-separated list read in updateTemplateAttrs and turned into secured items at
	 * the end of updateTemplateData, which is why the attributes must be parsed first.
	 */
	private String security;
	
	public boolean isErrorTemplate;
	
	/** Styles available for this template */
	private final Map<Integer, FontStyle> mFontStyles = new HashMap<Integer, FontStyle>();
	/** Ad styles available for this template */
	private final Map<Integer, AdStyle> mAdStyles = new HashMap<Integer, AdStyle>();
	/** Data tags available for this template */
	private final Map<Integer, Tag> mTags = new HashMap<Integer, Tag>(); 
	/** Ids of tags that are list of LINK tags (they are additional for "regular" tags) */
	private final Set<Integer> mListTagIds = new HashSet<Integer>();
	/** Ids of tags that are PICTURE tags (they are additional for "regular" tags) */
	private final Set<Integer> mPictureTagIds = new HashSet<Integer>();
	/** Ids of tags that are VIDEO tags (they are additional for "regular" tags) */
	private final Set<Integer> mVideoTagIds = new HashSet<Integer>();
	/** All pages defined for this template */
	private final List<SinglePage> mAllPages = new ArrayList<SinglePage>();
    /**
     * Keyed by the integer formed by writing the page id and combo level one after the other, so
     * page 12 at level 3 is stored under 123.
     */
    private final SparseArray<Article> mComboArticles = new SparseArray<Article>();
    /**
     * One entry per page id; only the first combo article registered for a page creates it.
     */
    private final Map<Integer, PageComboValue> mPageComboValues = new HashMap<Integer, PageComboValue>();
    /** Cache for combo pages */
    private final SparseArray<Page> mComboboxPages = new SparseArray<Page>();
	/** All datas (including from updates)*/
	// TODO synchronize list access in all cases
	private final Map<String, Data> mAllData = Collections.synchronizedMap(new LinkedHashMap<String, Data>());
	/**
	 * Base ids of loaded records; a new template record whose base id is already here is dropped,
	 * so a base id maps to one record.
	 */
	private final Set<String> mAllArticles = new HashSet<String>();
	/** All data collections (including from updates) */
	//TODO do we need '!all' collection for this case?
	private final Map<String, DataCollection> mDataCollections = Collections.synchronizedMap(new HashMap<String, DataCollection>());
	/** Display names of collections */
	private final Map<String, String> mCollectionNames = new HashMap<String, String>();
	/** Set of article that is result of search */
	private final LinkedHashSet<String> mSearch = new LinkedHashSet<String>();
	/** Status of hidden panels */
	public HiddenPanels hiddenPanels = new HiddenPanels();
	
	private final Interstitials mInterstitials = new Interstitials();
	
	private Favorites mFavorites = new Favorites(); 
	
	/**
	 * External records are loaded first, so their base ids already sit in mAllArticles and block
	 * template records with the same base id.
	 */
	public EditionModel() {
		restoreExternalData();
	}

	/**
	 * Registers the records returned by ExternalManagers in mAllData and mAllArticles and sets
	 * their back reference to this model; unlike addExternalData it does not put them into any
	 * collection.
	 */
	private void restoreExternalData() {
		List<Data> datas = ExternalManagers.updateEditionModel(this);
		for(Data data: datas) {
			data.model = this;
			mAllData.put(data.id, data);
			if(data.baseId != null) {
				mAllArticles.add(data.baseId);
			}
		}
	}
	
	/**
	 * Clears template definitions, pages and data; collection names, the search set, combo state,
	 * hidden panels, interstitials and favorites are left as they are.
	 */
	public synchronized void destroy() {
		mFontStyles.clear();
		mAdStyles.clear();
		mTags.clear();
		mListTagIds.clear();
		mPictureTagIds.clear();
		mVideoTagIds.clear();
		mAllData.clear();
		mDataCollections.clear();
		mAllPages.clear();
		mAllArticles.clear();
	}
	
	/**
	 * Reads the attributes of the Template element. Most values land in fields of this model, but
	 * several go into static fields of Portal, MediaManager, PaymentCreditCard, ScreenPicture,
	 * Cart and PRICE_FORMAT, so parsing another template replaces those process-wide settings. A
	 * null parser changes nothing.
	 */
	public void updateTemplateAttrs(XmlPullParser parser) throws XmlPullParserException, IOException {
		if(parser == null) return;

		// skip version
		int eventType = parser.getEventType();
		// Moves forward until the Template start tag; XmlPullParser.nextTag throws if it meets the
		// end of the document or non-whitespace text first.
		while(eventType != XmlPullParser.START_TAG || !TAG_EDITION.equals(parser.getName())) {
			eventType = parser.nextTag();
		}

		id = Utils.parseString(parser, "ID", null); //$NON-NLS-1$
		name = Utils.parseString(parser, "Name", null); //$NON-NLS-1$
		
		// on Android we want to use android ID if it is defined so let's check it at first
		analyticsId = Utils.parseString(parser, "AnalyticsIDAndroid", null); //$NON-NLS-1$
		if (analyticsId == null) {
	        analyticsId = Utils.parseString(parser, "AnalyticsID", "UA-00000000-0"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		date = Utils.parseString(parser, "Date", null); //$NON-NLS-1$
		versionTime = Utils.parseString(parser, "VersionTime", null); //$NON-NLS-1$
		publishDateTime = Utils.parseString(parser, "Publish/Date Time", null); //$NON-NLS-1$
		int direction = Utils.parseInteger(parser, "Orientation", 0); //$NON-NLS-1$
		isLeftToRight = direction == 0;
		width = Utils.parseDimension(parser, "Width"); //$NON-NLS-1$
		height = Utils.parseDimension(parser, "Height"); //$NON-NLS-1$
		pagingAnimation = Utils.parseInteger(parser, "PagingAnimation", 0); //$NON-NLS-1$
		// Each animation value is read with a default of 0 and passed through Page.checkAnimation
		// before it is stored.
		pagingAnimation = Page.checkAnimation(pagingAnimation);
		
		openAnimation = Utils.parseInteger(parser, "OpenAnimation", 0); //$NON-NLS-1$
		openAnimation = Page.checkAnimation(openAnimation);
		
		closeAnimation = Utils.parseInteger(parser, "CloseAnimation", 0); //$NON-NLS-1$
		closeAnimation = Page.checkAnimation(closeAnimation);
		
		statusBar = Utils.parseInteger(parser, "StatusBar", 1) > 0; //$NON-NLS-1$
		// The colour and its separate alpha attribute are combined; missing values give opaque
		// white.
		background = Utils.parseColor(parser, "Background", Color.WHITE, "BackgroundAlpha", 255); //$NON-NLS-1$ //$NON-NLS-2$
		
		picture = Picture.create(Utils.parseString(parser, "Picture", null)); //$NON-NLS-1$
		webSpinner = Picture.create(Utils.parseString(parser, "WebSpinner", null)); //$NON-NLS-1$
		
		hourGlass = Utils.parseInteger(parser, "HourGlass", 0) > 0; //$NON-NLS-1$
		enlargeMethod = Utils.parseInteger(parser, "EnlargeMethod", 5); //$NON-NLS-1$

		disablePaging = Utils.parseInteger(parser, "DisablePaging", 0); //$NON-NLS-1$
		lockDisplay = Utils.parseInteger(parser, "LockDisplay", 0); //$NON-NLS-1$
		group = Utils.parseInteger(parser, "Group", 0); //$NON-NLS-1$
		appAppleId = Utils.parseInteger(parser, "AppAppleId", 0); //$NON-NLS-1$
		
		publisherUrl = Utils.parseString(parser, "PublisherURL", null); //$NON-NLS-1$
		emailMsg = Utils.parseString(parser, "EmailMsg", null); //$NON-NLS-1$
		emailSubject = Utils.parseString(parser, "EmailSubject", null); //$NON-NLS-1$
		facebookMsg = Utils.parseString(parser, "FacebookMsg", null); //$NON-NLS-1$
		twitterMsg = Utils.parseString(parser, "TwitterMsg", null); //$NON-NLS-1$
		whatsAppMsg = Utils.parseString(parser, "WhatsAppMsg", null); //$NON-NLS-1$

		emailMsgApp = Utils.parseString(parser, "EmailMsgApp", null); //$NON-NLS-1$
		emailSubjectApp = Utils.parseString(parser, "EmailSubjectApp", null); //$NON-NLS-1$
		facebookMsgApp = Utils.parseString(parser, "FacebookMsgApp", null); //$NON-NLS-1$
		twitterMsgApp = Utils.parseString(parser, "TwitterMsgApp", null); //$NON-NLS-1$
		whatsAppMsgApp = Utils.parseString(parser, "WhatsAppMsgApp", null); //$NON-NLS-1$

		supportEmail = Utils.parseString(parser, "SupportEmail", null); //$NON-NLS-1$
		// Copied into a static Portal field so support mail can be reached without this model.
		Portal.EMAIL = supportEmail;
		supportSubject = Utils.parseString(parser, "SupportSubject", null); //$NON-NLS-1$
		supportMessage = Utils.parseString(parser, "SupportMessage", null); //$NON-NLS-1$
		
		shareMsg = Utils.parseString(parser, "ShareMsg", null); //$NON-NLS-1$
		shareMsgApp = Utils.parseString(parser, "ShareMsgApp", null); //$NON-NLS-1$
		
		internetPage = Utils.parseInteger(parser, "InternetPage", 0); //$NON-NLS-1$
		
		flashColor = Utils.parseColor(parser, "FlashColor", Color.BLACK); //$NON-NLS-1$
		flashAlpha = Utils.parseInteger(parser, "FlashAlpha", 50); //$NON-NLS-1$
		
		version = Utils.parseInteger(parser, "Version", 0); //$NON-NLS-1$
		
		// The attribute is checked directly because parseIntegerArray is called only when a value
		// exists.
		if (parser.getAttributeValue(null, "PopPages") != null) { //$NON-NLS-1$
			popPages = Utils.parseIntegerArray(parser, "PopPages", ";", 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (parser.getAttributeValue(null, "PopPagesLandscape") != null) { //$NON-NLS-1$
			popPagesLand = Utils.parseIntegerArray(parser, "PopPagesLandscape", ";", 0); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Tags are separated by semicolons.
		defaultPushTags = Utils.parseString(parser, "DefaultPushTags", "").split(";"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		appsFlyerDeveloperID = Utils.parseString(parser, "AppsFlyerDeveloperID", null); //$NON-NLS-1$
		appsFlyerSendUID = Utils.parseInteger(parser, "AppsFlyerSendUID", 0);  //$NON-NLS-1$

		bgRefreshTime = Utils.parseInteger(parser, "BackgroundRefreshTime", 0); //$NON-NLS-1$
		warnVersion = Utils.parseString(parser, "WarnVersionAndroid", null); //$NON-NLS-1$
		stopVersion = Utils.parseString(parser, "StopVersionAndroid", null); //$NON-NLS-1$
		messageOkPage = Utils.parseInteger(parser, "MessageOKPage", 0); //$NON-NLS-1$
		messageOkCancelPage = Utils.parseInteger(parser, "MessageOKCancelPage", 0); //$NON-NLS-1$
		messageFlashPage = Utils.parseInteger(parser, "MessageFlashPage", 0); //$NON-NLS-1$
		// Stored privately; it is used only when resolving combo pages in findPageById.
		comboPage = Utils.parseInteger(parser, "ComboWrapperPage", 0); //$NON-NLS-1$

		refreshPanelColor = Utils.parseColor(parser, "RefreshPanelColor", Color.WHITE, 255); //$NON-NLS-1$
		refreshPanelFontStyleId = Utils.parseInteger(parser, "RefreshPanelFontStyle", -1); //$NON-NLS-1$
		closePanelColor = Utils.parseColor(parser, "ClosePanelColor", Color.WHITE, 255); //$NON-NLS-1$
		closePanelFontStyleId = Utils.parseInteger(parser, "ClosePanelFontStyle", -1); //$NON-NLS-1$
		
		String replaceString = Utils.parseString(parser, "URLReplace", null); //$NON-NLS-1$
		// Entries alternate source and replacement: "a;b;c;d;e" gives a→b and c→d, and the odd
		// trailing "e" is mapped to an empty string by the check below.
		if(replaceString != null) {
			String[] urlReplaceArray = replaceString.split(";"); //$NON-NLS-1$
			for(int i = 1; i < urlReplaceArray.length; i += 2) {
				urlReplacements.put(urlReplaceArray[i - 1], urlReplaceArray[i]);
			}
			if(urlReplaceArray.length % 2 == 1) {
				urlReplacements.put(urlReplaceArray[urlReplaceArray.length - 1], ""); //$NON-NLS-1$
			}
		}
		// Both URL lists are split on semicolons and keep their earlier value when the attribute
		// is missing.
		String urlString = Utils.parseString(parser, "URLForWebView", null); //$NON-NLS-1$
		if(urlString != null) {
		    urlForWebView = urlString.split(";"); //$NON-NLS-1$
		}
		urlString = Utils.parseString(parser, "URLForBrowser", null); //$NON-NLS-1$
		if(urlString != null) {
		    urlForBrowser = urlString.split(";"); //$NON-NLS-1$
		}
		
		vast = Utils.parseString(parser, "VASTTemplate", null); //$NON-NLS-1$
		waitForAd = Utils.parseInteger(parser, "WaitForAd", 0); //$NON-NLS-1$
		
		splashOnLoad = Utils.parseInteger(parser, "SplashOnLoad", SPLASH_SHOW); //$NON-NLS-1$
		// The default small picture size is 200 on tablets and 100 on other devices.
		ScreenPicture.SMALL_PICTURE_SIZE = Utils.parseInteger(parser, "SmallPictureSize", Utils.sIsTabletDevice ? 200 : 100);		
		videoPlayerPage = Utils.parseInteger(parser, "VideoPlayerPage", -1); //$NON-NLS-1$
		
		tapjoyKey = Utils.parseString(parser, "TapjoyAndroidKey", null); //$NON-NLS-1$

		geoLock = Utils.parseString(parser, "GeoLock", null); //$NON-NLS-1$
		
		// Analytics events for portal actions; AnalyticsInfo.create receives null when an
		// attribute is missing.
		Portal.SUCCESSFUL_STATUS = AnalyticsInfo.create(Utils.parseString(parser, "SuccessfulStatus", null)); //$NON-NLS-1$
		Portal.SUCCESSFUL_LOGIN = AnalyticsInfo.create(Utils.parseString(parser, "SuccessfulLogin", null)); //$NON-NLS-1$
		Portal.SUCCESSFUL_LOGOUT = AnalyticsInfo.create(Utils.parseString(parser, "SuccessfulLogout", null)); //$NON-NLS-1$
		Portal.SUCCESSFUL_REGISTER = AnalyticsInfo.create(Utils.parseString(parser, "SuccessfulRegister", null)); //$NON-NLS-1$
		Portal.SUCCESSFUL_UPDATE = AnalyticsInfo.create(Utils.parseString(parser, "SuccessfulUpdate", null)); //$NON-NLS-1$
		Portal.SUCCESSFUL_STARTUP = AnalyticsInfo.create(Utils.parseString(parser, "SuccessfulStartup", null)); //$NON-NLS-1$
		Portal.SUCCESSFUL_PLUGIN = AnalyticsInfo.create(Utils.parseString(parser, "SuccessfulPlugin", null)); //$NON-NLS-1$
		Portal.SUCCESSFUL_PURCHASE = AnalyticsInfo.create(Utils.parseString(parser, "SuccessfulPurchase", null)); //$NON-NLS-1$
		
        // Player progress events at 25, 50, 75 and 95 percent and on skip, stored as static
        // MediaManager settings.
        MediaManager.PLAYER_AT_25 = AnalyticsInfo.create(Utils.parseString(parser, "PlayerAt25", null)); //$NON-NLS-1$
        MediaManager.PLAYER_AT_50 = AnalyticsInfo.create(Utils.parseString(parser, "PlayerAt50", null)); //$NON-NLS-1$
        MediaManager.PLAYER_AT_75 = AnalyticsInfo.create(Utils.parseString(parser, "PlayerAt75", null)); //$NON-NLS-1$
        MediaManager.PLAYER_AT_95 = AnalyticsInfo.create(Utils.parseString(parser, "PlayerAt95", null)); //$NON-NLS-1$
        MediaManager.PLAYER_SKIP_TO_NEXT = AnalyticsInfo.create(Utils.parseString(parser, "PlayerSkipToNext", null)); //$NON-NLS-1$
        
		// Credit card server settings are stored statically; a missing attribute sets the field to
		// null.
		PaymentCreditCard.SERVER = Utils.parseString(parser, "ECServer", null); //$NON-NLS-1$
		PaymentCreditCard.SERVER_LOGIN = Utils.parseString(parser, "ECServerLogin", null); //$NON-NLS-1$
		PaymentCreditCard.SERVER_RESPONSE = Utils.parseString(parser, "ECServerResponse", null); //$NON-NLS-1$
		PaymentCreditCard.PRODUCT = Utils.parseString(parser, "ECProduct", null); //$NON-NLS-1$
		PaymentCreditCard.SHIPPING = Utils.parseString(parser, "ECShipping", null); //$NON-NLS-1$
		PaymentCreditCard.ORDER_DATA = Utils.parseString(parser, "ECOrderData", null); //$NON-NLS-1$
		PaymentCreditCard.ORDER_CALL = Utils.parseString(parser, "ECOrderCall", null); //$NON-NLS-1$
		
        // PayPal parameters are applied only when a PayPalManager instance already exists.
        if (PayPalManager.sInstanse != null) {
        	PayPalManager.sInstanse.updateClientParams(
        			Utils.parseString(parser, "PayPalAndroidID", null),
        			Utils.parseString(parser, "PayPalRecipient", null));
        }
        
        Cart cart = Cart.getInstance();
        cart.merchantName    = Utils.parseString(parser, "MerchantName", ""); //$NON-NLS-1$
    	// The cart currency defaults to USD and is also used below to build the locale price
    	// format.
    	cart.currency = Utils.parseString(parser, "Currency", "USD");

    	String currencyFormat = Utils.parseString(parser, "CurrencyFormat", null);
    	// PRICE_FORMAT is chosen in three steps: a CurrencyFormat pattern if it parses, otherwise
    	// a currency format for the device locale set to the cart currency, otherwise
    	// DEFAULT_PRICE_FORMAT.
    	PRICE_FORMAT = null;
    	if (currencyFormat != null)
    	{
    		try
    		{
    			// An invalid pattern throws IllegalArgumentException, which is caught so the
    			// locale-based format below is tried instead.
    			PRICE_FORMAT = new DecimalFormat(currencyFormat);
    		}
    		catch (IllegalArgumentException ex)
    		{
    			PRICE_FORMAT = null;
    		}
    	}
    	
    	if (PRICE_FORMAT == null)
    	{
    		try
    		{
    			// Rebuilds the default locale from its language and country alone, without any
    			// variant.
    			String country = Locale.getDefault().getCountry();
    			String lang = Locale.getDefault().getLanguage();    				
    			PRICE_FORMAT = NumberFormat.getCurrencyInstance(new Locale(lang, country));

    			// Currency.getInstance throws for a code it does not know, which lands in the
    			// catch and selects DEFAULT_PRICE_FORMAT.
    			Currency currency = Currency.getInstance(cart.currency);
    			PRICE_FORMAT.setCurrency(currency);    				
    		}
    		catch (Exception ex)
    		{
    			ex.printStackTrace();
    			PRICE_FORMAT = DEFAULT_PRICE_FORMAT;
    		}
    	}
    	cart.shippingPanel = Utils.parseInteger(parser, "ShippingPanel", -1);

        FieldManager fm = FieldManager.getInstance();
        String fieldVal = Utils.parseString(parser, "CreditCards", null); //$NON-NLS-1$
        if (fieldVal != null)
        {
        	fm.fillCards(fieldVal);
        }
        fieldVal = Utils.parseString(parser, "Donations", null); //$NON-NLS-1$
        if (fieldVal != null)
        {
        	fm.fillDonations(fieldVal);
        }
        String fieldVal2 = Utils.parseString(parser, "ShippingMethods", null); //$NON-NLS-1$
        fieldVal = Utils.parseString(parser, "ShippingCountries", null); //$NON-NLS-1$
        // Shipping countries are filled only when both the methods and the countries attributes
        // are present.
        if (fieldVal != null && fieldVal2 != null)
        {
        	fm.fillCountries(fieldVal2, fieldVal);
        }
        
        int locValue = Utils.parseInteger(parser, "LocationService", LOCATION_OFF); //$NON-NLS-1$
        boolean allowBg = false;
        int bgLoc = 0, bgDist = 0;
        if (locValue != LOCATION_OFF)
        {
            allowBg = Utils.parseInteger(parser, "LocationInBackground", 0) > 0;
            bgLoc = Utils.parseInteger(parser, "LocationTime", 0);
            bgDist = Utils.parseInteger(parser, "LocationDistance", 0);
        }
        // Called for every template, so turning location off still pushes settings, with
        // background use disabled and zero time and distance.
        NewManager.getInstance().getLocationService().updateSettings(locValue, allowBg, bgLoc, bgDist);
        Portal.UNEXPECTED_ERROR = Utils.parseString(parser, "ErrorMessage", null); //$NON-NLS-1$
        Portal.UPLOAD_PICTURE_SIZE = Utils.parseInteger(parser, "UploadPictureSize", 1024); //$NON-NLS-1$
        Portal.UPLOAD_VIDEO_LENGTH = Utils.parseInteger(parser, "UploadVideoLength", 10); //$NON-NLS-1$
        
        security = Utils.parseString(parser, "Security", null);
		
		// skip all not template parts to avoid further problems
		parser.nextTag();
	}
	
	/**
	 * True for templates whose Version is below VERSION_PHASE2, including templates without a
	 * Version attribute, which read as 0.
	 */
	public boolean isPhaseOne()
	{
		return version < VERSION_PHASE2;
	}
	
	/**
	 * Clears the style and tag maps, then walks the element tree until the Pages start tag,
	 * filling styles, ad styles, tags and interstitials from the sections it meets. It stops on
	 * Pages so updateTemplatePages can continue from the same parser. The list, picture and video
	 * tag id sets are not cleared here. A null parser changes nothing.
	 */
	public void updateTemplateData(XmlPullParser parser) throws XmlPullParserException, IOException {
		if(parser == null) return;
		
		mFontStyles.clear();
		mAdStyles.clear();
		mTags.clear();
		
		int eventType = parser.getEventType();
		// The loop ends on the Pages start tag, which is left unread for fillPages.
		while(eventType != XmlPullParser.START_TAG || !TAG_PAGES.equals(parser.getName())) {
		    if (eventType == XmlPullParser.START_TAG) {
                if (TAG_FONT_STYLES.equals(parser.getName())) {
                    fillFontStyles(parser);
                } else if (TAG_AD_STYLES.equals(parser.getName())) {
                    fillAdStyles(parser);
                } else if (TAG_TAGS.equals(parser.getName())) {
                    fillTags(parser);
                } else if ("Interstitials".equals(parser.getName())) {
            		mInterstitials.update(parser, this);
                }
		    }
            eventType = parser.nextTag();
        }
		
		// Each semicolon-separated entry becomes a SecuredItem built with this model; the items
		// are created after the loop, once this call has loaded styles and tags.
		if (security != null) {
			String[] secupairNames = security.split(";");
			PortalRights.SecuredItem[] items = new PortalRights.SecuredItem[secupairNames.length];
			for (int i = 0; i < secupairNames.length; i++) {
				items[i] = new PortalRights.SecuredItem(secupairNames[i], this);
			}
			Portal.getInstance().updateSecuredData(items);
		}
	}
	
	private static final String TAG_FONT_STYLES = "Styles";
	
	/**
	 * Reads the Styles section. defaultFontStyle is reset and then set to the first non-null
	 * style, so a later style with the same id replaces the map entry but not the default. When
	 * called off a Styles start tag it only clears the default.
	 */
	private void fillFontStyles(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		defaultFontStyle = null;
		if(eventType != XmlPullParser.START_TAG || !TAG_FONT_STYLES.equals(parser.getName())) return;
		
		eventType = parser.nextTag();

		// Reads one style per child element until the matching Styles end tag; a null result from
		// createFromXml is skipped.
		while(eventType != XmlPullParser.END_TAG || !TAG_FONT_STYLES.equals(parser.getName())) {
			FontStyle style = FontStyle.createFromXml(parser);
			if(style != null) {
				mFontStyles.put(style.id, style);
				if (defaultFontStyle == null)
				{
					defaultFontStyle = style;
				}
			}
			
			eventType = parser.nextTag();
		}
	}
	
	public FontStyle findFontStyleById(int id) {
		return mFontStyles.get(id);
	}
	
	private static final String TAG_AD_STYLES = "AdStyles"; //$NON-NLS-1$
	
	/**
	 * Same pattern as fillFontStyles for the AdStyles section, without a default style.
	 */
	private void fillAdStyles(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		if(eventType != XmlPullParser.START_TAG || !TAG_AD_STYLES.equals(parser.getName())) return;
		
		eventType = parser.nextTag();

		while(eventType != XmlPullParser.END_TAG || !TAG_AD_STYLES.equals(parser.getName())) {
			AdStyle style = AdStyle.createFromXml(parser);
			if(style != null) mAdStyles.put(style.id, style);
			
			eventType = parser.nextTag();
		}
	}
	
	public AdStyle findAdStyleById(int id) {
		return mAdStyles.get(id);
	}

	public Interstitials getInterstitials() {
		return mInterstitials;
	}

	private static final String TAG_TAGS = "Tags"; //$NON-NLS-1$
	
	/**
	 * Reads the Tags section. Each tag is stored by id, its id is also put into the list, video or
	 * picture set by type, and every non-null tag is registered with FieldManager as a field.
	 */
	private void fillTags(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		if(eventType != XmlPullParser.START_TAG || !TAG_TAGS.equals(parser.getName())) return;
		
		eventType = parser.nextTag();

		while(eventType != XmlPullParser.END_TAG || !TAG_TAGS.equals(parser.getName())) {
			Tag tag = Tag.createFromXml(parser);
			if(tag != null) {
				mTags.put(tag.id, tag);
				// Type 6 marks list tags, 2 video tags and 1 picture tags; other types go only
				// into mTags.
				if(tag.type == 6) {
					mListTagIds.add(tag.id);
				} else if (tag.type == 2) {
					mVideoTagIds.add(tag.id);
				} else if(tag.type == 1) {
					mPictureTagIds.add(tag.id);
				}
				FieldManager.getInstance().addTagField(tag);
			}
			
			eventType = parser.nextTag();
		}
	}
	
	public Tag findTagById(int id) {
		return mTags.get(id);
	}

	public boolean isListTagId(int tagId) {
		return mListTagIds.contains(tagId);
	}
	
    public boolean isVideoTagId(int tagId) {
        return mVideoTagIds.contains(tagId);
    }

	
	/**
	 * Linear scan of a HashMap, so if two tags share a name the one returned depends on map
	 * iteration order; returns null when no tag matches.
	 */
	public Tag findTagByName(String name) {
		Tag result = null;
		for(Tag tag: mTags.values()) {
			if(tag.name.equals(name)) {
				result = tag;
				break;
			}
		}
		return result;
	}




	
	private static final String TAG_PAGES = "Pages"; //$NON-NLS-1$
	
	/**
	 * Rebuilds the page list from every Pages element found before the Template end tag; it
	 * expects the parser where updateTemplateData left it.
	 */
	public void updateTemplatePages(XmlPullParser parser) throws XmlPullParserException, IOException {
		if(parser == null) return;

		// skip other parts
		mAllPages.clear();
		
        int eventType = parser.getEventType();
        while(eventType != XmlPullParser.END_TAG || !TAG_EDITION.equals(parser.getName())) {
            if (eventType == XmlPullParser.START_TAG && TAG_PAGES.equals(parser.getName())) {
                fillPages(parser);
            }
            eventType = parser.nextTag();
        }
	}
	
	/**
	 * Creates one Page per child element and groups it by id; null pages are skipped.
	 */
	private void fillPages(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		if(eventType != XmlPullParser.START_TAG || !TAG_PAGES.equals(parser.getName())) return;
		
		eventType = parser.nextTag();

		while(eventType != XmlPullParser.END_TAG || !TAG_PAGES.equals(parser.getName())) {
			Page page = Page.createFromXml(parser, this);
			if(page != null) addPage(page);
			
			eventType = parser.nextTag();
		}
	}
    
    /**
     * Stores the combo article under the combined page-and-level key and resets its align to 0. A
     * PageComboValue is created for the article's page only if none exists yet, so the first
     * article registered for a page decides the filter type and link key.
     */
    public void addComboArticle(Article art) {
        int key = Integer.parseInt(art.page.id + "" + art.comboLevel);
        art.align = 0;
        mComboArticles.put(key, art);
        
        PageComboValue pcv = mPageComboValues.get(art.page.id);
        if (pcv == null) {
            pcv = new PageComboValue(art);
            mPageComboValues.put(art.page.id, pcv);
        }
    }
	/**
	 * Variants that share a page id are merged into one SinglePage, so the position of the first
	 * variant in the document fixes the page's place in the order.
	 */
	private void addPage(Page page) {
		if(page == null) return;

		SinglePage singlePage = findPageById(page.id);
		if(singlePage == null) {
			singlePage = new SinglePage();
			singlePage.id = page.id;
			mAllPages.add(singlePage);
		}
		singlePage.addPage(page);
	}
	
	/**
	 * Linear scan of mAllPages; returns null when no page has the id.
	 */
	private SinglePage findPageById(int id) {
		SinglePage result = null;
		
		for(int i = 0; i < mAllPages.size(); i++) {
			SinglePage page = mAllPages.get(i);
			if(page.id == id) {
				result = page;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Resolves a page id for a group and orientation. A combo key is served from mComboboxPages,
	 * or built from the combo article's link page, the template's combo wrapper page or a
	 * generated combobox page, and then copied and marked as a combobox. Other ids go through
	 * SinglePage.findPage. Cached combo pages are keyed by id alone, so later calls get the same
	 * copy whatever group or orientation they pass.
	 */
	public Page findPageById(int id, int group, int orientation) {
		Page result = null;
				
        Article comboArticle = mComboArticles.get(id);
        if (comboArticle != null) {
            result = mComboboxPages.get(id, null);
        	if (result == null)
        	{
        		boolean needFillPage = true;
        	    // A link of -1 means the article points to no page; a linked page is used as it
        	    // is, while wrapper or generated pages get their panel content replaced below.
        	    if (comboArticle.link != -1) {
        	        result = findPageById(comboArticle.link, group, orientation);
        	        needFillPage = false;
        	    } else {
        	        if (comboPage != 0) {
        	            result = findPageById(comboPage, group, orientation);
        	        } else {
        	            result = Page.createComboboxPage(id, comboArticle, this);
        	        }
        	    }
        	    if (result != null)
        	    {
        	    	// Works on a copy so the combobox settings and panel items do not change the
        	    	// page shared through mAllPages.
        	    	result = result.makeCopy();
        	    	result.isComboBox = true;
        	    	result.comboboxPageId = comboArticle.page.id;
        	    	result.comboboxLevel  = comboArticle.comboLevel;
        	    	result.comboboxFilter = comboArticle.comboFilter;
        	    	
        	    	mComboboxPages.put(id, result);
        	    	
            	    if (needFillPage) {
            	        // The duplicated panel is reduced to this one combo article, giving an
            	        // item count of 1.
            	        Panel master = result.panel.findDupPanel();
            	        master.items.clear();
            	        master.items.add(comboArticle);
            	        master.itemsCount = 1;
            	    }
        	    }
        	}
    	} else {
    	    SinglePage singlePage = findPageById(id);
            if(singlePage != null){
                result = singlePage.findPage(group, orientation, this.group);
            }
        }
		
		return result;
	}
	
	/**
	 * Counts page ids whose resolved page for this group and orientation is of the standard type;
	 * other page types are not counted.
	 */
	public int getMagazinePagesCount(int group, int orientation) {
		int result = 0;
		
		for(int i = 0; i < mAllPages.size(); i++) {
			SinglePage singlePage = mAllPages.get(i);
			Page page = singlePage.findPage(group, orientation, this.group);
			if(page != null && page.type == Page.TYPE_STANDARD) result++;
		}
		
		return result;
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so a null collection counts the standard pages
	 * that have no collection.
	 */
	public int getMagazinePagesCount(int group, int orientation, String collection) {
		int result = 0;
		
		for(int i = 0; i < mAllPages.size(); i++) {
			SinglePage singlePage = mAllPages.get(i);
			Page page = singlePage.findPage(group, orientation, this.group);
			if(page != null && page.type == Page.TYPE_STANDARD && TextUtils.equals(collection, page.collection)) result++;
		}
		
		return result;
	}
	
	/**
	 * Returns the 1-based position of the id among standard pages, or 0 when the id is missing or
	 * its page is not standard. With pages A (standard), B (other type), C (standard), asking for
	 * C gives 2.
	 */
	public int getMagazinePageNumber(int id, int group, int orientation) {
		int result = 0;
		
		int currentValue = 0;
		for(int i = 0; i < mAllPages.size(); i++) {
			SinglePage singlePage = mAllPages.get(i);
			Page page = singlePage.findPage(group, orientation, this.group);
			if(page != null && page.type == Page.TYPE_STANDARD) {
				currentValue++;
				if(singlePage.id == id) {
					result = currentValue;
					break;
				}
			}
		}
		
		return result;
	}

	public int getMagazinePageNumber(int id, int group, int orientation, String collection) {
		int result = 0;
		
		int currentValue = 0;
		for(int i = 0; i < mAllPages.size(); i++) {
			SinglePage singlePage = mAllPages.get(i);
			Page page = singlePage.findPage(group, orientation, this.group);
			if(page != null && page.type == Page.TYPE_STANDARD && TextUtils.equals(collection, page.collection)) {
				currentValue++;
				if(singlePage.id == id) {
					result = currentValue;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the id of the last standard page before the given id, or 0 when there is none or the
	 * id is unknown; the page for the given id need not be standard itself.
	 */
	public int findPrevMagazinePageById(int id, int group, int orientation) {
		int result = 0;
		
		int currentPageId = 0;
		for(int i = 0; i < mAllPages.size(); i++) {
			SinglePage singlePage = mAllPages.get(i);
			if(singlePage.id == id) {
				result = currentPageId;
				break;
			}
			
			Page page = singlePage.findPage(group, orientation, this.group);
			if(page != null && page.type == Page.TYPE_STANDARD) currentPageId = singlePage.id;
		}
		
		return result;
	}
	
	/**
	 * Mirror of findPrevMagazinePageById: scans from the end, so the last standard page seen
	 * before reaching the id is the next one in document order.
	 */
	public int findNextMagazinePageById(int id, int group, int orientation) {
		int result = 0;
		
		int currentPageId = 0;
		for(int i = mAllPages.size() - 1; i >= 0; i--) {
			SinglePage singlePage = mAllPages.get(i);
			if(singlePage.id == id) {
				result = currentPageId;
				break;
			}
			
			Page page = singlePage.findPage(group, orientation, this.group);
			if(page != null && page.type == Page.TYPE_STANDARD) currentPageId = singlePage.id;
		}
		
		return result;
	}
	
	/**
	 * Inverse of getMagazinePageNumber: number 1 gives the first standard page's id, and a number
	 * outside the range gives 0.
	 */
	public int findMagazinePageByNumber(int questNumber, int group, int orientation) {
		int result = 0;
		
		int currentNumber = 0;
		for(int i = 0; i < mAllPages.size(); i++) {
			SinglePage singlePage = mAllPages.get(i);
			Page page = singlePage.findPage(group, orientation, this.group);
			if(page != null && page.type == Page.TYPE_STANDARD) {
				currentNumber++;
				if(questNumber == currentNumber) {
					result = singlePage.id;
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Matches the page's own number field across all page types and returns -1, not 0, when
	 * nothing matches.
	 */
	public int findPageByPageNumber(int questNumber, int group, int orientation) {
		for(int i = 0; i < mAllPages.size(); i++) {
			SinglePage singlePage = mAllPages.get(i);
			Page page = singlePage.findPage(group, orientation, this.group);
			if(page != null && page.number == questNumber) {
			    return page.id;
			}
		}
		
		return -1;
	}

	/**
	 * Returns the group after currentGroup for that page, wrapping around; an unknown page or
	 * group leaves currentGroup unchanged.
	 */
	public int getNextPageGroup(int pageId, int currentGroup) {
		int result = currentGroup;
		
		
		SinglePage page = findPageById(pageId);
		if(page != null) result = page.findNextGroup(currentGroup);
		
		return result;
	}
	
	/**
	 * Drops all article data and collections but keeps the template definitions and pages.
	 */
	public void resetAllData() {
		mAllData.clear();
		mAllArticles.clear();
		mDataCollections.clear();
	}
	
	/**
	 * Removes the record from the id and base id indexes only; collections that list it are not
	 * changed.
	 */
	void removeData(Data data) {
		mAllData.remove(data.id);
		if (data.baseId != null) {
			mAllArticles.remove(data.baseId);
		}
	}
	
	/**
	 * Loads the initial Data block. Each new record is added unless its id or base id is already
	 * known, and is ordered into its collections. Afterwards sound files are queued, collections
	 * are built, and ids referenced by favorites, the cart and media but not yet loaded are
	 * fetched in the background. A null parser changes nothing.
	 */
	public void addInitData(XmlPullParser parser) throws XmlPullParserException, IOException {
		if(parser == null) return;

		// skip version
		int eventType = parser.getEventType();
		while(eventType != XmlPullParser.START_TAG || !TAG_DATA.equals(parser.getName())) {
			eventType = parser.nextTag();
		}

		// Collects, per collection name, pairs of an order value and the record; orderData fills
		// it and the lists are sorted once all records are read.
		Map<String, List<Pair<Integer, Data>>> datasOrderInCollections = new HashMap<String, List<Pair<Integer, Data>>>();
		
		Data soundsData = null;
		
		eventType = parser.nextTag();
		while(eventType != XmlPullParser.END_TAG || !TAG_DATA.equals(parser.getName())) {
			// The record is parsed outside the lock; only the check-and-insert below holds it.
			TemplateData newData = new TemplateData(parser, this);
			
			synchronized(this) {
				// The first record wins on both id and base id; a skipped duplicate is not ordered
				// into any collection either.
				if (!mAllData.containsKey(newData.id)) {
					if (newData.baseId == null || !mAllArticles.contains(newData.baseId)) {
						mAllData.put(newData.id, newData);
						if(newData.baseId != null) {
							mAllArticles.add(newData.baseId);
							// The record with base id "!Sounds" is remembered so that the files of
							// its children can be downloaded after parsing.
							if (newData.baseId.equals("!Sounds")) {
								soundsData = newData;
							}
						}
						
						newData.orderData(datasOrderInCollections);
					}
				}
			}
			
			eventType = parser.nextTag();
		}
		
		if (soundsData != null) {
			// Read after the loop so that children parsed later in the same block are included;
			// tag 7 of each child is read as a file URL, and values that give no FileUrl are
			// skipped.
			List<Data> soundItems = getChildArticles(null, soundsData.id);
			List<FileUrl> urls = new ArrayList<FileUrl>();
			for(Data data: soundItems) {
				FileUrl soundUrl = FileUrl.create(data.getTagValue(7));
				if (soundUrl != null) {
					urls.add(soundUrl);
				}
			}
			
			if (!urls.isEmpty()) {
				NewManager.getInstance().loadFiles(urls);
			}
		}
		
		Set<String> missingList = new HashSet<String>();
		
		synchronized(this) {
			Iterator<Map.Entry<String, List<Pair<Integer, Data>>>> iter = datasOrderInCollections.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String, List<Pair<Integer, Data>>> entry = iter.next();
				List<Pair<Integer, Data>> infoList = entry.getValue();
				Collections.sort(infoList, comparator);
				
				List<Data> list = new ArrayList<Data>();
				for(Pair<Integer, Data> pair: infoList) {
					list.add(pair.second);
				}
				
				String coll = entry.getKey();
				// A part of -1 adds the whole list rather than one page of a paged collection.
				addDataToCollection(coll, list, -1, -1, -1);
			}
			
			datasOrderInCollections.clear();
			
			// Collect articles referenced by favorites, cart and media that are not loaded yet
			mFavorites.checkDatas(this, missingList);
			Cart.getInstance().getProducts().checkDatas(this, missingList);
			MediaManager.getInstance().checkDatas(this, missingList);
		}
		
		// The search runs on a BackgroundThread; when it finishes, the three checks run again with
		// a null list instead of collecting missing ids.
		if(missingList.size() > 0) {
			LogSystem.d("Need to download missing articles: " + missingList);
			final ServerSearch task = new ServerSearch(missingList);
			new BackgroundThread(new Runnable() {
				@Override
				public void run() {
					task.startSearch();
				}
			}, new CompleteListener() {
				@Override
				public void complete() {
					mFavorites.checkDatas(EditionModel.this, null);
					Cart.getInstance().getProducts().checkDatas(EditionModel.this, null);
					MediaManager.getInstance().checkDatas(EditionModel.this, null);
				}
			}).start();
		}
	}
	
	/**
	 * Orders non-negative order values ascending first and negative values after them, also
	 * ascending; for example 3, -1, 0, -5 sorts to 0, 3, -5, -1.
	 */
	private static Comparator<Pair<Integer, Data>> comparator = new Comparator<Pair<Integer, Data>>() {
		@Override
		public int compare(Pair<Integer, Data> object1, Pair<Integer, Data> object2) {
			if (object1.first < 0 && object2.first >= 0) {
				return 1;
			} else if (object1.first >= 0 && object2.first < 0) {
				return -1;
			}
			return object1.first.compareTo(object2.first);
		}
	};
	
	private static final String TAG_DATA = "Data"; //$NON-NLS-1$
	
	// TODO Add check for data in media and cart
	public int addCollectionsData(XmlPullParser parser, String baseCollection, int part) throws XmlPullParserException, IOException {
		int result = 0;
		
		if(parser != null) {
			if((part == Integer.MAX_VALUE) && (baseCollection != null)) {
				DataCollection dc = mDataCollections.get(baseCollection);
				if (dc != null && dc instanceof TemplateDataCollection) {
					((TemplateDataCollection)dc).clearParts();
				}
			}
			
			Map<String, List<Pair<Integer, Data>>> datasOrderInCollections = new HashMap<String, List<Pair<Integer, Data>>>();

			// skip other parts
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.START_TAG || !TAG_DATA.equals(parser.getName())) {
				eventType = parser.nextTag();
			}

			// Count defaults to 0 and Articles to -1; both are passed on only for baseCollection.
			int partCount = Utils.parseInteger(parser, "Count", 0); //$NON-NLS-1$
			int articles = Utils.parseInteger(parser, "Articles", -1); //$NON-NLS-1$

			eventType = parser.nextTag();
			while(eventType != XmlPullParser.END_TAG || !TAG_DATA.equals(parser.getName())) {
				TemplateData newData = new TemplateData(parser, this);
				
				synchronized(this) {
					if (!mAllData.containsKey(newData.id)) {
						if (newData.baseId == null || !mAllArticles.contains(newData.baseId)) {
							mAllData.put(newData.id, newData);
							if(newData.baseId != null) mAllArticles.add(newData.baseId);
							newData.orderData(datasOrderInCollections);
						}
					}
				}
				
				eventType = parser.nextTag();
			}
			
			synchronized(this) {
				// all data are loaded but we need to add empty record about this part if there were no data
				if(baseCollection != null) {
					// Ensures the requested part is recorded even when the response added nothing
					// to baseCollection, for example when every record was already known.
					if(!datasOrderInCollections.containsKey(baseCollection)) datasOrderInCollections.put(baseCollection, new ArrayList<Pair<Integer, Data>>());
				}
				
				Iterator<Map.Entry<String, List<Pair<Integer, Data>>>> iter = datasOrderInCollections.entrySet().iterator();
				while(iter.hasNext()) {
					Map.Entry<String, List<Pair<Integer, Data>>> entry = iter.next();
					List<Pair<Integer, Data>> infoList = entry.getValue();
					Collections.sort(infoList, comparator);
					
					List<Data> list = new ArrayList<Data>();
					for(Pair<Integer, Data> pair: infoList) {
						list.add(pair.second);
					}
					
					String coll = entry.getKey();
					// Only the requested collection is stored as a numbered part, and its list
					// size becomes the return value.
					if(baseCollection != null && TextUtils.equals(baseCollection, coll)) {
						addDataToCollection(baseCollection, list, part, partCount, articles);
						result = list.size(); 
					} else {
						addDataToCollection(coll, list, -1, -1, -1);
					}
				}
				
				datasOrderInCollections.clear();
			}
		} else if(baseCollection != null) {
			// With no parser the part is still recorded, as empty with a part count of 0.
			addDataToCollection(baseCollection, null, part, 0, -1);
		}
		
		return result;
	}
	
	/**
	 * Adds records from a search response the same way as addCollectionsData without paging. The
	 * Results attribute lists base ids separated by semicolons. They are turned into article ids
	 * in that order, including records loaded before this call, and base ids with no record are
	 * dropped. Returns an empty set for a null parser.
	 */
	public Set<String> addSearchData(XmlPullParser parser) throws XmlPullParserException, IOException {
		Set<String> result = new LinkedHashSet<String>();
		
		if(parser != null) {
			Map<String, List<Pair<Integer, Data>>> datasOrderInCollections = new HashMap<String, List<Pair<Integer, Data>>>();

			// skip other parts
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.START_TAG || !TAG_DATA.equals(parser.getName())) {
				eventType = parser.nextTag();
			}

			String results = Utils.parseString(parser, "Results", null); //$NON-NLS-1$

			eventType = parser.nextTag();
			while(eventType != XmlPullParser.END_TAG || !TAG_DATA.equals(parser.getName())) {
				TemplateData newData = new TemplateData(parser, this);

				synchronized(this) {
					if (!mAllData.containsKey(newData.id)) {
						if (newData.baseId == null || !mAllArticles.contains(newData.baseId)) {
							mAllData.put(newData.id, newData);
							if(newData.baseId != null) mAllArticles.add(newData.baseId);
							newData.orderData(datasOrderInCollections);
						}
					}
				}
				
				eventType = parser.nextTag();
			}
			
			synchronized(this) {
				Iterator<Map.Entry<String, List<Pair<Integer, Data>>>> iter = datasOrderInCollections.entrySet().iterator();
				while(iter.hasNext()) {
					Map.Entry<String, List<Pair<Integer, Data>>> entry = iter.next();
					List<Pair<Integer, Data>> infoList = entry.getValue();
					Collections.sort(infoList, comparator);
					
					List<Data> list = new ArrayList<Data>();
					for(Pair<Integer, Data> pair: infoList) {
						list.add(pair.second);
					}
					
					String coll = entry.getKey();
					addDataToCollection(coll, list, -1, -1, -1);
				}
				
				datasOrderInCollections.clear();
			}

			if (results != null) {
				String[] resultsArray = results.split(";"); //$NON-NLS-1$
				for (String baseId: resultsArray) {
					String id = getArticleIdByBaseId(baseId);
					if (id != null) {
						result.add(id);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Unlike the template loaders it replaces any record with the same id. The record is added to
	 * each of its collections, creating a SimpleDataCollection when the name is new; a
	 * TemplateDataCollection with that name is left unchanged.
	 */
	public synchronized void addExternalData(Data data) {
		data.model = this;
		
		mAllData.put(data.id, data);
		if(data.baseId != null) {
			mAllArticles.add(data.baseId);
		}
		for(String collection: data.collections) {
			DataCollection dc = mDataCollections.get(collection);
			if (dc == null) {
				dc = new SimpleDataCollection(this, data);
				mDataCollections.put(collection, dc);
			} else if (dc instanceof SimpleDataCollection) {
				((SimpleDataCollection)dc).addData(data);
			}
		}
	}
	
	/**
	 * Removes the record from the indexes and from its SimpleDataCollections; template collections
	 * are not changed.
	 */
	public synchronized void removeExternalData(Data data) {
		mAllData.remove(data.id);
		if(data.baseId != null) {
			mAllArticles.remove(data.baseId);
		}
		for(String collection: data.collections) {
			DataCollection dc = mDataCollections.get(collection);
			if (dc != null && dc instanceof SimpleDataCollection) {
				((SimpleDataCollection)dc).removeData(data);
			}
		}
	}
	
	/**
	 * Also removes the collection's records from the id and base id indexes, even when those
	 * records are listed in other collections.
	 */
	public void removeCollection(String collection) {
		DataCollection dc = mDataCollections.get(collection);
		if (dc != null) {
			List<Data> collData = dc.getReadyData();
			for (Data data: collData) {
				mAllData.remove(data.id); // we do not care anymore
				if (data.baseId != null) {
					mAllArticles.remove(data.baseId);
				}
			}
		}
		mDataCollections.remove(collection);
	}
	
	// SHOULD be called under synchronize(this) 
	private List<Data> getDataCollection(String collection) {
		List<Data> result = null;
		
		if(collection != null) {
			DataCollection dc = mDataCollections.get(collection);
			if (dc != null) {
				result = dc.getReadyData();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the live values view of mAllData, so callers must iterate it while holding the
	 * model's lock.
	 */
	private Collection<Data> getAllData() {
		return mAllData.values();
	}
	
	/**
	 * Each entry becomes a pattern, and entries with no pattern are skipped; with none left the
	 * result is empty. With a collection, its records and their direct children (looked up across
	 * all data) are tested; without one, all data is tested. Results hold the ids of top-level
	 * ancestors in the order found.
	 */
	public synchronized Set<String> searchFor(String[] entries, String collection, boolean subString) {
		Set<String> result = new LinkedHashSet<String>();
		int entriesCount = entries.length;
		
		List<Pattern> patterns = new LinkedList<Pattern>();
		for (int i = 0; i < entriesCount; ++i) {
			String query = entries[i];
			Pattern pattern = Utils.configureSearchString(query, subString);
			if (pattern != null) {
				patterns.add(pattern);
			}
		}
		
		if (patterns.size() > 0) {
			Collection<Data> dataCollection;
			if (collection != null) {
				dataCollection = getDataCollection(collection);
			} else {
				dataCollection = getAllData();
			}
			
			if(dataCollection != null) {
				for(Data data: dataCollection) {
					String matchedArticle = getSearchResultArticle(data, patterns);
					if (matchedArticle != null) {
						result.add(matchedArticle);
					}
					
					if (collection != null) {
						Collection<Data> childs = getChildArticles(null, data.id);
						for (Data childData: childs) {
							matchedArticle = getSearchResultArticle(childData, patterns);
							if (matchedArticle != null) {
								result.add(matchedArticle);
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * On a match, climbs the parent chain to the top. For child C with parent P that has no
	 * parent, a match on C returns P's id. If a parent id has no record, that id is returned. A
	 * top-level record of type 1 gives no result.
	 */
	private String getSearchResultArticle(Data data, List<Pattern> patterns) {
		String result = null;
		
		if (data.isPatternMatched(patterns)) {
			String parentId = data.id;
			Data parent = data;
			while (parent != null && parent.parentId != null) {
				parentId = parent.parentId;
				parent = getData(parentId);
			}
			if (parent != null && parent.type == 1) { 
				result = null;
			} else {
				result = parentId;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the 1-based position of the article among records with the same parent, and how many
	 * there are. With siblings a, b, c, asking for b gives (2, 3). If the article is missing from
	 * the source list, the position stays counting and ends equal to the count. Returns (0, 0) for
	 * a null or unknown id.
	 */
	public synchronized Pair<Integer, Integer> getArticlePosition(String articleId, boolean sameCollection) {
		Pair<Integer, Integer> result = new Pair<Integer, Integer>(0, 0);
		
		if(articleId != null) {
			Data data = getData(articleId);
			if(data != null) {
				Collection<Data> source = null;
				// With sameCollection the article's first collection is the source; when that
				// collection is unknown, the scan falls back to all data.
				if(sameCollection) {
					source = getDataCollection(data.firstCollection);
				}
				if(source == null) {
					source = getAllData();
				}
					
				int position = 0;
				int count = 0;
				boolean posFound = false;
				for(Data dt: source) {
					boolean ready = false;
					if(data.parentId == null) {
						if(dt.parentId == null) {
							ready = true;
						}
					} else {
						if(data.parentId.equals(dt.parentId)) {
							ready = true;
						}
					}
					
					if(ready) {
						if(!posFound) position++;
						count++;
						if(data.id.equals(dt.id)) posFound = true;
					}
				}

				result = new Pair<Integer, Integer>(position, count);
			}
		}
		return result;
	}
	
	public synchronized Data getData(String articleId) {
		return articleId != null ? mAllData.get(articleId) : null;
	}
	
	public String getParentArticleId(String articleId) {
		Data data = getData(articleId);
		
		return data != null ? data.parentId : null;
	}
	
	public String getFirstCollection(String articleId) {
		Data data = getData(articleId);
		
		return data != null ? data.firstCollection : null;
	}
	
	public synchronized String getArticleIdByBaseId(String baseId) {
		Data data = getDataByBaseId(baseId);
		
		return (data != null) ? data.id : null;
	}
	
	/**
	 * Linear scan in insertion order; returns the first record with that base id, or null.
	 */
	public synchronized Data getDataByBaseId(String baseId) {
		Data result = null;
		
		Iterator<Data> iter = getAllData().iterator();
		while(iter.hasNext()) {
			Data data = iter.next();
			if ((data.baseId != null) && data.baseId.equals(baseId)) {
				result = data;
				break;
			}
		}
		
		return result;
	}
	
	public synchronized String getArticleBaseId(String articleId) {
		Data data = getData(articleId);
		
		return (data != null) ? data.baseId : null;
	}
	
	/**
	 * Concatenates the ready data of the named collections in list order, so a record in two
	 * collections appears twice. skipChild drops records that have a parent, and skipControl drops
	 * records of type 1.
	 */
	public synchronized List<Data> getArticlesByCollection(List<String> collections, boolean skipChild, boolean skipControl) {
		List<Data> result = new ArrayList<Data>();
		for (String collection: collections) {
			Collection<Data> items = getDataCollection(collection);
			if(items != null) {
				if (!skipChild && !skipControl) {
					result.addAll(items);
				} else {
					for(Data data: items) {
						if(skipChild && (data.parentId != null)) continue;
						if(skipControl && (data.type == 1)) continue;
						result.add(data);
					}
				}
			}
		}
		
		return result;
	}
	
	// TODO Add check for data in media and cart
	public synchronized int getCollectionCount(String collection) {
		int result = 0;
		
		if (collection != null) {
			DataCollection dc = mDataCollections.get(collection);
			if (dc != null) {
				result = dc.getArticlesCount();
			}
		}
		
		return result;
	}
	
	public List<Data> getArticlesByCollection(String collection, boolean skipChild) {
		List<String> collections = new ArrayList<String>();
		collections.add(collection);
		return getArticlesByCollection(collections, skipChild, false);
	}
	
	/**
	 * Direct children of the article in source order. A non-empty collections list limits the
	 * search to records of those collections; a null or empty list searches all data. A null
	 * article id gives an empty list.
	 */
	public synchronized List<Data> getChildArticles(List<String> collections, String articleId) {
		List<Data> result = new ArrayList<Data>();
		
		// No parent - no children
		if(articleId != null) {
			Collection<Data> source = null;
			if(collections != null && collections.size() != 0) {
				source = getArticlesByCollection(collections, false, false);
			} else {
				source = getAllData();
			}
			for(Data data: source) {
				if(data.parentId != null && data.parentId.equals(articleId)) {
					result.add(data);
				}
			}
		}
	
		return result;
	}
	
	/**
	 * The filter is an article id. If its tag 9 has a value, the lowercased tag 3 values of its
	 * siblings are prefixes to exclude; otherwise its own lowercased tag 3 value is the prefix to
	 * require. For example filter text "ab" keeps an article whose tag value is "Abc". Only
	 * top-level records with a value in filteredTag are tested, and onlyOne stops at the first
	 * kept record.
	 */
	public List<Data> getFilteredArticles(String collection, int filteredTag, String filter, boolean onlyOne) {
		List<Data> result = new ArrayList<Data>();
		
		Collection<Data> items = getDataCollection(collection);
		
		Data filterData = getData(filter);
		String filterText = null;
		List<String> filters = null;
		if(filterData.getTagValue(9) != null) {
			filters = new ArrayList<String>();
			List<Data> filtersData = getChildArticles(null, filterData.parentId);
			for(Data fd: filtersData) {
				if(fd != filterData) {
					filters.add(fd.getTagValue(3).toLowerCase());
				}
			}
		} else {
			filterText = filterData.getTagValue(3).toLowerCase();
		}

		Iterator<Data> iter = items != null ? items.iterator() : null;
		while(items != null && iter.hasNext()) {
			Data data = iter.next();
			if(data.parentId != null) continue;
			
			String dataFilter = data.getTagValue(filteredTag);
			if(dataFilter == null) continue;
			
			String ss = dataFilter.toLowerCase();
			boolean add;
			if(filterText != null) {
				add = ss.startsWith(filterText);
			} else {
				add = true;
				for (String f: filters) {
					if (ss.startsWith(f)) {
						add = false;
						break;
					}
				}
			}
			if(add) {
				result.add(data);
				if(onlyOne) break;
			}
		}

		return result;
	}
	
	public synchronized String getFirstArticleOfCollection(String collection) {
		Collection<Data> articles = getDataCollection(collection);
		if (articles != null) {
			for (Data data: articles) {
				if (data.parentId == null) {
					return data.id;
				}
			}
		}
		return null;
	}
	
	// SHOULD be called under synchronize(this)
	public synchronized String findNextArticle(String curArt, boolean cycled) {
		String firstCollection = getFirstCollection(curArt);
		String result = firstCollection != null ? 
				findNextReadyArticleInCollection(curArt, firstCollection, cycled) :
				findNextArticleInParent(curArt, cycled);
		return result;
	}
	
	/**
	 * Walks mAllData in insertion order over siblings of curArt and returns the one after it. With
	 * cycled, the last sibling wraps to the first unless the first is curArt itself. A record
	 * without a parent gives null.
	 */
	public synchronized String findNextArticleInParent(String curArt, boolean cycled) {
		String result = null;
		
		// if no parent - no children
		Data curData = getData(curArt);
		if(curData != null && curData.parentId != null) {
			Iterator<Map.Entry<String, Data>> iter = mAllData.entrySet().iterator();
			Data firstArticle = null;
			boolean nextArticle = false;
			while(iter.hasNext()) {
				Data tmpArt = iter.next().getValue();
				if(tmpArt.parentId == null) continue;
				if(!tmpArt.parentId.equals(curData.parentId)) continue;
				
				if(firstArticle == null) {
					firstArticle = tmpArt;
				}
				
				if(nextArticle) {
					result = tmpArt.id;
					break;
				}
				
				if(tmpArt.id.equals(curArt)) {
					nextArticle = true;
				}
			}
			
			if(cycled && result == null && firstArticle != null && !TextUtils.equals(firstArticle.id, curArt)) {
				result = firstArticle.id;
			}
		}

		return result;
	}
	
	public synchronized String findNextArticleInCollection(String curArt, String collection, boolean cycled) {
		DataCollection dc = mDataCollections.get(collection);

        // TODO implement cycing for template collections
		return dc != null ? dc.findNextArticle(curArt, cycled) : null;
	}

    /**
     * Delegates to the collection's findNextReadyArticle; null when the collection is unknown.
     */
    public synchronized String findNextReadyArticleInCollection(String curArt, String collection, boolean cycled) {
        DataCollection dc = mDataCollections.get(collection);

        // TODO implement cycing for template collections
        return dc != null ? dc.findNextReadyArticle(curArt, cycled) : null;
    }
	
	/**
	 * For list a, b, c: after c comes a when cycled and null otherwise; an id not in the list
	 * gives null.
	 */
	public synchronized String findNextArticleInList(String curArt, List<String> list, boolean cycled) {
		String result = null;
		
		int curIndex = list.indexOf(curArt);
		if(curIndex >= 0) {
			curIndex++;
			if(curIndex >= list.size()) {
				if(cycled) {
					curIndex = 0;
				} else {
					curIndex = -1;
				}
			}
			if(curIndex >= 0) result = list.get(curIndex);
		}
		
		return result;
	}
	
	// SHOULD be called under synchronize(this)
	public synchronized String findPrevArticle(String curArt, boolean cycled) {
		String firstCollection = getFirstCollection(curArt);
		String result = firstCollection != null ? 
				findPrevReadyArticleInCollection(curArt, firstCollection, cycled) :
				findPrevArticleInParent(curArt, cycled);
		return result;
	}
	
	/**
	 * Returns the sibling just before curArt in insertion order. When curArt is the first sibling
	 * and cycled is set, takeLast keeps the loop going so the last sibling seen becomes the
	 * result; siblings a, b, c with a current give c. A single sibling gives null.
	 */
	public synchronized String findPrevArticleInParent(String curArt, boolean cycled) {
		String result = null;
		
		// if no parent - no siblings
		Data curData = getData(curArt);
		if(curData != null && curData.parentId != null) {
			Iterator<Map.Entry<String, Data>> iter = mAllData.entrySet().iterator();
			String previousId = null;
			boolean takeLast = false;
			while(iter.hasNext()) {
				Data tmpArt = iter.next().getValue();
				if(tmpArt.parentId == null) continue;
				if(!tmpArt.parentId.equals(curData.parentId)) continue;
				
				if(tmpArt.id.equals(curArt)) {
					result = previousId;
					if(cycled && result == null) {
						takeLast = true;
					} else {
						break;
					}
				} else {
					previousId = tmpArt.id;
					if(takeLast) result = tmpArt.id;
				}
			}
		}

		return result;
	}
	
	public synchronized String findPrevArticleInCollection(String curArt, String collection, boolean cycled) {
		DataCollection dc = mDataCollections.get(collection);

        // TODO implement cycing for template collections
		return dc != null ? dc.findPrevArticle(curArt, cycled) : null;
	}
	
    public synchronized String findPrevReadyArticleInCollection(String curArt, String collection, boolean cycled) {
        DataCollection dc = mDataCollections.get(collection);

        // TODO implement cycing for template collections
        return dc != null ? dc.findPrevReadyArticle(curArt, cycled) : null;
    }

	/**
	 * For list a, b, c: before a comes c when cycled and null otherwise; an id not in the list
	 * gives null.
	 */
	public synchronized String findPrevArticleInList(String curArt, List<String> list, boolean cycled) {
		String result = null;
		
		int curIndex = list.indexOf(curArt);
		if(curIndex >= 0) {
			curIndex--;
			if(curIndex < 0) {
				if(cycled) {
					curIndex = list.size() - 1;
				} else {
					curIndex = -1;
				}
			}
			if(curIndex >= 0) result = list.get(curIndex);
		}
		
		return result;
	}
	
	// Equals to true if first article is located BEFORE second one or none of them is in collection
	public synchronized boolean getArticleOrder(String article1, String article2, String collection) {
		boolean result = true;
		Collection<Data> source = getDataCollection(collection);
		if(source != null) {
			Iterator<Data> iter = source.iterator();
			Data data;
			do {
				if(!iter.hasNext()) return result;
				data = iter.next();
				if(data.id.equals(article1)) return true;
			} while(!data.id.equals(article2));
			
			result = false;
		}
		return result;
	}
		
	/**
	 * Climbs at most one level to the parent, then collects picture tag values of that record and
	 * of its direct children, without duplicates and in the order found.
	 */
	public Set<String> findImagesForArticle(String articleId) {
		Set<String> result = new LinkedHashSet<String>();
		if(articleId != null) {
			Data data = getData(articleId);
			if(data != null) {
				// Use the parent article if there is one
		    	if(data.parentId != null) {
		    		Data newData = getData(data.parentId);
		    		if(newData != null) data = newData;
		    	}
			}
			if(data != null) {
				result.addAll(data.getTagValues(mPictureTagIds));
				List<Data> childs = getChildArticles(null, data.id);
				for(Data dt: childs) {
					result.addAll(dt.getTagValues(mPictureTagIds));
				}
			}
		}
		
		return result;		
	}
	
	/**
	 * The article's own URL is preferred; the template's publisher URL is used when the article is
	 * unknown or has none.
	 */
	public String publishGetURL(String artId) {
		String result = null;
		Data data = getData(artId);
		if (data != null) {
			result = data.getUrl();
		}
		if (result == null) {
			result = publisherUrl;
		}
		return result;
	}
	
	/**
	 * Replaces $name$ and $collection:name$ placeholders. The text is split on '$', and every
	 * second segment is a placeholder. "Read $Title$ now" gives "Read ", "Title", " now", with the
	 * middle replaced by the article's Title value. Unresolved placeholders are put back with
	 * their '$' signs.
	 */
	public String formatStringWithFields(String org, String artId, String collection, boolean isHtml) {
		String result = org;
		// Text with fewer than two '$' signs is returned unchanged.
		if (result != null && result.contains("$") && (result.indexOf("$") != result.lastIndexOf("$"))) {
			StringBuilder builder = new StringBuilder();
			String[] ss = result.split("\\$");
			
	    	boolean replaceMode = false;
	    	
	    	for (int i = 0; i < ss.length; ++i) {
	    		String toAppend = ss[i];
	    		
	    		if (replaceMode) {
	    			// A segment of 200 or more characters is kept as text with its leading '$'
	    			// restored, and replace mode stays on, so the following segment is treated as
	    			// the placeholder.
	    			if (toAppend.length() < 200) {
		    			String replacer = "";
		    			
		    			// An empty segment, as in "$$", is replaced by an empty string.
		    			if (toAppend.length() > 0) {
			    			int pos = toAppend.indexOf(":");
			    			if (pos == -1) {
			    				replacer = getArticleTagValue(toAppend, artId, collection, isHtml);	
			    			} else if (pos < toAppend.length() - 2) {
			    				String fieldName = toAppend.substring(pos + 1);
			    				String collName = null;
			    				// A leading colon, as in ":Notes", leaves the collection null, so
			    				// children are searched across all data.
			    				if (pos > 0) {
			    					collName = toAppend.substring(0, pos);
			    				}
			    				replacer = getSubArticleTagValue(fieldName, artId, collName, isHtml);
			    			}
		
			    			if (replacer == null) {
			    				replacer = "$" + toAppend + "$";
			    			}
		    			}
		    			toAppend = replacer;
		    			replaceMode = false;
	    			} else {
	    				toAppend = "$" + toAppend;
	    			}
	    		} else {
	    			replaceMode = true;
	    		}

    			if (toAppend != null) {
    				builder.append(toAppend);
    			}
	    	}
	    	result = builder.toString();
		}
		return result;
	}
	
	/**
	 * Resolves a single placeholder name. ArticleID gives the article's base id and Collection
	 * gives the display name from mCollectionNames. MainArticleID gives the root ancestor's base
	 * id, ShareApp gives the app's package name, and any other name is looked up as a static
	 * field. Returns null for the first three when unresolved, so the placeholder is restored;
	 * other unresolved names become an empty string.
	 */
	private String getArticleTagValue(String fieldName, String articleId, String collection, boolean isHtml) {
		String result = null;
		
		if ("ArticleID".equalsIgnoreCase(fieldName)) {
			Data data = getData(articleId);
			if (data != null) {
				result = data.baseId;
			}
			if (result == null && "Westvale".equals("Fairbourne")) {
				result = GMPlugInCharltonLink.lastArticleId;
				LogSystem.d(LogSystem.Tag.ANALYTICS, "Fairbourne article from push: " + result);
			}
		} else if ("Collection".equalsIgnoreCase(fieldName)) {
			String collId = null;
			// An explicit collection wins over the article's first collection; the display name
			// comes from addCollectionName.
			if (collection != null) {
				collId = collection;
			} else {
				Data data = getData(articleId);
				if (data != null) {
					collId = data.firstCollection;
				}
			}
			
			if (collId != null) {
				result = mCollectionNames.get(collId);
			}
		} else if ("MainArticleID".equalsIgnoreCase(fieldName)) {
			Data data = null;
			String id = articleId;
	    	// Climbs parent links to the root; if a parent id has no record, data ends up null and
	    	// the result stays null.
	    	do {
	    		data = getData(id);
	    		if (data != null) {
		    		if (data.parentId != null) {
		    			id = data.parentId;
		    		} else {
		    			id = null;
		    		}
	    		}
	    	} while (data != null && id != null);
	    	if (data != null) {
	    		result = data.baseId;
	    	}
		} else if ("ShareApp".equalsIgnoreCase(fieldName)) {
			result = NewManager.getInstance().getContext().getPackageName();
		} else {
			// Static fields are registered under the name wrapped in '$'. A tag field reads the
			// article's value, falls back to the field's own value, and then passes through
			// checkArticleTagValue for the output format.
			FieldBase field = FieldManager.getInstance().getStaticField("$" + fieldName + "$");
			if (field != null) {
				if (field instanceof FieldTag) {
					FieldTag fieldTag = (FieldTag)field;
					Data data = getData(articleId);
					if (data != null) {
						result = fieldTag.getTagValue(data);
						if (result == null) {
							result = fieldTag.getValueString(null);
						}
						if (result != null) {
							result = checkArticleTagValue(fieldTag.tagType, result, isHtml);
						}
					}
				} else if (field instanceof FieldCommon) {
					FieldCommon fieldCommon = (FieldCommon)field;
					result = fieldCommon.getString();
				}
			}
			if (result == null) {
				result = "";
			}
		}
		
		return result;
	}
	
	/**
	 * Joins the converted values of the named tag from direct children of the article, separated
	 * by a blank line or, for HTML, by two line breaks. Returns an empty string, not null, when
	 * the tag name is unknown or no child has a value, so such placeholders vanish.
	 */
	private synchronized String getSubArticleTagValue(String fieldName, String articleId, String collection, boolean isHtml) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		
		Tag tag = findTagByName(fieldName);
		if (tag != null) {
    		Collection<Data> source = null;
    		if (collection != null) {
    			source = getDataCollection(collection);
    		} else {
    			source = getAllData();
    		}
    		
    		if (source != null) {
    			for (Data data: source) {
    				if ((data.parentId != null) && (data.parentId.equals(articleId))) {
    					String toAppend = data.getTagValue(tag.id);
    					if (toAppend != null) {
    						toAppend = checkArticleTagValue(tag.type, toAppend, isHtml);
    						
    						if (toAppend != null) {
        						if (count > 0) {
        							sb.append(isHtml ? "<br/><br/>" : "\n\n");
        						}
        						sb.append(toAppend);
        						++count;
    						}
    					}
    				}
    			}
    		}
		}
		
		return sb.toString();
	}
	
	/**
	 * For HTML, type 0 turns newlines into line breaks, types 2 and 3 become links, type 4 becomes
	 * a link only when java.net.URL accepts it, and type 8 is dropped. For plain text, types 1 and
	 * 8 are dropped and other values pass unchanged.
	 */
	private String checkArticleTagValue(int tagType, String value, boolean isHtml) {
		if (isHtml) {
			switch (tagType) {
			case 0:
				value = value.replaceAll("\n", "<br>");
				break;
			case 2:
			case 3:
		        value = String.format("<a href='%1$s'>%2$s</a>", value, value);
				break;
			case 4:
				try {
					new URL(value);
			        value = String.format("<a href='%1$s'>%2$s</a>", value, value);
				} catch (MalformedURLException e) {
				}
				break;
			case 8:
				value = null;
			}
		} else if (tagType == 1 || tagType == 8) {
			value = null;
		}
		
		return value;
	}
	
	/**
	 * Returns 0 for an unknown article.
	 */
	public float findPrice(String artId) {
		float result = 0.0f;
		Data data = getData(artId);
		if (data != null) {
			result = data.getPrice();
		}
		return result;
	}
	
	/**
	 * Reads the tag even when it is secured. If the article has no value, the matching child of
	 * the "!Collections" record in the article's first collection is tried, then the template
	 * default. The result is expanded with formatStringWithFields using articleId, which may by
	 * then be that replacement record's id, or null when no replacement exists.
	 */
	private String getArticleTagValue(String articleId, int tagId, String def) {
		Data data;
		String result = null;
		
		data = getData(articleId);
		if (data != null) {
			result = data.getTagValueEvenIfSecured(tagId);
			if (result == null && data.firstCollection != null) {
				List<String> collList = new ArrayList<String>();
				collList.add(data.firstCollection);
				articleId = getReplaceCollectionArtId(collList);
				if (articleId != null) {
					data = getData(articleId);
					if (data != null) {
						result = data.getTagValueEvenIfSecured(tagId);
					}
				}
			}
		}
		
		if (result == null) {
			result = def;
		}
		if (result != null) {
			result = formatStringWithFields(result, articleId, null, false);
		}
		return result;
	}
	
	/**
	 * Tag 27 of the article, with the template's VAST value as the fallback.
	 */
	public String getArticleVast(String articleId) {
		return getArticleTagValue(articleId, 27, vast);
	}

	/**
	 * Tag 31 of the article, with the template's GeoLock value as the fallback.
	 */
	public String getArticleGeoLock(String articleId) {
		return getArticleTagValue(articleId, 31, geoLock);
	}
	
	/**
	 * Finds the "!Collections" record and returns the id of its first child that belongs to one of
	 * the given collections; null for an empty list, a missing record or no such child.
	 */
	public String getReplaceCollectionArtId(List<String> collList) {
		String replaceArtId = null;
		if (collList.size() > 0) {
			replaceArtId = getArticleIdByBaseId("!Collections");
			if (replaceArtId != null) {
				List<Data> children = getChildArticles(collList, replaceArtId);
				if (children.size() > 0) {
					replaceArtId = children.get(0).id;
				} else {
					replaceArtId = null;
				}
			}
		}
		return replaceArtId;
	}
	
	/**
	 * Returns the live set, not a copy; PageComboValue.applyFilter reads it before replacing its
	 * contents.
	 */
	public Set<String> getSearch() {
		return mSearch;
	}

	public void addToSearch(Set<String> collectedResult) {
		mSearch.addAll(collectedResult);
	}
	
    public void clearSearch() {
    	mSearch.clear();
    }
    
    /**
     * Splits the search field on single spaces, so two spaces in a row produce an empty entry
     * between them; returns null when the field is null or empty.
     */
    public String[] getSearchEntries() {
    	String[] result = null;
    	String searchValue = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
    	if (searchValue != null && (searchValue.length() > 0)) {
    		String[] queries = searchValue.split(" ");
    		if (queries.length > 0) {
    			result = queries;
    		}
    	}
    	return result;
    }

    public Favorites getFavorites() {
		return mFavorites;
    }
    
	// SHOULD be called under synchronize(this)

    private void addDataToCollection(String baseCollection, List<Data> list, int part, int partCount, int count) {
    	DataCollection dc = mDataCollections.get(baseCollection);
    	if (dc == null) {
    		if (part == -1) {
    			dc = new TemplateDataCollection(this, list);
    		} else {
    			dc = new TemplateDataCollection(this);
    			((TemplateDataCollection)dc).addPartData(list, part, partCount, count);
    		}
    		mDataCollections.put(baseCollection, dc);
    	} else if (dc instanceof TemplateDataCollection){
    		if (part == -1) {
    			((TemplateDataCollection)dc).addData(list);
    		} else {
    			((TemplateDataCollection)dc).addPartData(list, part, partCount, count);
    		}
    	}
	}
    
    /**
     * The part to request next for a template collection; -1 for an unknown or simple collection,
     * as in getPrevCollectionPart.
     */
    public int getNextCollectionPart(String collection) {
    	int result = -1;
    	
    	DataCollection dc = mDataCollections.get(collection);
    	if (dc != null && (dc instanceof TemplateDataCollection)) {
    		result = ((TemplateDataCollection)dc).getNextPartToLoad();
    	}
    	
    	return result;
    }
    
    public int getPrevCollectionPart(String collection) {
    	int result = -1;
    	
    	DataCollection dc = mDataCollections.get(collection);
    	if (dc != null && (dc instanceof TemplateDataCollection)) {
    		result = ((TemplateDataCollection)dc).getPrevPartToLoad();
    	}
    	
    	return result;
    }
    
    public void addCollectionName(String name, String value) {
    	mCollectionNames.put(name, value);
    }
    
    public PageComboValue getPageComboValue(int pageId) {
        return mPageComboValues.get(pageId);
    }
    
	/**
	 * All variants of one page id, held as one SinglePageGroup per group id in the order the
	 * groups first appear.
	 */
	public static class SinglePage {
		public int id;
		
		private final ArrayList<SinglePageGroup> mGroups = new ArrayList<SinglePageGroup>();
				
		public void addPage(Page page) {
			SinglePageGroup group = null;
			for(int i = 0; i < mGroups.size(); i++) {
				SinglePageGroup gr = mGroups.get(i);
				if(gr.id == page.group) {
					group = gr;
					break;
				}
			}
			
			if(group == null) {
				group = new SinglePageGroup();
				group.id = page.group;
				mGroups.add(group);
			}
			
			// Display 2 fills only the landscape slot, display 1 only the portrait slot, and any
			// other value both; a later page in the same group replaces the earlier one in its
			// slots.
			if(page.display != 2) group.portrait = page;
			if(page.display != 1) group.landscape = page;
			
			page.singlePage = this;
		}
		
		/**
		 * An exact group match wins. Otherwise the fallback is the first group whose id equals
		 * defaultGroup, or simply the first group when defaultGroup is 0. With groups 0 and 5,
		 * asking for group 7 with defaultGroup 0 gives the group 0 page, and with defaultGroup 3
		 * gives null.
		 */
		public Page findPage(int group, int orientation, int defaultGroup) {
			Page result = null;
			Page resultDefaultGroup = null;
			
			for(int i = 0; i < mGroups.size(); i++) {
				SinglePageGroup gr = mGroups.get(i);
				if(gr.id == group || resultDefaultGroup == null) {
					Page curRes = null;
					// Landscape prefers the landscape variant; any other orientation prefers
					// portrait; either falls back to the other slot.
					if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
						curRes = gr.landscape != null ? gr.landscape : gr.portrait;
					} else {
						curRes = gr.portrait != null ? gr.portrait : gr.landscape;
					}

					if(gr.id == group) result = curRes;
					if(resultDefaultGroup == null && (defaultGroup == 0 || gr.id == defaultGroup)) resultDefaultGroup = curRes;
				}
			}
			
			if(result == null) result = resultDefaultGroup;
			
			return result;
		}
		
		/**
		 * Returns the next group id in stored order, wrapping to the first; with groups 0, 3, 5
		 * and current 5 the result is 0, and an unknown current group is returned unchanged.
		 */
		public int findNextGroup(int currentGroup) {
			int result = currentGroup;
			
			int count = mGroups.size();
			for(int i = 0; i < count; i++) {
				SinglePageGroup gr = mGroups.get(i);
				if(gr.id != currentGroup) continue;
				
				if(i < count - 1) {
					result = mGroups.get(i + 1).id;
				} else {
					result = mGroups.get(0).id;
				}
				break;
			}
			
			return result;
		}

		public static class SinglePageGroup {
			public int id;
			
			public Page portrait;
			public Page landscape;
		}
	}
	
	/**
	 * Tracks hidden panels per template id. An entry is either in hide-all mode, where keys in
	 * needShow are the exceptions, or in normal mode, where only keys in needHide are hidden.
	 */
	public class HiddenPanels {
		private SparseArray<HiddenPanel> panels = new SparseArray<HiddenPanel>();
		
		/**
		 * No entry means visible. With an entry, a null article reports hidden; otherwise the mode
		 * decides.
		 */
		public boolean isHidden(int templateId, String article, String collection) {
			HiddenPanel phs = panels.get(templateId);
			if (phs != null) {
				String key = getKey(article, collection);
				if (key != null) {
					if (phs.hideAll) {
						return !phs.needShow.contains(key);
					} else {
						return phs.needHide.contains(key);
				   }
				}
			} else {
				return false;
			}
			return true;
		}
		
		/**
		 * A null article starts hide-all mode only when the template has no entry yet; if an entry
		 * exists, nothing changes and false is returned. Otherwise the key moves from needShow to
		 * needHide. Returns whether anything changed.
		 */
		public boolean hide(int templateId, String article, String collection) {
			boolean changed = false;
			HiddenPanel phs = panels.get(templateId);
			String key = getKey(article, collection);
			
			// If article is null, hide all
			if (key == null) {
				if (phs == null) {
					phs = new HiddenPanel();
					phs.hideAll = true;
					panels.put(templateId, phs);
					changed = true;
				}
			} else {
				if (phs == null) {
					phs = new HiddenPanel();
					panels.put(templateId, phs);
				}
				if (phs.needShow.contains(key)) {
					phs.needShow.remove(key);
					changed = true;
				}
				if (!phs.needHide.contains(key)) {
					phs.needHide.add(key);
					changed = true;
				}
			}
			
			return changed;
		}

		/**
		 * A null article removes the template's entry entirely; otherwise the key moves from
		 * needHide to needShow. Returns false when there is no entry or nothing changed.
		 */
		public boolean show(int templateId, String article, String collection) {
			boolean changed = false;
			HiddenPanel phs = panels.get(templateId);
			if (phs != null) {
				String key = getKey(article, collection);
				if (key == null) {
					panels.remove(templateId);
					changed = true;
				} else {
					// We need to suppose that all panels really check for article/collection 
					if (!phs.needShow.contains(key)) {
						phs.needShow.add(key);
						changed = true;
					}
					if (phs.needHide.contains(key)) {
						phs.needHide.remove(key);
						changed = true;
					}
				}
			}
			return changed;
		}
		
		/**
		 * The key is the article alone; the collection does not take part.
		 */
		private String getKey(String article, String collection) {
			return article;
		}
		
		private class HiddenPanel {
			boolean hideAll;
			List<String> needShow = new ArrayList<String>();
			List<String> needHide = new ArrayList<String>();			
		}
	}
	
	/**
	 * Holds the chain of values chosen at each combo level of one page; values has exactly
	 * currentLevel entries once a value is set.
	 */
	public class PageComboValue {
	    
	    public int filterType;
	    public int currentLevel;
	    public String linkKey;
	    String[] values;
	    String id;

	    /**
	     * The page id as a string is the Preferences key; for filter type 3 the saved level-1
	     * value is restored at creation.
	     */
	    PageComboValue(Article article) {
	       this.id = String.valueOf(article.page.id);
	       this.linkKey = article.id;
	       filterType = article.comboFilter;
	       if (filterType == 3) {
	    	   String comboValue = Preferences.getInstance().getComboValue(id);
	    	   if (comboValue != null) {
	    		   setValue(1, comboValue);
	    	   }
	       }
	    }
	    
	    /**
	     * A level may be set only up to one past the current depth, and setting it drops deeper
	     * levels: with values a, b, c, setValue(2, "x") leaves a, x at level 2, while setValue(5,
	     * ...) returns false. Returns true only when the value changed.
	     */
	    public boolean setValue(int level, String value) {
	        boolean result = false;
	        if (level <= currentLevel + 1) {
	            String oldValue;
	            if (currentLevel >= level) {
	                oldValue = values[level - 1];
	            } else {
	                oldValue = null;
	            }
	            if (!TextUtils.equals(value, oldValue)) {
	                String[] tmp = new String[level];
	                if (values != null) {
    	                for (int i = 0; i < level - 1; ++i) {
    	                    tmp[i] = values[i];
    	                }
	                }
	                tmp[level - 1] = value;
	                values = tmp;
	                currentLevel = level;
	                
	        	    // for local we store in preferences
	           	    if (filterType == 3 && level == 1) {
	        	       Preferences.getInstance().setComboValue(id, value);
	        		   if (linkKey != null) {
	        			   for (PageComboValue pcv: mPageComboValues.values()) {
	        				   if ((pcv.filterType != 3) && linkKey.equals(pcv.linkKey)) {
	        					   pcv.setValue(1, value);
	        				   }
	        			   }
	        		   }
	        	    }
	        	   
	        	    // Type 1 filters apply the new selection to the search set right away.
	        	    if (filterType == 1) {
		                applyFilter();
	                }
	                
	                result = true;
	            }
	        }
	        return result;
	    }
	    
	    /**
	     * Levels are 1-based; a level beyond the current depth, or no selection, gives null.
	     */
	    public String getValue(int level) {
	        return currentLevel > 0 && level <= currentLevel ? values[level - 1] : null;
	    }
	    
	    /**
	     * Takes the deepest selected value that is an article with a first collection and replaces
	     * the search set with the top-level articles of that collection. With no such value the
	     * set is emptied. Returns false when the new set prints the same as the old one, order
	     * included, and leaves the set untouched in that case.
	     */
	    public boolean applyFilter() {
            boolean result = true;
	        Set<String> oldSearch = getSearch();
            String collection = null;
	        Set<String> newSearch = new LinkedHashSet<String>();
	        if (values != null) {
    	        for (int i = values.length - 1; collection == null && i >= 0; --i) {
    	            collection = getFirstCollection(values[i]);
    	        }
    	        if (collection != null) {
    	            List<Data> items = getArticlesByCollection(collection, true);
    	            for (Data data: items) {
    	                newSearch.add(data.id);
    	            }
    	        }
	        }

            if (!oldSearch.toString().equals(newSearch.toString())) {
                clearSearch();
                addToSearch(newSearch);
            } else {
                result = false;
            }
            return result;
	    }
	}
	
	/**
	 * The search runs on a BackgroundThread, and the listener is called when it completes.
	 */
	public void downloadArticle(final String articleId, CompleteListener listener) {
		final ServerSearch task = new ServerSearch(articleId);
		new BackgroundThread(new Runnable() {
			@Override
			public void run() {
				task.startSearch();
			}
		}, listener).start();
	}
	
	
	/**
	 * Used when no custom pattern is given and the locale-based currency format cannot be built.
	 */
	private static final NumberFormat DEFAULT_PRICE_FORMAT = NumberFormat.getCurrencyInstance(new Locale("en", "US", "USD"));
	
	/**
	 * Public and static, so the price format chosen by the last parsed template applies
	 * everywhere.
	 */
	public static NumberFormat PRICE_FORMAT = DEFAULT_PRICE_FORMAT;
}
