package com.torlaren.minhang.yuan.ui.widget.galleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Pager adapter over a list of image paths or urls, one page view per entry. */
public class BasePagerAdapter extends PagerAdapter {

    protected final List<String> mResources;
    protected final Context mContext;

    public BasePagerAdapter(Context context, List<String> resources) {
        mContext = context;
        mResources = resources == null ? new ArrayList<String>() : resources;
    }

    @Override
    public int getCount() {
        return mResources.size();
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /** Pages are rebuilt after reloadData, so every page counts as changed. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
