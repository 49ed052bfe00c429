/*
 * Lists schools by name and shows the row whose name equals the current school with its text
 * disabled, while all other rows stay enabled.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.School;

import java.util.ArrayList;
import java.util.List;

public class SchoolsAdapter extends BaseAdapter {
    private List<School> mSchool = new ArrayList<School>();
    private LayoutInflater mLayoutInflater;

    /**
     * The passed list is kept as given and replaces the empty default. currentSchool must be
     * non-null because getView calls equals on it for each row.
     */
    public SchoolsAdapter(final List<School> schools,String currentSchool) {
        mSchool = schools;
        mLayoutInflater = LayoutInflater.from(HztApp.context);
        this.currentSchool=currentSchool;
    }

    @Override
    public int getCount() {
        return mSchool.size();
    }

    @Override
    public Object getItem(final int position) {
        return mSchool.get(position);
    }

    @Override
    public long getItemId(final int position) {

        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    private class Holder {
        public TextView clsName;
    }

    private String currentSchool;

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_title_game_select, null);
            holder = new Holder();
            holder.clsName = (TextView) convertView.findViewById(R.id.item_title_name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if (mSchool != null && mSchool.size() > 0) {
            final School School = mSchool.get(position);
            if (School != null) {
                holder.clsName.setText(School.name);
            }
        }
        // The comparison is an exact name match. Both branches are needed because a recycled row
        // could keep the disabled state of an earlier school.
        if(currentSchool.equals(mSchool.get(position).name)){
        	holder.clsName.setEnabled(false);
        }else{
        	holder.clsName.setEnabled(true);
        }
        return convertView;
    }

}
