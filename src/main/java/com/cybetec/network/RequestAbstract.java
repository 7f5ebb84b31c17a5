/*
 * Base for request descriptions that HttpClient executes. It holds the base URL and a header
 * Bundle created lazily, while subclasses supply the method, any parameter Bundle and how
 * parameters are stored.
 */
package com.cybetec.network;

import android.os.Bundle;

public abstract class RequestAbstract {
    protected String mURL;
    private Bundle mProperties;

    public RequestAbstract(String url) {
        mURL = url;
    }

    public String getURL() {
        return mURL;
    }

    /**
     * Null by default; RequestPost overrides it to return its form Bundle.
     */
    public Bundle getParams() {
        return null;
    }

    /**
     * Encoding is on unless the three-argument form is called with false.
     */
    public void addParam(String key, String value) {
        addParam(key, value, true);
    }

    public abstract void addParam(String key, String value, boolean encode);

    public abstract void addParam(String key, int value);

    public void addProperty(String key, String value) {
        if (mProperties == null) {
            mProperties = new Bundle();
        }
        mProperties.putString(key, value);
    }

    public Bundle getProperties() {
        return mProperties;
    }

    public abstract String getMethod();

    @Override
    public String toString() {
        return getMethod() + ": " + getURL() + " " + getParams();
    }
}
