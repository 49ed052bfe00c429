/*
 * Lists the visitors of one note and shows each visitor's user icon, full name and optional
 * emotion icon. loadVisitors fills an internal list either from VisitorDao by note id or from a
 * list the caller passes. getView looks up the User for each row through UserDao on every bind
 * rather than keeping it in the list.
 */
package com.torlaren.minhang.yuan.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.dao.VisitorDao;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.entity.Visitor;
import com.torlaren.minhang.yuan.system.ImageLoader;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.emotion.EmotionManager;
import com.torlaren.minhang.yuan.views.helpers.EmotionResIdHelper;

import java.util.ArrayList;
import java.util.List;

public class VisitorAdapter extends BaseAdapter {
	/**
	 * Never null: created empty in the constructor and afterwards only cleared or appended to.
	 */
	private List<Visitor> mVisitors;
	private BaseActivity mActivity;
	private String mNoteId;
	public VisitorAdapter(String id,BaseActivity act){
		mVisitors = new ArrayList<Visitor>();
		mNoteId = id;
		mActivity = act;
	}
	
	public void loadVisitors(long lastId){
		List<Visitor> visitors = null;
		// A positive lastId appends what the DAO returns for that id; zero or negative queries
		// with 0 and clears the list after the query, so that first page replaces the old rows.
		if(lastId > 0){
			visitors = VisitorDao.getVisitorsByNoteId(mNoteId, lastId);
		}else{
			visitors = VisitorDao.getVisitorsByNoteId(mNoteId, 0);
			mVisitors.clear();
		}
		// A null result adds nothing; in the reload case the list is then left empty.
		if(visitors != null){
			mVisitors.addAll(visitors);
		}
	}
	
	/**
	 * Replaces the contents instead of appending; passing null empties the adapter.
	 */
	public void loadVisitors(List<Visitor> visitors){
		mVisitors.clear();
		if(visitors != null){
			mVisitors.addAll(visitors);
		}
	}
	@Override
	public int getCount() {
		return mVisitors != null?mVisitors.size():0;
	}
	
	public Object getLastItem() {
		return mVisitors != null && mVisitors.size() > 0 ? mVisitors.get(mVisitors.size()-1):null;
	}
	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return mVisitors!= null && position < mVisitors.size() && position >= 0?mVisitors.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the id cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		View view = convertView;
		if(view == null){
			view = LayoutInflater.from(HztApp.context).inflate(R.layout.visitor_list_item, null);
			holder = new Holder();
			holder.userIcn = (ImageView) view.findViewById(R.id.iv_user_item);
			holder.userName = (TextView) view.findViewById(R.id.item_user_name);
			holder.emotionIcn = (ImageView) view.findViewById(R.id.iv_emotion_item);
			view.setTag(holder);
		}else{
			holder = (Holder) view.getTag();
		}
		Visitor visitor = mVisitors.get(position);
		// If the visitor or its user is missing, the row is cleared so a recycled row shows no
		// previous visitor's icon or name.
		if(visitor != null){
			User user = UserDao.getUserByID(visitor.userId);
			if(user != null){
				ImageLoader.loadUserIcon(holder.userIcn,mActivity,user);
				// An emotion of -1 hides the emotion icon; any other value is mapped to a small
				// icon resource.
				if(visitor.emotion != -1){
					holder.emotionIcn.setVisibility(View.VISIBLE);
					holder.emotionIcn.setImageResource(EmotionResIdHelper.getSmallEmotionIcon(visitor.emotion));
				}else{
					holder.emotionIcn.setVisibility(View.GONE);
				}
				EmotionManager.dealContent(holder.userName,user.getFullName());
			}else{
				clearRow(holder);
			}
		}else{
			clearRow(holder);
		}
		return view;
	}
	
	private void clearRow(Holder holder){
		holder.userIcn.setImageDrawable(null);
		holder.userName.setText("");
		holder.emotionIcn.setVisibility(View.GONE);
	}

	/**
	 * Cached as the row view's tag so findViewById runs only when a row is first inflated.
	 */
	private class Holder{
		ImageView userIcn;
		TextView userName;
		ImageView emotionIcn;
	}
}
