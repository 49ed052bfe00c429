/*
 * Holds the avatars of chosen chat recipients plus one placeholder entry marked isTemp. loadData,
 * clear and the addData overloads keep that placeholder as the last entry and insert users before
 * it, skipping ids already present, while the two remove methods leave the last slot alone.
 * getAllUserData returns the users without the placeholder, and getView draws each user's avatar
 * with a role cover, or an empty avatar for the placeholder.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ChatWithSelectedAdapter extends BaseAdapter 
{
    private BaseActivity mActivity;
    /**
     * Empty until loadData, clear or addData puts in the trailing placeholder; the remove methods
     * and getAllUserData treat the last entry as that placeholder.
     */
    private List<SelectedData> mSelectedDataList = new ArrayList<SelectedData>();
    
    private static class Holder
    {
        private ImageView iv_user;
        private ImageView iv_user_cover;
    }
    
    /**
     * isTemp marks the placeholder, whose other fields stay unset; gender and who are private but
     * readable by the adapter because this class is nested in it.
     */
    public static class SelectedData
    {
        public boolean isTemp;
        public String userIconUrl;
        public String userId;
        private int gender;
        private int who;
    }

    public ChatWithSelectedAdapter(BaseActivity activity)
    {
        mActivity = activity;
    }
    
    /**
     * Replaces the list with one entry per user, in order, then the placeholder; duplicate ids in
     * beans are kept.
     */
    public void loadData(List<User> beans) 
    {
        mSelectedDataList.clear();

        // user
        if (beans != null && beans.size() > 0)
        {
            for (int i = 0; i < beans.size(); i++)
            {
                User user = beans.get(i);
                
                SelectedData sData = new SelectedData();
                sData.isTemp = false;
                sData.userIconUrl = user.icon;
                sData.userId = user.id;
                sData.gender = user.gender;
                sData.who = user.who;

                mSelectedDataList.add(sData);
            }
        }
        
        // empty
        SelectedData sData = new SelectedData();
        sData.isTemp = true;
        mSelectedDataList.add(sData);
    }
    
    /**
     * Adds the row's user unless its userId is already listed; the placeholder is skipped in the
     * check because its userId is unset.
     */
    public void addData(ChatWithAdapter.ChatWithData chatWithData)
    {
        if (chatWithData == null)
            return;
        
        if (mSelectedDataList.size() == 0)
        {
            SelectedData sData = new SelectedData();
            sData.isTemp = true;
            mSelectedDataList.add(sData);
        }
        
        boolean needAddFlag = true;
        for (int index = 0; index < mSelectedDataList.size(); index++)
        {
            SelectedData tmpData = mSelectedDataList.get(index);
            if (tmpData.isTemp)
                continue;
            
            if (tmpData.userId.equals(chatWithData.userId))
            {
                needAddFlag = false;
                break;
            }
        }
        
        if (needAddFlag)
        {
            SelectedData newData = new SelectedData();
            newData.isTemp = false;
            newData.userIconUrl = chatWithData.userIcnUrl;
            newData.userId = chatWithData.userId;
            newData.gender = chatWithData.userGender;
            newData.who = chatWithData.who;
            
            // Inserting at size - 1 puts the user just before the placeholder so it stays last.
            // Example: [u1, placeholder] becomes [u1, new, placeholder].
            mSelectedDataList.add(mSelectedDataList.size() - 1, newData);
        }
    }
    
    /**
     * Same steps as the other overload, with the fields taken from a User.
     */
    public void addData(User user)
    {
        if (user == null)
            return;
        
        if (mSelectedDataList.size() == 0)
        {
            SelectedData sData = new SelectedData();
            sData.isTemp = true;
            mSelectedDataList.add(sData);
        }
        
        boolean needAddFlag = true;
        for (int index = 0; index < mSelectedDataList.size(); index++)
        {
            SelectedData tmpData = mSelectedDataList.get(index);
            if (tmpData.isTemp)
                continue;
            
            if (tmpData.userId.equals(user.id))
            {
                needAddFlag = false;
                break;
            }
        }
        
        if (needAddFlag)
        {
            SelectedData newData = new SelectedData();
            newData.isTemp = false;
            newData.userIconUrl = user.icon;
            newData.userId = user.id;
            newData.gender = user.gender;
            newData.who = user.who;
            
            mSelectedDataList.add(mSelectedDataList.size() - 1, newData);
        }
    }
    
    /**
     * Removes the first entry with this id; the loop stops before the last slot, so the
     * placeholder is never removed.
     */
    public void removeDataByUserId(String userId)
    {
        if (userId == null)
            return;
        
        for (int pos = 0; pos < mSelectedDataList.size() - 1; pos++)
        {
            SelectedData sData = mSelectedDataList.get(pos);
            if (userId.equals(sData.userId))
            {
                mSelectedDataList.remove(pos);
                break;
            }
        }
    }

    public void removeDataByPosition(int pos)
    {
        // The upper bound size - 1 rejects the placeholder's position as well as out-of-range
        // ones.
        if (pos < 0 || pos >= mSelectedDataList.size() - 1)
            return;
        
        mSelectedDataList.remove(pos);
    }
    
    /**
     * Leaves only the placeholder.
     */
    public void clear()
    {
        mSelectedDataList.clear();
        
        SelectedData sData = new SelectedData();
        sData.isTemp = true;
        mSelectedDataList.add(sData);
    }
    
    /**
     * Returns the live list, placeholder included; changes made to it change the adapter.
     */
    public List<SelectedData> getAllData()
    {
        return mSelectedDataList;
    }
    
    /**
     * Copies the list and drops its last entry, the placeholder; an empty copy is returned as is.
     */
    public List<SelectedData> getAllUserData()
    {
        List<SelectedData> sDatas = new ArrayList<ChatWithSelectedAdapter.SelectedData>(mSelectedDataList);
        if (sDatas == null || sDatas.size() < 1)
            return sDatas;
        
        // last entry is the placeholder
        sDatas.remove(sDatas.size() - 1);
        return sDatas;
    }

    @Override
    public int getCount()
    {
        return mSelectedDataList.size();
    }

    @Override
    public Object getItem(int position)
    {
        if (position < 0 || position >= mSelectedDataList.size())
            return null;
        
        return mSelectedDataList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        View view = convertView;
        if (view == null)
        {
            holder = new Holder();
            
            view = LayoutInflater.from(mActivity).inflate(R.layout.chat_with_item_selected, null);
            holder.iv_user = (ImageView) view.findViewById(R.id.iv_selected_user);
            holder.iv_user_cover = (ImageView) view.findViewById(R.id.iv_selected_user_cover);
            
            view.setTag(holder);
        }else
        {
            holder = (Holder) view.getTag();
        }
        
        SelectedData sData = mSelectedDataList.get(position);
        // Visibility of the cover is set in both branches because reused views keep the last row's
        // state.
        if (!sData.isTemp)
        {
            ImageLoader.loadUserIcon(holder.iv_user, mActivity,
                    sData.userIconUrl, sData.gender);

            holder.iv_user_cover.setVisibility(View.VISIBLE);
            // who 0, 1 and 2 share the parent cover. 9, 10, 11 and 12 map to the nurse, teacher,
            // master and admin covers. Any other value clears it.
            if (sData.who == User.WHO_DAD
                    || sData.who == User.WHO_MOM
                    || sData.who == User.WHO_KID)
            {
                holder.iv_user_cover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
            }else if (sData.who == User.WHO_NURSE_TEACHER)
            {
                holder.iv_user_cover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
            }else if (sData.who == User.WHO_TEACHER)
            {
                holder.iv_user_cover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
            }else if (sData.who == User.WHO_MASTER)
            {
                holder.iv_user_cover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
            }else if (sData.who == User.WHO_ADMIN)
            {
                holder.iv_user_cover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
            }else
            {
                holder.iv_user_cover.setBackgroundResource(0);
            }
        }else // 占位项
        {
            holder.iv_user.setImageResource(R.drawable.chat_with_none_avatar);
            holder.iv_user_cover.setVisibility(View.GONE);
        }
        return view;
    }
}
