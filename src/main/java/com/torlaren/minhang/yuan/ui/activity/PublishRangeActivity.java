/*
 * Lets the user choose who a note is sent to: either the students of one class, or classes,
 * optionally with students. The choice is returned through setResult. onCreate reads the extras
 * and uses RangeStudentAdapter when needToSetListAsResult holds and RangeClassWithStudentAdapter
 * otherwise, then fills the list from local DAOs and refreshes it through TaskUtil protocols. In
 * class-with-student mode, chooseStudent starts another instance of this activity in student mode,
 * and onActivityResult merges that answer back into the adapter. The right title button returns
 * either one id list or the whole id map, together with the select-all flag and the type.
 */
package com.torlaren.minhang.yuan.ui.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.torlaren.minhang.yuan.ui.adapter.RangeAbstractAdapter;
import com.torlaren.minhang.yuan.ui.adapter.RangeClassWithStudentAdapter;
import com.torlaren.minhang.yuan.ui.adapter.RangeStudentAdapter;
import com.torlaren.minhang.yuan.views.HorizontalListView;
import com.torlaren.minhang.yuan.views.TitleActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PublishRangeActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

	/**
	 * Set to true only by chooseStudent; through setRightButtonState it keeps the OK button
	 * clickable even with nothing selected.
	 */
	private static final String EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION = "publish.range.can_press_ok_without_selection";
	public static final String EXTRA_RANGE_ID_MAP = "publish.range_id_map";
	public static final String EXTRA_RANGE_ID_LIST = "publish.range_id_list";
	public static final String EXTRA_RANGE_IMAGE_LIST = "publish.range_image_list";

	/**
	 * Values of the Type extra. Any other value takes the class path in onCreate but makes
	 * needToSetListAsResult false.
	 */
	public static final int TYPE_STUDENTS = 1;
	public static final int TYPE_CLASS = 3;

	private ListView mRangeListView;
	private TextView mEmptyText;

	private RangeAbstractAdapter mAdapter;
	private Profile mProfile;
	private ArrayList<String> mImagesArray;
	private HorizontalListView mPhotoList;
	private View mLineView;

	private int mType;
	private int rangeType;
	private String mClassId;
	private boolean enterToSelectStudent;
	private boolean canPressOkWithoutSelection;
	private TitleActionBar mTitleActionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_range_activity);
		if (!mInitViewFail) {
			Bundle extra = getIntent().getExtras();
			// Without extras there is nothing to configure, so the activity closes at once.
			if (extra == null) {
				finish();
			} else {
				mProfile = ProfileDao.getCurrent();
				Map<String, List<String>> currentSelectedMap = null;
				if (extra.containsKey(EXTRA_RANGE_ID_MAP))
					currentSelectedMap = (Map<String, List<String>>) extra.getSerializable(EXTRA_RANGE_ID_MAP);
				List<String> currentSelectedIds = extra.getStringArrayList(EXTRA_RANGE_ID_LIST);
				mImagesArray = extra.getStringArrayList(EXTRA_RANGE_IMAGE_LIST);
				mType = extra.getInt("com.torlaren.minhang.yuan.Type");
				mClassId = extra.getString("com.torlaren.minhang.yuan.String");
				canPressOkWithoutSelection = extra.getBoolean(EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION, false);
				// A missing or empty class id becomes "dummy_class_id", which is then used as the
				// adapter key and for the student lookups.
				if ((mClassId == null) || (mClassId.length() <= 0))
					mClassId = "dummy_class_id";
				rangeType = extra.getInt("com.torlaren.minhang.yuan.Int");
				enterToSelectStudent = extra.getBoolean("com.torlaren.minhang.select.student");
				int titleRes = R.string.publish_choose_range_title;

				curTitle = getString(titleRes);
				mTitleActionBar = (TitleActionBar) findViewById(R.id.publish_range_title);
				mTitleActionBar.setTitleActionBar(1, preTitle, preTitlePicId, curTitle, getString(R.string.common_ok));
				mTitleActionBar.setTitleActionBarListener(this);

				mPhotoList = (HorizontalListView) findViewById(R.id.publish_range_photo_gallery);
				mLineView = this.findViewById(R.id.view_line);

				// The adapter choice fixes the result shape used in onActionButtonClicked. The
				// student adapter takes a flat list under mClassId, and the class adapter takes
				// the whole map.
				if (needToSetListAsResult()) {
					mAdapter = new RangeStudentAdapter(this, mClassId, (mType == TYPE_STUDENTS));
					mAdapter.setSelectedId(mClassId, currentSelectedIds);
				} else {
					mAdapter = new RangeClassWithStudentAdapter(this);
					mAdapter.setSelectedId(currentSelectedMap);
				}

				mRangeListView = (ListView) findViewById(R.id.range_list);
				mRangeListView.setAdapter(mAdapter);
				// The adapter handles row taps itself.
				mRangeListView.setOnItemClickListener(mAdapter);

				mEmptyText = (TextView) findViewById(R.id.publish_range_empty_text);
				mEmptyText.setVisibility(View.GONE);
				if (mType == TYPE_STUDENTS) {
					mEmptyText.setText(R.string.publish_range_no_students);
					// Student mode first shows the cached students, then fetchClassStudent
					// replaces them once the server list arrives. The photo strip is filled only
					// in this mode.
					mAdapter.loadItems(RangeAbstractAdapter.buildStudentRangeItems(this, StudentDao.getStudentsByClassId(mClassId)));
					fetchClassStudent(this.mClassId);
					loadPhotos(mImagesArray);
				} else {
					mEmptyText.setText(R.string.publish_range_no_classes);
					fetchMyClasses(false);
				}
			}
		}
	}

	private boolean needToSetListAsResult() {
		// True for student mode, or for class mode without student selection. For example,
		// TYPE_CLASS with enterToSelectStudent true gives false, so a map is returned.
		return (mType == TYPE_STUDENTS || (mType == TYPE_CLASS && !enterToSelectStudent));
	}

	/**
	 * Starts this activity in student mode for one class, using REQUEST_CHOOSE_STUDENT. Passing the photo
	 * list only when it is non-empty keeps the child's photo strip hidden otherwise.
	 */
	public void chooseStudent(String classId, ArrayList<String> selectedStudents) {
		Intent intent = new Intent(this, PublishRangeActivity.class);
		intent.putExtra("com.torlaren.minhang.yuan.String", classId);
		intent.putExtra("com.torlaren.minhang.yuan.Type", TYPE_STUDENTS);
		intent.putExtra(EXTRA_CAN_PRESS_OK_WITHOUT_SELECTION, true);
		intent.putStringArrayListExtra(EXTRA_RANGE_ID_LIST, selectedStudents);
		if (mImagesArray != null && mImagesArray.size() > 0) {
			intent.putStringArrayListExtra(EXTRA_RANGE_IMAGE_LIST, mImagesArray);
		}
		startActivityForResult(intent, REQUEST_CHOOSE_STUDENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only accepts the answer of a child started by chooseStudent, and only when it was
		// confirmed with data.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CHOOSE_STUDENT && data != null) {
			String classId = data.getStringExtra("com.torlaren.minhang.class_id");
			boolean isSelectedAll = data.getBooleanExtra("com.torlaren.minhang.yuan.flag", false);
			ArrayList<String> students;
			// When the child reports select-all, an empty list is stored for the class instead of
			// every student id.
			if (!isSelectedAll) {
				students = data.getStringArrayListExtra(EXTRA_RANGE_ID_LIST);
			} else {
				students = new ArrayList<String>();
			}
			mAdapter.setSelectedId(classId, students);
			mAdapter.notifyDataSetChanged();
		}
	}

	private void loadPhotos(List<String> mImagesArray) {
		// A null or empty list hides both the strip and its divider line.
		if (mImagesArray != null && mImagesArray.size() > 0) {
			PhotoListViewAdapter mPhotoListAdapter = new PhotoListViewAdapter(
					mImagesArray);
			mPhotoList.setAdapter(mPhotoListAdapter);
			mPhotoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					String imageUrl = mPhotoListAdapter.getItem(position).actualPath;
					// Taps on entries with a non-empty actualPath open the image in
					// PhotoViewActivity.
					if (position >= 0 && position < mPhotoListAdapter.getCount() && imageUrl != null && imageUrl.length() > 0) {
						Intent intent = new Intent(PublishRangeActivity.this, PhotoViewActivity.class);
						intent.putExtra("com.torlaren.minhang.yuan.String", imageUrl);
						intent.putExtra("com.torlaren.minhang.yuan.Type", 6);
						startActivity(intent);
						overridePendingTransition(R.anim.anim_photoview_zoom_enter, R.anim.anim_splash_fade_out);
					}
				}
			});
			mPhotoList.setVisibility(View.VISIBLE);
			mLineView.setVisibility(View.VISIBLE);
		} else {
			mPhotoList.setVisibility(View.GONE);
			mLineView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the class's students in a TaskUtil thread that is tied to the progress bar and
	 * registered with the activity. On success it re-reads the students from StudentDao; on
	 * failure it reports through onException and a toast. The adapter is refreshed in both cases.
	 */
	private void fetchClassStudent(String mClassId) {
		TaskUtil.TaskThread tt = TaskUtil.executeProtocol(
				StudentProtocol.getFetchAllProtocol(mClassId), new TaskUtil.ProtocolCompletion() {
					@Override
					public void onComplete(int seqId, HztException error) {
						closeProgressBar();
						if (seqId == 0) {
							List<Student> students = StudentDao.getStudentsByClassId(mClassId);
							// After a successful fetch an empty class swaps the list for the empty
							// text.
							if (students.size() == 0) {// all students removed
								mRangeListView.setVisibility(View.GONE);
								mEmptyText.setVisibility(View.VISIBLE);
							} else {
								mRangeListView.setVisibility(View.VISIBLE);
								mEmptyText.setVisibility(View.GONE);
								mAdapter.loadItems(RangeAbstractAdapter
										.buildStudentRangeItems(PublishRangeActivity.this,
												students));
							}
						} else {
							onException(seqId, error, -1);
							activityToast.show(R.string.student_select_loading_failed, Toast.LENGTH_LONG);
						}
						mAdapter.notifyDataSetChanged();
					}

				});
		startProgressBar(R.string.student_select_loading, tt);
		registerThread(tt);
	}

	private void fetchMyClasses(boolean localOnly) {
		List<ClassEntity> classes = null;
		// School managers and doctors see every school class. Other users see one class for each
		// id in chargeOf, and ids with no local class are skipped.
		if (mProfile.isManagingSchool() || mProfile.isDoctor()) {
			classes = ClassDao.getSchoolClasses(false);
		} else {
			classes = new ArrayList<ClassEntity>();
			if (mProfile.hasChargeOf()) {
				for (String userid : mProfile.chargeOf) {
					ClassEntity ce = ClassDao.getClassByUserId(userid, false);
					if (ce != null)
						classes.add(ce);
				}
			}
		}

		// With localOnly false and no local classes it asks the server, and the success callback
		// calls back with true. So at most one network fetch happens, and an empty second result
		// shows the empty text instead of fetching again.
		if (!localOnly && (classes == null || classes.size() <= 0)) {
			refreshClasses();
		} else {
			updateAdapter(classes);
		}
	}

	private void refreshClasses() {
		ClassProtocol mFetchMyClass;
		// School managers fetch by their current school id, and other users fetch their own
		// classes.
		if (mProfile.isManagingSchool()) {
			mFetchMyClass = ClassProtocol.getFetchClassBySchoolProtocol(mProfile.getCurrentSchoolId());
		} else {
			mFetchMyClass = ClassProtocol.getFetchMyClassProtocol();
		}
		TaskUtil.TaskThread tt = TaskUtil.executeProtocol(mFetchMyClass, new TaskUtil.ProtocolCompletion() {
			@Override
			public void onComplete(int seqId, HztException error) {
				closeProgressBar();
				if (seqId == 0) {
					// Re-reads the freshly stored classes locally and hides the photo strip.
					fetchMyClasses(true);
					mPhotoList.setVisibility(View.GONE);
					mLineView.setVisibility(View.GONE);
				} else {
					onException(seqId, error, -1);
				}
			}
		});
		startProgressBar(R.string.common_processing, tt);
	}

	/**
	 * Shows the empty text for no classes; otherwise it builds class rows. The last builder
	 * argument is true only when student selection is off.
	 */
	private void updateAdapter(List<ClassEntity> classes) {
		if (classes.size() <= 0) {
			mRangeListView.setVisibility(View.GONE);
			mEmptyText.setVisibility(View.VISIBLE);
		} else {
			mRangeListView.setVisibility(View.VISIBLE);
			mEmptyText.setVisibility(View.GONE);
			List<RangeAbstractAdapter.RangeItem> templist = null;
			// Users who may publish school notes get both scope flags set to true and no photo
			// strip. Other users get flags from their grade and whole-scope permissions.
			if (mProfile.canPublishSchoolNote()) {
				templist = RangeAbstractAdapter.buildClassRangeItems(this, classes, true, true, !enterToSelectStudent);
				mPhotoList.setVisibility(View.GONE);
				mLineView.setVisibility(View.GONE);
			} else {
				templist = RangeAbstractAdapter.buildClassRangeItems(this, classes, mProfile.canPublishGradeNote(), mProfile.canPublishWholeScopeNote(), enterToSelectStudent ? false : true);
			}
			mAdapter.loadItems(templist);
			mAdapter.notifyDataSetChanged();
		}
	}

	public void setRightButtonState(boolean enabled) {
		// For example, in a child picker started by chooseStudent the button stays clickable even
		// when enabled is false.
		mTitleActionBar.setRightButtonClickable(canPressOkWithoutSelection || enabled);
	}

	@Override
	public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
		switch (clicked) {
		case LEFT:
			setResult(RESULT_CANCELED);
			finish();
			break;
		// List mode returns the class id and, only when something is selected, that class's id
		// list. Map mode returns the whole selection map. Both add the select-all flag and the
		// type, under the same keys onActivityResult reads.
		case RIGHT:
			Intent intent = new Intent();
			Map<String, List<String>> map = mAdapter.getSelected();
			if (needToSetListAsResult()) {
				intent.putExtra("com.torlaren.minhang.class_id", mClassId);
				if (mAdapter.hasSelectedItems()) {
					intent.putStringArrayListExtra(EXTRA_RANGE_ID_LIST, (ArrayList<String>) map.get(mClassId));
				}
			} else {
				intent.putExtra(EXTRA_RANGE_ID_MAP, (Serializable) mAdapter.getSelected());
			}
			intent.putExtra("com.torlaren.minhang.yuan.flag", mAdapter.isSelectedAll());
			intent.putExtra("com.torlaren.minhang.yuan.Type", mType);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	/**
	 * Turns each JSON string into an ImageEntry once, when the adapter is built, and shows each
	 * entry as a thumbnail in the horizontal strip.
	 */
	private class PhotoListViewAdapter extends BaseAdapter
	{
		private List<ImageEntry> mImages = new ArrayList<ImageEntry>();

		public PhotoListViewAdapter(List<String> strings)
		{
			for (String s : strings)
			{
				final ImageEntry ie = ImageEntry.fromJson(s);
				mImages.add(ie);
			}
		}

		@Override
		public int getCount()
		{
			return mImages.size();
		}

		@Override
		public ImageEntry getItem(int position)
		{
			final int size = mImages.size();
			return position >= 0 && position <= size ? mImages.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			final ImageView imageView;

			if (view == null)
			{
				view = LayoutInflater.from(PublishRangeActivity.this).inflate(R.layout.range_photo_gallery_item, null);
				imageView = (ImageView) view.findViewById(R.id.image_gallery_item);
				// The tag holds the ImageView itself, so recycled rows skip findViewById.
				view.setTag(imageView);
			}
			else
			{
				imageView = (ImageView) view.getTag();
			}

			final ImageEntry ie = getItem(position);

			long id = ie.id;

			// A positive id is treated as a MediaStore image and its micro thumbnail is read on
			// the calling thread. Otherwise actualPath is loaded through ImageLoader with the
			// downloaded-image cache.
			if (id > 0)
			{
				imageView.setBackgroundDrawable(null);
				imageView.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id,
								MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options()));
			}
			else
			{
				imageView.setBackgroundDrawable(null);
				ImageLoader.load(DownloadedImageManager.getInstance(), ie.actualPath,
						ImageProtocol.Shrink.THUMBNAIL, imageView, PublishRangeActivity.this);
			}
			return view;
		}
	}

}
