/*
 * Lists the medal records for one user and medal, loaded from MedalingDao and paged by creation
 * time. reload replaces the list with a fresh query. loadMore passes the last held item's createAt
 * to the DAO as a cursor and appends what comes back. getNewestCreateAt and
 * getLastDisplayedCreateAt read the first and last items' times and return -1 when the list is
 * empty.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.MedalingDao;
import com.torlaren.minhang.yuan.entity.Medaling;
import com.torlaren.minhang.yuan.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class MedalingAdapter extends BaseAdapter {

    /**
     * Both formats are resolved once at class load through HztApp.context, so that context must be
     * set before this class is first used.
     */
    private static final String TEACHER_FORMAT = HztApp.context.getString(R.string.medaling_item_teacher_format);
    private static final String CLASS_FORMAT = HztApp.context.getString(R.string.medaling_item_class_format);

    private List<Medaling> items = new ArrayList<Medaling>();

    private String userId;
    private String medalId;

    public MedalingAdapter(String userId, String medalId) {
        this.medalId = medalId;
        this.userId = userId;
    }

    /**
     * A null or empty list leaves the current items in place instead of clearing them.
     */
    public void setItems(List<Medaling> medalings) {
        if (medalings != null && medalings.size() > 0) {
            items.clear();
            items.addAll(medalings);
        }
    }

    public void appendItems(List<Medaling> medalings) {
        if (medalings != null && medalings.size() > 0) {
            items.addAll(items.size(), medalings);
        }
    }

    /**
     * 刷新当前最新数据
     * 
     * @return
     */
    public int reload() {
        // Because setItems ignores an empty result, the size returned is that of the old list when
        // the DAO finds nothing.
        setItems(MedalingDao.getMedalingsByUserIdAndMedalId(userId, medalId));
        return items.size();
    }

    /**
     * 刷新下一页数据
     * 
     * @return
     */
    public int loadMore() {
        if (items.size() > 0) {
            // The last item's createAt in milliseconds is the paging cursor. The return value
            // counts only the new rows, so 20 held plus 10 fetched returns 10.
            long createAt = items.get(items.size() - 1).createAt.getTimeInMillis();
            List<Medaling> medalings = MedalingDao.getMedalingsByUserIdAndMedalId(userId, medalId, createAt);
            items.addAll(items.size(), medalings);
            return medalings.size();
        } else {
            // With nothing loaded there is no cursor, so a full reload is done and its size is
            // returned.
            return reload();
        }
    }

    /**
     * 获取最新一条数据的创建时间
     * 
     * @return
     */
    public long getNewestCreateAt() {
        // -1 stands for an empty list, in this method and in the next one.
        return items.size() != 0 ? items.get(0).createAt.getTimeInMillis() : -1;
    }

    /**
     * 获取最后一条数据的创建时间
     * 
     * @return
     */
    public long getLastDisplayedCreateAt() {
        return items.size() != 0 ? items.get(items.size() - 1).createAt.getTimeInMillis() : -1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Medaling getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(HztApp.context).inflate(R.layout.medaling_list_item, null);
            holder = new Holder();

            holder.teacher = (TextView) convertView.findViewById(R.id.item_teacher);
            holder.className = (TextView) convertView.findViewById(R.id.item_class);
            holder.time = (TextView) convertView.findViewById(R.id.item_time);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.item_rating_bar);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Medaling item = getItem(position);

        // medal
        holder.ratingBar.setRating(item.star);

        // user
        holder.teacher.setText(String.format(TEACHER_FORMAT, item.senderName));

        // class and time
        holder.className.setText(String.format(CLASS_FORMAT, item.desc));
        // The rating, teacher, class and time are all set on every call, so a recycled row keeps
        // no values from its earlier item.
        holder.time.setText(DateUtil.timeTo24Hours(item.createAt));
        return convertView;
    }

    private class Holder {
        TextView teacher;
        TextView className;
        TextView time;
        RatingBar ratingBar;
    }
}
