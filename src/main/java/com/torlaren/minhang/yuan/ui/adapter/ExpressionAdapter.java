/*
 * Splits the emotion set chosen by type into grid pages of four rows: seven columns, or five when
 * type is 3. getCount gives the number of pages, and getView builds the page at a position from
 * the items whose indexes fall on it, wiring each one to the Callback. Page 0 of type 5 returns
 * the layout passed to the constructor instead of building a new one.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.widget.ExpressionLayout;

public class ExpressionAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Callback callback;

    public int entry;
    /**
     * Selects the emotion set in EmotionManager. The constructor sets 5, and 3 switches to text
     * items laid out in five columns.
     */
    public int type;

    private ExpressionLayout initEsLayout;
    private int rowCount = 4;
    private int charColumnCount = 5;
    private int defaultColumnCount = 7;

    public ExpressionAdapter(Callback callback, int entry, ExpressionLayout initEsLayout) {
        mInflater = LayoutInflater.from(HztApp.context);
        this.callback = callback;
        this.entry = entry;
        this.type = 5;
        this.initEsLayout = initEsLayout;
    }

    @Override
    public int getCount() {
        int count = EmotionManager.getCount(type);
        int columnCount = defaultColumnCount;
        if (type == 3) {
            columnCount = charColumnCount;
        }
        // Pages round up. At 4 rows by 7 columns a page holds 28 items, so 60 items give 60/28 = 2
        // full pages plus one page for the remaining 4, making 3.
        int pageCount = count / (rowCount * columnCount);
        if (count % (rowCount * columnCount) != 0) {
            pageCount += 1;
        }
        return pageCount;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * entry 1 or 2 gives the comment item background; any other value gives the submit background.
     */
    private Drawable getBackGroundDrawable(){
        Drawable dr;
        switch (entry){
            case 1:
            case 2:
                dr = HztApp.context.getResources().getDrawable(R.drawable.comment_expression_item_background);
                break;
            default:
                dr = HztApp.context.getResources().getDrawable(R.drawable.submit_expression_item_background);
                break;
        }
        return dr;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExpressionLayout layout;
        // convertView is not reused, so every page except the initial one is inflated and filled
        // anew on each call.
        if (position == 0 && type == 5) {
            layout = initEsLayout;
        } else {
            layout = (ExpressionLayout) mInflater.inflate(
                    R.layout.expression_page, parent, false);
            int columnCount = defaultColumnCount;
            if (type == 3) {
                columnCount = charColumnCount;
            }
            layout.setNumColumns(columnCount);
            layout.setNumRows(rowCount);
            int pageCount = columnCount * rowCount;

            // Indexes run from position times the page size up to the next page's start or the end
            // of the set, so the last page can be partly filled. Example: page 2 with 28 per page
            // and 60 items covers indexes 56 to 59.
            for (int i = position * pageCount; i < EmotionManager.getCount(type) && i < position * pageCount + pageCount; i++) {
                final String key = EmotionManager.getinputKey(type, i);
                // Type 3 items show text from getResString and report resId 0 with type 3. Other
                // items show the image from getResId and report that resId with type 5.
                if (type == 3) {
                    View v = mInflater.inflate(R.layout.expression_char_item,
                            layout, false);
                    Drawable dr = getBackGroundDrawable();
                    v.setBackgroundDrawable(dr);
                    TextView textView = (TextView) v.findViewById(R.id.Expression_Item_Text);
                    String vlue = EmotionManager.getResString(i);
                    textView.setText(vlue);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callback.action(key, 0, 3);
                        }
                    });
                    layout.addView(v);
                } else {
                    View v = mInflater.inflate(
                            R.layout.expression_icon_item, layout, false);
                    Drawable dr = getBackGroundDrawable();
                    v.setBackgroundDrawable(dr);
                    final int resId = EmotionManager.getResId(type, i);
                    ImageView btn = (ImageView) v
                            .findViewById(R.id.Expression_Item_Icon);
                    btn.setImageResource(resId);

                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callback.action(key, resId, 5);
                        }
                    });
                    layout.addView(v);
                }
            }
        }
        return layout;
    }


    /**
     * Receives the tapped item's input key, its image resource id (0 for text items), and 3 or 5
     * as set by getView.
     */
    public interface Callback {
        public void action(String key, int resId, int type);
    }

}
