/*
 * Feeds a grid of share operations, one cell per ShareUtils.Operate showing its icon and label.
 * The operations list is kept by reference as passed in. getView reuses a recycled cell when one
 * is offered and reads its views from the ViewHolder stored in the tag.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.util.ShareUtils;

import java.util.List;

public class OperatesGridAdapter extends BaseAdapter {

    private Context mContext;

    private List<ShareUtils.Operate> mOperates;

    public OperatesGridAdapter(Context c, List<ShareUtils.Operate> apps) {
        this.mContext = c;
        this.mOperates = apps;
    }

    @Override
    public int getCount() {
        return mOperates.size();
    }

    @Override
    public Object getItem(int position) {
        return mOperates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0, so ids cannot tell cells apart; callers should use the position
        // instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.operate_item, null);
            holder.operateName = (TextView) convertView.findViewById(R.id.app_name);
            holder.operateCover = (ImageView) convertView.findViewById(R.id.app_cover);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // mIcon is used as a drawable resource id and applied as the background, not as the image
        // content. mText fills the label.
        holder.operateCover.setBackgroundResource(mOperates.get(position).mIcon);
        holder.operateName.setText(mOperates.get(position).mText);

        return convertView;
    }

    static class ViewHolder {
        ImageView operateCover;
        TextView operateName;
    }
}
