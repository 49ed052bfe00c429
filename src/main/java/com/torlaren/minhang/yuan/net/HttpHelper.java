/*
 * Sends POST, GET and DELETE requests through the client supplied by an HttpConfiguration, adding
 * app-name, device/version and optional Basic authorization headers, and turns failures into
 * HztException subclasses. Each instance tracks one current request in requestBase together with
 * the isAborted flag. An abort() from any thread therefore cancels that request, and the resulting
 * failure is reported as cancelled rather than as a network error. Multipart POST bodies are
 * wrapped so that written bytes feed a ProgressListener as percentages. The version header is
 * built once, when the class loads.
 */
package com.torlaren.minhang.yuan.net;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.exception.HztNetworkException;
import com.torlaren.minhang.yuan.exception.HztProtocolAbortedException;
import com.torlaren.minhang.yuan.protocol.AbstractProtocol;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.SystemUtil;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class HttpHelper {

    /**
     * Set by abort() and cleared when a new request is recorded, so only failures of the aborted
     * request are classified as cancelled.
     */
    private boolean isAborted = false;

    /* Request base */
    private HttpRequestBase requestBase;

    /* Request Configuration */
    private final HttpConfiguration httpConfiguration;


    /**
     * Sent in X-Kmx-AppName on every request.
     */
    private static final String headerAppNameString = "yuan";

    /**
     * Filled once by the static initializer. Requests skip the version header while it is null or
     * empty.
     */
    private static String headerVersionString = null;

    public long contentLength;

    static {
        buildVersionHeaderString();
    }

    /**
     * Initializes the configuration's client here, before any send reaches getHttpClient().
     */
    public HttpHelper(HttpConfiguration configuration) {
        httpConfiguration = configuration;
        httpConfiguration.initializeHttpClient();
    }

    public HttpHelper() {
        this(DefaultHttpConfiguration.getInstance());
    }

    /**
     * Builds "maker-model;release;versionName.versionCode;build;1.1", replacing ';' with '-' in
     * each field so the five fields stay separable. If package info cannot be read, versionName
     * falls back to "1.0.1". A versionName containing "dev" sets the build field to "dev" instead
     * of the app_build_version resource.
     */
    private static void buildVersionHeaderString() {
        String deviceName = Build.MANUFACTURER + "-" + Build.MODEL;
        String systemVersion = Build.VERSION.RELEASE;
        String versionName, buildVersion;

        try {
            String pkgName = HztApp.context.getPackageName();
            @SuppressWarnings("ConstantConditions")
            PackageInfo info = HztApp.context.getPackageManager().getPackageInfo(pkgName, 0);
            versionName = info.versionName + "." + info.versionCode;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "1.0.1";
        }catch (NullPointerException e) {
            e.printStackTrace();
            versionName = "1.0.1";
        }

        if (versionName.contains("dev")) {
            buildVersion = "dev";
        } else {
            buildVersion = HztApp.context.getString(R.string.app_build_version);
        }

        deviceName = deviceName.replace(';', '-');
        systemVersion = systemVersion.replace(';', '-');
        versionName = versionName.replace(';', '-');
        buildVersion = buildVersion.replace(';', '-');

        headerVersionString = String.format(
                "%1$s;%2$s;%3$s;%4$s;1.1",
                deviceName,
                systemVersion,
                versionName,
                buildVersion
                );
    }

    /**
     * params must not be null, since isEmpty() is called on it. The request is recorded and
     * isAborted cleared before the body is built, so an abort() during part building already
     * targets this POST.
     */
    public HttpResponse sendPost(String url, Map<String, String> headers, Map<String,Object> params,
                                 AbstractProtocol.ProgressListener listener, String authString) throws HztException, IOException {
        HttpPost post = new HttpPost(url);
        requestBase = post;
        isAborted = false;

        if (!params.isEmpty()) {
            CountingMultipartEntity multiPartEntity = new CountingMultipartEntity(listener);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Part choice per entry: a List adds one UTF-8 string part per element under the
                // same name; the keys pic, voice and video treat the value's toString() as a file
                // path; the key file expects a byte[] sent with filename "file"; anything else is
                // sent as its toString() in UTF-8.
                if (entry.getValue() instanceof List<?>) {
                    for (String objItem : (List<String>) entry.getValue()) {
                        multiPartEntity.addPart(entry.getKey(), new StringBody(objItem, Charset.forName("UTF-8")));
                    }
                } else if (entry.getKey().equals("pic") || entry.getKey().equals("voice") || entry.getKey().equals("video")) {
                    multiPartEntity.addPart(entry.getKey(), new FileBody(new File(entry.getValue().toString())));
                } else if (entry.getKey().equals("file")) {
                    multiPartEntity.addPart(entry.getKey(), new ByteArrayBody((byte[])entry.getValue(), "file"));
                } else {
                    multiPartEntity.addPart(entry.getKey(), new StringBody(entry.getValue().toString(), Charset.forName("UTF-8")));
                }
            }
            // An entity is attached only when at least one part was added. Params holding only
            // empty lists, for example {tags=[]}, therefore produce a POST without a body.
            if (multiPartEntity.getPartLength() > 0) {
                post.setEntity(multiPartEntity);
            }
        }
        LogUtils.i("POST URL >>> " + url);
        // Parameter values are written to the log only in beta builds.
        if (SystemUtil.isBeta()) {
            String str = "";
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                str += entry.getKey() + ": " + entry.getValue().toString() +", ";
            }
            LogUtils.i("POST DATA >>> " + str);
        }
        // POST sends authorization whenever authString is non-null and always throws on failure.
        return sendRequest(post, headers, true, authString, true);
    }

    /**
     * Send a GET request
     *
     * @param url HTTP URL
     * @param headers extra HTTP headers
     * @param needAuth true if authentication token is necessary
     * @param authString Authentication header string
     * @return HttpResponse received from server
     * @throws HztException Request failed
     */
    public HttpResponse sendGet(
            String url, Map<String, String> headers, boolean needAuth, String authString, boolean resumable, Map<String,Object> params)
            throws HztException {
    	String paramUrl = parametrizeUrl(url, params);
        HttpGet get = new HttpGet(paramUrl);
        LogUtils.i("GET >>> " + paramUrl);
        // throwException is the inverse of resumable, so a resumable GET that fails returns null
        // instead of throwing, and the caller must check for null.
        return sendRequest(get, headers, needAuth, authString, !resumable);
    }

    public HttpResponse sendDelete(String url, Map<String, Object> params, String authString) throws HztException {
        String paramUrl = parametrizeUrl(url, params);
        HttpDelete delete = new HttpDelete(paramUrl);
        LogUtils.i("DELETE >>> " + paramUrl);

        // No extra headers; authorization is requested and failures are thrown.
        return sendRequest(delete, null, true, authString, true);
    }

    /**
     * Keys are appended as given and values URL-encoded, in map iteration order. For
     * example, {a=1, b=x} turns "u" into "u?a=1&b=x". A null or empty map returns the URL
     * unchanged.
     */
    private String parametrizeUrl(String oriUrl, Map<String, Object> params) {
        if (null != params && params.size() > 0) {
            StringBuilder result = new StringBuilder(oriUrl);
            result.append("?");

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                result.append(entry.getKey()).append("=").append(Uri.encode(String.valueOf(entry.getValue()))).append("&");
            }

            // Drops the trailing '&' left by the loop.
            oriUrl = result.deleteCharAt(result.length()-1).toString();
        }

        return oriUrl;
    }

    /**
     * Headers are set in a fixed order: Authorization, version, app name, then caller headers.
     * Because setHeader replaces by name, a caller header can override any earlier one. With
     * throwException false, a failed execute returns null, but a null request or a URL without a
     * host throws regardless.
     */
    private HttpResponse sendRequest(HttpRequestBase request, Map<String, String> headers,
                                     boolean needAuth, String authString, boolean throwException)
            throws HztException {

        if (request == null) {
            throw new HztException(HztException.UNKNOWN_ERROR, "Request is null.");
        }

        // Set authentication headers
        if (needAuth) {
            if (authString != null) {
                byte[] authBytes = authString.getBytes();
                request.setHeader(
                        "Authorization",
                        "Basic " + Base64.encode(authBytes, 0, authBytes.length));
                LogUtils.i("HttpRequest["+request.getMethod()+"] with authorization");
            }
        }

        // Set device and application version info
        if (headerVersionString != null && headerVersionString.length() >0) {
            request.setHeader("X-Kmx-Version", headerVersionString);
        }
        request.setHeader("X-Kmx-AppName", headerAppNameString);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }

        HttpResponse response = null;
        // A relative URI such as "/path", with no scheme or authority, yields a null host.
        String host = request.getURI().getHost();
        boolean unknownHost = (host == null) ;
        if (unknownHost) {
            // Do not continue if the host is unknown.
            throw new HztNetworkException(HztException.NETWORK_UNKNOWN_HOST_ERROR, null);
        }

        // Executes the request and returns the response in an
        // HttpResponse object.

        HztException mException = null;
        // For POST this was already recorded before sending; for GET and DELETE it is recorded here.
        if (requestBase != request) {
            requestBase = request;
            isAborted = false;
        }
        try {
            // Any failure aborts the request before it is classified.
            response = httpConfiguration.getHttpClient().execute(request);
        } catch (NullPointerException npe) {
            request.abort();
            mException = new HztNetworkException(HztException.NETWORK_UNKNOWN_HOST_ERROR, npe);
        } catch (Exception e) {
            request.abort();
            // isAborted() reflects an abort() made on another thread, which sets the flag before
            // aborting, so the failure becomes HztProtocolAbortedException.
            mException = HttpHelper.classifyException(isAborted(), e);
        }
        if (throwException && (mException != null)) {
            throw mException;
        }

        return response;

    }

    /**
     * Rethrows e so classifyException can sort it by catch clause.
     */
    private static void throwException(Exception e) throws Exception {
        throw e;
    }

    /**
     * Given an exception, classify it into corresponding HztException
     *
     * @param rawException
     *        - Raw exception to classify
     * @return Classified exception
     */
    public static HztException classifyException(boolean isAborted, Exception rawException) {
        // When isAborted is true, every exception becomes a HztProtocolAbortedException. Otherwise
        // the exception is rethrown and taken by the first catch clause that fits, so subclasses
        // come before their parents. SocketTimeoutException and ConnectTimeoutException come
        // before InterruptedIOException, and SSLException, UnknownHostException and
        // SocketException come before IOException. For example, a SocketTimeoutException becomes
        // NETWORK_CONNECT_TIMEOUT_ERROR, which HztNetworkException shows as the
        // network-not-available message.
        HztException outException = null;
        if (isAborted) {
        	outException = new HztProtocolAbortedException(rawException);
        } else {
            try {
                throwException(rawException);

            } catch (IllegalStateException ise) {
                outException = new HztNetworkException(HztException.NETWORK_UNKNOWN_HOST_ERROR, ise);
            } catch (IllegalArgumentException ise) {
                outException = new HztNetworkException(HztException.NETWORK_UNKNOWN_HOST_ERROR, ise);
            } catch (SSLException ssle) {
                // SSL certificate issue
                outException = new HztNetworkException(
                		HztException.SSL_CERT_ERROR,
                        ssle);
            } catch (SocketTimeoutException ste) {
                outException = new HztNetworkException(
                		HztException.NETWORK_CONNECT_TIMEOUT_ERROR,
                        ste);

            } catch (ConnectTimeoutException cte) {
                // Server not responding
                outException = new HztNetworkException(
                		HztException.NETWORK_CONNECT_TIMEOUT_ERROR,
                        cte);
            } catch (ClientProtocolException cpe) {
                outException = new HztNetworkException(
                		HztException.NETWORK_UNREACHABLE,
                        cpe);
            } catch (InterruptedIOException ie) {
                // Timeout, connection aborted.
                outException = new HztNetworkException(
                		HztException.NETWORK_CONNECT_TIMEOUT_ERROR,
                        ie);
            } catch (UnknownHostException uhe) {
                outException = new HztNetworkException(
                		HztException.NETWORK_UNKNOWN_HOST_ERROR,
                        uhe);
            }catch (SocketException se) {
            	outException = new HztNetworkException(
            			HztException.NETWORK_SOCKET_EXCEPTION,
            			se);
            }catch (IOException ioe) {
                // Any other IOException is also passed to UmengAnalyticsUtil.exceptionHandled
                // before being mapped to NETWORK_UNREACHABLE.
                UmengAnalyticsUtil.exceptionHandled(ioe);
            	outException = new HztNetworkException(
            			HztException.NETWORK_UNREACHABLE, 
            			ioe);
            } catch (OutOfMemoryError oome) {
                UmengAnalyticsUtil.exceptionHandled(oome);
                System.gc();
                outException = new HztException(HztException.OUT_OF_MEMORY_ERROR, oome);
            } catch (NullPointerException npe) {
                outException = new HztNetworkException(HztException.NETWORK_UNKNOWN_HOST_ERROR, npe);
            } catch (HztException je) {
                // Already HztException, pass it through
                outException = je;
            } catch (Exception e) {
                // Anything unmatched becomes UNKNOWN_ERROR, which makes the HztException
                // constructor log the cause's stack trace.
                outException = new HztException(HztException.UNKNOWN_ERROR, e);
            }
        }
        return outException;
    }

    /**
     * Does nothing when no request is recorded or it is already aborted. The flag is set before
     * requestBase.abort() so the failing execute() on the sending thread classifies the failure as
     * cancelled. On the main thread the work moves to a new thread so connection shutdown does not
     * run there. Any exception or AssertionError is swallowed.
     */
    public void abort() {
        try {
            if (requestBase != null && !requestBase.isAborted()) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    isAborted = true;
                    requestBase.abort();
                } else {
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            isAborted = true;
                            requestBase.abort();
                        }
                    }.start();
                }
            }
        } catch (AssertionError e) {
            //Do nothing, to avoid crash
        } catch (Exception e){
            //Do nothing, to avoid crash
        }
    }

    public boolean isAborted() {
        return isAborted;
    }

    /**
     * Counts parts added through either addPart overload, so sendPost can tell whether the body
     * would be empty. It also wraps the output stream on write to report upload progress.
     */
    public class CountingMultipartEntity extends MultipartEntity {

        private final AbstractProtocol.ProgressListener listener;
        private int length = 0;

        public CountingMultipartEntity(AbstractProtocol.ProgressListener listener) {
            super();
            this.listener = listener;
        }

        public int getPartLength() {
            return length;
        }

        @Override
        public void addPart(FormBodyPart bodyPart) {
            length++;
            super.addPart(bodyPart);
        }

        @Override
        public void addPart(String name, ContentBody contentBody) {
            length++;
            super.addPart(name, contentBody);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // getContentLength() gives the total used as the denominator for percentages.
            super.writeTo(new CountingOutputStream(out, this.listener, getContentLength()));
        }
    }

    /**
     * Passes every byte to the wrapped stream while counting them, and reports progress as a whole
     * percentage of contentLength.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final AbstractProtocol.ProgressListener listener;
        private long transferred;
        private  long contentLength = 0;
        /**
         * Last percentage reported to the listener.
         */
        private int progress = 0;

        public CountingOutputStream(OutputStream out, AbstractProtocol.ProgressListener listener, long len) {
            super(out);
            contentLength = len;
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Overridden so a block is written in one call; FilterOutputStream would otherwise
            // send it byte by byte.
            out.write(b, off, len);
            this.transferred += len;
            if (listener != null) {
                int curProgress = (int) (this.transferred * 100 / this.contentLength);
                // Reports only after a rise of more than five points, or at 100. For example, with
                // contentLength 1000 and 0 last reported, 60 bytes give 6 and are reported; the
                // next report needs at least 12, which is 120 bytes.
                if (progress < curProgress - 5 || curProgress == 100) {
                    progress = curProgress;
                    this.listener.onProgressChanged(progress);
                }
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            if (listener != null) {
                int curProgress = (int) (this.transferred * 100 / this.contentLength);
                // Same reporting rule as the block write, applied per byte.
                if (progress < curProgress - 5 || curProgress == 100) {
                    progress = curProgress;
                    this.listener.onProgressChanged(progress);
                }
            }
        }
    }

}
