/*
 * A RelativeLayout title bar with left, middle and right sections, whose child views are looked up
 * in onFinishInflate. setTitleActionBar picks which sides show from a type constant and fills each
 * side with either an image or text. It then calls updateTitleDimensions, which measures the bar
 * and sizes the clickable overlays and the middle margins. Clicks on the overlays reach one
 * TitleActionBarListener as LEFT, MIDDLE or RIGHT. An optional popup attached to the middle
 * section keeps a small drop arrow in step through the MenuStatusChangeListener callback, and
 * touches on the wrapper view are always consumed.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.widget.MagicMenu;
import com.torlaren.minhang.yuan.ui.widget.TitleBarPopupWindow;
import com.torlaren.minhang.yuan.util.ViewUtils;

/**
 * 标题条分三个部分，包括点击事件
 */
public class TitleActionBar extends RelativeLayout implements
		View.OnClickListener, View.OnTouchListener, TitleBarPopupWindow.MenuStatusChangeListener
{

	/**
	 * Values for the type argument of setTitleActionBar; any other value shows both sides like
	 * TITLE_TYPE_NORMAL but fills neither side's title.
	 */
	public static final int TITLE_TYPE_NORMAL = 1;
	public static final int TITLE_TYPE_NO_BUTTON = 2;
	public static final int TITLE_TYPE_ONLY_LEFT = 3;
	public static final int TITLE_TYPE_ONLY_RIGHT = 4;

	public enum TitleButton
	{
		LEFT, MIDDLE, RIGHT
	}

	public interface TitleActionBarListener
	{
		void onActionButtonClicked(TitleButton button);
	}

	private View mTitleView_Left;
	private Button mTitleButton_Left;
	private ImageView mTitleImageView_Left;
	private ImageView mTitleImageView_BackArrow;

	private View mTitleView_Middle;
	private ImageView mTitleImageView_Middle;
	private TextView mTitleTextView_Middle;
	private TextView mTitleTextView_Sub;

	private View mTitleView_Right;
	private Button mTitleButton_Right;
	private ImageView mTitleImageView_Right;

	private View titleWrapper_View;

	/**
	 * Static, so every instance shares it; 0 means not yet loaded, and it is also the width
	 * counted for a hidden side in updateTitleDimensions.
	 */
	private static int MARGIN_MIN = 0;

	private TitleActionBarListener mListener;
	private int type = TITLE_TYPE_NORMAL;

	private View mClickableLeft;
	private View mClickableRight;
	private View mClickableMiddle;

	private ImageView mMenuArrow;
	private TitleBarPopupWindow mPopup = null;
	private MagicMenu mMagicMenu = null;

	@Override
	public void onMenuStatusChanged(TitleBarPopupWindow menu, boolean isOpen) {
		// The arrow is hidden while the popup is disabled, points up while the menu is open and
		// down while it is closed.
		setMenuArrowVisible(menu.isDisabled() ? false : true);
		setMenuArrowDirection(isOpen ? false : true);
	}

	public TitleActionBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * Loads the dimension once per process and caches it; in the layout editor it returns 0
	 * without touching resources.
	 */
	private int getMinMargin(Context context)
	{
		if (isInEditMode()) {
			return 0;
		}

		if (MARGIN_MIN == 0)
		{
			MARGIN_MIN = context.getResources().getDimensionPixelSize(
					R.dimen.title_button_margin);
		}
		return MARGIN_MIN;
	}

	public TitleActionBar(Context context)
	{
		this(context, null);
	}

	public TitleActionBar(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Only warms the margin cache; child views do not exist until onFinishInflate.
	 */
	private void init(Context context)
	{
		getMinMargin(context);

	}

	/**
	 * Toggles the popup between open and closed; does nothing if no popup was set.
	 */
	public void showMenu()
	{
		if (mPopup != null) {
			if (mPopup.isOpened()) {
				mPopup.close();
			} else {
				mPopup.open();
			}
		}
	}

	public void hideMenu() {
		if (mPopup != null && mPopup.isOpened()) {
			mPopup.close();
		}
	}

	public void setMenuFocus(int position) {
		if (mMagicMenu != null) {
			mMagicMenu.setFocus(position);
		}
	}

	/**
	 * Returns 0 when no menu was built, which cannot be told apart from a real focus at position
	 * 0.
	 */
	public int getMenuFocus() {
		int pos = 0;
		if (mMagicMenu != null) {
			pos = mMagicMenu.getFocusedPosition();
		}
		return pos;
	}

	/**
	 * Disables the popup but keeps the reference, so a later setTitlePopup re-enables this popup
	 * instead of installing a new one.
	 */
	public void removeMenu() {
		if (mPopup != null) {
			mPopup.setDisabled(true);
		}
	}

	/**
	 * Reuses one MagicMenu across calls, re-enabling it and replacing its items, focus and
	 * listener before passing it to setTitlePopup.
	 */
	public void buildTitleMenu(BaseActivity activity, String[] items,
			TitleBarPopupWindow.MenuItemOnClickListener listener,
			int defaultFocus) {
		if (mMagicMenu == null) {
			mMagicMenu = new MagicMenu(activity, this);
		} else {
			mMagicMenu.setDisabled(false);
		}
		mMagicMenu.setItems(items, defaultFocus);
		mMagicMenu.setItemOnClickListener(listener);
		setTitlePopup(mMagicMenu);
	}

	private void setMenuArrowVisible(boolean b) {
		mMenuArrow.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	private void setMenuArrowDirection(boolean down) {
		final int resId = down ? R.drawable.title_drop_down_arrow
				: R.drawable.title_drop_down_arrow_up;
		mMenuArrow.setImageResource(resId);
	}

	/**
	 * Resets focus to position 0; a no-op before buildTitleMenu has created the menu.
	 */
	public void setMenuItems(String[] items, TitleBarPopupWindow.MenuItemOnClickListener listener) {
		if (mMagicMenu != null) {
			mMagicMenu.setItems(items, 0);
			mMagicMenu.setItemOnClickListener(listener);
		}
	}

	public boolean isPopupSet() {
		return !(mPopup == null || mPopup.isDisabled());
	}

	/**
	 * Only the first non-null popup is stored; once one is set, later calls re-enable it and
	 * ignore the argument. Needs onFinishInflate to have run, and ends by re-measuring so the
	 * newly shown arrow is placed.
	 */
	public void setTitlePopup(TitleBarPopupWindow popup) {

		if (mPopup != null) {
			mPopup.setDisabled(false);
		} else {
			mPopup = popup;
			if (popup != null) {
				mClickableMiddle.setBackgroundResource(R.drawable.titlebar_button_color_selector);
				mPopup.setStatusChangeListener(this);
				setMenuArrowVisible(true);
				setMenuArrowDirection(true);
				updateTitleDimensions();
			}
		}
	}

	/**
	 * Expects a layout with these ids already inflated into this bar; the drop arrow starts hidden
	 * until a popup is set.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		titleWrapper_View = findViewById(R.id.common_title_wrapper);

		mTitleView_Left = findViewById(R.id.common_title_left);
		mTitleButton_Left = (Button) this
				.findViewById(R.id.common_title_left_button);
		mTitleImageView_Left = (ImageView) this
				.findViewById(R.id.common_title_left_image);
		mTitleImageView_BackArrow = (ImageView) this
				.findViewById(R.id.common_back_arrow);

		mTitleView_Middle = findViewById(R.id.common_title_middle);
		mTitleTextView_Middle = (TextView) this
				.findViewById(R.id.common_title_middle_tv);
		mTitleImageView_Middle = (ImageView) this
				.findViewById(R.id.common_title_middle_iv);
		mTitleTextView_Sub = (TextView) this
				.findViewById(R.id.common_title_middle_tv_sub);

		mTitleView_Right = findViewById(R.id.common_title_right);
		mTitleButton_Right = (Button) this
				.findViewById(R.id.common_title_right_button);
		mTitleImageView_Right = (ImageView) this
				.findViewById(R.id.common_title_right_iv);
		titleWrapper_View.setOnTouchListener(this);

		mClickableLeft = findViewById(R.id.common_title_left_clickable);
		mClickableRight = findViewById(R.id.common_title_right_clickable);
		mClickableMiddle = findViewById(R.id.common_title_middle_clickable);

		mMenuArrow = (ImageView) findViewById(R.id.common_title_drop_arrow);
		mMenuArrow.setVisibility(View.GONE);
	}

	private void setViewsVisibility()
	{
		if (this.type == TITLE_TYPE_NO_BUTTON) {
			mTitleView_Left.setVisibility(View.GONE);
			mTitleView_Right.setVisibility(View.GONE);
		} else if (this.type == TITLE_TYPE_ONLY_LEFT){
			mTitleView_Left.setVisibility(View.VISIBLE);
			mTitleView_Right.setVisibility(View.GONE);
		} else if (this.type == TITLE_TYPE_ONLY_RIGHT) {
			mTitleView_Left.setVisibility(View.GONE);
			mTitleView_Right.setVisibility(View.VISIBLE);
		} else {
			mTitleView_Left.setVisibility(View.VISIBLE);
			mTitleView_Right.setVisibility(View.VISIBLE);
		}
		mTitleView_Middle.setVisibility(View.VISIBLE);
	}

	/**
	 * Overlays get their click listeners only here, so nothing is reported before
	 * setTitleActionBar runs; the middle background is reset to clear, replacing any selector set
	 * earlier by setTitlePopup.
	 */
	private void setViewsListener()
	{
		mClickableLeft.setOnClickListener(this);
		mClickableRight.setOnClickListener(this);
		mClickableMiddle.setOnClickListener(this);
		mClickableMiddle.setBackgroundColor(getContext().getResources()
				.getColor(R.color.clear));
	}

	/**
	 * Must run after inflation. For each side, an image id above 0 takes precedence over its text.
	 */
	public void setTitleActionBar(int type, String leftTitle, int LeftimageId,
			String middleTitle, int middleImageId, String rightTitle,
			int rightImageId)
	{

		this.type = type;

		setViewsVisibility();
		setViewsListener();

		if (type == TITLE_TYPE_NORMAL) {
			setLeftTitle(leftTitle, LeftimageId, false);
			setRightTitle(rightTitle, rightImageId, false);
		} else if (type == TITLE_TYPE_ONLY_LEFT) {
			setLeftTitle(leftTitle, LeftimageId, false);
		} else if (type == TITLE_TYPE_ONLY_RIGHT) {
			setRightTitle(rightTitle, rightImageId, false);
		}

		setMiddleTitle(middleTitle, middleImageId, null);

		updateTitleDimensions();
	}

	/**
	 * Measures the wrapper at exactly the display width and 44dp so side widths are known before
	 * layout.
	 */
	private void updateTitleDimensions() {
		int left, right;

		titleWrapper_View.measure(
				View.MeasureSpec.makeMeasureSpec(ViewUtils.getDisplayWidth(this.getContext()), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(ViewUtils.dipToPx(this.getContext(), 44), View.MeasureSpec.EXACTLY));

		left = MARGIN_MIN;
		if (mTitleView_Left.getVisibility() == View.VISIBLE) {
			left = mTitleView_Left.getMeasuredWidth();
			mClickableLeft.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mClickableLeft.getLayoutParams();
			lp.width = left;
			mClickableLeft.setLayoutParams(lp);
		} else {
			mClickableLeft.setVisibility(View.GONE);
		}

		right = MARGIN_MIN;
		if (mTitleView_Right.getVisibility() == View.VISIBLE) {
			right = mTitleView_Right.getMeasuredWidth();
			mClickableRight.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mClickableRight.getLayoutParams();
			lp.width = right;
			mClickableRight.setLayoutParams(lp);
		} else {
			mClickableRight.setVisibility(View.GONE);
		}

		// Both middle margins use the larger side so the title stays centred, e.g. left 120px,
		// right 60px on a 1080px display gives margins of 120 and a middle overlay 1080 - 120 - 60
		// = 900px wide.
		final int margin = Math.max(left, right);
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTitleView_Middle.getLayoutParams();
		if (lp != null) {
			lp.setMargins(margin, lp.topMargin, margin, lp.bottomMargin);
			mTitleView_Middle.setLayoutParams(lp);

			RelativeLayout.LayoutParams middleLp = (RelativeLayout.LayoutParams) mClickableMiddle.getLayoutParams();
			middleLp.width = ViewUtils.getDisplayWidth(this.getContext()) - left - right;
			RelativeLayout.LayoutParams arrowLp = (RelativeLayout.LayoutParams) mMenuArrow.getLayoutParams();
			// The arrow follows the middle image when it is visible, otherwise the text wrapper.
			arrowLp.addRule(RelativeLayout.RIGHT_OF, mTitleImageView_Middle.getVisibility()==View.VISIBLE ? mTitleImageView_Middle.getId() : R.id.common_title_middle_text_wrapper);
			mMenuArrow.setLayoutParams(arrowLp);
			mClickableMiddle.setLayoutParams(middleLp);
		}
	}

	/**
	 * Same as the full overload with no images for the middle and right sections.
	 */
	public void setTitleActionBar(int type, String leftTitle, int LeftimageId,
			String middleTitle, String rightTitle)
	{
		setTitleActionBar(type, leftTitle, LeftimageId, middleTitle, 0,
				rightTitle, 0);
	}

	/**
	 * Same steps as setTitleActionBar, plus a subtitle that switches the middle text to the
	 * two-line layout.
	 */
	public void setTitleActionBarWithSubTitle(int type, String leftTitle,
			int LeftimageId, String middleTitle, String middleSubTile,
			int middleImageId, String rightTitle, int rightImageId)
	{

		this.type = type;

		setViewsVisibility();
		setViewsListener();

		if (type == TITLE_TYPE_NORMAL) {
			setLeftTitle(leftTitle, LeftimageId, false);
			setRightTitle(rightTitle, rightImageId, false);
		} else if (type == TITLE_TYPE_ONLY_LEFT) {
			setLeftTitle(leftTitle, LeftimageId, false);
		} else if (type == TITLE_TYPE_ONLY_RIGHT) {
			setRightTitle(rightTitle, rightImageId, false);
		}

		setMiddleTitle(middleTitle, middleImageId, middleSubTile);

		updateTitleDimensions();
	}

	/**
	 * Maps the clicked view to its side; clicks are dropped while no listener is set.
	 */
	public void onClick(View v)
	{
		if (this.mListener != null)
		{
			if (v == mTitleView_Left || v == mTitleButton_Left
					|| v == mTitleImageView_Left || v == mClickableLeft) {
				mListener.onActionButtonClicked(TitleButton.LEFT);
			} else if (v == mTitleView_Right || v == mTitleButton_Right
					|| v == mTitleImageView_Right || v == mClickableRight) {
				mListener.onActionButtonClicked(TitleButton.RIGHT);
			} else if (v == mTitleView_Middle || v == mTitleImageView_Middle
					|| v == mTitleTextView_Middle || v == mClickableMiddle) {
				mListener.onActionButtonClicked(TitleButton.MIDDLE);
			}
		}
	}

	public void setTitleActionBarListener(TitleActionBarListener listener)
	{
		this.mListener = listener;
	}

	public void setRightButtonClickable(boolean clickable)
	{
		mTitleButton_Right.setEnabled(clickable);
		mTitleImageView_Right.setEnabled(clickable);
		mClickableRight.setEnabled(clickable);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}

	private void setBackArrowVisible(boolean visible)
	{
		// Skips the call when the arrow is already in the requested state; INVISIBLE counts as not
		// visible, so hiding an INVISIBLE arrow leaves it INVISIBLE.
		if (visible && mTitleImageView_BackArrow.getVisibility() == View.VISIBLE || !visible && mTitleImageView_BackArrow.getVisibility() != View.VISIBLE) {
			return;
		}

		mTitleImageView_BackArrow.setVisibility(visible ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * An image id above 0 wins; with no image and null text nothing changes. Does not re-measure
	 * the bar.
	 */
	private void setMiddleTitle(String middleTitle, int middleImageId,String subTitle)
	{

		if (middleImageId > 0) {

			mTitleImageView_Middle.setImageResource(middleImageId);
			mTitleImageView_Middle.setVisibility(View.VISIBLE);
			mTitleTextView_Middle.setVisibility(View.GONE);
			mTitleTextView_Sub.setVisibility(View.GONE);

		} else if (middleTitle != null) {

			// INVISIBLE rather than GONE, so the image still takes up its space.
			mTitleImageView_Middle.setVisibility(View.INVISIBLE);
			mTitleTextView_Middle.setVisibility(View.VISIBLE);
			EmotionManager.dealContent(mTitleTextView_Middle,middleTitle);

			if (subTitle != null && subTitle.length() > 0)
			{
				android.widget.LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mTitleTextView_Middle
						.getLayoutParams();
				ll.height = LinearLayout.LayoutParams.WRAP_CONTENT;

				mTitleTextView_Middle.setLayoutParams(ll);
				// The single-argument setTextSize is in sp, so a subtitle shrinks the main text
				// from 22sp to 16sp.
				mTitleTextView_Middle.setTextSize(16);

				mTitleTextView_Sub.setVisibility(View.VISIBLE);

				EmotionManager.dealContent(mTitleTextView_Sub,subTitle);

			}else
			{
				android.widget.LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) mTitleTextView_Middle
						.getLayoutParams();
				ll.height = LinearLayout.LayoutParams.MATCH_PARENT;

				mTitleTextView_Middle.setLayoutParams(ll);

				mTitleTextView_Middle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

				mTitleTextView_Sub.setVisibility(View.GONE);
			}

		}
	}

	private void setLeftTitle(String leftTitle, int leftImageId, boolean onlyUpdatingLeft) {
		if (leftImageId > 0) {

			mTitleImageView_Left.setImageResource(leftImageId);
			mTitleImageView_Left.setVisibility(View.VISIBLE);
			mTitleButton_Left.setVisibility(View.GONE);
			// The back arrow is shown for every left image except R.drawable.ic_menu.
			setBackArrowVisible(leftImageId !=R.drawable.ic_menu);

		} else if (leftTitle != null) {

			mTitleImageView_Left.setVisibility(View.GONE);
			mTitleButton_Left.setVisibility(View.VISIBLE);
			EmotionManager.dealContent(mTitleButton_Left,leftTitle);
			setBackArrowVisible(true);

		} else {

			// With neither image nor text, the left button falls back to the common_back string.
			mTitleImageView_Left.setVisibility(View.GONE);
			mTitleButton_Left.setVisibility(View.VISIBLE);
			mTitleButton_Left.setText(R.string.common_back);
			setBackArrowVisible(true);

		}
		if (onlyUpdatingLeft) {
			updateTitleDimensions();
		}
	}

	private void setRightTitle(String rightTitle, int rightImageId, boolean onlyUpdatingRight) {
		// With no image and null text nothing changes; either other branch forces the right
		// section visible whatever the type.
		if (rightImageId > 0) {

			mTitleView_Right.setVisibility(View.VISIBLE);
			mTitleImageView_Right.setImageResource(rightImageId);
			mTitleImageView_Right.setVisibility(View.VISIBLE);
			mTitleButton_Right.setVisibility(View.GONE);

		} else if (rightTitle != null) {

			mTitleView_Right.setVisibility(View.VISIBLE);
			mTitleImageView_Right.setVisibility(View.GONE);
			mTitleButton_Right.setVisibility(View.VISIBLE);
			EmotionManager.dealContent(mTitleButton_Right,rightTitle);

		}
		if (onlyUpdatingRight) {
			updateTitleDimensions();
		}
	}

	/**
	 * These visibility setters do not re-measure, so overlay widths and middle margins keep their
	 * old values until updateTitleDimensions runs again.
	 */
	public void setLeftVisible(boolean b)
	{
		mTitleView_Left.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	public void setMiddleVisible(boolean b)
	{
		mTitleView_Middle.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	public void setRightVisible(boolean b)
	{
		mTitleView_Right.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	public void setRightImage(int id)
	{
		setRightTitle(null, id, true);
	}

	/**
	 * Middle setters do not re-measure either, unlike the left and right setters.
	 */
	public void setMiddleImage(int id)
	{
		setMiddleTitle(null, id, null);
	}

	public void setLeftImage(int id)
	{
		setLeftTitle(null, id, true);
	}

	public void setRightText(String str) {
		setRightTitle(str, 0, true);
	}


	public void setMiddleText(String str) {
		setMiddleTitle(str, 0, null);
	}

	public void setLeftText(String str) {
		setLeftTitle(str, 0, true);
	}
}
