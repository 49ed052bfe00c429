/*
 * Listens to a timeline ListView's scrolling to drive a floating clock view that moves down a
 * vertical track in proportion to scroll progress and shows the creation time of the note next to
 * it, using animated analog hands and digital time and date text. onScroll places the clock and,
 * when the aligned row changes, queues paired hour and minute rotations. The rotation end listener
 * drains those shared queues, and the clock fades out once the queues empty or scrolling stops. On
 * idle it also reports unseen notes, requests refresh of stale ones and releases medium bitmaps
 * outside a window around the visible rows. List positions are one ahead of adapter indices
 * throughout.
 */
package com.torlaren.minhang.yuan.ui.timeline;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.SubmitNoteProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.activity.bases.TimelineBaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.TimelineAdapter;
import com.torlaren.minhang.yuan.util.ConnectivityUtil;
import com.torlaren.minhang.yuan.util.DateUtil;
import com.torlaren.minhang.yuan.util.ImageUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ClockScrollListener implements AbsListView.OnScrollListener {
/**
 * One-shot guard so a fling that reaches the top starts the fade only once; onScrollStateChanged
 * clears it on every state change.
 */
private boolean isOnScrollBug = false;
	
	private final ListView lv;
	private final User user;
	private final boolean isSelf;

    /**
     * Latest state from onScrollStateChanged; onScroll repositions the clock only while flinging
     * or touch-scrolling.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Set by setDataChanged to force one clock update on the next onScroll even when idle;
     * onScroll clears it as soon as it enters the update branch.
     */
    private boolean isDataChanged = false;
    
    /**
     * Pixels removed from the bottom of the clock's track: the lowest top margin is list height
     * minus clock height minus top padding minus this value.
     */
    private int scrollbarPaddingBottom = 0;

    /**
     * When false, unseen notes are still collected but no see request is sent.
     */
    private boolean isSupportSeePost = true;

    private final TimelineAdapter mAdapter;

	private final TimelineBaseActivity activity;
	private final RelativeLayout clockView;
	private final RelativeLayout.LayoutParams clockParams;
	private final TextView digitalTime;
	private final TextView digitalDate;
	private final ImageView clockMinute;
	private final ImageView clockHour;
	
	/**
	 * List position of the row the clock shows; starting at -1 makes the first computed position
	 * differ and trigger a display.
	 */
	private int currentPosition = -1;
	/**
	 * Pending hand rotations, added and removed in hour/minute pairs; only the head of each queue
	 * runs at a time.
	 */
	private final List<Animation> hourAnimationSet;
	private final List<Animation> minuteAnimationSet;
	
	/**
	 * True from the start of the fade until onScroll cancels it, telling onScroll a fade is in
	 * progress.
	 */
	private boolean isClockAnimationStart = false;
	
	private final Animation clockAnimation;
	/**
	 * Current profile taken once at construction; recycleBitmap uses it to keep the own cover
	 * image.
	 */
	private final Profile me = ProfileDao.getCurrent();

	/**
	 * Toggles 0, 1, 0 as the two rotations of a pair end; see setAnimScale.
	 */
	private int animationEndCount = 0;
	public ClockScrollListener(final TimelineBaseActivity activity, final TimelineAdapter mAdapter, final ListView lv, final User user, final Boolean isSelf) {
		this.lv = lv;
		this.user = user;
		this.isSelf = isSelf;
		this.mAdapter = mAdapter;
		this.activity = activity;
		clockView = (RelativeLayout)activity.findViewById(R.id.clock);
		clockView.setVisibility(View.GONE);
		clockParams = (RelativeLayout.LayoutParams)clockView.getLayoutParams();
		digitalTime = (TextView)activity.findViewById(R.id.clock_digital_time);
		digitalDate = (TextView)activity.findViewById(R.id.clock_digital_date);
		clockMinute = (ImageView)activity.findViewById(R.id.clock_face_minute);
		clockHour = (ImageView)activity.findViewById(R.id.clock_face_hour);
		hourAnimationSet = new ArrayList<Animation>();
		minuteAnimationSet = new ArrayList<Animation>();
		
		// Fades from opaque to transparent over 1000 ms after a 1000 ms delay; when it ends the
		// clock is set GONE.
		clockAnimation = new AlphaAnimation(1, 0);
		clockAnimation.setDuration(1000);
		clockAnimation.setStartOffset(1000);// delay before fading out

		clockAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isClockAnimationStart = true;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				clockView.setVisibility(View.GONE);
			}
		});
	}

    public void setDataChanged(){
        isDataChanged = true;
    }

    /**
     * 由于弹出新消息需在外部处理,运动计的显隐在版式底位,所以当外部向上推移位置时，内部无法获知，需要外部在timeline有联系时告知
     * @param bottom
     */
    public void setScrollbarPaddingBottom(int bottom){
        scrollbarPaddingBottom = bottom;
    }

    public void setSupportSeePost(boolean isSupport){
        this.isSupportSeePost = isSupport;
    }

    /**
     * True only if some visitor entry has the given id; a null visitor list counts as not visited.
     */
    private Boolean findEqualVisit(Note note, String Id) {
        if (note.visitors != null) {
            for (Note.Visit visit: note.visitors) {
                if (visit.visitorId.equals(Id)) {
                    return true;
                }
            }
            return false;
        } else
            return false;
    }

    /**
     * Reports the given note ids as seen, executing the protocol with no callback.
     */
    void sendSeeRequests(List<String> noteIds) {
        TaskUtil.executeProtocol(SubmitNoteProtocol.see(noteIds), null);
    }

    /**
     * Does nothing without network. Otherwise it scans the visible note rows: a non-draft note
     * whose updateTime is missing or older than one minute is touched locally and sent to the
     * activity for refresh, and a non-draft note without a visit by the current profile is queued
     * for the see request.
     */
    private void reviewVisibleRows() {
        if(ConnectivityUtil.isNetworkAvailable()) {
            // 还未被我看过的notes
            List<String> notesIds = new ArrayList<String>();
            // 需要刷新的notes
            List<String> needUpdateIds = new ArrayList<String>();
            Calendar calNow = Calendar.getInstance();
            String myId = "";
            if (ProfileDao.getCurrent() != null)
                myId = ProfileDao.getCurrent().id;
            int position = lv.getFirstVisiblePosition();
            // Position 0 and the last list position are left out, and i is an adapter index: with
            // first visible 0, last visible 5 and 20 rows, i runs 0 to 4, covering list positions
            // 1 to 5.
            if (position == 0) ++position;
            int end = lv.getLastVisiblePosition();
            if (end == lv.getCount() - 1) --end;
            for (int i = position -1; i < end; ++i) {
                Note note = mAdapter.getItem(i);
                if(note != null) {
                    boolean draft = note.isDraft();
                    // 60 * 1000 is one minute in ms: a note updated 90 s ago qualifies, one
                    // updated 30 s ago does not.
                    if (!draft && (note.updateTime == null || (calNow.getTimeInMillis() - note.updateTime.getTimeInMillis()) > 60 * 1000)) {
                        NoteDao.touchNote(note.id);
                        needUpdateIds.add(note.id);
                    }

                    if (!draft && !findEqualVisit(note, myId)) {
                        notesIds.add(note.id);
                    }
                }
            }
            // 发送已看过的请求
            if (notesIds.size() != 0 && isSupportSeePost)
                sendSeeRequests(notesIds);
            // 更新notes
            if (needUpdateIds.size() > 0 && activity != null)
                activity.updateNotes(needUpdateIds);
        }
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;

        if(mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Fades only when no rotation is queued; otherwise the rotation end listener starts
            // the fade after the last pair.
            if(hourAnimationSet.size() == 0 && minuteAnimationSet.size() == 0) {
                clockView.startAnimation(clockAnimation);
            }
            reviewVisibleRows();

            // Bitmap release runs only while the activity reports it is showing.
            if(activity != null && activity.isShowing()) recycleBitmap();
        }
        isOnScrollBug = false;
    }

    /**
     * Threshold set by setPaddingHeader; zero disables the fling cancel at the end of onScroll.
     */
    private int cropHeaderTop = 0;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        View childAt0 = lv.getChildAt(0);
        // The clock moves only during a fling, a touch scroll, or once after setDataChanged; other
        // calls go straight to the header check.
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ||
                mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ||
                isDataChanged) {
            isDataChanged = false;

            if (mAdapter.getCount() > 0) {
                // At the top during a fling with the clock already at margin 0, the clock stays
                // put and fades once; this return also skips the header crop check below.
                if (firstVisibleItem == 0 && mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && clockParams.topMargin == 0) {
                    if (!isOnScrollBug && hourAnimationSet.size() == 0 && minuteAnimationSet.size() == 0) {
                        isOnScrollBug = true;
                        clockView.startAnimation(clockAnimation);
                    }
                    return;
                } else {
                    // A running fade is cancelled so the clock stays visible while scrolling.
                    if (isClockAnimationStart) {
                        clockView.clearAnimation();
                        isClockAnimationStart = false;
                    }

                    float clockHeight = clockView.getHeight();
                    float viewHeight = lv.getHeight();
                    float PaddingTop = lv.getPaddingTop();
                    float firstChildViewTop;
                    // When the first child sits below the padding, the divider height is taken off
                    // its top before computing the scrolled header offset.
                    if (childAt0.getTop() > 0) {
                        firstChildViewTop = childAt0.getTop() - lv.getDividerHeight();
                    } else {
                        firstChildViewTop = childAt0.getTop();
                    }
                    // Pixels of the first child scrolled above the top padding; divided by the
                    // child height below it gives the fractional row offset.
                    float headerTop = PaddingTop - firstChildViewTop;

                    float pos;
                    int averageVisibleItemCount = 6;// init count
                    // Lowers the value until totalItemCount minus it is at least 1: with 4 items
                    // it goes 6, 5, 4, 3, giving a divisor of 1.
                    while (totalItemCount <= averageVisibleItemCount) {// 防止除于0的异常
                        averageVisibleItemCount--;
                    }

                    // Example: list 1000 px, clock 100, no padding gives a 900 px track; first
                    // visible 10 with 50 px of a 200 px row scrolled gives 10.25; 46 items minus 6
                    // gives 40; pos = 900 × 10.25 / 40 ≈ 230.
                    pos = (viewHeight - clockHeight - PaddingTop - scrollbarPaddingBottom) * (firstVisibleItem + headerTop / childAt0.getHeight()) / (totalItemCount - averageVisibleItemCount);
                    // With the last item visible the clock is pinned to the bottom of the track;
                    // otherwise pos is capped at the track length.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        clockParams.topMargin = (int) (viewHeight - clockHeight - PaddingTop - scrollbarPaddingBottom);
                    } else {
                        clockParams.topMargin = pos > (viewHeight - clockHeight - PaddingTop - scrollbarPaddingBottom) ? (int) (viewHeight - clockHeight - PaddingTop - scrollbarPaddingBottom) : (int) pos;
                    }

                    clockView.setLayoutParams(clockParams);
                    clockView.setVisibility(View.VISIBLE);

                    //获取当前的note
                    int nextPosition = 0;
                    // Takes the first visible row whose bottom, shifted by the padding, half the
                    // clock height and half the divider, lies below the clock's top margin; its
                    // list position, clamped to the adapter count, is the row the clock reports.
                    for (int i = 0; i < visibleItemCount; i++) {
                        View childAt = lv.getChildAt(i);
                        if (childAt.getBottom() - PaddingTop - clockHeight / 2 - lv.getDividerHeight() / 2 > clockParams.topMargin) {// 找到第一个不在clock上面的item
                            nextPosition = firstVisibleItem + i;
                            if (nextPosition > mAdapter.getCount()) nextPosition = mAdapter.getCount();
                            break;
                        }
                    }


                    // Recomputed when the aligned row changes, and always at position 0 so the top
                    // keeps showing the current time.
                    if (nextPosition != currentPosition || currentPosition == 0) {
                        Calendar nextCale;
                        int currentHour, currentMinute, nextHour, nextMinute;


                        Calendar currentCale = Calendar.getInstance();
                        // Position 0 or below shows now; otherwise the adapter item at position
                        // minus one, or now if that item is null.
                        if (nextPosition <= 0) {
                            nextCale = currentCale;
                            nextHour = nextCale.get(Calendar.HOUR);
                            nextMinute = nextCale.get(Calendar.MINUTE);
                        } else {
                            Note nextNote = mAdapter.getItem(nextPosition - 1);
                            if (nextNote == null) {
                                nextCale = currentCale;
                            } else {
                                nextCale = nextNote.getRealCreateAtTime();
                            }
                            nextHour = nextCale.get(Calendar.HOUR);
                            nextMinute = nextCale.get(Calendar.MINUTE);
                        }


                        // Starting angles come from the row last shown, or from now when none was;
                        // currentPosition is first clamped to the adapter count.
                        if (currentPosition <= 0) {
                            currentHour = currentCale.get(Calendar.HOUR);
                            currentMinute = currentCale.get(Calendar.MINUTE);
                        } else {
                            if (currentPosition > mAdapter.getCount())
                                currentPosition = mAdapter.getCount();

                            Note currentNote = mAdapter.getItem(currentPosition - 1);

                            if (currentNote == null || currentNote.getRealCreateAtTime() == null) {
                                currentHour = currentCale.get(Calendar.HOUR);
                                currentMinute = currentCale.get(Calendar.MINUTE);
                            } else {
                                currentHour = currentNote.getRealCreateAtTime().get(Calendar.HOUR);
                                currentMinute = currentNote.getRealCreateAtTime().get(Calendar.MINUTE);
                            }
                        }


                        Animation hourAnimation = null;
                        Animation minuteAnimation = null;
                        int fromD, toD;

                        // Hour angle = Calendar.HOUR (0 to 11) × 30 + minute / 2 in integer
                        // division; minute angle = minute × 6. Moving to a later position forces a
                        // decreasing angle: hour 3:40 is 110°, and to 6:40 (200°) the target
                        // becomes -160, a 270° backward turn.
                        if (nextPosition > currentPosition) {
                            //rotate the clock hands
                            fromD = currentHour * 30 + currentMinute / 2;
                            toD = nextHour * 30 + nextMinute / 2;
                            if (toD > fromD) {
                                toD -= 360;
                            }
                            hourAnimation = setAnimScale(fromD, toD);
                            fromD = currentMinute * 6;
                            toD = nextMinute * 6;
                            if (toD > fromD) {
                                toD -= 360;
                            }
                            minuteAnimation = setAnimScale(fromD, toD);
                        } else if (nextPosition < currentPosition) {
                            //rotate the clock hands
                            fromD = currentHour * 30 + currentMinute / 2;
                            toD = nextHour * 30 + nextMinute / 2;
                            if (toD < fromD) {
                                fromD -= 360;
                            }
                            hourAnimation = setAnimScale(fromD, toD);
                            fromD = currentMinute * 6;
                            toD = nextMinute * 6;
                            if (toD < fromD) {
                                fromD -= 360;
                            }
                            minuteAnimation = setAnimScale(fromD, toD);
                        }

                        // The new pair starts here only when it is the sole entry; later pairs are
                        // started by the end listener.
                        if (hourAnimation != null && minuteAnimation != null) {
                            hourAnimationSet.add(hourAnimation);
                            minuteAnimationSet.add(minuteAnimation);
                            if (hourAnimationSet.size() == 1 && minuteAnimationSet.size() == 1) {
                                clockHour.startAnimation(hourAnimation);
                                clockMinute.startAnimation(minuteAnimation);
                            }
                        }

                        // 显示电子时间
                        String time = DateUtil.getTime24Format().format(nextCale.getTime());
                        String date = "";
                        // Year and day-of-year of now minus those of the note, computed
                        // separately.
                        int year = currentCale.get(Calendar.YEAR) - nextCale.get(Calendar.YEAR);
                        int day = currentCale.get(Calendar.DAY_OF_YEAR) - nextCale.get(Calendar.DAY_OF_YEAR);
                        int visibility = View.VISIBLE;
                        // Under a week and not from an earlier year: 1 day shows the yesterday
                        // string, 0 hides the date, other values use the clock day format;
                        // otherwise the year format for an earlier year and the plain clock date
                        // format when not.
                        if (day < 7 && year <= 0) {
                            // 一周以内
                            if (day == 1) {
                                date = activity.getString(R.string.yesterday);
                            } else if (day == 0) {
                                visibility = View.GONE;
                            } else {
                                date = DateUtil.getClockDateWithDayFormat().format(nextCale.getTime());
                            }

                        } else {
                            if (year > 0) {
                                date = DateUtil.getClockDateWithYearFormat().format(nextCale.getTime());
                            } else {
                                date = DateUtil.getClockDateFormat().format(nextCale.getTime());
                            }
                        }
                        digitalTime.setText(time);
                        digitalDate.setText(date);
                        digitalDate.setVisibility(visibility);
                        // Stored so later onScroll calls update only when the aligned row changes.
                        currentPosition = nextPosition;
                    }
                }
            }
        }

        // When flinging at the top with a threshold set and more than two rows, headerCropDistance
        // is how far the first child's top has moved above the padding: its height minus its
        // bottom plus the top padding.
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && cropHeaderTop != 0 && lv.getFirstVisiblePosition() == 0 && lv.getCount() > 2) {
            int headerCropDistance = childAt0.getHeight() - childAt0.getBottom() + lv.getPaddingTop();
            if (headerCropDistance <= cropHeaderTop) {
                // At or below the threshold an ACTION_CANCEL at (0, 0) is sent to the list;
                // exceptions from dispatch are ignored and the event is recycled in finally either
                // way.
                MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
                try {
                    lv.dispatchTouchEvent(cancelEvent);
                } catch (Exception e) {

                } finally {
                    cancelEvent.recycle();
                }
            }
        }
    }

	/**
	 * Rotates about the view's centre for 2 ms per degree, so a 270° turn lasts 540 ms; fill-after
	 * keeps the hand at its final angle, and the end listener advances the shared queues.
	 */
	Animation setAnimScale(float fromD, float toD) {
		Animation animationRotate = new RotateAnimation(fromD, toD, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		int duration = (int) Math.abs(toD - fromD);
		animationRotate.setDuration(duration * 2);
		animationRotate.setFillEnabled(true);
		animationRotate.setFillAfter(true);
		animationRotate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 0 becomes 1 on the first end (2 - 1) and 1 becomes 0 on the second (2 - 2), so
				// the queues advance only after both rotations of a pair have ended.
				animationEndCount = 2 - ++animationEndCount;
				if (animationEndCount == 0) {
					hourAnimationSet.remove(0);
					minuteAnimationSet.remove(0);
					// With the queues empty the clock fades; otherwise the next pair starts.
					if (!(hourAnimationSet.size() > 0 && minuteAnimationSet.size() > 0))
						clockView.startAnimation(clockAnimation);
					else {
						clockHour.startAnimation(hourAnimationSet.get(0));
						clockMinute.startAnimation(minuteAnimationSet.get(0));
					}
				}
			}
		});

		return animationRotate;
	}

    /**
     * Keeps the images of rows within three positions of the visible range plus one cover image,
     * and passes that list to the medium bitmap release. Example: first visible 10, 5 children, 50
     * rows gives start 7 and end 18, keeping adapter items 6 to 16; start never goes below 1 and
     * end never above count minus one.
     */
    private void recycleBitmap(){

        int firstVisible = lv.getFirstVisiblePosition();
        int visibleCount = lv.getChildCount();
        int totalCount = lv.getCount();

        int start = firstVisible - 3 < 1 ? 1 : firstVisible - 3;
        int end = firstVisible + visibleCount + 3 > totalCount - 1 ? totalCount - 1: firstVisible + visibleCount + 3;

        List<String> reservedImageUrls = new ArrayList<String>();
        // The current profile's cover on the own timeline, otherwise the viewed user's.
        if(isSelf && me != null) reservedImageUrls.add(me.cover);
        else if(user != null) reservedImageUrls.add(user.cover);

        for(int i = start; i < end;i++){
            Note note = mAdapter.getItem(i - 1);
            if(note != null && note.images != null && note.images.size() > 0){
                // Type 2 notes keep image URLs unchanged; other types keep each URL with "/i"
                // appended.
                if(note.noteType == 2){
                    for (ImageUtil.Image im : note.images) {
                        reservedImageUrls.add(im.url);
                    }
                }else{
                    for (ImageUtil.Image im : note.images) {
                        reservedImageUrls.add(im.url + "/i");
                    }
                }
            }
        }

        DownloadedImageManager.getInstance().recycleMediumBitmap(reservedImageUrls, ImageProtocol.Shrink.MEDIUM);
    }

    /**
     * Sets the threshold for the fling cancel check in onScroll; zero turns it off.
     */
    public void setPaddingHeader(int top){
        cropHeaderTop = top;
    }
}
