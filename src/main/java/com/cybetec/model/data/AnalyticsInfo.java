/*
 * Splits a semicolon-separated analytics token into category, action, label, numeric value and two
 * further event fields, keeping the raw token for toString.
 */
package com.cybetec.model.data;

public class AnalyticsInfo {

    public String token;
    public String category;
    public String action;
    public String label;
    public Long gaValue;
    public String afEvent;
    public String afValue;

    public AnalyticsInfo(String token) {
        this.token = token;
        // String.split drops trailing empty parts, so "Menu;Tap;;" yields only category and
        // action, while "" yields one empty category.
        String[] arr = token.split(";");
        if (arr.length > 0) {
            category = arr[0];
            if (arr.length > 1) {
                action = arr[1];
                if (arr.length > 2) {
                    label = arr[2];
                    if (arr.length > 3) {
                        try {
                            gaValue = Long.valueOf(arr[3]);
                        } catch (Exception ex) {
                            gaValue = null;
                        }
                        if (arr.length > 4) {
                            afEvent = arr[4];
                            if (arr.length > 5) {
                                afValue = arr[5];
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return token;
    }

    public static AnalyticsInfo create(String token) {
        return token != null ? new AnalyticsInfo(token) : null;
    }
}
