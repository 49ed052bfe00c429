/*
 * Shows a credits ranking with one row per Credits entry, giving its rank, its score, and the
 * user's name and avatar. The name and avatar are looked up through UserDao from the entry's
 * userId each time a row is bound. loadCreditsData replaces the held entries, and getView reuses
 * recycled rows through a Holder stored in the tag.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Credits;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.ParentsCreditsActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class ParentsCreditsAdapter extends BaseAdapter {

    private ParentsCreditsActivity mActivity;
    private LayoutInflater mInflater;
    /**
     * Adapter-owned list that is never null; only loadCreditsData changes its contents.
     */
    private List<Credits> mCredits = new ArrayList<Credits>();

    public ParentsCreditsAdapter(ParentsCreditsActivity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * A null or empty argument leaves the adapter empty. This method does not notify the list
     * view, so the caller has to refresh it afterwards.
     */
    public void loadCreditsData(List<Credits> list) {
        mCredits.clear();
        if (list != null && list.size() > 0) {
            mCredits.addAll(list);
        }
    }

    @Override
    public int getCount() {
        return mCredits.size();
    }

    @Override
    public Object getItem(int position) {
        return mCredits.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            holder = new Holder();
            convertView = mInflater.inflate(R.layout.credits_list_item, null, false);
            holder.tv_rank = (TextView) convertView.findViewById(R.id.credits_tv_rank);
            holder.iv_userIcon = (ImageView) convertView.findViewById(R.id.credits_iv_user_icon);
            holder.tv_userName = (TextView) convertView.findViewById(R.id.credits_tv_user_name);
            holder.tv_score = (TextView) convertView.findViewById(R.id.credits_tv_score);
            holder.iv_arrow = (ImageView) convertView.findViewById(R.id.credits_iv_arrow);
            // The arrow is made visible once, when the row is inflated, and is never changed
            // afterwards.
            holder.iv_arrow.setVisibility(View.VISIBLE);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Credits credits = mCredits.get(position);
        if (credits != null) {
            // Concatenating with "" turns the numeric rank and score into text, for example rank 3
            // becomes "3".
            holder.tv_rank.setText("" + credits.rank);
            holder.tv_score.setText("" + credits.score);

            // A database lookup runs on every bind, so each scroll that binds a row queries the
            // user again.
            User user = UserDao.getUserByID(credits.userId);
            if (user != null) {
                EmotionManager.dealContent(holder.tv_userName, user.getFullName());
                ImageLoader.loadUserIcon(holder.iv_userIcon, mActivity, user);
            } else {
                // When the user is not found, the name and icon are cleared so a recycled row does
                // not keep the previous user's name or avatar.
                holder.tv_userName.setText("");
                holder.iv_userIcon.setImageDrawable(null);
            }
        }

        return convertView;
    }

    private static class Holder {
        private TextView tv_rank;
        private TextView tv_userName;
        private TextView tv_score;
        private ImageView iv_userIcon;
        private ImageView iv_arrow;
    }
}
