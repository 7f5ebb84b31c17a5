/*
 * Builds a GET request whose parameters are kept in a StringBuffer as an already formatted query.
 * Each getURL call joins that query and an optional raw suffix to the base URL.
 */
package com.cybetec.network;

import com.cybetec.util.Utils;

import java.util.List;

public class RequestGet extends RequestAbstract {

    private StringBuffer mBuffer;
    private String mSuffix;

    public RequestGet(String url) {
        super(url);
    }

    /**
     * Query string is rebuilt on each call: base, "?", params, then suffix (after an "&" when
     * there are params).
     */
    @Override
    public String getURL() {
        StringBuilder url = new StringBuilder(mURL);
        if (mBuffer != null || mSuffix != null) {
            url.append("?");

            if (mBuffer != null) {
                url.append(mBuffer);
            }
            if (mSuffix != null) {
                if (mBuffer != null) {
                    url.append("&");
                }
                url.append(mSuffix);
            }
        }
        return url.toString();
    }

    @Override
    public void addParam(String key, String value, boolean encodeURL) {
        checkBuffer();
        String _value = encodeURL ? Utils.encodeURLComponent(value) : value;
        mBuffer.append(key).append("=").append(_value);
    }

    @Override
    public void addParam(String key, int value) {
        checkBuffer();
        mBuffer.append(key).append("=").append(value);
    }

    /**
     * Each value is URL-encoded and the values are joined by the encoded form of ";"; an empty
     * list leaves just "key=".
     */
    public void addParam(String key, List<String> values) {
        checkBuffer();
        mBuffer.append(key).append("=");
        for (int i = 0; i < values.size(); i++) {
            if (i != 0) {
                mBuffer.append(Utils.encodeURLComponent(";"));
            }
            mBuffer.append(Utils.encodeURLComponent(values.get(i)));
        }
    }

    /**
     * Runs before every append: it creates the buffer for the first parameter and adds the "&"
     * separator before each later one.
     */
    private void checkBuffer() {
        if (mBuffer == null) {
            mBuffer = new StringBuffer();
        } else {
            mBuffer.append("&");
        }
    }

    public void setSuffix(String suffix) {
        mSuffix = suffix;
    }

    @Override
    public String getMethod() {
        return HttpClient.GET;
    }
}
