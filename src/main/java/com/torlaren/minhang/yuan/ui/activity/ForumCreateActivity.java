/*
 * Collects the inputs for a new forum and submits them to create it. The user types a name on this
 * screen, and picks the icon, description and members in child activities; onActivityResult stores
 * each result in a field. The done action runs only when the name is non-empty. It builds a
 * ForumProtocol from the name and the stored fields and runs it on a task thread while a loading
 * layer is shown. On success it returns the new forum id with RESULT_OK, and on known error codes
 * it shows a toast. Going back asks for confirmation once a name has been typed.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ForumMembersProtocol;
import com.torlaren.minhang.yuan.protocol.ForumProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.emotion.EmotionTextWatcher;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.views.RoundedCornersImage;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * onActionButtonClicked mirrors the title-bar containers: LEFT goes through the same confirming
 * onBackPressed, and RIGHT creates the forum only when the name is non-empty.
 */
public class ForumCreateActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {
    
    private TextView titleBar;
    
    private RelativeLayout mBackContainer;
    private RelativeLayout mRightContainer;
    
    private EditText mEditName;
    private TextView mDecs;
    private RoundedCornersImage mIcon;
    
    /**
     * Stays null until the description editor returns RESULT_OK, and is passed to createForum as
     * it is, so an unedited description goes out as null.
     */
    private String mForumDesc;//圈子描述
    /**
     * A null value means no icon was picked; an image-chooser result sets it and it is then shown
     * through updateIconAndCover.
     */
    private String mFilePath;//本地图片路径
    /**
     * Serves two roles: it preselects members when the picker opens, and it is the input to
     * buildDataParamsFromMap at creation; it is null until the picker first returns RESULT_OK.
     */
    private Map<String, List<String>> mForumMember;//加入的用户信息
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_create_activity);
        initTitle();
        // initTitle runs first because it sets curTitle, which chooseImage and addMembers later
        // pass to child screens.
        mFilePath = null;
        mForumMember = null;
        setViews();
    }
    
    private void initTitle() {
        curTitle = getString(R.string.forum_create);
        titleBar = (TextView) findViewById(R.id.title_bar_name);
        titleBar.setText(curTitle);
        
        // 返回按钮.
        mBackContainer = (RelativeLayout) findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView) findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView backTextLabel = (TextView) findViewById(R.id.back_label_text);
        backTextLabel.setText("返回");
        mBackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HztApp.clickEReport("创建帖子返回");
                // The soft keyboard is hidden before onBackPressed, which may show the
                // confirmation dialog or finish the screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                onBackPressed();
            }
        });
        
        mRightContainer = (RelativeLayout) findViewById(R.id.re_right_container);
        mRightContainer.setVisibility(View.VISIBLE);
        TextView mRightBtn = (TextView) findViewById(R.id.title_right_bar);
        mRightBtn.setText(getString(R.string.common_done));
        mRightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HztApp.clickEReport("创建板块填写");
                // Only this path toasts about an empty name; the action-bar RIGHT button just does
                // nothing in that case.
                if (isDoneButtonEnabled()) {
                    doCreate();
                } else {
                    activityToast.show("请先填写版块名称！", Toast.LENGTH_LONG);
                }
            }
        });
    }
    
    private void setViews(){
        // The rows reuse the same child ids (setting_key, item_arrows), so each lookup is scoped
        // to its row, and the local view is reassigned from row to row.
        View view = findViewById(R.id.forum_name);
        ((TextView)view.findViewById(R.id.setting_key)).setText(R.string.forum_name);
        mEditName = (EditText)view.findViewById(R.id.setting_edit_value);
        mEditName.setHint(R.string.forum_name_placeholder);
        mEditName.addTextChangedListener(new EmotionTextWatcher(mEditName, null));
        ImageView ivArrow = (ImageView)view.findViewById(R.id.item_arrows);
        ivArrow.setVisibility(View.VISIBLE);
        
        view = findViewById(R.id.forum_icon);
        ((TextView)view.findViewById(R.id.setting_icon_key)).setText(R.string.forum_icon);
        mIcon = (RoundedCornersImage)view.findViewById(R.id.iv_forum_icon);
        // The path is null, so the icon shows forum_default_icon until a chosen image replaces it.
        ImageLoader.load(DownloadedImageManager.getInstance(), null,
                ImageProtocol.Shrink.THUMBNAIL, mIcon, this, R.drawable.forum_default_icon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HztApp.clickEReport("发布板块选择图片");
                chooseImage();
            }
        });
        
        view = findViewById(R.id.forum_desc);
        ((TextView)view.findViewById(R.id.setting_key)).setText(R.string.forum_detail);
        mDecs = (TextView)view.findViewById(R.id.setting_text_value);
        mDecs.setHint(R.string.forum_detail_placeholder);
        ImageView ivArrow1 = (ImageView)view.findViewById(R.id.item_arrows);
        ivArrow1.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HztApp.clickEReport("发布板块内容");
                editDesc();
            }
        });
        
        view = findViewById(R.id.forum_member_count);
        ((TextView)view.findViewById(R.id.setting_key)).setText(R.string.forum_add_members);
        ImageView ivArrow2 = (ImageView)view.findViewById(R.id.item_arrows);
        ivArrow2.setVisibility(View.VISIBLE);
        
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // hideSoftInputFromWindow is called only while the input method is active, so the
                // member picker opens without the keyboard covering it.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
                }
                addMembers();
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    

    @Override
    public void onBackPressed() {
        // Only a typed name triggers the dialog; a description, icon or member selection by itself
        // does not. Only the positive button finishes the screen with the right-slide animation,
        // and any other button leaves the user here.
        if (isDoneButtonEnabled()) {
            UiUtils.showDialog(this, "提示", getString(R.string.forum_cancel_create_confirm),
                    R.string.app_ok, R.string.common_cancel, new AppDialog.OnClickListener() {
                        @Override
                        public void onDialogClick(int nButtonId) {
                            if (nButtonId == DialogInterface.BUTTON_POSITIVE) {
                                finish();
                                overridePendingTransition(R.anim.pull_slide_right_in, 
                                        R.anim.pull_slide_right_out);
                            }
                        }
                    });
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
        case LEFT:
            onBackPressed();
            break;

        case RIGHT:
            // An empty name makes RIGHT a silent no-op.
            if (isDoneButtonEnabled()) {
                doCreate();
            }
            break;

        default:
            break;
        }
    }
    
    /**
     * This checks length only, with no trimming, so a name of one space counts as filled in and
     * enables both creation and the back confirmation.
     */
    private boolean isDoneButtonEnabled() {
        if (mEditName.getText() != null && mEditName.getText().length() > 0) {
            return true;
        }
        return false;
    }
    
    private void doCreate() {
        //创建圈子
        final ForumProtocol protocol = ForumProtocol.createForum(mEditName.getText().toString(), mForumDesc, mFilePath ,
                ForumMembersProtocol.buildDataParamsFromMap(mForumMember));
        
        // The completion closes the loading layer before branching on the code. Code 0 returns
        // protocol.forumId, which the protocol fills by running. Duplicate-name, 400 and 403 codes
        // show toasts and leave the screen open for changes, and any other code goes to
        // onException.
        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException e) {
                closeLoadingLayer();
                if (code == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("com.torlaren.minhang.yuan.String", protocol.forumId);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (code == HztException.FORUM_NAME_DUPLICATE){
                    activityToast.show(R.string.Forum_Error_Name_Duplicate, Toast.LENGTH_SHORT);
                } else if (code == 400){
                    activityToast.show(R.string.forum_error_parameter_error, Toast.LENGTH_SHORT);
                } else if (code == 403){
                    activityToast.show(R.string.forum_error_permission_denied, Toast.LENGTH_SHORT);
                } else {
                    onException(code, e, -1);
                }
            }
        });
        // The thread is registered with the base activity; then the loading layer is shown, and it
        // stays up until onComplete closes it.
        registerThread(thread);
        showLoadingLayer();
    }
    
    /**
     * The current description is passed in so the editor reopens with it. The length limit is 140.
     * The edited text comes back under REQUEST_MULTILINE_INPUT in the
     * "com.torlaren.minhang.yuan.String" extra.
     */
    public void editDesc(){
        Intent intent = new Intent(this, MultilineEditorActivity.class);
        intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.title_text",
                getString(R.string.forum_detail));
        intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.hint_text",
                getString(R.string.forum_desc_placeholder));
        intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.input_text", mForumDesc);
        intent.putExtra("com.torlaren.minhang.multiline_editor_activity.extras.text_max_length", 140);
        startActivityForResult(intent, REQUEST_MULTILINE_INPUT);
    }
    
    private void chooseImage(){
        Intent intent = new Intent(this, ImageChooseActivity.class);
        // IMAGE_DEST_ICON is the type passed to the chooser; the chosen local path comes back in
        // the String extra under REQUEST_CHOOSE_IMAGE.
        intent.putExtra("com.torlaren.minhang.yuan.Type", ImageChooseActivity.IMAGE_DEST_ICON);
        startActivityForResultWithTitle(intent, REQUEST_CHOOSE_IMAGE, 
                curTitle, curTitlePicId);
    }
    
    private void updateIconAndCover(){
        // The file at mFilePath is loaded at MEDIUM size. When the result is null or recycled, the
        // image view keeps its current bitmap (the default icon or an earlier pick), but mFilePath
        // still holds the new path for creation.
        Bitmap bitmap = ImageLoader.loadLocalImage(DownloadedImageManager.getInstance(), 
                mFilePath, ImageProtocol.Shrink.MEDIUM);
        if(bitmap != null && !bitmap.isRecycled()){
            mIcon.setImageBitmap(bitmap);
        }
    }
    
    private void addMembers() {
        Intent intent = new Intent(ForumCreateActivity.this, ForumAddMembersActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.flag", false);
        // The current map, possibly null, goes to the picker as a Serializable so earlier choices
        // stay selected.
        intent.putExtra("com.torlaren.minhangdev.forum_add_members.selected_map",
                (Serializable)mForumMember);
        startActivityForResultWithTitle(intent, REQUEST_FORUM_ADD_MEMBER,
                curTitle, curTitlePicId);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every case ignores results that are cancelled or have no data, so an earlier
        // description, path or member map stays in place.
        switch (requestCode) {
        case REQUEST_MULTILINE_INPUT:
            if (resultCode == RESULT_OK && data != null){
                mForumDesc = data.getStringExtra("com.torlaren.minhang.yuan.String");
                // Besides being kept for creation, the returned text is rendered into the
                // description row through EmotionManager.
                EmotionManager.dealContent(mDecs, mForumDesc);
            }
            break;
        case REQUEST_CHOOSE_IMAGE:
            if (resultCode ==RESULT_OK && data !=null){
                mFilePath = data.getStringExtra("com.torlaren.minhang.yuan.String");
                updateIconAndCover();
            }
            break;
        case REQUEST_FORUM_ADD_MEMBER:
            if (resultCode == RESULT_OK && data != null) {
                // The extra is cast unchecked to the member map type; whatever the picker returns
                // replaces the previous selection completely.
                mForumMember = (Map<String, List<String>>)data.getSerializableExtra("com.torlaren.minhangdev.forum_add_members.selected_map");
            }
            break;
        default:
            break;
        }
    }
    
}
