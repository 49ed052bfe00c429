// A plain stand-in for the Umeng update SDK (com.umeng.update), not the SDK. The update server can't be had: every
// check tells the registered listener, on the main looper, that no update is available (or that Wi-Fi is missing
// when checks are limited to Wi-Fi).
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static final int STATUS_NO_UPDATE = 1;
    private static final int STATUS_NONE_WIFI = 2;
    private static final int BUTTON_UPDATE = 5;
    private static final int BUTTON_NOT_NOW = 7;

    private static UmengUpdateListener updateListener;
    private static UmengDialogButtonListener dialogListener;
    private static boolean updateOnlyWifi = true;
    private static boolean updateAutoPopup = true;
    private static boolean deltaUpdate = true;

    public static void setUpdateListener(UmengUpdateListener listener) {
        updateListener = listener;
    }

    public static void setDialogListener(UmengDialogButtonListener listener) {
        dialogListener = listener;
    }

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    /** Held only: with no update ever found there is no dialog to pop up. */
    public static void setUpdateAutoPopup(boolean autoPopup) {
        updateAutoPopup = autoPopup;
    }

    /** Held only: with no update ever found there is no patch to download. */
    public static void setDeltaUpdate(boolean delta) {
        deltaUpdate = delta;
    }

    public static void update(Context context) {
        check(context);
    }

    public static void forceUpdate(Context context) {
        check(context);
    }

    private static void check(Context context) {
        final UmengUpdateListener listener = updateListener;
        if (listener == null) return;
        final int status = updateOnlyWifi && !isWifi(context) ? STATUS_NONE_WIFI : STATUS_NO_UPDATE;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onUpdateReturned(status, null);
            }
        });
    }

    private static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Asks whether to update; the answer goes to the dialog listener (5 update, 7 not now). */
    public static void showUpdateDialog(Context context, UpdateResponse updateRsp) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (dialogListener != null) {
                    dialogListener.onClick(which == DialogInterface.BUTTON_POSITIVE ? BUTTON_UPDATE : BUTTON_NOT_NOW);
                }
            }
        };
        new AlertDialog.Builder(context).setMessage("A new version is available.")
                .setPositiveButton("Update", onClick).setNegativeButton("Not now", onClick).show();
    }
}
