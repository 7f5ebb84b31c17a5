/*
 * Collects POST parameters in a Bundle that HttpClient reads through getParams, either as a
 * query-string body or as multipart text fields.
 */
package com.cybetec.network;

import android.os.Bundle;

import com.cybetec.util.Utils;

public class RequestPost extends RequestAbstract {

    private Bundle mBundle;

    public RequestPost(String url) {
        super(url);
        mBundle = new Bundle();
    }

    @Override
    public String getMethod() {
        return HttpClient.POST;
    }

    @Override
    public Bundle getParams() {
        return mBundle;
    }

    @Override
    public void addParam(String key, String value, boolean encodeURL) {
        // A repeated key replaces its earlier value, because the Bundle holds one value per key.
        String _value = encodeURL ? Utils.encodeURLComponent(value) : value;
        mBundle.putString(key, _value);
    }

    @Override
    public void addParam(String key, int value) {
        mBundle.putString(key, String.valueOf(value));
    }
}
