package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.exception.HztException;

import java.util.Map;

import org.json.JSONObject;

public abstract class FileServerAbstractProtocol extends JSONProtocol {

    @Override
    abstract protected void getParams(Map<String, Object> target);

    @Override
    abstract protected String getURL();

    @Override
    abstract protected void handleJson(JSONObject json) throws Exception;

    protected static String getHost() {
        return "http://" + HztApp.getFileServerHost() + "/2/";
    }

    @Override
    public void execute() throws Exception {
        try {
            super.execute();
        } catch (HztException e) {
            // token expired: refresh the file server sign-in, then report it to the caller
            if(e.getCode() == HztException.HTTP_STATUS_401) {
                // The stored sign-in data is cleared and fetched again synchronously, yet the
                // failed call is still reported as NETWORK_HOST_NOT_AVAILABLE, so retrying is left
                // to the caller.
                HztApp.cleanFileServerData();
                new FileServerProtocol().execute();
                throw new HztException(HztException.NETWORK_HOST_NOT_AVAILABLE);
            } else {
                throw e;
            }
        }
    }

}
