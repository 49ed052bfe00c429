/*
 * An Android screen that collects a variable-length list of rows and submits them in one
 * background task. A row holds a class name, a student name plus an optional mobile, or a staff
 * name. The int extra read in receiveParas sets the mode, and the mode picks the titles, hints,
 * row labels, validation and which of createClass, addStudent or addStaff runs on submit. Rows are
 * inflated into one LinearLayout, renumbered after every add or remove, and read back by the
 * build* methods. The task sends one protocol request per row in order and records the row in
 * flight in mWrongIndex, so a failure reply can name that row.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.SchoolDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.School;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.SchoolProtocol;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.LogUtils;
import com.torlaren.minhang.yuan.util.ViewUtils;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 添加班级、添加学生和添加教职工界面共用的类
 */
public class AddClassActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Log tag used by the duplicate-poll runnable and by dealWrongInputCase.
     */
    private String TAG = AddClassActivity.class.getSimpleName();
    /**
     * Mobile pattern, applied with Matcher.matches so the whole text must fit: a 1 followed by
     * exactly ten digits. For example "12345678901" passes, while "1234" and the empty string
     * fail.
     */
    private String expression = "1[0-9]{10}";
    /**
     * Stays -1 until receiveParas reads the extra. Any value outside 0..6 makes receiveParas
     * finish the activity.
     */
    private int mAddState = -1;
    int top = 0;
    /**
     * Main-thread handler that carries only the duplicate-poll runnable, so removeCallBacks can
     * cancel it through this same handler.
     */
    private Handler handler = new Handler();
    private String titleStr;
    private TextView titleTV;
    private View titleImg;
    private LinearLayout ll;
    private ScrollView scl;
    private TextView label;
    private TextView addLabel;
    private ViewGroup vg;
    private View footer;
    private String classId;
    private String className;
    private Profile pf;
    private TextView rightTextView;
    private View rightView;

    /**
     * Values of the "com.torlaren.minhang.yuan.Int" extra. Values 2 to 6 are the staff types and
     * must stay contiguous for AddStaffTask.
     */
    public final static int ADD_CLASS = 0;
    public final static int ADD_STUDENT = 1;
    public final static int ADD_MASTER = 2;
    public final static int ADD_TEACHER = 3;
    public final static int ADD_ADMIN = 4;
    public final static int ADD_NURSE = 5;
    public final static int ADD_DOCTOR = 6;

    /**
     * Set by startDetectRunnable and reposted every 2000 ms while isDupNow is true. Because each
     * start replaces this field, the previous instance must be removed first or it can no longer
     * be cancelled.
     */
    private Runnable detectDupNamesRl;
    /**
     * Resolved once when the class loads, so HztApp.context must already be set by then.
     * dealWrongInputCase strips this suffix from names in a server error.
     */
    private final static String CLASS_STRING = HztApp.context.getString(R.string.common_class_suffix);
    /**
     * Position in the submitted list of the request being sent. It is written inside the task loop
     * and read in the completion callback when the code is 400.
     */
    private int mWrongIndex;

    /**
     * Set only in staff modes. receiveParas finishes the activity if it is null or empty.
     */
    private String schoolId;

    /**
     * Order matters here: the layout is set first, then receiveParas must succeed before any view
     * is touched, because the titles, the header label and the rows all depend on mAddState and on
     * the ids it loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_class_activity);

        // mInitViewFail comes from BaseActivity. Returning here leaves no listener wired and no
        // row added.
        if (mInitViewFail) {
            return;
        }
        // In staff mode and unknown modes receiveParas has already called finish. In student mode
        // with an unknown class id it returns false without finishing.
        if (!receiveParas()) {
            return;
        }
        titleTV = (TextView) findViewById(R.id.title_bar_name);
        titleImg = findViewById(R.id.re_common_cancel);
        rightView = findViewById(R.id.re_right_container);
        ImageView backArrow = (ImageView) findViewById(R.id.btn_back_img);
        TextView backLabelText = (TextView) findViewById(R.id.back_label_text);
        backArrow.setVisibility(View.VISIBLE);

        // All staff modes share one title here. The type-specific wording (titleStr) goes to
        // addLabel in initControls instead.
        if (mAddState == ADD_CLASS) {
            titleTV.setText("创建班级");
            backLabelText.setText("办公");
        } else if (mAddState == ADD_STUDENT) {
            titleTV.setText("添加学生");
            backLabelText.setText("返回");
        } else if (isAddStaff()) {
            titleTV.setText("添加老师");
            backLabelText.setText("返回");
        }

        rightTextView = (TextView) findViewById(R.id.title_right_bar);
        rightTextView.setText(getString(R.string.app_ok));

        // The right container acts as the submit button. It records a click report for the mode,
        // then dispatches to the mode's submit method.
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAddState == ADD_CLASS) {
                    HztApp.clickEReport("创建班级");
                } else if (mAddState == ADD_STUDENT) {
                    HztApp.clickEReport("添加学生");
                } else if (isAddStaff()) {
                    HztApp.clickEReport("添加老师");
                }
                // Cancels any pending duplicate poll before submitting. createClass may start a
                // new poll, and that would overwrite detectDupNamesRl and orphan the old one.
                removeCallBacks();
                if (mAddState == ADD_CLASS) {
                    createClass();
                } else if (mAddState == ADD_STUDENT) {
                    addStudent();
                } else if (isAddStaff()) {
                    addStaff();
                }
            }
        });

        titleImg.setVisibility(View.VISIBLE);
        titleImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the keyboard using the clicked view's window token before leaving, so it
                // does not stay open over the previous screen.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                onBackPressed();
            }
        });
        // Runs last because it needs mAddState, classId or schoolId, pf and titleStr from
        // receiveParas.
        initControls();
    }

    private boolean receiveParas() {
        boolean result = true;
        // The mode comes from this int extra, with -1 when it is absent. The same "…String" extra
        // carries a class id in student mode and a school id in staff modes.
        mAddState = getIntent().getIntExtra("com.torlaren.minhang.yuan.Int", -1);
        if (mAddState == ADD_CLASS) {
            titleStr = getResources().getString(R.string.common_create_class);
        } else if (mAddState == ADD_STUDENT) {
            classId = getIntent().getStringExtra("com.torlaren.minhang.yuan.String");
            titleStr = getResources().getString(R.string.common_add_student);
            // Student mode needs the class to exist locally. When it does not, result becomes
            // false but pf is still loaded below.
            ClassEntity ce = ClassDao.getClassById(classId);
            if (ce != null) {
                // The class name also becomes preTitle, and the class is looked up by the id
                // passed in the "com.torlaren.minhang.yuan.String" extra.
                className = preTitle = ce.getUserName();
            } else {
                result = false;
            }
        } else if (isAddStaff()) {
            schoolId = getIntent().getStringExtra("com.torlaren.minhang.yuan.String");
            // An empty or missing school id ends the screen at once, because every staff request
            // and the header need it.
            if (null == schoolId || schoolId.length() == 0) {
                result = false;
                finish();
                return result;
            } else {
                titleStr = getStaffTitleString();
            }
        } else {
            result = false;
            finish();
            return result;
        }

        // Reached on every path without an early return. pf gates the school lookup in class mode
        // and selects the HQ staff protocol in AddStaffTask.
        pf = ProfileDao.getCurrent();

        return result;
    }

    private void initControls() {
        // vg and ll are the same LinearLayout. Rows are added through vg and removed through
        // either reference.
        vg = ll = (LinearLayout) findViewById(R.id.my_li);
        scl = (ScrollView) findViewById(R.id.add_class_scl);
        label = (TextView) findViewById(R.id.create_class_label);
        addLabel = (TextView) findViewById(R.id.add_class_label_tv);
        String formatStr = null;
        String valueStr = null;
        // Builds the header text from a mode-specific format string filled with one value: the
        // current school name, the class name, or the target school name.
        if (mAddState == ADD_CLASS) {
            formatStr = getString(R.string.format_str_create_class);
            // In class mode the school name is looked up only when a current profile exists.
            // Otherwise valueStr stays null when passed to String.format.
            if (pf != null) {
                School school = SchoolDao.getSchoolByID(AccountDao.getCurrentSchoolId());
                if (school != null) {
                    valueStr = school.getName();
                }
            }
        } else if (mAddState == ADD_STUDENT) {
            formatStr = getString(R.string.format_str_add_student);
            valueStr = className;
            addLabel.setText(R.string.common_add_student);
        } else if (isAddStaff()) {
            formatStr = getStaffForSchoolFormatString();
            School school = SchoolDao.getSchoolByID(schoolId);
            if (school != null) {
                valueStr = school.getName();
            } else {
                // Staff mode with an unknown school id formats an empty name rather than null.
                valueStr = "";
            }
            addLabel.setText(titleStr);
        }
        SpannableString spStr = new SpannableString(String.format(formatStr, valueStr));
        // The formatted header goes through EmotionManager.dealContent together with the label
        // view it is shown in.
        EmotionManager.dealContent(label, spStr);
        // Adds the first, empty row.
        initListView();
    }


    /**
     * The footer appends a row only after the current last row passes the mode's checks, so new
     * rows are created from a filled-in last row.
     */
    private void initListView() {
        footer = findViewById(R.id.add_footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the last row. In student mode the name must be non-empty and the mobile
                // empty or valid. In the other modes the name may hold only CJK ideographs
                // (U+4E00..U+9FA5) or ASCII letters and digits, and class mode also caps it at 4
                // characters. For example "3A" passes, "a-b" fails the pattern, and "12345" fails
                // the class-mode length check.
                int count = ll.getChildCount();
                View view = ll.getChildAt(count - 1);
                EditText etName = (EditText) view.findViewById(R.id.add_class_edit);
                if (count != 0 && mAddState == ADD_STUDENT) {
                    EditText etMobile = (EditText) view.findViewById(R.id.add_mobile_edit);
                    if (etName.getText().toString().length() == 0) {
                        etName.setHint(getString(R.string.need_name));
                    } else if (checkLastItem(etMobile)) {
                        addItem(v);
                    } else {
                        Toast.makeText(AddClassActivity.this, getString(R.string.security_bind_mobile_invalid_number), Toast.LENGTH_LONG).show();
                    }
                } else {
                    String className = etName.getText().toString();
                    if (className.length() == 0) {
                        etName.setHint(getString(R.string.need_class_name));
                    } else if (!className.matches("^([\\u4e00-\\u9fa5]|[a-zA-Z0-9])+$")) {
                        Toast.makeText(AddClassActivity.this, String.format(getString(R.string.invalid_class_name), className), Toast.LENGTH_LONG).show();
                    } else if (mAddState == ADD_CLASS && className.length() > 4) {
                        Toast.makeText(AddClassActivity.this, String.format(getString(R.string.invalid_class_name_length), className), Toast.LENGTH_LONG).show();
                    } else {
                        addItem(v);
                    }
                }
                top = v.getTop();
            }
        });

        // The footer is passed as the import view, which the row's editor-action listener later
        // reuses to append further rows.
        addItem(footer);
    }

    /**
     * 校验手机号码
     *
     * @param etMobile
     * @return true 符合 false 不符合
     */
    private boolean checkNumberIsMatcher(EditText etMobile) {
        // Compiles the pattern on each call. An empty field does not match, which is why
        // checkLastItem tests for emptiness first.
        String mobile = etMobile.getText().toString();
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(mobile);
        return matcher.matches();
    }

    private void addItem(View ImportVi) {
        // Inflates one row, wires its listeners, applies the mode's visibility, appends it,
        // renumbers all rows, and then scrolls to and focuses the new name field.
        View view = LayoutInflater.from(this).inflate(R.layout.create_class_item, null);
        EditText et = (EditText) view.findViewById(R.id.add_class_edit);
        View view_line = view.findViewById(R.id.view_line);
        EditText etMobile = (EditText) view.findViewById(R.id.add_mobile_edit);
        ImageView ivNameClean = (ImageView) view.findViewById(R.id.image_name_clean);
        ImageView ivMobileClean = (ImageView) view.findViewById(R.id.image_mobile_clean);

        // The keyboard action on the name field moves to the next row, or creates one when this is
        // the last row.
        et.setOnEditorActionListener(new EditorDoneActionListenr(view, ImportVi));
        // Each row gets its own watcher bound to its own two fields and clear icons. Class and
        // staff rows use it too, on the name field only.
        AddStudentListeners addStudentListenersName = new AddStudentListeners(this, et, etMobile, ivNameClean, ivMobileClean);
        et.addTextChangedListener(addStudentListenersName);
        et.setOnFocusChangeListener(addStudentListenersName.focusNameChangeListener);
        //点击右边叉号
        ivNameClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et.getText() != null && et.getText().length() != 0) {
                    et.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(et, 0);
                }
            }
        });

        ivMobileClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etMobile.getText() != null && etMobile.getText().length() != 0) {
                    etMobile.setText("");
                    if (et.getText().length() != 0) ;
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etMobile, 0);
                }
            }
        });

        // Only student rows show the mobile field and divider, and only they wire the mobile
        // listeners.
        if (mAddState == ADD_STUDENT) {
            etMobile.setOnEditorActionListener(new EditorDoneActionListenr(view, ImportVi));
            AddStudentListeners addStudentListenersMobile = new AddStudentListeners(this, et, etMobile, ivNameClean, ivMobileClean);
            etMobile.addTextChangedListener(addStudentListenersMobile);
            etMobile.setOnFocusChangeListener(addStudentListenersMobile.focusMobileChangeListener);
            et.setHint(getResources().getString(R.string.input_student_tip_label));
            view_line.setVisibility(View.VISIBLE);
            etMobile.setVisibility(View.VISIBLE);
        } else if (isAddStaff()) {
            et.setHint(getStaffLabelHint());
        }

        // The index passed is the count before the add, so the new row is labelled count+1. With
        // two rows already present, the new row shows 3.
        int size = ll.getChildCount();
        initEditView(view, size);
        vg.addView(view);
        size++;
        // Renumbers every row and keeps the first row's remove icon hidden.
        updateClassLabel();
        // The 200 ms delay lets the new row be laid out before the view scrolls to it and focuses
        // it.
        HztApp.handler.postDelayed(new MyScrollRunnable(et), 200);
    }

    private void initEditView(View view, int index) {
        // Sets the row's numbered label and its remove button. The button's tag holds the row
        // root, so the click handler knows which row to drop.
        TextView tv = (TextView) view.findViewById(R.id.add_class_tip_label);
        if (mAddState == ADD_CLASS) {//创建班级
            tv.setText(String.format(getResources().getString(
                    R.string.add_class_label_tip), index + 1));
        } else if (mAddState == ADD_STUDENT) {//添加学生
            tv.setText(String.format(getResources().getString(
                    R.string.add_student_label_tip), index + 1));
            view.findViewById(R.id.class_suffix).setVisibility(View.INVISIBLE);
            EditText et = (EditText) view.findViewById(R.id.add_class_edit);
            et.setHint(getResources().getString(R.string.input_student_tip_label));
        } else if (isAddStaff()) {//添加老师
            view.findViewById(R.id.class_suffix).setVisibility(View.INVISIBLE);
            tv.setText(String.format(getStaffLabelTip(), index + 1));
        }
        ImageView iv = (ImageView) view.findViewById(R.id.remove_edit_class);
        iv.setTag(view);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View root = (View) v.getTag();
                // Uses the live child count. With a single row the button is only hidden, so the
                // list never becomes empty through this path.
                int index = ll.getChildCount();
                if (index == 1) {
                    root.findViewById(R.id.remove_edit_class).setVisibility(View.INVISIBLE);
                } else {
                    if (root != null) {
                        vg.removeView(root);
                    }
                    updateClassLabel();
                }
            }
        });
    }

    private void updateClassLabel() {
        // Rewrites every label 1-based after an add or remove so the numbers stay contiguous. For
        // example, after the second of three rows is removed, the old third row gets index 2.
        int size = ll.getChildCount();
        for (int i = 0; i < size; i++) {
            View view = ll.getChildAt(i);
            if (i == 0) {
                view.findViewById(R.id.remove_edit_class).setVisibility(View.INVISIBLE);
            }
            TextView tv = (TextView) view.findViewById(R.id.add_class_tip_label);

            if (mAddState == ADD_CLASS) {
                tv.setText(String.format(getResources().getString(
                        R.string.add_class_label_tip), i + 1));
            } else if (mAddState == ADD_STUDENT) {
                tv.setText(String.format(getResources().getString(
                        R.string.add_student_label_tip), i + 1));
            } else if (isAddStaff()) {//添加老师
                tv.setText(String.format(getStaffLabelTip(), i + 1));
            }
        }
    }

    private List<List<String>> buildCreateClassNames() {
        // Returns two lists. Index 0 holds the unique trimmed non-empty names in row order; index
        // 1 holds every later repeat. For example, rows "1", "2", "1", "1" give ["1","2"] and
        // ["1","1"]. Blank rows are skipped.
        List<List<String>> values = new ArrayList<List<String>>();
        List<String> paraNames = new ArrayList<String>();
        List<String> repeatName = new ArrayList<String>();
        String str;
        EditText et;
        View view;
        int size = ll.getChildCount();
        for (int i = 0; i < size; i++) {
            view = ll.getChildAt(i);
            et = (EditText) view.findViewById(R.id.add_class_edit);
            str = et.getText().toString().trim();
            if (null == str || str.length() <= 0) {
            } else if (paraNames.contains(str)) {
                repeatName.add(str);
            } else {
                paraNames.add(str);
            }
        }
        values.add(paraNames);
        values.add(repeatName);
        return values;
    }

    private boolean isDupNow() {
        // Class and staff modes always yield false. Student mode yields true only when
        // buildAddParaStudent returns null, and that call also refills mRepeatName and
        // mWrongMobile and may show a toast.
        return mAddState == ADD_CLASS ? false : mAddState == ADD_STUDENT ? (buildAddParaStudent() != null ? false : true) :
                false;
    }

    private void startDetectRunnable() {
        // Polls every 2 s. Once isDupNow is false it shows the submit button and stops reposting
        // itself.
        detectDupNamesRl = new Runnable() {
            @Override
            public void run() {
                boolean isDup = isDupNow();
                LogUtils.v(TAG, " " + isDup);
                if (!isDup) {
                    rightView.setVisibility(View.VISIBLE);
                } else {
                    handler.postDelayed(detectDupNamesRl, 2000);
                }
            }
        };
        handler.postDelayed(detectDupNamesRl, 2000);
    }

    /**
     * 创建班级
     */
    private void createClass() {
        // Nothing happens when every row is blank. Repeated names produce a warning and start the
        // poll. Otherwise each name is validated and all of them are sent in one AddClassTask.
        final List<List<String>> paraValues = buildCreateClassNames();
        final List<String> paraNames = paraValues.get(0);
        final List<String> repeatName = paraValues.get(1);
        if (paraNames.size() == 0) {
        } else if (repeatName.size() > 0) {
            // Joins the repeats with ", " and cuts the final separator. For example ["1","1"]
            // becomes "1, 1, " and then "1, 1".
            StringBuffer sbuf = new StringBuffer();
            for (String string : repeatName) {
                sbuf.append(string).append(", ");
            }
            sbuf.delete(sbuf.length() - 2, sbuf.length());
            activityToast.show(sbuf.toString() + " " + getResources().getString(R.string.dup_class_tip), Toast.LENGTH_LONG);
            startDetectRunnable();
        } else {
            // Repeats the footer's name rules on every row. The first failing name shows a toast
            // and aborts the whole submission, so no request is sent.
            for (String name : paraNames) {
                if (!name.matches("^([\\u4e00-\\u9fa5]|[a-zA-Z0-9])+$")) {
                    Toast.makeText(this, String.format(getString(R.string.invalid_class_name), name), Toast.LENGTH_LONG).show();
                    return;
                } else if (name.length() > 4) {
                    Toast.makeText(this, String.format(getString(R.string.invalid_class_name_length), name), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Created fresh for each submission and captured by this callback only.
            final StringBuffer duplicateNames = new StringBuffer();
            TaskUtil.executeProtocol(new AddClassTask(paraNames), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int code, HztException exception) {
                    // The loading layer is closed for every result code before the code is
                    // examined.
                    closeLoadingLayer();
                    if (code == 0) {
                        activityToast.show(R.string.common_create_success, Toast.LENGTH_LONG);
                        onBackPressed();
                    } else if (code == HztException.BAD_PROTOCOL_PARAM) {
                        String dupNames = exception.getMessage();
                        activityToast.show(String.format(getResources().getString(
                                R.string.duplicated_class_names), dupNames), Toast.LENGTH_SHORT);
                        dealWrongInputCase(dupNames);
                    } else if (code == HztException.NETWORK_UNKNOWN_HOST_ERROR) {
                        activityToast.show(R.string.add_class_failed, Toast.LENGTH_LONG);
                    } else if (code == 400) {
                        // The row at mWrongIndex is the one whose request was in flight when the
                        // loop stopped. Appending a comma and then deleting it leaves just that
                        // name for the toast.
                        duplicateNames.append(paraNames.get(mWrongIndex) + ",");
                        if (duplicateNames.length() > 0) {
                            duplicateNames.deleteCharAt(duplicateNames.length() - 1);
                            activityToast.show(duplicateNames.toString() + " " + getResources().getString(R.string.dup_class_tip), Toast.LENGTH_LONG);
                        }
                    }
                }
            });
            // Shown after the task is handed off. The callback above is responsible for closing
            // it.
            showLoadingLayer();
        }
    }

    /**
     * 错误的班级输入
     *
     * @param str
     */
    private void dealWrongInputCase(String str) {
        // Keeps only the rows whose trimmed text equals a name in the comma-separated message, and
        // removes blank and other rows. In class mode a trailing CLASS_STRING is stripped first,
        // so "3" followed by that suffix matches a row reading "3".
        String[] dupCase = str.split(",");
        List<String> dupCaseNoSuffix = new ArrayList<String>();

        if (mAddState == ADD_CLASS) {
            String strLocal = null;
            for (String string : dupCase) {
                strLocal = new String(string.trim());
                if (strLocal.endsWith(CLASS_STRING)) {
                    strLocal = strLocal.substring(0, strLocal.length() - CLASS_STRING.length());
                }
                dupCaseNoSuffix.add(strLocal);
            }
        } else if (mAddState == ADD_STUDENT) {
            for (String string : dupCase) {
                dupCaseNoSuffix.add(string.trim());
            }
        }

        int size = ll.getChildCount();
        View view = null;
        EditText et = null;
        String strText;
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < size; i++) {
            view = ll.getChildAt(i);
            et = (EditText) view.findViewById(R.id.add_class_edit);
            strText = et.getText().toString();
            LogUtils.v(TAG, strText);
            // Blank rows are always queued for removal.
            if (null != strText && (strText.trim()).equals("")) {
                views.add(view);
            }

            // Non-blank rows are queued unless they match one of the reported names.
            if (null != strText && strText.length() > 0 && strText.trim().length() > 0) {
                boolean add = false;
                for (String strD : dupCaseNoSuffix) {
                    strText = strText.trim();
                    if (strText.equals(strD)) {
                        add = true;
                        break;
                    }
                }
                if (!add) {
                    views.add(view);
                }
            }
        }
        // Removal happens after the scan, because removing during the index loop would shift the
        // remaining children.
        for (View view2 : views) {
            ll.removeView(view2);
        }
        // If every row was removed, one empty row is added back so the form still has an input.
        if (ll.getChildCount() == 0) {
            addItem(footer);
        }
        updateClassLabel();
    }

    private ArrayList<HashMap<String, String>> buildAddParaStudent() {
        // The shared lists are cleared first, so they describe only the current rows.
        // checkRepeatStudentName and checkWrongStudentName rely on this call having just run.
        mRepeatName.clear();
        mWrongMobile.clear();
        ArrayList<HashMap<String, String>> paraNames = new ArrayList<HashMap<String, String>>();
        ArrayList<String> names = new ArrayList<String>();
        String str;
        String strMobile;
        EditText et;
        EditText etMobile;
        View view;
        int size = ll.getChildCount();
        for (int i = 0; i < size; i++) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            view = ll.getChildAt(i);
            et = (EditText) view.findViewById(R.id.add_class_edit);
            etMobile = (EditText) view.findViewById(R.id.add_mobile_edit);
            strMobile = etMobile.getText().toString();
            str = et.getText().toString();
            // Blank name: the row is skipped. If a mobile was typed without a name, the user gets
            // a hint, a toast, and a scroll to that field.
            if (null == str || str.length() <= 0 || str.trim().length() <= 0) {
                if (null != strMobile && strMobile.length() > 0 && strMobile.trim().length() > 0) {//姓名为空，手机号不为空
                    et.setHint(getString(R.string.need_name));
                    activityToast.show(getString(R.string.need_name), Toast.LENGTH_LONG);
                    HztApp.handler.postDelayed(new MyScrollRunnable(et), 200);
                }
            } else {
                // A first occurrence becomes a request map. A later occurrence of the same trimmed
                // name goes to mRepeatName. For example, rows "a", "a" yield one map and
                // mRepeatName ["a"].
                if (!names.contains(new String(str.trim()))) {
                    names.add(new String(str.trim()));
                    hashMap.put("name", new String(str.trim()));
                    // checkLastItem accepts an empty mobile, so "mobile" may be "". An invalid
                    // mobile keeps the row out of the result, records its name in mWrongMobile,
                    // and schedules a scroll to that field.
                    if (checkLastItem(etMobile)) {
                        hashMap.put("mobile", new String(strMobile.trim()));
                        paraNames.add(hashMap);
                    } else {
                        mWrongMobile.add(new String(str.trim()));
                    }
                } else {
                    mRepeatName.add(new String(str.trim()));
                }
            }
        }
        return paraNames;
    }


    /**
     * Names seen more than once in the last buildAddParaStudent pass.
     */
    private List<String> mRepeatName = new ArrayList<>();

    /**
     * Names whose mobile failed the pattern in the last buildAddParaStudent pass.
     */
    private List<String> mWrongMobile = new ArrayList<>();

    private ArrayList<String> buildAddPara() {
        // Collects the trimmed non-empty names in row order. Unlike the class and student
        // builders, it keeps duplicates.
        ArrayList<String> paraNames = new ArrayList<String>();
        String str;
        EditText et;
        View view;
        int size = ll.getChildCount();
        for (int i = 0; i < size; i++) {
            view = ll.getChildAt(i);
            et = (EditText) view.findViewById(R.id.add_class_edit);
            str = et.getText().toString();
            if (null == str || str.length() <= 0 || str.trim().length() <= 0) {
            } else {
                paraNames.add(new String(str.trim()));
            }
        }
        return paraNames;
    }

    private void addStaff() {

        // With no names, the mode's hint is shown as a toast. Otherwise all names go in one
        // AddStaffTask, and any non-zero code is handed to BaseActivity.onException.
        final ArrayList<String> paraNames = buildAddPara();
        if (paraNames.size() == 0) {
            int resStringId = getStaffLabelHintId();
            activityToast.show(resStringId, Toast.LENGTH_SHORT);
        } else {
            TaskUtil.executeProtocol(new AddStaffTask(paraNames), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int code, HztException exception) {
                    closeLoadingLayer();
                    if (code == 0) {
                        activityToast.show(R.string.add_success, Toast.LENGTH_LONG);
                        onBackPressed();
                    } else {
                        onException(code, exception, -1);
                    }
                }
            });
            showLoadingLayer();
        }
    }

    /**
     * 添加学生做http请求
     */
    private void addStudent() {
        // The build runs first because it fills mRepeatName and mWrongMobile. Repeats are reported
        // before bad mobiles, and a request is sent only when both lists are empty and at least
        // one row qualified.
        final StringBuffer duplicateNames = new StringBuffer();
        final List<HashMap<String, String>> paras = buildAddParaStudent();
        if (checkRepeatStudentName()) {
        } else if (checkWrongStudentName()) {
        } else if (paras == null || paras.size() == 0) {
        } else {
            TaskUtil.executeProtocol(new AddStudentsTask(paras), new TaskUtil.ProtocolCompletion() {
                @Override
                public void onComplete(int code, HztException exception) {
                    closeLoadingLayer();
                    if (code == 0) {
                        activityToast.show(R.string.common_create_success, Toast.LENGTH_LONG);
                        onBackPressed();
                    } else if (code == HztException.BAD_PROTOCOL_PARAM) {
                        String dupNames = exception.getMessage();
                        activityToast.show(String.format(getResources().getString(
                                R.string.duplicated_student_names), dupNames), Toast.LENGTH_SHORT);
                        dealWrongInputCase(dupNames);
                    } else if (code == HztException.NETWORK_UNKNOWN_HOST_ERROR) {
                        activityToast.show(R.string.add_class_failed, Toast.LENGTH_LONG);
                    } else if (code == 400) {
                        // Names the student whose request was in flight, taken from the "name" key
                        // of the map at mWrongIndex.
                        duplicateNames.append(paras.get(mWrongIndex).get("name") + ",");
                        if (duplicateNames.length() > 0) {
                            duplicateNames.deleteCharAt(duplicateNames.length() - 1);
                            activityToast.show(String.format(getString(R.string.duplicated_student_names), duplicateNames), Toast.LENGTH_LONG);
                        }
                    }
                }
            });
            showLoadingLayer();
        }
    }

    private boolean checkWrongStudentName() {
        // Lists at most three names, then appends the "more" string and stops. For example
        // ["a","b","c","d"] gives "a,b,c" followed by that string. Returning true blocks the
        // submission.
        if (mWrongMobile.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            int count = 0;
            for (String str : mWrongMobile) {
                count++;
                if (count > 3) {
                    stringBuffer.append(getString(R.string.duplicated_more_three_names));
                    break;
                } else if (count == 3) {
                    stringBuffer.append(str);
                } else {
                    stringBuffer.append(str + ",");
                }
            }
            activityToast.show(String.format(getString(R.string.duplicated_student_mobiles), stringBuffer.toString()), Toast.LENGTH_LONG);
            return true;
        }
        return false;
    }

    private boolean checkRepeatStudentName() {
        // Same formatting as checkWrongStudentName, but for repeated names. Returning true blocks
        // the submission.
        if (mRepeatName.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            int count = 0;
            for (String str : mRepeatName) {
                count++;
                if (count > 3) {
                    stringBuffer.append(getString(R.string.duplicated_more_three_names));
                    break;
                } else if (count == 3) {
                    stringBuffer.append(str);
                } else {
                    stringBuffer.append(str + ",");
                }
            }
            activityToast.show(String.format(getString(R.string.duplicated_student_names), stringBuffer.toString()), Toast.LENGTH_LONG);
            return true;
        }
        return false;
    }

    /**
     * Sends one create request per student, in list order, on the task's thread. The first
     * HztException ends the loop and reaches the completion callback; requests already sent are
     * not undone here.
     */
    private class AddStudentsTask extends AbstractTask {

        List<HashMap<String, String>> studentNameList;

        public AddStudentsTask(List<HashMap<String, String>> studentNameList) {
            this.studentNameList = studentNameList;
        }

        @Override
        public void execute() throws Exception {
            String classId = AddClassActivity.this.classId;
            try {
                for (HashMap<String, String> paras : studentNameList) {
                    // indexOf returns the first equal map. Names in this list are unique, so the
                    // result is the loop position.
                    mWrongIndex = studentNameList.indexOf(paras);
                    StudentProtocol.getCreateProtocol(paras.get("name"), paras.get("mobile"),
                            classId).execute();
                }
            } catch (HztException e) {
                throw e;
            }
        }
    }

    /**
     * Sends one class-create request per name in order and stops at the first HztException. Names
     * are unique, so indexOf gives the loop position.
     */
    private class AddClassTask extends AbstractTask {

        List<String> classNameList;
        StringBuffer duplicateNames = new StringBuffer();

        public AddClassTask(List<String> classNameList) {
            this.classNameList = classNameList;
        }

        @Override
        public void execute() throws Exception {
            try {
                for (String name : classNameList) {
                    mWrongIndex = classNameList.indexOf(name);
                    ClassProtocol.getClassCreateProtocol(name, null).execute();
                }
            } catch (HztException e) {
                throw e;
            }
        }
    }

    /**
     * Sends one staff request per name. A profile from HQ adding to its own school uses the HQ
     * protocol instead of the normal one.
     */
    private class AddStaffTask extends AbstractTask {

        private int addType = -1;

        private List<String> paraNames;

        public AddStaffTask(List<String> paraNames) {
            // Converts the mode to a zero-based staff type. For example ADD_NURSE (5) minus
            // ADD_MASTER (2) gives 3.
            addType = mAddState - ADD_MASTER;
            this.paraNames = paraNames;
        }

        @Override
        public void execute() throws Exception {
            try {
                for (String para : paraNames) {
                    if (pf.isFromHq && schoolId != null && schoolId.equals(pf.schoolId)) {
                        SchoolProtocol.getCreateHQStaffProtocol(addType, para).execute();
                    } else {
                        SchoolProtocol.getCreateStaffProtocol(addType, para).execute();
                    }
                }
            } catch (HztException e) {
                throw e;
            }
        }
    }

    /**
     * Keyboard action on a row field. On the last row it appends a new row; otherwise it focuses
     * the next row's name field.
     */
    private class EditorDoneActionListenr implements TextView.OnEditorActionListener {

        View root;
        View importVi;

        public EditorDoneActionListenr(View view, View importVi) {
            super();
            this.root = view;
            this.importVi = importVi;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A null event is a soft-keyboard action. For key events only non-down events pass, so
            // a hardware Enter acts once. Returning true always consumes the action.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                int size = ll.getChildCount();
                int index = ll.indexOfChild(root);
                if (index == size - 1) {
                    addItem(importVi);
                } else {
                    EditText et = (EditText) ll.getChildAt(index + 1).findViewById(R.id.add_class_edit);
                    HztApp.handler.postDelayed(new MyScrollRunnable(et), 200);
                }
            }
            return true;
        }
    }

    /**
     * Scrolls down by a fixed 44 dp, then focuses the field and opens the keyboard on it.
     */
    private class MyScrollRunnable implements Runnable {

        private EditText et;

        public MyScrollRunnable(EditText et) {
            this.et = et;
        }

        @Override
        public void run() {
            scl.scrollBy(0, ViewUtils.dipToPx(AddClassActivity.this, 44));
            et.requestFocus();
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.showSoftInput(et, 0);
        }
    }

    /**
     * Per-row watcher that toggles the clear icons and the submit button and strips disallowed
     * name characters as the user types. One instance is created per watched field.
     */
    class AddStudentListeners implements TextWatcher {

        private EditText etName;
        private EditText etMobile;
        private ImageView ivNameClean;
        private ImageView ivMobileClean;
        private Context context;
        /**
         * Same pattern as the activity's expression.
         */
        private String expression = "1[0-9]{10}";

        public AddStudentListeners(Context context, EditText etName, EditText etMobile, ImageView ivNameClean, ImageView ivMobileClean) {
            this.context = context;
            this.etName = etName;
            this.etMobile = etMobile;
            this.ivNameClean = ivNameClean;
            this.ivMobileClean = ivMobileClean;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // When the name field has focus and text, the submit button and name clear icon are
            // shown and characters outside the allowed set are removed.
            String name = etName.getText().toString();
            //切换成姓名输入框、并且不为空
            if (!etName.isFocused() || name.length() == 0) {
                if (!etName.isFocusable() && etName.getText().toString().length() == 0) {
                    etName.setText(context.getString(R.string.need_name));
                }
                ivNameClean.setVisibility(View.GONE);
            } else {
                rightView.setVisibility(View.VISIBLE);
                ivNameClean.setVisibility(View.VISIBLE);
                ivMobileClean.setVisibility(View.GONE);

                if (!name.matches("^([\\u4e00-\\u9fa5]|[a-zA-Z0-9])+$")) {
                    Toast.makeText(AddClassActivity.this, "名称不能包含特殊字符!", Toast.LENGTH_SHORT).show();
                    name = name.replaceAll("[^\\u4e00-\\u9fa5a-zA-Z0-9]", "");

                    // Puts the cursor one place left, where the removed character was. For
                    // example, typing "!" after "ab" leaves "ab" with the cursor at 2. setText
                    // fires this watcher again, but the cleaned text then matches and nothing more
                    // changes.
                    int index = etName.getSelectionStart() - 1;
                    etName.setText(name);
                    // An index of 0 or past the new length falls back to the end of the text.
                    if (index > name.length() || index == 0) {
                        index = name.length();
                    }
                    etName.setSelection(index);
                }
            }

            // The mobile clear icon shows only while the mobile field has focus and text. The
            // submit button is shown from here only when a name exists.
            if (!etMobile.isFocused() || etMobile.getText().length() == 0) {
                //手机号
                if (!etMobile.isFocusable() && !checkNumberIsMatcher(etMobile)) {
                    Toast.makeText(context, context.getString(R.string.security_bind_mobile_invalid_number), Toast.LENGTH_LONG).show();
                }
                ivMobileClean.setVisibility(View.GONE);
            } else {//切换成手机号输入框
                //判断姓名输入框
                if (etName.getText().length() != 0) {
                    rightView.setVisibility(View.VISIBLE);
                }
                ivMobileClean.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        /**
         * Full-text match against this watcher's copy of the pattern; an empty field fails.
         */
        private boolean checkNumberIsMatcher(EditText etMobile) {
            String mobile = etMobile.getText().toString();
            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(mobile);
            return matcher.matches();
        }

        /**
         * The clear icon is visible only while the name field has focus and is non-empty.
         */
        public View.OnFocusChangeListener focusNameChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //姓名输入框
                if (hasFocus && etName.getText().length() != 0) {
                    ivNameClean.setVisibility(View.VISIBLE);
                } else {
                    ivNameClean.setVisibility(View.GONE);
                }
            }
        };

        /**
         * Same rule as focusNameChangeListener, applied to the mobile field.
         */
        public View.OnFocusChangeListener focusMobileChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //手机号输入框
                if (hasFocus && etMobile.getText().length() != 0) {
                    ivMobileClean.setVisibility(View.VISIBLE);
                } else {
                    ivMobileClean.setVisibility(View.GONE);
                }
            }
        };

    }

    /**
     * Cancels the pending duplicate poll. It does nothing before the first startDetectRunnable.
     */
    private void removeCallBacks() {
        if (detectDupNamesRl != null) {
            handler.removeCallbacks(detectDupNamesRl);
        }
    }

    /**
     * Stops the poll before the activity leaves, so it no longer touches the submit button
     * afterwards.
     */
    @Override
    public void onBackPressed() {

        removeCallBacks();

        super.onBackPressed();
    }

    /**
     * TitleActionBar callback. RIGHT submits through the same dispatch as the right container, but
     * without the click report.
     */
    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
            case LEFT:
                onBackPressed();
                break;
            case RIGHT:
                removeCallBacks();
                if (mAddState == ADD_CLASS) {
                    createClass();
                } else if (mAddState == ADD_STUDENT) {
                    addStudent();
                } else if (isAddStaff()) {
                    addStaff();
                }
                break;

            default:
                break;
        }
    }


    /**
     * Title for the current staff type; null in non-staff modes.
     */
    private String getStaffTitleString() {
        return isAddMaster() ? getResources().getString(R.string.add_master) :
                isAddAdmin() ? getResources().getString(R.string.add_admin) :
                        isAddDoctor() ? getResources().getString(R.string.add_doctor) :
                                isAddTeacher() ? getResources().getString(R.string.add_teacher) :
                                        isAddNurse() ? getResources().getString(R.string.add_nurse) : null;
    }

    /**
     * Per-row label format with one index placeholder, used by initEditView and updateClassLabel.
     */
    private String getStaffLabelTip() {
        return isAddMaster() ? getResources().getString(R.string.add_master_label_index) :
                isAddAdmin() ? getResources().getString(R.string.add_admin_label_index) :
                        isAddDoctor() ? getResources().getString(R.string.add_doctor_label_index) :
                                isAddTeacher() ? getResources().getString(R.string.add_teacher_label_index) :
                                        isAddNurse() ? getResources().getString(R.string.add_nurse_label_index) : null;
    }

    /**
     * Callers must be in a staff mode, because the id lookup returns -1 otherwise.
     */
    private String getStaffLabelHint() {
        return getResources().getString(getStaffLabelHintId());
    }

    private int getStaffLabelHintId() {
        return isAddMaster() ? R.string.add_master_hint :
                isAddAdmin() ? R.string.add_admin_hint :
                        isAddDoctor() ? R.string.add_doctor_hint :
                                isAddTeacher() ? R.string.add_teacher_hint :
                                        isAddNurse() ? R.string.add_nurse_hint : -1;
    }

    /**
     * Header format string, filled with the target school's name in initControls.
     */
    private String getStaffForSchoolFormatString() {
        return isAddMaster() ? getResources().getString(R.string.add_master_for_school) :
                isAddAdmin() ? getResources().getString(R.string.add_admin_for_school) :
                        isAddDoctor() ? getResources().getString(R.string.add_doctor_for_school) :
                                isAddTeacher() ? getResources().getString(R.string.add_teacher_for_school) :
                                        isAddNurse() ? getResources().getString(R.string.add_nurse_for_school) : null;
    }

    /**
     * True exactly for modes 2 through 6, since each of the five staff constants is tested.
     */
    private boolean isAddStaff() {
        return isAddMaster() || isAddAdmin() || isAddDoctor() || isAddTeacher() || isAddNurse();
    }

    private boolean isAddMaster() {
        return mAddState == ADD_MASTER;
    }

    private boolean isAddAdmin() {
        return mAddState == ADD_ADMIN;
    }

    private boolean isAddDoctor() {
        return mAddState == ADD_DOCTOR;
    }

    private boolean isAddTeacher() {
        return mAddState == ADD_TEACHER;
    }

    private boolean isAddNurse() {
        return mAddState == ADD_NURSE;
    }

    /**
     * An empty mobile is accepted. A non-empty one must match the pattern; on failure this
     * schedules a scroll and focus to the field after 200 ms and returns false.
     */
    public boolean checkLastItem(EditText etMobile) {
        //校验手机号
        boolean flag = true;
        if (etMobile.getText().toString().length() != 0 && !checkNumberIsMatcher(etMobile)) {
            HztApp.handler.postDelayed(new MyScrollRunnable(etMobile), 200);
            flag = false;
        }
        return flag;
    }

}
