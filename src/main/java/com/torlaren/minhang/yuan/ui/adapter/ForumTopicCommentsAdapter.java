/*
 * Backs a forum topic's comment list, turning each TopicComment into a row that shows either a
 * comment or a "load more" placeholder. A comment whose userId is null stands for the placeholder:
 * getRefreshMorePos finds its index, addCommentsAtPos inserts fetched comments there, and getView
 * switches that row between a progress bar and a prompt according to the activity's isLoadingMore.
 * Author and reply-target names become clickable spans that open a timeline or profile screen. Row
 * clicks go through OnCommentItemClickListener, which records selectedPosition before handing the
 * index to the activity. None of the mutators call notifyDataSetChanged, so the list view is
 * refreshed by the caller.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.content.Intent;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.TopicComment;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.ForumTopicCommentsActivity;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class ForumTopicCommentsAdapter extends BaseAdapter {
    /**
     * Backing list for all rows; entries with a null userId are load-more placeholders, not real
     * comments.
     */
    private List<TopicComment> mComments = new ArrayList<>();
    private ForumTopicCommentsActivity mActivity;
    /**
     * Index of the last comment row clicked, written by OnCommentItemClickListener and not read
     * anywhere in this adapter.
     */
    private int selectedPosition;

    public ForumTopicCommentsAdapter(ForumTopicCommentsActivity activity) {
        this.mActivity = activity;
    }

    /**
     * 加载comment 数据
     */
    public void loadComments(List<TopicComment> comments) {
        // A null argument leaves the current rows untouched; otherwise the old rows are replaced,
        // not merged, and the same list object is kept.
        if (comments != null) {
            if (mComments != null) {
                mComments.clear();
            } else {
                mComments = new ArrayList<>();
            }
            mComments.addAll(comments);
        }
    }
    /**
     * 添加更多评论
     */
    public void addCommentsAtPos(List<TopicComment> comments, int pos) {
        // Inserts the batch before index pos, pushing the row at pos (normally the placeholder
        // from getRefreshMorePos) down; e.g. rows [a, b, placeholder] with pos 2 and new comments
        // c, d become [a, b, c, d, placeholder]. A pos outside 0..size makes List.addAll throw
        // IndexOutOfBoundsException.
        if (comments != null && mComments != null) {
            mComments.addAll(pos, comments);
        }
    }
    
    /**
     * 获取加载更多的位置
     */
    public int getRefreshMorePos() {
        // Returns the index of the first row with a null userId. With no placeholder, or a null
        // list, it returns 0, which looks the same as a placeholder at index 0, so a caller
        // inserting there puts the batch at the top.
        if (mComments !=null ) {
            for(int i=0; i < mComments.size(); i++) {
                if (mComments.get(i).userId == null) {
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }
    
    
    @Override
    public int getCount() {
        return mComments != null ? mComments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end yield null instead of throwing.
        return mComments != null && mComments.size() > position ? mComments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
    
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder;
        // Child views are looked up once per inflated row and cached in a Holder on its tag;
        // recycled rows read them back from the tag.
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.forum_topic_comments_list_item, parent, false);
            holder = new Holder();
            holder.commentLayout = (RelativeLayout) view.findViewById(R.id.forum_comments_list);
            holder.userName = (TextView) view.findViewById(R.id.forum_comments_user_name);
            holder.createAt = (TextView) view.findViewById(R.id.forum_comments_time);
            holder.commentContent = (TextView) view.findViewById(R.id.forum_comments_content);
            holder.userIcon = (ImageView) view.findViewById(R.id.forum_comments_detail_user_icon);
            holder.userCover = (ImageView) view.findViewById(R.id.forum_comments_detail_user_icon_cover);
            holder.showMoreComment = (TextView) view.findViewById(R.id.forum_show_more_comments);
            holder.refreshMore = (RelativeLayout) view.findViewById(R.id.forum_refresh_more);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.forum_progressbar);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }
        // Unlike getItem, this indexes the list directly, so position must lie within it.
        TopicComment comment = (TopicComment) mComments.get(position);
        if (comment != null) {
            // 显示评论的view；隐藏加载更多评论的view
            if (comment.userId != null) {
                // This is overridden by setClickable(true) after the branch, so comment rows end
                // up clickable as well.
                view.setClickable(false);
                holder.refreshMore.setVisibility(View.GONE);
                holder.commentLayout.setVisibility(View.VISIBLE);
                String dateString = DateUtil.timeString(comment.createAt);
                holder.createAt.setText(dateString);

                EmotionManager.dealContent(holder.commentContent, comment.text);

                User user = UserDao.getUserByID(comment.userId);
                // Name, icon and cover are cleared first because the row view may be recycled from
                // another comment; if the author lookup fails they stay blank.
                holder.userName.setText("");
                holder.userIcon.setImageDrawable(null);
                holder.userCover.setVisibility(View.GONE);
                // Three outcomes: a reply with both users found shows author, reply word and
                // target; a reply whose target is not found falls back to the author alone; a
                // non-reply shows the author alone. If the author is not found, no name or icon is
                // drawn.
                if (comment.replyUserId != null && comment.replyUserId.length() > 0) {
                    User replyUser = UserDao.getUserByID(comment.replyUserId);
                    if (user != null && replyUser != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(user.getMemoName());
                        sb.append(mActivity.getResources().getString(R.string.comment_reply));
                        sb.append(replyUser.getMemoName());
                        // Icon and cover always describe the author, never the reply target.
                        ImageLoader.loadUserIcon(holder.userIcon, mActivity, user);

                        int coverId = getCover(user);
                        if (coverId != -1) {
                            holder.userCover.setBackgroundResource(coverId);
                            holder.userCover.setVisibility(View.VISIBLE);
                        } else {
                            holder.userCover.setVisibility(View.GONE);
                        }

                        // Span offsets are computed from the plain name lengths: with author "Ann"
                        // (3 chars), a 2-char reply string and target "Bo", the author covers
                        // [0,3), the reply string [3,5) and the target [5,7).
                        SpannableString userNameSp = EmotionManager.buildExpression(sb, holder.userName.getTextSize());
                        SpannableStringBuilder builder = new SpannableStringBuilder(userNameSp);
                        // LinkMovementMethod is what lets taps on the ClickableSpans reach
                        // MyClickableSpan.onClick.
                        holder.userName.setMovementMethod(LinkMovementMethod.getInstance());
                        // 评论人
                        builder.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.black)), 0,
                                user.getMemoName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The author's span carries comment.userId so a tap opens the author's
                        // page.
                        builder.setSpan(new MyClickableSpan(comment.userId), 0, user.getMemoName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // 回复字符
                        int replayPos = user.getMemoName().length()
                                + mActivity.getResources().getString(R.string.comment_reply).length();
                        builder.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.main_blue)),
                                user.getMemoName().length(), replayPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // 被评论人
                        builder.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.black)),
                                replayPos, replayPos + replyUser.getMemoName().length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The target's span carries replyUserId, so the two names in one line open
                        // different users.
                        builder.setSpan(new MyClickableSpan(comment.replyUserId), replayPos, replayPos
                                + replyUser.getMemoName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.userName.setText(builder);
                    } else if (user != null) {
                        ImageLoader.loadUserIcon(holder.userIcon, mActivity, user);
                        int coverId = getCover(user);
                        if (coverId != -1) {
                            holder.userCover.setBackgroundResource(coverId);
                            holder.userCover.setVisibility(View.VISIBLE);
                        } else {
                            holder.userCover.setVisibility(View.GONE);
                        }

                        // Here the spans end at userNameSp.length() rather than the raw name
                        // length, covering the whole built string.
                        SpannableString userNameSp = EmotionManager.buildExpression(user.getMemoName(), holder.userName.getTextSize());
                        SpannableStringBuilder builder = new SpannableStringBuilder(userNameSp);
                        holder.userName.setMovementMethod(LinkMovementMethod.getInstance());
                        // 评论人
                        builder.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.black)), 0,
                                userNameSp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.setSpan(new MyClickableSpan(comment.userId), 0, userNameSp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.userName.setText(builder);
                    }
                } else if (user != null) {
                    ImageLoader.loadUserIcon(holder.userIcon, mActivity, user);
                    int coverId = getCover(user);
                    if (coverId != -1) {
                        holder.userCover.setBackgroundResource(coverId);
                        holder.userCover.setVisibility(View.VISIBLE);
                    } else {
                        holder.userCover.setVisibility(View.GONE);
                    }

                    SpannableString userNameSp = EmotionManager.buildExpression(user.getMemoName(), holder.userName.getTextSize());
                    SpannableStringBuilder builder = new SpannableStringBuilder(userNameSp);
                    holder.userName.setMovementMethod(LinkMovementMethod.getInstance());
                    // 评论人
                    builder.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.black)), 0,
                            userNameSp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new MyClickableSpan(comment.userId), 0, userNameSp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.userName.setText(builder);
                }
            } else {
                // Placeholder row: the comment layout is hidden and the load-more area shown;
                // reading isLoadingMore on every bind keeps a redrawn row showing progress while a
                // load is running.
                holder.commentLayout.setVisibility(View.GONE);
                holder.refreshMore.setVisibility(View.VISIBLE);
                // 如果此时加载更多，显示progress，隐藏文字
                if (mActivity.isLoadingMore()) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.showMoreComment.setVisibility(View.GONE);
                } else {
                    // 显示加载更多
                    holder.progressBar.setVisibility(View.GONE);
                    holder.showMoreComment.setVisibility(View.VISIBLE);
                }
                // 加载更多的listener
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.loadMoreComment();
                        Holder holder = (Holder) v.getTag();
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.showMoreComment.setVisibility(View.GONE);
                    }
                });
            }

            // Runs for both comment and placeholder rows, so every row with a non-null comment is
            // clickable and long-clickable; the listener captures the position at bind time.
            view.setClickable(true);
            view.setLongClickable(true);
            view.setOnClickListener(new OnCommentItemClickListener(position));
        }
        return view;
    }

    /**
     * Maps the user's who role to a cover overlay drawable: master, admin, nurse teacher, teacher,
     * or one shared parent cover for dad, mom and kid. Any other role returns -1, which the
     * callers treat as no cover and hide the overlay.
     */
    private int getCover(User user) {
        int coverId = -1;
        if (user.who == User.WHO_MASTER) {
            coverId = R.drawable.icon_user_pict_cover_master_l;
        } else if (user.who == User.WHO_ADMIN) {
            coverId = R.drawable.icon_user_pict_cover_admin_l;
        } else if (user.who == User.WHO_NURSE_TEACHER) {
            coverId = R.drawable.icon_user_pict_cover_nurse_l;
        } else if (user.who == User.WHO_DAD || user.who == User.WHO_MOM || user.who == User.WHO_KID) {
            coverId = R.drawable.icon_user_pict_cover_parent_l;
        } else if (user.who == User.WHO_TEACHER) {
            coverId = R.drawable.icon_user_pict_cover_teacher_l;
        }
        return coverId;
    }

    /**
     * Child views of one row, kept on the row's tag; the click handlers read it back from the
     * clicked view to switch the load-more state.
     */
    private static class Holder {
        private RelativeLayout commentLayout;
        private TextView userName;
        private TextView createAt;
        private TextView commentContent;
        private ImageView userIcon;
        private ImageView userCover;
        private TextView showMoreComment;
        private RelativeLayout refreshMore;
        private ProgressBar progressBar;
    }

    /**
     * Holds the position captured when the row was bound and reads mComments only on click, so if
     * rows were inserted or removed since, it resolves to whatever now sits at that index.
     */
    class OnCommentItemClickListener implements View.OnClickListener {
        private int position;

        public OnCommentItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // 点击加载更多
            TopicComment comment = (TopicComment) mComments.get(position);
            // A placeholder starts loading and shows the progress bar at once instead of waiting
            // for the next bind; a comment row records the selection and passes the index to the
            // activity.
            if (comment != null && comment.userId == null) {
                mActivity.loadMoreComment();
                Holder holder = (Holder) v.getTag();
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.showMoreComment.setVisibility(View.GONE);
            } else {
                setSelectedPosition(position);
                mActivity.onCommentItemClicked(position);
            }
        }

    }

    /**
     * Removes by index; List.remove throws for an index outside the list, and the view is not
     * refreshed here.
     */
    public void removePos(int i) {
        mComments.remove(i);

    }



    /**
     * Link span for a user name: drawn in the theme color without underline, and a tap routes by
     * the user's type.
     */
    public class MyClickableSpan extends ClickableSpan {
        String userId;

        private MyClickableSpan(String id) {
            userId = id;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(mActivity.getResources().getColor(R.color.common_theme_color));// 使用主题色
            ds.setUnderlineText(false);// 去掉超链接的下划线
        }

        @Override
        public void onClick(View widget) {// 点击跳转到用户主页或资料页
            User user = UserDao.getUserByID(userId);
            // Organization accounts open their timeline; other users open their profile unless the
            // id is the current profile's own, in which case the tap does nothing. Both screens
            // receive the user id under the same extra key and the activity's current title and
            // title image.
            if (user.type == User.TYPE_ORG) {
                Intent intent = new Intent(mActivity, UserTimelineActivity.class);
                intent.putExtra("com.torlaren.minhang.yuan.String", userId);
                mActivity.startActivityWithTitle(intent, mActivity.curTitle, mActivity.curTitlePicId);
            } else {
                Profile profile = ProfileDao.getCurrent();
                if (!userId.equals(profile.id)) {
                    Intent intent = new Intent(mActivity, UserProfileActivity.class);
                    intent.putExtra("com.torlaren.minhang.yuan.String", userId);
                    mActivity.startActivityWithTitle(intent, mActivity.curTitle, mActivity.curTitlePicId);
                }
            }
        }
    }
}
