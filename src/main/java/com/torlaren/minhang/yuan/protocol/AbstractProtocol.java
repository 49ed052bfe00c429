/*
 * Sends one HTTP request per execute() call and hands the reply to subclass hooks. execute() first
 * checks connectivity and creates a fresh helper, then asks the subclass for the URL, headers and
 * params, and sends by the chosen method. The response goes to handleRawResponse: 200/206 bodies
 * go to handleHeaders and handleResponse, and other statuses are parsed as JSON and given to
 * handleError. The body is always consumed afterwards. The auth string is fixed once, in the
 * constructor, and cancel() reaches into the running request through the shared httpHelper field.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.exception.HztNetworkException;
import com.torlaren.minhang.yuan.net.HttpHelper;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.util.ConnectivityUtil;
import com.torlaren.minhang.yuan.util.IOUtils;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.tencent.mm.sdk.platformtools.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractProtocol extends AbstractTask {
	
	private static final String TAG = AbstractProtocol.class.getSimpleName();

    /**
     * Multipart delimiter forms: a part delimiter is "--" plus the boundary, and the closing
     * delimiter adds a trailing "--".
     */
    public static final String BOUNDARY = "7cd4a6d158c";
    public static final String MP_BOUNDARY = "--" + BOUNDARY;
    public static final String END_MP_BOUNDARY = "--" + BOUNDARY + "--";

	/**
	 * Subclass constructors overwrite this; NONE makes execute() throw "HTTP Method unset!".
	 */
	protected Method method = Method.POST;
	/**
	 * needAuth and resumable reach only sendGet; POST and DELETE ignore them.
	 */
	protected boolean needAuth = true;
	protected boolean resumable = false;
	/**
	 * Set from the helper after a GET, then overwritten in handleRawResponse with the entity's own
	 * length.
	 */
	public long contentLength;
	protected ProgressListener progressListener;
	HttpHelper httpHelper;
	
	public enum Method {
		NONE, POST, GET, DELETE
	}
	
//	When true, params are only collected for POST requests.
	protected boolean isGetParamsForPostMethodOnly() {
		return true;
	}
	
	/**
	 * The auth string is taken from the account current at construction, as "userid:token", or
	 * null without one. A protocol built before a sign-in keeps the old value.
	 */
	protected AbstractProtocol() {
		Account account = AccountDao.getCurrent();
		if (account != null) {
			mAuthString = account.userid + ":" + account.token;
		} else {
			mAuthString = null;
		}	
	}
	
	@Override
	public void execute() throws Exception {
		if(!ConnectivityUtil.isNetworkAvailable()){
			throw new HztNetworkException(HztException.NETWORK_UNKNOWN_HOST_ERROR, null);
		}
		// Stored in the field before sending, so cancel() on another thread can abort this very
		// request.
		httpHelper = newHttpHelper();
		String url = getURL();
		Log.e("qxf",url);
		if (url == null || url.length() <= 0) {
			throw new HztNetworkException(HztException.NETWORK_UNKNOWN_HOST_ERROR, null);
		}
		HttpResponse resp;
		try {
			Map<String, String> headers = new HashMap<String, String>();
			getHeaders(headers);
			Map<String, Object> params = new HashMap<String, Object>();
			// By default params are collected only for POST, so GET and DELETE subclasses send
			// none unless they override isGetParamsForPostMethodOnly.
			if(!isGetParamsForPostMethodOnly() || method == Method.POST)
				getParams(params);
			if (method == Method.POST) {
				resp = httpHelper.sendPost(url, headers, params, progressListener, mAuthString);
			} else if (method == Method.GET) {
				resp = httpHelper.sendGet(url, headers, needAuth, mAuthString, resumable, params);
				contentLength = httpHelper.contentLength;
			}else if(method == Method.DELETE){
				resp = httpHelper.sendDelete(url,params, mAuthString);
			}else{
				throw new RuntimeException("HTTP Method unset!");
			}
		}catch(HztException xe){
			throw xe;
		}catch(Exception e){
			throw e;
		}
		try {
		// Runs after the reply arrives and before any handling; whatever happens, the finally
		// block below still releases the body.
		checkCancel();
		try {
			handleRawResponse(resp);
		} catch (Exception e) {
			// Any handling failure is reclassified, with the helper's aborted flag telling an
			// abort apart from a real error.
			HztException xe = HttpHelper.classifyException(httpHelper.isAborted(), e);
			throw xe;
		}
		} finally {
			// An unread body (a cancel before parsing, a handler that reads none) would keep its pooled
			// connection for good.
			EntityUtils.consumeQuietly(resp.getEntity());
		}
	}
	
	protected HttpHelper newHttpHelper(){
		return new HttpHelper();
	}
	
    private String mAuthString;
	
    protected abstract String getURL();
    
    /**
     * Builds a repeated-key query string with values appended unencoded, e.g. key "id", values [a,
     * b] gives "?id=a&id=b". With an empty list, deleteCharAt removes the "?" and the result is
     * "".
     */
    protected static String genMultipleParams(String key, List<String> values) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("?");
    	for(String v : values) {
    		sb.append(key).append("=").append(v).append("&");
    	}
    	sb.deleteCharAt(sb.length() - 1);
    	return sb.toString();
    }

    /**
     * Hook for extra request headers; the default adds none.
     */
    protected void getHeaders(Map<String, String> headers) {
    	
    }
    
    protected abstract void getParams(Map<String, Object> params);
    
	/**
	 * The entity length is recorded before the status branch, so it is set on error replies too.
	 */
	protected void handleRawResponse(HttpResponse response) throws Exception {
		StatusLine statesLine = response.getStatusLine();
		if (statesLine == null) {
			throw new HztException(HztException.NETWORK_ERROR, true);
		}
		int statusCode = statesLine.getStatusCode();
		LogUtils.i("Http response status: " + statusCode);
		InputStream result = response.getEntity().getContent();
		contentLength = response.getEntity().getContentLength();
		if (statusCode == HttpStatus.SC_OK 
				|| statusCode == HttpStatus.SC_PARTIAL_CONTENT ) {

			handleHeaders(response.getAllHeaders());
			handleResponse(result);
		}else {
			if(result != null) {
				String responseContent = IOUtils.toString(result);
				LogUtils.i("Http response data: <<< " + responseContent);
				if (responseContent != null) {
					try {
						JSONObject json = new JSONObject(responseContent);
						// An absent code becomes 0 and an absent msg becomes "".
						int code = json.optInt("code", 0);
						String msg = json.optString("msg", "");
						
						// A handleError that returns true falls through to the status-only
						// exception below; the default never returns.
						if (!handleError(statusCode, code, msg))
							throw new HztNetworkException(statusCode, code, msg);
					} catch (JSONException exception) {
						throw new HztNetworkException(statusCode,null);
					} catch (Exception exception) {
						throw exception;
					}
				}
			}
			// Reached when the body or its text is null, or when handleError returned true.
			throw new HztNetworkException(statusCode,null);
		}		
	}
	
	protected void handleHeaders(Header[] allHeaders) {
	}

	protected abstract void handleResponse(InputStream input) throws IOException, Exception;

	/**
	 * Throws with all three values, so without an override the false branch in handleRawResponse
	 * never runs.
	 */
	protected boolean handleError(int httpCode, int code, String msg)  throws Exception{
		throw new HztNetworkException(httpCode,code,msg);
	}

	public interface ProgressListener{
		public void onProgressChanged(int rate);
	}

	@Override
	public void cancel() {
		if(httpHelper != null){
			httpHelper.abort();
		}
		super.cancel();
	}
	
	/**
	 * Performs the same abort as cancel() on its own thread, without the base cancellation.
	 */
	private class CancelThread extends Thread {

		@Override
		public void run() {
			if(httpHelper != null)
				httpHelper.abort();
		}
	}
}
