/*
 * Keeps one shared registry of named form fields and the data behind them: built-in fields
 * registered by init, tag fields added from Tag objects, and complex fields parsed from keys that
 * combine other fields. getField resolves a key among the built-in fields, then the tag fields,
 * then cached complex fields, and parses and caches a new complex key only when all of these miss.
 * fillCountries, fillDonations and fillCards parse ';' and '~' delimited strings into the item
 * sets that the shipping, country, donation and card combos read from, and rebuild them only when
 * the source changes. init must run before any lookup or fill, since the fill methods dereference
 * the combo fields it registers. Photo and video URIs, per-article selection fields and change
 * listeners are also held here.
 */
package com.cybetec.field;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputType;

import com.cybetec.cart.Cart;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.cart.Country;
import com.cybetec.field.cart.FieldArticle;
import com.cybetec.field.cart.ShippingMethod;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Tag;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class FieldManager {

    /**
     * Delimiter that wraps a name into a key: addTagField builds "$name$", parseComplexKey drops
     * the first and last characters of a key, and each argument is rewrapped as "$arg$" for
     * lookup.
     */
    public static final String PATTERN = "$";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FieldManager sInstance;
    /**
     * Built-in fields keyed by their lowercased name; addNewField, called from init, is the only
     * code that fills it.
     */
    private Map<String, FieldBase> mUserFields = new HashMap<String, FieldBase>();
    /**
     * Fields made from tags, keyed by "$" + lowercased tag name + "$".
     */
    private Map<String, FieldTag> mTagFields = new HashMap<String, FieldTag>();
    private Map<String, FieldBase> mTagEditFields = new HashMap<String, FieldBase>();
    /**
     * Complex fields cached by their lowercased key, plus the per-article selection fields made by
     * getSelectArticleField.
     */
    private Map<String, FieldBase> mComplexFields = new HashMap<String, FieldBase>();
    /**
     * Selection fields in creation order; each one is also stored in mComplexFields.
     */
    private List<FieldBase> mSelectionFields = new ArrayList<FieldBase>();

    /**
     * Items for the SHIPMENT_METHOD combo, kept in source order by the LinkedHashSet; mShippingSrc
     * is the last source applied, so fillCountries can skip an unchanged rebuild.
     */
    private final Set<FieldComboItem> mShippingMethods = new LinkedHashSet<FieldComboItem>();
    private String mShippingSrc;

    /**
     * Top-level countries for the SHIPPING_COUNTRY combo; states are held under their parent
     * Country and never appear here.
     */
    private Set<FieldComboItem> mCountries = new LinkedHashSet<FieldComboItem>();
    private String mCountriesSrc;

    private final Set<FieldComboItem> mDonations = new LinkedHashSet<FieldComboItem>();
    private String mDonationsSrc;

    private final Set<FieldComboItem> mCards = new LinkedHashSet<FieldComboItem>();
    private String mCardsSrc;

    /**
     * Also serves as the initialization flag read by isInit.
     */
    private SharedPreferences mPrefs;

    /**
     * ';' separates items and '~' separates the values inside an item; both are passed to split or
     * replaceAll as regexes, and neither is a regex metacharacter.
     */
    private static final String COMBO_ITEM_DIVIDER = ";";
    private static final String COMBO_ITEM_VALUE_DIVIDER = "~";

    /**
     * Five slots each for photos and videos, addressed by numbers 1 to 5 in the public methods.
     */
    private Uri[] mPhotos = new Uri[5];
    private Uri[] mVideos = new Uri[5];

    public static FieldManager getInstance() {
        if (sInstance == null) {
            sInstance = new FieldManager();
        }

        return sInstance;
    }

    private FieldManager() {
    }

    /**
     * Clears every registry and sets each source string to null, so the next fill call rebuilds
     * its items. Tag fields and cached complex fields are dropped too, so addTagField has to run
     * again after init. Photos, videos and listeners are kept.
     */
    private void release() {
        mUserFields.clear();
        mTagFields.clear();
        mComplexFields.clear();
        mSelectionFields.clear();

        mShippingMethods.clear();
        mShippingSrc = null;

        mCountries.clear();
        mCountriesSrc = null;

        mDonations.clear();
        mDonationsSrc = null;

        mCards.clear();
        mCardsSrc = null;
    }

    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    public boolean isInit() {
        return mPrefs != null;
    }

    /**
     * Stores the preferences, then clears the old state and registers a fresh object for every
     * built-in field. Calling it again replaces all field objects, so any references held
     * elsewhere point at the old set.
     */
    public void init(SharedPreferences prefs) {
        mPrefs = prefs;
        release();

        // Adds the email variation bits on top of the base input type, rather than replacing it.
        addNewField(new FieldCommon(FieldName.EMAIL, true, 2, true) {

            public int getInputType() {
                return super.getInputType() | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            }

        });

        addNewField(new FieldCommon(FieldName.FIRST_NAME, true, 2, true));

        addNewField(new FieldCommon(FieldName.MIDDLE_NAME, true, 2, true));

        addNewField(new FieldCommon(FieldName.LAST_NAME, true, 2, true));

        addNewField(new FieldCommon(FieldName.BIRTHDAY, true, 2, true));

        // Replaces the input type entirely with the phone class instead of OR-ing onto the base
        // type.
        addNewField(new FieldCommon(FieldName.PHONE, true, 2, true) {

            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE;
            }

        });

        addNewField(new FieldCommon(FieldName.LOCATION, true, 2, true));

        addNewField(new FieldCommon(FieldName.ADDRESS, true, 2, true));

        addNewField(new FieldCommon(FieldName.CITY, true, 2, true));

        // With a null item set, getEmptyFields never reports this combo as empty.
        addNewField(new FieldCombo(FieldName.STATE, true) {

            public Set<FieldComboItem> getValuesSet() {
                return null;
            }

        });

        addNewField(new FieldCommon(FieldName.ZIP, true, 2, true));

        addNewField(new FieldCommon(FieldName.COUNTRY, false, 2, true));

        addNewField(new FieldCommon(FieldName.USER_NAME, true, 2, true));

        // The password variation is OR-ed onto the base input type; NEW_PASSWORD and
        // CONFIRM_PASSWORD below do the same.
        addNewField(new FieldCommon(FieldName.PASSWORD, true, 2, true) {

            public int getInputType() {
                return super.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }

        });

        addNewField(new FieldCommon(FieldName.NEW_PASSWORD, true, 2,
                false) {

            public int getInputType() {
                return super.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }

        });

        addNewField(new FieldCommon(FieldName.CONFIRM_PASSWORD, true, 2,
                false) {

            public int getInputType() {
                return super.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }

        });

        addNewField(new FieldCommon(FieldName.SHIPPING_FIRST_NAME, true, 2,
                true));

        addNewField(new FieldCommon(FieldName.SHIPPING_LAST_NAME, true, 2,
                true));

        addNewField(new FieldCommon(FieldName.SHIPPING_PHONE, true, 2,
                true) {
            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE;
            }
        });

        addNewField(new FieldCommon(FieldName.SHIPPING_ADDRESS, true, 2,
                true));

        addNewField(new FieldCommon(FieldName.SHIPPING_CITY, true, 2, true));

        // Offers the states of the chosen shipping country, or null when no country is chosen. The
        // cast holds because this combo's countries come from mCountries, which holds only Country
        // objects.
        addNewField(new FieldCombo(FieldName.SHIPPING_STATE, true) {

            public Set<FieldComboItem> getValuesSet() {
                FieldCombo country = getComboField(FieldName.SHIPPING_COUNTRY);
                return country.getValue() != null ? ((Country) country.getValue()).getStates()
                        : null;
            }

        });

        addNewField(new FieldCommon(FieldName.SHIPPING_ZIP, true, 2, true));

        // Returns the live mCountries set, so a rebuild by fillCountries shows up without
        // registering the field again.
        addNewField(new FieldCombo(FieldName.SHIPPING_COUNTRY, true) {

            public Set<FieldComboItem> getValuesSet() {
                return mCountries;
            }

            // Choosing a new country clears the state, so a state of the previous country cannot
            // stay selected.
            public void setValue(FieldComboItem value) {
                super.setValue(value);
                getComboField(FieldName.SHIPPING_STATE).setValue(null);
            }

        });

        addNewField(new FieldCombo(FieldName.CARD_TYPE, false) {

            public Set<FieldComboItem> getValuesSet() {
                return mCards;
            }

        });

        addNewField(new FieldCommon(FieldName.CARD_NUMBER, true, 4,
                false));

        // Two-digit months "01" to "12"; for example 7 becomes "7" and then is padded to "07".
        Set<FieldComboItem> months = new LinkedHashSet<FieldComboItem>();
        for (int i = 1; i <= 12; i++) {
            String month = String.valueOf(i);
            if (month.length() < 2) {
                month = "0" + month;
            }
            months.add(new FieldComboItem(month));
        }

        addNewField(new FieldCombo(FieldName.CARD_MONTH, false, months));

        // Ten years starting at the current calendar year. They are computed once per init, so the
        // list only moves forward when init runs again.
        Set<FieldComboItem> years = new LinkedHashSet<FieldComboItem>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 0; i < 10; i++) {
            String year = String.valueOf(currentYear + i);
            years.add(new FieldComboItem(year));
        }

        addNewField(new FieldCombo(FieldName.CARD_YEAR, false, years));

        addNewField(new FieldCommon(FieldName.CARD_CVN, true, 4, false));

        addNewField(new FieldCombo(FieldName.DONATIONS, true) {

            public Set<FieldComboItem> getValuesSet() {
                return mDonations;
            }

        });

        addNewField(new FieldCombo(FieldName.SHIPMENT_METHOD, true) {

            public Set<FieldComboItem> getValuesSet() {
                return mShippingMethods;
            }

        });

        // SHIPMENT, TAX, SUB_TOTAL, GRAND_TOTAL, TOTAL_QUANTITY and COUPON_DISCOUNT read the Cart
        // each time getValue is called, instead of holding a stored value.
        addNewField(new FieldCommon(FieldName.SHIPMENT, false, 3, false) {

            public Object getValue() {
                return Cart.getInstance().getShipment();
            }

        });

        addNewField(new FieldCommon(FieldName.TAX, false, 3, false) {

            public Object getValue() {
                return Cart.getInstance().getTax();
            }

        });

        addNewField(new FieldCommon(FieldName.ORDER_NUMBER, false, 2,
                false));

        // Product fields take their value from the given cart item and return null when no item is
        // given.
        addNewField(new FieldProduct(FieldName.FINAL_PRICE, false, 3) {

            public Object getValue(ProductDataItem product) {
                return product != null ? product.price : null;
            }

        });

        addNewField(new FieldProduct(FieldName.SELECTION_SUMMARY, false, 2) {

            public Object getValue(ProductDataItem product) {
                return product != null ? product.summary : null;
            }

        });

        // Reading returns the item's quantity; writing sends the new quantity to the Cart.
        addNewField(new FieldProduct(FieldName.QUANTITY, false, 0) {

            public Object getValue(ProductDataItem product) {
                return product != null ? product.quantity : null;
            }

            // A null value sets the quantity to 1; any other value must be an Integer, or the cast
            // throws ClassCastException.
            @Override
            public void setValue(Object value, ProductDataItem product) {
                Cart.getInstance().setProductQuantity(product,
                        value != null ? (Integer) value : 1);
            }

        });

        addNewField(new FieldCommon(FieldName.ADD_QUANTITY, false, 0,
                false));

        addNewField(new FieldCommon(FieldName.SUB_TOTAL, false, 3, false) {

            public Object getValue() {
                return Cart.getInstance().getSubTotal();
            }

        });

        // Price times quantity, computed on each read; for example, price 2.5 and quantity 3 give
        // 7.5.
        addNewField(new FieldProduct(FieldName.LINE_SUB_TOTAL, false, 3) {

            public Object getValue(ProductDataItem product) {
                return product != null ? (product.price * (float) product.quantity) : null;
            }

        });

        addNewField(new FieldCommon(FieldName.GRAND_TOTAL, false, 3,
                false) {

            public Object getValue() {
                return Cart.getInstance().getGrandTotal();
            }

        });

        addNewField(new FieldCommon(FieldName.TOTAL_QUANTITY, false, 0,
                false) {

            public Object getValue() {
                return Cart.getInstance().getProductsTotalQuantity();
            }

        });

        addNewField(new FieldCommon(FieldName.NOTES, true, 2, true) {

            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }

        });

        addNewField(new FieldCommon(FieldName.SEARCH, true, 2, true));

        addNewField(new FieldCommon(FieldName.COUPON, true, 2, false));

        addNewField(new FieldCommon(FieldName.COUPON_DISCOUNT, false, 2,
                false) {

            public Object getValue() {
                return Cart.getInstance().getCouponDiscount();
            }

        });

        addNewField(new FieldCommon(FieldName.FACEBOOK_PICTURE, false, 2,
                false));

        addNewField(new FieldCommon(FieldName.PHOTO, false, 2, false));

        addNewField(new FieldCommon(FieldName.LAST_ERROR, false, 2, false));

        // Reads the static Utils value at each call, so a later change to it shows through;
        // ADVERTISER_ID works the same way.
        addNewField(new FieldCommon(FieldName.DEVICE_ID, false, 2, false) {

            public Object getValue() {
                return Utils.sDeviceId;
            }

        });

        addNewField(new FieldCommon(FieldName.VIDEO, false, 2, false));

        addNewField(new FieldCommon(FieldName.URL, true, 2, true) {

            public int getInputType() {
                return super.getInputType() | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            }

        });

        addNewField(new FieldCommon(FieldName.SID, false, 2, true));

        addNewField(new FieldCommon(FieldName.COMMENT_TITLE, true, 2,
                false));

        addNewField(new FieldCommon(FieldName.COMMENT, true, 2, false) {

            public int getInputType() {
                return super.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }

        });

        // Null when the article has no first collection; otherwise the page model's count for that
        // collection, as a string.
        addNewField(new FieldArticle(FieldName.COLLECTION_COUNT, 2) {

            public String getArticleValue(Article article) {
                final String collection = article.getFirstCollection();
                return collection != null ? String.valueOf(article.page.model
                        .getCollectionCount(collection)) : null;
            }

        });

        // editable fields
        addNewField(new FieldCommon(FieldName.EDIT_1, true, 2, true));
        addNewField(new FieldCommon(FieldName.EDIT_2, true, 2, true));
        addNewField(new FieldCommon(FieldName.EDIT_3, true, 2, true));
        addNewField(new FieldCommon(FieldName.EDIT_4, true, 2, true));
        addNewField(new FieldCommon(FieldName.EDIT_5, true, 2, true));

        // The number fields replace the input type with the plain number class, without adding any
        // base bits.
        addNewField(new FieldCommon(FieldName.NUMBER_1, true, 2, false) {

            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }

        });

        addNewField(new FieldCommon(FieldName.NUMBER_2, true, 2, false) {

            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }

        });

        addNewField(new FieldCommon(FieldName.NUMBER_3, true, 2, false) {

            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }

        });

        addNewField(new FieldCommon(FieldName.NUMBER_4, true, 2, false) {

            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }

        });

        addNewField(new FieldCommon(FieldName.NUMBER_5, true, 2, false) {

            public int getInputType() {
                return InputType.TYPE_CLASS_NUMBER;
            }

        });

        addNewField(new FieldCheckBox(FieldName.CHECKBOX_1));
        addNewField(new FieldCheckBox(FieldName.CHECKBOX_2));
        addNewField(new FieldCheckBox(FieldName.CHECKBOX_3));
        addNewField(new FieldCheckBox(FieldName.CHECKBOX_4));
        addNewField(new FieldCheckBox(FieldName.CHECKBOX_5));
        addNewField(new FieldCheckBox(FieldName.CHECKBOX_6));
        addNewField(new FieldCheckBox(FieldName.CHECKBOX_7));
        addNewField(new FieldCheckBox(FieldName.CHECKBOX_8));
        addNewField(new FieldCheckBox(FieldName.CHECKBOX_9));
        addNewField(new FieldCheckBox(FieldName.CHECKBOX_10));

        addNewField(new FieldCommon(FieldName.MEMO_1, true, 2, true) {

            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }

        });

        addNewField(new FieldCommon(FieldName.MEMO_2, true, 2, true) {

            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }

        });

        addNewField(new FieldCommon(FieldName.MEMO_3, true, 2, true) {

            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }

        });

        addNewField(new FieldCommon(FieldName.MEMO_4, true, 2, true) {

            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }

        });

        addNewField(new FieldCommon(FieldName.MEMO_5, true, 2, true) {

            public int getInputType() {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            }

        });

        // Free space on external storage, computed at each read as available blocks times block
        // size. Both ints are widened to long before multiplying: for example, 1,000,000 blocks of
        // 4096 bytes give 4,096,000,000, which is more than the int maximum of 2,147,483,647. Any
        // exception leaves memSize at 0, so a formatted zero is returned.
        addNewField(new FieldCommon(FieldName.FREE_MEMORY, false, 2,
                false) {

            public Object getValue() {
                long memSize = 0;
                try {
                    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    int blockSize = stat.getBlockSize();
                    int availableBlocks = stat.getAvailableBlocks();
                    memSize = ((long) availableBlocks) * ((long) blockSize);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return Utils.formatSizeInBytes(memSize);
            }
        });

        // Delegates to MediaManager with the article's id.
        addNewField(new FieldArticle(FieldName.DOWNLOAD_SIZE, 2) {

            public String getArticleValue(Article article) {
                return MediaManager.getInstance().getDownloadSize(article.id);
            }

        });

        addNewField(new FieldCommon(FieldName.SLIDER_VALUE, false, 0,
                true));

        // The same as DISTANCE_MI except that it passes false to getDistance. When the model has
        // no Data for the article, the result is String.valueOf(0f), which is "0.0".
        addNewField(new FieldArticle(FieldName.DISTANCE_KM, 2) {

            public String getArticleValue(Article article) {
                float distance = 0;
                final Data data = article.page.model.getData(article.id);
                if (data != null) {
                    distance = data.getDistance(false);
                }

                return String.valueOf(distance);
            }

        });

        addNewField(new FieldArticle(FieldName.DISTANCE_MI, 2) {

            public String getArticleValue(Article article) {
                float distance = 0;
                final Data data = article.page.model.getData(article.id);
                if (data != null) {
                    distance = data.getDistance(true);
                }

                return String.valueOf(distance);
            }

        });

        addNewField(new FieldCommon(FieldName.SUBSCRIBER_ID, false, 2,
                true));

        addNewField(new FieldCommon(FieldName.RECORD_ID, false, 2, false));

        addNewField(new FieldCommon(FieldName.SESSION_ID, true, 2, false));

        addNewField(new FieldCommon(FieldName.ADVERTISER_ID, false, 2,
                false) {

            public Object getValue() {
                return Utils.sAdvertiserId;
            }
        });

        // A new number at each read: nextInt gives 0 to 99,999,999, and adding one makes the range
        // 1 to 100,000,000.
        addNewField(new FieldCommon(FieldName.RANDOM_NUMBER, false, 0,
                false) {

            public Object getValue() {
                return new Random().nextInt(100000000) + 1;
            }
        });
    }

    /**
     * The key is the field's name in lowercase; registering a second field with the same
     * lowercased name replaces the first.
     */
    private void addNewField(FieldBase field) {
        mUserFields.put(field.name.toLowerCase(), field);
    }

    /**
     * The key is built from the lowercased tag name; for example, tag "Price" becomes "$price$".
     * The field is added only when neither the tag map nor the built-in map already holds that
     * key, so the first registration wins and a built-in field is never shadowed.
     */
    public void addTagField(Tag tag) {
        String key = PATTERN + tag.name.toLowerCase() + PATTERN;
        if (!mTagFields.containsKey(key) && !mUserFields.containsKey(key)) {
            FieldTag field = new FieldTag(key, tag);
            mTagFields.put(key, field);
        }
    }

    /**
     * Resolves through getField, so complex keys are also found. The result is null when nothing
     * matches, and the cast throws ClassCastException when the key maps to a field of another
     * kind.
     */
    public FieldCombo getComboField(FieldName field) {
        FieldBase result = getField(field.key);
        if (result != null) {
            result = (FieldCombo) result;
        } else {
            result = null;
        }

        return (FieldCombo) result;
    }

    public FieldCommon getCommonField(FieldName field) {
        FieldBase result = getField(field.key);
        if (result != null) {
            result = (FieldCommon) result;
        } else {
            result = null;
        }

        return (FieldCommon) result;
    }

    /**
     * Unknown names and fields that are not FieldCommon are ignored, with no error.
     */
    public void setFieldValue(FieldName fieldName, Object value) {
        FieldBase field = getField(fieldName);
        if (field != null && field instanceof FieldCommon) {
            ((FieldCommon) field).setValue(value);
        }
    }

    /**
     * Lowercases the key, then tries the built-in fields before the tag fields, so a built-in
     * field wins when both hold the same key. A null key returns null, because no entry is stored
     * under null.
     */
    public FieldBase getStaticField(String key) {
        if (key != null) {
            key = key.toLowerCase();
        }

        FieldBase field = mUserFields.get(key);
        if (field == null) {
            field = mTagFields.get(key);
        }
        return field;
    }

    /**
     * Drops the first and last characters without checking them. A '*' or '=' as the second
     * character sets productMult or allProductsMult and is skipped. Each comma-separated argument,
     * with an optional leading '-' that marks it negated, is rewrapped and resolved only among
     * built-in and tag fields, so complex keys do not nest. For example, "$*price,-discount$"
     * gives productMult with items price and negated discount. Any argument that does not resolve
     * makes the whole result null.
     */
    private FieldComplex parseComplexKey(String key) {
        FieldComplex complex = new FieldComplex(key);
        complex.productMult = key.charAt(1) == '*';
        complex.allProductsMult = key.charAt(1) == '=';
        int start = complex.productMult || complex.allProductsMult ? 2 : 1;
        String[] args = key.substring(start, key.length() - 1).split(",");
        // split drops trailing empty strings, so this holds only for a body made entirely of
        // commas, as in "$,,$"; an empty body such as "$$" gives one empty argument.
        if (args.length == 0) {
            return null;
        }

        for (String arg : args) {
            boolean neg = false;
            if (arg.startsWith("-")) {
                arg = arg.substring(1);
                neg = true;
            }
            String argKey = PATTERN + arg + PATTERN;
            FieldBase argField = getStaticField(argKey);
            if (argField == null) {
                return null;
            }

            complex.addItem(argField, neg);
        }

        return complex;
    }

    public FieldBase getField(FieldName field) {
        return getField(field.key);
    }

    /**
     * The lookup order is built-in and tag fields, then the complex cache, then a new parse. A
     * successful parse is cached under the lowercased key; a failed parse is not cached, so an
     * unknown key is parsed again on each call.
     */
    public FieldBase getField(String key) {
        if (key != null) {
            key = key.toLowerCase();
        }

        FieldBase field = getStaticField(key);
        if (field == null) {
            field = mComplexFields.get(key);
            if (field == null) {
                field = parseComplexKey(key);
                if (field != null) {
                    mComplexFields.put(key, field);
                } else {
                    field = null;
                }
            }
        }

        return field;
    }

    /**
     * Builds the shipping methods and countries, only when a source differs from the one last
     * applied. Methods: "name~code[~from~discount...]" items split by ';', the discount thresholds
     * ascending (the discount is taken off the shipping price). Countries:
     * "name~code~tax~prices[~parentCode]" items, tax in percent, prices split by ',' in the order
     * of the methods (an empty price: method not offered). An item with the code of an earlier
     * item as parentCode is a state of it and inherits an empty tax or price list.
     */
    public void fillCountries(String shippingSrc, String countriesSrc) {
        // After release both stored sources are null, so equals returns false and the first call
        // after init always rebuilds. A null argument throws NullPointerException.
        if (!shippingSrc.equals(mShippingSrc) || !countriesSrc.equals(mCountriesSrc)) {
            mShippingSrc = shippingSrc;
            mCountriesSrc = countriesSrc;

            mShippingMethods.clear();
            List<ShippingMethod> methods = new ArrayList<ShippingMethod>();
            for (String src : shippingSrc.split(COMBO_ITEM_DIVIDER)) {
                String[] item = src.split(COMBO_ITEM_VALUE_DIVIDER);
                // The code defaults to the name when no second value is given; for example, "Post"
                // gives name and code "Post".
                ShippingMethod method = new ShippingMethod(item[0], item.length > 1 ? item[1] : item[0]);
                // Reads (threshold, discount) pairs from index 2 onward and ignores a lone
                // trailing value; for example, "Express~EX~50~5~100~10" adds (50, 5) and (100,
                // 10). A value that cannot be parsed becomes 0.
                for (int i = 2; i + 1 < item.length; i += 2) {
                    method.addDiscount(Utils.parseFloat(item[i], 0), Utils.parseFloat(item[i + 1], 0));
                }
                // The position of each method in this list matches the position of its price in
                // every country's price list.
                methods.add(method);
                mShippingMethods.add(method);
            }

            mCountries.clear();
            Map<String, Country> byCode = new HashMap<String, Country>();
            for (String src : countriesSrc.split(COMBO_ITEM_DIVIDER)) {
                // The -1 limit keeps trailing empty values, so "Ontario~ON~~~CA" still has five
                // parts, with an empty tax and empty prices, and its parent code is still read.
                String[] item = src.split(COMBO_ITEM_VALUE_DIVIDER, -1);
                Country country = new Country(item[0], item.length > 1 ? item[1] : item[0]);
                // The parent is looked up only among items already parsed, so a state must come
                // after its country. An unknown parent code makes the item a top-level country.
                Country parent = item.length > 4 ? byCode.get(item[4]) : null;
                String tax = item.length > 2 ? item[2] : "";
                String prices = item.length > 3 ? item[3] : "";
                country.setParent(parent);
                // A top-level country always gets a tax, with an empty value parsed to 0; a state
                // with an empty tax skips this call. For example, in
                // "Canada~CA~5~10,20;Ontario~ON~13~~CA", Ontario sets tax 13 but no prices of its
                // own.
                if (parent == null || tax.length() > 0) {
                    country.setTax(Utils.parseFloat(tax, 0));
                }
                if (parent == null || prices.length() > 0) {
                    country.createShippings();
                    // With the -1 limit, "10,,30" gives an empty second price, so the second
                    // method is not offered there. Prices beyond the number of methods are
                    // ignored, and methods beyond the list of prices get no entry.
                    String[] price = prices.split(",", -1);
                    for (int i = 0; i < price.length && i < methods.size(); i++) {
                        if (price[i].length() > 0) {
                            country.putShipping(methods.get(i), Utils.parseFloat(price[i], 0));
                        }
                    }
                }
                if (parent != null) {
                    parent.addState(country);
                } else {
                    mCountries.add(country);
                }
                // States are registered by code too, so a later item can name a state as its
                // parent; a repeated code replaces the earlier entry for the items that follow.
                byCode.put(country.code, country);
            }

            // Called only after both sets are fully rebuilt, so either combo sees the complete new
            // items.
            getComboField(FieldName.SHIPMENT_METHOD).onValuesSetAppears();
            getComboField(FieldName.SHIPPING_COUNTRY).onValuesSetAppears();
        }
    }

    /**
     * Rebuilds the donation items only when the source string differs from the one last applied.
     * Each item must be "label~value", otherwise item[1] throws.
     */
    public void fillDonations(String source) {
        if (mDonationsSrc == null || !mDonationsSrc.equals(source)) {
            mDonationsSrc = source;
            FieldCombo combo = getComboField(FieldName.DONATIONS);

            mDonations.clear();

            // The optional title is removed and applied as the combo hint before the items are
            // split.
            source = expectTitle(source, combo);

            String[] items = source.split(COMBO_ITEM_DIVIDER);
            for (int i = 0; i < items.length; i++) {
                String[] item = items[i].split(COMBO_ITEM_VALUE_DIVIDER);
                mDonations.add(new FieldComboItem(item[0], item[1]));
            }

            // With an empty cart the donation selection is cleared; otherwise the combo is told
            // that its items changed.
            if (Cart.getInstance().isEmpty()) {
                combo.setValue(null);
            } else {
                combo.onValuesSetAppears();
            }

        }
    }

    /**
     * The CARD_TYPE selection is cleared before the items are parsed. Items use the same
     * "label~value" format and optional title as donations. The set is cleared first, as
     * FieldComboItem has no equality of its own.
     */
    public void fillCards(String source) {
        if (mCardsSrc == null || !mCardsSrc.equals(source)) {
            mCardsSrc = source;
            FieldCombo combo = getComboField(FieldName.CARD_TYPE);

            combo.setValue(null);

            source = expectTitle(source, combo);

            mCards.clear();
            String[] items = source.split(COMBO_ITEM_DIVIDER);
            for (int i = 0; i < items.length; i++) {
                String[] item = items[i].split(COMBO_ITEM_VALUE_DIVIDER);
                mCards.add(new FieldComboItem(item[0], item[1]));
            }
        }
    }

    /**
     * The chosen shipping state when it is a state with its own values, else the chosen shipping
     * country.
     */
    public Country getSelectedCountry() {
        FieldComboItem state = getComboField(FieldName.SHIPPING_STATE).getValue();
        if (state instanceof Country) {
            return (Country) state;
        }
        return (Country) getComboField(FieldName.SHIPPING_COUNTRY).getValue();
    }

    /**
     * Returns the descriptions of fields with no value. A combo counts as empty only when nothing
     * is selected from items it has (a combo with no items, such as STATE or the state of a
     * country without states, cannot be chosen), and a common field when its value is null or "".
     * Names that resolve to neither type are not reported.
     */
    public List<String> getEmptyFields(FieldName[] list) {
        List<String> result = new ArrayList<String>();
        for (FieldName field : list) {
            FieldBase cartField = getField(field);

            if (cartField instanceof FieldCombo && ((FieldCombo) cartField).getValue() == null) {
                Set<FieldComboItem> items = ((FieldCombo) cartField).getValuesSet();
                if (items != null && !items.isEmpty()) {
                    result.add(field.desc);
                }
            } else if (cartField instanceof FieldCommon) {
                Object value = ((FieldCommon) cartField).getValue();
                // Only null or exactly "" counts as empty, so a value made only of spaces counts
                // as filled.
                if (value == null || (value instanceof String && value.equals(""))) {
                    result.add(field.desc);
                }
            }
        }

        return result;
    }

    /**
     * Detects an optional leading title in a combo source such as "Pick one~a~1;b~2". Normally
     * there is one '~' per item and items are one more than the ';' count. More '~' than
     * dividers plus one means the text before the first '~' is a hint. That hint is
     * pushed to every given combo, and the remainder after the '~' is returned as the item list.
     * Both counts come from replaceAll, whose argument is a regex. Neither divider is a regex
     * metacharacter, so the length difference equals the literal count.
     */
    private String expectTitle(String source, FieldCombo... cartValues) {
        int comboRightFormat = 1;
        int tildas = source.length() - source.replaceAll(COMBO_ITEM_VALUE_DIVIDER, "").length();
        int itemDividers = source.length() - source.replaceAll(COMBO_ITEM_DIVIDER, "").length();
        // For "Pick one~a~1;b~2" there are 3 tildes and 1 divider; 3 > 1 + 1, so a title is
        // present. The plain "a~1;b~2" has 2 tildes, which is not more than 2, so it is returned
        // unchanged.
        if (tildas > itemDividers + comboRightFormat) {
            // The count check means there are at least two '~', so indexOf never returns -1 here.
            int tilda = source.indexOf(COMBO_ITEM_VALUE_DIVIDER);
            String hint = source.substring(0, tilda);
            for (FieldCombo cart : cartValues) {
                cart.setHint(hint);
            }

            // When '~' is the last character, substring(tilda + 1) gives "", so the item list is
            // empty.
            source = source.length() > tilda ? source.substring(tilda + 1) : "";
        }

        return source;
    }

    /**
     * True only when a country or state and a method are chosen, and the chosen place's shipping
     * map holds a non-null price for that method.
     */
    public boolean isShippingValid() {
        Country country = getSelectedCountry();
        FieldComboItem method = getComboField(FieldName.SHIPMENT_METHOD).getValue();
        return country != null && method != null && country.getShippings().get(method) != null;
    }

    /**
     * Slot numbers 1 to 5 map to indexes 0 to 4; for example, 1 writes index 0, while 0 or 6 is
     * ignored without an error.
     */
    public void setPhotoUri(Uri uri, int number) {
        if (number > 0 && number <= mPhotos.length) {
            mPhotos[number - 1] = uri;
        }
    }

    /**
     * Returns null for a slot number out of range, as well as for an empty slot.
     */
    public Uri getPhotoUri(int number) {
        return number > 0 && number <= mPhotos.length ? mPhotos[number - 1] : null;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes the stored slots;
     * getVideos works the same way.
     */
    public Uri[] getPhotos() {
        return mPhotos;
    }

    public void setVideoUri(Uri uri, int number) {
        if (number > 0 && number <= mVideos.length) {
            mVideos[number - 1] = uri;
        }
    }

    public Uri getVideoUri(int number) {
        return number > 0 && number <= mVideos.length ? mVideos[number - 1] : null;
    }

    public Uri[] getVideos() {
        return mVideos;
    }

    /**
     * Nulls every slot but keeps the arrays, so references returned earlier by getPhotos and
     * getVideos see the cleared slots.
     */
    public void clearOnPageOpen() {
        for (int i = 0; i < mVideos.length; i++) {
            mVideos[i] = null;
        }

        for (int i = 0; i < mPhotos.length; i++) {
            mPhotos[i] = null;
        }
    }

    /**
     * The selection field for the parent is created on first use, so selecting never fails for an
     * unseen id.
     */
    public void selectArticle(String parentArticleId, String articleId) {
        getSelectArticleField(parentArticleId).setValue(articleId);
    }

    public String getSelectedArticle(String parentArticleId) {
        return getSelectArticleField(parentArticleId).getString();
    }

    /**
     * The key wraps the parent article id in "$" without lowercasing it. The field is created once
     * per key and then held both in mComplexFields and in mSelectionFields; init clears both, so
     * stored selections are lost when it runs again.
     */
    private FieldCommon getSelectArticleField(String parentArticleId) {
        String key = PATTERN + parentArticleId + PATTERN;
        FieldBase field = mComplexFields.get(key);
        if (field == null) {
            field = new FieldCommon(key, true, 2, true);
            mSelectionFields.add(field);
            mComplexFields.put(key, field);
        }

        return (FieldCommon) field;
    }

    /**
     * Returns the live list, which grows each time a new parent id is selected.
     */
    public List<FieldBase> getSelectionFields() {
        return mSelectionFields;
    }

    public interface FieldChangeListener {
        void onFieldChanged();
    }

    /**
     * Add, remove and notify all take this lock, so a notification never runs while another thread
     * changes the list through these methods. Java locks are reentrant, so a listener that adds or
     * removes a listener from inside onFieldChanged changes the list during the loop, and the
     * iterator then throws ConcurrentModificationException.
     */
    private final Object mSyncObject = new Object();
    private final List<FieldChangeListener> mFieldChangeListeners = Collections
            .synchronizedList(new ArrayList<FieldChangeListener>());

    public void addFieldChangeListener(FieldChangeListener listener) {
        synchronized (mSyncObject) {
            mFieldChangeListeners.add(listener);
        }
    }

    public void removeFieldChangeListener(FieldChangeListener listener) {
        synchronized (mSyncObject) {
            mFieldChangeListeners.remove(listener);
        }
    }

    /**
     * Listeners run in the order they were added, on the caller's thread, while the lock is held.
     */
    public void onFieldChanged() {
        synchronized (mSyncObject) {
            for (FieldChangeListener listener : mFieldChangeListeners) {
                listener.onFieldChanged();
            }
        }
    }

}
