/*
 * Flattens named sections of selectable items into one list for an Android list view, where each
 * section may start with an "all" row whose id equals the section name. Subclasses own the real
 * selection store through the abstract hooks, and each Item's isChecked flag mirrors that store
 * for drawing. appendSection records where a section starts, indexes its rows by id and pre-checks
 * rows that are already selected, or every row when isSelectAll is set. Row and check-button
 * clicks go through setItemSelected, which toggles the flag, calls the matching hook, keeps the
 * "all" row in step with its section and redraws. A section must be appended before its position,
 * rows or ids are looked up.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSectionSelectAdapter extends BaseAdapter {

    protected final static int ICON_CIRCULAR = 1;
    protected final static int ICON_RECT = 2;
    /**
     * Rows of all sections in append order; list positions index straight into this list.
     */
    protected List<Item> mItems = new ArrayList<Item>();
    /**
     * Section name to the position of its first row, which is the "all" row when one was added.
     */
    protected Map<String, Integer> mSectionPositionMap = new HashMap<String, Integer>();
    /**
     * Section name to that section's rows, "all" row included, as the same Item objects held in
     * mItems.
     */
    protected Map<String, List<Item>> mSectionItemsMap = new HashMap<String, List<Item>>();
    /**
     * Id to item across every section; a later item with the same id replaces the earlier entry.
     */
    protected Map<String, Item> mIdItemMap = new HashMap<String, Item>();
    protected BaseActivity mCtxActivity;
    private OnAccessibleItemClickListener mOnAccessibleItemClickListener;
    /**
     * When true, getView narrows titles to 108dp and may show a description under selected
     * accessory rows.
     */
    protected boolean itemHasDescription = false;
    /**
     * When true, appendSection checks and selects every row it adds, whatever isItemSelected
     * reports.
     */
    protected boolean isSelectAll;

    public AbstractSectionSelectAdapter(BaseActivity ctxActivity) {
        super();
        this.mCtxActivity = ctxActivity;
    }

    /**
     * Compares the row count, "all" rows included, with the subclass count, so the result depends
     * on whether the subclass counts "all" rows; with no rows and nothing selected it returns
     * true.
     */
    public boolean isSelectedAll(){
        return mItems.size() == getSelectedItemCount();
    }

    protected int getIconType() {
        return ICON_RECT;
    }

    public void setOnAccessibleItemClickListener(OnAccessibleItemClickListener listener) {
        mOnAccessibleItemClickListener = listener;
    }

    public abstract boolean hasSelectedItems();

    public abstract Map<String, List<String>> getSelected();

    public abstract void setSelection(String section, List<String> ids);

    public abstract void setSelection(Map<String, List<String>> selections);

    public abstract boolean isItemSelected(String id);

    protected abstract void selectItem(Item item);

    protected abstract void deSelectItem(Item item);

    protected abstract void clearAllSelected();

    protected abstract int getSelectedItemCount();

    /**
     * The returned item acts as the section's "all" row only if its section field and getId() both
     * equal the section name.
     */
    protected abstract Item getItemForSection(String section);

    /**
     * Positions continue from the current size: a first section of 3 items with an "all" row fills
     * 0 to 3, so the next section starts at 4. Items' section fields are not set here, and callers
     * must fill them, since the divider and "all" row logic read them. Observers are not notified.
     */
    public void appendSection(String section, List<? extends Item> sectionItems, boolean hasAllItem) {
        int curPos = mItems.size();
        mSectionPositionMap.put(section, curPos);
        List<Item> tmpItems = new ArrayList<AbstractSectionSelectAdapter.Item>();
        if(hasAllItem){
            Item item = getItemForSection(section);
            tmpItems.add(item);
        }
        tmpItems.addAll(sectionItems);
        mItems.addAll(tmpItems);
        mSectionItemsMap.put(section, tmpItems);
        for (Item item : tmpItems) {
            mIdItemMap.put(item.getId(), item);
            // selectItem runs here even for ids the subclass already reports selected, so the hook
            // sees repeats.
            if (isItemSelected(item.getId()) || isSelectAll) {
                item.isChecked = true;
                selectItem(item);
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are added before a row.
        return position;
    }

    public String getSectionForPosition(int position) {
        Item item = getItem(position);
        return item.section;
    }

    public int getPositionForSection(String section){
        Integer result = mSectionPositionMap.get(section);
        // -1 marks a section that was never appended.
        return result != null ? result : -1;
    }

    /**
     * A null item, such as an unknown id passed to setItemSelected(String), is ignored. Toggling
     * the "all" row applies its new state to the whole section. Toggling any other row reconciles
     * the "all" row: in a section of an "all" row and two checked items, unchecking one unchecks
     * the "all" row, and checking it again re-checks the "all" row.
     */
    public void setItemSelected(Item item){
        if(item != null){
            item.isChecked = !item.isChecked;
            if (item.isChecked) {
                selectItem(item);
            } else {
                deSelectItem(item);
            }
            if(item.isSectionItemForAll()){
                setSectionSelected(item.section, item.isChecked);
            }else{
                updateSectionSelectedAllAfterItemChanged(item);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The section must have been appended, since its position is unboxed from the map. The row at
     * that position is used only if it is the section's "all" item. Unchecking one item unchecks it, and
     * checking the last unchecked item checks it.
     */
    protected void updateSectionSelectedAllAfterItemChanged(Item changedItem){
        if(!changedItem.isSectionItemForAll()){
            int position = mSectionPositionMap.get(changedItem.section);
            // The position check only confirms that the section's first row really is its "all"
            // row; sections appended without one are left alone.
            if(position >= 0 && getItem(position).isSectionItemForAll()){
                Item sectionItem = getItem(position);
                if(sectionItem.isChecked && !changedItem.isChecked){
                    sectionItem.isChecked = false;
                    deSelectItem(sectionItem);
                }else if(!sectionItem.isChecked && changedItem.isChecked){
                    if(isSectionSelectedAll(changedItem.section)){
                        sectionItem.isChecked = true;
                        selectItem(sectionItem);
                    }
                }
            }
        }
    }
    
    /**
     * Skips "all" rows, so a section holding only its "all" row counts as fully selected.
     */
    protected boolean isSectionSelectedAll(String section){
        List<Item> sectionItems = mSectionItemsMap.get(section);
        for(Item si : sectionItems){
            if(!si.isChecked && !si.isSectionItemForAll()){
                return false;
            }
        }
        return true;
    }
    
    public void setItemSelected(String id) {
        Item item = mIdItemMap.get(id);
        setItemSelected(item);
    }

    /**
     * Sets every row, the "all" row included, and calls the hook for each row even if its state
     * does not change.
     */
    public void setSectionSelected(String section, boolean isSelected) {
        List<Item> sectionItems = mSectionItemsMap.get(section);
        for (Item item : sectionItems) {
            item.isChecked = isSelected;
            if (isSelected) {
                selectItem(item);
            } else {
                deSelectItem(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the position bound in getView. Accessory rows with a listener set are handed to it
     * instead of being toggled.
     */
    private class ItemOnClickListener implements View.OnClickListener {
        private int position;

        public ItemOnClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            Item item = getItem(position);
            if (item.showAccessory && mOnAccessibleItemClickListener != null) {
                mOnAccessibleItemClickListener.onItemClicked(v, item, position);
            } else {
                setItemSelected(getItem(position));
            }
        }
    }

    /**
     * Only attached while the row shows an accessory, so the check area toggles the row while a
     * tap elsewhere on the row goes to the accessory listener.
     */
    private class CheckButtonOnClickListener implements View.OnClickListener {
        private int position;

        public CheckButtonOnClickListener(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            // Goes through the id map rather than the row, so the item found is the one last
            // registered under that id.
            setItemSelected(getItem(position).getId());
        }
    }

    /**
     * Returning null hides the description line.
     */
    protected String getSelectedSubItemDesc(Item item) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // The holder caches the views once per inflated row and is reused through the view tag
        // when the row is recycled.
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtxActivity).inflate(R.layout.section_select_item, null);
            holder = new Holder();
            assert (convertView != null);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_icon_rect);
            holder.icon.setVisibility(View.VISIBLE);
            holder.cover = (ImageView) convertView.findViewById(R.id.item_icon_rect_cover);

            holder.title = (TextView) convertView.findViewById(R.id.item_name);
            holder.arrow = (ImageView) convertView.findViewById(R.id.item_arrows);
            holder.checkButton = (ImageView) convertView.findViewById(R.id.item_check_button);
            holder.desc = (TextView) convertView.findViewById(R.id.item_desc);
            holder.checkWrapper = (View) convertView.findViewById(R.id.item_check_button_wrapper);
            holder.sectionDivider = (View) convertView.findViewById(R.id.item_section_divider);
            if(itemHasDescription){
                holder.title.setWidth(ViewUtils.dipToPx(mCtxActivity, 108));
            }
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Item item = getItem(position);
        // A divider marks the first row of each section, found by comparing the row's section with
        // the previous row's.
        if (position == 0 || !getItem(position - 1).section.equals(item.section)) {
            holder.sectionDivider.setVisibility(View.VISIBLE);
        } else {
            holder.sectionDivider.setVisibility(View.GONE);
        }
        EmotionManager.dealContent(holder.title, item.getTitle());
        // A resource id of zero or less means the icon is loaded from its image reference, with
        // the default user icon as placeholder.
        if (item.getIconResource() <= 0) {
            ImageLoader.load(DownloadedImageManager.getInstance(),item.getIcon(),ImageProtocol.Shrink.THUMBNAIL,holder.icon,mCtxActivity,R.drawable.user_icon_default);
        } else {
            ImageLoader.setImageViewResource(holder.icon,item.getIconResource());
        }
        // The cover badge follows the user's role; roles not listed clear it.
        int userWho = item.getWho();
        if (userWho == User.WHO_MASTER) {
            holder.cover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
        } else if (userWho == User.WHO_ADMIN) {
            holder.cover.setBackgroundResource(R.drawable.icon_user_pict_cover_admin_l);
        } else if (userWho == User.WHO_NURSE_TEACHER) {
            holder.cover.setBackgroundResource(R.drawable.icon_user_pict_cover_nurse_l);
        } else if (userWho == User.WHO_DAD || userWho == User.WHO_MOM || userWho == User.WHO_KID) {
            holder.cover.setBackgroundResource(R.drawable.icon_user_pict_cover_parent_l);
        } else if (userWho == User.WHO_TEACHER) {
            holder.cover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
        } else {
            holder.cover.setBackgroundResource(0);
        }
        // A school or class organisation type replaces the role badge; other nonzero types keep
        // it.
        int orgType = item.getOrgType();
        if (orgType != 0) {
            if (orgType == User.ORG_TYPE_SCHOOL) {
                holder.cover.setBackgroundResource(R.drawable.icon_user_pict_cover_master_l);
            } else if (orgType == User.ORG_TYPE_CLASS) {
                holder.cover.setBackgroundResource(R.drawable.icon_user_pict_cover_teacher_l);
            }
        }

        if (item.isChecked) {
            holder.title.setTextColor(mCtxActivity.getResources().getColor(R.color.common_theme_color));
            holder.checkButton.setImageResource(R.drawable.checkbox_black_checked);
        } else {
            holder.title.setTextColor(mCtxActivity.getResources().getColor(R.color.black));
            holder.checkButton.setImageResource(R.drawable.checkbox_black_normal);
        }

        // Only accessory rows make the check area a separate click target; otherwise it is set
        // non-clickable and taps reach the row listener.
        if (item.showAccessory) {
            holder.arrow.setVisibility(View.VISIBLE);
            holder.checkWrapper.setClickable(true);
            holder.checkWrapper.setOnClickListener(new CheckButtonOnClickListener(position));
        } else {
            holder.arrow.setVisibility(View.GONE);
            holder.checkWrapper.setClickable(false);
        }

        // A new listener on every bind keeps recycled rows tied to their current position.
        convertView.setOnClickListener(new ItemOnClickListener(position));

        // Asks the subclass store rather than isChecked, so the description follows the real
        // selection.
        if (itemHasDescription && item.showAccessory && isItemSelected(item.getId())) {
            String desc = getSelectedSubItemDesc(item);
            if (desc == null) {
                holder.desc.setVisibility(View.GONE);
            } else {
                holder.desc.setVisibility(View.VISIBLE);
                holder.desc.setText(desc);
            }
        } else {
            holder.desc.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class Holder {
        ImageView icon;
        ImageView cover;
        TextView title;
        TextView desc;
        ImageView arrow;
        ImageView checkButton;
        View checkWrapper;
        View sectionDivider;

    }

    /**
     * Subclasses supply the row data; section, showAccessory and isChecked are public flags that
     * the adapter reads and writes.
     */
    public static abstract class Item {
        public String section;
        public boolean showAccessory;
        public boolean isChecked = false;

        public abstract String getIcon();

        public abstract int getIconResource();

        public abstract int getWho();

        public abstract int getOrgType();

        public abstract String getId();

        public abstract String getTitle();
        
        /**
         * A row is its section's "all" row exactly when its id equals the section name, for
         * example id "c1" in section "c1".
         */
        protected boolean isSectionItemForAll(){
            return section.equals(getId());
        }
    }

    /**
     * Receives clicks on accessory rows in place of the selection toggle.
     */
    public interface OnAccessibleItemClickListener {
        public void onItemClicked(View view, Item item, int position);
    }

}
