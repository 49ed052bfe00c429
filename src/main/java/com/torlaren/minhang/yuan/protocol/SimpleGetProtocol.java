/*
 * Sends an unauthenticated GET to a full URL given by the caller, adds no parameters, and discards
 * whatever the server returns.
 */
package com.torlaren.minhang.yuan.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SimpleGetProtocol extends AbstractProtocol {
    /**
     * Used as is, with no HztApp.SYSTEM_HOST prefix, so callers pass the complete address.
     */
    private String mUrl;

    public SimpleGetProtocol(String url) {
        mUrl = url;
        method = Method.GET;
        needAuth = false;
    }

    @Override
    protected String getURL() {
        return mUrl;
    }

    @Override
    protected void getParams(Map<String, Object> params) {
        // Do nothing.
    }

    @Override
    protected void handleResponse(InputStream input) throws IOException, Exception {
        // Do nothing.
    }

}
