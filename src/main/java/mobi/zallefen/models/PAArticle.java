/*
 * Holds one content recommendation, such as an article or video, and converts it to and from the
 * JSON used for storage. The JSON constructor and toJSON share key names for most fields, so an
 * article can be saved and rebuilt. The relations array links the article to pairs of campaign and
 * template ids.
 */
package mobi.zallefen.models;

import mobi.zallefen.utils.PALogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAArticle {

    /**
     * Known values for mediaType; the field itself accepts any string.
     */
    public static class PAArticleMediaType {
        public static final String ARTICLE = "article";
        public static final String VIDEO = "video";
    }

    private boolean isExternal;
    private String title;
    private String url;
    private String thumbUrl;
    private String alId;
    private String notId;
    private String systemSource;
    private String publisher;
    private String articleId;
    private boolean shouldOpenInBrowser;
    /**
     * Array of objects with "c_id" and "t_id" entries, searched by
     * getArticleIdForCampaignAndTemplate.
     */
    private JSONArray relations;
    private String mediaType;



    //CONSTRUCTORS
    public PAArticle() {

    }

    /**
     * All keys are optional and read inside one try, so a value that cannot be converted stops
     * parsing at that key. For example, a non-boolean "is_external" leaves every later field,
     * title included, at its default.
     */
    public PAArticle(JSONObject json) {

        try {
            if (json.has("is_external")) {
                this.isExternal = json.getBoolean("is_external");
            }

            if (json.has("title")) {
                this.title = json.getString("title");
            }

            if (json.has("url")) {
                this.url = json.getString("url");
            }

            if (json.has("thumb_url")) {
                this.thumbUrl = json.getString("thumb_url");
            }

            if (json.has("al_id")) {
                this.alId = json.getString("al_id");
            }
            // Both "source" and "system_source" feed systemSource. The latter is read later, so it
            // wins when both exist, and toJSON writes only "system_source".
            if (json.has("source")) {
                this.systemSource = json.getString("source");
            }
            if (json.has("not_id")) {
                this.notId = json.getString("not_id");
            }
            if (json.has("relations")) {
                this.relations = json.getJSONArray("relations");
            }
            if (json.has("system_source")) {
                this.systemSource = json.getString("system_source");
            }
            if (json.has("publisher")) {
                this.publisher = json.getString("publisher");
            }
            if (json.has("id")) {
                this.articleId = json.getString("id");
            }
            if (json.has("ext_browser")) {
                this.shouldOpenInBrowser = json.getBoolean("ext_browser");
            }
            if (json.has("media_type")) {
                this.mediaType = json.getString("media_type");
            }
        } catch (Exception e) {
            PALogger.log("Could not parse the PAArticle object");
        }
    }

    public void setRelations(JSONArray relations) {
        this.relations = relations;
    }

    /**
     * Minimal article holding only a URL; every other field stays null or false.
     */
    public PAArticle(String url) {
        this.url = url;
    }




    // GETTERS / SETTERS

    public String getNotId() {
        return notId;
    }

    public void setNotId(String notId) {
        this.notId = notId;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getAlId() {
        return alId;
    }

    public void setAlId(String alId) {
        this.alId = alId;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public boolean isShouldOpenInBrowser() {
        return shouldOpenInBrowser;
    }

    public void setShouldOpenInBrowser(boolean shouldOpenInBrowser) {
        this.shouldOpenInBrowser = shouldOpenInBrowser;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * The two booleans are always written, even when false. Other fields are written only when
     * non-null, so a round trip keeps unset fields unset.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("is_external", isExternal);
            json.put("ext_browser", shouldOpenInBrowser);
            if (title != null) {
                json.put("title", title);
            }
            if (url != null) {
                json.put("url", url);
            }
            if (thumbUrl != null) {
                json.put("thumb_url", thumbUrl);
            }

            if (alId != null) {
                json.put("al_id", alId);
            }
            if (notId != null) {
                json.put("not_id", notId);
            }
            if (systemSource != null) {
                json.put("system_source", systemSource);
            }
            if (publisher != null) {
                json.put("publisher", publisher);
            }

            if (relations != null) {
                json.put("relations", relations);
            }
            if (articleId != null) {
                json.put("id", articleId);
            }
            if(mediaType != null){
            	json.put("media_type", mediaType);
            }
        } catch (Exception e) {
            PALogger.log("Could not translate PAArticle to json object");
        }

        return json;
    }

    /**
     * Returns this article's own id, not a value taken from the relation, when a relation has both
     * a matching "c_id" and a matching "t_id". It returns null when relations are absent, when
     * nothing matches, or when the article has no id. A relation missing either key throws inside
     * the loop, so the search ends there with null even if a later relation would match.
     */
    public String getArticleIdForCampaignAndTemplate(String campaignId, String templateId) {
        try {
            if (relations != null) {
                for (int i = 0; i < relations.length(); i++) {
                    JSONObject relation = relations.getJSONObject(i);
                    if (campaignId.equals(relation.getString("c_id")) && templateId.equals(relation.getString("t_id"))) {
                        return this.getArticleId();
                    }
                }
            }
        } catch (Exception e) {
            PALogger.log("Error in getArticleIdForCampaignAndTemplate: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * True only when the lookup above yields a non-null id, so a matching relation on an article
     * without an id still counts as unavailable.
     */
    public boolean isAvailabeForCampaignAndTemplate(String campaignId, String templateId) {
        if (getArticleIdForCampaignAndTemplate(campaignId, templateId) != null) {
            return true;
        }
        return false;
    }
}
