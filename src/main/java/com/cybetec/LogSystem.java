/*
 * Thin wrapper over android.util.Log that routes messages through a Tag enum supplying logcat tag
 * names; the overloads without a tag use DEFAULT.
 */
package com.cybetec;

import android.util.Log;

public class LogSystem {

    /**
     * Each constant pairs a logcat tag string with an enabled flag, which write does not consult.
     */
    public enum Tag {
        DEFAULT(true, "gaya_def"),
        START_LOAD(true, "gaya_start"),
        DOWNLOAD(true, "gaya_download"),
        PAGE_BUILDER(true, "gaya_page_builder"),
        IMAGE_LOADING(true, "gaya_image_loading"),
        PORTAL(true, "gaya_portal"),
        ANALYTICS(true, "gaya_analytics");

        private final boolean enabled;
        private final String tag;

        Tag(boolean enabled, String tag) {
            this.enabled = enabled;
            this.tag = tag;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getTag() {
            return tag;
        }
    }

    public static void e(Tag tag, String message) {
        write(tag, message, true);
    }

    public static void e(String message) {
        e(Tag.DEFAULT, message);
    }

    public static void d(Tag tag, String message) {
        write(tag, message, false);
    }

    public static void d(String message) {
        d(Tag.DEFAULT, message);
    }

    private static void write(Tag tag, String message, boolean error) {
        // only errors are written
        boolean debug = error;
        if (debug) {
            if (error) {
                Log.e(tag.getTag(), message);
            } else {
                Log.d(tag.getTag(), message);
            }
        }
    }
}
