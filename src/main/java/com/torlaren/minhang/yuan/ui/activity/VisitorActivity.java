/*
 * Shows the paged list of users who visited a note. The note is looked up by an id from the
 * intent, and the screen closes if it cannot be found. Each resume and each load-more call
 * getVisitor, which fetches page mPage on a task thread, records that page in mLoadedPage, moves
 * mPage to the protocol's next page, and fills mGetVisitors. On success, the completion turns
 * load-more on or off from the new mPage and hands the adapter a copy of the visitors. Tapping a
 * row opens that visitor's profile.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.NoteDao;
import com.torlaren.minhang.yuan.entity.Note;
import com.torlaren.minhang.yuan.entity.Visitor;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.VisitorProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.VisitorAdapter;
import com.torlaren.minhang.yuan.views.PullToRefreshListView;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知的访问者列表
 */
public class VisitorActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private String mNoteId;
    private Note mNote;
    private VisitorAdapter mAdapter;
    private PullToRefreshListView mListView;
    /**
     * Page to request next. After a load, -1 or 0 means there is no further page, and load-more is
     * disabled.
     */
    private int mPage;
    /** The page that the last successful response was requested with. */
    private int mLoadedPage;
    /**
     * Filled on the task thread and read in the completion callback. It is cleared before each
     * refill, so it only ever holds the latest response.
     */
    private final List<Visitor> mGetVisitors = new ArrayList<Visitor>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.visitor_activity);
        // If the base class failed to set up the views, the rest of the setup is skipped.
        if(mInitViewFail) {
            return;
        }
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mNoteId = extras.getString("com.torlaren.minhang.yuan.String");
            mNote = NoteDao.getNoteByID(mNoteId);
        }

        if (mNote == null) {
            finish();
            return;
        }
        curTitle = String.format(getResources().getString(R.string.emotion_picker_deluxe_visit), mNote.visitCount);
        final TitleActionBar mTitleActionBar = (TitleActionBar)findViewById(R.id.visitor_list_title);
        mTitleActionBar.setTitleActionBarListener(this);
        mTitleActionBar.setTitleActionBar(3, getResources()
                .getString(R.string.common_back), 0, curTitle, null);

        mListView = (PullToRefreshListView) findViewById(R.id.visitor_list);
        // Both pull gestures start off. Load-more is turned on only after a successful response
        // reports another page.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
        mAdapter = new VisitorAdapter(mNoteId, this);
        mListView.setAdapter(mAdapter);

        setListeners();
    }

    private void setListeners() {
        this.mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // -1 means there is no next page, so the gesture is switched off instead of
                // starting a request.
                if(mPage == -1){
                    mListView.setPullLoadEnable(false);
                } else {
                    getVisitor();
                }
            }
        });

        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include header views, so the header count is subtracted to get
                // the adapter index.
                final Visitor mVisitor = (Visitor) mAdapter.getItem(position - mListView.getHeaderViewsCount() );
                final Intent mUserProfileIntent = new Intent(VisitorActivity.this, UserProfileActivity.class);
                mUserProfileIntent.putExtra("com.torlaren.minhang.yuan.String", mVisitor.userId);
                startActivityWithTitle(mUserProfileIntent, curTitle, curTitlePicId);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume reloads the page that the last successful load requested.
        mPage = mLoadedPage;
        getVisitor();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {

            case LEFT:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    private void getVisitor() {
        final TaskUtil.TaskThread visitorThread = TaskUtil.executeProtocol(new AbstractTask() {

            @Override
            public void execute() throws Exception {
                VisitorProtocol mVisitorProrocol = VisitorProtocol.getVisitorProtocol(mNoteId, mPage);
                mVisitorProrocol.execute();
                // These updates only run if execute() returned without throwing, so a failed
                // request leaves mLoadedPage and mPage unchanged.
                mLoadedPage = mPage;
                mPage = mVisitorProrocol.getNextPage();
                mGetVisitors.clear();
                mGetVisitors.addAll(mVisitorProrocol.getVisitors());
            }
        },
        new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int result, HztException exception) {
                closeProgressBar();
                // On a non-zero result the list and the load-more state stay as they were.
                if(result == 0) {
                    if (mPage == -1 || mPage == 0) {
                        mListView.setPullLoadEnable(false);
                    } else {
                        mListView.setPullLoadEnable(true);
                    }
                    // A copy is passed so the adapter never holds the buffer that the next
                    // getVisitor clears.
                    mAdapter.loadVisitors(new ArrayList<Visitor>(mGetVisitors));
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        registerThread(visitorThread);
    }
}
