/*
 * Supplies rows for a list of account point changes, showing a date header only where a row's date
 * differs from the row before it. Callers fill or extend the backing list through setAdapterData,
 * then getView reads it by position. For each row, getView compares that row with the one above,
 * so rows sharing a date need to be next to each other to be grouped under one header. The
 * SectionIndexer methods report no sections.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.CreditsDetailsData;

import java.util.ArrayList;
import java.util.List;

/**
 * Class of account point change detail item list adapter.
 */
public class CreditsDetailAdapter extends BaseAdapter implements SectionIndexer {

    /**
     * Backing rows in display order; setAdapterData appends to this list unless asked to clear it
     * first.
     */
    private List<CreditsDetailsData> mPoints = new ArrayList<CreditsDetailsData>();
    /**
     * Scratch date keys reused by every getView call, so they only hold meaning within a single
     * call.
     */
    private String date = null;
    private String date2 = null;

    /**
     * Set adapter data.
     *
     * @param datas     Adapter data
     * @param cleanData Whether to clean mPoints data
     */
    public void setAdapterData(List<CreditsDetailsData> datas, boolean cleanData) {
        // Passing false appends, as when extending a paged list; passing true replaces the
        // contents.
        if (cleanData) {
            this.mPoints.clear();
        }
        // A null or empty list adds nothing, so with cleanData true it simply empties the adapter.
        if (datas != null && datas.size() > 0) {
            this.mPoints.addAll(datas);
        }
    }

    @Override
    public int getCount() {
        return mPoints.size();
    }

    @Override
    public Object getItem(int position) {
        return mPoints.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(HztApp.context).inflate(R.layout.credits_detail_item, parent, false);
            view.setTag(holder);

            holder.relativeLayout = (RelativeLayout) view.findViewById(R.id.relative_top_date);
            holder.tv_year = (TextView) view.findViewById(R.id.tv_year);
            holder.tv_month_and_day = (TextView) view.findViewById(R.id.tv_month_and_day);
            holder.tv_points_name = (TextView) view.findViewById(R.id.tv_points_name);
            holder.tv_point = (TextView) view.findViewById(R.id.tv_points_point_detail);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        CreditsDetailsData pointData = mPoints.get(position);
        // The first row always shows its header area, though the date texts are hidden when either
        // part of the date is null.
        if (position == 0) {
            holder.relativeLayout.setVisibility(View.VISIBLE);
            if (pointData.year == null || pointData.monthAndDay == null) {
                holder.tv_year.setVisibility(View.INVISIBLE);
                holder.tv_month_and_day.setVisibility(View.INVISIBLE);
            } else {
                holder.tv_year.setVisibility(View.VISIBLE);
                holder.tv_year.setText(pointData.getYear());
                holder.tv_month_and_day.setVisibility(View.VISIBLE);
                holder.tv_month_and_day.setText(pointData.getMonthAndDay());
            }
        } else {
            // The key is year followed by monthAndDay; a null part concatenates as the text
            // "null", so two rows with the same null part still match.
            date = mPoints.get(position - 1).getYear() + mPoints.get(position - 1).getMonthAndDay();
            date2 = pointData.getYear() + pointData.getMonthAndDay();
            if (date2.equals(date)) {
                // GONE removes the header's space entirely, so the row joins the group above it
                // with no gap.
                holder.relativeLayout.setVisibility(View.GONE);
                holder.tv_year.setVisibility(View.INVISIBLE);
                holder.tv_month_and_day.setVisibility(View.INVISIBLE);
            } else {
                holder.relativeLayout.setVisibility(View.VISIBLE);
                holder.tv_year.setVisibility(View.VISIBLE);
                holder.tv_year.setText(pointData.getYear());
                holder.tv_month_and_day.setVisibility(View.VISIBLE);
                holder.tv_month_and_day.setText(pointData.getMonthAndDay());
            }
        }
        holder.tv_points_name.setText(pointData.pointsName);
        holder.tv_point.setText(pointData.point);

        return view;
    }

    private static class ViewHolder {

        private RelativeLayout relativeLayout;
        private TextView tv_year;
        private TextView tv_month_and_day;
        private TextView tv_points_name;
        private TextView tv_point;

    }


    /**
     * No sections are reported, and every section and position maps to 0.
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }


    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

}
