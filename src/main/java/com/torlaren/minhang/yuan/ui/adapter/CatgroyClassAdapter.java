/*
 * Shows classes as rows with a name and an icon, where the icon comes from the class's owning
 * user. loadClasses turns each ClassEntity into a ClassListItem, which looks up that user through
 * UserDao for the icon. A ClassListItem can also be built from an organisation user of class type,
 * which resolves the class through ClassDao and throws HztException when the user is not such an
 * organisation or its class is missing. getView binds each row's name and loads its icon as a
 * thumbnail, with a class placeholder image.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.views.RoundedCornersImage;

import java.util.ArrayList;
import java.util.List;

public class CatgroyClassAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;

    private List<ClassListItem> mClasses;

    public CatgroyClassAdapter() {
        super();
        this.mLayoutInflater = LayoutInflater.from(HztApp.context);
        mClasses = new ArrayList<CatgroyClassAdapter.ClassListItem>();
    }

    @Override
    public int getCount() {
        return mClasses.size();
    }

    /**
     * Replaces all rows and returns the new count. Each class costs one user lookup, and observers
     * are not notified.
     */
    public int loadClasses(List<ClassEntity> clsLst) {
        mClasses.clear();
        for (ClassEntity c : clsLst) {
            mClasses.add(new ClassListItem(c));
        }
        return mClasses.size();
    }

    @Override
    public ClassListItem getItem(int position) {
        return mClasses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The holder is stored in the tag once and fetched again below for both new and
            // recycled views.
            convertView = mLayoutInflater.inflate(R.layout.catgroy_item, null);
            Holder holder = new Holder();
            holder.clsName = (TextView) convertView.findViewById(R.id.catgroy_class_item_name);
            holder.mHeads =  (RoundedCornersImage) convertView.findViewById(R.id.catgroy_class_item_icon);
            convertView.setTag(holder);
        }

        Holder holder = (Holder) convertView.getTag();

        // Binding is skipped while there are no classes, leaving the row as inflated.
        if (mClasses != null && mClasses.size() > 0) {
            ClassListItem ce = mClasses.get(position);
            holder.clsName.setText(ce.name);
            ImageLoader.load(DownloadedImageManager.getInstance(),ce.icon,ImageProtocol.Shrink.THUMBNAIL,holder.mHeads,BaseActivity.mActivity,R.drawable.profile_class_ic);
        }
        return convertView;
    }

    private class Holder {
        public TextView clsName;
        public RoundedCornersImage mHeads;
    }

    public class ClassListItem {
        public String id;
        public String name;
        public String userId;
        public String icon;

        /**
         * When the owning user is not found, the icon is set to an empty string rather than left
         * null.
         */
        public ClassListItem(ClassEntity cls) {
            this.id = cls.id;
            this.name = cls.name;
            this.userId = cls.userId;
            User u = UserDao.getUserByID(cls.userId);
            if (u != null) {
                this.icon = u.icon;
            } else {
                this.icon = "";
            }
        }

        /**
         * Both the type and orgType checks must pass before any field is set, so a rejected user
         * leaves nothing half-built. The id comes from the class looked up by this user's id.
         */
        public ClassListItem(User u) {
            if (u.type != User.TYPE_ORG || u.orgType != User.ORG_TYPE_CLASS) {
                throw new HztException(HztException.CONTENT_ERROR, "Not a class user.");
            }
            this.icon = u.icon;
            this.name = u.getFullName();
            this.userId = u.id;

            ClassEntity cls = ClassDao.getClassByUserId(u.id);
            if (cls == null) {
                throw new HztException(HztException.CONTENT_ERROR, "Class not found, check data integrity, " + "User id is " + u.id);
            }
            this.id = cls.id;
        }
    }
}
