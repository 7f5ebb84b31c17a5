/*
 * Reads the sync configuration JSON stored in shared preferences under
 * PASyncManager.SYNC_CONFIGURATION_KEY and exposes each value through a getter. The stored string
 * is read once, in the constructor, so an instance is a snapshot; PASyncConfigurationReceiver
 * builds one before and one after storing new JSON to compare rates. Any value not found keeps its
 * Java default (0, 0.0, false or null), except that getSrc and getPa_strings supply "pa" and an
 * empty map.
 */
package mobi.zallefen.sync;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PASyncConfigurationModel {

    private int version;        // int
    private int img_smp_rate;   // int
    private int req_smp_rate;   // int
    private int start_hr;       // int
    private int end_hr;         // int
    private int conf_rate;      // int
    private int event_rate;     // int
    private int rec_ttl;        // int
    private boolean enabled;    // bool
    private String src;         // string
    private double s_sim_th;    // double
    private int priority;       // int
    private boolean should_sync;// bool
    private String c_cdn;       // STRING
    /**
     * Maps each string name to its translations, translation key to text, built from the
     * "pa_strings" array.
     */
    private HashMap<String, HashMap<String, String>> pa_strings;  // JSONARRAY

    /**
     * Preferences are read through PASharedData each time an instance is created. A JSONException
     * at any key is logged and leaves that key and all later ones at their defaults; for example,
     * a non-numeric "start_hr" also loses end_hr through pa_strings.
     */
    public PASyncConfigurationModel(Context c){
        PASharedData ss = PASharedData.getInstance(c);
        String fetchedConfigString = ss.getPrefString(PASyncManager.SYNC_CONFIGURATION_KEY, "");
        try {
            // An empty stored string, the default when nothing was saved, leaves every field at
            // its default with only a log line.
            if (fetchedConfigString.length() == 0){
                PALogger.log("There is still no local configuration for this app");
            } else {
                // Translate the jsonObjec to the current PA configuration model
                JSONObject jsonObj = new JSONObject(fetchedConfigString);
                // The isNull check keeps an explicit JSON null at the default, since getInt on
                // null would throw and end parsing of every later key.
                if (jsonObj.has("version") && !jsonObj.isNull("version")){
                    this.version = jsonObj.getInt("version");
                }
                if (jsonObj.has("img_smp_rate") && !jsonObj.isNull("img_smp_rate")){
                    this.img_smp_rate = jsonObj.getInt("img_smp_rate");
                }
                if (jsonObj.has("req_smp_rate") && !jsonObj.isNull("req_smp_rate")){
                    this.req_smp_rate = jsonObj.getInt("req_smp_rate");
                }
                if (jsonObj.has("start_hr") && !jsonObj.isNull("start_hr")){
                    this.start_hr = jsonObj.getInt("start_hr");
                }
                if (jsonObj.has("end_hr") && !jsonObj.isNull("end_hr")){
                    this.end_hr = jsonObj.getInt("end_hr");
                }
                if (jsonObj.has("conf_rate") && !jsonObj.isNull("conf_rate")){
                    this.conf_rate = jsonObj.getInt("conf_rate");
                }
                if (jsonObj.has("event_rate") && !jsonObj.isNull("event_rate")){
                    this.event_rate = jsonObj.getInt("event_rate");
                }
                if (jsonObj.has("rec_ttl") && !jsonObj.isNull("rec_ttl")){
                    this.rec_ttl = jsonObj.getInt("rec_ttl");
                }
                if (jsonObj.has("enabled") && !jsonObj.isNull("enabled")){
                    this.enabled = jsonObj.getBoolean("enabled");
                }
                if (jsonObj.has("src") && !jsonObj.isNull("src")){
                    this.src = jsonObj.getString("src");
                }
                if (jsonObj.has("s_sim_th") && !jsonObj.isNull("s_sim_th")){
                    this.s_sim_th = jsonObj.getDouble("s_sim_th");
                }
                if (jsonObj.has("priority") && !jsonObj.isNull("priority")){
                    this.priority = jsonObj.getInt("priority");
                }
                if (jsonObj.has("should_sync") && !jsonObj.isNull("should_sync")){
                    this.should_sync = jsonObj.getBoolean("should_sync");
                }
                if (jsonObj.has("c_cdn") && !jsonObj.isNull("c_cdn")){
                    this.c_cdn = jsonObj.getString("c_cdn");
                }
                if (jsonObj.has("pa_strings") && !jsonObj.isNull("pa_strings")){
                    this.pa_strings = new HashMap<>();

                    JSONArray stringsJSONArray = jsonObj.getJSONArray("pa_strings");
                    // Loop through all strings
                    for(int i = 0; i < stringsJSONArray.length(); i++){
                        JSONObject word = stringsJSONArray.getJSONObject(i);

                        // Entries missing "name" or "translations" are skipped, and a repeated
                        // name replaces the earlier entry. For example,
                        // [{"name":"share","translations":{"en":"Share"}}] becomes
                        // {"share":{"en":"Share"}}.
                        if (word.has("translations") && word.has("name")){
                            JSONObject translationsJSON = word.getJSONObject("translations");
                            HashMap<String, String> wordTranslations = new HashMap<>();
                            Iterator<String> keysItr = translationsJSON.keys();
                            while(keysItr.hasNext()) {
                                String key = keysItr.next();
                                String value = translationsJSON.getString(key);
                                wordTranslations.put(key, value);
                            }
                            this.pa_strings.put(word.getString("name"), wordTranslations);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            PALogger.logError("Could not initiate the current configuration model: " + e.getLocalizedMessage());
        }
    }

    public int getVersion() {
        return version;
    }

    public int getImg_smp_rate() {
        return img_smp_rate;
    }

    public int getReq_smp_rate() {
        return req_smp_rate;
    }

    public int getStart_hr() {
        return start_hr;
    }

    public int getEnd_hr() {
        return end_hr;
    }

    public int getConf_rate() {
        return conf_rate;
    }

    public int getEvent_rate() {
        return event_rate;
    }

    public int getRec_ttl() {
        return rec_ttl;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The default is stored in the field on the first call, so later calls return the same "pa".
     */
    public String getSrc() {
        if (src == null) {
            src = "pa";
        }
        return src;
    }

    public double getS_sim_th() {
        return s_sim_th;
    }

    /**
     * Returns the field itself rather than a copy, so a caller's changes show in this instance;
     * the result is never null.
     */
    public HashMap<String, HashMap<String, String>> getPa_strings() {
        if (this.pa_strings == null){
            this.pa_strings = new HashMap<>();
        }
        return pa_strings;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isShould_sync() {
        return should_sync;
    }

    public String getC_cdn() {
        return c_cdn;
    }
}
