/*
 * Same reuse pattern as GridAdapter but for ShareUtils.Operate entries shown with operate_item:
 * each cell's cover background comes from the entry's icon resource id and its name from the
 * entry's text.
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

class OperateGridAdapter extends BaseAdapter {

    private Context mContext;

    private List<ShareUtils.Operate> mOperates;

    public OperateGridAdapter(Context context, List<ShareUtils.Operate> operates) {
        this.mContext = context;
        this.mOperates = operates;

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
        // Returns 0 for every position; only the position identifies an item.
        return 0;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a null convertView is inflated; otherwise the ViewHolder stored in its tag is
		// reused, so views passed back must come from this method.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.operate_item, null);
			viewHolder.appName = (TextView) convertView
					.findViewById(R.id.app_name);
			viewHolder.appCover = (ImageView) convertView
					.findViewById(R.id.app_cover);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// mIcon goes to setBackgroundResource, so it must be a drawable resource id; 0 clears the
		// background.
		viewHolder.appCover.setBackgroundResource(mOperates.get(position).mIcon);
		viewHolder.appName.setText(mOperates.get(position).mText);
		return convertView;
	}

    static class ViewHolder {
        ImageView appCover;
        TextView appName;
    }
}
