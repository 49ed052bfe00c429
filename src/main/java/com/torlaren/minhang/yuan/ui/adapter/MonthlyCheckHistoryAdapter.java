/*
 * Backs a list of monthly check reports with one row per report, showing a name, the check-in day
 * count and a second day count taken from getCheckOutDays. loadDailyReportData replaces the held
 * reports with a sorted copy of the given list. It does not notify the list view, so the caller
 * must refresh it afterwards. getView inflates the row layout only when no recycled view is
 * offered and caches the row's child views in a Holder stored as the view's tag.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.CheckMonthlyReport;
import com.torlaren.minhang.yuan.ui.activity.MonthlyCheckHistoryActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MonthlyCheckHistoryAdapter extends BaseAdapter {

    private MonthlyCheckHistoryActivity mActivity;
    private LayoutInflater mInflater;

    /**
     * Adapter-owned list that is never null. It is only refilled through loadDailyReportData, so
     * the caller's list can change later without affecting the rows.
     */
    private List<CheckMonthlyReport> mList = new ArrayList<CheckMonthlyReport>();

    public MonthlyCheckHistoryAdapter(MonthlyCheckHistoryActivity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * A null argument leaves the adapter empty rather than failing. Any other list is copied and
     * then ordered by the report comparator, so the row order never depends on the order the
     * caller passed in.
     */
    public void loadDailyReportData(List<CheckMonthlyReport> list) {
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }

        Collections.sort(mList, CheckMonthlyReport.getComparator());
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across reloads that reorder the
        // list.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            view = mInflater.inflate(R.layout.daily_check_history_list_item, null, false);
            holder.tv_name = (TextView) view.findViewById(R.id.daily_check_list__item_name);
            holder.tv_check_in_days = (TextView) view.findViewById(R.id.daily_check_list__item_sign);
            holder.check_in_out_icon = (ImageView) view.findViewById(R.id.check_in_out_icon);
            holder.tv_health_days = (TextView) view.findViewById(R.id.daily_check_list__item_check_health);
            holder.iv_details_arrow = (ImageView) view.findViewById(R.id.daily_check_list__item_details_arrow);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        CheckMonthlyReport monthlyReport = mList.get(position);
        if (monthlyReport != null) {
            holder.tv_name.setText(monthlyReport.getStuName());
            // The count text is always shown and the icon always hidden on every bind, so a
            // recycled row never keeps another state for these two views.
            holder.tv_check_in_days.setVisibility(View.VISIBLE);
            holder.check_in_out_icon.setVisibility(View.GONE);
            holder.tv_check_in_days.setText(String.valueOf(monthlyReport.getCheckInDays()));
            // The details arrow appears only when there is at least one check-in day. For example,
            // a report with 0 check-in days gets INVISIBLE rather than GONE, so the arrow's space
            // stays reserved and the columns stay aligned.
            if (monthlyReport.getCheckInDays() != 0) {
                holder.iv_details_arrow.setVisibility(View.VISIBLE);
            } else {
                holder.iv_details_arrow.setVisibility(View.INVISIBLE);
            }
            holder.tv_health_days.setText(String.valueOf(monthlyReport.getCheckOutDays()));
        }
        return view;
    }

    private static class Holder {
        private TextView tv_name;
        private TextView tv_check_in_days;
        private ImageView check_in_out_icon;
        private TextView tv_health_days;
        private ImageView iv_details_arrow;
    }
}
