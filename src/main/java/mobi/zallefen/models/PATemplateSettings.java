/*
 * Holds five on/off display settings, each read from its own JSON key, and toJSON writes all five
 * back. A missing key keeps its flag false, so JSON from toJSON always carries every key while
 * input JSON may carry only some.
 */
package mobi.zallefen.models;

import mobi.zallefen.utils.PALogger;

import org.json.JSONObject;

public class PATemplateSettings {

    /**
     * All five flags default to false with the empty constructor, and there are no setters, so
     * only the JSON constructor changes them.
     */
    private boolean showSmallShareButton;
    private boolean showBigShareButton;
    private boolean showSmallView;
    private boolean buildWithoutMainImage;
    private boolean showDragToExpand;

    public PATemplateSettings(){

    }

    /**
     * Keys are read in order. If one value cannot be read as a boolean, the exception is logged
     * and that flag and every flag after it stay false, while earlier flags keep their parsed
     * values.
     */
    public PATemplateSettings(JSONObject jsonObj){
        try {
            if (jsonObj.has("small_share_button")) {
                this.showSmallShareButton = jsonObj.getBoolean("small_share_button");
            }
            if (jsonObj.has("big_share_button")) {
                this.showBigShareButton = jsonObj.getBoolean("big_share_button");
            }
            if (jsonObj.has("small_view")) {
                this.showSmallView = jsonObj.getBoolean("small_view");
            }
            if (jsonObj.has("build_without_image")){
                this.buildWithoutMainImage = jsonObj.getBoolean("build_without_image");
            }
            if (jsonObj.has("drag_to_expand")){
                this.showDragToExpand = jsonObj.getBoolean("drag_to_expand");
            }
        } catch (Exception e){
            PALogger.log("Could not parse the PAMainSettings object");
        }
    }

    /**
     * Writes the keys read by the JSON constructor, so the output round-trips through it.
     */
    public JSONObject toJSON(){
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("small_share_button", this.showSmallShareButton);
            jsonObj.put("big_share_button", this.showBigShareButton);
            jsonObj.put("small_view", this.showSmallView);
            jsonObj.put("build_without_image", this.buildWithoutMainImage);
            jsonObj.put("drag_to_expand", this.showDragToExpand);
        } catch (Exception e){
            PALogger.log("Could not translate PAFeature to json object");
        }
        return jsonObj;
    }

    public boolean isShowSmallShareButton() {
        return showSmallShareButton;
    }

    public boolean isShowBigShareButton() {
        return showBigShareButton;
    }

    public boolean isShowSmallView() {
        return showSmallView;
    }

    public boolean isBuildWithoutMainImage() {
        return buildWithoutMainImage;
    }

    public boolean isShowDragToExpand() {
        return showDragToExpand;
    }
}
