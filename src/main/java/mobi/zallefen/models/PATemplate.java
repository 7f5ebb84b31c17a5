/*
 * Holds one template parsed from a JSON object: two ids, a PATemplateSettings, and lists of
 * PAFeature and PAString, each element built by its own JSON constructor. Callers then look up a
 * phrase by string name, a feature by position or the feature types in list order. toJSON writes
 * the same keys, so its output can be passed back to the JSON constructor.
 */
package mobi.zallefen.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.zallefen.utils.PALogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PATemplate {

    private String templateId;
    private String layoutId;
    private PATemplateSettings settings;
    /**
     * Null when "features" is absent, and empty when it is present as an empty array; strings
     * follows the same rule.
     */
    private List<PAFeature> features;
    private List<PAString> strings;

    public PATemplate(){

    }

    /**
     * Every key is optional. An exception from any step ends parsing where it happened, with
     * nothing logged, and the fields filled before it stay set. For example, a bad third element
     * in "features" leaves two features and null strings.
     */
    public PATemplate(JSONObject jsonObj){
        try {
            if (jsonObj.has("t_id")) {
                this.templateId = jsonObj.getString("t_id");
            }
            if (jsonObj.has("l_id")) {
                this.layoutId = jsonObj.getString("l_id");
            }
            if (jsonObj.has("settings")) {
                this.settings = new PATemplateSettings(jsonObj.getJSONObject("settings"));
            }
            if (jsonObj.has("features")){
                this.features = new ArrayList<>();
                JSONArray featuresArray = jsonObj.getJSONArray("features");
                for (int i = 0 ; i < featuresArray.length() ; i++) {
                    PAFeature feature = new PAFeature(featuresArray.getJSONObject(i));
                    features.add(feature);
                }
            }

            if (jsonObj.has("strings")) {
                this.strings = new ArrayList<>();
                JSONArray stringsArray = jsonObj.getJSONArray("strings");
                for (int i = 0; i < stringsArray.length(); i++) {
                    PAString paString = new PAString(stringsArray.getJSONObject(i));
                    strings.add(paString);
                }
            }
        } catch (Exception e){

        }
    }

    public PATemplateSettings getSettings() {
        return settings;
    }

    public void setSettings(PATemplateSettings settings) {
        this.settings = settings;
    }

    public List<PAFeature> getFeatures() {
        return features;
    }

    public void setFeatures(List<PAFeature> features) {
        this.features = features;
    }

    public List<PAString> getStrings() {
        return strings;
    }

    public void setStrings(List<PAString> strings) {
        this.strings = strings;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * The whole list is scanned, so the last entry with a matching name wins. Its value is the
     * first one from the HashMap iterator, which is not insertion order, so with several
     * translations the one chosen is not fixed. A null list, a null name or an empty map raises an
     * exception, which is logged; the phrase found so far, or null, is then returned.
     */
    public String getTranslation(String key){
        String phrase = null;
        try {
            for (int i = 0; i < strings.size(); i++) {
                PAString pa_str = strings.get(i);
                if (pa_str.getName().equals(key)) {
                    HashMap<String, String> translations = pa_str.getTranslations();
                    Map.Entry<String, String> entry = translations.entrySet().iterator().next();
                    phrase = entry.getValue();
                }
            }
        } catch (Exception e){
            PALogger.log("Could not find the requested key for this campaign");
        }
        return phrase;
    }

    /**
     * A pos above the feature count returns the first feature; for example, 4 with three features
     * gives index 0. Otherwise the first feature whose getPosition equals pos is returned, or null
     * when none matches or features is null or empty.
     */
    public PAFeature getFeatureByPosition(int pos) {
        if (features != null) {
            if (!features.isEmpty() && pos >= (features.size() + 1)) {
                return this.features.get(0);
            } else {
                for (int i = 0; i < this.features.size(); i++) {
                    PAFeature f = this.features.get(i);
                    if (f.getPosition() == pos) {
                        return features.get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns each feature's getType in list order, or null for an empty list; features must not
     * be null here.
     */
    public String[] getFeaturesName() {
        if (this.features.size() > 0){
            String[] ss = new String[this.features.size()];
            for (int i = 0 ; i < this.features.size() ; i++){
                PAFeature f = this.features.get(i);
                ss[i] = f.getType();
            }
            return ss;
        }
        return null;
    }

    /**
     * Only non-null fields are written, so a template parsed without "strings" produces JSON
     * without that key.
     */
    public JSONObject toJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            if (templateId != null) {
                jsonObj.put("t_id", templateId);
            }
            if (layoutId != null) {
                jsonObj.put("l_id", layoutId);
            }
            if (settings != null) {
                jsonObj.put("settings", settings.toJSON());
            }
            if (features != null) {
                JSONArray featuresJson = new JSONArray();
                for (int i = 0; i < features.size(); i++) {
                    PAFeature feature = features.get(i);
                    featuresJson.put(feature.toJSON());
                }
                jsonObj.put("features", featuresJson);
            }
            if (strings != null) {
                JSONArray stringsJson = new JSONArray();
                for (int i = 0; i < strings.size(); i++) {
                    PAString str = strings.get(i);
                    stringsJson.put(str.toJSON());
                }
                jsonObj.put("strings", stringsJson);
            }
        } catch (Exception e) {
            PALogger.log("Could not translate PACampaign to json object");
        }
        return jsonObj;
    }
}
