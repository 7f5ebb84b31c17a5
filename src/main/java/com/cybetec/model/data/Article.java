/*
 * Builds one article node of a page layout from an XML element and holds its parsed display,
 * command, data-binding and input settings. createFromXml checks for an "A" start tag, runs the
 * parsing constructor over its attributes, then reads the child elements into the inherited items
 * list: "P" children become Panels and the rest recurse back into createFromXml. While parsing,
 * the constructor also sets flags on the shared Page, such as favourites, search, video, plugins
 * and screenshot panels. Text from "DS" is scanned for $...$ placeholders, which findFields
 * normalises and the constructor resolves to FieldBase entries. The other methods answer
 * display-time questions from that parsed state, often by walking the parent chain.
 */
package com.cybetec.model.data;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextPaint;

import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldCheckBox;
import com.cybetec.field.FieldCombo;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldTag;
import com.cybetec.field.FieldTyped;
import com.cybetec.model.CmdData;
import com.cybetec.model.DynamicFocus;
import com.cybetec.model.EpubUrl;
import com.cybetec.model.LoadAd;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.ui.UINodeVideo;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.util.HtmlFixedParser;
import com.cybetec.util.Utils;
import com.google.android.gms.ads.AdSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Article extends BasePanel {
	public static final String ATT_NAME = "Name";

	public static final int NO_FILTER = 0;
	public static final int AUTO_FILTER = 1;
	public static final int FILTER_BY_COMMAND = 2;
	public static final int FILTER_DEFAULT = 3;

	// DD
	public static final int DATA_TYPE_ARTICLE = 0;
	public static final int DATA_TYPE_PLUGIN = 1;
	public static final int DATA_TYPE_COMBO = 2;
	public static final int DATA_TYPE_SUB_ARTICLE = 3;
	public static final int DATA_TYPE_DATA_COLLECTION = 4;
	public static final int DATA_TYPE_DATA_COLLECTION_ALL = 5;
	public static final int DATA_TYPE_CART = 6;
	public static final int DATA_TYPE_PARENT = 7;
	public static final int DATA_TYPE_FAVOURITE = 8;
	public static final int DATA_TYPE_SEARCH = 9;
	public static final int DATA_TYPE_REPLACE_COLLECTION = 10;
	public static final int DATA_TYPE_NEXT_ARTICLE = 11;
	public static final int DATA_TYPE_PREV_ARTICLE = 12;
	public static final int DATA_TYPE_NOW_PLAYING = 13;
	public static final int DATA_TYPE_DOWNLOADED_MEDIA = 14;
	public static final int DATA_TYPE_SELECTED_ARTICLE = 15;

	// TJ
	public static final int KEYBOARD_BASE_ON_FIELD = -1;
	/**
	 * KEYBOARD_BASE_ON_FIELD (-1) is the default for "TJ", and it makes getInputType ask the
	 * single user field for its input type.
	 */
	public static final int KEYBOARD_STANDART = 0;
	public static final int KEYBOARD_ASCII = 1;
	public static final int KEYBOARD_NUMBERS_PUNCTUATIONS = 2;
	public static final int KEYBOARD_URL = 3;
	public static final int KEYBOARD_NUMBER_PAD = 4;
	public static final int KEYBOARD_PHONE_PAD = 5;
	public static final int KEYBOARD_NAME_PHONE = 6;
	public static final int KEYBOARD_EMAIL = 7;
	public static final int KEYBOARD_DECIMAL_PAD = 8;
	public static final int KEYBOARD_TWITTER = 9;
	public static final int KEYBOARD_WEB_SEARCH = 10;
	public static final int KEYBOARD_NONE = 11;

	// TA
	public static final int TEXT_TOP_LEFT = 0;
	public static final int TEXT_MIDDLE_LEFT = 1;
	public static final int TEXT_BOTTOM_LEFT = 2;
	public static final int TEXT_TOP_CENTER = 3;
	public static final int TEXT_MIDDLE_CENTER = 4;
	public static final int TEXT_BOTTOM_CENTER = 5;
	public static final int TEXT_TOP_RIGHT = 6;
	public static final int TEXT_MIDDLE_RIGHT = 7;
	public static final int TEXT_BOTTOM_RIGHT = 8;
	public static final int TEXT_TOP_JUSTIFY = 9;
	public static final int TEXT_MIDDLE_JUSTIFY = 10;
	public static final int TEXT_BOTTOM_JUSTIFY = 11;
    public static final int TEXT_TOP_AUTO = 12;
    public static final int TEXT_MIDDLE_AUTO = 13;
    public static final int TEXT_BOTTOM_AUTO = 14;

	// TD
	public static final int DISPLAY_MODE_TEXT_TOP = 0;
	public static final int DISPLAY_MODE_TEXT_CENTER = 1;
	public static final int DISPLAY_MODE_TEXT_SCROLLBAR = 2;
	public static final int DISPLAY_MODE_TEXT_COLUMN = 3;
	public static final int DISPLAY_MODE_TEXT_TOP_ELLIPSIS = 4;
	public static final int DISPLAY_MODE_TEXT_CENTER_ELLIPSIS = 5;

	// TI
	public static final int INDICATOR_TYPE_MAGAZINE_PAGE = 0;
	public static final int INDICATOR_TYPE_SECTION_PAGE = 1;
	public static final int INDICATOR_TYPE_FLOATING_PAGE = 2;
	public static final int INDICATOR_TYPE_SCROLL_PAGE_ITEM = 3;
	public static final int INDICATOR_TYPE_SIBLING_ARTICLES = 4;
	public static final int INDICATOR_TYPE_SIBLING_ARTICLES_SAME = 5;
	public static final int INDICATOR_TYPE_NOW_PLAYING = 6;
    public static final int INDICATOR_TYPE_TRACK_POSITION = 7;

	// TN
	public static final int INDICATOR_STYLE_BULLETS = 0;
	public static final int INDICATOR_STYLE_TEXT = 1;
	public static final int INDICATOR_STYLE_PICTURES = 2;
	public static final int INDICATOR_STYLE_TEXT_WO_TOTAL = 3;

    // TD
    public static final int DISPLAY_MODE_TEXT_TRUNCATE = 4;
    public static final int DISPLAY_MODE_TEXT_ELLIPSIS = 5;

	// DK
	public static final int LINK_TO_PAGE = 0;
	public static final int LINK_TO_PANEL = 1;
	public static final int LINK_TO_PAGE_PREVIEW = 2;
	public static final int LINK_TO_SCROLL_PANEL = 3;

	public static final int SLIDER_TYPE_TAG = 0;
	public static final int SLIDER_TYPE_NOW_PLAYING = 1;
	public static final int SLIDER_TYPE_EPUB_LTR = 2;
	public static final int SLIDER_TYPE_EPUB_RTL = 3;
	public static final int SLIDER_TYPE_BRIGHTNESS = 4;
	public static final int SLIDER_TYPE_PLUGIN = 5;
	public static final int SLIDER_TYPE_FONT_SIZE = 6;

    public static final int USE_WEB_PAGE = 0;
    public static final int USE_EXTERNAL_BROWSER = 1;
    public static final int OPEN_WITHIN_THE_CONTROL = 2;

	public static final int AUTO_PLAY_FULLSCREEN = 1;
	public static final int AUTO_PLAY_WINDOW = 2;
	public static final int NO_AUTO_PLAY = 0;

	public static final int ARTICLE_TYPE_ARTICLE = 0;
	public static final int ARTICLE_TYPE_ITEM = 1;
	public static final int ARTICLE_TYPE_BUTTON = 2;
	public static final int ARTICLE_TYPE_INDICATOR = 3;
	public static final int ARTICLE_TYPE_LINE = 4;
	public static final int ARTICLE_TYPE_COMMERCIAL = 5;
	public static final int ARTICLE_TYPE_PROGRESS_BAR = 6;
	public static final int ARTICLE_TYPE_TICKER = 7;
	public static final int ARTICLE_TYPE_CHECKBOX = 8;
    public static final int ARTICLE_TYPE_SLIDER = 9;
    public static final int ARTICLE_TYPE_VIDEO_OUTPUT = 10;

	public int articleType;
	public int dataType;
	public int tagId;
	public int tagType;
	public int templateWidth;
	public String id;
	public String name;
	public Command command;
	public Command commandLong;
	public int linkTo;
	public int linkToLong;
	public AdStyle adStyle;
	public int numberOfParentPanel;
	/**
	 * Created empty for every instance, so makeCopy can addAll into the copy's own list; names are
	 * stored lower-cased unless the command is SELECT_FONT.
	 */
	public List<String> collections = new ArrayList<String>();
	/**
	 * Stays null until "DX" supplies at least one non-empty name other than "!Duplicates".
	 */
	public List<String> skipCollections;
	public boolean skipPresentedArticles;
    public int crop;
    public int templateHeight;
    public int rotation;
	public int displayMode;
    public int pageNumber;
	public int indicatorType;
	public int indicatorStyle;
	public int enlargeAllowed;
	public int sliderType;
	public CharSequence text;
    public boolean linkToAnotherPage;
	public FontStyle fontStyle;
	public FontStyle focusedFontStyle;
	public int textAlignment;
	/**
	 * Stored as a ratio: the attribute value is in percent and is divided by 100 during parsing.
	 */
	public float lineSpacing;
	public Picture focusedPicture;
	/**
	 * Integer.MAX_VALUE means the "BL" attribute was absent, so no focused background colour was
	 * given.
	 */
	public int focusedColor;
	public int focusedBorderColor;
	public int shadowColor;
	public int shadowX;
	public int shadowY;
	public int shadowRadius;
	public int tabOrder;
    public int externalBrowser;
	public int autoPlay;
	/**
	 * Both flags come from the single "TU" value: 0 sets neither, 1 sets only clearOnUpload, and 2
	 * or more sets both.
	 */
	public boolean clearOnUpload;
    public boolean clearOnPageOpen;
	public String validMask;
	public int animationSpeed;
	public GMPlugIn plugIn;
	public String plugInParameter;
	public int comboLevel;
	public int comboFilter;
	public int keyboardType;
	public String comboParentId;
	/**
	 * Holds every placeholder in the text that FieldManager recognised; it is null when there were
	 * none or none resolved.
	 */
	public List<FieldBase> userFields;
	/**
	 * Set only when the whole text is one placeholder, such as "$email$", and exactly one field
	 * resolved.
	 */
	public FieldBase singleUserField;
	public DynamicFocus inDynamicFocus;
	public boolean inStaticFocus;
	public String duplicateKey;
    public int indicatorCount;
    public int indicatorPosition;
    public boolean wrapToHeight;
    public boolean isBrowser;
    public boolean hasBaseId;
    public CharSequence tagText;
    public Picture tagPicture, tagFocusedPicture;
    public String userFieldHint;
    public UINodeVideo uiNodeVideo;
    public ScreenPicture focusedScreenPicture;
    public EpubUrl epubUrl;
    public TemplateUrl templateUrl;
    public CmdData cmdData;
    public boolean isCmdTagText;
    /**
     * Count parsed from a "$photoN$" or "$videoN$" placeholder; for "$photo3$" it is 3, and it
     * defaults to 0.
     */
    public int photoVideoNumber;

	/**
	 * Leaves every field at its default; makeCopy and createFromXml start from this, and
	 * createFromXml returns such an empty article when the parser is not on an "A" start tag.
	 */
	private Article() {
        super();
    }

	/**
	 * Reads the attributes of the current "A" start tag without moving the parser, so
	 * createFromXml must advance it afterwards. The order of some steps matters: tagType is needed
	 * before the text is parsed, and command is needed before the collections are read.
	 */
	protected Article(XmlPullParser parser, BasePanel parent, Page page) throws XmlPullParserException, IOException {
		super(parser, parent, page);

        id = parseArticleId(parser, "ID");
        // An article with no own ID takes the ID of its nearest ancestor Article; the loop stops
        // at the first one found or at the root.
        if (id == null) {
            BasePanel pp = parent;
            while(id == null && pp != null) {
                if (pp instanceof Article) {
                    id = ((Article)pp).id;
                }
                pp = pp.parent;
            }
        }
		templateWidth = Utils.parseInteger(parser, "LW", 0);
        templateHeight = Utils.parseInteger(parser, "LH", 0);
		dataType = Utils.parseInteger(parser, "DD", 0);
		if (dataType == DATA_TYPE_FAVOURITE) {
			page.hasFavorites = true;
		} else if (dataType == DATA_TYPE_SEARCH) {
			page.hasSearch = true;
        } else if (dataType == DATA_TYPE_NOW_PLAYING) {
            page.hasMediaPlayItem = true;
		} else if (dataType == DATA_TYPE_DOWNLOADED_MEDIA) {
			page.hasMediaDownloads = true;
		}
		articleType = Utils.parseInteger(parser, "DA", 0);
		// Checkbox articles are treated as buttons from here on, so later checks against
		// ARTICLE_TYPE_BUTTON, such as the resize and alignment defaults, also apply to them.
		if (articleType == ARTICLE_TYPE_CHECKBOX) {
			articleType = ARTICLE_TYPE_BUTTON;
		}

        // if article is NOT button - resize enabled
		resizeType = Utils.parseInteger(parser, "TR", (articleType == ARTICLE_TYPE_BUTTON) ? 0 : 1);
        // Resize type 4 is turned into type 1, with the current height kept as the upper bound in
        // maxHeight.
        if (resizeType == 4) {
            resizeType = 1;
            maxHeight = height;
        }

		tagId = Utils.parseInteger(parser, "DT", -1);
		if (tagId == 19) {
			page.isHasRemoteVideo = true;
		}
		tagType = 0;
		// tagType stays 0 when no "DT" is given or the model has no tag with that ID; a tagType of
		// 0 is what later allows placeholder parsing of the text.
		if (tagId != -1) {
			Tag tag = page.model.findTagById(tagId);
			if (tag != null) {
				tagType = tag.type;
			}
		}
        if (tagType == 4 && resizeType == 1) {
            page.hasBigHTML = true;
        }

		linkTo = Utils.parseInteger(parser, "DK", 0);
        command = Command.valueOf(Utils.parseInteger(parser, "DC", 0));
		if (command == null) {
			command = Command.NO_COMMAND;
		}
		linkToLong = Utils.parseInteger(parser, "FG", 0);
		commandLong = Command.valueOf(Utils.parseInteger(parser, "FR", 0));
		if (commandLong == null) {
			commandLong = Command.NO_COMMAND;
		}

        // For any screenshot-sharing command, the inherited link, when positive, is registered
        // with the page as a screenshot panel; the long-press command is not checked here.
        switch(command) {
            case SHARE_SCREENSHOT_FACEBOOK:
            case SHARE_SCREENSHOT_TWITTER:
            case SHARE_SCREENSHOT_INSTAGRAM:
            case SHARE_SCREENSHOT_EMAIL:
            case SHARE_SCREENSHOT_GALLERY:
            case SHARE_SCREENSHOT:
                if (link > 0) {
                    page.addScreenshotPanel(link);
                }
                break;
            default:
                break;
        }

		int adId = Utils.parseInteger(parser, "AP", -1);
		if (adId != -1) {
			adStyle = page.model.findAdStyleById(adId);
		}

		name = Utils.parseString(parser, ATT_NAME, null);
        crop = Utils.parseInteger(parser, "TC", -1);
        rotation = Utils.parseInteger(parser, "LR", 0);
		displayMode = Utils.parseInteger(parser, "TD", 0);
        pageNumber = Utils.parseInteger(parser, "DP", -1);
        indicatorType = Utils.parseInteger(parser, "TI", 0);
		indicatorStyle = Utils.parseInteger(parser, "TN", 0);
		enlargeAllowed = Utils.parseInteger(parser, "LE", -1);
		sliderType = Utils.parseInteger(parser, "OT", 0);

        String text = Utils.parseString(parser, "DS", null);

        // A missing "DS" leaves text null. Web-search and internet-link commands keep the raw
        // string so it is not run through the HTML parser, and articles bound to a tag also keep
        // it raw.
        if (text != null) {
            switch (command) {
                case WEB_SEARCH:
                case INTERNET_LINK_EXTERNAL:
                case INTERNET_LINK_INTERNAL:
                    this.text = text;// don't parse MBs
                    break;
                default:
                    if (tagType == 0) {
                            List<String> fields = new ArrayList<String>();
                            // findFields returns the text with each placeholder normalised, for
                            // example "Hi $First Name$" becomes "Hi $firstname$", and fills fields
                            // with the normalised placeholders in order.
                            text = findFields(text, fields);
                            int size = fields.size();
                            if (size == 0) {
                                // Only text without any "$...$" pair is converted from HTML; text
                                // with placeholders is stored as the normalised plain string.
                                this.text = HtmlFixedParser.fromHtml(text);
                            } else {
                                userFields = new LinkedList<FieldBase>();
                                String hint = null;
                                boolean singleField = false;
                                // singleField is true when the text both starts and ends with "$",
                                // but it only takes effect below if exactly one field resolves.
                                if (text.startsWith("$") && text.endsWith("$")) {
                                    singleField = true;
                                }
                                for (String f : fields) {
                                    // A placeholder with a hint has the form "$hint:name$":
                                    // "$Enter Name:firstname$" splits into hint "Enter Name" and
                                    // the key "$firstname$". Only the part after the last colon
                                    // was lower-cased by findFields, so the hint keeps its case.
                                    if (f.contains(":")) {
                                        String[] h = f.substring(1, f.length()-1).split(":");
                                        f = "$" + h[1] + "$";
                                        hint = h[0];
                                    }

                                    if (f.startsWith("$photo")) {
                                        // The digits between "$photo" and the closing "$" give the
                                        // count, for example "$photo3$" gives "3" and so 3; the
                                        // placeholder is then replaced by the PHOTO field key. The
                                        // "$video" branch below works the same way.
                                        String count = f.substring(6, f.length() - 1);
                                        photoVideoNumber = Utils.parseInteger(count, 0);
                                        f = FieldName.PHOTO.key;
                                    }

                                    if (f.startsWith("$video")) {
                                        String count = f.substring(6, f.length() - 1);
                                        photoVideoNumber = Utils.parseInteger(count, 0);
                                        f = FieldName.VIDEO.key;
                                    }

                                    FieldBase field = FieldManager.getInstance().getField(f);
                                    if (field != null) {
                                        userFields.add(field);
                                    } else {
                                        // A placeholder that FieldManager does not know clears the
                                        // hint, so a hint survives only if the last placeholder
                                        // resolved.
                                        hint = null;
                                    }
                                }
                                // If no placeholder resolved, userFields goes back to null so
                                // callers can test for null instead of for an empty list.
                                size = userFields.size();
                                if (size == 0) {
                                    userFields = null;
                                } else if (size == 1 && singleField) {
                                    singleUserField = userFields.get(0);
                                    userFieldHint = hint;
                                }
                                this.text = text;
                            }
                    } else {
                        this.text = text;// don't parse MBs
                    }
                    break;
            }
        }
        // "OS" is preferred for the normal font style and "DF" is read only when "OS" is absent;
        // an ID not found in the model is passed on as whatever findFontStyleById returns.
        int styleId = Utils.parseInteger(parser, "OS", -1);
		if (styleId == -1) {// fallback attribute
			styleId = Utils.parseInteger(parser, "DF", -1);
		}
		if (styleId != -1) {
			fontStyle = page.model.findFontStyleById(styleId);
		}

		// The same fallback from "OD" to "DU" applies to the focused style. styleId keeps this
		// focused-style ID, and the border default below reads it.
		styleId = Utils.parseInteger(parser, "OD", -1);
		if (styleId == -1) {// fallback attribute
			styleId = Utils.parseInteger(parser, "DU", -1);
		}
		if (styleId != -1) {
			focusedFontStyle = page.model.findFontStyleById(styleId);
		}

		// Buttons, which here include checkboxes, and indicators default to middle-centre
		// alignment; all other types default to top-left.
		textAlignment = Utils.parseInteger(parser, "TA", (articleType == ARTICLE_TYPE_BUTTON || articleType == ARTICLE_TYPE_INDICATOR) ? TEXT_MIDDLE_CENTER : TEXT_TOP_LEFT);

		// Example: with no "OL" and "DG"="150", lineSpacing becomes 150 and then 1.5; with neither
		// attribute it becomes 1.0.
		lineSpacing = Utils.parseInteger(parser, "OL", -1);
		if (lineSpacing == -1) {// fallback attribute
			lineSpacing = Utils.parseInteger(parser, "DG", 100);
		}
		lineSpacing /= 100f;

		focusedPicture = Picture.create(Utils.parseString(parser, "BF", null));

		int bg;
		if (parser.getAttributeValue(null, "BL") != null) {
			bg = Utils.parseColor(parser, "BL", 0xffffffff);
			int bgAlpha = Utils.parseInteger(parser, "BA", 0);
			// Color.argb takes the parsed colour's blue byte as red and its red byte as blue, so
			// the two channels change places, and the alpha comes from "BA", which defaults to
			// fully transparent.
			focusedColor = Color.argb(bgAlpha, Color.blue(bg), Color.green(bg), Color.red(bg));
		} else {
			focusedColor = Integer.MAX_VALUE;
		}

		bg = Utils.parseColor(parser, "OC", 0xff000000);
		// Indicators without a focused font style ("OD"/"DU") get an opaque border by default;
		// every other article has an alpha of 0 and so no border unless "OA" is set.
		int borderAlphaDef = ((articleType == ARTICLE_TYPE_INDICATOR && styleId == -1) ? 255 : 0);
		int borderAlpha = Utils.parseInteger(parser, "OA", borderAlphaDef);
		borderColor = Color.argb(borderAlpha, Color.blue(bg), Color.green(bg), Color.red(bg));
		// The width is read only for a visible border; with an alpha of 0 it is forced to 0, even
		// if "OW" is present.
		borderWidth = (borderAlpha > 0) ? Utils.parseDimension(parser, "OW", 1) : 0;
		if (parser.getAttributeValue(null, "OF") != null) {
			bg = Utils.parseColor(parser, "OF", 0xff000000);
			// The focused border reuses the normal border's alpha, so it can never be more opaque
			// than the unfocused border.
			focusedBorderColor = Color.argb(borderAlpha, Color.blue(bg), Color.green(bg), Color.red(bg));
		} else {
			focusedBorderColor = Integer.MAX_VALUE;
		}

		bg = Utils.parseColor(parser, "SC", 0xff000000);
		int shadowColorAlpha = Utils.parseInteger(parser, "SA", 255);
        shadowColor = Color.argb(shadowColorAlpha, Color.blue(bg), Color.green(bg), Color.red(bg));
		List<Integer> shadowProps = Utils.parseDimensionArray(parser, "SP", ";");
		// "SP" must yield exactly three dimensions, x;y;radius, for example "2;3;4"; any other
		// count turns the shadow off by zeroing all three.
		if (shadowProps.size() == 3) {
			shadowX = shadowProps.get(0);
			shadowY = shadowProps.get(1);
			shadowRadius = shadowProps.get(2);
		} else {
            shadowX = shadowY = shadowRadius = 0;
		}

		tabOrder = Utils.parseInteger(parser, "TB", 0);
		externalBrowser = Utils.parseInteger(parser, "TX", 0);

        // Autoplay defaults to fullscreen, so an article with tag type 2 or 3 marks the page as a
        // video page unless "BU" is set to 0.
        autoPlay = Utils.parseInteger(parser, "BU", AUTO_PLAY_FULLSCREEN);
		if (autoPlay != NO_AUTO_PLAY) {
			if (tagType == 3 || tagType == 2) {
				page.isVideoPage = true;
			}
		}

		int clearOnUploadFlag = Utils.parseInteger(parser, "TU", 0);
        clearOnUpload = clearOnUploadFlag > 0;
        clearOnPageOpen = (clearOnUploadFlag > 1);

		validMask = Utils.parseString(parser, "TV", ".*");
		animationSpeed = Utils.parseInteger(parser, "NS", -1);

		plugInParameter = Utils.parseString(parser, "DM", null);
		String colls = Utils.parseString(parser, "DN", null);
		// For plugin data, a plugin command on either tap or long press, or a slider, the "DN"
		// value names the plugin to create instead of listing collections. A positive plugin
		// refresh time overrides the page's refreshTime.
		if (dataType == DATA_TYPE_PLUGIN || command == Command.PLUGIN || commandLong == Command.PLUGIN || articleType == ARTICLE_TYPE_SLIDER) {
			plugIn = GMPlugIn.createPlugIn(colls);
			if (plugIn != null) {
				page.addPlugin(colls);
				if (plugIn.getRefreshTime() > 0) {
					page.refreshTime = plugIn.getRefreshTime();
				}
				if (plugInParameter != null) {
					plugIn.setDefault(plugInParameter);
				}
			}
		}
		// The collections and skip lists are parsed only when no plugin was created, including
		// when the plugin name in "DN" failed to create one.
		if (plugIn == null) {
			if (colls != null) {
				// "DN" is split on ';' and empty entries are dropped, so "News;;Sport" gives
				// ["news", "sport"]. Case is kept only for SELECT_FONT, whose entries are font
				// names.
				String[] arr = colls.split(";");
				for (String genre: arr) {
					if (genre.length() > 0) {
						if (command != Command.SELECT_FONT) {
							genre = genre.toLowerCase();
						}
						collections.add(genre);
					}
				}
			}

			String skipList = Utils.parseString(parser, "DX", null);
			if (skipList != null) {
				String[] arr = skipList.split(";");
				for (String genre: arr) {
					if (genre.length() > 0) {
						// The "!Duplicates" marker is matched in any case and is not added to
						// skipCollections; it only sets skipPresentedArticles.
						if (genre.equalsIgnoreCase("!Duplicates")) {
							skipPresentedArticles = true;
						} else {
							if (skipCollections == null) {
								skipCollections = new ArrayList<String>();
							}
							skipCollections.add(genre.toLowerCase());
						}
					}
				}
			}

		}

		comboLevel = Utils.parseInteger(parser, "DV", 1);
		comboFilter = Utils.parseInteger(parser, "DE", KEYBOARD_STANDART);
		keyboardType = Utils.parseInteger(parser, "TJ", KEYBOARD_BASE_ON_FIELD);
	}

	@Override
	public BasePanel makeCopy() {
		// Scalar settings are copied by value. collections, skipCollections and userFields get
		// their own lists in the copy, while text, styles, pictures, the plugin and the fields
		// inside userFields are shared with the original.
		Article article = new Article();
		copyTo(article);
		article.id = id;
		article.templateWidth = templateWidth;
        article.templateHeight = templateHeight;
		article.dataType = dataType;
		article.articleType = articleType;
		article.tagId = tagId;
		article.tagType = tagType;
		article.linkTo = linkTo;
		article.command = command;
		article.linkToLong = linkToLong;
		article.commandLong = commandLong;
		article.adStyle = adStyle;
		article.name = name;
		article.collections.addAll(collections);
		if (skipCollections != null) {
			article.skipCollections = new ArrayList<String>(skipCollections);
		}
		article.skipPresentedArticles = skipPresentedArticles;
        article.crop = crop;
        article.rotation = rotation;
		article.displayMode = displayMode;
        article.pageNumber = pageNumber;
		article.indicatorType = indicatorType;
		article.indicatorStyle = indicatorStyle;
		article.enlargeAllowed = enlargeAllowed;
		article.sliderType = sliderType;
		article.text = text;
		article.fontStyle = fontStyle;
		article.focusedFontStyle = focusedFontStyle;
		article.textAlignment = textAlignment;
		article.lineSpacing = lineSpacing;
		article.focusedPicture = focusedPicture;
		article.focusedColor = focusedColor;
		article.focusedBorderColor = focusedBorderColor;
		article.shadowColor = shadowColor;
		article.shadowX = shadowX;
		article.shadowY = shadowY;
		article.shadowRadius = shadowRadius;
		article.tabOrder = tabOrder;
        article.externalBrowser = externalBrowser;
		article.autoPlay = autoPlay;
		article.clearOnUpload = clearOnUpload;
        article.clearOnPageOpen = clearOnPageOpen;
		article.validMask = validMask;
		article.animationSpeed = animationSpeed;
		article.plugIn = plugIn;
		article.plugInParameter = plugInParameter;
		article.comboLevel = comboLevel;
		article.comboFilter = comboFilter;
		article.keyboardType = keyboardType;
        if (userFields != null) {
            article.userFields = new LinkedList<FieldBase>(userFields);
        }
        article.userFieldHint = userFieldHint;
        article.singleUserField = singleUserField;
		article.duplicateKey = duplicateKey;
        article.indicatorCount = indicatorCount;
        article.indicatorPosition = indicatorPosition;
        article.wrapToHeight = wrapToHeight;
        article.isBrowser = isBrowser;
		article.hasBaseId = hasBaseId;
		// tagText is assigned directly instead of through setTagText, so tagPicture is not
		// rebuilt. The video node, the URLs, cmdData, the focus state and the focused screen
		// picture are not copied and stay at their defaults.
		article.tagText = tagText;
		article.isCmdTagText = isCmdTagText;
		article.photoVideoNumber = photoVideoNumber;
		article.comboParentId = comboParentId;
		return article;
	}

    @Override
    public String getId() {
        return id;
	}

    public void setTagText(CharSequence tagText){
        this.tagText = tagText;
        if(tagText != null && tagText.length() > 0 && (tagType == 1 || tagType == 8)) {
            tagPicture = Picture.create(tagText.toString());
        } else {
            tagPicture = null;
        }
        this.isCmdTagText = tagText != null && tagText.toString().startsWith("cmd://");
    }

	public String getFirstCollection() {
		return collections.size() > 0 ? collections.get(0) : null;
	}

    /**
     * Appends to the article's own list and then passes that same list to the inherited
     * setCollections, so whatever setCollections does with it sees the new entry.
     */
    public void addCollection(String collection) {
        collections.add(collection);
        setCollections(collections);
    }

    /**
     * Searches only the ancestors, never this article, and returns the tagText of the nearest
     * Article bound to tag type 1; it returns null if no ancestor qualifies.
     */
    public String findPictureHash() {
        String hash = null;
        BasePanel pp = parent;
        while(pp != null && hash == null) {
            if (pp instanceof Article) {
                Article ppa = ((Article) pp);
                if (ppa.tagText != null && ppa.tagType == 1) {
                    hash = ppa.tagText.toString();
                }
            }
            pp = pp.parent;
        }
        return hash;
    }

    public boolean isUserField(FieldName field) {
        return singleUserField != null && singleUserField.is(field);
    }

    public boolean isComboUserField() {
        return singleUserField != null && (singleUserField instanceof FieldCombo);
    }

    public boolean isEditUserField() {
        return singleUserField != null && (singleUserField instanceof FieldTyped) && ((FieldTyped) singleUserField).edit;
    }

    public boolean isEditTagField() {
        return singleUserField != null && (singleUserField instanceof FieldTag) && userFieldHint != null;
    }

    public boolean isCheckBoxField() {
        return singleUserField != null && (singleUserField instanceof FieldCheckBox);
    }

    public boolean isTextColumn() {
        return displayMode == DISPLAY_MODE_TEXT_COLUMN && dataType == DATA_TYPE_ARTICLE;
    }

    /**
     * Returns a plain anti-aliased paint with default size and typeface when no font style is set.
     */
    public TextPaint getTextPaint(float textZoom) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if (fontStyle != null) {
            if (fontStyle.faceStyle == Typeface.NORMAL) {
                paint.setFakeBoldText(false);
                paint.setTextSkewX(0);
                paint.setTypeface(fontStyle.typeface);
            } else {
                paint.setTypeface(fontStyle.typeface);
                // Only the style bits the typeface cannot supply are faked: if BOLD|ITALIC is
                // requested from a bold typeface, the result is ITALIC, so the text is skewed by
                // -0.25 but not fake-bolded.
                int intersection = fontStyle.faceStyle & (~(fontStyle.typeface != null ? fontStyle.typeface.getStyle() : 0));
                paint.setFakeBoldText((intersection & Typeface.BOLD) != 0);
                paint.setTextSkewX(((intersection & Typeface.ITALIC) != 0) ? -0.25f : 0);
            }
            // Apply the text zoom only when enlarging is allowed
            paint.setTextSize(enlargeAllowed == 1 ? fontStyle.size * textZoom : fontStyle.size);
        }
        return paint;
    }

    /**
     * Does nothing if the article already has a collection. When dataFirst is true, the first
     * collection of the article's Data wins over baseCollection; when it is false, the order is
     * reversed, and the other one is used only if the first is null.
     */
    public void resolveCollection(boolean dataFirst) {

        if (collections.size() == 0) { // Use the data or base collection if the panel has none
            String dataCollection = null;
            if (id != null) {
                Data data = page.model.getData(id);
                if (data != null && data.firstCollection != null) {
                    dataCollection = data.firstCollection;
                }
            }
            if (dataFirst) {
                if (dataCollection != null) {
                    addCollection(dataCollection);
                } else if (baseCollection != null) {
                    addCollection(baseCollection);
                }
            } else {
                if (baseCollection != null) {
                    addCollection(baseCollection);
                } else if (dataCollection != null) {
                    addCollection(dataCollection);
                }
            }
        }
    }

    /**
     * Searches the article's own subtree for the linked panel first and only then searches more
     * widely upward; it returns null if neither search finds it.
     */
    public Panel findPanelByLink() {
        Panel panel = findPanelDown(link);
        if (panel == null) {
            panel = findPanelUpWidely(link);
        }
        return panel;
    }

    /**
     * Runs only while both URLs are null, so after one succeeds later calls do nothing. The link
     * is tried as an EpubUrl first and as a TemplateUrl only if that returns null; if both stay
     * null, the next call tries again.
     */
    public void checkOnTemplateUrl() {
        if (id != null && templateUrl == null && epubUrl == null) {
            Data data = page.model.getData(id);
            if (data != null) {
                // The "EvenIfSecured" variant is used, so the link is read even from a value the
                // Data class treats as secured.
                String link = data.getTagValueEvenIfSecured(11);
                if (link != null) {
                    epubUrl = EpubUrl.fromHtmlLink(link);
                    if (epubUrl == null) {
                        templateUrl = TemplateUrl.fromHtmlLink(link);
                    }
                }
            }
        }
    }

    /**
     * Only the four playback commands count; stop or other media commands do not.
     */
    public boolean isPlayMediaButton(){
        return (command == Command.PLAY_FOREGROUND) || (command == Command.PLAY_BACKGROUND) || (command == Command.PLAY_PAUSE) || (command == Command.PLAY_RESUME);
    }

    /**
     * An "ad:" prefix in the tag text is matched in any case and removed, so "AD:12345" gives
     * "12345". The ad style's ID is used only when the tag text gives none.
     */
    public String getAdID() {
        String adID = null;
		if (tagText != null) {
            String adText = tagText.toString();
			if (adText.toLowerCase().startsWith("ad:")) {
                adID = adText.substring(3);
			}
		}
        if (adID == null && adStyle != null) { // Take id from AdStyle if there is no id from tag
            adID = adStyle.adId;
        }
		return adID;
    }

    /**
     * A large banner or large livebox gets its small size as the second size; the cube and both
     * small sizes get no second size.
     */
    public LoadAd createLoadAd(String adId) {
        LoadAd loadAd = new LoadAd(adId, page.id, id);
        loadAd.firstAdSize = resolveAdSize();
        if (loadAd.firstAdSize == LoadAd.BANNER_LARGE) {
            loadAd.secondAdSize = LoadAd.BANNER_SMALL;
        } else if (loadAd.firstAdSize == LoadAd.LIVEBOX_LARGE) {
            loadAd.secondAdSize = LoadAd.LIVEBOX_SMALL;
        }
        return loadAd;
    }

    /**
     * Template sizes are compared with the ad sizes directly, but realWidth is compared with the
     * large widths multiplied by Utils.sDimensionScale. A template no taller than the small banner
     * gets a banner, and it is the small one only if the template is no wider than the small
     * banner and the real width would not fit the large one.
     */
    public AdSize resolveAdSize() {
        AdSize size;
        if (templateHeight <= LoadAd.BANNER_SMALL.getHeight()) {
            if (templateWidth <= LoadAd.BANNER_SMALL.getWidth() && !(realWidth >= LoadAd.BANNER_LARGE.getWidth() * Utils.sDimensionScale)) {
                size = LoadAd.BANNER_SMALL;
            } else {
                size = LoadAd.BANNER_LARGE;
            }
        } else {
            // For taller templates the cube is chosen when both template dimensions reach its
            // size; otherwise the same small-versus-large width rule applies to the livebox sizes.
            if (templateWidth >= LoadAd.CUBE.getWidth() && templateHeight >= LoadAd.CUBE.getHeight()) {
                size = LoadAd.CUBE;
            } else if (templateWidth <= LoadAd.LIVEBOX_SMALL.getWidth() && !(realWidth >= LoadAd.LIVEBOX_LARGE.getWidth() * Utils.sDimensionScale)) {
                size = LoadAd.LIVEBOX_SMALL;
            } else {
                size = LoadAd.LIVEBOX_LARGE;
            }
        }
        return size;
    }

    /**
     * KEYBOARD_STANDART, KEYBOARD_ASCII, KEYBOARD_WEB_SEARCH and any unknown value all give plain
     * text, and Twitter uses the e-mail variation.
     */
    public int getInputType() {
        switch (keyboardType) {
            case Article.KEYBOARD_ASCII:
                return InputType.TYPE_CLASS_TEXT;
            case Article.KEYBOARD_NUMBERS_PUNCTUATIONS:
                return InputType.TYPE_CLASS_NUMBER;
            case Article.KEYBOARD_URL:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            case Article.KEYBOARD_NUMBER_PAD:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case Article.KEYBOARD_PHONE_PAD:
                return InputType.TYPE_CLASS_PHONE;
            case Article.KEYBOARD_NAME_PHONE:
                return InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
            case Article.KEYBOARD_EMAIL:
            case Article.KEYBOARD_TWITTER:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case Article.KEYBOARD_DECIMAL_PAD:
                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case Article.KEYBOARD_WEB_SEARCH:
                return InputType.TYPE_CLASS_TEXT;
            case Article.KEYBOARD_NONE:
                return InputType.TYPE_NULL;
            case Article.KEYBOARD_BASE_ON_FIELD:
                // This branch needs singleUserField to be a FieldTyped, because it casts without a
                // check; a null field or a field of another type throws here.
                FieldTyped typedField = (FieldTyped) singleUserField;
                return typedField.getInputType();
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

	/**
	 * Expects the parser to be on a start tag. The loop uses nextTag to move through child start
	 * and end tags until the matching "A" end tag, so after returning the parser rests on that end
	 * tag.
	 */
	public static Article createFromXml(XmlPullParser parser, BasePanel parent, Page page) throws XmlPullParserException, IOException {
		Article article = new Article();
		int eventType = parser.getEventType();
		if (eventType == XmlPullParser.START_TAG && "A".equals(parser.getName())) {
			article = new Article(parser, parent, page);
			eventType = parser.nextTag();
			while (eventType != XmlPullParser.END_TAG || !"A".equals(parser.getName())) {
				if(eventType == XmlPullParser.START_TAG) {
					BasePanel item;
					if ("P".equals(parser.getName())) {
						item = Panel.createFromXml(parser, article, page);
					} else {
						// Any child element that is not "P" is parsed as a nested article with
						// this article as its parent.
						item = createFromXml(parser, article, page);
					}
					article.items.add(item);
				}
				eventType = parser.nextTag();
			}
            // Visibility and itemsCount are set only after all children have been read, so both
            // reflect the complete items list.
            article.setVisibilityToChilds();
			article.itemsCount = article.items.size();
			if (article.command == Command.UPLOAD_FORM) {
			}
			// Sub-article data types never push their collections through setCollections here.
			if (article.dataType != DATA_TYPE_SUB_ARTICLE && article.collections.size() > 0) {
				article.setCollections(article.collections);
			}
			if (article.dataType == DATA_TYPE_COMBO) {
				// The model is given a copy made after the children were read, so later changes to
				// this article's scalar settings do not reach the registered combo article.
				page.model.addComboArticle((Article)article.makeCopy());
			}
		}
		return article;
	}

    /**
     * Pairs '$' characters from left to right. If two of them are 200 or more characters apart,
     * the second one becomes the new opening '$'. Each pair found is normalised and added to
     * fields in order, and every occurrence of it in the output is replaced by its normalised
     * form.
     */
    private static String findFields(String input, List<String> fields) {
        String output = input;
        if (input.contains("$")) {
            int startDollar = -1;
            for (int i = 0; i < input.length(); i++) {
                char myChar = input.charAt(i);
                if (myChar == "$".charAt(0)) {
                    if (startDollar != -1 && (i - startDollar < 200)) {
                        String field = input.substring(startDollar, i+1);
                        String newField;
                        if (field.contains(":")) {
                            // With a colon, only the part from the last colon on has its
                            // whitespace removed and is lower-cased, so "$Enter Name:First Name$"
                            // becomes "$Enter Name:firstname$".
                            String lastField = field.substring(field.lastIndexOf(":"));
                            String cleanedLastField = lastField.replaceAll("\\s","").toLowerCase();
                            newField = field.replace(lastField, cleanedLastField);
                        } else {
                            newField = field.replaceAll("\\s","").toLowerCase();
                        }
                        // Plus signs are removed after lower-casing, so "$Phone+Number$" is
                        // recorded as "$phonenumber$".
                        newField = newField.replace("+","");
                        fields.add(newField);
                        if (!newField.equals(field)) {
                            output = output.replace(field, newField);
                        }
                        startDollar = -1;
                    } else {
                        startDollar = i;
                    }
                }
            }
        }
        return output;
    }
}
