/*
 * Shows a forum's stored topic list: each TopicStoreItem holds an extId that is resolved to a
 * Topic through TopicDao each time a row is bound, and the row's TopicItemView is filled from it.
 * When a stored item has no local topic, getItem deletes it from the forum's store through
 * StoreMgr, but mTopicStoreItems is left unchanged, so the row still counts and getView collapses
 * it.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.dao.TopicDao;
import com.torlaren.minhang.yuan.entity.Topic;
import com.torlaren.minhang.yuan.entity.TopicStoreItem;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.widget.TopicItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * 论坛列表的Adapter
 */
public class ForumTopicListAdapter extends BaseAdapter {

    /**
     * Public and filled by callers; getCount reads its size directly, so it must stay non-null.
     */
    public List<TopicStoreItem> mTopicStoreItems = new ArrayList<TopicStoreItem>();
    /**
     * Holds only the topic last bound in getView; no other method reads it.
     */
    private Topic topic;
    private BaseActivity mActivity;

    private String mForumId;

    public ForumTopicListAdapter(BaseActivity act, String forumId) {
        this.mActivity = act;
        this.mForumId = forumId;
    }

    // 返回数据列表长度
    public int getCount() {
        return mTopicStoreItems.size();
    }

    public Topic getItem(int position) {
        Topic mTopic = null;
        // Negative or past-the-end positions return null without touching the store.
        if (position < mTopicStoreItems.size() && position >= 0) {
            TopicStoreItem item = mTopicStoreItems.get(position);
            mTopic = TopicDao.getObject(item.extId);
            // 如果本地没有数据，则从收藏列表中删除
            if (mTopic == null) {
                removeTopicFromStores(item.combinId);
            }
        }
        return mTopic;
    }

    private void removeTopicFromStores(String combinId) {
        if (combinId != null) {
            // Removal uses the store opened for mForumId; a null combinId or a null manager skips
            // it.
            StoreMgr mgr = StoreMgr.openForumTopicStore(mForumId);
            if (mgr != null) {
                mgr.removeByCombinId(combinId);
            }
        }
    }
    
    public long getItemId(int position) {
        return position;
    }

    
    // 处理每一条item的内容，返回一个Item view
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            // Inflating with a null parent means the layout's root params are not applied to the
            // row.
            view = LayoutInflater.from(mActivity.getBaseContext()).inflate(R.layout.forum_topic_list_item, null);
            holder = new ViewHolder();
            holder.topicItemView = (TopicItemView)view.findViewById(R.id.topic_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        
        topic = getItem(position);
        if (topic != null) {
            holder.topicItemView.setTopic(topic, mActivity);
            holder.topicItemView.setVisibility(View.VISIBLE);
            
        } else {
            // Rows whose topic is missing stay in the count but take no space.
            holder.topicItemView.setVisibility(View.GONE);
        }

        return view;
    }
    
    private class ViewHolder {
        TopicItemView topicItemView;
    }

}
