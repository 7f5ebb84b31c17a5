/*
 * Keeps app settings and cached JSON strings in two SharedPreferences files: a shared one opened
 * by init, and a per-app one opened by updateAppPrefs that holds only the portal JSON, user and
 * password. Each getter reads one key with its own fixed default, so an absent value comes back as
 * null, -1, true, false or a placeholder string, depending on the method. Each setter writes one
 * key and commits synchronously before returning. getInstance hands out one lazily created object.
 * init must run before any shared-file accessor, and updateAppPrefs before the portal accessors,
 * or the field they use is still null and the call throws NullPointerException.
 */
package com.cybetec;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    /**
     * Name of the shared file that init opens.
     */
    public final static String PREF_COMMON = "common_settings";

    private static final String KEY_HEBREW = "hebrew";
    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String KEY_LAST_TEMPLATE_TIME = "last_template_time";
    private static final String KEY_INTERSTITIAL = "interstitial";
    private static final String KEY_TEXT_ZOOMS = "text_zooms";
    private static final String KEY_PUSHES = "pushes";
    private static final String KEY_PRODUCTS = "products";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_PORTAL_JSON = "portal_json";
    private static final String KEY_PORTAL_USER = "portal_user";
    private static final String KEY_PORTAL_PASSWORD = "portal_password";
    private static final String KEY_MEDIA_DOWNLOADS = "media_downloads";
    private static final String KEY_CART_COUPON = "active_coupon";
    private static final String KEY_FULLSCREEN = "fullscreen";
    /**
     * Prefix, not a full key: setComboValue("abc", v) stores under "combo_abc".
     */
    private static final String KEY_COMBO_VALUE = "combo_";
    /**
     * Prefix for per-page flags: dontShowPage(5) writes "dont_show_page_5".
     */
    private static final String KEY_DONT_SHOW_PAGE = "dont_show_page_";
    private static final String KEY_BILLING_PRODUCTS = "billing_products";
    private static final String KEY_BILLING_SUBSCRIPTIONS = "billing_subscriptions";
    private static final String KEY_WATCH_LIMIT = "watch_limit";
    private static final String KEY_EPUB_NIGHT = "epub_night";
    private static final String KEY_EPUB_FONT_NAME = "epub_font_name";
    private static final String KEY_SELECTED_ANIMATION = "selected_animation";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Set by init and used by every accessor except the portal ones.
     */
    private SharedPreferences mDefaultPrefs;
    /**
     * Set by updateAppPrefs; calling it again with another prefix points the portal accessors at a
     * different file.
     */
    private SharedPreferences mAppPrefs;

    private static Preferences sInstance;

    /**
     * The instance has no backing files until init runs on it.
     */
    public static Preferences getInstance() {
        if(sInstance == null) {
            sInstance = new Preferences();
        }

        return sInstance;
    }

    public void init(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        mDefaultPrefs = context.getSharedPreferences(PREF_COMMON, 0);
    }

    public void updateAppPrefs(Context context, String prefix) {
        // Each prefix gets its own file: prefix "shop" opens "shop_common".
        mAppPrefs = context.getSharedPreferences(prefix + "_common", 0);
    }

    // "Hebrew is 'on' by default"
    public boolean isHebrew() {
        return mDefaultPrefs.getBoolean(KEY_HEBREW, true);
    }

    public void setHebrew(boolean value) {
        mDefaultPrefs.edit().putBoolean(KEY_HEBREW, value).commit();
    }

    public String getDeviceId() {
        return getString(KEY_DEVICE_ID);
    }

    public void setDeviceId(String value) {
        putString(KEY_DEVICE_ID, value);
    }

    /**
     * Returns true only on the call that finds no stored first-launch time, and it stores the
     * current time then. Every later call returns false for as long as the key stays in the file.
     */
    public boolean onLaunch() {
        boolean isFirstLaunch = false;
        if (getFirstLaunchTime() == -1) {
            mDefaultPrefs.edit().putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis()).commit();
            isFirstLaunch = true;
        }

        return isFirstLaunch;
    }

    // "if we get -1 that means this is the first time we open the app"
    public long getFirstLaunchTime() {
        return mDefaultPrefs.getLong(KEY_FIRST_LAUNCH_TIME, -1);
    }

    public void setLastTemplateTime(long time) {
        mDefaultPrefs.edit().putLong(KEY_LAST_TEMPLATE_TIME, time).commit();
    }

    public long getLastTemplateTime() {
        // Returns -1 until setLastTemplateTime has stored a value.
        return mDefaultPrefs.getLong(KEY_LAST_TEMPLATE_TIME, -1);
    }

    public String getBillingProducts() {
        return getString(KEY_BILLING_PRODUCTS);
    }

    public void setBillingProducts(String value) {
        putString(KEY_BILLING_PRODUCTS, value);
    }

    public String getBillingSubs() {
        return getString(KEY_BILLING_SUBSCRIPTIONS);
    }

    public void setBillingSubs(String value) {
        putString(KEY_BILLING_SUBSCRIPTIONS, value);
    }

    public String getPortalJson() {
        // Returns null when no portal JSON was stored or it was removed.
        return mAppPrefs.getString(KEY_PORTAL_JSON, null);
    }

    public void setPortalJson(String json) {
        mAppPrefs.edit().putString(KEY_PORTAL_JSON, json).commit();
    }

    public void removePortalJson() {
        mAppPrefs.edit().remove(KEY_PORTAL_JSON).commit();
    }

    public void setPortalUser(String value) {
        mAppPrefs.edit().putString(KEY_PORTAL_USER, value).commit();
    }

    public String getPortalUser() {
        return mAppPrefs.getString(KEY_PORTAL_USER, null);
    }

    public void setPortalPassword(String value) {
        mAppPrefs.edit().putString(KEY_PORTAL_PASSWORD, value).commit();
    }

    public String getPortalPassword() {
        return mAppPrefs.getString(KEY_PORTAL_PASSWORD, null);
    }

    /**
     * Entries are kept per screen under "interstitial" + screenName, so "Home" becomes
     * "interstitialHome". getInterstitial and removeInterstitial must receive the same name.
     */
    public void setInterstitial(String screenName, String json) {
        putString(KEY_INTERSTITIAL + screenName, json);
    }

    public String getInterstitial(String screenName) {
        return getString(KEY_INTERSTITIAL + screenName);
    }

    public void removeInterstitial(String screenName) {
        mDefaultPrefs.edit().remove(KEY_INTERSTITIAL + screenName).commit();
    }

    public void setTextZooms(String json) {
        putString(KEY_TEXT_ZOOMS, json);
    }

    public String getTextZooms() {
        // Unlike the other JSON getters, this returns an empty string rather than null when
        // nothing is stored.
        return mDefaultPrefs.getString(KEY_TEXT_ZOOMS, "");
    }

    public boolean arePushesEnabled() {
        // Pushes count as enabled until enablePushes(false) has been stored.
        return mDefaultPrefs.getBoolean(KEY_PUSHES, true);
    }

    public void enablePushes(boolean value) {
        mDefaultPrefs.edit().putBoolean(KEY_PUSHES, value).commit();
    }

    public void setProducts(String json) {
        putString(KEY_PRODUCTS, json);
    }

    public String getProducts() {
        return getString(KEY_PRODUCTS);
    }

    public void setFavorites(String json) {
        putString(KEY_FAVORITES, json);
    }

    public String getFavorites() {
        return getString(KEY_FAVORITES);
    }

    public void setMediaDownloads(String value) {
        putString(KEY_MEDIA_DOWNLOADS, value);
    }

    public String getMediaDownloads() {
        return getString(KEY_MEDIA_DOWNLOADS);
    }

    public void setCoupon(String code) {
        putString(KEY_CART_COUPON, code);
    }

    public String getCoupon() {
        return getString(KEY_CART_COUPON);
    }

    public void removeCoupon() {
        mDefaultPrefs.edit().remove(KEY_CART_COUPON).commit();
    }

    public void setFullscreen(boolean fullscreen) {
        mDefaultPrefs.edit().putBoolean(KEY_FULLSCREEN, fullscreen).commit();
    }

    public boolean isFullscreen() {
        return mDefaultPrefs.getBoolean(KEY_FULLSCREEN, false);
    }

    /**
     * Stores int 1 under the per-id key. shouldShowPage reads any value other than 0 as hidden.
     */
    public void dontShowPage(int comboId) {
        String key = KEY_DONT_SHOW_PAGE + comboId;
        mDefaultPrefs.edit().putInt(key, 1).commit();
    }

    /**
     * An absent key reads as 0, so every page is shown until dontShowPage is called for its id.
     */
    public boolean shouldShowPage(int comboId) {
        String key = KEY_DONT_SHOW_PAGE + comboId;
        return mDefaultPrefs.getInt(key, 0) == 0;
    }

    public void setComboValue(String code, String value) {
        putString(KEY_COMBO_VALUE + code, value);
    }

    public String getComboValue(String code) {
        return getString(KEY_COMBO_VALUE + code);
    }

    public void setWatchLimit(int values) {
        mDefaultPrefs.edit().putInt(KEY_WATCH_LIMIT, values).commit();
    }

    public int getWatchLimit() {
        // Returns -1 when no limit was stored.
        return mDefaultPrefs.getInt(KEY_WATCH_LIMIT, -1);
    }

    public boolean isEpubNight() {
        return mDefaultPrefs.getBoolean(KEY_EPUB_NIGHT, false);
    }

    public void setEpubNight(boolean isNight) {
        mDefaultPrefs.edit().putBoolean(KEY_EPUB_NIGHT, isNight).commit();
    }

    public void setFontName(String fontName) {
        putString(KEY_EPUB_FONT_NAME, fontName);
    }

    public String getFontName() {
        // Returns "-" rather than null when no font was chosen.
        return mDefaultPrefs.getString(KEY_EPUB_FONT_NAME, "-");

    }

    public void selectAnimation(String animation) {
        putString(KEY_SELECTED_ANIMATION, animation);
    }

    public String getSelectedAnimation() {
        // Falls back to "Scroll" when no animation was selected.
        return mDefaultPrefs.getString(KEY_SELECTED_ANIMATION, "Scroll");
    }

    /**
     * The TB keys are inline literals. Start and end each keep a time string (null by default) and
     * a separate enabled flag (false by default), and each is read and written independently.
     */
    public void setTBStartTime(String timebar) {
        mDefaultPrefs.edit().putString("tb_start_time", timebar).commit();
    }

    public String getTBStartTime() {
        return mDefaultPrefs.getString("tb_start_time", null);
    }

    public void setTBStartEnabled(boolean isEnabled) {
        mDefaultPrefs.edit().putBoolean("tb_start_enabled", isEnabled).commit();
    }

    public boolean isTBStartEnabled() {
        return mDefaultPrefs.getBoolean("tb_start_enabled", false);
    }

    public void setTBEndTime(String timebar) {
        mDefaultPrefs.edit().putString("tb_end_time", timebar).commit();
    }

    public String getTBEndTime() {
        return mDefaultPrefs.getString("tb_end_time", null);
    }

    public void setTBEndEnabled(boolean isEnabled) {
        mDefaultPrefs.edit().putBoolean("tb_end_enabled", isEnabled).commit();
    }

    public boolean isTBEndEnabled() {
        return mDefaultPrefs.getBoolean("tb_end_enabled", false);
    }

    public void setPushToken(String token) {
        putString(KEY_PUSH_TOKEN, token);
    }

    public String getPushToken() {
        // Returns "-" rather than null until a token is stored.
        return mDefaultPrefs.getString(KEY_PUSH_TOKEN, "-");
    }

    /**
     * Most string getters go through this, so they return null for missing keys.
     */
    private String getString(String key) {
        return mDefaultPrefs.getString(key, null);
    }

    /**
     * Commits synchronously. Passing a null value removes the key, as
     * SharedPreferences.Editor.putString does.
     */
    private void putString(String key, String value) {
        mDefaultPrefs.edit().putString(key, value).commit();
    }
}
