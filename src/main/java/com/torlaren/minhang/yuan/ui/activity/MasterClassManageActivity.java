/*
 * Lists the user's own classes or the school's classes and manages them in one of three modes,
 * chosen by the integer intent extra: a tappable list that opens per-class settings, a checkbox
 * list for picking classes, and a promotion form that gives each picked class a new name. Each
 * onResume fetches classes from the server. Its completion calls loadClassesData, which rebuilds
 * mClassItems and, when asked, mClassPromoteItems from ClassDao; DynamicTableView then redraws the
 * container. Confirming a selection switches manageType to promotion in place. The footer button
 * then runs PromoteClassTask, which renames classes in an order that frees a name before another
 * class takes it, guided by the dIndex links that updateClassPromoteItems keeps.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.ui.widget.AppDialog;
import com.torlaren.minhang.yuan.util.EditTextChangeWather;
import com.torlaren.minhang.yuan.util.UiUtils;
import com.torlaren.minhang.yuan.util.UmengAnalyticsUtil;
import com.torlaren.minhang.yuan.wxapi.MMAlert;

import java.util.ArrayList;
import java.util.List;

public class MasterClassManageActivity extends BaseActivity
{
    // 我创建的班级列表, 封装成一个类,
    private final List<ClassListItem> mClassItems = new ArrayList<ClassListItem>();

    // 我创建的班级列表标识
    public static final int CREATED_CLASSES = 0;

    // 选择班级标识
    public static final int SELECT_CLASSES = 1;

    // 我创建的班级,升级.年级
    private List<ClassPromoteItem> mClassPromoteItems= new ArrayList<ClassPromoteItem>();

    // 升级班级标识
    public static final int PROMOTE_CLASSES = 2;

    /**
     * loadClassesData hides this hint on each load, but configureTitleActionBar, which runs for
     * every selection row, shows it again in selection mode.
     */
    private TextView tvCreatedToast;

    // 操作梯界面. 主要用来列出操作的元素
    private DynamicTableView dtv;

    // class标题
    private TextView titleTV;

    private View titleImg;

    // 右上角的按钮
    private View rightView;
    private TextView rightTextView;

    /**
     * The promotion confirm button: hidden until a selection is confirmed, then enabled by
     * configureFooterView only while every promotion entry has a new name.
     */
    private TextView footerView;

    private LinearLayout classView;

    private AlertDialog modifyNameDialog;

    private View modifyNameView;

    public static final String CLASS_ACTIVITIES_DEGREE = "true";

    public static final String CLASS_ACTIVITIES_DEGREE_KEY = "com.torlaren.yuan.degree";
    
    public static final String MANAGE_ROLE = "role";
    
    public static final String MANAGE_ROLE_KEY = "com.torlaren.yuan.role";

    /** 操作类型, 	0: 进入创建的班级,展现列表	1: 进入选中班级,展现列表	2: 进入升级年级 */
    private int manageType = -1;

    private Profile mProfile;

    /**
     * Ticked class ids. They survive reloads, so redrawn checkboxes keep their state, and
     * loadClassesData reads them to decide which classes get promotion entries.
     */
    private final List<String> selectClassId = new ArrayList<String>();
    
    /**
     * Raw string extras, compared with CLASS_ACTIVITIES_DEGREE and MANAGE_ROLE; when an extra is
     * absent the value is null and matches neither.
     */
    private String isActivityDegree;
    
    private String ROLE;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_class_manage_activity);
		initTitleView();
		if (!mInitViewFail)
		{
			manageType = getIntent().getIntExtra("com.torlaren.minhang.yuan.Int", -1);
			// An intent without the Int extra yields -1 here, so the activity closes at once.
			if (manageType != CREATED_CLASSES && manageType != SELECT_CLASSES && manageType != PROMOTE_CLASSES)
			{
				finish();
			}
			else
			{
				Intent intent=getIntent();
				isActivityDegree=intent.getStringExtra(MasterClassManageActivity.CLASS_ACTIVITIES_DEGREE_KEY);
				ROLE=intent.getStringExtra(MasterClassManageActivity.MANAGE_ROLE_KEY);
				mProfile = ProfileDao.getCurrent();
				// Runs after mProfile and isActivityDegree are set, because the plain-list title
				// reads both.
				configureTitleActionBar();
				footerView = (TextView)findViewById(R.id.promote_confirm_button);
				footerView.setVisibility(View.GONE);

				classView = (LinearLayout) findViewById(R.id.classes_view);
				classView.setVisibility(View.GONE); // 默认隐藏..

				// The constructor empties classView; rows appear only after the fetch started in
				// onResume completes.
				dtv = new DynamicTableView(this, classView);
			}
		}
	}

    // 初始化标题栏
    private void initTitleView()
    {
        titleTV = (TextView) findViewById(R.id.title_bar_name);

        titleImg = (View) findViewById(R.id.re_common_cancel);
        ImageView imgv = (ImageView) findViewById(R.id.btn_back_img);
        TextView tv = (TextView) findViewById(R.id.back_label_text);
        tv.setText(getString(R.string.tab_title_work));

        titleImg.setVisibility(View.VISIBLE);
        imgv.setVisibility(View.VISIBLE);

        // 右上角的按钮
        rightView = (View) findViewById(R.id.re_right_container);
        rightTextView = (TextView) findViewById(R.id.title_right_bar);
        
        tvCreatedToast = (TextView) findViewById(R.id.tv_school_manage_class);
        tvCreatedToast.setVisibility(View.GONE);

        rightTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts only in selection mode with at least one class ticked; any other tap is
                // ignored, matching the gray color that syncRightButton sets.
                if (selectClassId.size() > 0 && manageType == SELECT_CLASSES) {
                    // The footer starts disabled because the new promotion entries have empty
                    // names, and it stays hidden until this point.
                    footerView.setEnabled(false);
                    footerView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                           sendPromoteRequest();
                        }

                    });
                    footerView.setVisibility(View.VISIBLE);
                	// manageType must change before loadClassesData(true), so that the load builds
                	// promotion entries and draws the form instead of the list; the right button
                	// is then hidden so the switch cannot run twice.
                	manageType = PROMOTE_CLASSES;
                	configureTitleActionBar();
                	configureHeaderView();
                    loadClassesData(true);
                    rightView.setVisibility(View.GONE);
                }
            }
        });

        titleImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Hides the keyboard using the tapped view's window token, then closes the screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                finish();
            }
        });
    }

    private void sendPromoteRequest() {
        // Each new name is checked again before anything is sent, since names typed in different
        // rows can clash; one clash stops the whole request.
        for (ClassPromoteItem item : mClassPromoteItems) {
        	if (CheckNameDuplicate(item.mName, item.classId)) {
        		Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_modify_duplicate, Toast.LENGTH_LONG).show();
        		return;
        	}
        }
        // The task receives mClassPromoteItems itself, so the entries it marks modified are the
        // same ones getPromoteIndex and the form read.
        TaskUtil.TaskThread thred = TaskUtil.executeProtocol(new PromoteClassTask(mClassPromoteItems), new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int result, HztException exception) {
                // Closed for every result, matching the showProgressLayer call made after the task
                // starts.
                closeProgressLayer();
                // 0 means every rename went through and the screen closes. 400 is the
                // duplicate-name code the task rethrows; by then the task has also queued a redraw
                // without the classes already renamed. Any other result is a general failure.
                if (result == 0) {
                    Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_promote_success, Toast.LENGTH_LONG).show();
                    MasterClassManageActivity.this.finish();
                } else if (result == 400) {
                	Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_modify_duplicate, Toast.LENGTH_LONG).show();
                } else {
                	Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_promote_failed, Toast.LENGTH_LONG).show();
                }

            }
        });
        registerThread(thred);
        showProgressLayer(getString(R.string.operating));
    }

    /**
     * Sends one rename protocol per promotion entry with its classId and new name, ordering the
     * calls by the dIndex links.
     */
    private class PromoteClassTask extends AbstractTask {

        final List<ClassPromoteItem> promoteItems;

        public PromoteClassTask(List<ClassPromoteItem> promoteItems) {
            this.promoteItems = promoteItems;
        }

        @Override
        public void execute() throws Exception
        {
            // Example: A at 0 takes B's name "二班", and B at 1 takes "三班". At i=0 the chain
            // resolves to 1, so B is renamed, and i steps back to 0. Now B is modified, so the
            // chain stops at 0 and A is renamed. At i=1, B is already modified and is skipped.
            for (int i = 0; i < promoteItems.size(); i++) {
            	
                // The entry to rename now is the end of the dIndex chain that starts at i, not
                // necessarily i itself.
                int index = getPromoteIndex(i);
                
                if (index < 0) {
                	continue;
                }

                try {
                    if (index < promoteItems.size())
                    {
                        ClassPromoteItem mItem = promoteItems.get(index);
                        // modified prevents a second rename when several chains lead to the same
                        // entry.
                        if (!mItem.modified) {
                            ClassProtocol.getRenameProtocol(mItem.classId, mItem.mName)
                                    .execute();
                            mItem.modified = true;
                            mClassPromoteItems.set(index, mItem);
                        }
                        // After renaming a dependency instead of entry i, the decrement makes the
                        // loop visit i again.
                        if (index != i) {
                        	i--;
                        }
                    }
                    
                }
                catch (HztException e) {
                	// A 400 response drops the entries already renamed and redraws the form; it is
                	// posted to the UI thread because it touches views.
                	if (e.getCode() == 400) {
                		runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                				reloadClassPromoteItems();
                			}
                		});
                	}
                	// The task ends with the error code, which onComplete reports.
                	throw e;
                }
            }
        }

    }
    /**
     * Keeps only the entries not yet renamed and remaps each dIndex to the new positions, so a
     * retried promotion sends only what is left.
     */
    private void reloadClassPromoteItems() {
        List<ClassPromoteItem> newItems = new ArrayList<ClassPromoteItem>(mClassPromoteItems);
        // Walking backwards keeps the lower positions valid while removing from the copy, which
        // starts in the same order.
        for (int i = mClassPromoteItems.size() - 1; i >= 0; i--) {
            ClassPromoteItem item = mClassPromoteItems.get(i);
            if (item.modified) {
                newItems.remove(i);
            }
        }

        if (newItems.size() > 0) {
            for (int i = 0; i < newItems.size(); i++) {
                ClassPromoteItem newItem = newItems.get(i);
                // dIndex still holds a position in the old list, so the linked entry is looked up
                // there.
                if (newItem.dIndex >= 0 && newItem.dIndex < mClassPromoteItems.size()) {
                    ClassPromoteItem dItem = mClassPromoteItems.get(newItem.dIndex);
                    // A linked entry that is not yet renamed survives, and its new position is
                    // found by classId. Example: old [A, B, C] with A renamed and C.dIndex=1 gives
                    // newItems [B, C] with C.dIndex=0.
                    if (!dItem.modified) {
                        for (int j = 0; j < newItems.size(); j++) {
                            ClassPromoteItem item = newItems.get(j);
                            if (item.classId.equals(dItem.classId) && (i != j)) {
                                newItem.dIndex = j;
                                newItems.set(i, newItem);
                                break;
                            }
                        }
                    }
                    else
                    {
                        // A linked entry that is already renamed has given up its name, so the
                        // link is dropped.
                        newItem.dIndex = -1;
                        newItems.set(i, newItem);
                    }
                }
            }
        }
        
        if (newItems.size() > 0) {
            mClassPromoteItems = new ArrayList<ClassPromoteItem>(newItems);
        } else {
            mClassPromoteItems.clear();
        }
        
        // addPromoteTableView sets each field from mName before attaching its listeners, so
        // redrawing does not feed back into updateClassPromoteItems.
        if (dtv != null) {
            dtv.addPromoteTableView(mClassPromoteItems);
        }
    }

    /**
     * Follows dIndex links from curIndex while the link is not a self-link and the linked entry is
     * not yet renamed, and returns the last index reached. Example: [A.dIndex=1, B.dIndex=2,
     * C.dIndex=-1] with none renamed gives 0 → 1 → 2 and returns 2; if B is modified, it returns
     * 0.
     */
    int getPromoteIndex(int curIndex) {
        ClassPromoteItem item = mClassPromoteItems.get(curIndex);
        if ((item.dIndex >= 0) && (item.dIndex != curIndex)) {
            ClassPromoteItem dItem = mClassPromoteItems.get(item.dIndex);
            if (!dItem.modified) {
                curIndex = getPromoteIndex(item.dIndex);
            }
        }
        return curIndex;
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Activity-degree mode and the manage role both fetch the user's own classes; every other
        // case fetches the current school's classes. Each completion redraws the table, so
        // returning from a settings screen shows fresh data.
        if(!CLASS_ACTIVITIES_DEGREE.equals(isActivityDegree))
        {
            if(!MANAGE_ROLE.equals(ROLE))
            {
                fetchClasses();
            }
            else
            {
            	fetchMyClasses();
            }
        
        }
        else
        {
            fetchMyClasses();
        }
    }

    private void configureTitleActionBar()
    {
        if (manageType == CREATED_CLASSES)
        {
        	// In the plain list the title depends on the degree flag first, then on whether the
        	// current profile's user is a teacher.
        	if(CLASS_ACTIVITIES_DEGREE.equals(isActivityDegree))
        	{
        		titleTV.setText(getResources().getString(R.string.view_parent_active_item));
        	}
        	else
        	{
        		User user = UserDao.getUserByID(mProfile.id); 
        		if (user.isTeacher()) {
        			titleTV.setText(getResources().getString(R.string.common_created_class_teacher));
        		} else {
        			titleTV.setText(getResources().getString(R.string.common_created_class));
        		}
        	}
        }
        else if (manageType == SELECT_CLASSES)
        {
            titleTV.setText(getResources().getString(R.string.common_promote_class));
            // Selection mode shows the right button as the confirm action, plus the hint text.
            rightView.setVisibility(View.VISIBLE);
            rightTextView.setText(getString(R.string.app_ok));
            tvCreatedToast.setVisibility(View.VISIBLE);
        }
        else if (manageType == PROMOTE_CLASSES)
        {
            titleTV.setText(getResources().getString(R.string.common_promote_operator));
        }

        // 如果是升入年级.处理右上角标题.
        if (manageType == SELECT_CLASSES)
        {
        	if (selectClassId.size() == 0) {
            }
            syncRightButton();
        }
    }

    /**
     * Only the color changes: gray with nothing ticked, white otherwise. The click handler does
     * its own count check.
     */
    private void syncRightButton()
    {
    	if (selectClassId.size() == 0) {
            rightTextView.setTextColor(getResources().getColor(R.color.gray));
        } else if (selectClassId.size() > 0) {
            rightTextView.setTextColor(getResources().getColor(R.color.white));
        }
    }
    
    private void configureHeaderView() {
    	// The hint is shown in selection mode only; the switch to promotion hides it.
    	if (manageType == SELECT_CLASSES) {
    		tvCreatedToast.setVisibility(View.VISIBLE);
    	} else {
    		tvCreatedToast.setVisibility(View.GONE);
    	}
    }
    // 隐藏输入法
    void hideSubmitAttach()
    {
        // Hides the soft keyboard using the decor view's window token; a NullPointerException
        // along the way goes to the analytics error report instead of being thrown.
        try
        {
            // 得到InputMethodManager的实例
            InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getWindow().getDecorView();

            // 隐藏输入法
            if (view != null)
            {
                m.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        catch (NullPointerException e)
        {
            UmengAnalyticsUtil.errorReport(e);
        }
    }

    /**
     * 设置老师界面
     */
    private void startSettingTeacherActivity(String classUserId)
    {
        Intent intent = new Intent(MasterClassManageActivity.this, TeacherActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.String", classUserId);
        startActivity(intent);
    }

    /**
     * 设置学生界面
     */
    private void startSettingStudentActivity(String classUserId)
    {
        Intent intent = new Intent(MasterClassManageActivity.this, StudentListActivity.class);
        // Both StudentListActivity and ViewClassActivity receive Int extra 1 along with the id
        // under the shared String key.
        intent.putExtra("com.torlaren.minhang.yuan.Int", 1);
        intent.putExtra("com.torlaren.minhang.yuan.String", classUserId);
        startActivity(intent);
    }

    private void startViewClassActivity(String classUserId)
    {
    	Intent intent = new Intent(this, ViewClassActivity.class);
        intent.putExtra("com.torlaren.minhang.yuan.Int", 1);
        intent.putExtra("com.torlaren.minhang.yuan.String", classUserId);
        startActivity(intent);
    }

    /**
     * An errorCode of -1 puts the duplicate-name message in the title; any other value shows the
     * normal rename title. The popup reopens itself with a new code after invalid input.
     */
    private void showModifyClassNameDialog(int errorCode, String classId)
    {
        final String classUserId = classId;

        LayoutInflater inflater = getLayoutInflater();
        View inputPwdView = inflater.inflate(R.layout.alertdialog_account_suecrity_layout, null);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widths = metrics.widthPixels;
        
        // The popup is 80% of the screen width; for example, 1080 px gives 864 px.
        int width = (int) (widths * 0.8);
        final PopupWindow mPopupWindow = new PopupWindow(inputPwdView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        WindowManager.LayoutParams lp= getWindow().getAttributes();
        // Dims the activity window to alpha 0.4 while the popup is up; the dismiss listener
        // restores 1, and both buttons close through dismiss.
        lp.alpha=0.4f;
        getWindow().setAttributes(lp);
        
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {  
              
            @Override  
            public void onDismiss() {  
                WindowManager.LayoutParams lp= getWindow().getAttributes();
                lp.alpha=1f;
                getWindow().setAttributes(lp);
            }  
        }); 
        
        final EditText nameEdit = (EditText) inputPwdView.findViewById(R.id.input_edtextview);
        nameEdit.setHint("输入修改的班级名称");
        
        // The LengthFilter cuts input, including pasted text, to four characters.
        InputFilter filter = new InputFilter.LengthFilter(4);
        nameEdit.setFilters(new InputFilter[]{filter});
        nameEdit.addTextChangedListener(new EditTextChangeWather(this,
                4));
        TextView mtitle = (TextView) inputPwdView.findViewById(R.id.titleView);
        TextView tv = (TextView) inputPwdView.findViewById(R.id.titleView_ble);
        tv.setVisibility(View.GONE);
        mtitle.setText(getString(errorCode == -1 ? R.string.class_manage_created_modify_duplicate :R.string.class_manage_created_modify_title));
        
        Button btnOk = (Button)inputPwdView.findViewById(R.id.btn_ok);
        Button btnCancel= (Button)inputPwdView.findViewById(R.id.btn_cancel);
        mPopupWindow.setTouchable(true);  
        mPopupWindow.setOutsideTouchable(true);  
        mPopupWindow.setFocusable(true);  
        mPopupWindow.showAtLocation(titleTV, Gravity.CENTER, 0, 0);
        
        btnOk.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Dismissed before validation. An empty name reopens the popup with code 0, a
                // duplicate with -1, and only a valid name reaches modifyClassName.
                mPopupWindow.dismiss();
                assert nameEdit != null;
                String name = null;
                Editable editable = nameEdit.getText();
                if (editable == null)
                {
                    showModifyClassNameDialog(0, classUserId);
                }
                else
                {
                    name = editable.toString().trim();
                    if (name.length() == 0)
                    {
                        showModifyClassNameDialog(0, classUserId);
                    }
                    else if (isDuplicateName(name, classUserId))
                    {
                        showModifyClassNameDialog(-1, classUserId);
                    }
                    else
                    {
                        modifyClassName(name, classUserId);
                    }
                }
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
    }
    
    
    /**
     * True when a class with a different userId already has exactly this name; the caller passes
     * trimmed text, and an empty name is never a duplicate.
     */
    private boolean isDuplicateName(String name, String classUserId)
    {
        boolean ret = false;
        if (name == null || name.length() == 0)
        {
            return ret;
        }
        for (ClassListItem item : mClassItems)
        {
            if (item.name.equals(name) && !item.userId.equals(classUserId))
            {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Applies the same validation as the popup's OK button, reading the name from the reset_email
     * field of modifyNameView.
     */
    private class DoModifyListener implements DialogInterface.OnClickListener
    {
        final String classId;

        DoModifyListener(String classUserId)
        {
            this.classId = classUserId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            EditText editText = (EditText) modifyNameView.findViewById(R.id.reset_email);
            assert editText != null;

            String name = null;
            Editable editable = editText.getText();
            if (editable == null)
            {
                showModifyClassNameDialog(0, classId);
            }
            else
            {
                name = editable.toString().trim();
                if (name.length() == 0)
                {
                    showModifyClassNameDialog(0, classId);
                }
                else if (isDuplicateName(name, classId))
                {
                    showModifyClassNameDialog(-1, classId);
                }
                else
                {
                    modifyClassName(name, classId);
                }
            }
        }
    }

    /**
     * Maps the user id to the ClassEntity to get the id the rename protocol takes; with no such
     * entity nothing is sent. On success the list is rebuilt via loadClassesData(true).
     */
    private void modifyClassName(String name, String mClassUserId)
    {
        ClassEntity classItem = ClassDao.getClassByUserId(mClassUserId);
        if (classItem != null)
        {
            String classId = classItem.id;
            TaskUtil.TaskThread act = TaskUtil.executeProtocol(ClassProtocol.getRenameProtocol(classId, name), new TaskUtil.ProtocolCompletion()
            {
                @Override
                public void onComplete(int result, HztException exception)
                {
                    closeProgressLayer();
                    if (result == 0)
                    {
                        loadClassesData(true);
                    }
                    else if (result == 400)
                    {
                    	Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_modify_duplicate, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        onException(result, exception, -1);
                    }
                }
            });

            registerThread(act);
            showProgressLayer(getString(R.string.operating));
        }
    }

    private void showClickClassItemDialog(final String classId, String role)
    {
    	String[] operaters;
    	
    	// The menu text follows the role argument, while the actions below test the ROLE field;
    	// addTableView passes ROLE, so the two agree on that path.
    	if(role!=null && role.equals(MasterClassManageActivity.MANAGE_ROLE))
    	{
    		operaters = getResources().getStringArray(R.array.teacher_manage_class_student_operates);
    	}
    	else
    	{
    		operaters = getResources().getStringArray(R.array.manage_class_student_operates);
    	}
    	
        MMAlert.showAlert(MasterClassManageActivity.this, null, operaters, null, new MMAlert.OnAlertSelectId()
        {
            @Override
            public void onClick(int whichButton)
            {
                // Choices are positions in the string array. 0 opens the cover setting for the
                // manage role and teacher settings otherwise, 1 opens student settings, and 2
                // renames only outside the manage role.
                switch (whichButton)
                {
                case 0:
                	if(MasterClassManageActivity.this.ROLE!=null && MasterClassManageActivity.this.ROLE.equals(MasterClassManageActivity.MANAGE_ROLE))
                	{
                		Intent teacherClassIntent = new Intent(MasterClassManageActivity.this, TeacherClassManageActivity.class);
                		teacherClassIntent.putExtra("com.torlaren.minhang.yuan.String", getString(R.string.teacher_manage_class_set_class_cover));
                		teacherClassIntent.putExtra("com.torlaren.minhang.class_id", classId);
                        startActivity(teacherClassIntent);
                	}
                	else
                	{
                		HztApp.clickEReport("跳转到老师设置");
                		startSettingTeacherActivity(classId);
                	}
                    break;
                case 1:
                	HztApp.clickEReport("学生设置");
                    startSettingStudentActivity(classId);
                    break;
                case 2:
                	if(MasterClassManageActivity.this.ROLE==null || !MasterClassManageActivity.MANAGE_ROLE.equals(MasterClassManageActivity.this.ROLE))
                	{
                		HztApp.clickEReport("修改班级名字");
                		showModifyClassNameDialog(0, classId);
                	}
                    break;
                }
            }
        });
    }

    /**
     * userId identifies the class in the plain list and the rename flow; classId is the
     * ClassEntity id used by selection and promotion.
     */
    public class ClassListItem
    {
        public String userId;

        public String name;

        public String classId;
    }

    /**
     * Draws rows into the given container. Both draw methods start by removing every child, so
     * each call replaces the whole table.
     */
    private class DynamicTableView {

        private final LayoutInflater layoutInflater;

        public final ViewGroup container;

        public  DynamicTableView (Context context, ViewGroup viewgroup) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            container = viewgroup;
            container.removeAllViews();
        }

        /**
         * One row per promotion entry: a label with the current name and a field for the new one.
         * Edits go through updateClassPromoteItems, then configureFooterView.
         */
        public void addPromoteTableView (final List<ClassPromoteItem> classes) {
            container.removeAllViews();
            for (int i = 0; i < classes.size(); i++) {
                final ClassPromoteItem item = classes.get(i);
                View classViewItem = layoutInflater.inflate(R.layout.class_manage_promote_item, null);
                assert(classViewItem != null);
                TextView txClass = (TextView)classViewItem.findViewById(R.id.class_promote_label);
                // The last row hides its class_item_temp view.
                if (i == (classes.size() - 1)) {
                	classViewItem.findViewById(R.id.class_item_temp).setVisibility(View.GONE);
                }
                EmotionManager.dealContent(txClass, item.name);
                final EditText modifyClass = (EditText)classViewItem.findViewById(R.id.class_promote_edit);
                // A name typed earlier is restored before the listeners are attached, which
                // matters when reloadClassPromoteItems or a resume redraws the form.
                if (item.mName != null && item.mName.length() > 0) {
                    modifyClass.setText(item.mName);
                }

                // The field carries its classId as a tag, which each listener copies into a field
                // once.
                modifyClass.setTag(item.classId);

                modifyClass.addTextChangedListener(new TextWatcher() {
                    final EditText textView = modifyClass;
                    final String classId = (String) textView.getTag();

                    @Override
                    public void beforeTextChanged(CharSequence s, int arg1,
                            int arg2, int arg3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int arg1,
                            int arg2, int arg3) {
                    }
                    @Override
                    public void afterTextChanged(Editable editable) {
                        String text = "";
                        if (editable != null) {
                            text  = editable.toString().trim();
                        }
                        // Trimmed text is stored. Empty text clears the stored name, and so the
                        // footer is disabled until every entry has a name again.
                        if (text.length() == 0) {
                            updateClassPromoteItems("", classId);
                        } else if (CheckNameDuplicate (text, classId)) {
                        	textView.setFocusable(true);
                            Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_modify_duplicate, Toast.LENGTH_LONG).show();
                            // A refused name also drops the one stored before, so it is not sent.
                            updateClassPromoteItems("", classId);
                        } else {
                            updateClassPromoteItems(text, classId);
                        }
                        configureFooterView();
                    }
                });
                modifyClass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    final EditText textView = modifyClass;
                    final String classId = (String)textView.getTag();
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The check runs again when focus leaves the field, this time on untrimmed
                        // text, so leading or trailing spaces become part of the stored name here.
                        if (!hasFocus) {
                            Editable editable =  textView.getText();
                            assert(editable != null);
                            String text = editable.toString();
                            if (text == null || text.length() == 0) {
                                updateClassPromoteItems("", classId);
                            } else if (CheckNameDuplicate (text, classId)) {
                            	textView.setFocusable(true);
                                Toast.makeText(MasterClassManageActivity.this, R.string.class_manage_created_modify_duplicate, Toast.LENGTH_LONG).show();
                                updateClassPromoteItems("", classId);
                            } else {
                                updateClassPromoteItems(text, classId);
                            }
                            configureFooterView();
                        }
                    }
                });
                container.addView(classViewItem);
            }
        }

        /**
         * Enabled only when no entry has an empty new name. Example: with two entries, one still
         * "", the button is disabled and gets the school_role_bottom_button background.
         */
        private void configureFooterView() {
            boolean enable = true;
            for (ClassPromoteItem item : mClassPromoteItems) {
                if (item.mName == null || item.mName.length() == 0) {
                    enable = false;
                }
            }
            footerView.setEnabled(enable);
            if (enable) {
                footerView.setBackgroundDrawable(getResources().getDrawable(R.drawable.activity_add_friend_button));
            } else {
                footerView.setBackgroundDrawable(getResources().getDrawable(R.drawable.school_role_bottom_button));
            }
        }
        /**
         * Stores the new name on the entry with classId and keeps its dIndex pointing at the first
         * entry whose current name equals the new name, or at -1. Example: [A "一班", B "二班"], A
         * enters "二班", so A.dIndex=1; A then enters "四班", so the link is cleared and none is
         * found. An unknown classId changes nothing.
         */
        private void updateClassPromoteItems (String name, String classId) {
            int i = 0;
            int updateIndex = -1;
            for(; i < mClassPromoteItems.size(); i++) {
                ClassPromoteItem item = mClassPromoteItems.get(i);
                if (item.classId.equals(classId)) {
                    if (name != null && name.length() != 0) {
                        item.mName = name;
                    } else {
                        item.mName = "";
                    }
                    // An old link is dropped once the new name no longer equals the linked entry's
                    // current name.
                    if (item.dIndex >= 0) {
                        ClassPromoteItem dItem = mClassPromoteItems.get(item.dIndex);
                        if (!dItem.name.equals(item.mName)) {
                            item.dIndex = -1;
                        }
                    }
                    updateIndex = i;
                    mClassPromoteItems.set(i, item);
                    break;
                }
            }
            // Stops here when classId matched no entry.
            if ((updateIndex < 0) || (updateIndex >= mClassPromoteItems.size())) {
                return;
            }
            ClassPromoteItem updateItem = mClassPromoteItems.get(updateIndex);
            // An empty name has no link to look for.
            if (name == null || name.length() <= 0) {
                return;
            }
            for (i = 0; i < mClassPromoteItems.size(); i++) {
                ClassPromoteItem item = mClassPromoteItems.get(i);
                // A class that enters its own current name links to itself, and getPromoteIndex
                // treats a self-link as the end of a chain.
                if (item.name.equals(name)) {
                    updateItem.dIndex = i;
                    mClassPromoteItems.set(updateIndex, updateItem);
                    return;
                }
            }
        }


        public void addTableView(final List<ClassListItem> classes) {
            container.removeAllViews();

            LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            for (int i = 0; i < classes.size(); i++) {
                final ClassListItem item = classes.get(i);
                // Rows are drawn only in the plain and selection modes; promotion uses
                // addPromoteTableView.
                if (manageType == CREATED_CLASSES) {
                    View mClassViewItem = layoutInflater.inflate(R.layout.class_manage_created_item, null);
                    assert(mClassViewItem != null);
                    TextView mTxClass = (TextView)mClassViewItem.findViewById(R.id.class_manage_tv_item);
                    if (i == (classes.size() - 1)) {
                    	mClassViewItem.findViewById(R.id.class_item_temp).setVisibility(View.GONE);
                    }
                    EmotionManager.dealContent(mTxClass, item.name);

                    String userId = item.userId;
                    // Plain-list rows carry the userId, which the click handler passes as the
                    // class id to the settings screens and to the rename flow.
                    mClassViewItem.setTag(userId);
                    mClassViewItem.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String classId = (String)v.getTag();
                            if(CLASS_ACTIVITIES_DEGREE.equals(isActivityDegree))
                            {
                            	HztApp.clickEReport("班级活跃度");
                                startViewClassActivity(classId);
                            }
                            else
                            {
                                showClickClassItemDialog(classId,ROLE);
                            }
                        }
                    });
                    container.setPadding(0, 0, 0, 0);
                    container.addView(mClassViewItem,layoutParams);
                }else if (manageType == SELECT_CLASSES) {
                    View mClassViewItem = layoutInflater.inflate(R.layout.class_manage_select_item, null);
                    assert(mClassViewItem != null);
                    ViewGroup.LayoutParams layoutParam= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mClassViewItem.setLayoutParams(layoutParam);
                    TextView mTxClass = (TextView) mClassViewItem.findViewById(R.id.class_manage_select_item_name);
                    if (i == (classes.size() - 1)) {
                    	mClassViewItem.findViewById(R.id.class_item_temp).setVisibility(View.GONE);
                    }
                    EmotionManager.dealContent(mTxClass, item.name);
                    mTxClass.setVisibility(View.VISIBLE);
                    CheckBox mCbSelected = (CheckBox) mClassViewItem.findViewById(R.id.class_manage_select_item_check_button);
                    // The checkbox mirrors selectClassId, and configureTitleActionBar runs for
                    // each row to refresh the title and the right button color.
                    mCbSelected.setChecked(selectClassId.contains(item.classId));
                    configureTitleActionBar();
                    container.addView(mClassViewItem);

                       
                    mClassViewItem.setTag (item.classId);
                    mClassViewItem.setOnClickListener (new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CheckBox mCbSelected = (CheckBox) v.findViewById(R.id.class_manage_select_item_check_button);
                            String classId = (String) v.getTag();
                            // Each tap toggles the id in selectClassId and the checkbox together,
                            // then updates the right button color.
                            if (selectClassId.contains(classId)) {
                                selectClassId.remove(classId);
                                mCbSelected.setChecked(false);
                            } else {
                                selectClassId.add(classId);
                                mCbSelected.setChecked(true);
                            }
                            configureTitleActionBar();
                        }

                    });
                }
            }
        }

    }

    /**
     * Decides whether name may be given to the selected class classId during promotion. Empty
     * names and classes not in mClassPromoteItems never count as duplicates.
     */
    boolean CheckNameDuplicate (String name, String classId) {
    	if (name == null || name.length() == 0) {
    		return false;
    	}
    	// The position in mClassPromoteItems, which the dIndex chain below is compared with.
    	int checkIndex = -1;
    	// When classId occurs more than once, the last position is kept.
    	for (int k = 0; k < mClassPromoteItems.size(); k++) {
    		if (mClassPromoteItems.get(k).classId.equals(classId)) {
    			checkIndex = k;
    		}
    	}
    	if (checkIndex < 0) {
    		return false;
    	}
        boolean ret = false;
        // First pass: the first other class that holds the name now. Example: A at 0 and B at 1
        // hold "一班" and "二班", and A is checked for "二班". If B is not selected, the name stays
        // taken.
        for (ClassListItem item : mClassItems) {
        	if (item.name.equals(name) && (!item.classId.equals(classId))) {
        		ret = true;
        		for (ClassPromoteItem pItem: mClassPromoteItems) {
        			if (pItem.classId.equals(item.classId)) {
        				// B is being renamed too. If its chain ends back at A, as in a swap where
        				// B entered "一班", the name counts as taken.
        				if (pItem.dIndex >= 0) {
        					int dIndex = getPromoteIndex(pItem.dIndex);
        					if (dIndex < 0) {
        						ret = false;
        						break;
        					} else if (dIndex >= 0) {
        						if (checkIndex == dIndex) {
        							ret = true;
        						} else {
        							ret = false;
        						}
        						break;
        					}
        				}
        				// A holder being renamed without a link gives its name up, so the name
        				// counts as free; for example, B entering "三班" lets A take "二班".
        				ret = false;
        				break;
        			}
        		}
        		break;
        	}
        }
        if (ret) {
        	return true;
        }
        // Second pass: another selected class has already entered the same new name.
        for (ClassPromoteItem item : mClassPromoteItems) {
        	if (item.mName.equals(name) && (!item.classId.equals(classId))) {
        		ret = true;
        	}
        }
        return ret;
    }
    /**
     * Refills mClassItems from ClassDao on every call. Promotion entries are rebuilt only when
     * needReload is true, which keeps typed names across resumes.
     */
    private void loadClassesData(boolean needReload)
    {
        List<ClassEntity> classes;
        // A school manager gets every class of the school, anyone else their own classes.
        if (mProfile.isManagingSchool())
        {
            classes = ClassDao.getSchoolClasses(true);
        } else {
            classes = ClassDao.getMyClasses(true);
        }
        mClassItems.clear();
        if (needReload) {
            mClassPromoteItems.clear();
        }
        // A null list always leads to the prompt. An empty list leads to it only for a school
        // manager; others get an empty table.
        if (classes != null && (classes.size() > 0 || !mProfile.isManagingSchool()))
        {
        	classView.setVisibility(View.VISIBLE);
        	tvCreatedToast.setVisibility(View.GONE);
            for (ClassEntity ce : classes) {
                // Entries are built only on reload in promotion mode, one per ticked class, with
                // an empty new name and no link.
                if (needReload && (manageType == PROMOTE_CLASSES) && selectClassId.contains(ce.id)) {
                    ClassPromoteItem pItem = new ClassPromoteItem ();
                    pItem.name = ce.getUserName();
                    pItem.mName = "";
                    pItem.classId = ce.id;
                    pItem.modified = false;
                    pItem.dIndex = -1;
                    mClassPromoteItems.add(pItem);

                }
                ClassListItem item = new ClassListItem();
                item.userId = ce.userId;
                item.name = ce.getUserName();
                item.classId = ce.id;
                mClassItems.add(item);
            }

            if (dtv != null) {
                if (manageType == PROMOTE_CLASSES) {
                    dtv.addPromoteTableView(mClassPromoteItems);
                } else {
                    dtv.addTableView(mClassItems);
                }
            }
        }
        else
        {
        	// Either button finishes the screen; confirming first opens AddClassActivity with Int
        	// extra 0.
        	UiUtils.showDialog(this, "提示", "暂时未创建班级，是否需要创建班级？", R.string.app_ok, R.string.app_cancel, new AppDialog.OnClickListener() {
				@Override
				public void onDialogClick(int nButtonId) {
					if (nButtonId == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent(MasterClassManageActivity.this, AddClassActivity.class);
	                    intent.putExtra("com.torlaren.minhang.yuan.Int", 0);
	                    startActivity(intent);
	                    MasterClassManageActivity.this.finish();
	                }
					else{
						tvCreatedToast.setVisibility(View.GONE);
		                tvCreatedToast.setText (R.string.school_none_created_class);
	                    MasterClassManageActivity.this.finish();
					}
				}
			});
        	classView.setVisibility(View.GONE);
        }
    }

    /**
     * name is the class's current name; mName is the typed new name; modified becomes true once
     * the task's rename succeeds; dIndex is the position of the entry whose current name mName
     * takes, or -1.
     */
    public class ClassPromoteItem {
        public String name;
        public String mName;
        public String classId;
        public boolean modified;
        public int dIndex;
    }

    /**
     * Fetches the current school's classes. In promotion mode the reload passes false, so the
     * names typed before the screen resumed are kept.
     */
    private void fetchClasses() {
        String schoolId = ProfileDao.getCurrent().getCurrentSchoolId();
        TaskUtil.TaskThread act = TaskUtil.executeProtocol(ClassProtocol
                .getFetchClassBySchoolProtocol(schoolId), new TaskUtil.ProtocolCompletion()
        {
            @Override
            public void onComplete(int result, HztException exception)
            {
                closeProgressLayer();
                if (result == 0)
                {
                    if (manageType == PROMOTE_CLASSES) {
                        loadClassesData(false);
                    } else {
                        loadClassesData(true);
                    }
                }
                else
                {
                    onException(result, exception, -1);
                }
            }
        });
        registerThread(act);

    }
    
    /**
     * Fetches the user's own classes; the completion is handled as in fetchClasses.
     */
    private void fetchMyClasses() {
        ProfileDao.getCurrent().getCurrentSchoolId();
        TaskUtil.TaskThread act = TaskUtil.executeProtocol(ClassProtocol
                .getFetchMyClassProtocol(), new TaskUtil.ProtocolCompletion()
        {
            @Override
            public void onComplete(int result, HztException exception)
            {
                closeProgressLayer();
                if (result == 0)
                {
                    if (manageType == PROMOTE_CLASSES) {
                        loadClassesData(false);
                    } else {
                        loadClassesData(true);
                    }
                }
                else
                {
                    onException(result, exception, -1);
                }
            }
        });
        registerThread(act);

    }
    
}
