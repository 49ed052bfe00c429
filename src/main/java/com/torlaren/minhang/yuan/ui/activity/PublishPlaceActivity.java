/*
 * A place picker that first looks up the device position, then lists stored points of interest
 * found by searches and returns the one the user chooses. onCreate wires the views and starts a
 * LocatingTask. Its listener stores the coordinates and runs an empty-query nearby search. Typing
 * runs SearchTask instances, each delayed and given a generation number so only the newest result
 * reloads the adapter from the DAO. Choosing a row, creating a place from the footer, or
 * confirming on the map screen puts a PointsOfInterest under "com.torlaren.minhang.yuan.Object" as
 * the result and finishes. mLatitude/mLongitude use 10000 to mean "no valid location".
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.entity.PointsOfInterest;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.POIProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.util.AppLocationManager;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 选择位置
 *
 */
public class PublishPlaceActivity extends BaseActivity {
    
    private static final String TAG = PublishPlaceActivity.class.getSimpleName();
    
    // Member fields
    private EditText mSearchBox;
    private ProgressBar mProgressBar;
    private ListView mListView;
    private PlacesAdapter mAdapter;
    private View mFooterView;
    private TextView mFooterText;
    
    /**
     * Last query from the search box. onSearchDone compares it with its task's query, so only a
     * result for the text currently shown reloads the list; the footer also uses it to word and
     * name a new place.
     */
    private String mQuery;  // 当前搜索关键字
    /**
     * Set when a row's map icon is tapped; onActivityResult returns it if the map screen comes
     * back with RESULT_OK.
     */
    private PointsOfInterest mClickPoi; // 当前被点击的位置，点击查看地图使用
    private AppLocationManager locManager;
    private TaskUtil.TaskThread searchingThread;
    private TaskUtil.TaskThread locatingThread;
    
    /**
     * 10000 lies outside -90..90, so setupFooterView and SearchTask.execute treat it as no fix.
     * For example, 10000 <= 90 is false, so the range test fails.
     */
    private float mLatitude = 10000.f;
    private float mLongitude = 10000.f;
    
    // For search
    private Object SEARCH_LOCK = new Object();
    private boolean isSearching = false;
    private Object GENERATION_LOCK = new Object();
    /**
     * Bumped by each SearchTask once its delay has passed; the task keeps its own copy. If task A
     * gets 3 and a later task B gets 4, A's completion sees 3 != 4 and leaves the list alone.
     */
    private long searchGeneration = 0;
    private Object REQUEST_LOCK = new Object();
    /**
     * Number of searches that have shown the progress bar and not yet hidden it; the bar is hidden
     * only when this falls to 0.
     */
    private int requestCount = 0;
    
    // For location
    private Object LOCATE_LOCK = new Object();
    /**
     * True while a LocatingTask is running; startLocating checks it so a second lookup is not
     * started.
     */
    private boolean locating = false;
    
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.publish_place_activity);
        
        // The views, listeners and location lookup below are set up only when mInitViewFail is
        // false.
        if (!mInitViewFail) {
        	TitleActionBar titleBar = (TitleActionBar)findViewById(R.id.title_bar);
            curTitle = getString(R.string.publish_place_title);
            titleBar.setTitleActionBar(3, preTitle, preTitlePicId,
            		curTitle, 0, null, 0);
            titleBar.setTitleActionBarListener(new TitleActionBar.TitleActionBarListener() {
				@Override
				public void onActionButtonClicked(TitleActionBar.TitleButton button) {
					// Only the left title button is handled, and it behaves like the back key.
					if (button == TitleActionBar.TitleButton.LEFT) {
						PublishPlaceActivity.this.onBackPressed();
					}
				}
			});
            
            mSearchBox = (EditText)findViewById(R.id.search_box);
            mSearchBox.setHint(R.string.publish_place_search_hint);
            mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The IME search key commits the query at once; returning true consumes the
                    // action so the keyboard does not handle it again.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String q = "";
                        if (v.getText() != null) {
                            q = v.getText().toString().trim();
                        }
                        mQuery = q;
                        doSearch(q);
                        return true;
                    }
                    return false;
                }
            });
            
            mSearchBox.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    // Start search
                    String q = "";
                    if (s != null) {
                        q = s.toString().trim();
                    }
                    // Every non-empty edit starts a search. doSearch interrupts the previous
                    // thread, and Thread.sleep throws when interrupted, so a search replaced
                    // during its one-second delay never sends a request.
                    if (q.length() > 0) {
                        mQuery = q;
                        doSearch(q);
                    } else {
                        // Clearing the box stops any pending search and hides the footer, so
                        // neither a stale result nor a create-place row remains for an empty
                        // query.
                        cancelLastSearch();
                        mQuery = "";
                        HztApp.handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                mFooterView.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });
            
            mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
            
            // The footer is inflated without a parent and attached with addFooterView before
            // setAdapter, which older ListView versions require.
            mFooterView = LayoutInflater.from(HztApp.context).inflate(R.layout.publish_place_list_item_create, null);
            mFooterText = (TextView)mFooterView.findViewById(R.id.create_place_description);
            mFooterView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // With a query, the user confirms a place named after it. Without one, the
                    // user types a name in a dialog. Both paths return the place with the current
                    // coordinates and an empty address.
                    if (mQuery != null && mQuery.length() > 0) {
                        String title = String.format(getResources().getString(R.string.publish_place_add_alert_title), mQuery);
                        new AlertDialog.Builder(PublishPlaceActivity.this)
                        .setTitle(title)
                        .setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PointsOfInterest poi = new PointsOfInterest();
                                poi.name = mQuery;
                                poi.latitude = mLatitude;
                                poi.longitude = mLongitude;
                                poi.address = "";
                                
                                Intent intent = new Intent();
                                intent.putExtra("com.torlaren.minhang.yuan.Object", poi);
                                setResult(RESULT_OK, intent);
                                finish();
                                
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                    } else {
                        final EditText editor = new EditText(PublishPlaceActivity.this);
                        new AlertDialog.Builder(PublishPlaceActivity.this)
                        .setTitle(R.string.publish_place_input_current)
                        .setView(editor)
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Editable e = editor.getText();
                                // An empty name sets no result and keeps the screen open; the
                                // dialog still closes.
                                if (e != null && e.toString().length() != 0) {
                                    PointsOfInterest poi = new PointsOfInterest();
                                    poi.name = e.toString();
                                    poi.latitude = mLatitude;
                                    poi.longitude = mLongitude;
                                    poi.address = "";
                                    
                                    Intent intent = new Intent();
                                    intent.putExtra("com.torlaren.minhang.yuan.Object", poi);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    
                                    dialog.dismiss();
                                }
                            }
                        })
                        .show();
                    }
                }
            });
            // Hidden until setupFooterView finds a latitude in range.
            mFooterView.setVisibility(View.GONE);
            mAdapter = new PlacesAdapter();
            mListView = (ListView)findViewById(R.id.place_list);
            mListView.addFooterView(mFooterView);
            mListView.setAdapter(mAdapter);
            
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    // List positions index the adapter directly because the list has no header
                    // view.
                    intent.putExtra("com.torlaren.minhang.yuan.Object", mAdapter.getItem(position));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            
            locManager = AppLocationManager.getInstance();
            // The flag is cleared before startLocating so its guard lets this first lookup
            // through.
            locating = false;
            startLocating();
        }
    }
    
    private void startLocating() {
        // Check is location in progress
        synchronized(LOCATE_LOCK) {
            if (locating) return;
        }
        locatingThread = TaskUtil.executeProtocol(new LocatingTask(), null);
        // The progress bar is tied to the locating thread; the failure path in LocatingTask closes
        // it with closeProgressBar.
        startProgressBar(R.string.processing_location, locatingThread);
    }
    
    @Override
    protected void onStop() {
        synchronized(LOCATE_LOCK) {
            // Leaving the screen interrupts a running lookup and clears the flag, so a later
            // startLocating call is not blocked.
            if (locating && locatingThread != null && locatingThread.isAlive()) {
                locatingThread.interrupt();
                locating = false;
            }
        }
        
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // REQUEST_LOCATION_SETTING is the code startPlaceActivity uses, so RESULT_OK from the
            // map screen accepts the place whose map was opened.
            case REQUEST_LOCATION_SETTING:
                Intent intent = new Intent();
                intent.putExtra("com.torlaren.minhang.yuan.Object", mClickPoi);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
        }
    }

    private void setupFooterView() {
        String descriptedString;
        
        // Written as a negated range so that NaN, for which every comparison is false, also counts
        // as invalid, as does the 10000 sentinel.
        if (!(mLatitude <= 90 && mLatitude >= -90)) {
            mFooterView.setVisibility(View.GONE);
        } else {
            // With a query, the footer offers to add it as a place. Otherwise it offers to type in
            // the current place.
            if (mQuery != null && mQuery.length() > 0) {
                descriptedString = String.format(getResources().getString(R.string.publish_place_add_hint), mQuery);
            } else {
                descriptedString = getString(R.string.publish_place_input_current);
            }
            mFooterText.setText(descriptedString);
            mFooterView.setVisibility(View.VISIBLE);
        }
    }
    
    private void doSearch(String q) {
        // The previous search is interrupted first, so searchingThread always refers to the newest
        // search.
        cancelLastSearch();
        SearchTask task = new SearchTask(q);
        // onSearchDone is passed as the completion callback, so its result handling runs once the
        // task's protocol call ends.
        searchingThread = TaskUtil.executeProtocol(task, task.onSearchDone);
        
        registerThread(searchingThread);
    }
    
    private void cancelLastSearch() {
        if (searchingThread != null && searchingThread.isAlive()) {
            searchingThread.interrupt();
        }
    }
    
    private void displayProgressBar() {
        synchronized (REQUEST_LOCK) {
            // Each display is paired with one hideProgressBar call from onSearchDone, made only
            // when the task set progressBarShown.
            requestCount++;
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        boolean needHide = false;
        synchronized (REQUEST_LOCK) {
            requestCount--;
            // The clamp stops extra hide calls from driving the count below zero. With two
            // searches shown the count is 2: the first completion leaves 1 and keeps the bar, and
            // the second reaches 0 and hides it.
            if (requestCount < 0) {
                requestCount = 0;
            }
            if (requestCount == 0) {
                needHide = true;
            }
        }
        
        if (needHide) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
    
    private class SearchTask extends AbstractTask {
        
        /**
         * One-second delay in milliseconds; fast typing replaces a task before it sends its
         * request.
         */
        private final static long SEARCH_START_DELAY = 1000;
        
        private String mCurQuery;
        private POIProtocol searchProtocol;
        private long generation;
        /**
         * Set on the UI thread only after displayProgressBar has run, so a task cancelled during
         * its delay never decrements requestCount.
         */
        private boolean progressBarShown = false;
        
        public SearchTask(String query) {
            mCurQuery = query;
        }
        
        public TaskUtil.ProtocolCompletion onSearchDone = new TaskUtil.ProtocolCompletion() {
            
            @Override
            public void onComplete(int code, HztException exception) {
                closeProgressBar();
                
                if (code == 0) {
                    boolean updateUi = false;
                    synchronized (GENERATION_LOCK) {
                        // Only the task holding the newest generation may update the list; results
                        // from older tasks that finish late are dropped.
                        if (generation == searchGeneration) {
                            updateUi = true;
                        }
                    }
                    
                    if (updateUi && mCurQuery.equals(mQuery)) {
                        mAdapter.reload();
                        setupFooterView();
                        
                        // The bar is hidden at once for a current result; the counter is still
                        // decremented below.
                        mProgressBar.setVisibility(View.GONE);
                    }
                } else if (code != HztException.STATUS_CANCELED){
                    onException(code, exception, -1);
                }
                
                if (progressBarShown) {
                    hideProgressBar();
                }
            }
        };


        @Override
        public void execute() throws Exception {
            // There are four cases. No fix with text gives a text search. A fix with no text gives
            // a nearby search. A fix with text gives a combined search. No fix and no text gives
            // no protocol, so execute returns at once, for example with mLatitude 10000 and query
            // "".
            searchProtocol = null;
            if (!(mLatitude <= 90 && mLatitude >= -90)) {
                if (mCurQuery != null && mCurQuery.length() > 0) {
                    searchProtocol = new POIProtocol(mCurQuery);
                }
            } else if (mCurQuery == null || mCurQuery.length() == 0) {
                mCurQuery = "";
                searchProtocol = new POIProtocol(mLatitude, mLongitude);
            } else {
                searchProtocol = new POIProtocol(1, mLatitude, mLongitude, mCurQuery);
            }
            if (searchProtocol != null) {
                // The sleep is the debounce: a newer doSearch interrupts this thread here, and
                // checkCancel stops a task cancelled meanwhile.
                Thread.sleep(SEARCH_START_DELAY);
                checkCancel();
                
                // The generation is taken only after the delay, so only tasks that survive it
                // count, and the last one to start wins.
                synchronized(GENERATION_LOCK) {
                    searchGeneration++;
                    generation = searchGeneration;
                }
                
                synchronized(SEARCH_LOCK) {
                    if (!isSearching) {
                        isSearching = true;
                    }
                }
                
                // The progress bar is a view, so it is shown on the UI thread; the flag is set
                // there so it matches the counter increment.
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        progressBarShown = true;
                        displayProgressBar();
                    }
                });

                // A protocol cancelled through cancel() is not executed; checkCancel then ends the
                // task.
                if (!searchProtocol.isCanceled()) {
                    searchProtocol.execute();
                } else {
                    checkCancel();
                }
            }
        }
        
        @Override
        public void cancel() {
            // Cancelling the task also cancels its protocol, so a request in flight is stopped as
            // well.
            if (searchProtocol != null) {
                searchProtocol.cancel();
            }
            super.cancel();
        }
    }
    
    private class PlacesAdapter extends BaseAdapter {
        
        /**
         * This list is replaced whole by reload rather than changed in place.
         */
        private List<PointsOfInterest> mPlaceList;
        
        public PlacesAdapter() {
            mPlaceList = new ArrayList<PointsOfInterest>();
            reload();
        }
        
        public void reload() {
            // The rows are every stored PointsOfInterest from the DAO, not a list returned by the
            // search protocol; notifyDataSetChanged redraws the list.
            mPlaceList = AbstractDao.getAll(PointsOfInterest.class);
            this.notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return mPlaceList.size();
        }

        @Override
        public PointsOfInterest getItem(int position) {
            return mPlaceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change whenever reload replaces the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, so every field below is set on each call to clear values
            // from an earlier row.
            if (view == null) {
                view = LayoutInflater.from(HztApp.context).inflate(R.layout.publish_place_list_item, parent, false);
            }
            
            TextView name = (TextView) view.findViewById(R.id.place_name);
            TextView addr = (TextView) view.findViewById(R.id.place_footer);
            ImageView iv_map = (ImageView) view.findViewById(R.id.iv_map_indicate);
            PointsOfInterest poi = mPlaceList.get(position);
            name.setText(poi.name);
            // A missing or empty address collapses its line rather than showing blank space.
            if (poi.address != null && poi.address.length() > 0) {
                addr.setVisibility(View.VISIBLE);
                addr.setText(poi.address);
            } else {
                addr.setVisibility(View.GONE);
            }
            // 查看地图
            iv_map.setTag(poi);
            iv_map.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    PointsOfInterest poi = (PointsOfInterest) v.getTag();
                    if (poi != null) {
                        // Remembered so that onActivityResult can return this place when the map
                        // screen confirms it.
                        mClickPoi = poi;
                        startPlaceActivity(poi);
                    }
                }
            });
            return view;
        }
    }
    
    private class LocatingTask extends AbstractTask {
        
        private AppLocationManager.PositioningResultListener locListener = 
                new AppLocationManager.PositioningResultListener() {
            
            @Override
            public void onComplete(final Float latitude, final Float longitude, final String address) {
                
                // A result arriving after cancel is dropped and leaves the activity state
                // unchanged.
                if (isCanceled()) {
                    return;
                }
                
                // The handling touches views and activity fields, so it is posted to the main
                // handler.
                HztApp.handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        synchronized(LOCATE_LOCK) {
                            // Clearing the flag lets startLocating run again.
                            locating = false;
                            locatingThread = null;
                        }
                        // All three values null means the lookup failed. A dialog reports it and
                        // focuses the search box so the user can search by text.
                        if (latitude == null && longitude == null && address == null) {
                            // Error happen
                            closeProgressBar();
                            new AlertDialog.Builder(PublishPlaceActivity.this)
                            .setTitle(R.string.publish_place_get_location_failed_title)
                            .setMessage(R.string.publish_place_get_location_failed_content)
                            .setNeutralButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mSearchBox.requestFocus();
                                    dialog.dismiss();
                                }
                            })
                            .show();
                        } else if (latitude == null || longitude == null) {
                            // Incomplete location, reset to an invalid position
                            mLatitude = 10000.f;
                            mLongitude = 10000.f;
                            mQuery = "";
                        } else {
                            // Do search with this location
                            mLatitude = latitude;
                            mLongitude = longitude;
                            mQuery = "";
                            // With a fix, an empty-query search runs, which SearchTask turns into
                            // a nearby search at these coordinates.
                            doSearch("");
                        }
                    }
                });
            }
        };

        @Override
        public void execute() throws Exception {
            synchronized(LOCATE_LOCK) {
                // The flag is set here on the task's thread, not in startLocating.
                locating = true;
            }
            
            // Start locate
            locManager.doPositioning(locListener);
        }
        
        @Override
        public void cancel() {
            // The listener is removed first, so a late position is not delivered once the task is
            // cancelled.
            locManager.cancelPositioning(locListener);
            super.cancel();
        }
    }
    
    /**
     * 打开地图查看该位置
     */
    private void startPlaceActivity(PointsOfInterest poi) {
        // Locale.US keeps the decimal point a '.', even in locales that use a comma. %f prints six
        // decimals, so 31.2, 121.5 and name N give "geo:31.200000,121.500000?q=N"; the name is
        // inserted as is.
        String paramLoc = String.format(Locale.US, "geo:%f,%f?q=%s", poi.latitude, poi.longitude, poi.name);
        Intent intent = new Intent(this, PlaceActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.String", paramLoc);
        intent.putExtra("com.torlaren.minhang.yuan.flag", 0);
        intent.putExtra("com.torlaren.minhang.yuan.Type", true);
        // The outcome comes back through onActivityResult under REQUEST_LOCATION_SETTING.
        startActivityForResultWithTitle(intent, REQUEST_LOCATION_SETTING, curTitle, curTitlePicId);
    }
}
