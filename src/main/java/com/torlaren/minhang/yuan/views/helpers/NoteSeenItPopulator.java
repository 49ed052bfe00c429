/*
 * Fills the row of visitor icons under a note. For each visitor id it looks up the user and
 * inflates an icon with an optional emotion badge. It places the icons in a RelativeLayout grid of
 * at most two rows and adds a counter tile when not every visitor fits. populateSeenItRow must run
 * before the private add methods, because it sets the inflater they use. The constructor's
 * activity supplies the display width and starts the visitor list.
 */
package com.torlaren.minhang.yuan.views.helpers;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;
import com.torlaren.minhang.yuan.ui.activity.VisitorActivity;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.IconClickListener;
import com.torlaren.minhang.yuan.views.IconLongClickListener;

import java.util.List;
import java.util.Map;

public class NoteSeenItPopulator {
    private BaseActivity    context;

    private LayoutInflater  mInflater;
    private String mNoteId;
    private Boolean isSecretary = false;
    private int mVisitorCountMore = 0;
    
    public NoteSeenItPopulator(BaseActivity context, Boolean isSecretary, String noteId) {
        this.context = context;
        this.isSecretary = isSecretary;
        this.mNoteId = noteId;
    }

    private void addSeenItImage(final BaseActivity activity, RelativeLayout paramFrameLayout, User user, Integer emoType, int iconNum, int pictureNumInARow) {
        View localView = mInflater.inflate(R.layout.notelink_seenit_row_photo, null);
        ImageView userIconImageView = (ImageView) localView.findViewById(R.id.seenit_row_photo);
        userIconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.loadUserIcon(userIconImageView, activity, user);
        // The override supplies the default action: it opens the user's timeline with the
        // activity's current title and title picture.
        userIconImageView.setOnClickListener(new IconClickListener(activity, user.id, isSecretary.booleanValue()) {        
            @Override
            public void onClickDefault(View v, String id) {  
                Intent intent = new Intent(activity, UserTimelineActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.String", id);
                activity.startActivityWithTitle(intent, activity.curTitle,activity.curTitlePicId);
            }
        });
        userIconImageView.setOnLongClickListener(new IconLongClickListener(user.icon, activity));
        if (emoType != null) {
            setEmotion(localView, emoType);
        }

        // The view is inflated without a parent, so its layout params exist only once it is added
        // here. setSeenItLayoutParams must follow addView because it casts them to
        // RelativeLayout.LayoutParams.
        paramFrameLayout.addView(localView);
        setSeenItLayoutParams(localView, iconNum, pictureNumInARow);
    }
    private void setEmotion(View localView, int paramInt) {
        ImageView emoTypeImageView = (ImageView) localView.findViewById(R.id.seenit_emotion);
        int resId = EmotionResIdHelper.getSmallEmotionIcon(paramInt);
        emoTypeImageView.setImageResource(resId);
    }
    
    private void addSeenItMoreImage(BaseActivity activity, RelativeLayout paramFrameLayout, int iconNum, int pictureNumInARow) {
        View localView = mInflater.inflate(R.layout.note_visitor_more, null);
        ImageView userIconImageView = (ImageView) localView.findViewById(R.id.seenit_row_photo);
        userIconImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        userIconImageView.setImageResource(R.drawable.visitor_more);
        localView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVisitorActivity();
            }
        });
        TextView moreTextView = (TextView) localView.findViewById(R.id.seenit_more);
        // With 137 hidden visitors the label shows 99+, and with 12 it shows 12.
        if (mVisitorCountMore > 99) {
            moreTextView.setText("99+");
        } else {
            moreTextView.setText(String.valueOf(mVisitorCountMore));
        }
        paramFrameLayout.addView(localView);
        setSeenItLayoutParams(localView, iconNum, pictureNumInARow);
    }
    
    // Icons are laid out in rows of j; view ids are icon index + 1
    private void setSeenItLayoutParams(View localView, int i, int j) {
        localView.setId(1 + i);
        RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) localView.getLayoutParams();
        // The first icon of each row goes below the first icon of the previous row, and any other
        // icon sits right of its predecessor. With j = 5, icon 5 gets id 6 and goes below id 1,
        // while icon 3 gets id 4 and goes right of id 3.
        if (i % j == 0) {
            if (i == 0) {
                localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                localLayoutParams.addRule(RelativeLayout.BELOW, i + 1 - j);
                localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
        } 
        else {
            localLayoutParams.addRule(RelativeLayout.ALIGN_TOP, i);
            localLayoutParams.addRule(RelativeLayout.RIGHT_OF, i);
        }
        localView.setLayoutParams(localLayoutParams);
    }
    
    public void populateSeenItRow(BaseActivity paramBaseActivity, ViewGroup paramViewGroup, List<String> visits, Map<String,Integer> userHasSeen, int visitorCount) {
        mInflater = paramBaseActivity.getLayoutInflater();
        View localView = paramViewGroup.findViewById(R.id.permalink_seenit_emotion_button);
        RelativeLayout localRelativeLayout = (RelativeLayout)paramViewGroup.findViewById(R.id.permalink_seenit_icons);
        RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)localView.getLayoutParams();
        // Space used by the container padding and by the emotion button's margins and width. If
        // the display is 1080 px, sum is 200 px and 40dp is 120 px, then 880 / 120 = 7 icons fit
        // per row.
        int sum = localRelativeLayout.getPaddingLeft() + localRelativeLayout.getPaddingRight() + localLayoutParams.leftMargin + localLayoutParams.rightMargin + localLayoutParams.width;
        int seenitWidth = ViewUtils.getDisplayWidth(context) - sum;
        int maxIconNumInRow = seenitWidth / ViewUtils.dipToPx(context, 40.0F);
        // Icons from an earlier fill are removed first, since view ids restart at 1 each time.
        localRelativeLayout.removeAllViews();
        int iconNum = 0;
        int maxIconNum = 0;
        
        // At most two rows; the last slot is left for the "more" icon
        if (visits.size() > maxIconNumInRow * 2) {
            // With 7 per row and 20 visits, 13 users are shown and the fourteenth slot holds the
            // counter.
            maxIconNum = maxIconNumInRow * 2 - 1;
        } else {
            maxIconNum = visits.size();
        }
        
        for (int i = 0; i < maxIconNum; i++) {
            String usrId = visits.get(i);
            User user = UserDao.getUserByID(usrId);
            // Unknown users are skipped without advancing iconNum, so the placed icons keep
            // contiguous ids with no gap, but they still count toward maxIconNum.
            if (user == null) {
                continue;
            }
            Integer emoType = null;
            if (userHasSeen != null && !userHasSeen.isEmpty()) {
                emoType = userHasSeen.get(user.id);
            }
            addSeenItImage(paramBaseActivity, localRelativeLayout, user, emoType, iconNum, maxIconNumInRow);
            iconNum += 1;
        }
        
        // The counter is built from visitorCount rather than the list size: with visitorCount 150
        // and maxIconNum 13, it gets 137.
        if (visits.size() > maxIconNum) {
            mVisitorCountMore = visitorCount - maxIconNum;
            addSeenItMoreImage(paramBaseActivity, localRelativeLayout, iconNum, maxIconNumInRow);
        }

    }

    public void clearSeenItRow(ViewGroup paramViewGroup) {
        RelativeLayout localRelativeLayout = (RelativeLayout)paramViewGroup.findViewById(R.id.permalink_seenit_icons);
        localRelativeLayout.removeAllViews();
    }
    
    private void startVisitorActivity() {
        Intent intent = new Intent(context, VisitorActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.String", mNoteId);
        context.startActivityWithTitle(intent, context.curTitle, context.curTitlePicId);
    }
    
}
