/*
 * Shows a class health-check list for checked-in students, sorted by the pinyin of their names and
 * split into letter sections. buildItems turns students and their checks into rows. setItems then
 * sorts those rows, inserts letter label rows and refills the caller's check list in display
 * order. getView, getRealItem and the position lookups all read the list setItems builds, so it
 * must run first. Data rows hold the item under one key and label rows hold only a letter code, so
 * the code tells them apart by whether the item key is present. Status buttons change a row's
 * HealthCheck in place, repaint that row and report the old and new state types to the activity.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.HealthCheck;
import com.torlaren.minhang.yuan.entity.Student;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.protocol.ImageProtocol;
import com.torlaren.minhang.yuan.system.DownloadedImageManager;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.activity.HealthCheckActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.util.HanziToPinyin;
import com.torlaren.minhang.yuan.util.PinyinSortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HealthCheckAdapter extends BaseAdapter {
	private static final String MAP_ITEM_KEY = "item";
	private static final String MAP_LETTER_KEY = "letter";

	/**
	 * Every student item passed to setItems, without label rows; countStatus and getStudentCount
	 * read this list.
	 */
	private final List<HealthCheckItem> mRealItems = new ArrayList<HealthCheckItem>();
	/**
	 * Display rows: one map per student plus the label maps that generateSortedIndexMap inserts,
	 * so the positions used by getView and the listeners index this list.
	 */
	private final List<Map<String, Object>> mMapList = new ArrayList<Map<String, Object>>();
	/**
	 * Maps a lowercase letter, or '#', to the position of its label row in mMapList; keys are
	 * boxed Characters, so lookups must also use char values and not ints.
	 */
	private final HashMap<Object, Integer> sortedIndexMap = new HashMap<Object, Integer>();
	/**
	 * Lookup from user id to the same HealthCheck object the row holds, so a change made through
	 * either is seen by both.
	 */
	private final HashMap<String, HealthCheck> mIdIndexMap = new HashMap<String, HealthCheck>();
	private final HealthCheckActivity mActivity;

	private final int COLOR_HEALTHY = HztApp.context.getResources().getColor(R.color.health_check_healthy);
	private final int COLOR_OBSERVE = HztApp.context.getResources().getColor(R.color.health_check_observe);
	private final int COLOR_MEDICINE = HztApp.context.getResources().getColor(R.color.health_check_medicine);
	private final int COLOR_TXT_NORMAL = HztApp.context.getResources().getColor(R.color.health_check_status_text_normal);
	private final int COLOR_TXT_PRESSED = HztApp.context.getResources().getColor(R.color.health_check_status_text_pressed);

	public HealthCheckAdapter(HealthCheckActivity activity) {
		mActivity = activity;
	}

	// Builds items for checked-in students only; students without a check get a default one
	public List<HealthCheckItem> buildItems(List<Student> students, List<HealthCheck> checks, List<String> checkedInIds) {
		// Indexes the checks by user id; if two checks share an id, the later one wins.
		Map<String, HealthCheck> map = new HashMap<String, HealthCheck>();
		if (checks != null) {
			for (HealthCheck hc : checks) {
				map.put(hc.userId, hc);
			}
		}
		List<HealthCheckItem> result = new ArrayList<HealthCheckItem>();
		// Students not in checkedInIds are dropped, and a null checkedInIds drops every student;
		// the result keeps the students' order.
		for (Student stu : students) {
			if (checkedInIds != null && checkedInIds.contains(stu.userId)) {
				HealthCheckItem item = new HealthCheckItem();
				item.name = stu.name;
				User user = UserDao.getUserByID(stu.userId);
				// An unknown user gets an empty icon string, which getView passes to ImageLoader
				// together with the default user icon.
				item.icon = user == null ? "" : user.icon;
				HealthCheck check = map.get(stu.userId);
				if (check == null) {
					// A missing check becomes a new state-0 check with an empty detail, which
					// setItemStatus paints as healthy.
					check = new HealthCheck(stu.userId, 0, "");
				}
				item.healthCheck = check;
				result.add(item);
			}
		}
		return result;
	}

	// Refills the given checks list in the sorted display order and returns it
	public List<HealthCheck> setItems(List<HealthCheckItem> items, List<HealthCheck> checks) {
		// All three collections are rebuilt from scratch on each call.
		mMapList.clear();
		mRealItems.clear();
		mIdIndexMap.clear();
		for (HealthCheckItem item : items) {
			mRealItems.add(item);

			mIdIndexMap.put(item.healthCheck.userId, item.healthCheck);

			Map<String, Object> itemMap = new HashMap<String, Object>();
			itemMap.put(MAP_ITEM_KEY, item);
			// generateSortedIndexMap reads this lowercase pinyin back as a
			// HanziToPinyin.TokenTypeString to pick each row's section letter.
			itemMap.put("pinyin", HanziToPinyin.getFullTokenLowerString(item.name));
			mMapList.add(itemMap);
		}
		// With zero or one item the list is not sorted and no label rows are added.
		if (mMapList.size() > 1) {
			Collections.sort(mMapList, PinyinSortUtil.getPinyinSortAdvacedFromMap());
			generateSortedIndexMap(mMapList);
		}
		// Label rows have no item and are skipped, so checks ends with one entry per student in
		// display order, sharing the rows' HealthCheck objects; a null checks is left alone and
		// null is returned.
		if (checks != null) {
			checks.clear();
			for (Map<String, Object> map : mMapList) {
				HealthCheckItem item = (HealthCheckItem) map.get(MAP_ITEM_KEY);
				if (item != null) {
					checks.add(item.healthCheck);
				}
			}
		}
		return checks;
	}

	/**
	 * Counts label rows as well as student rows; getStudentCount gives students only.
	 */
	@Override
	public int getCount() {
		return mMapList.size();
	}

	public int getStudentCount() {
		return mRealItems.size();
	}

	/**
	 * Positions out of range give null rather than an exception.
	 */
	@Override
	public Map<String, Object> getItem(int position) {
		return (position >= 0 && position < mMapList.size()) ? mMapList.get(position) : null;
	}

	public HealthCheckItem getRealItem(int position) {
		Map<String, Object> mapItem = getItem(position);
		return (mapItem == null) ? null : (HealthCheckItem) mapItem.get(MAP_ITEM_KEY);
	}

	/**
	 * Returns counts indexed by state type, e.g. types 0, 2, 2 give {1, 0, 2}; types outside 0 to
	 * 2 are not counted.
	 */
	public int[] countStatus() {
		int[] result = { 0, 0, 0 };
		for (HealthCheckItem item : mRealItems) {
			int type = item.healthCheck.getStateType();
			if (type >= 0 && type < result.length) {
				result[type]++;
			}
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled view keeps its Holder in the tag, so the child views are looked up only when a
	 * row is first inflated.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Holder holder;
		if (view == null) {
			view = LayoutInflater.from(mActivity).inflate(R.layout.health_check_list_item, null);
			holder = new Holder();
			holder.itemView = view.findViewById(R.id.health_check_item);
			holder.ivIcon = (ImageView) view.findViewById(R.id.health_check_item_icon);
			holder.tvStatus = (TextView) view.findViewById(R.id.health_check_item_status_desc);
			holder.tvName = (TextView) view.findViewById(R.id.health_check_item_name);
			holder.tvBtnHealth = (TextView) view.findViewById(R.id.health_check_item_status_healthy);
			holder.tvBtnObserve = (TextView) view.findViewById(R.id.health_check_item_status_observe);
			holder.tvBtnMedicine = (TextView) view.findViewById(R.id.health_check_item_status_medicine);
			holder.tvBtnDetail = (TextView) view.findViewById(R.id.health_check_item_btn_detail);
			holder.tvDetail = (TextView) view.findViewById(R.id.health_check_item_detail_text);
			holder.vSeparator = view.findViewById(R.id.health_check_item_separator);
			holder.letterView = (TextView) view.findViewById(R.id.item_letter_view);
			view.setTag(holder);

		} else {
			holder = (Holder) view.getTag();
		}

		Map<String, Object> listItem = getItem(position);
		if (listItem == null) {
			return view;
		}

		HealthCheckItem item = (HealthCheckItem) listItem.get(MAP_ITEM_KEY);
		boolean isLabelItem = (item == null);
		char indexLetter = 0;

		// A label row stores its letter as an Integer char code, e.g. 97 for 'a' or 35 for '#',
		// which is cast back to a char here.
		if (isLabelItem) {
			indexLetter = (char) ((Integer) listItem.get(MAP_LETTER_KEY)).intValue();
		}
		boolean isLetter = false;
		if (isLabelItem) {
			if ((indexLetter != 0)) {
				isLetter = true;
			}
		}

		// A label row hides the student layout and shows only the uppercased letter, and a student
		// row does the reverse, so a recycled view never shows both.
		if (isLetter) {
			holder.itemView.setVisibility(View.GONE);
			holder.letterView.setVisibility(View.VISIBLE);

			char[] chars = new char[1];
			chars[0] = Character.toUpperCase(indexLetter);
			String textShow = new String(chars);

			holder.letterView.setText(textShow);
		} else {
			holder.itemView.setVisibility(View.VISIBLE);
			holder.letterView.setVisibility(View.GONE);

			int viewItemBg = 0;
			int separatorBg = 0;
			// The stripe uses getCount, which includes label rows: one row is light and two rows
			// are dark, while longer lists paint even positions dark and odd ones light.
			int count = getCount();
			if (count == 1) {
				viewItemBg = R.color.school_list_item_bg_light;
				separatorBg = R.drawable.school_item_seperator_light;
			} else if (count == 2) {
				viewItemBg = R.color.school_list_item_bg_dark;
				separatorBg = R.drawable.school_item_seperator_dark;
			} else {
				if (position % 2 == 0) {
					viewItemBg = R.color.school_list_item_bg_dark;
					separatorBg = R.drawable.school_item_seperator_dark;
				} else {
					viewItemBg = R.color.school_list_item_bg_light;
					separatorBg = R.drawable.school_item_seperator_light;
				}
			}
			holder.itemView.setBackgroundResource(viewItemBg);
			holder.vSeparator.setBackgroundResource(separatorBg);

			ImageLoader.load(DownloadedImageManager.getInstance(), item.icon, ImageProtocol.Shrink.THUMBNAIL, holder.ivIcon,
					mActivity, R.drawable.user_icon_default);
			EmotionManager.dealContent(holder.tvName, item.name);
			// An empty or null detail clears the text so a recycled view does not keep the
			// previous student's note.
			if (item.healthCheck.detail != null && item.healthCheck.detail.length() > 0) {
				EmotionManager.dealContent(holder.tvDetail, item.healthCheck.detail);
			} else {
				holder.tvDetail.setText("");
			}

			setItemStatus(holder, item);

			// New listeners are attached on every bind, so they carry this row's current position
			// and view and not those of an earlier row that used the recycled view.
			StatusButtonOnClickListener onClickListener = new StatusButtonOnClickListener(view, position);
			holder.tvBtnHealth.setOnClickListener(onClickListener);
			holder.tvBtnObserve.setOnClickListener(onClickListener);
			holder.tvBtnMedicine.setOnClickListener(onClickListener);
			holder.tvBtnDetail.setOnClickListener(new DetailOnClickListener(position));
		}

		return view;
	}

	/**
	 * Paints the state text and colour and marks one of the three buttons as pressed: type 1 marks
	 * observe, type 2 marks medicine, and any other type marks healthy.
	 */
	private void setItemStatus(Holder holder, HealthCheckItem item) {
		holder.tvStatus.setText(item.healthCheck.getStateDesc());
		switch (item.healthCheck.getStateType()) {
		case 1: // observed
			holder.tvStatus.setTextColor(COLOR_OBSERVE);
			holder.tvBtnHealth.setBackgroundResource(R.drawable.health_check_status_btn);
			holder.tvBtnObserve.setBackgroundResource(R.drawable.health_check_status_btn_pressed);
			holder.tvBtnMedicine.setBackgroundResource(R.drawable.health_check_status_btn);

			holder.tvBtnHealth.setTextColor(COLOR_TXT_NORMAL);
			holder.tvBtnObserve.setTextColor(COLOR_TXT_PRESSED);
			holder.tvBtnMedicine.setTextColor(COLOR_TXT_NORMAL);
			break;
		case 2: // dispensing
			holder.tvStatus.setTextColor(COLOR_MEDICINE);
			holder.tvBtnHealth.setBackgroundResource(R.drawable.health_check_status_btn);
			holder.tvBtnObserve.setBackgroundResource(R.drawable.health_check_status_btn);
			holder.tvBtnMedicine.setBackgroundResource(R.drawable.health_check_status_btn_pressed);

			holder.tvBtnHealth.setTextColor(COLOR_TXT_NORMAL);
			holder.tvBtnObserve.setTextColor(COLOR_TXT_NORMAL);
			holder.tvBtnMedicine.setTextColor(COLOR_TXT_PRESSED);
			break;
		default: // normal
			holder.tvStatus.setTextColor(COLOR_HEALTHY);
			holder.tvBtnHealth.setBackgroundResource(R.drawable.health_check_status_btn_pressed);
			holder.tvBtnObserve.setBackgroundResource(R.drawable.health_check_status_btn);
			holder.tvBtnMedicine.setBackgroundResource(R.drawable.health_check_status_btn);

			holder.tvBtnHealth.setTextColor(COLOR_TXT_PRESSED);
			holder.tvBtnObserve.setTextColor(COLOR_TXT_NORMAL);
			holder.tvBtnMedicine.setTextColor(COLOR_TXT_NORMAL);
			break;
		}
	}

	public HealthCheck getHealthCheckByUserId(String userId) {
		return mIdIndexMap.get(userId);
	}

	/**
	 * Indexes outside 0 to getCount()-1 are ignored.
	 */
	public void setSelection(int index, ListView lv) {
		if ((index >= 0) && (index < getCount())) {
			lv.setSelection(index);
		}
	}

	/**
	 * Returns the label-row position for a letter, in either case. A letter without a section
	 * falls forward to the next letter that has one, e.g. if 'c' is absent and 'd' is at 5, the
	 * result is 5. -1 comes back when no later letter has a section, or when '#' has none.
	 */
	public int getSelectedPosition(char ch) {
		int result = -1;
		Map<Object, Integer> useMap = sortedIndexMap;
		Character letter = Character.toLowerCase(ch);
		Integer digit = useMap.get(letter);
		if (digit == null) {
			if (letter == '#') {
				return result;
			} else {
				// fall forward to the next letter that has an index
				letter++;
				while (letter <= 'z') {
					digit = useMap.get(letter);
					if (digit != null) {
						result = digit.intValue();
						break;
					}
					letter++;
				}
			}
		} else {
			result = digit.intValue();
		}
		return result;
	}

	/**
	 * Rebuilds mapList in place. Rows whose pinyin starts outside a to z, with an empty pinyin
	 * read as '#', move to the end. A label row goes before each letter's first row, and a '#'
	 * label heads the moved rows.
	 */
	private void generateSortedIndexMap(List<Map<String, Object>> mapList) {
		sortedIndexMap.clear();
		char hasGot = '\0';
		char indicatorChar = 'a';
		List<Map<String, Object>> specialNamesConnections = new ArrayList<Map<String, Object>>();
		List<Integer> specialIndex = new ArrayList<Integer>();
		int index;
		for (index = 0; index < mapList.size(); index++) {
			Map<String, Object> map = mapList.get(index);
			String pinyin = ((HanziToPinyin.TokenTypeString) map.get("pinyin")).strTarget;
			if (pinyin == null || pinyin.length() == 0) {
				pinyin = "#";
			}

			char firstChar = pinyin.charAt(0);
			if (firstChar < 'a' || firstChar > 'z') {
				// Indices are gathered first and the rows are removed afterwards, so removing does
				// not shift the positions still being scanned.
				specialIndex.add(index);
			}
		}

		for (Integer integer : specialIndex) {
			specialNamesConnections.add(mapList.get(integer));
		}

		for (Map<String, Object> map : specialNamesConnections) {
			mapList.remove(map);
		}

		for (index = 0; index < mapList.size(); index++) {
			Map<String, Object> map = mapList.get(index);
			String pinyin = ((HanziToPinyin.TokenTypeString) map.get("pinyin")).strTarget;
			if (pinyin == null || pinyin.length() == 0) {
				pinyin = "#";
			}

			char firstChar = pinyin.charAt(0);
			// A letter is recorded only at its first row. indicatorChar rises by one per recorded
			// letter, so a first letter below that bound, such as one appearing out of order after
			// sorting, is skipped.
			if (firstChar != hasGot) {
				if (firstChar < indicatorChar) {
					continue;
				}
				if (firstChar > 'z') {
					break;
				}
				sortedIndexMap.put(firstChar, index);
				hasGot = firstChar;
				indicatorChar++;
			}
		}

		int addCount = 0;
		// Each inserted label pushes the later rows down by one, and addCount offsets the stored
		// index for that: e.g. 'a' at 0 and 'c' at 3 put the 'a' label at 0 and the 'c' label at
		// 4.
		for (char ch = 'a'; ch <= 'z'; ch++) {
			Integer digit = sortedIndexMap.get(ch);
			if (digit != null) {
				Map<String, Object> conMap = new HashMap<String, Object>();
				conMap.put(MAP_LETTER_KEY, (int) ch);
				int newIndex = digit + addCount;
				mapList.add(newIndex, conMap);
				// point the letter at its inserted label item
				sortedIndexMap.put(ch, newIndex);

				addCount++;
			}
		}

		// The '#' label goes after all lettered rows, and the moved rows follow it in their sorted
		// order.
		int conSize = mapList.size();
		if (specialNamesConnections.size() > 0) {
			Map<String, Object> conMap = new HashMap<String, Object>();
			conMap.put(MAP_LETTER_KEY, (int) '#');
			mapList.add(conSize, conMap);
			sortedIndexMap.put('#', conSize);

			mapList.addAll(conSize + 1, specialNamesConnections);
		}
	}

	class Holder {
		View itemView;
		ImageView ivIcon; // 用户头像
		TextView tvStatus;// “健康”、“已观察”、“已吃药”
		TextView tvName; // 学生姓名
		TextView tvBtnHealth; // 健康
		TextView tvBtnObserve; // 观察
		TextView tvBtnMedicine; // 吃药
		TextView tvBtnDetail; // 备注简，展开
		TextView tvDetail; // 备注简
		View vSeparator;
		TextView letterView;
	}

	/**
	 * Handles the three status buttons of one row, using the view and position captured at bind
	 * time.
	 */
	private class StatusButtonOnClickListener implements View.OnClickListener {
		private final View mItemView;
		private final int mPosition;

		public StatusButtonOnClickListener(View itemView, int position) {
			mItemView = itemView;
			mPosition = position;
		}

		@Override
		public void onClick(View view) {
			Holder holder = (Holder) mItemView.getTag();
			int status = -1;
			switch (view.getId()) {
			case R.id.health_check_item_status_healthy:
				status = 0;
				break;
			case R.id.health_check_item_status_observe:
				status = 1;
				break;
			case R.id.health_check_item_status_medicine:
				status = 2;
				break;
			default:
				return;
			}
			// A label position gives null from getRealItem, so nothing changes for it.
			HealthCheckItem item = getRealItem(mPosition);
			if (item != null) {
				// The old type is read before setState changes it, so the activity gets both
				// values; only this row's holder is repainted, and the whole list is not notified.
				final int typeOld = item.healthCheck.getStateType();
				item.healthCheck.setState(status);
				setItemStatus(holder, item);
				final int typeNew = item.healthCheck.getStateType();
				mActivity.onItemHealthChanged(typeOld, typeNew);
			}
		}
	}

	/**
	 * Passes the row's display position, which counts label rows, to the activity's detail editor.
	 */
	private class DetailOnClickListener implements View.OnClickListener {
		private final int mPosition;

		public DetailOnClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View view) {
			mActivity.editDetail(mPosition);
		}
	}

	/**
	 * One student row: the display name, the icon reference given to ImageLoader, and the
	 * HealthCheck shared with the caller's check list.
	 */
	public class HealthCheckItem {
		public String name;
		public String icon;
		public HealthCheck healthCheck;
	}
}
