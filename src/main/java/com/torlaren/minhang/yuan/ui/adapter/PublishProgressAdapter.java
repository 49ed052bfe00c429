/*
 * Shows the notes waiting to be published as list rows, each with an icon, a text, a progress bar
 * and either a status label or a resend button. loadItems turns Note objects into DraftItem rows.
 * getView binds each row, reads the stored progress from DictionaryDao and records the position
 * where each note id was last drawn, so getViewByNoteId can map a note id back to a row.
 * notifyDataSetChanged clears that record, so it is rebuilt on the next draw. The row status comes
 * from PublishService: the note now publishing shows "sending", a note with an error shows the
 * resend button, and any other note shows "waiting".
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.services.PublishService;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.PublishProgressActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublishProgressAdapter extends BaseAdapter {

    /**
     * Flattened row data built from one Note in loadItems; only progress changes after that, when
     * the row is drawn.
     */
    public static class DraftItem {

        public String id;

        public long createAt;

        /** Note type code (1 text, 2 image, 10 video, 17 voice). */
        public int type;

        public String url;

        public String desc;

        /**
         * Stored progress cached in getView; saveProgress uses it as a floor, so saving never
         * lowers the stored value below what was last shown.
         */
        public int progress;

    }

    public class Holder {

        public ImageView icon;

        public TextView desc;

        public ProgressBar progressbar;

        public TextView button;

        public TextView label;

    }

    private PublishProgressActivity mActivity;

    private List<DraftItem> items;

    /**
     * Maps a note id to a list position; filled only as rows are bound in getView and emptied by
     * notifyDataSetChanged, so it holds just the rows drawn since the last refresh.
     */
    private Map<String, Integer> idPositionMap;

    public PublishProgressAdapter(PublishProgressActivity activity) {
        this.mActivity = activity;
        items = new ArrayList<DraftItem>();
        idPositionMap = new HashMap<String, Integer>();
    }

    /**
     * Replaces the rows without notifying the list, so the caller must call notifyDataSetChanged
     * afterwards. createAt is dereferenced, so every note must have one.
     */
    public void loadItems(List<Note> notes) {

        items.clear();

        for (Note note : notes) {

            DraftItem item = new DraftItem();

            item.id = note.id;
            item.type = note.noteType;
            item.createAt = note.createAt.getTimeInMillis();

            // Only the first image's url is kept; getView uses it as the thumbnail for image
            // notes.
            if (note.images != null && note.images.size() > 0) {
                item.url = note.images.get(0).url;
            } else {
                item.url = null;
            }

            // Non-empty text wins; otherwise the label is chosen by type, e.g. a type 17 note with
            // no text gets common_share_voice, and a text note with no text shows an empty string.
            if (note.text != null && note.text.length() > 0) {
                item.desc = note.text;
            } else {
                switch (item.type) {
                    case 2:
                        item.desc = mActivity.getString(R.string.common_share_image);
                        break;
                    case 17:
                        item.desc = mActivity.getString(R.string.common_share_voice);
                        break;
                    case 10:
                        item.desc = mActivity.getString(R.string.common_share_video);
                        break;
                    default:
                        item.desc = "";
                        break;
                }
            }

            items.add(item);

        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DraftItem getItem(int position) {
        // Out-of-range positions return null instead of throwing; getView dereferences the result,
        // so it must only be called with valid positions.
        if (items == null || position < 0 || position >= items.size() || items.size() == 0) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared before the redraw so that positions recorded afterwards come only from the
        // current rows.
        idPositionMap.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Returns -1 for a note whose row has not been bound since the last notifyDataSetChanged, for
     * example right after removeItem shifts positions.
     */
    public int getViewByNoteId(String noteId) {
        Integer result = idPositionMap.get(noteId);
        return result == null ? -1 : result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        Holder holder;

        if (convertView == null) {

            view = LayoutInflater.from(HztApp.context).inflate(R.layout.publish_progress_list_item, null);

            holder = new Holder();

            holder.icon = (ImageView) view.findViewById(R.id.item_draft_icon);
            holder.desc = (TextView) view.findViewById(R.id.item_draft_desc);
            holder.progressbar = (ProgressBar) view.findViewById(R.id.item_draft_progressbar);
            holder.button = (TextView) view.findViewById(R.id.item_draft_button);
            holder.label = (TextView) view.findViewById(R.id.item_draft_label);

            view.setTag(holder);

        } else {

            holder = (Holder) view.getTag();
        }

        DraftItem item = getItem(position);

        // Clears the recycled view's old icon, so types without a case (such as video, 10) and
        // image notes without a url show no picture rather than a stale one.
        holder.icon.setImageDrawable(null);
        switch (item.type) {
            case 17:
                holder.icon.setImageResource(R.drawable.publish_progress_voice);
                break;
            case 2:
                if (item.url != null && item.url.length() > 0) {
                    ImageLoader.load(DownloadedImageManager.getInstance(), item.url, ImageProtocol.Shrink.THUMBNAIL,
                                     holder.icon, mActivity);
                }
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.publish_progress_text);
                break;
        }

        EmotionManager.dealContent(holder.desc, item.desc);
        // The button carries its DraftItem as a tag; the listener captures the position and asks
        // the activity to resend the draft at that position.
        holder.button.setTag(item);
        holder.button.setOnClickListener(new ButtonOnClickListener(position));
        // Caches the stored progress on the item for saveProgress; setStatus receives the same
        // stored value.
        item.progress = DictionaryDao.getPublishProgress(item.id);

        setStatus(item.id, holder, DictionaryDao.getPublishProgress(item.id));

        // Recorded after binding, so getViewByNoteId can find this row by note id.
        idPositionMap.put(item.id, position);

        return view;

    }

    private class ButtonOnClickListener implements View.OnClickListener {

        private int position;

        public ButtonOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            mActivity.resendDraft(position);
        }
    }

    /**
     * Writes max(stored, cached) for each row. If the stored value is 40 and the row last showed
     * 25, 40 is kept.
     */
    public void saveProgress() {

        for (DraftItem item : items) {
            DictionaryDao.savePublishProgress(item.id, Math.max(DictionaryDao.getPublishProgress(item.id), item.progress));
        }
    }

    public void setStatus(String noteId, Holder holder, int progress) {

        // A progress of -1 leaves the bar as it is.
        if (progress != -1) {
            holder.progressbar.setProgress(progress);
        }

        // Checked in order: the note being published, then a note with an error, then any other
        // note, which is waiting.
        if (noteId.equals(PublishService.getPublishingNoteId())) {
            holder.button.setVisibility(View.GONE);
            holder.label.setText(R.string.publish_progress_sending);
            holder.label.setVisibility(View.VISIBLE);
        } else if (PublishService.isError(noteId)) {
            holder.button.setVisibility(View.VISIBLE);
            holder.label.setVisibility(View.GONE);
        } else {
            holder.button.setVisibility(View.GONE);
            holder.label.setText(R.string.publish_progress_waiting);
            holder.label.setVisibility(View.VISIBLE);
        }
    }

    /**
     * DraftItem does not override equals, so only the same instance is removed; the notification
     * also clears idPositionMap because later positions shift.
     */
    public void removeItem(DraftItem item) {
        items.remove(item);
        notifyDataSetChanged();

    }

}
