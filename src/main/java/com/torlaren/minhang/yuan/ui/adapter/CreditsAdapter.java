/*
 * Shows a ranking list: each row has a rank, a score, and the user's name and icon, which are
 * looked up by user id. In master mode every row also shows an arrow; the mode is fixed when the
 * adapter is built.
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
import com.torlaren.minhang.yuan.ui.activity.CreditsActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.List;

public class CreditsAdapter extends BaseAdapter {

    private CreditsActivity mActivity;
    /**
     * Replaced as a whole by loadCreditsData. The adapter does not notify on its own, so the
     * caller must refresh after loading.
     */
    private List<Credits> mCredits = new ArrayList<Credits>();
    private LayoutInflater mInflater;
    private boolean mIsMaster = false;

    public CreditsAdapter(CreditsActivity context, Boolean isMarster) {
        this.mActivity = context;
        this.mInflater = LayoutInflater.from(context);
        this.mIsMaster = isMarster;
    }

    /**
     * Always clears first, so a null or empty list leaves the adapter with no rows.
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
        // A position out of range throws from List.get; it does not return null.
        return mCredits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder = null;
        if (view == null) {
            holder = new Holder();
            // Inflates with no parent. The item layout's own root layout params are therefore not
            // applied from a parent.
            view = mInflater.inflate(R.layout.credits_list_item, null, false);
            holder.tv_rank = (TextView) view.findViewById(R.id.credits_tv_rank);
            holder.iv_userIcon = (ImageView) view
                    .findViewById(R.id.credits_iv_user_icon);
            holder.tv_userName = (TextView) view
                    .findViewById(R.id.credits_tv_user_name);
            holder.tv_score = (TextView) view
                    .findViewById(R.id.credits_tv_score);
            holder.iv_arrow = (ImageView) view
                    .findViewById(R.id.credits_iv_arrow);

            // The arrow is set only at inflation. This holds for recycled rows because mIsMaster
            // never changes after construction.
            if (mIsMaster) {
                holder.iv_arrow.setVisibility(View.VISIBLE);
            } else {
                holder.iv_arrow.setVisibility(View.GONE);
            }

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        Credits credits = mCredits.get(position);
        if (credits != null) {

            holder.tv_rank.setText("" + credits.rank);
            holder.tv_score.setText("" + credits.score);

            User user = UserDao.getUserByID(credits.userId);
            if (user != null) {
                EmotionManager.dealContent(holder.tv_userName,
                        user.getFullName());
                ImageLoader.loadUserIcon(holder.iv_userIcon,
                        mActivity, user);
            } else {
                // When the user is unknown locally, the name and icon are cleared so a recycled
                // row does not show the previous user.
                holder.tv_userName.setText("");
                holder.iv_userIcon.setImageDrawable(null);
            }

        }

        return view;
    }

    private static class Holder {
        private TextView tv_rank;
        private TextView tv_userName;
        private TextView tv_score;
        private ImageView iv_userIcon;
        private ImageView iv_arrow;
    }

}
