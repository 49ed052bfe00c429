/*
 * Shows a popup for a note that lists who viewed it or left an emotion on it. The avatars appear
 * as pages of grids in a ViewPager, with a row of page dots, plus comment and delete buttons and a
 * padlock for secret or draft notes. show() is the entry point: it stores the icon map and
 * combined id, copies visitors and emotions from the note in paramsInitial, and rebuilds grids and
 * dots in reset. It then sizes and toggles the buttons and hands off to the parent picker to
 * display. Tapping an avatar opens a profile, timeline, chat or the full visitor list,
 * long-pressing opens the avatar photo, and every handler hides the picker.
 */
package com.torlaren.minhang.yuan.views.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Account;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.ChatEntryActivity;
import com.torlaren.minhang.yuan.ui.activity.NoteDetailsActivity;
import com.torlaren.minhang.yuan.ui.activity.PhotoViewActivity;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;
import com.torlaren.minhang.yuan.ui.activity.VisitorActivity;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.CircularImage;
import com.torlaren.minhang.yuan.views.animation.InOutAnimation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds the visitor grid to the emotion picker; choosing an emotion does nothing here, since
 * onEmotionClick is empty.
 */
public class EmotionPickerDeluxe extends EmotionPicker {

    /**
     * Number shown on the placeholder cell: visitCount minus 35. With 50 visits it is 15, which
     * covers the 36th visitor, whose slot the placeholder takes, and everyone after.
     */
    private int mVisitorCount;
    private String noteId;
    private String noteCombineId;
    /**
     * Copy of the note's visitors, replaced on every show; its size decides how many pages and
     * dots are built.
     */
    private List<Note.Visit> visits;
    private final List<GridView> mGridViews = new ArrayList<GridView>();
    /**
     * Maps a user id to the emotion that user left on the current note; a later emotion from the
     * same user overwrites an earlier one. Grid cells read it to draw the small emotion badge.
     */
    private final Map<String, Integer> visitEmotions = new HashMap<String, Integer>();
    /**
     * Looked up once when the picker is constructed, not again on each show.
     */
    private final Account account = AccountDao.getCurrent();
    private Note notes;
    /**
     * User id to avatar URL, supplied by the caller of show; grid cells and the long-press photo
     * viewer look icons up here.
     */
    private HashMap<String, String> visitUserIconMap;
    /**
     * Page capacities: 12 avatars per page and at most three pages, so 36 cells in all.
     */
    private final int USER_MAX_COUNT_PER_SCREEN = 12;
    private final int USER_MAX_COUNT_TWO_SCREEN = 24;
    private final int USER_MAX_COUNT_THREE_SCREEN = 36;
    /**
     * Id of the synthetic last cell that stands for the remaining visitors; the click and
     * long-click handlers test for it.
     */
    private final String USER_INSERT_TEMP_STR = "userInsertTemp";
    /**
     * When true and a current profile exists, avatar taps go to the profile or timeline screens
     * instead of the default routing.
     */
    private Boolean mIsSecretary = false;

    /**
     * Views found inside the parent's wrapper once, at construction.
     */
    private final TextView seenItText;
    private final View commentButton;
    private final View deleteButton;
    private final View padlock;
    private final ViewPager mViewPagers;
    private final LinearLayout pageFlag;
	/**
	 * Receives the delete request from the confirmation dialog.
	 */
	private final BaseActivity.CallBack callBack;

    /**
     * Id given to the latest show call; null until show has run.
     */
    protected String getNoteCombineId() {
        return noteCombineId;
    }

    /**
     * Pages over grids that are built in advance. Each page key is the GridView itself, which is
     * why isViewFromObject is a plain identity test.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        private final List<GridView> mViews = new ArrayList<GridView>();

        /**
         * Copies the given grids into its own list, so a later clear of the caller's list leaves
         * the pages intact, then tells the pager to refresh.
         */
        public void loadViews(List<GridView> views) {
            mViews.clear();
            mViews.addAll(views);
            this.notifyDataSetChanged();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object handed back is the grid returned by instantiateItem, so casting it to a
            // View removes exactly that page.
            LogUtils.e("EmotionPickerDeluxe", "delete container position:" + position);
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same grid instance is both added to the container and returned as the key.
            container.addView(mViews.get(position), 0);
            return mViews.get(position);
        }

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }


    /**
     * The parent constructor inflates the wrapper, so the views can only be looked up after super
     * runs. The page listener keeps the highlighted dot in step with swipes.
     */
    public EmotionPickerDeluxe(BaseActivity baseActivity, BaseActivity.CallBack callback, Boolean isSecretary) {
        super(baseActivity, R.drawable.em_picker_deluxe);
        seenItText = (TextView) emotionButtonsWrapper.findViewById(R.id.emotion_seenit_text);
        commentButton = emotionButtonsWrapper.findViewById(R.id.emotion_comment_button);
        deleteButton = emotionButtonsWrapper.findViewById(R.id.emotion_delete_button);
        padlock = emotionButtonsWrapper.findViewById(R.id.emotion_padlock);
        mViewPagers = (ViewPager) emotionButtonsWrapper.findViewById(R.id.viewPager);
        pageFlag = (LinearLayout) emotionButtonsWrapper.findViewById(R.id.page_flag);
        this.callBack = callback;
        this.mIsSecretary = isSecretary;

        mViewPagers.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                setPageFlagHint(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Loads the state for one note; it must run before reset, which reads visits, notes and
     * visitEmotions.
     */
    private void paramsInitial(Note note) {
        noteId = note.id;
        notes = note;
        mVisitorCount = note.visitCount - USER_MAX_COUNT_THREE_SCREEN + 1;// 头像是36+，虚构一个用户insert进父类ListUser相
        // Clearing only empties the previous copy; the note's own visitors list is not affected,
        // because visits is always a fresh copy made below.
        if (visits != null) {
            visits.clear();
        }
        visitEmotions.clear();

        visits = new ArrayList<Note.Visit>(notes.visitors);

        // Emotions are optional: a null or empty list leaves the map empty and no badges show.
        if (notes.emotions != null && notes.emotions.size() > 0) {
            for (Note.Emotion emotion : notes.emotions) {
                visitEmotions.put(emotion.userId, emotion.emotion);
            }
        }
    }

    @Override
    public void onEmotionClick(int chosenEmotion) {
        // Do nothing
    }

    // 设置viewpager 提示状态
    private void setPageFlagHint(int focus) {
        // Paints every dot in the default colour and then the focused one white. An out-of-range
        // focus, such as 0 when no dots exist, leaves them all in the default colour.
        int childCount = pageFlag.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ImageView iv = (ImageView) pageFlag.getChildAt(i);
            if (iv != null) {
                iv.setImageResource(R.color.page_default);
            }
        }
        if (focus >= 0 && focus < childCount) {
            ImageView iv = (ImageView) pageFlag.getChildAt(focus);
            if (iv != null) {
                iv.setImageResource(R.color.white);

            }
        }
    }

    /**
     * Adds one 8dp round dot with a 10dp left gap; setPageFlagHint gives it its colour later.
     */
    private void addPageFlagView() {
        CircularImage iv = new CircularImage(activity);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewUtils.dipToPx(activity, 8),
                ViewUtils.dipToPx(activity, 8));
        param.leftMargin = ViewUtils.dipToPx(activity, 10);
        iv.setLayoutParams(param);
        pageFlag.addView(iv);
    }

    /**
     * Dots follow the same page rule as the grids. 12 or fewer visitors hides the row and adds no
     * dots, 13 to 24 adds two, and more than 24 adds three. With 20 visitors, two dots are added
     * and the first is lit.
     */
    private void initPageFlagView() {
        int visitCount = visits.size();
        pageFlag.removeAllViews();
        int page = 0;

        if (visitCount <= USER_MAX_COUNT_PER_SCREEN) {
            pageFlag.setVisibility(View.GONE);
        } else {
            pageFlag.setVisibility(View.VISIBLE);
            if (visitCount > USER_MAX_COUNT_TWO_SCREEN) {
                page = 3;
            } else {
                page = 2;
            }
        }
        for (int i = 0; i < page; i++) {
            addPageFlagView();
        }
        setPageFlagHint(0);
    }

    /**
     * Builds the pages from an ordered id list: users with an emotion come first, in emotion
     * order, then visitors who left none. A new adapter is set on every call, so pages from an
     * earlier note are replaced.
     */
    private void initialGridView() {

        // The page count depends on the number of visitors, but the pages are filled from the
        // merged list, which can also hold users who reacted without being in the visitor list.
        final int userCount = visits.size();

        final ViewPagerAdapter mPageAdapter = new ViewPagerAdapter();
        mViewPagers.setAdapter(mPageAdapter);

        List<String> users = new ArrayList<String>();

        if (notes.emotions != null && notes.emotions.size() > 0) {
            for (Note.Emotion em : notes.emotions) {
                users.add(em.userId);
            }
        }

        // The contains check keeps a visitor who also left an emotion from appearing twice.
        if (users.size() > 0) {
            for (Note.Visit visit : visits) {
                if (!users.contains(visit.visitorId)) {
                    users.add(visit.visitorId);
                }
            }
        } else {
            for (Note.Visit visit : visits) {
                users.add(visit.visitorId);
            }
        }

        // addOnePage appends to mGridViews, so it is cleared first to keep out grids from a
        // previous show.
        mGridViews.clear();
        if (userCount <= USER_MAX_COUNT_PER_SCREEN) {
            addOnePage(users);
            mPageAdapter.loadViews(mGridViews);
        } else if (userCount > USER_MAX_COUNT_TWO_SCREEN) {
            List<String> userPage1 = new ArrayList<String>();
            List<String> userPage2 = new ArrayList<String>();
            List<String> userPage3 = new ArrayList<String>();
            for (int i = 0; i < users.size(); i++) {
                if (i < USER_MAX_COUNT_PER_SCREEN) {
                    userPage1.add(users.get(i));
                } else if (i < USER_MAX_COUNT_TWO_SCREEN) {
                    userPage2.add(users.get(i));
                } else if (i < USER_MAX_COUNT_THREE_SCREEN) {
                    if (i == USER_MAX_COUNT_THREE_SCREEN - 1)// 头像是12*3+，虚构一个用户insert进父类ListUser相应位置
                    {
                        userPage3.add(USER_INSERT_TEMP_STR);
                    } else {
                        userPage3.add(users.get(i));
                    }

                } else {
                    break;
                }
            }
            addOnePage(userPage1);
            addOnePage(userPage2);
            addOnePage(userPage3);
            mPageAdapter.loadViews(mGridViews);
        } else {
            List<String> userPage1 = new ArrayList<String>();
            List<String> userPage2 = new ArrayList<String>();
            for (int i = 0; i < users.size(); i++) {
                if (i < USER_MAX_COUNT_PER_SCREEN) {
                    userPage1.add(users.get(i));
                } else {
                    userPage2.add(users.get(i));
                }
            }

            addOnePage(userPage1);
            addOnePage(userPage2);
            mPageAdapter.loadViews(mGridViews);
        }
    }

    /**
     * Wraps one page of ids in a grid that fills the pager and appends it to mGridViews; the cell
     * adapter keeps the passed list itself rather than a copy.
     */
    private void addOnePage(List<String> userIds) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        GridView gv = new GridView(activity);
        SeenItUserGridAdapter adapter = new SeenItUserGridAdapter();
        adapter.loadSeenItUsers(userIds);
        gv.setAdapter(adapter);
        gv.setLayoutParams(lp);
        gv.setGravity(Gravity.CENTER);
        // Six columns means a full page of 12 avatars fills two rows.
        final int USER_MAX_COUNT_PER_RAW = 6;
        gv.setNumColumns(USER_MAX_COUNT_PER_RAW);
        gv.setHorizontalSpacing(1);
        gv.setVerticalSpacing(1);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridViews.add(gv);
    }

    /**
     * Rebuilds grids and dots, then the header text. Secret notes show the private text; otherwise
     * the singular or plural visit string is formatted with visitCount, and the text is empty when
     * there are no visits.
     */
    private void reset() {
        initialGridView();
        initPageFlagView();

        if (notes != null && notes.isSecret) {
            String seen = activity.getString(R.string.emotion_picker_deluxe_show_private);
            seenItText.setText(seen);
        } else if (notes != null && notes.visitCount > 0) {
            String seen = activity
                    .getString(notes.visitCount > 1 ? R.string.emotion_picker_deluxe_visits
                            : R.string.emotion_picker_deluxe_visit);
            seenItText.setText(String.format(seen, notes.visitCount));
        } else {
            seenItText.setText("");
        }
    }

    /**
     * Cell adapter for one page of ids; each cell reads the outer picker's icon map and emotion
     * map.
     */
    private class SeenItUserGridAdapter extends BaseAdapter {

        private final LayoutInflater layoutInflater = LayoutInflater.from(activity);
        private List<String> userList; // 一个screen显示的userList

        public SeenItUserGridAdapter() {
            super();
        }

        /**
         * Clears the list it held before, then keeps a reference to the new list.
         */
        public void loadSeenItUsers(List<String> userList) {
            if (this.userList != null)
                this.userList.clear();
            this.userList = userList;
        }

        @Override
        public int getCount() {
            return userList != null ? userList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return userList != null ? userList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {

            // Items are string ids with no numeric key, so every item reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled through a ViewHolder tag. Both branches below reset the count
            // text and the badge, because a recycled cell may have shown the other kind of
            // content.
            ViewHolder holder;
            Boolean defaultColor = false;
            if (convertView == null) {
                convertView = layoutInflater
                        .inflate(R.layout.emotion_deluxe_gridview_item, parent, false);
                assert (convertView != null);
                holder = new ViewHolder();
                holder.userIcon = (ImageView) convertView.findViewById(R.id.item_image);
                holder.userEmotion = (ImageView) convertView.findViewById(R.id.emotion_ItemImage);
                holder.tv_moreCount = (TextView) convertView.findViewById(R.id.tv_visitor_more);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (userList != null) {
                String userId = userList.get(position);
                User user = UserDao.getUserByID(userId);
                String userIcon = null;
                // The placeholder gets no icon URL. Any other id with no entry in the icon map
                // gets the default avatar further down.
                if (userId.equals(USER_INSERT_TEMP_STR)) {
                    defaultColor = true;
                } else {
                    userIcon = visitUserIconMap.get(userId);
                }
                if (defaultColor) {
                    holder.userIcon.setImageResource(R.drawable.visitor_more);
                    holder.userIcon.setOnClickListener(new EmotionImageOnClick(userId));
                    holder.userEmotion.setVisibility(View.GONE);
                    holder.tv_moreCount.setVisibility(View.VISIBLE);
                    // Counts above 99 are capped at the text 99+.
                    if (mVisitorCount > 99)
                        holder.tv_moreCount.setText("99+");
                    else
                        holder.tv_moreCount.setText(String.valueOf(mVisitorCount));

                } else {
                    holder.userIcon.setVisibility(View.VISIBLE);
                    holder.tv_moreCount.setVisibility(View.GONE);
                    if (userIcon != null) {
                        ImageLoader.loadIconForEmotionPicker(holder.userIcon, activity, userIcon,
                                user.gender);
                    } else {
                        holder.userIcon.setImageResource(R.drawable.user_icon_default);
                    }

                    holder.userIcon.setOnClickListener(new EmotionImageOnClick(userId));
                    holder.userIcon.setOnLongClickListener(new UserImageViewOnLongClick(userId));
                    // The badge shows the user's stored emotion; users who only visited show none.
                    if (visitEmotions.get(userId) != null) {
                        holder.userEmotion.setVisibility(View.VISIBLE);
                        holder.userEmotion.setImageResource(EmotionResIdHelper
                                .getExtraSmallEmotionIcon(visitEmotions.get(userId)));
                    } else {
                        holder.userEmotion.setVisibility(View.GONE);
                    }
                }
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView userIcon;
            TextView tv_moreCount;
            ImageView userEmotion;
        }
    }

    /**
     * Long-press handler bound to the id of one cell.
     */
    private class UserImageViewOnLongClick implements View.OnLongClickListener {

        private final String mUserId;

        public UserImageViewOnLongClick(String userId) {
            mUserId = userId;
        }

        @Override
        public boolean onLongClick(View v) {

            String userId = mUserId;
            if (userId != null && !userId.equals(USER_INSERT_TEMP_STR)) {

                String userIconUrl = visitUserIconMap.get(userId);

                Intent intent = new Intent(activity, PhotoViewActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.String", userIconUrl);
                intent.putExtra("com.torlaren.minhang.yuan.Type", 1);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.anim_photoview_zoom_enter,
                        R.anim.anim_splash_fade_out);
            }
            hide();

            return true;
        }
    }

    /**
     * Tap handler bound to the id of one cell.
     */
    private class EmotionImageOnClick implements View.OnClickListener {

        private final String mUserId;

        public EmotionImageOnClick(String userId) {
            mUserId = userId;
        }

        @Override
        public void onClick(View v) {
            String userId = mUserId;
           // In secretary mode with a current profile, your own cell opens your timeline and every
           // other cell but the placeholder opens that profile. Without a profile, the normal handling below applies.
           if (mIsSecretary && !USER_INSERT_TEMP_STR.equals(userId))
           {
                Profile profile = ProfileDao.getCurrent();
                if (profile != null)
                {
                    String id =profile.id;
                    if(userId.equals(id))
                    {
                        startUserTimelineActivity(userId);
                    }
                    else
                    {
                        startUserProfileActivity(userId);
                    }
                    hide();
                    return;
                }
            }
            // Default routing: the secretary account opens a one-to-one chat, the placeholder
            // opens the full visitor list, and any other non-empty id opens its profile. A null or
            // empty id only hides the picker.
            if (userId != null && userId.length() > 0 && userId.equals(AccountDao.secretaryId)) {

                startChatEntryActivity(userId);
            } else if (userId != null && userId.length() > 0) {
                if (!userId.equals(USER_INSERT_TEMP_STR)) {

                    startUserProfileActivity(userId);
                    hide();
                    return;
                } else {

                    startVisitorActivity();

                }
            }
            hide();
        }

    }

    /**
     * Each launcher passes the screen's current title and title image on to the next screen; the
     * target id goes in the shared String extra.
     */
    private void startUserProfileActivity(String userId) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.String", userId);
        activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
    }

    private void startUserTimelineActivity(String userId) {
        Intent intent = new Intent(activity, UserTimelineActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.String", userId);
        activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
    }

    /**
     * Opens the chat screen for a single conversation with talking enabled and deletion off,
     * addressed to the given id.
     */
    private void startChatEntryActivity(String userId) {

        final String nid = userId;
        final Intent intent = new Intent(activity, ChatEntryActivity.class);

        intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_flag", true);
        intent.putExtra("com.torlaren.minhang.chat_entry_activity.del_flag", false);
        intent.putExtra("com.torlaren.minhang.chat_entry_activity.talk_flag", true);
        intent.putExtra("com.torlaren.minhang.chat_entry_activity.single_user_id", nid);

        activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
    }

    /**
     * The visitor list is keyed by the note id, not by a user id.
     */
    private void startVisitorActivity() {
        Intent intent = new Intent(activity, VisitorActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.String", noteId);
        activity.startActivityWithTitle(intent, activity.curTitle, activity.curTitlePicId);
    }

    @Override
    public Animation getAnimationIn() {
        // The enter animation is built with a transition duration of 0 and the exit animation with
        // 300, both passed to InOutAnimation.
        return new FeedEmotionButtonsAnimation(InOutAnimation.Direction.IN, 0);
    }

    @Override
    public Animation getAnimationOut() {
        return new FeedEmotionButtonsAnimation(InOutAnimation.Direction.OUT, 300);
    }

    @Override
    public int[] getPickerCoordinates(View iconView) {
        // Starts from the icon's on-screen location and moves left by 206dp. It then moves up by
        // 26dp and down by half the icon's height, so the vertical offset is measured from the
        // icon's middle. For an icon 40px tall, y changes by dipToPx(-26) plus 20.
        int[] pickerLeftTopCoordinates = ViewUtils.getViewLocation(iconView, activity);

        ViewGroup.MarginLayoutParams emotionIconParams = (ViewGroup.MarginLayoutParams) iconView
                .getLayoutParams();
        assert (emotionIconParams != null);

        pickerLeftTopCoordinates[0] += ViewUtils.dipToPx(activity.getApplicationContext(), -206);

        pickerLeftTopCoordinates[1] += ViewUtils.dipToPx(activity.getApplicationContext(), -26)
                + emotionIconParams.height / 2;

        return pickerLeftTopCoordinates;
    }

    @Override
    public void onHide() {
        // Do nothing
    }

    /**
     * The in animation fades the picker to opaque while it slides up from 30 pixels below; the out
     * animation reverses both.
     */
    public static class FeedEmotionButtonsAnimation extends InOutAnimation {

        public FeedEmotionButtonsAnimation(Direction direction, long transitionDuration) {
            super(direction, transitionDuration);
        }

        @Override
        protected void addInAnimation() {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            addAnimation(alphaAnimation);

            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 30, 0);
            addAnimation(translateAnimation);
        }

        @Override
        protected void addOutAnimation() {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            addAnimation(alphaAnimation);

            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 30);
            addAnimation(translateAnimation);
        }
    }


    /**
     * Sets the delete button's listener again on each show where deletion is allowed. The picker
     * hides before the dialog appears. On confirm, the callback receives the action name and the
     * combined id as it stands at that moment; the negative button only closes the dialog.
     */
    private void initDeleteButton() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hide();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.emotion_delete_title);
                builder.setMessage(R.string.emotion_delete_message);

                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.execute(new Object[]{"delete", noteCombineId});
                    }
                };

                DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };

                builder.setPositiveButton(R.string.emotion_delete_yes, yesListener);
                builder.setNegativeButton(R.string.emotion_delete_no, noListener);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Order matters: state is loaded and grids rebuilt before the buttons are sized, and
     * super.show runs last so the popup opens with its final layout.
     */
    public void show(View v, Note note, String noteCombineId,
                     HashMap<String, String> userIconMap, int xOffset) {
        this.visitUserIconMap = userIconMap;

        this.noteCombineId = noteCombineId;

        paramsInitial(note);

        reset();

        ViewGroup.LayoutParams params = emotionButtonsWrapper.getLayoutParams();
        assert (params != null);

        ViewGroup.MarginLayoutParams deleteParams = (ViewGroup.MarginLayoutParams) deleteButton
                .getLayoutParams();
        assert (deleteParams != null);

        // The popup is taller when the comment button will show, for drafts or notes that accept
        // comments: 190dp with the delete button at 140dp. Otherwise it is 160dp with the delete
        // button at 127dp.
        if (notes.isDraft() || note.isCommentEnabled) {
            params.height = ViewUtils.dipToPx(activity, 190);
            deleteParams.topMargin = ViewUtils.dipToPx(activity, 140);

        } else {
            params.height = ViewUtils.dipToPx(activity, 160);
            deleteParams.topMargin = ViewUtils.dipToPx(activity, 127);
        }

        emotionButtonsWrapper.setLayoutParams(params);
        deleteButton.setLayoutParams(deleteParams);

        ViewGroup.LayoutParams commentParams = commentButton.getLayoutParams();
        assert (commentParams != null);

        final String userId = account.userid;
        String senderId = notes.senderId;
        final Profile mCurrentProfile = ProfileDao.getCurrent();

        User sender = UserDao.getUserByID(senderId);

        int commentParamsWidth;

        if (notes.isSecret || notes.isDraft()) {
            padlock.setVisibility(View.VISIBLE);
        } else {
            padlock.setVisibility(View.GONE);
        }

        // Delete appears only when the note is not being published and the current profile may
        // delete it; in that case the comment button narrows from 202dp to 175dp.
        if (!notes.isPublishing() && mCurrentProfile != null && mCurrentProfile.canDeleteNote(notes)) {
            initDeleteButton();
            deleteButton.setVisibility(View.VISIBLE);
            commentParamsWidth = ViewUtils.dipToPx(activity.getApplicationContext(), 175);
        } else {
            deleteButton.setVisibility(View.GONE);
            commentParamsWidth = ViewUtils.dipToPx(activity.getApplicationContext(), 202);
        }

        View commentButton = this.commentButton;

        // INVISIBLE rather than GONE keeps the button's space in the layout. Otherwise a tap opens
        // the note details scrolled down and expects a result under REQUEST_NOTE_DETAILS.
        if (!notes.isDraft() && !note.isCommentEnabled) {
            commentButton.setVisibility(View.INVISIBLE);
        } else {
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();

                    Intent intent = new Intent(activity, NoteDetailsActivity.class);
                    intent.putExtra("com.torlaren.minhang.yuan.noteid", noteId);
                    intent.putExtra("com.torlaren.minhang.yuan.flag", false);
                    intent.putExtra("com.torlaren.minhang.yuan.scroll_down", true);
                    activity.startActivityForResultWithTitle(intent,
                            BaseActivity.REQUEST_NOTE_DETAILS, activity.curTitle,
                            activity.curTitlePicId);
                }
            });

            commentParams.width = commentParamsWidth;
            commentButton.setLayoutParams(commentParams);
            commentButton.setVisibility(View.VISIBLE);
        }

        // Hands the anchor view and horizontal offset to the parent picker to display.
        super.show(v, xOffset);
    }
}
