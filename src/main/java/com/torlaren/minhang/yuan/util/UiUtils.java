package com.torlaren.minhang.yuan.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torlaren.minhang.yuan.ui.widget.AppDialog;

public class UiUtils {

    /** A dialog with one button (positiveRes). */
    public static void showDialog(Activity activity, String title, String des, int positiveRes,
                                  AppDialog.OnClickListener listener) {
        showDialog(activity, title, des, positiveRes, 0, listener);
    }

    /** A dialog with a positive and, unless negativeRes is 0, a negative button. */
    public static void showDialog(Activity activity, String title, String des, int positiveRes,
                                  int negativeRes, AppDialog.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AppDialog(activity, title, des, positiveRes, negativeRes, listener).show();
    }

    /** Makes a ListView inside a ScrollView as tall as all its rows and dividers. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
