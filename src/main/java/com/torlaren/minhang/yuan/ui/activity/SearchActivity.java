/*
 * Lets the user type or pick a keyword, shows keyword suggestions while typing, runs a paged
 * server search and lists the matching notes in a timeline list. Typing starts a delayed
 * suggestion lookup (SearchTask). The search key, a keyword chip or a history row calls
 * searchByKeyword, and its protocol result starts a LoadNotesTask that copies rows from the search
 * store into the adapter. The state field, written only in updateUi, decides which panel is
 * visible: default keywords, suggestions, searching marquee, empty result or result list;
 * asynchronous callbacks read it before acting. Notes updater broadcasts are queued in
 * notificationList and handled one at a time: a parse task, then a completion that applies the
 * head entry and starts the next parse.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.DictionaryDao;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.dao.StoreMgr;
import com.torlaren.minhang.yuan.entity.AbstractStoreItem;
import com.torlaren.minhang.yuan.entity.Keyword;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.NoteStoreItem;
import com.torlaren.minhang.yuan.entity.PushNotification;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.CommentsProtocol;
import com.torlaren.minhang.yuan.protocol.SearchProtocol;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.bases.TimelineBaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.TimelineAdapter;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.ui.timeline.ClockScrollListener;
import com.torlaren.minhang.yuan.ui.timeline.UpdateNotesHelper;
import com.torlaren.minhang.yuan.ui.widget.AudioPlayerView;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.MiscUtils;
import com.torlaren.minhang.yuan.util.NotesUpdater;
import com.torlaren.minhang.yuan.util.NotesUpdaterNotification;
import com.torlaren.minhang.yuan.util.NotesUpdaterNotificationItem;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.helpers.HomeTimelineEmotionPickerDeluxe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends TimelineBaseActivity {

    private static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * Bookmark count at or above which the history list starts folded behind a header that shows
     * the count. With 2 saved keywords the rows are listed directly; with 3 only the header shows
     * until it is tapped.
     */
    private static final int FOLD_BOOKMARK_COUNT = 3;

    /**
     * The five panel states passed to updateUi. They are compared by value, and each one selects a
     * fixed combination of visible panels.
     */
    public static int BEFORE_SEARCH_DEFAULT = 0;
    public static int BEFORE_SEARCH_SUGGEST = 1;
    public static int SEARCH_ING = 2;
    public static int AFTER_SEARCH_EMPTY = 3;
    public static int AFTER_SEARCH_HAS_CONTENT = 4;

    /**
     * Page index of the last loaded result page. It is reset to 0 after a first-page load and
     * incremented after each later page, so refreshDown asks for curPage + 1.
     */
    private int curPage = 0;

    private RelativeLayout timelineContent;
    /**
     * Token taken from NotesUpdater at creation. Only notifications carrying this token may clear
     * the list or raise an error dialog in handleNotesUpdateNotification.
     */
    private int notesUpdaterToken;
    private NotesUpdaterReceiver notesUpdaterReceiver;
    private Handler handler = new Handler();
    /**
     * Held while loaded items are appended to the adapter's list and the adapter is notified.
     */
    private Object mLockAdapter = new Object();
    /**
     * True while no notification parse cycle is running. The receiver and onResume set it false
     * before starting a cycle, and OnNotesUpdateParseDone sets it back.
     */
    private boolean notesUpdaterOnIdle = true;
    /**
     * FIFO queue of notes updater broadcasts. The receiver appends entries, and
     * handleNotesUpdateNotification removes them from the head.
     */
    private List<NotesUpdaterNotification> notificationList;
    /**
     * Cleared when a next-page load starts and set again when that load ends, whether it succeeds
     * or fails, so repeated pull-ups don't request the same page twice.
     */
    private boolean canBackLoadFlag = true;

    private EditText searchBox;
    private LinearLayout searchHistory;
    
    private LinearLayout searchHistoryHeader;
    private TextView searchHistroyCount;
    private ImageView searchBookmarkHeaderMark;
    private LinearLayout searchHistoryItem;
    /**
     * Saved bookmark keywords in display order. A keyword's index here equals the index of its row
     * in searchHistoryItem, and the delete handler removes both by that index.
     */
    private List<String> historyKeywords = new ArrayList<String>();
    
    private ImageView deleteSearch;
    private ImageView addBookmark ;
    private TextView momentCountView ;
    private List<Keyword> defaultKeywords;
    private List<Keyword> suggestKeywords;
    private LinearLayout suggestSearch;
    private LinearLayout suggestSearchLeft;
    private LinearLayout suggestSearchRight;
    private ViewGroup suggestSearchWrap;
    private ProgressBar progressbar;
    private LinearLayout searchResult;
    /**
     * Current panel state. Search callbacks check it so that results arriving after the user has
     * left the searching or result view are dropped.
     */
    private int state = BEFORE_SEARCH_DEFAULT;
    private ClockScrollListener scrollListener;
    private TimelineAdapter mAdapter;

    public ListView lv;

    /* 本地表情选择 */
    public HomeTimelineEmotionPickerDeluxe localEmotionPickerDeluxe;
    private TextView tapRefreshFooter;
    private ImageView flowerFooter;
    private ProgressBar refreshBarFooter;
    private View footerContentView;
    private View footerView;
    
    private StoreMgr storeMgr;
    private LinearLayout searchResultEmpty;
    private TextView searchEmptyKeword;
    private LinearLayout searchIng;
    /**
     * Output of ParseNotesUpdateNotificationTask for the head notification, read afterwards by
     * handleNotesUpdateNotification. All of them are reset to null at the start of each parse, so
     * one notification's items never carry into the next.
     */
    private List<String> sleepArray;
    private List<String> addedArray;
    private List<String> updatedArray;
    private List<String> deletedArray;
    private List<NotesUpdaterNotificationItem> replacedArray;
    private NotesUpdater notesUpdater;
    private String mQuery;
    /**
     * Thread of the current suggestion SearchTask. cancelLastSearch interrupts it when a new
     * lookup starts or the box is emptied.
     */
    private TaskUtil.TaskThread searchingThread;
    private Object GENERATION_LOCK = new Object();
    /**
     * Bumped by each SearchTask after its delay. A task applies its suggestions only if its own
     * generation still equals this value, so an older task that finishes late is ignored.
     */
    private long searchGeneration = 0L;
    private Object REQUEST_LOCK = new Object();
    /**
     * Number of lookups currently showing the progress bar. The bar is hidden only when this count
     * returns to zero.
     */
    private int requestCount = 0;
    
    private Object SEARCH_LOCK = new Object();
    private boolean isSearching = false;
    
    /**
     * Start delay in ms for the next keyword view's scale-in animation. Each inflated keyword adds
     * 45, so keyword views pop in one after another; the fourth view starts at 135 ms. It is reset
     * to 0 before each rebuild.
     */
    private long scaleAmOffset = 0;
    private Timer updateSearchMarqueeTimer;
    /**
     * Advanced on every marquee tick. updateSearchMarquee takes it modulo the child count to pick
     * the highlighted child.
     */
    private int curFocus = 0;
    /**
     * Total hit count reported by the first-page search, shown in the result header.
     */
    private int searchTotal = 0;
    
    private final int AnimationOffsetBetweenView = 45;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity);

        // Adapter subclass whose emotion picker request first hides the soft keyboard and then
        // shows the local picker with the same arguments.
        mAdapter = new TimelineAdapter(this, null, 4, false) {
            @Override
			public void toggleEmotionPicker(View paramView, Note note, String paramString, 
					HashMap<String, String> visitUserIconMap, int offset) {
            	hintSoftKeyboard();
				localEmotionPickerDeluxe.show(paramView, note, paramString, visitUserIconMap, offset);
			}
        };
        
        timelineContent = (RelativeLayout) findViewById(R.id.timeline_container);
        lv = (ListView) findViewById(R.id.searchListView);
        // The screen needs this list view; without it, the else branch finishes the activity at
        // once.
        if(lv != null){
            lv.setOnTouchListener(new ListViewOnTouchListener());
            // Adds the header and footer before setAdapter below, which older Android versions
            // require for header views. It also creates the footer views that the load and pull-up
            // code use.
            addHeaderAndFooterView();

            localEmotionPickerDeluxe = new HomeTimelineEmotionPickerDeluxe(this, mAdapter, getDefaultCallBack(handler), false);

            scrollListener = new ClockScrollListener(this, mAdapter, lv, null, true);
            lv.setOnScrollListener(scrollListener);
            lv.setAdapter(mAdapter);
            
            // Queues notes updater broadcasts for this screen. It is unregistered in onDestroy.
            notesUpdaterReceiver = new NotesUpdaterReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torlaren.minhang.yuan.notesupdater");
            registerReceiver(notesUpdaterReceiver, filter);
            notificationList = new ArrayList<NotesUpdaterNotification>();

            // Store that holds the notes found by a search. Each new search clears it;
            // LoadNotesTask and the update handlers read it by combin_id.
            storeMgr = StoreMgr.openSearchStore();
            notesUpdater = new NotesUpdater(HztApp.context, "search", null, Note.NotesFromSearch, 0);

            // Captures the current sequence value as this screen's token.
            notesUpdaterToken = NotesUpdater.notesUpdaterTokenSequence;

            searchBox = (EditText) findViewById(R.id.search_box);
            // The keyboard's search action runs a first-page search on the trimmed text, or shows
            // a toast when the text is empty. It returns true for the search action either way and
            // false for any other action, so other actions keep their default handling.
            searchBox.setOnEditorActionListener(new EditText.OnEditorActionListener() {
        		
        		@Override
        		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean consummated = false;
        			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String keyword = "";
                        if(v.getText() != null){
                            keyword = v.getText().toString().trim();
                        }
        						
        				if (keyword.length() > 0) {
        					mQuery = keyword;
        					searchByKeyword(keyword, 0);
        				} else {
        					activityToast.show(R.string.keyword_text_cannot_be_empty, Toast.LENGTH_LONG);
        				}
        				consummated = true;
        			} 
                    
                    return consummated;
        		}
		    });
            searchBox.setHint(R.string.search_hint);
            // Each edit that leaves a non-empty trimmed text different from mQuery starts a new
            // delayed suggestion lookup and shows the suggestion panel with the old suggestions
            // cleared. Emptying the box cancels the pending lookup and returns to the default
            // panel.
            searchBox.addTextChangedListener(new EmotionTextWatcher(searchBox, new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    String search = "";
                    if (s != null) {
                        search = s.toString().trim();
                    }

                    if (search.length() > 0) {
                        // Comparing with mQuery keeps a lookup from starting when the text is
                        // unchanged. For example, typing a trailing space after "tea" still trims
                        // to "tea".
                        if (!search.equals(mQuery)) {
                            mQuery = search;
                            doSearch(search);
                            
                            suggestKeywords = null;
                            updateUi(BEFORE_SEARCH_SUGGEST);
                        }
                    } else {
                    	cancelLastSearch();
                    	updateUi(BEFORE_SEARCH_DEFAULT);
                    	mQuery = "";
                    }
                }
            }));

            progressbar = (ProgressBar) findViewById(R.id.progressbar);
            suggestSearch = (LinearLayout) findViewById(R.id.suggest_search);
            suggestSearchLeft = (LinearLayout) findViewById(R.id.suggest_search_left);
            suggestSearchRight = (LinearLayout) findViewById(R.id.suggest_search_right);
            suggestSearchWrap = (ViewGroup) findViewById(R.id.suggest_search_wrap);
            
            searchHistory = (LinearLayout) findViewById(R.id.search_history);
            searchResult = (LinearLayout) findViewById(R.id.search_result);
            
            searchHistoryHeader = (LinearLayout) findViewById(R.id.search_history_header);
            searchHistroyCount = (TextView) findViewById(R.id.search_history_count);
            searchBookmarkHeaderMark = (ImageView) findViewById(R.id.search_bookmark);
            // Tapping the header toggles the folded history rows and swaps the arrow between its
            // collapse and expand images.
            searchHistoryHeader.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(searchHistoryItem.getVisibility() == View.GONE){
                        searchHistoryItem.setVisibility(View.VISIBLE);
                        searchBookmarkHeaderMark.setImageResource(R.drawable.search_bookmark_collapse);
                    }else{
                        searchHistoryItem.setVisibility(View.GONE);
                        searchBookmarkHeaderMark.setImageResource(R.drawable.search_bookmark_expand);
                    }
                }
            });
            searchHistoryItem = (LinearLayout) findViewById(R.id.search_history_item);
            
            deleteSearch  = (ImageView) findViewById(R.id.search_delete);
            momentCountView = (TextView) findViewById(R.id.search_count); 
            // Empties the box, the search store and the listed results, then shows the default
            // panel.
            deleteSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchBox.setText("");
                    searchBox.setSelection(0);
                    storeMgr.clear();
                    mAdapter.listStoreItems.clear();
                    mAdapter.notifyDataSetChanged();
                    updateUi(BEFORE_SEARCH_DEFAULT);
                }
            });
            
            addBookmark = (ImageView) findViewById(R.id.search_add_bookmark);
            addBookmark.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Appends the current query to the bookmarks and saves the whole list. The
                    // button hides because the query is now saved; updateSearchResultHeaderItem
                    // keeps it hidden for saved queries, so the same query is not added twice.
                    historyKeywords.add(mQuery);
                    DictionaryDao.saveSearchKeyword(historyKeywords);
                    addBookmark.setVisibility(View.GONE);
                }
            });

            searchResultEmpty = (LinearLayout) findViewById(R.id.search_result_empty);
            searchEmptyKeword = (TextView) findViewById(R.id.empty_result_keyword);
            searchIng = (LinearLayout) findViewById(R.id.search_ing);
            
            // A null keyword requests the default keyword set; the callback sorts it and lays it
            // out.
            getSearchKeyword(null);
            // Bookmarks are loaded before the updateUi call below, so setSearchHistory sees them
            // in the default state.
            initSearchHistroy();

            updateUi(BEFORE_SEARCH_DEFAULT);
        }else{
        	finish();
        }
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		
	}
    
    /**
     * Starts a suggestion lookup for q after stopping the previous one. The task's onSearchDone
     * receives the result.
     */
    private void doSearch(String q){
    	cancelLastSearch();
    	SearchTask task = new SearchTask(q);
    	searchingThread = TaskUtil.executeProtocol(task, task.onSearchDone);
    	registerThread(searchingThread);
    }
    
    /**
     * Only a thread that is still alive is interrupted. An interrupt during SearchTask's
     * one-second sleep makes Thread.sleep throw InterruptedException, which ends that task's
     * execute.
     */
    private void cancelLastSearch(){
    	if(searchingThread != null && searchingThread.isAlive()){
    		searchingThread.interrupt();	
    	}
    }
    
    /**
     * Counts this request under REQUEST_LOCK before showing the bar. With two overlapping lookups
     * the count goes 1 then 2; the first finish drops it to 1 and keeps the bar, and the second
     * drops it to 0 and hides it.
     */
    private void displayProgressBar() {
        synchronized (REQUEST_LOCK) {
            requestCount++;
        }

        progressbar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        boolean reset = false;

        synchronized (REQUEST_LOCK) {
        	requestCount--;
        	
            // Clamps the count at zero if hides outnumber shows, so a later show/hide pair still
            // hides the bar.
            if (requestCount < 0) {
            	requestCount = 0;
            }

            if (0 == requestCount) {
                reset = true;
            }
        }

        if (reset) {
        	progressbar.setVisibility(View.GONE);
        }
    }
    
    /**
     * Records the state before rebuilding any views, because setDefaultSearchKeywordView and
     * setSuggestSearchKeywordView do nothing unless the state matches. Every branch stops the
     * marquee timer; only SEARCH_ING starts a new one, ticking every 500 ms with no initial delay.
     */
    private void updateUi(int state){
    	
        this.state = state;
        if(state == BEFORE_SEARCH_DEFAULT){
        	timelineContent.setVisibility(View.GONE);
        	suggestSearch.setVisibility(View.VISIBLE);
        	// In the default state the history panel's visibility comes from setSearchHistory,
        	// which hides it when no keyword is saved.
        	setSearchHistory();
        	searchIng.setVisibility(View.GONE);
        	cancelTimer();
        	setDefaultSearchKeywordView();
        	searchResultEmpty.setVisibility(View.GONE);
        	searchResult.setVisibility(View.GONE);
            suggestSearchWrap.setVisibility(View.GONE);
        }else if(state == BEFORE_SEARCH_SUGGEST){
        	timelineContent.setVisibility(View.GONE);
        	suggestSearch.setVisibility(View.GONE);
        	searchHistory.setVisibility(View.GONE);
        	searchIng.setVisibility(View.GONE);
        	cancelTimer();
        	suggestSearchWrap.setVisibility(View.VISIBLE);
        	setSuggestSearchKeywordView();
        	searchResultEmpty.setVisibility(View.GONE);
        	searchResult.setVisibility(View.GONE);
        }else if(state == AFTER_SEARCH_EMPTY){
        	timelineContent.setVisibility(View.GONE);
        	suggestSearch.setVisibility(View.VISIBLE);
        	setDefaultSearchKeywordView();
        	searchHistory.setVisibility(View.GONE);
        	searchIng.setVisibility(View.GONE);
        	cancelTimer();
        	searchResultEmpty.setVisibility(View.VISIBLE);
        	searchEmptyKeword.setText(mQuery);
        	searchResult.setVisibility(View.GONE);
            suggestSearchWrap.setVisibility(View.GONE);
        }else if(state == AFTER_SEARCH_HAS_CONTENT){
            // Scrolls the result list back to its top for a fresh result set.
            lv.setSelection(0);
        	timelineContent.setVisibility(View.VISIBLE);
        	suggestSearch.setVisibility(View.GONE);
        	searchHistory.setVisibility(View.GONE);
        	searchResultEmpty.setVisibility(View.GONE);
        	searchIng.setVisibility(View.GONE);
        	cancelTimer();
        	searchResult.setVisibility(View.VISIBLE);
        	updateSearchResultHeaderItem();
            suggestSearchWrap.setVisibility(View.GONE);
        }else if(state == SEARCH_ING){
        	timelineContent.setVisibility(View.GONE);
        	suggestSearch.setVisibility(View.GONE);
        	searchHistory.setVisibility(View.GONE);
        	searchResultEmpty.setVisibility(View.GONE);
        	searchIng.setVisibility(View.VISIBLE);
        	cancelTimer();
        	updateSearchMarqueeTimer = new Timer();
        	updateSearchMarqueeTimer.scheduleAtFixedRate(new TimeUpdateTask(), 0, 500);
        	searchResult.setVisibility(View.GONE);
            suggestSearchWrap.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the bookmark button only when the trimmed query is not saved yet, and writes
     * searchTotal into the count text through a format resource.
     */
    private void updateSearchResultHeaderItem(){
        if (historyKeywords.contains(mQuery.trim())) {
            addBookmark.setVisibility(View.GONE);
        } else {
            addBookmark.setVisibility(View.VISIBLE);
        }
    	
    	momentCountView.setText(String.format(getResources().getString(R.string.keyword_search_count), searchTotal));
    }
    
    /**
     * Stops the marquee timer and resets curFocus, so the next marquee starts again from the first
     * child.
     */
    private void cancelTimer(){
    	if (updateSearchMarqueeTimer != null) {
    		updateSearchMarqueeTimer.cancel();
    		updateSearchMarqueeTimer = null;
        }
    	
    	curFocus = 0;
    }
    
    /**
     * Rebuilds the grouped default keyword columns, but only in the default or empty-result state.
     * Each pass takes the category of the first remaining keyword; inflateKeywordSearchItemView
     * removes every keyword of that category from the working copy, so the loop ends. Groups
     * alternate left, right, left: with cats [1,1,3,2] the cat 1 group goes left, cat 3 right and
     * cat 2 left.
     */
    private void setDefaultSearchKeywordView(){
    	List<Keyword> list = new ArrayList<Keyword>();
    	if(state == BEFORE_SEARCH_DEFAULT || state == AFTER_SEARCH_EMPTY){
	        if(defaultKeywords != null){
	            list.addAll(defaultKeywords);
	        }
	        int i = 0;
	        scaleAmOffset = 0;
	        suggestSearchLeft.removeAllViews();
	        suggestSearchRight.removeAllViews();
	        // 每次按第一个关键词的类别生成一组，并从列表中移除该类别的关键词，左右两列交替放置
	        while(list.size() > 0 ){
	        	if(i % 2 == 0){
	        		suggestSearchLeft.addView(inflateKeywordSearchItemView(list, list.get(0).cat));
	        	}else{
	        		suggestSearchRight.addView(inflateKeywordSearchItemView(list, list.get(0).cat));
	        	}
	        	i ++;
	        }
    	}
    }
    
    /**
     * Rebuilds the suggestion container as a flat run of keyword views in list order, only in the
     * suggestion state. A null suggestion list just empties it.
     */
    private void setSuggestSearchKeywordView(){
        List<Keyword> list = new ArrayList<Keyword>();
        if(state == BEFORE_SEARCH_SUGGEST){
            if(suggestKeywords != null){
                list.addAll(suggestKeywords);
            }
            scaleAmOffset = 0;
            suggestSearchWrap.removeAllViews();
            while(list.size() > 0 ){
            	suggestSearchWrap.addView(inflateKeywordItemView(list.get(0)));
                list.remove(0);
            }
        }
    }
    
    /**
     * Builds one category block titled by the category text. Matching keywords are moved out of
     * list into the block, and i-- keeps the index on the element that shifted into the removed
     * slot. Cats 2 and 4 go into the wrap container and all others into the linear container; only
     * the container in use is left visible.
     */
    private View inflateKeywordSearchItemView(List<Keyword> list, int cat){
        View view = LayoutInflater.from(this).inflate(R.layout.keyword_search_item, null, false);  
        TextView keywordClass = (TextView) view.findViewById(R.id.keyword);
        keywordClass.setText(Keyword.getKeywordCategroyByCat(cat));
        LinearLayout keywordContainer = (LinearLayout) view.findViewById(R.id.keyword_container);
        ViewGroup keywordContainerWrap = (ViewGroup) view.findViewById(R.id.keyword_container_wrap);
        for(int i = 0; i < list.size(); i++){
        	if(cat == list.get(i).cat){
        		if(cat != 4 && cat != 2){
        			keywordContainer.setVisibility(View.VISIBLE);
        			keywordContainerWrap.setVisibility(View.GONE);
        			keywordContainer.addView(inflateKeywordItemView(list.get(i)));
        		}else{
        			keywordContainer.setVisibility(View.GONE);
        			keywordContainerWrap.setVisibility(View.VISIBLE);
                    keywordContainerWrap.addView(inflateKeywordItemView(list.get(i)));
        		}
                list.remove(i);
        		i--;
        	}
        }
        
        return view;
    }
    
    /**
     * Makes one clickable keyword view. Cats 2 and 4 become a 34 dp square ImageView; cat 3 uses
     * the user layout with an emotion-rendered name and a loaded icon; any other cat uses a text
     * chip whose background depends on the category. Every view starts a staggered scale-in and
     * searches its keyword when tapped.
     */
    private View inflateKeywordItemView(Keyword convertView){
    	View view;
    	ImageView iconView;
    	TextView userName;
        ImageView userIcon;
        TextView keywordName;
        ImageView keywordIcon;
        if(convertView.cat == 2){

        	view = iconView = new ImageView(this);
        	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams
        	(ViewUtils.dipToPx(this,34), ViewUtils.dipToPx(this,34));
            iconView.setLayoutParams(param);
            iconView.setOnClickListener(new SearchActivity.KeyWordOnClickListener(convertView));
            iconView.startAnimation(getScaleAnimation(scaleAmOffset));
            scaleAmOffset += AnimationOffsetBetweenView;
        	
        }else if(convertView.cat == 4){

        	view = iconView = new ImageView(this);
        	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams
        	(ViewUtils.dipToPx(this,34), ViewUtils.dipToPx(this,34));
            iconView.setLayoutParams(param);
            iconView.setOnClickListener(new SearchActivity.KeyWordOnClickListener(convertView));
            iconView.startAnimation(getScaleAnimation(scaleAmOffset));
            scaleAmOffset += AnimationOffsetBetweenView;
        	
        }else if(convertView.cat == 3){

        	view = LayoutInflater.from(this).inflate(R.layout.keyword_item_for_user, null, false);  
        	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dipToPx(this, 41F));             	
            view.setLayoutParams(param);
            userName = (TextView) view.findViewById(R.id.user_name);
            userName.setVisibility(View.VISIBLE);
            EmotionManager.dealContent(userName, convertView.keyword);
            userIcon = (ImageView) view.findViewById(R.id.user_icon);
            ImageLoader.loadKeywordUserIcon(userIcon, this, convertView.icon, R.color.light_gray);
            view.setOnClickListener(new SearchActivity.KeyWordOnClickListener(convertView));
            view.startAnimation(getScaleAnimation(scaleAmOffset));
            scaleAmOffset += AnimationOffsetBetweenView;

        }else{
            
        	view = LayoutInflater.from(this).inflate(R.layout.keyword_item, null, false);  
        	LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                   ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);             	
        	view.setLayoutParams(param);
            view.setBackgroundResource(Keyword.getBackGroundCategroyByCat(convertView.cat));
            keywordName = (TextView) view.findViewById(R.id.keyword);
            keywordName.setVisibility(View.VISIBLE);
            keywordName.setText(convertView.keyword);
            keywordIcon = (ImageView) view.findViewById(R.id.keyword_icon);
            keywordIcon.setVisibility(View.GONE);
            view.setOnClickListener(new SearchActivity.KeyWordOnClickListener(convertView));
            view.startAnimation(getScaleAnimation(scaleAmOffset));
            scaleAmOffset += AnimationOffsetBetweenView;
        }
        

        return view;
    }
    
    /**
     * Selects exactly one child of the searching panel and deselects the rest. With 3 children and
     * num 7, 7 % 3 = 1, so the second child is highlighted.
     */
    private void updateSearchMarquee(int num){
    	int count = searchIng.getChildCount();
    	int selected = num % count;
    	for(int i = 0 ; i < count ; i++){
    		if(i == selected){
    			searchIng.getChildAt(i).setSelected(true);
    		}else{
    			searchIng.getChildAt(i).setSelected(false);
    		}
    	}
    }
    
    /**
     * 获得缩放的动画
     * 
     * @param offset
     *            动画启动时间的偏移量
     * @return
     */
    private Animation getScaleAnimation(long offset) {
        // The pivot sits at the view's own center, so the view grows outward from the middle, from
        // zero to full size over 500 ms after the given offset.
        float cx = 0.5F;
        float cy = 0.5F;

        ScaleAnimation scaleAm = new ScaleAnimation(0F, 1F, 0F, 1F, ScaleAnimation.RELATIVE_TO_SELF, cx,
                ScaleAnimation.RELATIVE_TO_SELF, cy);
        scaleAm.setInterpolator(this, android.R.anim.accelerate_decelerate_interpolator);
        scaleAm.setDuration(500L);
        scaleAm.setFillAfter(false);
        scaleAm.setStartOffset(offset);

        return scaleAm;
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // While the screen was hidden, broadcasts were only queued. They are applied here.
        if(notificationList.size() > 0 && notesUpdaterOnIdle){
        	notesUpdaterOnIdle = false;
        	parseNotesUpdateNotification();
        }
        // When results are showing, the list is redrawn on return.
        if(state == AFTER_SEARCH_HAS_CONTENT){
        	mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * A null keyword fetches the default keyword set; any other keyword fetches suggestions and
     * switches to the suggestion panel. Collections.sort uses Keyword's natural ordering, so
     * Keyword must be Comparable.
     */
    private void getSearchKeyword(final String keyword){

        final SearchProtocol protocol = SearchProtocol.getSearchProtocol(keyword);

        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, HztException e) {
                if (resultCode == 0) {
                    if (keyword == null) {
                        defaultKeywords = protocol.getResult();
                        if(defaultKeywords != null)
                            Collections.sort(defaultKeywords);
                        setDefaultSearchKeywordView();
                    } else {
                        suggestKeywords = protocol.getResult();
                        if(suggestKeywords != null)
                            Collections.sort(suggestKeywords);
                        updateUi(BEFORE_SEARCH_SUGGEST);
                    }
                } else {
                    onException(resultCode, e, -1);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and then cancels the marquee timer, so no queued tick runs
        // after this point.
        try{
            if (null != notesUpdaterReceiver) {
                unregisterReceiver(notesUpdaterReceiver);
            }
        }catch(SecurityException e){
            
        }

        cancelTimer();
        super.onDestroy();
    }

    
    /**
     * Returns false for every push notification.
     */
    @Override
    protected boolean onNotificationReceived(PushNotification push) {
        return false;
    }

    /**
     * args[0] is an action tag. "emotion" passes a combin id and an emotion key to addEmotion, and
     * "delete" passes args[1] to removeNoteFromNetwork; any other tag is ignored.
     */
    @Override
	public BaseActivity.DefaultCallBack getDefaultCallBack(Handler handler) {
	    return new BaseActivity.DefaultCallBack(handler){
	        @Override
	        public void execute(Object... args) {
	            if (args[0].equals("emotion")){
                    addEmotion((String) args[1], (Integer) args[2]);
                } else if (args[0].equals("delete")) {
                    notesUpdater.removeNoteFromNetwork((String) args[1]);
                }
	        }
	    };
	}

    /**
     * Carries its keyword and starts a first-page search for it when the view is tapped.
     */
    private class KeyWordOnClickListener implements View.OnClickListener {
        
        private Keyword keyword;

        public KeyWordOnClickListener(Keyword keyword) {
            this.keyword = keyword;
        }
		@Override
		public void onClick(View v) {
            searchByKeyword(keyword.keyword, 0);
		}
    }

    /**
     * Loads the next page only when results are listed and no next-page load is running. The flag
     * cleared here is restored by LoadNotesTask's completion or by the failure path in
     * searchByKeyword. The pull-up gesture and the footer tap both call this.
     */
    @Override
    public void refreshDown() {
        if (mAdapter.listStoreItems.size() != 0 && canBackLoadFlag) {
            canBackLoadFlag = false;
            searchByKeyword(mQuery, curPage + 1);
        }
    }

    @Override
    public void updateNotes(List<String> noteIds) {
    }

    @Override
    protected AudioPlayerView getAudioPlayer() {
        return (AudioPlayerView) findViewById(R.id.audio_player);
    }

    /**
     * Ignores ids that give an empty note id, missing notes and drafts; otherwise it posts the
     * emotion in an AddEmotionTask.
     */
    private void addEmotion(String combinId, int emotionKey) {

        String noteId = MiscUtils.idFromCombinId(combinId);

        if (noteId == null || noteId.length() == 0) {
            return;
        }

        Note note = NoteDao.getNoteByID(noteId);

        if (null != note && !note.isDraft()) {
            AddEmotionTask task = new AddEmotionTask(combinId, emotionKey);
            TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, task.onEmotionAdded);
            registerThread(thread);
        }
    }

    /**
     * Binary search of the adapter's list by combin id. Callers treat -1 as "not listed".
     */
    private int getNoteIndexByConbinId(String conbinId) {
    	return MiscUtils.binarySearchIndex(conbinId, false, (ArrayList<NoteStoreItem>) mAdapter.listStoreItems);
    }

    /**
     * Posts an emotion to the server and then records it on the local note. On success it
     * broadcasts an update for the combin id, which reaches this screen's own receiver too. A 404
     * removes the note from the stores and shows a toast; other errors go to onException.
     */
    private class AddEmotionTask extends AbstractTask {

        private String noteId;
        private int emotionType;
        private String combinId;

        private AddEmotionTask(String combinId, int emotionType) {
            noteId = MiscUtils.idFromCombinId(combinId);
            this.emotionType = emotionType;
            this.combinId = combinId; 
        }

        @Override
        public void execute() throws Exception {

            // The server call runs first; if it throws, the local note is left unchanged.
            CommentsProtocol protocol = new CommentsProtocol(this.noteId, this.emotionType);
            protocol.execute();

            Set<String> noteIds = new HashSet<String>();
            noteIds.add(noteId);
            
            Note.addEmotionToNote(noteId, this.emotionType);
        }

        public TaskUtil.ProtocolCompletion onEmotionAdded = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int result, HztException e) {
                if (result == 0) {
					if (combinId != null) {
						List<String> combinlist = new ArrayList<String>();
						combinlist.add(combinId);
						NotesUpdater.notifyNotesUpdated(combinlist,
								HztApp.context);
					}
				} else if (result == 404) {
					NotesUpdater.removeNoteFromStores(combinId, SearchActivity.this);
					activityToast.show(R.string.note_detail_note_not_exist, Toast.LENGTH_LONG);
				} else {
					onException(result, e, -1);
				}
            }

        };
    }

    /**
     * Runs the parse task for the head notification; OnNotesUpdateParseDone then applies what it
     * found.
     */
    private void parseNotesUpdateNotification() {
        ParseNotesUpdateNotificationTask task = new ParseNotesUpdateNotificationTask();
        TaskUtil.executeProtocol(task, new OnNotesUpdateParseDone());
    }

    /**
     * Applies the head notification, which also removes it, and starts the next parse while
     * entries remain, so the chain stops once the queue is empty. If applying throws
     * ArrayIndexOutOfBoundsException, the error is reported, the head entry is dropped and the
     * chain continues.
     */
    private class OnNotesUpdateParseDone implements TaskUtil.ProtocolCompletion {

        @Override
        public void onComplete(int resultCode, HztException e) {
            try{
                if (0 != notificationList.size()) {
                    handleNotesUpdateNotification();
    
                    parseNotesUpdateNotification();
                }
            }catch(ArrayIndexOutOfBoundsException ex){
                UmengAnalyticsUtil.errorReport(ex);
                if (notificationList.size() > 0) {
                    notificationList.remove(0);
                    parseNotesUpdateNotification();
                }
            }
            notesUpdaterOnIdle = true;
        }
    }

    /**
     * Sorts the head notification's items into per-type id lists. A sleep-type notification keeps
     * only its first item's id. A non-zero code or null items leaves every list null, so the
     * handler only does the token checks and removes the entry.
     */
    private class ParseNotesUpdateNotificationTask extends AbstractTask {

        @Override
        public void execute() throws Exception {

            if (0 == notificationList.size()) {
                return;
            }

            sleepArray = null;
            addedArray = null;
            updatedArray = null;
            deletedArray = null;
            replacedArray = null;

            NotesUpdaterNotification notification = notificationList.get(0);

            if (0 == notification.code) {
                List<NotesUpdaterNotificationItem> array = notification.items;
                if (null != array) {
                    if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_SLEEP_NOTE_ADDED) {
                        sleepArray = new ArrayList<String>();
                        if (array.size() > 0) {
                            NotesUpdaterNotificationItem item = array.get(0);

                            sleepArray.add(item.combinId);
                        }
                    } else {
                        // 分析Notification的items条目

                        addedArray = new ArrayList<String>();
                        updatedArray = new ArrayList<String>();
                        deletedArray = new ArrayList<String>();
                        replacedArray = new ArrayList<NotesUpdaterNotificationItem>();

                        for (NotesUpdaterNotificationItem item : array) {
                            if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_ADDED) {
                                addedArray.add(item.combinId);
                            } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_UPDATED) {
                                updatedArray.add(item.combinId);
                            } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_DELETED) {
                                deletedArray.add(item.combinId);
                            } else if (item.type == NotesUpdaterNotificationItem.NOTE_UPDATE_TYPE.NOTE_UPDATE_TYPE_REPLACED) {
                                replacedArray.add(item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts a note at its sorted position when it is not listed yet, exists in NoteDao and has
     * exactly one row in the search store. sqlEscapeString quotes and escapes the id so it is
     * compared as a SQL string literal.
     */
    private void noteUpdateSleep(List<String> array) {
        String combinId = array.get(0);

        if (getNoteIndexByConbinId(combinId) == -1) {
            String id = MiscUtils.idFromCombinId(combinId);
            Note note = NoteDao.getNoteByID(id);

            if (note != null) {
					int index = MiscUtils.binaryInsertIndex(combinId, true,
							(ArrayList) mAdapter.listStoreItems);
                String where = String.format("combin_id=%s", DatabaseUtils.sqlEscapeString(combinId));
                List<? extends AbstractStoreItem> itemStores = storeMgr.listWithWhereClause(where, false, 1);
                if (itemStores != null && itemStores.size() == 1) {
                    NoteStoreItem itemStore = (NoteStoreItem) itemStores.get(0);
                    if (itemStore != null) {
                        mAdapter.listStoreItems.add(index, itemStore);
						notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Same insert rule as noteUpdateSleep, applied to each id, with one adapter refresh at the end
     * if anything was inserted.
     */
    private void noteUpdateAdded(List<String> array) {
        Boolean needReloadData = false;

        for (String combinId : array) {
            if (getNoteIndexByConbinId(combinId) == -1) {

					int index = MiscUtils.binaryInsertIndex(combinId, true,
							(ArrayList) mAdapter.listStoreItems);
                String where = String.format("combin_id=%s", DatabaseUtils.sqlEscapeString(combinId));
                List<? extends AbstractStoreItem> itemStores = storeMgr.listWithWhereClause(where, false, 1);
                if (itemStores != null && itemStores.size() == 1) {
                    NoteStoreItem itemStore = (NoteStoreItem) itemStores.get(0);
                    if (itemStore != null) {
                        mAdapter.listStoreItems.add(index, itemStore);
                        needReloadData = true;
                    }
                }
            }
        }

        if (needReloadData) {
				notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updated notes keep their place; the list is only redrawn when at least one of the ids is
     * listed.
     */
    private void noteUpdateUpdated(List<String> array) {
        Boolean needReloadData = false;

        for (String combinId : array) {
            if (getNoteIndexByConbinId(combinId) != -1) {
                needReloadData = true;
            }
        }

        if (needReloadData) {
				notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes each listed id. The index is looked up again for every id, so earlier removals in
     * the same batch are taken into account.
     */
    private void noteUpdateDeleted(List<String> array) {
        Boolean needReloadData = false;

        for (String combinId : array) {
            int index = getNoteIndexByConbinId(combinId);
            if (index != -1) {
                mAdapter.listStoreItems.remove(index);
                needReloadData = true;
            }
        }

        if (needReloadData) {
				notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the old id and then inserts the new one only if it sorts at or after the current
     * last item, is not already listed and has exactly one store row. If the list ends with "b", a
     * new id "c" is inserted and a new id "a" is not. An empty list returns at once, and a list
     * emptied by the removal skips the insert.
     */
    private void noteUpdateReplaced(List<NotesUpdaterNotificationItem> array) {
        Boolean needReloadData = false;

        if (mAdapter.listStoreItems.size() == 0) {
            return;
        }

        for (NotesUpdaterNotificationItem item : array) {
            String newCombinId = item.combinId;
            String oldCombinId = item.oldCombinId;

            int index = getNoteIndexByConbinId(oldCombinId);
            if (index != -1) {
                mAdapter.listStoreItems.remove(index);
                needReloadData = true;
            }

            if (mAdapter.listStoreItems.size() == 0) {
                continue;
            }
            NoteStoreItem lastItem = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1);
					if (newCombinId.compareTo(lastItem.combinId) >= 0
							&& getNoteIndexByConbinId(newCombinId) == -1) {
						String where = String.format("combin_id=%s",
								DatabaseUtils.sqlEscapeString(newCombinId));
                List<? extends AbstractStoreItem> itemStores = storeMgr.listWithWhereClause(where, false, 1);
                if (itemStores != null && itemStores.size() == 1) {
                    NoteStoreItem itemStore = (NoteStoreItem) itemStores.get(0);
					// The insert index is computed after the old entry was removed, so it matches
					// the current list.
					index = MiscUtils.binaryInsertIndex(newCombinId, true,
							(ArrayList) mAdapter.listStoreItems);
                    if (itemStore != null) {
                        mAdapter.listStoreItems.add(index, itemStore);
                        needReloadData = true;
                    }
                }
            }
        }

        if (needReloadData) {
				notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the parsed head notification. Only code-0 notifications change the list, and a clear
     * is honoured only when the token matches; it runs before the parsed lists, so items in the
     * same notification land in the emptied list. Sleep items exclude all other types. The head
     * entry is removed at the end in every case.
     */
    private void handleNotesUpdateNotification() {
        if (0 == notificationList.size()) {
            return;
        }

        NotesUpdaterNotification notification = notificationList.get(0);

        if (0 == notification.code) {
            if (notesUpdaterToken == notification.token) {
                if (notification.clear) {
                    mAdapter.listStoreItems.clear();
						notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
                    mAdapter.notifyDataSetChanged();
                }
            }

            if (null != sleepArray && sleepArray.size() > 0) {

                noteUpdateSleep(sleepArray);

            } else {

                if (null != addedArray && addedArray.size() > 0) {

                    noteUpdateAdded(addedArray);

                }

                if (null != updatedArray && updatedArray.size() > 0) {

                    noteUpdateUpdated(updatedArray);

                }

                if (null != deletedArray && deletedArray.size() > 0) {

                    noteUpdateDeleted(deletedArray);

                }

                // 处理replaced
                if (null != replacedArray && replacedArray.size() > 0) {

                    noteUpdateReplaced(replacedArray);

                }

            }
        }

        // Reports an error only for this screen's own token, for a non-latest deleted-type update,
        // with a code other than 0 or 404.
        if (notesUpdaterToken == notification.token) {
            if (NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_LATEST != notification.updateType) {
                if (notification.updateType == NotesUpdaterNotification.UPDATE_TYPE.UPDATE_TYPE_DELETED) {
                    // 404表示帖子已不存在，不提示错误
                    if (0 != notification.code
                            && 404 != notification.code) {
                        HztException e = new HztException(notification.code);
                        onException(notification.code, e, -1);
                    }
                }
            }
        }

        if (notificationList.size() > 0) {
            notificationList.remove(0);
        }
    }

    /**
     * Appends each broadcast to the queue and starts a parse cycle only when the screen is
     * showing, this is the only queued entry and no cycle is running. Otherwise the entry waits
     * for the running cycle or for onResume.
     */
    private class NotesUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotesUpdaterNotification notification = intent.getParcelableExtra("notification");

            notificationList.add(notification);

            if (isShowing() && 1 == notificationList.size() && notesUpdaterOnIdle == true) {
                notesUpdaterOnIdle = false;
                parseNotesUpdateNotification();
            }
        }
    }

    /**
     * Loads the whole search store into the list after a first-page search.
     */
    private void mainLoadNotes() {
        LoadNotesTask task = new LoadNotesTask(LoadNotesTask.DIRECTION_FORWARD);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, task.onLoadFinished);
        registerThread(thread);
    }

    /**
     * Appends store rows after the last listed item once a later page has arrived.
     */
    private void backLoadNotes() {
        LoadNotesTask task = new LoadNotesTask(LoadNotesTask.DIRECTION_BACKWARD);
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(task, task.onLoadFinished);
        registerThread(thread);
    }

    /**
     * Reads notes from the search store: a forward load reads every row, and a backward load reads
     * rows whose combin_id is greater than the last listed one, reading all rows when the list is
     * empty. If the last listed id is n5, the clause is combin_id>'n5'. Results are always
     * appended at the end.
     */
    private class LoadNotesTask extends AbstractTask {
        public static final int DIRECTION_FORWARD = 1;

        public static final int DIRECTION_BACKWARD = 2;

        private static final int TYPE_MAIN_LOAD = 1;
        private static final int TYPE_BACKWARD_LOAD = 2;

        private List<? extends AbstractStoreItem> loadedItemList;

        private int direction;

        private int defaultLoadType;

        public LoadNotesTask(int direction) {
            this.direction = direction;
            // Forward loads are treated as main loads and every other direction as backward loads.
            this.defaultLoadType = (this.direction == DIRECTION_FORWARD ? TYPE_MAIN_LOAD : TYPE_BACKWARD_LOAD);
        }

        @Override
        public void execute() throws Exception {

            if (direction == DIRECTION_FORWARD || mAdapter.listStoreItems.size() == 0) {
                loadedItemList = storeMgr.listWithWhereClause(null, true, 0);
            } else {
                String combinId = mAdapter.listStoreItems.get(mAdapter.listStoreItems.size() - 1).combinId;
                String where = String.format("combin_id>%s", DatabaseUtils.sqlEscapeString(combinId));
                loadedItemList = storeMgr.listWithWhereClause(where, true, 0);
            }
        }

        /**
         * Appends the loaded items under mLockAdapter and gives NotesUpdater the same list. A main
         * load chooses the empty or result panel and resets curPage; a backward load stops the
         * footer animation, resynchronizes the scroll listener and increments curPage.
         * canBackLoadFlag is restored on both success and failure.
         */
        public TaskUtil.ProtocolCompletion onLoadFinished = new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int result, HztException e) {
                if (result == 0) {
                    if (null != loadedItemList && loadedItemList.size() > 0) {

                        List<NoteStoreItem> templist = new ArrayList<NoteStoreItem>();

                        for (int i = 0; i < loadedItemList.size(); i++) {
                            AbstractStoreItem item = loadedItemList.get(i);
                            if (null != (NoteStoreItem) item) {
                                templist.add((NoteStoreItem) item);
                            }
                        }

                        synchronized (mLockAdapter) {
                            mAdapter.listStoreItems.addAll(templist);
                            mAdapter.notifyDataSetChanged();
                        }

							notesUpdater.noteItems = (ArrayList) mAdapter.listStoreItems;
                    }

                    if (defaultLoadType == TYPE_MAIN_LOAD) {
                        if (null == loadedItemList || loadedItemList.size() <= 0) {
                            updateUi(AFTER_SEARCH_EMPTY);
                        } else {
                            updateUi(AFTER_SEARCH_HAS_CONTENT);
                        }
                    } else if (defaultLoadType == TYPE_BACKWARD_LOAD) {
                        if (null == loadedItemList) {
                            backRefreshFinished();
                        } else {
                            backRefreshFinished();
                            scrollListener.setDataChanged();
                            scrollListener.onScroll(lv, lv.getFirstVisiblePosition(), lv.getChildCount(), lv.getCount());
                            UpdateNotesHelper.refreshState = 0;
                        }

                    }
                    if (defaultLoadType == TYPE_MAIN_LOAD) {
                        curPage = 0;
                    } else {
                        curPage++;
                    }
                } else {
                    onException(result, e, -1);
                    if (defaultLoadType == TYPE_MAIN_LOAD) {
                        updateUi(AFTER_SEARCH_EMPTY);
                    }
                }

                canBackLoadFlag = true;
            }
        };
    }

    /**
     * Timer tick that posts the marquee step to the UI thread, because views may only be changed
     * there. curFocus++ passes the current value and then advances it.
     */
    private class TimeUpdateTask extends TimerTask {
        Runnable runner = new Runnable() {
            public void run() {
            	updateSearchMarquee(curFocus++);
            }
        };
        @Override
        public void run() {
            SearchActivity.this.runOnUiThread(runner);
        }
    }

    /**
     * Hides the keyboard for the search box's window, only when the input method reports itself
     * active.
     */
    private void hintSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }

    /**
     * Tracks a drag that starts with the last list row visible. Upward moves enlarge the footer's
     * bottom margin by the distance moved, and any downward move stops tracking. A release more
     * than 100 px above the press calls refreshDown and restores the margin. It always returns
     * false, so the list keeps its normal scrolling.
     */
    private class PullUpRefreshTouchListener implements View.OnTouchListener {

        private final static float PullUpRefreshDistance = 100;

        private float firstY;
        private float lastY;
        private boolean monitoring = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // Once a header or footer is added, getAdapter returns the wrapping adapter, so
                // the count includes both. With 10 notes the count is 12, and tracking starts only
                // when position 11, the footer, is visible.
                int lastVisibleItem = lv.getLastVisiblePosition();
                int childCount = lv.getAdapter().getCount();

                LogUtils.d(
                        TAG,
                        String.format("PullUpRefreshTouchListener ACTION_DOWN lastVisibleItem: %d childCount: %d", lastVisibleItem,
                                childCount));

                if (lastVisibleItem < (childCount - 1)) {
                    return false;
                }

                firstY = event.getY();
                lastY = firstY;
                monitoring = true;

                LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_DOWN monitoring");

                return false;

            case MotionEvent.ACTION_MOVE:

                if (monitoring == true) {
                    float deletaY = event.getY() - lastY;
                    lastY = event.getY();

                    // 上拉时是负数
                    if (deletaY > 0) {
                        LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_MOVE cancelled");
                        monitoring = false;
                    } else {
                        if (null != footerContentView) {
                            LinearLayout.LayoutParams footLp = (LinearLayout.LayoutParams) footerContentView.getLayoutParams();
                            // Saves the original bottom margin once; -1 means none has been saved
                            // yet.
                            if (footViewBottomMargin < 0) {
                                footViewBottomMargin = footLp.bottomMargin;
                            }

                            // An upward move gives a negative delta, so a 12 px upward move adds
                            // 12 px to the margin.
                            footLp.bottomMargin += (int) (-deletaY);
                            footerContentView.setLayoutParams(footLp);
                        }
                    }
                }

                return false;

            case MotionEvent.ACTION_CANCEL:

                monitoring = false;
                LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_CANCEL");
                return false;

            case MotionEvent.ACTION_UP:

                if (monitoring == true) {
                    monitoring = false;
                    float newlastY = event.getY();
                    // A press at y=800 and a release at y=650 gives 150, which exceeds 100 and
                    // loads the next page.
                    if (firstY - newlastY > PullUpRefreshDistance) {
                        refreshDown();
                    }

                    LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_UP in monitoring");

                    resetFooterContentView();

                } else {
                    LogUtils.d(TAG, "PullUpRefreshTouchListener ACTION_UP not monitoring");
                }

                return false;
            }

            return false;
        }
    }

    /**
     * Records the last touch y, hides the keyboard on every touch and hands the event to the
     * pull-up listener, whose result is returned. While isPullHeader is true, move events are
     * consumed here and never reach the pull-up listener.
     */
    private class ListViewOnTouchListener implements View.OnTouchListener {

        private PullUpRefreshTouchListener pullUpRefreshTouchListener = new PullUpRefreshTouchListener();

        @Override
		public boolean onTouch(View v, MotionEvent event) {
            int y = (int) event.getY();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = y;

                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastMotionY == 0) {
                    mLastMotionY = y;
                }

                if (isPullHeader) {
                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:
                isPullHeader = false;
                mLastMotionY = 0;
                break;
            }

            hintSoftKeyboard();

            return pullUpRefreshTouchListener.onTouch(v, event);
        }
    }

    private boolean isPullHeader = false;

    private int mLastMotionY;

    private int footViewBottomMargin = -1;

    /**
     * Footer loading look: progress bar shown, tap hint and flower hidden.
     */
    private void animateFooterView() {

        tapRefreshFooter.setVisibility(View.GONE);
        refreshBarFooter.setVisibility(View.VISIBLE);
        flowerFooter.setVisibility(View.GONE);
    }

    /**
     * Footer idle look: flower shown, tap hint and progress bar hidden.
     */
    private void stopAnimateFooterView() {

        tapRefreshFooter.setVisibility(View.GONE);
        refreshBarFooter.setVisibility(View.GONE);
        flowerFooter.setVisibility(View.VISIBLE);
    }

    private void backRefreshFinished() {
        stopAnimateFooterView();
    }

    private void resetFooterContentView() {
        // The saved margin is restored once one was saved (-1 means none yet).
        if (null != footerContentView && footViewBottomMargin >= 0) {
            LinearLayout.LayoutParams footLp = (LinearLayout.LayoutParams) footerContentView.getLayoutParams();
            footLp.bottomMargin = footViewBottomMargin;
            footerContentView.setLayoutParams(footLp);
        }
    }

    /**
     * Adds an empty header row and the inflated footer, keeps references to the footer's parts for
     * the load and pull-up code, and starts the footer in its idle look. Tapping the hint asks for
     * the next page.
     */
    private void addHeaderAndFooterView() {
        LinearLayout headerView = new LinearLayout(SearchActivity.this);

        footerView = LayoutInflater.from(HztApp.context).inflate(R.layout.home_timeline_footer, null);
        footerContentView = footerView.findViewById(R.id.footer_content);
        refreshBarFooter = (ProgressBar) footerView.findViewById(R.id.progressbar);
        tapRefreshFooter = (TextView) footerView.findViewById(R.id.tap_refresh_tip);
        flowerFooter = (ImageView) footerView.findViewById(R.id.no_more_notes_flower);

        tapRefreshFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshDown();
            }
        });

        lv.addHeaderView(headerView);
        lv.addFooterView(footerView);
        lv.setFooterDividersEnabled(false);
        stopAnimateFooterView();
    }
    
    /**
     * When the box text differs from keyword and has more than one space-separated word, the last
     * word is replaced with keyword; otherwise keyword is returned unchanged. With the box holding
     * "red shoe" and the keyword "shoes", the result is "red shoes".
     */
    private String getQuery(String keyword){
    	StringBuffer querys = new StringBuffer();
    	String text = searchBox.getText().toString().trim();
    	if(!text.equals(keyword)){
    		String[] query = TextUtils.split(text, " ");
    		if(query != null && query.length > 1){
    			for(int i = 0 ; i < query.length ;i++){
    				if(i == query.length - 1){
    					querys.append(keyword);
    				}else{
    					querys.append(query[i]);
    					querys.append(" ");
    				}
    			}
    			keyword = querys.toString();
    		}
    	}
    	return keyword;
    }

    /**
     * For page > 0 it only switches the footer to its loading look. For page 0 it sets the query
     * (merged with the box text in the suggestion state), writes it back with a trailing space and
     * the cursor at the end, clears the store and the list, and shows the searching panel. It then
     * requests the page with 20 per page.
     */
    private void searchByKeyword(String mQuery, final int page) {
    	
    	cancelLastSearch();
        if (page > 0) {
            animateFooterView();
        } else {
        	if (state == BEFORE_SEARCH_SUGGEST) {
				this.mQuery = getQuery(mQuery);
        	}else{
                this.mQuery = mQuery;
            }
            // mQuery is set before the text is written, so the watcher's trimmed comparison with
            // mQuery sees no new text and starts no suggestion lookup.
            EmotionManager.dealContent(searchBox, this.mQuery + " ");
            
        	searchBox.setSelection(searchBox.getText().length());
        	storeMgr.clear();
        	mAdapter.listStoreItems.clear();
            mAdapter.notifyDataSetChanged();
            updateUi(SEARCH_ING);
        }

        final SearchProtocol protocol = new SearchProtocol(this.mQuery, page, 20);

        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, HztException e) {
            	// Results are dropped unless the searching or result panel is still showing, for
            	// example after the user has cleared the box. On success a first page stores the
            	// total and loads the store from the start, and a later page loads only the rows
            	// after the last one listed.
            	if(state == SEARCH_ING || state == AFTER_SEARCH_HAS_CONTENT){
            		if (resultCode == 0) {
                        if(page == 0){
                        	searchTotal = protocol.getCount();
                        	mainLoadNotes();
                        }else{
                        	backLoadNotes();
                        }
                    } else {
                        onException(resultCode, e, -1);
                        if(page == 0){
                        	searchTotal = 0;
                        	updateUi(AFTER_SEARCH_EMPTY);
                        }else{
                        	backRefreshFinished();
                        	canBackLoadFlag = true;
                        }
                    }
            	}
            }
        });
    }
    
	/**
	 * Copies the saved bookmarks into historyKeywords once at creation.
	 */
	private void initSearchHistroy() {
		List<String> moments = DictionaryDao.getSearchKeyword();
		if (moments != null && moments.size() != 0) {
			historyKeywords.addAll(moments);
		}
	}
    
    /**
     * Builds one history row. Delete removes the row and the keyword at the same index, saves the
     * list and reapplies the fold rules to the remaining rows without rebuilding them. Tapping the
     * row searches its keyword.
     */
    private View inflateSearchHistoryItemView(final String name){
    	View view = LayoutInflater.from(this).inflate(R.layout.search_history_item, null, false);  
    	TextView bookmarkName = (TextView) view.findViewById(R.id.bookmark_name);
    	EmotionManager.dealContent(bookmarkName, name);
        ImageView bookmarkDel = (ImageView) view.findViewById(R.id.remove_bookmark);
        bookmarkDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = historyKeywords.indexOf(name);
				if (pos >= 0) {
					searchHistoryItem.removeViewAt(pos);
					historyKeywords.remove(pos);
					DictionaryDao.saveSearchKeyword(historyKeywords);
				}
				int count = historyKeywords.size();
				if (count == 0) {
					searchHistory.setVisibility(View.GONE);
				} else {
					searchHistory.setVisibility(View.VISIBLE);
					if (count >= FOLD_BOOKMARK_COUNT) {
						searchHistoryHeader.setVisibility(View.VISIBLE);
						searchHistroyCount.setText(String.format(getResources()
								.getString(R.string.keyword_search_history_count),
								count));
					} else {
						searchHistoryItem.setVisibility(View.VISIBLE);
						searchHistoryHeader.setVisibility(View.GONE);
					}
				}
			}
		});
   		 
   		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchByKeyword(name, 0);
			}
		});
        
        return view;
    }
    
    /**
     * Rebuilds every history row from historyKeywords. At FOLD_BOOKMARK_COUNT or more, the rows
     * start hidden behind the header with the expand arrow.
     */
    public void setSearchHistory(){
        int count = historyKeywords.size();
        searchHistoryItem.removeAllViews();
        searchHistroyCount.setText(String.format(getResources().getString(R.string.keyword_search_history_count), count));
        if (count == 0) {
            searchHistory.setVisibility(View.GONE);
        } else {
            searchHistory.setVisibility(View.VISIBLE);
            if (count >= FOLD_BOOKMARK_COUNT) {
                searchHistoryHeader.setVisibility(View.VISIBLE);
                searchHistoryItem.setVisibility(View.GONE);
                searchBookmarkHeaderMark.setImageResource(R.drawable.search_bookmark_expand);
            } else {
                searchHistoryItem.setVisibility(View.VISIBLE);
                searchHistoryHeader.setVisibility(View.GONE);
            }
            for(int i = 0; i < historyKeywords.size(); i++){
            	searchHistoryItem.addView(inflateSearchHistoryItemView(historyKeywords.get(i)));
            }
        }
    }
    
    /**
     * Suggestion lookup that waits one second before asking the server, so keystrokes inside that
     * second only cancel and restart the wait. The generation is taken after the wait, so a task
     * cancelled during the delay never bumps it. The progress bar is then shown on the UI thread,
     * and the protocol runs unless it was already cancelled.
     */
    private class SearchTask extends AbstractTask{
    	
    	private static final long SEARCH_START_DELAY = 1000;

        private String searchText;
        private long generation;
        private SearchProtocol searchProtocol;
        private boolean progressBarShown = false;

        public SearchTask(String searchText){
        	this.searchText = searchText;
        }
        
		@Override
		public void execute() throws Exception {
			
			searchProtocol = SearchProtocol.getSearchProtocol(searchText);
			
            Thread.sleep(SEARCH_START_DELAY);
            checkCancel();
                
            synchronized (GENERATION_LOCK) {
                searchGeneration++;
                generation = searchGeneration;
            }
            
            synchronized (SEARCH_LOCK) {
                if (!isSearching) {
                	isSearching = true;
                }
            }
            
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressBarShown = true;
                    displayProgressBar();
                }
            });

            if(!searchProtocol.isCanceled()) {
                searchProtocol.execute();
            } else {
                checkCancel();
            }
        }
        
    	/**
    	 * Cancels the in-flight protocol as well as the task itself.
    	 */
    	@Override
        public void cancel() {
            if (searchProtocol != null) {
                searchProtocol.cancel();
            }

            super.cancel();
        }
    	
    	/**
    	 * Hides the bar only if this task showed it, which keeps the request count balanced.
    	 * Suggestions are applied only when this is the newest generation and searchText still
    	 * equals mQuery. If "ab" finishes after "abc" has started its request, "ab" carries an
    	 * older generation and is ignored. A cancelled task returns quietly, and any other error
    	 * goes to onException.
    	 */
    	public TaskUtil.ProtocolCompletion onSearchDone = new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int resultCode, HztException e) {
                if (progressBarShown) {
                	hideProgressBar();
                }
                if (resultCode == 0) {
                    boolean updateUi = false;

                    synchronized (GENERATION_LOCK) {
                        if (generation == searchGeneration) {
                            updateUi = true;
                        }
                    }

                    if (searchProtocol != null) {
                        if (updateUi && searchText != null && searchText.length() > 0 && searchText.equals(mQuery)) {
                        	suggestKeywords = searchProtocol.getResult();
                        	updateUi(BEFORE_SEARCH_SUGGEST);
                        }
                    }
                }else if(resultCode == HztException.STATUS_CANCELED) {
                    // 任务被取消，不提示错误
                    return;
                }else {
                    onException(resultCode, e, -1);
                }
            }
        };
    }
}
