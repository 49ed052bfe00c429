/*
 * Shows medals in a three-column grid and, in select mode, lets the user give each medal a star
 * rating and collects those ratings. getView fills each cell. It shows a header on the first row
 * and a footer on the last, loads the icon through ImageLoader, and then either wires a rating bar
 * or a click that reports the medal id to MedalGridActivity. The ratings map is the shared state:
 * RatingBarChangeListener writes to it and toggles the activity's finish button, getView reads it
 * back into recycled cells, and getSelectMedalIdsAndRates turns it into strings. An overlay view
 * with RatingBarOnTouchListener takes every touch over the bar and turns the finger position into
 * whole stars.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.Medal;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.MedalGridActivity;
import com.torlaren.minhang.yuan.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedalGridAdapter extends BaseAdapter {

    /**
     * getView finds the header and footer rows by dividing positions by this value, so it has to
     * equal the number of columns the grid lays out.
     */
    private static final int COLUMN_COUNT = 3;

    private boolean isSelectMode;
    private boolean isMultiple;
    private boolean isUser;
    private MedalGridActivity mActivity;
    /**
     * The adapter's own copy of the medals; setItems replaces its contents rather than keeping the
     * caller's list.
     */
    private List<Medal> items = new ArrayList<Medal>();
    /**
     * Maps a medal id to its current nonzero rating; an id whose rating drops to zero is removed,
     * so the size is the number of rated medals.
     */
    private Map<String, Float> ratings = new HashMap<String, Float>();

    public MedalGridAdapter(MedalGridActivity activity, boolean mIsMultiple, boolean isSelectMode) {
        this.mActivity = activity;
        this.isSelectMode = isSelectMode;
        // Read once here; it switches icon loading in getView between profile-user icons and medal
        // icons.
        isUser = mActivity.isUsers();

        this.isMultiple = mIsMultiple;
    }

    /**
     * Only swaps the backing list and does not notify the grid; ratings already entered stay in
     * the map, even for ids no longer listed.
     */
    public void setItems(List<Medal> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Medal getItem(int position) {
        return items.get(position);
    }

    /**
     * Builds one entry per rated medal: the id, a dot, then the rating cut to an int, so id m7
     * rated 3.0 gives m7.3; the order follows the HashMap, not the grid.
     */
    public List<String> getSelectMedalIdsAndRates () {
        List<String> values = new ArrayList<String>();
        for (String keys : this.ratings.keySet()) {
            float value = this.ratings.get(keys);
            values.add(keys + "." + (int)value);
            LogUtils.d("MEDAL", keys + "." + (int)value);
        }
        return values;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When a view is recycled, this fresh holder is replaced by the one tagged on that view.
        Holder holder = new Holder();

        if (convertView == null) {
            convertView = LayoutInflater.from(HztApp.context).inflate(R.layout.medal_item, null);
            holder.header = convertView.findViewById(R.id.medal_item_header);
            holder.footer = convertView.findViewById(R.id.medal_item_footer);
            holder.icon = (ImageView) convertView.findViewById(R.id.medal_icon);
            holder.desc = (TextView) convertView.findViewById(R.id.medal_desc);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
            holder.ratingBarOverlay = convertView.findViewById(R.id.medal_item_rating_bar_overlay);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Medal item = items.get(position);

        // hide header or footer of gridview
        if (position / COLUMN_COUNT == 0) {
            holder.header.setVisibility(View.VISIBLE);
        } else {
            holder.header.setVisibility(View.GONE);
        }
        // With 7 items and 3 columns the last row is (7 - 1) / 3 = 2, so only position 6 gets a
        // footer, while positions 0 to 2 get the header.
        if (position / COLUMN_COUNT == (getCount() - 1) / COLUMN_COUNT) {
            holder.footer.setVisibility(View.VISIBLE);
        } else {
            holder.footer.setVisibility(View.GONE);
        }

        if (isUser) {
            ImageLoader.loadProfileUserIcon(holder.icon, mActivity, item.icon);
        } else {
            ImageLoader.loadMedalIcon(holder.icon, mActivity, item, !isSelectMode);
        }

        if (isSelectMode) {
            holder.ratingBar.setVisibility(View.VISIBLE);
            holder.desc.setText(item.name);
            // setRating fires any attached listener, and on a recycled cell the old one still
            // holds the previous medal's id, so it is removed before the rating is restored.
            holder.ratingBar.setOnRatingBarChangeListener(null);
            if (ratings.containsKey(item.id)) {
                holder.ratingBar.setRating(ratings.get(item.id));
            } else {
                holder.ratingBar.setRating(0);
            }

            // A listener bound to this medal's id is attached only after the rating is restored,
            // so restoring never writes to the map.
            holder.ratingBar.setOnRatingBarChangeListener(new RatingBarChangeListener(item.id, convertView));
            // The overlay takes the bar's touches; its listener calls setRating, which in turn
            // drives the change listener above.
            holder.ratingBarOverlay.setOnTouchListener(new RatingBarOnTouchListener(holder.ratingBar));
        } else {
            holder.ratingBar.setVisibility(View.GONE);
            // Outside select mode the label puts the medal count in brackets on a second line.
            holder.desc.setText(item.name + "\n(" + item.count + ")");

            convertView.setOnClickListener(new ItemOnClickListener(item.id));
        }

        return convertView;
    }

    /**
     * RateBar选中事件 Listener
     */
    private class RatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {

        private String medalId;
        private View view;

        public RatingBarChangeListener(String medalId, View view) {
            this.medalId = medalId;
            this.view = view;
        }

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // The tag is only checked for presence; the holder itself is not used.
            Holder holder = (Holder) view.getTag();
            if (null == holder) {
                return;
            }
            // Zero removes the medal so it no longer counts as rated; any other value, including
            // fractions, is stored as it is.
            if (rating == 0) {
                ratings.remove(medalId);
            } else {
                ratings.put(medalId, rating);
            }
            // The finish button is enabled while at least one medal has a nonzero rating.
            mActivity.setFinishButtonState(ratings.size() > 0);

        }
    }

    /**
     * GridView条目选中事件 Listener
     */
    private class ItemOnClickListener implements View.OnClickListener {

        private String medalId;

        public ItemOnClickListener(String medalId) {
            this.medalId = medalId;
        }

        @Override
        public void onClick(View v) {
            // In select mode a click opens the student chooser only for single choice; with
            // multiple choice it does nothing.
            if (isSelectMode) {
                if (!isMultiple) {
                    mActivity.showChooseStudents(medalId);
                }
            } else {
                mActivity.onItemClicked(medalId);
            }
        }
    }

    private class Holder {
        View header;
        View footer;
        ImageView icon;
        TextView desc;
        RatingBar ratingBar;
        View ratingBarOverlay;
    }

    /**
     * 自定义RateBar触摸事件 Listener
     */
    private class RatingBarOnTouchListener implements android.view.View.OnTouchListener {

        /**
         * Width and bounds are captured on ACTION_DOWN, so MOVE and UP rely on a DOWN having come
         * first in the same gesture.
         */
        private int barWidth = 0;
        private int maxStars = 0;
        private float touchStartX;
        /**
         * A touch that fills less than half a star from the left edge counts as zero stars.
         */
        private static final float MIN_AS_ZERO = 0.5f;
        /**
         * RatingBar的最左边边界
         */
        private int mRbLeft;
        /**
         * RatingBar的最右边边界
         */
        private int mRbRight;
        private RatingBar mRatingBar;

        /**
         * maxStars is read once from getMax() here and is not refreshed afterwards.
         */
        public RatingBarOnTouchListener(RatingBar rb) {
            this.mRatingBar = rb;
            this.maxStars = mRatingBar.getMax();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int act = event.getActionMasked();
            float touchX = event.getX();
            switch (act) {
                case MotionEvent.ACTION_DOWN:
                    this.mRbLeft = mRatingBar.getLeft();
                    this.mRbRight = mRatingBar.getRight();
                    this.barWidth = mRatingBar.getWidth();
                    this.touchStartX = touchX;
                    mRatingBar.setPressed(true);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging past the left bound clears the rating and dragging past the right
                    // bound fills it; only positions in between are mapped to a star.
                    if (touchX < mRbLeft) {
                        mRatingBar.setRating(0);
                    } else if (touchX > mRbRight) {
                        mRatingBar.setRating(maxStars);
                    } else {
                        setRatingBarRating(touchX);
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    if (touchX < mRbLeft) {
                        mRatingBar.setRating(0);
                    } else if (touchX > mRbRight) {
                        mRatingBar.setRating(maxStars);
                    } else {
                        setRatingBarRating(touchX);
                    }

                    mRatingBar.setPressed(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mRatingBar.setPressed(false);
                    break;
                default:
                    break;
            }
            // Every event is consumed, so the bar beneath never handles the touch itself.
            return true;
        }

        /**
         * Maps an x inside the bar to a whole star. With barWidth 250, maxStars 5 and left 0, x
         * 120 gives f 2.4 and rating 3, x 30 gives f 0.6 and rating 1, and x 20 gives f 0.4 and
         * rating 0.
         */
        private void setRatingBarRating(float touchX) {
            float distence = Math.abs(touchX - touchStartX);
            float rbTouchX = touchX - mRbLeft;
            float fillPercent = rbTouchX / barWidth;
            float f = fillPercent * maxStars;
            int intRating = (f < MIN_AS_ZERO) ? 0 : (int) f + 1;
            // An f at or above maxStars, for example x equal to barWidth, yields maxStars + 1 and
            // is clamped.
            if (intRating > maxStars) {
                intRating = maxStars;
            } else {
                if (intRating > 0) {
                    // a short touch on the current star clears it
                    float curStar = mRatingBar.getRating();
                    if (curStar == intRating) {
                        // One star width here uses integer division, 250 / 5 = 50, so a finger
                        // that has moved less than 50 px from where it went down, on the star
                        // already shown, lowers the rating by one.
                        if (distence < (barWidth / maxStars)) {
                            intRating = intRating - 1;
                        }
                    }

                }
            }
            mRatingBar.setRating(intRating);
        }
    }
}
