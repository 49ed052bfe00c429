/*
 * Adapts a list of ShareUtils.Sharable entries to grid cells built from share_item, each showing
 * the entry's icon as the cover background and its label as the name. Views are reused through a
 * ViewHolder kept in each cell's tag.
 */
package com.torlaren.minhang.yuan.wxapi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.util.ShareUtils;

import java.util.List;

/**
 * 分享界面网格适配器
 */
class GridAdapter extends BaseAdapter {

    private Context mContext;

    private List<ShareUtils.Sharable> mSharableApps;

    public GridAdapter(Context context, List<ShareUtils.Sharable> sharables) {
        this.mContext = context;
        // The list is kept by reference, so the grid's size and contents follow it once the
        // adapter is notified.
        this.mSharableApps = sharables;
    }

    @Override
    public int getCount() {
        return mSharableApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mSharableApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so items are told apart by position only.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new cell is inflated and its two children looked up once; a recycled cell gets its
        // holder back from the tag, so any convertView must have been built by this method.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.share_item, null);
            viewHolder.appName = (TextView) convertView
                    .findViewById(R.id.app_name);
            viewHolder.appCover = (ImageView) convertView
                    .findViewById(R.id.app_cover);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The Drawable is set as the background, not the image source, so it is stretched to the
        // view's bounds.
        viewHolder.appCover.setBackgroundDrawable(mSharableApps.get(position).mIcon);
        viewHolder.appName.setText(mSharableApps.get(position).mLabel);
        return convertView;
    }

    static class ViewHolder {
        ImageView appCover;
        TextView appName;
    }
}
