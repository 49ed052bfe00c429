/*
 * Builds and drives an expression picker panel that is inflated hidden into a host ViewGroup and
 * reports each picked item back through the Publish callback. The constructor first fills a fixed
 * 7-by-4 grid, hands it to an ExpressionAdapter that feeds a paging gallery, and keeps an
 * IndicatorDrawable in step with the gallery position. Three tab views either close the panel or
 * switch the adapter's type. Switching restyles the tabs, resets the gallery to its first page and
 * rebuilds the indicator for the new page count. The entry value chosen at construction fixes item
 * backgrounds and whether closing also hides the host's submit attachments. Callers toggle the
 * panel with show, hidden and invisible and read its on-screen geometry through the delegating
 * getters.
 */
package com.torlaren.minhang.yuan.publish_expression;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.adapter.ExpressionAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.widget.ExpressionGallery;
import com.torlaren.minhang.yuan.ui.widget.ExpressionLayout;
import com.torlaren.minhang.yuan.ui.widget.IndicatorDrawable;

public class PublishExpression {
    /**
     * Entry values passed to the constructor; DETAIL and CHAT share the comment item background,
     * while PUBLISH and any unknown value use the submit background, and only PUBLISH also hides
     * the host's attachments on close.
     */
    public static final int ENTRY_PUBLISH = 0;
    public static final int ENTRY_DETAIL = 1;
    public static final int ENTRY_CHAT = 2;

    private ViewGroup parent;
    private Publish act;
    private int entry;


    /**
     * Root view of the panel, added to parent once in the constructor; every visibility and
     * geometry method acts on it.
     */
    private View expression;
    private View expressionSinaView;
    private View expressionEmojiView;
    private View expressionCharView;
    private ExpressionGallery expressionGallery;
    private ExpressionAdapter expressionAdapter;
    private ImageView indicatorView;
    /**
     * Replaced with a new instance whenever the tab type changes, so listeners read this field at
     * event time rather than keeping a reference.
     */
    private IndicatorDrawable indicator;
    /**
     * The prebuilt emoji grid from initViewMatrix, handed to the adapter; it must exist before the
     * adapter is constructed.
     */
    private ExpressionLayout layout;

    public PublishExpression(final Publish activity, final ViewGroup parent, int entry) {
        this.parent = parent;
        act = activity;
        this.entry = entry;

        LayoutInflater mInflater = LayoutInflater.from(HztApp.context);
        // Inflating with the parent but attachToRoot false applies the parent's layout params
        // without attaching, so the explicit addView below adds the panel exactly once.
        expression = mInflater.inflate(R.layout.common_publish_expression, this.parent, false);
        // Starts hidden; the host must call show to reveal it.
        expression.setVisibility(View.GONE);
        parent.addView(expression);

        expressionSinaView = expression.findViewById(R.id.Expression_back);
        expressionEmojiView = expression.findViewById(R.id.Expression_Emoji);
        expressionCharView = expression.findViewById(R.id.Expression_Char);

        expressionGallery = (ExpressionGallery) expression.findViewById(R.id.Expression_Section_Container);
        // Must run before the adapter is built, because the adapter receives the layout field this
        // call fills.
        initViewMatrix();
        expressionAdapter = new ExpressionAdapter(new ExpressionAdapter.Callback() {

            @Override
            public void action(String key, int resource, int type) {
                activity.setExpression(key, resource, type);
            }
        }, entry, layout);
        expressionGallery.setAdapter(expressionAdapter);
        expressionGallery.setSelection(0);
        // Each page change moves the indicator level to the page position, so swiping to page 2
        // lights level 2.
        expressionGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                indicator.setLevel(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        indicatorView = (ImageView) expression.findViewById(R.id.Promotion_Indicator);
        // One indicator level per gallery item, sized from the adapter count for the initial type.
        indicator = new IndicatorDrawable(expressionAdapter.getCount());
        indicator.setLevel(0);
        indicatorView.setImageDrawable(indicator);

        expression.findViewById(R.id.Expression_Pre).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int pos = expressionGallery.getSelectedItemPosition();
                // Previous stops at the first page: at position 0 nothing moves.
                if (pos > 0) {
                    expressionGallery.setSelection(pos - 1, true);
                    indicator.setLevel(pos - 1);
                }
            }
        });
        expression.findViewById(R.id.Expression_Next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int count = expressionGallery.getCount();
                int pos = expressionGallery.getSelectedItemPosition();
                // Next stops at the last page; with 3 pages and position 2, the test 2 < 2 fails
                // and nothing moves.
                if (pos < count - 1) {
                    expressionGallery.setSelection(pos + 1, true);
                    indicator.setLevel(pos + 1);
                }
            }
        });

        // type 1 closes the panel, 5 shows emoji, 3 shows characters
        expressionSinaView.setOnClickListener(new ExpressionChangeClickListener(1, entry));
        expressionEmojiView.setOnClickListener(new ExpressionChangeClickListener(5, entry));
        expressionCharView.setOnClickListener(new ExpressionChangeClickListener(3, entry));

        // The grid items from initViewMatrix call cal, which is assigned only after that call; it
        // is read inside their click handlers, so it just has to be set before the first click.
        cal = new ExpressionAdapter.Callback() {

            @Override
            public void action(String key, int resource, int type) {
                PublishExpression.this.act.setExpression(key, resource, type);
            }
        };
        // Highlights the emoji tab at start, matching the grid built with type 5.
        showItem(5);
    }

    /**
     * Shared by the three tab views; type 1 closes the panel, and any other type is taken as a
     * content type for the adapter.
     */
    private class ExpressionChangeClickListener implements View.OnClickListener {
        private int type;
        private int entry;

        public ExpressionChangeClickListener(int type, int entry) {
            this.type = type;
            this.entry = entry;
        }

        @Override
        public void onClick(View v) {
            if (type == 1) {
                PublishExpression.this.hidden();
                // Only the publish entry tells the host to hide its submit attachments when the
                // panel closes.
                if (entry == ENTRY_PUBLISH) {
                    PublishExpression.this.act.showSubmitAttach(false);
                }
            } else {
                showItem(type);
                // The adapter type is changed and refreshed before the selection reset, so the
                // gallery jumps to page 0 of the new content.
                PublishExpression.this.expressionAdapter.type = type;
                PublishExpression.this.expressionAdapter.notifyDataSetChanged();
                PublishExpression.this.expressionGallery.setSelection(0, true);
                // A fresh indicator is needed because the new type can have a different page count
                // from the one the old indicator was sized for.
                PublishExpression.this.indicator =
                        new IndicatorDrawable(PublishExpression.this.expressionAdapter.getCount());
                PublishExpression.this.indicator.setLevel(0);
                PublishExpression.this.indicatorView.setImageDrawable(PublishExpression.this.indicator);
            }
        }
    }

    /**
     * DETAIL and CHAT return the comment background; PUBLISH and any other entry fall through to
     * the submit background. Called once for each grid item.
     */
    private Drawable getBackGroundDrawable() {
        Drawable drawable = null;
        switch (entry) {
            case ENTRY_DETAIL:
            case ENTRY_CHAT:
                drawable = HztApp.context.getResources().getDrawable(R.drawable.comment_expression_item_background);
                break;
            case ENTRY_PUBLISH:
            default:
                drawable = HztApp.context.getResources().getDrawable(R.drawable.submit_expression_item_background);
                break;
        }
        return drawable;
    }

    /**
     * Builds one emoji page of 7 columns by 4 rows, giving 28 items with indexes 0 to 27, each
     * looked up in EmotionManager under type 5.
     */
    private void initViewMatrix() {
        LayoutInflater mInflater = LayoutInflater.from(HztApp.context);
        layout = (ExpressionLayout) mInflater.inflate(R.layout.expression_page, null, false);
        final int columnCount = 7;
        // add emoji view
        final int rowsForEmoji = 4;
        int pageCount = columnCount * rowsForEmoji;

        layout.setNumColumns(columnCount);
        layout.setNumRows(rowsForEmoji);
        for (int i = 0; i < pageCount; i++) {

            View item = mInflater.inflate(R.layout.expression_icon_item, layout, false);
            // key and resId are final so each click handler keeps the values for its own index.
            final String key = EmotionManager.getinputKey(5, i);
            Drawable dr = getBackGroundDrawable();
            item.setBackgroundDrawable(dr);

            final int resId = EmotionManager.getResId(5, i);
            ImageView icon = (ImageView) item.findViewById(R.id.Expression_Item_Icon);
            icon.setImageResource(resId);
            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Reports the item through cal with type 5, the same type used to look up its
                    // key and icon.
                    cal.action(key, resId, 5);
                }
            });
            layout.addView(item);
        }


    }

    /**
     * Set at the end of the constructor; forwards picks to the host's setExpression.
     */
    ExpressionAdapter.Callback cal;

    public void show() {
        expression.setVisibility(View.VISIBLE);
    }

    /**
     * GONE also frees the panel's layout space, unlike invisible, which keeps it reserved.
     */
    public void hidden() {
        expression.setVisibility(View.GONE);
    }

    public void invisible() {
        expression.setVisibility(View.INVISIBLE);
    }

    public int getVisibility() {
        return expression.getVisibility();
    }

    /**
     * Restyles the three tabs: the one whose type matches gets the active background, white title
     * and active icon, the others normal; a type matching none leaves all normal. The blocks run
     * in order 1, 5, 3, and a later block can overwrite a splitter set by an earlier one, which
     * leaves the splitters on both sides of the active tab active. For type 3 the emoji block
     * first sets its right splitter normal, then the type 3 block sets it active.
     */
    private void showItem(int type) {
        View view;
        if (type == 1) {
            changeView(expressionSinaView, R.drawable.expression_button_active, 0);
            TextView textView = ((TextView) expressionSinaView.findViewById(R.id.Expression_close_Title));
            textView.setTextColor(Color.WHITE);
            view = expressionSinaView.findViewById(R.id.Expression_close_img);
            changeView(view, 0, R.drawable.expression_sina_active);
            ((ImageView) expressionSinaView.findViewById(R.id.Expression_close_LeftSplitter))
                    .setImageResource(R.drawable.expression_insert_active);
            ((ImageView) expressionSinaView.findViewById(R.id.Expression_close_RightSplitter))
                    .setImageResource(R.drawable.expression_insert_active);

        } else {
            changeView(expressionSinaView, R.drawable.expression_button_normal, 0);
            TextView textView = ((TextView) expressionSinaView.findViewById(R.id.Expression_close_Title));
            textView.setTextColor(0xFF2C4359);
            view = expressionSinaView.findViewById(R.id.Expression_close_img);
            changeView(view, 0, R.drawable.expression_sina_mormal);
            ((ImageView) expressionSinaView.findViewById(R.id.Expression_close_LeftSplitter))
                    .setImageResource(R.drawable.expression_insert_normal);
            ((ImageView) expressionSinaView.findViewById(R.id.Expression_close_RightSplitter))
                    .setImageResource(R.drawable.expression_insert_normal);
        }

        if (type == 5) {
            changeView(expressionEmojiView, R.drawable.expression_button_active, 0);
            TextView textView = ((TextView) expressionEmojiView.findViewById(R.id.Expression_Emoji_Title));
            textView.setTextColor(Color.WHITE);
            view = expressionEmojiView.findViewById(R.id.Expression_Emoji_Icon);
            changeView(view, 0, R.drawable.expression_emoji_active);
            ((ImageView) expressionSinaView.findViewById(R.id.Expression_close_RightSplitter))
                    .setImageResource(R.drawable.expression_insert_active);
            ((ImageView) expressionEmojiView.findViewById(R.id.Expression_Emoji_RightSplitter))
                    .setImageResource(R.drawable.expression_insert_active);
        } else {
            changeView(expressionEmojiView, R.drawable.expression_button_normal, 0);
            TextView textView = ((TextView) expressionEmojiView.findViewById(R.id.Expression_Emoji_Title));
            textView.setTextColor(0xFF2C4359);
            view = expressionEmojiView.findViewById(R.id.Expression_Emoji_Icon);
            changeView(view, 0, R.drawable.expression_emoji_mormal);
            ((ImageView) expressionEmojiView.findViewById(R.id.Expression_Emoji_RightSplitter))
                    .setImageResource(R.drawable.expression_insert_normal);
        }

        if (type == 3) {
            changeView(expressionCharView, R.drawable.expression_button_active, 0);
            TextView textView = ((TextView) expressionCharView.findViewById(R.id.Expression_Char_Title));
            textView.setTextColor(Color.WHITE);
            view = expressionCharView.findViewById(R.id.Expression_Char_Icon);
            ((ImageView) expressionEmojiView.findViewById(R.id.Expression_Emoji_RightSplitter))
                    .setImageResource(R.drawable.expression_insert_active);
            ((ImageView) expressionCharView.findViewById(R.id.Expression_Char_RightSplitter))
                    .setImageResource(R.drawable.expression_insert_active);
            changeView(view, 0, R.drawable.expression_fh_active);
        } else {
            changeView(expressionCharView, R.drawable.expression_button_normal, 0);
            TextView textView = ((TextView) expressionCharView.findViewById(R.id.Expression_Char_Title));
            textView.setTextColor(0xFF2C4359);
            view = expressionCharView.findViewById(R.id.Expression_Char_Icon);
            changeView(view, 0, R.drawable.expression_fh_mormal);
            ((ImageView) expressionCharView.findViewById(R.id.Expression_Char_RightSplitter))
                    .setImageResource(R.drawable.expression_insert_normal);
        }
    }

    /**
     * A zero resource id leaves that part unchanged, and a non-zero src requires the view to be an
     * ImageView. Padding is saved and restored because setting a background resource can replace
     * the view's padding with the drawable's own.
     */
    private void changeView(View view, int background, int src) {
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingButtom = view.getPaddingBottom();
        if (background != 0) {
            view.setBackgroundResource(background);
        }
        if (src != 0) {
            ((ImageView) view).setImageResource(src);
        }
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingButtom);
    }

    /**
     * Geometry getters report the panel root; before its first layout pass the width and height
     * are 0.
     */
    public void getLocationOnScreen(int[] coordinates) {
        expression.getLocationOnScreen(coordinates);
    }

    public int getWidth() {
        return expression.getWidth();
    }

    public int getHeight() {
        return expression.getHeight();
    }
}
