/*
 * Signs in to the file server with a GET on the main host and hands the response's "data" object
 * to HztApp.setFileServerData.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;

import java.util.Map;

import org.json.JSONObject;

public class FileServerProtocol extends JSONProtocol {

    private static final String URL = "s/file/server/signin";

    public FileServerProtocol() {
        method = Method.GET;
    }

    @Override
    protected void handleJson(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        // Without a "data" object nothing is stored and no error is raised.
        if(data != null) {
            HztApp.setFileServerData(data);
        }
    }

    @Override
    protected void getParams(Map<String, Object> target) {
    }

    @Override
    protected String getURL() {
        return HztApp.SYSTEM_HOST + URL;
    }

}
