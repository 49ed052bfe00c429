/*
 * Turns an HTTP status or a network-level code into an exception whose user-facing message is a
 * localized string chosen by that code. On status 401 it also opens the sign-in screen. The static
 * isFinishSignIn flag allows only one such launch until something sets it back to true.
 */
package com.torlaren.minhang.yuan.exception;

import android.content.Intent;
import android.content.res.Resources;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.ui.activity.SignInActivity;

public class HztNetworkException extends HztException {

    /**
     * Resolved at class load from HztApp.context, which must already be set.
     */
    private static Resources resource = HztApp.context.getResources();
    public static boolean isFinishSignIn = true;

    public HztNetworkException(int httpStatusCode, int code, String errMsg) {
        // The cast makes null select the Throwable constructor. A bare null would match both the
        // String and the Throwable overloads.
        super(httpStatusCode, (Exception)null, true);
        // The caller's message replaces the generic one set by the parent.
        setVellaMessage(errMsg);
        if (httpStatusCode == HTTP_STATUS_401) {
            showReSignConfirmDialog();
        }
    }

	public HztNetworkException(int httpStatusCode, Exception cause) {
		super(httpStatusCode, cause, true);
        switch (httpStatusCode) {
        case HTTP_STATUS_400:
            setVellaMessage(resource.getString(R.string.err_http_bad_request));
            break;

        case HTTP_STATUS_401:
            // Show error message
            setVellaMessage( resource.getString(R.string.err_http_unauthorized));
            showReSignConfirmDialog();
            break;
        case HTTP_STATUS_403:
        	setVellaMessage(resource.getString(R.string.err_http_forbidden));
        	break;
        case HTTP_STATUS_404:
            setVellaMessage(resource.getString(R.string.err_http_unavailable));
            break;

        case HTTP_STATUS_413:
        	setVellaMessage(resource.getString(R.string.err_http_size_exceeded));
        	break;
        	
        // SSL certificate failures share the server-error message with 500, 502 and 503.
        case SSL_CERT_ERROR:
            // Fall through
        case HTTP_STATUS_500:
            // Fall through
        case HTTP_STATUS_502:
            // Fall through
        case HTTP_STATUS_503:
            // Fall through
        	setVellaMessage(resource.getString(R.string.err_http_server_error));
            break;

        // Network level error codes
        case NETWORK_ERROR:
            // Fall through
        case UNKNOWN_NETWORK_ERROR:
            // Fall through
        case NETWORK_UNKNOWN_HOST_ERROR:
            // Fall through
        case NETWORK_CONNECT_TIMEOUT_ERROR:
            // Fall through
        case NETWORK_NO_ROUTE_TO_HOST:
            // Fall through
        case NETWORK_UNREACHABLE:
            // Fall through
        case NETWORK_SOCKET_EXCEPTION:
            setVellaMessage(resource.getString(R.string.err_network_not_available));
            break;

        // Covers any unlisted code, such as 409, NETWORK_NOT_CONNECTED (10009) or STATUS_OK. Codes
        // of 400 and up get the bad-request text; lower ones get it with the code appended, so 302
        // gives the text followed by "(302)".
        default:
            // General client request error code are those code not less than 400
            if (httpStatusCode >= HTTP_STATUS_400) {
                setVellaMessage(resource.getString(R.string.err_http_bad_request));
            } else {
                // Unknown error
                setVellaMessage(resource.getString(R.string.err_http_bad_request) + "(" + String.valueOf(httpStatusCode) + ")");
            }
            break;
        }
	}

    /**
     * Runs from inside the constructors, so merely creating a 401 exception launches
     * SignInActivity. The intent carries the current account's accountString when one exists.
     */
    private void showReSignConfirmDialog() {
        if (isFinishSignIn) {
            isFinishSignIn = false;
            Intent reSignInIntent = new Intent(HztApp.context, SignInActivity.class);
            Account acc = AccountDao.getCurrent();
            if(acc != null) {
                reSignInIntent.putExtra("com.torlaren.minhang.yuan.String", acc.accountString);
            }
            // Needed because the activity is started from the application context, not from an
            // Activity.
            reSignInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            HztApp.context.startActivity(reSignInIntent);
        }
    }
}
