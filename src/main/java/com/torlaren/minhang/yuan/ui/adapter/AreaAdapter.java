/*
 * Lists area names from AreaDao as one-line rows, such as the items of a spinner. loadData chooses
 * the areas by type, or by parent code and type, and replaces the list. getView shows each area's
 * name, or empty text for a position outside the list.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AreaDao;
import com.torlaren.minhang.yuan.entity.Area;

import java.util.ArrayList;
import java.util.List;

public class AreaAdapter extends BaseAdapter {
    public List<Area> areaList = new ArrayList<Area>();

    public AreaAdapter() {

    }

    /**
     * A type of 0 ignores pCode and loads areas by type alone. The old list is cleared, then its
     * reference is replaced by the DAO result. Observers are not notified here.
     */
    public void loadData(String pCode, int type) {
        if (areaList != null) {
            areaList.clear();
        }
        if (type == 0) {
            areaList = AreaDao.getAreasBytype(type);
        } else {
            areaList = AreaDao.getAreasBypCode(pCode, type);
        }
    }

    @Override
    public int getCount() {
        return areaList != null ? areaList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there is no list or the position is at or past its end.
        return areaList != null ? position < getCount() ? areaList.get(position) : null : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(HztApp.context).inflate(R.layout.setting_profile_spinner_item, parent, false);
            holder = new Holder();
            holder.content = (TextView) convertView.findViewById(R.id.tv_profile_spinner_area);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Out-of-range positions get empty text so that a recycled row shows no stale name.
        if (position >= 0 && position < areaList.size()) {
            Area area = areaList.get(position);
            holder.content.setText(area.name);
        }
        else {
            holder.content.setText("");
        }
        return convertView;
    }

    private static class Holder {
        public TextView content;
    }

}
