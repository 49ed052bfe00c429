/*
 * Renders a list of credit detail rows, each with a name and two point values, and shows a date
 * header (year plus month-and-day) only on the first row and on rows whose date differs from the
 * row directly above. Rows come from one internal list that setAdapterData replaces or appends to,
 * and getView compares each row with its predecessor, so rows must already be in display order,
 * grouped by date, for the headers to collapse. Row views are recycled through a Holder stored in
 * the view tag. The SectionIndexer part reports no sections.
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

public class
ParentsCreditsDetailsAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Owned by the adapter; setAdapterData copies the caller's element references into it, so
     * later changes to the caller's list do not show up here.
     */
    private ArrayList<CreditsDetailsData> list = new ArrayList<CreditsDetailsData>();
    /**
     * Scratch values overwritten on each getView call for rows after the first; they hold the
     * previous and current row's year and month-and-day joined into one string.
     */
    private String date = null;
    private String date2 = null;

    /**
     * With clearAll true the contents are replaced, otherwise appended; a null or empty list with
     * clearAll true leaves the adapter empty. Nothing here notifies the view, so the caller must
     * call notifyDataSetChanged afterwards.
     */
    public void setAdapterData(ArrayList<CreditsDetailsData> adapterList, boolean clearAll) {
        if (clearAll) {
            this.list.clear();
        }
        if (adapterList != null) {
            if (adapterList.size() > 0) {
                this.list.addAll(adapterList);
            }
        }
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            holder = new Holder();
            // The row is inflated against the parent for its layout params but not attached,
            // because the ListView attaches it itself.
            convertView = LayoutInflater.from(HztApp.context).inflate(R.layout.parents_credits_details_item, parent, false);
            convertView.setTag(holder);
            holder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relative_top_date);
            holder.tv_year = (TextView) convertView.findViewById(R.id.tv_year);
            holder.tv_month_and_day = (TextView) convertView.findViewById(R.id.tv_month_and_day);
            holder.tv_points_name = (TextView) convertView.findViewById(R.id.tv_points_name);
            holder.tv_point_dad = (TextView) convertView.findViewById(R.id.tv_points_point_detail_dad);
            holder.tv_point_mom = (TextView) convertView.findViewById(R.id.tv_points_point_detail_mom);
        } else {
            holder = (Holder) convertView.getTag();
        }
        CreditsDetailsData mCDD = list.get(position);
        // The first row always shows its header; if either date field is null the texts are hidden
        // with INVISIBLE, so the header keeps its space but shows nothing.
        if (position == 0) {
            holder.relativeLayout.setVisibility(View.VISIBLE);
            if (mCDD.year == null || mCDD.monthAndDay == null) {
                holder.tv_year.setVisibility(View.INVISIBLE);
                holder.tv_month_and_day.setVisibility(View.INVISIBLE);
            } else {
                holder.tv_year.setVisibility(View.VISIBLE);
                holder.tv_year.setText(mCDD.getYear());
                holder.tv_month_and_day.setVisibility(View.VISIBLE);
                holder.tv_month_and_day.setText(mCDD.getMonthAndDay());
            }
        } else {
            // Dates are compared as joined strings, so "2016" + "03-05" matches only the same
            // pair. String concatenation turns a null part into "null", so two rows that both lack
            // a date count as the same date.
            date = (list.get(position - 1).getYear() + list.get(position - 1).getMonthAndDay());
            date2 = (mCDD.getYear() + mCDD.getMonthAndDay());
            if (date2.equals(date)) {
                // GONE removes the header's space. The texts are also set INVISIBLE so a recycled
                // view does not keep visibility left over from another row.
                holder.relativeLayout.setVisibility(View.GONE);
                holder.tv_year.setVisibility(View.INVISIBLE);
                holder.tv_month_and_day.setVisibility(View.INVISIBLE);
            } else {
                holder.relativeLayout.setVisibility(View.VISIBLE);
                holder.tv_year.setVisibility(View.VISIBLE);
                holder.tv_year.setText(mCDD.getYear());
                holder.tv_month_and_day.setVisibility(View.VISIBLE);
                holder.tv_month_and_day.setText(mCDD.getMonthAndDay());
            }
        }
        holder.tv_points_name.setText(mCDD.pointsName);
        // The points go through String.valueOf because setText with a bare int would look up a
        // string resource instead.
        holder.tv_point_dad.setText(String.valueOf(mCDD.dadPoint));
        holder.tv_point_mom.setText(String.valueOf(mCDD.momPoint));
        return convertView;
    }

    /**
     * These four overrides only delegate to BaseAdapter, so every row is enabled and all rows
     * share a single view type.
     */
    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return super.areAllItemsEnabled();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class Holder {
        private RelativeLayout relativeLayout;
        private TextView tv_year;
        private TextView tv_month_and_day;
        private TextView tv_points_name;
        private TextView tv_point_dad;
        private TextView tv_point_mom;
    }


    /**
     * No sections are offered: the array is empty, every section maps to position 0, and every
     * position maps to section 0.
     */
    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }
}
