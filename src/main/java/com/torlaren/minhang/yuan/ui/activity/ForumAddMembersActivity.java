/*
 * Lets the user pick forum members in one of three scopes: the whole school, one class, or the
 * school's staff. The school scope lists classes plus a staff row; tapping a row reopens this same
 * activity in class or staff scope, and the nested picker's list result is merged back into the
 * school-level selection. The flow is that onCreate reads the extras, picks an adapter, seeds it
 * with the incoming selection and starts a load. The done action then either uploads the
 * school-level selection to the forum or returns the selection to the caller.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.ForumMembersProtocol;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.protocol.UserProtocol;
import com.torlaren.minhang.yuan.task.AbstractTask;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.adapter.AbstractSectionSelectAdapter;
import com.torlaren.minhang.yuan.ui.adapter.ForumAddMemberAbstractAdapter;
import com.torlaren.minhang.yuan.ui.adapter.ForumAddMemberAdapterClassScope;
import com.torlaren.minhang.yuan.ui.adapter.ForumAddMemberAdapterSchoolScope;
import com.torlaren.minhang.yuan.ui.adapter.ForumAddMembersAdapterStaff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * 版块添加成员界面实现,通过传入不同的TYPE来确定添加的类型
 */
public class ForumAddMembersActivity extends BaseActivity {
    /** 选择成员: 学校范围 */
    public static final int TYPE_SCOPE_SCHOOL = 1;

    /** 选择成员: 该班级选出 */
    public static final int TYPE_SCOPE_CLASS = 2;

    /** 选择成员: 单独选校内教师 */
    public static final int TYPE_SCOPE_STAFF = 3;

    /** 存储已选成员列表的,Map类型 */
    public static final String EXTRA_SELECTED_MAP = "com.torlaren.minhangdev.forum_add_members.selected_map";

    /**
     * Carries one scope's list of selected IDs into a nested class or staff picker and back out in
     * its result; the school scope exchanges the Map extra instead.
     */
    public static final String EXTRA_SELECTED_LIST = "com.torlaren.minhangdev.forum_add_members.selected_list";

    /** 辅助类型的,用于传递参数 */
    private String mClassUserId;

    /** 当前的使用的Type */
    private int mType;
    /** 配合上面的,用于字段传递 */
    private String mForumId;

    /** 是否需要在本地保存之后上传 */
    private boolean mIsUploadWhenDone;

    /** 没有数据时显示的提示 */
    private TextView mEmptyText;
    /** 用于展示数据 */
    private ListView mListView;

    /**
     * Chosen in onCreate from mType and holds the selection for every scope, keyed by class user
     * id or "allStaff"; done and the nested-picker launchers read it back through getSelected.
     */
    private ForumAddMemberAbstractAdapter mAdapter;

    /**
     * Shared completion for both loaders: it closes the loading layer opened after each request
     * starts, then shows the list when buildSections reports at least one item, otherwise the
     * empty-state text.
     */
    private TaskUtil.ProtocolCompletion mOnDataLoaded = new TaskUtil.ProtocolCompletion() {
        @Override
        public void onComplete(int code, HztException exception) {
            closeLoadingLayer();
            int itemCount = mAdapter.buildSections();
            if(itemCount > 0) {
                mEmptyText.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            } else {
                mEmptyText.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_add_members_activity);

        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            finish();
            return;
        } else {
            // The extra keys read here are the same ones chooseClassMembers and chooseStaff write,
            // so a nested picker inherits the forum id and the upload flag from its parent.
            mIsUploadWhenDone = extras.getBoolean("com.torlaren.minhang.yuan.flag", false);
            mForumId = extras.getString("com.torlaren.minhang.yuan.String");
            if(mIsUploadWhenDone && (mForumId == null || mForumId.length() <= 0))  {
                // 如果要上传,但是没有版块id就不能做
                finish();
                return;
            }

            // A missing Type falls back to the school scope; any value outside the three constants
            // later yields a null title and closes the screen.
            mType = extras.getInt("com.torlaren.minhang.yuan.Type", TYPE_SCOPE_SCHOOL);
            mClassUserId = extras.getString("com.torlaren.minhang.medal_grid.class_user_id");
            if(mType == TYPE_SCOPE_CLASS && (mClassUserId == null || mClassUserId.length() <= 0)) {
                // 如果是选择班级,必须附带作为参数
                finish();
                return;
            }

            // "allStaff" is also the id of the school adapter's staff row and the key chooseStaff
            // reads, so staff picks returned to a school-scope parent sit under that entry of its
            // selection map.
            if(mType ==  TYPE_SCOPE_STAFF) {
                // 构建一个统一的标识
                mClassUserId = "allStaff";
            }

            // getTitleText returns null only for an unknown type, so this check ends the screen
            // before the adapter switch's default branch is ever reached.
            curTitle = getTitleText();
            if(curTitle == null) {
                finish();
                return;
            }
        }

        // 构建头
        TextView titleBar = (TextView)findViewById(R.id.title_bar_name);
        titleBar.setText(curTitle);

        // 定制头部的返回按钮

        RelativeLayout mBackContainer = (RelativeLayout)findViewById(R.id.re_common_cancel);
        mBackContainer.setVisibility(View.VISIBLE);
        ImageView mBackArrow = (ImageView)findViewById(R.id.btn_back_img);
        mBackArrow.setVisibility(View.VISIBLE);
        TextView mBackLabel = (TextView)findViewById(R.id.back_label_text);
        mBackLabel.setText(getString(R.string.common_cancel));
        mBackContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            // 取消界面
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RelativeLayout mRightContainer = (RelativeLayout)findViewById(R.id.re_right_container);
        mRightContainer.setVisibility(View.VISIBLE);
        TextView mRightBtn = (TextView)findViewById(R.id.title_right_bar);
        mRightBtn.setText(getString(R.string.common_ok));
        mRightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            // 完成界面
            public void onClick(View v) {
                done();
            }
        });

        // 列表构建
        mEmptyText = (TextView)findViewById(R.id.forum_member_add_empty);
        mListView = (ListView)findViewById(R.id.forum_member_add_list);

        // 构建适配器
        switch(mType) {
            case TYPE_SCOPE_SCHOOL:
                mAdapter = new ForumAddMemberAdapterSchoolScope(this);
                // 选择老师或者班级的时候进行跳转和转换
                mAdapter.setOnAccessibleItemClickListener(new AbstractSectionSelectAdapter.OnAccessibleItemClickListener() {
                    @Override
                    public void onItemClicked(View v, AbstractSectionSelectAdapter.Item item, int position) {
                        // Only the staff row carries the id "allStaff"; every other row is treated
                        // as a class, and its id is passed on as the class user id of the nested
                        // picker.
                        if(item.getId().equals("allStaff")) {
                            chooseStaff();
                        } else {
                            chooseClassMembers(item.getId());
                        }
                    }
                });
                break;

            case TYPE_SCOPE_CLASS:
                mAdapter = new ForumAddMemberAdapterClassScope(this, mClassUserId);
                break;

            case TYPE_SCOPE_STAFF:
                mAdapter = new ForumAddMembersAdapterStaff(this);
                break;

            default:
                // 异常退出界面
                finish();
                return;
        }

        // 学校层次列表是特殊的,因为它包含多个ID
        if(mType == TYPE_SCOPE_SCHOOL) {
            // Keys are class user ids or "allStaff", each mapping to the member ids picked in that
            // scope; the value is null when the caller supplied no map.
            Map<String, List<String>> extraSelectedMap = (Map<String, List<String>>)extras.getSerializable(EXTRA_SELECTED_MAP);
            mAdapter.setSelection(extraSelectedMap);
        } else {
            // For class and staff scopes the selection is a single list stored under mClassUserId,
            // which is already "allStaff" for the staff scope.
            List<String> extraSelectedList = extras.getStringArrayList(EXTRA_SELECTED_LIST);
            mAdapter.setSelection(mClassUserId, extraSelectedList);
        }

        mListView.setAdapter(mAdapter);
        loadListData();
    }

    /**
     * 调整标题
     * @return  可能为null,当数据不对时
     */
    private String getTitleText() {
        String text = null;
        switch(mType) {
            case TYPE_SCOPE_CLASS:
                ClassEntity cls = ClassDao.getClassByUserId(mClassUserId);
                // A class missing from the local store still gets the generic add-members title,
                // so this scope never makes the method return null.
                text = (cls != null) ? cls.name : getString(R.string.forum_members_add_title);
                break;

            case TYPE_SCOPE_SCHOOL:
                text = getString(R.string.forum_members_add_title);
                break;

            case TYPE_SCOPE_STAFF:
                text = getString(R.string.forum_members_add_all_staffs);
                break;

            default:

        }

        return text;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_FORUM_ADD_MEMBER is the one chooseClassMembers and chooseStaff start this same activity
        // with, so only results from a nested class or staff picker are handled here.
        if(requestCode == REQUEST_FORUM_ADD_MEMBER) {
            // 后退动作,需要根据表单动作来构建
            if(resultCode != RESULT_CANCELED && data != null) {
                // 当有选择变化的时候会返回OK,这个时候需要更新当前已选列表
                Bundle extras = data.getExtras();
                String clsUserId = extras.getString("com.torlaren.minhang.medal_grid.class_user_id");
                List<String > extraSelectedList = extras.getStringArrayList(EXTRA_SELECTED_LIST);
                // The flag is the nested adapter's isSelectedAll value, written by done in the
                // nested instance.
                boolean selectedAll = extras.getBoolean("com.torlaren.minhang.yuan.flag", false);

                // For example, if a nested picker returns class "c1" with [u1, u2] and the flag
                // true, the list is emptied and the adapter receives an empty list for "c1". With
                // the flag false it receives [u1, u2].
                if(extraSelectedList != null && selectedAll) {
                    // 清空已选择列表
                    extraSelectedList.clear();
                }

                // The list goes to the adapter under the class user id that the nested picker
                // echoed back, which is "allStaff" for the staff picker.
                mAdapter.setSelection(clsUserId, extraSelectedList);
                // 数据变更需要更新列表
                mAdapter.notifyDataSetChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 添加该班级所有用户(这是2级界面的回调)
     * @param classUserId
     */
    private void chooseClassMembers(String classUserId) {
        // 跳转到同样的换面
        Intent intent = new Intent(this, ForumAddMembersActivity.class);
        // 更新Type
        intent.putExtra("com.torlaren.minhang.yuan.Type", TYPE_SCOPE_CLASS);
        intent.putExtra("com.torlaren.minhang.medal_grid.class_user_id", classUserId);
        // 配合上面的额外值传递进行
        intent.putExtra("com.torlaren.minhang.yuan.String", mForumId);
        // The forum id and upload flag must travel together, because the nested onCreate closes
        // the screen when the flag is set without an id. The nested class or staff picker never
        // uploads, since done uploads only in the school scope.
        intent.putExtra("com.torlaren.minhang.yuan.flag", mIsUploadWhenDone);

        // 附带已选名单
        List<String> selected = mAdapter.getSelected().get(classUserId);
        intent.putStringArrayListExtra(EXTRA_SELECTED_LIST, (ArrayList<String>) selected);

        startActivityForResult(intent, REQUEST_FORUM_ADD_MEMBER);
    }

    /**
     * 构建新的Intent列表,来实现选择老师界面
     */
    private void chooseStaff() {
        // 跳转到同样的换面
        Intent intent = new Intent(this, ForumAddMembersActivity.class);
        // 更新Type
        intent.putExtra("com.torlaren.minhang.yuan.Type", TYPE_SCOPE_STAFF);
        // 配合上面的额外值传递进行
        intent.putExtra("com.torlaren.minhang.yuan.String", mForumId);
        intent.putExtra("com.torlaren.minhang.yuan.flag", mIsUploadWhenDone);

        // 附带已选名单
        List<String> selected = mAdapter.getSelected().get("allStaff");
        intent.putStringArrayListExtra(EXTRA_SELECTED_LIST, (ArrayList<String>) selected);

        startActivityForResult(intent, REQUEST_FORUM_ADD_MEMBER);
    }

    @Override
    public void onBackPressed() {
        // 后退动作,需要根据表单动作来构建
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    private JSONObject buildJSONResult() {
        JSONObject result = null;

        if(mType == TYPE_SCOPE_SCHOOL) {
            // Only the school scope builds a JSON body; for the other types the method returns
            // null.
            result = ForumMembersProtocol.buildDataParamsFromMap(mAdapter.getSelected());

        }

        return result;
    }

    /**
     * 按钮点击的时候,上传结果数据,有一个过程,需要显示进度条
     * @param obj 上传的参数字符串
     */
    private void uploadResult(JSONObject obj) {
        // 开始请求,并处理返回结果,比如如果是出错了就不结束界面
        final ForumMembersProtocol protocol = ForumMembersProtocol.getAddMemberProtocol(mForumId, obj.toString());
        TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int code, HztException exception) {
                closeLoadingLayer();
                // Code 0 returns the result and finishes the screen. Not found, forbidden and bad
                // request show a toast and leave the screen open with its selection intact, and
                // any other code goes to the shared onException handler.
                if(code == 0) {
                    Intent intent = new Intent();
                    // 传递修改的成员个数
                    intent.putExtra("com.torlaren.minhang.yuan.Int", protocol.getResultCount());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if(code == HttpStatus.SC_NOT_FOUND) {
                    activityToast.show(R.string.forum_error_not_fount, Toast.LENGTH_SHORT);
                } else if(code == HttpStatus.SC_FORBIDDEN) {
                    activityToast.show(R.string.forum_error_permission_denied, Toast.LENGTH_SHORT);
                } else if(code == HttpStatus.SC_BAD_REQUEST) {
                    activityToast.show(R.string.forum_error_parameter_error, Toast.LENGTH_SHORT);
                } else {
                    onException(code, exception, -1);
                }
            }
        });
        // The loading layer stays up until the completion closes it, on success and on every error
        // branch alike.
        showLoadingLayer();
    }

    /**
     * 各个类型的按钮点击处理
     */
    private void done() {
        if(mType == TYPE_SCOPE_SCHOOL) {
            // 学校层次,需要组织一个结构
            if(mIsUploadWhenDone) {
                JSONObject obj = buildJSONResult();
                if(obj != null) {
                    // If buildDataParamsFromMap yields null, nothing is sent and the screen simply
                    // stays open.
                    uploadResult(obj);
                }
            } else {
                // 返回一个Map
                Intent intent = new Intent();
                // Without an upload, the caller receives the whole selection map, keyed by class
                // user id and "allStaff".
                intent.putExtra(EXTRA_SELECTED_MAP, (Serializable) mAdapter.getSelected());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if(mType == TYPE_SCOPE_CLASS || mType == TYPE_SCOPE_STAFF) {
            // 班级层次则是List

            Intent intent = new Intent();
            intent.putExtra("com.torlaren.minhang.medal_grid.class_user_id", mClassUserId);
            List<String> selected = mAdapter.getSelected().get(mClassUserId);
            // When nothing is selected, no list extra is added, so the parent's getStringArrayList
            // sees null and hands null to setSelection.
            if(selected != null && selected.size() > 0) {
                // 这里需要过滤去掉「全部教师/家长」的这种ID
                ArrayList<String> result = new ArrayList<String>(selected);
                // The all_parents and all_teachers ids are stripped from a copy, so the adapter's
                // own list keeps them while the returned list holds only real member ids.
                result.remove("all_parents");
                result.remove("all_teachers");
                intent.putStringArrayListExtra(EXTRA_SELECTED_LIST, result);
            }

            // The select-all state travels separately from the list; a true value makes the parent
            // discard the list it receives.
            intent.putExtra("com.torlaren.minhang.yuan.flag", mAdapter.isSelectedAll());
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // 按道理不会到这里
            onBackPressed();
        }
    }

    /**
     * 按照Type标识来进行加载
     */
    private void loadListData() {
        // The school scope needs the class list for the current school, while the class and staff
        // scopes need synced user data before sections can be built.
        if(mType == TYPE_SCOPE_SCHOOL) {
            // 需要班级列表
            fetchClasses();
        } else if(mType == TYPE_SCOPE_CLASS || mType == TYPE_SCOPE_STAFF) {
            fetchClassUsers();
        } else {
            finish();
        }
    }

    private void fetchClasses() {
        String schoolId = AccountDao.getCurrentSchoolId();
        // The school id comes from the signed-in account, and mOnDataLoaded builds the sections
        // once the request completes.
        TaskUtil.executeProtocol(ClassProtocol.getFetchClassBySchoolProtocol(schoolId), mOnDataLoaded);
        showLoadingLayer();
    }

    private void fetchClassUsers() {

        // The task is run through the same executor and completion as the protocol requests, so
        // the loading layer and empty-state handling behave identically.
        AbstractTask task = new AbstractTask() {
            @Override
            public void execute() throws Exception {
                // Staff and class students are synced before the adapter builds its sections; the
                // students only when a class is found for mClassUserId.
                // 全校通讯录同步
                UserProtocol.getSchoolStaffProtocol().execute();
                ClassEntity ce = ClassDao.getClassByUserId(mClassUserId);
                if (ce != null) {
                    // 拉取全班学生
                    StudentProtocol.getFetchAllProtocol(ce.id).execute();
                }
            }
        };

        TaskUtil.executeProtocol(task, mOnDataLoaded);

        showLoadingLayer();
    }
}
