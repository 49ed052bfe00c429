/*
 * Lets the user pick who a publication reaches: either classes, with optional drill-down into one
 * class's students, or the students of a single class, together with a whole-school or
 * all-teachers scope. The choice goes back to the caller through setResult. onCreate reads the
 * launch extras and uses needToSetListAsResult to pick a student adapter or a class-with-students
 * adapter. It then fills that adapter from local DAO data and refreshes it from the server. In
 * class mode, chooseStudent starts this same activity in TYPE_STUDENTS mode for one class, and
 * onActivityResult merges the returned student ids back into the adapter.
 */
package com.torlaren.minhang.yuan.ui.activity.publish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.ClassDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.StudentDao;
import com.torlaren.minhang.yuan.entity.ClassEntity;
import com.torlaren.minhang.yuan.entity.ImageEntry;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.protocol.ClassProtocol;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.protocol.StudentProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.task.util.TaskUtil;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.PhotoViewActivity;
import com.torlaren.minhang.yuan.views.HorizontalListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PublishInfoRangeActivity extends BaseActivity {
    public static final String EXTRA_RANGE_ID_MAP = "publish.range_id_map"; //Map<String, List<String>>, use serializable to store a map object
    private static final String EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION = "publish.range.can_press_ok_without_selection";
    public static final String EXTRA_RANGE_ID_LIST = "publish.range_id_list";
    /**
     * Values of mType, which arrives in the Type launch extra and is returned unchanged in the
     * result.
     */
    public static final int TYPE_STUDENTS = 1;
    public static final int TYPE_CLASS = 3;
    public static final String EXTRA_RANGE_IMAGE_LIST = "publish.range_image_list";
    private ListView mRangeListView;
    private View mLineView;
    private InfoRangeAbstractAdapter mAdapter;
    private TextView mTitleBar, mEmptyText;
    private RelativeLayout mReCancel, mReSure, mAllSchoolRelativeLayout, mAllTeachersRelativeLayout;
    private CheckBox mAllSchoolCheckBox;
    private CheckBox mAllTeachersCheckBox;
    /**
     * JSON strings of picked images, each parsed by ImageEntry.fromJson for the thumbnail strip,
     * and forwarded as they are to the student-picking child activity.
     */
    private ArrayList<String> mImagesArray;
    private HorizontalListView mPhotoList;
    private Profile mProfile;
    private String mClassId;
    private int mType;
    /**
     * 1 while the whole-school box is checked and 2 while the all-teachers box is checked.
     * initRangeTypeViews turns any launch value other than 1 into 2. It is returned to the caller
     * for every type except students.
     */
    private int rangeType;
    /**
     * When true in class mode, the class-with-students adapter is used and OK returns the whole
     * selection map instead of one class's id list.
     */
    private boolean enterToSelectStudent;
    private boolean canPressOkWithoutSelection;
    /**
     * Held so onDestroy can cancel a class refresh still in flight; the student fetch is passed to
     * registerThread instead.
     */
    private TaskUtil.TaskThread mRefreshThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_range_list_activity);

        // All setup is skipped when the base class has set mInitViewFail.
        if (!mInitViewFail) {
            Bundle extra = getIntent().getExtras();
            // Without extras there is nothing to configure, so the activity closes at once without
            // calling setResult, which leaves the default cancelled result.
            if (extra == null) {
                finish();
            } else {
                mProfile = ProfileDao.getCurrent();
                Map<String, List<String>> currentSelectedMap = null;
                if (extra.containsKey(EXTRA_RANGE_ID_MAP)) {
                    // Unchecked cast: the caller must store a map from class id to selected
                    // student ids under this key as a Serializable.
                    currentSelectedMap = (Map<String, List<String>>) extra.getSerializable(EXTRA_RANGE_ID_MAP);
                }
                List<String> currentSelectedIds = extra.getStringArrayList(EXTRA_RANGE_ID_LIST);
                mImagesArray = extra.getStringArrayList(EXTRA_RANGE_IMAGE_LIST);
                mType = extra.getInt("com.torlaren.minhang.yuan.Type");
                mClassId = extra.getString("com.torlaren.minhang.yuan.String");
                canPressOkWithoutSelection = extra.getBoolean(EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION, false);

                // An absent or empty class id is replaced with a fixed non-empty key, so the
                // StudentDao query, the adapter's setSelectedId and map.get(mClassId) in the OK
                // handler all use the same key.
                if (mClassId == null || mClassId.length() <= 0) mClassId = "dummy_class_id";
                rangeType = extra.getInt("com.torlaren.minhang.yuan.Int");
                enterToSelectStudent = extra.getBoolean("com.torlaren.minhang.select.student");
                initTitle();
                mPhotoList = (HorizontalListView) findViewById(R.id.publish_range_photo_gallery);
                mLineView = findViewById(R.id.view_line);

                // Student mode, and class mode without drill-down, both return a flat id list for
                // mClassId, so they share the student adapter keyed by that class. Only class mode
                // with enterToSelectStudent uses the class-with-students adapter and the full map.
                if (needToSetListAsResult()) {
                    mAdapter = new InfoRangeStudentAdapter(this, mClassId, true);
                    mAdapter.setSelectedId(mClassId, currentSelectedIds);
                } else {
                    mAdapter = new InfoRangeClassWithStudentAdapter(this);
                    mAdapter.setSelectedId(currentSelectedMap);
                }

                mRangeListView = (ListView) findViewById(R.id.range_list);
                mRangeListView.setAdapter(mAdapter);
                mRangeListView.setOnItemClickListener(mAdapter);

                mEmptyText = (TextView) findViewById(R.id.publish_range_empty_text);
                mEmptyText.setVisibility(View.GONE);

                // Student mode shows cached students at once, then refreshes them from the server;
                // only this mode loads the photo strip. Every other type loads classes and goes to
                // the server only if none are cached.
                if (mType == TYPE_STUDENTS) {
                    mEmptyText.setText(R.string.publish_range_no_students);
                    mAdapter.loadItems(InfoRangeAbstractAdapter.buildStudentRangeItems(this, StudentDao.getStudentsByClassId(mClassId)));
                    fetchClassStudent(mClassId);
                    loadPhotos(mImagesArray);
                } else {
                    mEmptyText.setText(R.string.publish_range_no_classes);
                    fetchMyClasses(false);
                }
                // Runs last because checking a scope box fires rangeCheckBoxListener, which calls
                // doSelectAll on the adapter built above.
                initRangeTypeViews();
            }
        }
    }

    /**
     * True when OK should return one id list for mClassId rather than the whole map. For example,
     * TYPE_STUDENTS gives true, TYPE_CLASS gives true only when enterToSelectStudent is false, and
     * any other type gives false.
     */
    private boolean needToSetListAsResult() {
        return mType == TYPE_STUDENTS || (mType == TYPE_CLASS && !enterToSelectStudent);
    }

    /**
     * Listeners are attached before the first check, so that check also goes through
     * rangeCheckBoxListener. A launch rangeType of 1 checks whole school, while 0, 2 or any other
     * value checks all teachers.
     */
    private void initRangeTypeViews() {
        mAllSchoolRelativeLayout = (RelativeLayout) findViewById(R.id.range_all_school_relative);
        mAllTeachersRelativeLayout = (RelativeLayout) findViewById(R.id.range_all_teachers_relative);
        mAllSchoolCheckBox = (CheckBox) findViewById(R.id.checkbox_all_school);
        mAllTeachersCheckBox = (CheckBox) findViewById(R.id.checkbox_all_teachers);
        mAllSchoolRelativeLayout.setOnClickListener(rangeRelativeLayoutClickListener);
        mAllTeachersRelativeLayout.setOnClickListener(rangeRelativeLayoutClickListener);
        mAllSchoolCheckBox.setOnCheckedChangeListener(rangeCheckBoxListener);
        mAllTeachersCheckBox.setOnCheckedChangeListener(rangeCheckBoxListener);
        if (rangeType == 1) {
            setSchoolChecked();
        } else {
            setTeachersChecked();
        }
    }

    /**
     * A row tap acts only when its box is unchecked. The checked box is also disabled, so the user
     * can switch scopes but never clear both.
     */
    View.OnClickListener rangeRelativeLayoutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.range_all_school_relative:
                    if (!mAllSchoolCheckBox.isChecked()) {
                        setSchoolChecked();
                    }
                    break;
                case R.id.range_all_teachers_relative:
                    if (!mAllTeachersCheckBox.isChecked()) {
                        setTeachersChecked();
                    }
                    break;
            }
        }
    };

    /**
     * CompoundButton notifies only on a real state change, so the nested setChecked calls inside
     * setSchoolChecked and setTeachersChecked stop after one round. Uncheck events are ignored,
     * and each newly checked scope makes the adapter select all its items.
     */
    CompoundButton.OnCheckedChangeListener rangeCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            switch (v.getId()) {
                case R.id.checkbox_all_school:
                    if (isChecked) {
                        setSchoolChecked();
                        mAdapter.doSelectAll();
                    }
                    break;
                case R.id.checkbox_all_teachers:
                    if (isChecked) {
                        setTeachersChecked();
                        mAdapter.doSelectAll();
                    }
                    break;
            }
        }
    };

    private void initTitle() {
        int titleRes = R.string.publish_choose_range_title;
        curTitle = getString(titleRes);

        mReCancel = (RelativeLayout) findViewById(R.id.re_common_cancel);
        ImageView mBackImg = (ImageView) findViewById(R.id.btn_back_img);
        mBackImg.setVisibility(View.VISIBLE);
        mReSure = (RelativeLayout) findViewById(R.id.re_right_container);
        TextView mTv = (TextView) mReSure.findViewById(R.id.title_right_bar);
        mTv.setText(getString(R.string.common_sure));
        mTitleBar = (TextView) findViewById(R.id.title_bar_name);

        mReCancel.setVisibility(View.VISIBLE);
        mReSure.setVisibility(View.VISIBLE);
        mTitleBar.setText(curTitle);
        mReCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        mReSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result always carries the select-all flag and mType; rangeType is added for
                // every type except students.
                Intent intent = new Intent();
                Map<String, List<String>> map = mAdapter.getSelected();
                if (needToSetListAsResult()) {
                    intent.putExtra("com.torlaren.minhang.class_id", mClassId);
                    // The id list is attached only when something is selected, so the caller may
                    // receive no list extra at all.
                    if (mAdapter.hasSelectedItems()) {
                        intent.putStringArrayListExtra(EXTRA_RANGE_ID_LIST, (ArrayList<String>) map.get(mClassId));
                    }
                } else {
                    // The adapter's map is cast to Serializable, so its implementation must be
                    // serializable for the extra to be stored.
                    intent.putExtra(EXTRA_RANGE_ID_MAP, (Serializable) mAdapter.getSelected());
                }
                if (mType != TYPE_STUDENTS) {
                    intent.putExtra("com.torlaren.minhang.yuan.Int", rangeType);
                }
                intent.putExtra("com.torlaren.minhang.yuan.flag", mAdapter.isSelectedAll());
                intent.putExtra("com.torlaren.minhang.yuan.Type", mType);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    public void setRightButtonState(boolean available) {
    }

    /**
     * Opens this same activity as a student picker for one class, passing along the current
     * selection and any images; its result comes back under REQUEST_CHOOSE_STUDENT.
     */
    public void chooseStudent(String classId, ArrayList<String> selectedStudents) {
        Intent i = new Intent(this, PublishInfoRangeActivity.class);
        i.putExtra("com.torlaren.minhang.yuan.String", classId);
        i.putExtra("com.torlaren.minhang.yuan.Type", TYPE_STUDENTS);
        i.putExtra(EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION, true);
        i.putStringArrayListExtra(EXTRA_RANGE_ID_LIST, selectedStudents);
        if (mImagesArray != null && mImagesArray.size() > 0)
            i.putStringArrayListExtra(PublishInfoRangeActivity.EXTRA_RANGE_IMAGE_LIST, mImagesArray);
        startActivityForResult(i, REQUEST_CHOOSE_STUDENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful picker results that carry data are merged; cancelling leaves the current
        // selection as it was.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHOOSE_STUDENT && data != null) {
            String classId = data.getStringExtra("com.torlaren.minhang.class_id");
            boolean isSelectedAll = data.getBooleanExtra("com.torlaren.minhang.yuan.flag", false);
            ArrayList<String> students;
            // If the child reported every student selected, an empty list is stored for that class
            // instead of ids. Otherwise the list may be absent, because the child adds it only
            // when something was selected.
            if (!isSelectedAll) {
                students = data.getStringArrayListExtra(EXTRA_RANGE_ID_LIST);
            } else {
                students = new ArrayList<String>();
            }
            mAdapter.setSelectedId(classId, students);
            // Redraws so the class rows reflect the merged selection.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With no images only the strip is hidden; the divider line keeps whatever visibility the
     * layout gives it.
     */
    private void loadPhotos(List<String> mImagesArray) {
        if (mImagesArray != null && mImagesArray.size() > 0) {
            final PhotoListViewAdapter mPhotoListAdapter = new PhotoListViewAdapter(mImagesArray);
            mPhotoList.setAdapter(mPhotoListAdapter);
            mPhotoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    String imageUrl = mPhotoListAdapter.getItem(position).actualPath;

                    // Entries without an actualPath are not opened in the viewer.
                    if (position >= 0 && position < mPhotoListAdapter.getCount() && imageUrl != null && imageUrl.length() > 0) {
                        Intent intent = new Intent(PublishInfoRangeActivity.this, PhotoViewActivity.class);
                        intent.putExtra("com.torlaren.minhang.yuan.String", imageUrl);
                        intent.putExtra("com.torlaren.minhang.yuan.Type", 6);
                        startActivity(intent);
                        overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
                    }


                }
            });
            mPhotoList.setVisibility(View.VISIBLE);
            mLineView.setVisibility(View.VISIBLE);
        } else
            mPhotoList.setVisibility(View.GONE);

    }

    /**
     * Parses each image JSON string once in the constructor. getView then draws a local MediaStore
     * micro thumbnail when the entry has a positive media id, and otherwise loads the remote
     * actualPath through ImageLoader.
     */
    private class PhotoListViewAdapter extends BaseAdapter {
        private List<ImageEntry> mImages = new ArrayList<ImageEntry>();

        public PhotoListViewAdapter(List<String> imageStrings) {
            for (String id : imageStrings) {
                ImageEntry ie = ImageEntry.fromJson(id);
                mImages.add(ie);
            }
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public ImageEntry getItem(int position) {
            int size = mImages.size();
            return (position < 0 || position > size) ? null : mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = null;
            View view = convertView;
            // Recycled rows keep their ImageView in the tag, so findViewById runs only when a row
            // is first inflated.
            if (view == null) {
                view = LayoutInflater.from(PublishInfoRangeActivity.this).inflate(R.layout.range_photo_gallery_item, null);
                imageView = (ImageView) view.findViewById(R.id.image_gallery_item);
                view.setTag(imageView);
            } else {
                imageView = (ImageView) view.getTag();
            }

            ImageEntry ie = getItem(position);
            long id = ie.id;
            if (id > 0) {
                imageView.setBackgroundDrawable(null);
                imageView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(
                        getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options()));
            } else {
                imageView.setBackgroundDrawable(null);
                ImageLoader.load(DownloadedImageManager.getInstance(), ie.actualPath, ImageProtocol.Shrink.THUMBNAIL, imageView, PublishInfoRangeActivity.this);
            }
            return view;
        }
    }

    //draw list class and students in classes


    private void fetchClassStudent(String classId) {
        // On success the students are read back from StudentDao by mClassId rather than from the
        // response. A reqId of 0 is handled as success; any other value goes to onException plus a
        // toast.
        TaskUtil.TaskThread t = TaskUtil.executeProtocol(StudentProtocol.getFetchAllProtocol(classId), new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int reqId, HztException error) {
                closeLoadingLayer();
                if (reqId == 0) {
                    List<Student> students = StudentDao.getStudentsByClassId(mClassId);
                    boolean isEmpty = students.size() == 0;
                    if (isEmpty) {
                        mRangeListView.setVisibility(View.GONE);
                        mEmptyText.setVisibility(View.VISIBLE);
                    } else {
                        mRangeListView.setVisibility(View.VISIBLE);
                        mEmptyText.setVisibility(View.GONE);
                        mAdapter.loadItems(InfoRangeAbstractAdapter.buildStudentRangeItems(PublishInfoRangeActivity.this,
                                students));
                    }
                } else {
                    onException(reqId, error, -1);
                    activityToast.show(R.string.student_select_loading_failed, Toast.LENGTH_LONG);
                }
                mAdapter.notifyDataSetChanged();
            }
        });
        // The loading layer is shown after the task starts and is closed in the callback for both
        // outcomes.
        showLoadingLayer();
        registerThread(t);
    }

    /**
     * Doctors and school managers see every school class, while others see only the classes found
     * for each user id in chargeOf, skipping ids that have none. Example: a first call with
     * localOnly false and nothing cached goes to refreshClasses. On success that calls back with
     * localOnly true, so a still-empty result shows the empty text instead of fetching again.
     */
    private void fetchMyClasses(boolean localOnly) {
        List<ClassEntity> classes;
        if (mProfile.isManagingSchool() || mProfile.isDoctor()) {
            classes = ClassDao.getSchoolClasses(false);
        } else {
            classes = new ArrayList<ClassEntity>();
            if (mProfile.hasChargeOf()) {
                for (String userid : mProfile.chargeOf) {
                    ClassEntity ce = ClassDao.getClassByUserId(userid, false);
                    if (ce != null) {
                        classes.add(ce);
                    }
                }
            }
        }
        if (!localOnly && (classes == null || classes.size() <= 0)) {
            refreshClasses();
        } else {
            updateAdapter(classes);
        }
    }

    /**
     * Only isManagingSchool selects the school-wide request; doctors who are not managers use the
     * same request as other users here.
     */
    private void refreshClasses() {
        ClassProtocol protocol;
        if (mProfile.isManagingSchool()) {
            protocol = ClassProtocol.getFetchClassBySchoolProtocol(mProfile.getCurrentSchoolId());
        } else {
            protocol = ClassProtocol.getFetchMyClassProtocol();
        }
        mRefreshThread = TaskUtil.executeProtocol(protocol, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int reqId, HztException error) {
                closeLoadingLayer();
                if (reqId == 0) {
                    // Re-reads from the DAO with localOnly true, so a still-empty result cannot
                    // trigger another refresh.
                    fetchMyClasses(true);
                    mPhotoList.setVisibility(View.GONE);
                } else {
                    onException(reqId, error, -1);
                }
            }
        });
        showLoadingLayer();
    }

    @Override
    protected void onDestroy() {
        // Stops the pending class refresh held in mRefreshThread before the base class tears down.
        TaskUtil.cancelProtocol(mRefreshThread);
        super.onDestroy();
    }

    /**
     * An empty list only swaps the list view for the empty text and leaves the adapter's items as
     * they were. Users allowed to publish school notes get both flag arguments true; others get
     * their grade and whole-scope permissions. The last argument is always the inverse of
     * enterToSelectStudent.
     */
    private void updateAdapter(List<ClassEntity> classes) {
        if (classes.size() <= 0) {
            mRangeListView.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mRangeListView.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.GONE);
            List<InfoRangeAbstractAdapter.RangeItem> templist;
            if (mProfile.canPublishSchoolNote()) {
                templist = InfoRangeAbstractAdapter.buildClassRangeItems(this, classes, true, true,
                        !enterToSelectStudent);
                mPhotoList.setVisibility(View.GONE);
            } else {
                templist = InfoRangeAbstractAdapter.buildClassRangeItems(this, classes, mProfile.canPublishGradeNote(), mProfile.canPublishWholeScopeNote(),
                        !enterToSelectStudent);
            }
            mAdapter.loadItems(templist);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps the two scope boxes mutually exclusive and disables the checked one, so it cannot be
     * unchecked directly; rangeType 1 marks whole school.
     */
    private void setSchoolChecked() {
        mAllSchoolCheckBox.setChecked(true);
        mAllTeachersCheckBox.setChecked(false);
        mAllSchoolCheckBox.setEnabled(false);
        mAllTeachersCheckBox.setEnabled(true);
        rangeType = 1;
    }

    /**
     * Mirror of setSchoolChecked for all teachers, setting rangeType to 2.
     */
    private void setTeachersChecked() {
        mAllSchoolCheckBox.setChecked(false);
        mAllTeachersCheckBox.setChecked(true);
        mAllSchoolCheckBox.setEnabled(true);
        mAllTeachersCheckBox.setEnabled(false);
        rangeType = 2;
    }
}
