/*
 * Shows one row per daily check report, giving the person's name, whether they checked in, and a
 * health status text in a matching colour. The owning activity calls loadDailyReportData to
 * replace and sort the rows, and getView then renders them by position. Each row looks up its user
 * through UserDao by the record's userId. The status colour is picked by comparing the status text
 * with the activity's localized status strings.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.CheckDailyReport;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.ui.activity.DailyCheckHistoryActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class of activity to show parent history check list adapter.
 */
public class DailyCheckHistoryAdapter extends BaseAdapter {

    private List<CheckDailyReport> mList = new ArrayList<CheckDailyReport>();
    private LayoutInflater mInflater;
    private DailyCheckHistoryActivity mActivity;

    /**
     * Colours are resolved once per adapter from the application context, not on every getView
     * call.
     */
    private final int COLOR_HEALTHY = HztApp.context.getResources().getColor(R.color.health_check_healthy);
    private final int COLOR_OBSERVE = HztApp.context.getResources().getColor(R.color.health_check_observe);
    private final int COLOR_MEDICINE = HztApp.context.getResources().getColor(R.color.health_check_medicine);

    /**
     * The activity supplies the inflater and the resources used later to compare status text.
     */
    public DailyCheckHistoryAdapter(DailyCheckHistoryActivity activity) {
        this.mActivity = activity;
        this.mInflater = LayoutInflater.from(mActivity);
    }

    /**
     * Load daily report data.
     *
     * @param dailyReportSet Daily report data set
     */
    public void loadDailyReportData(List<CheckDailyReport> dailyReportSet) {
        // Each load replaces the previous rows rather than appending, and a null set leaves the
        // adapter empty.
        mList.clear();
        if (dailyReportSet != null) {
            mList.addAll(dailyReportSet);
        }
        // Sorting here fixes the order that getView positions follow, using the comparator
        // CheckDailyReport provides.
        Collections.sort(mList, CheckDailyReport.getComparator());
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            holder = new Holder();
            // The row is inflated with no parent, so the list lays it out when it is attached.
            view = mInflater.inflate(R.layout.daily_check_history_list_item, null, false);
            holder.tv_name = (TextView) view.findViewById(R.id.daily_check_list__item_name);
            holder.tv_check_in = (TextView) view.findViewById(R.id.daily_check_list__item_sign);
            holder.check_in_out_icon = (ImageView) view.findViewById(R.id.check_in_out_icon);
            holder.tv_health = (TextView) view.findViewById(R.id.daily_check_list__item_check_health);
            holder.iv_details_arrow = (ImageView) view.findViewById(R.id.daily_check_list__item_details_arrow);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Render item.
        CheckDailyReport record = mList.get(position);
        // A null record leaves a recycled row showing whatever content it held before.
        if (record != null) {

            User user = UserDao.getUserByID(record.userId);

            String childName = user.getFullName();
            holder.tv_name.setText(childName);
            // The sign text is always hidden; check-in state is shown by the icon instead.
            holder.tv_check_in.setVisibility(View.GONE);
            // A check-in time of 0 milliseconds means not checked in, which shows the unchecked
            // icon and hides the detail arrow; INVISIBLE keeps the arrow's space so the rows stay
            // aligned.
            if (record.getCheckInDate().getTimeInMillis() != 0) {
                holder.check_in_out_icon.setVisibility(View.VISIBLE);
                holder.check_in_out_icon.setImageResource(R.drawable.check_in_out_checked_in);
                holder.iv_details_arrow.setVisibility(View.VISIBLE);
            } else {
                holder.check_in_out_icon.setVisibility(View.VISIBLE);
                holder.iv_details_arrow.setVisibility(View.INVISIBLE);
                holder.check_in_out_icon.setImageResource(R.drawable.check_in_out_unchecked);
            }

            holder.tv_health.setText(record.getStatus());
            // The status must match a localized string exactly to get a colour; if nothing
            // matches, a recycled row keeps the colour it had before.
            if (record.getStatus().equals(mActivity.getResources().getString(R.string.check_health_status_healthy))) {
                holder.tv_health.setTextColor(COLOR_HEALTHY);
            } else if (record.getStatus().equals(mActivity.getResources().getString(R.string.check_health_status_observe))) {
                holder.tv_health.setTextColor(COLOR_OBSERVE);
            } else if (record.getStatus().equals(mActivity.getResources().getString(R.string.check_health_status_medicine))) {
                holder.tv_health.setTextColor(COLOR_MEDICINE);
            } else if (record.getStatus().equals("--")) {
                holder.tv_health.setText("--");
                holder.tv_health.setTextColor(Color.GRAY);
            }
        }
        return view;
    }

    private static class Holder {
        private TextView tv_name;
        private TextView tv_check_in;
        private TextView tv_health;
        private ImageView iv_details_arrow;
        private ImageView check_in_out_icon;
    }
}
