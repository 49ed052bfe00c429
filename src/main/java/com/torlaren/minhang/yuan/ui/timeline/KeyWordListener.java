/*
 * Turns a click on a timeline keyword into navigation. The click handler looks at the keyword list
 * given to the constructor. If the list is empty it opens the current user's profile, if it has
 * one entry it acts on that entry directly, and if it has several it shows a chooser dialog of
 * their display words. dealKeyWordEvent maps each keyword type to a screen or action, and the
 * inner dialog listener feeds the chosen entry back into it. A one-shot flag lets callers make the
 * next click do nothing.
 */
package com.torlaren.minhang.yuan.ui.timeline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.ui.BaseActivity;
import com.torlaren.minhang.yuan.ui.activity.MedalGridActivity;
import com.torlaren.minhang.yuan.ui.activity.MeetingMemberActivity;
import com.torlaren.minhang.yuan.ui.activity.NoteDetailsActivity;
import com.torlaren.minhang.yuan.ui.activity.PlaceActivity;
import com.torlaren.minhang.yuan.ui.activity.SurveyResultActivity;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.timeline.TimelineContentMaker.KeyWordWrapper;
import com.torlaren.minhang.yuan.util.UmengUpdateUtil;
import com.torlaren.minhang.yuan.views.IconClickListener;

import java.util.List;

public class KeyWordListener implements View.OnClickListener
{

	/**
	 * When false, the next onClick only resets it to true, so setResponseFlag(false) swallows
	 * exactly one click.
	 */
	private boolean isResponse=true;
	private BaseActivity showAct;
	/**
	 * Kept by reference from the constructor and read again on every click.
	 */
	private List<KeyWordWrapper> keyWordWapperList;
	/**
	 * Set to the main list just before the dialog opens, so the dialog listener can index it with
	 * the tapped row position.
	 */
	private List<KeyWordWrapper> keyWordListAdaption;
	private boolean isScrollDown = false;
	private boolean isPopKeyBoard = false;
	private long identity;
	/**
	 * Only the six-argument constructor sets it; otherwise it stays 0 and is still sent as the
	 * page number extra for note details.
	 */
	private int whichPage;
	public KeyWordListener(BaseActivity act , List<KeyWordWrapper> keyWordWapperList , boolean isScrollDown , long identity , boolean isPopKeyBoard)
	{
		this.showAct = act;
		this.keyWordWapperList = keyWordWapperList;
		this.isScrollDown = isScrollDown;
		this.isPopKeyBoard = isPopKeyBoard;
		this.identity = identity;
	}

	public KeyWordListener(BaseActivity act , List<KeyWordWrapper> keyWordWapperList , boolean isScrollDown , long identity , boolean isPopKeyBoard , int whichPage)
	{
		this.showAct = act;
		this.keyWordWapperList = keyWordWapperList;
		this.isScrollDown = isScrollDown;
		this.isPopKeyBoard = isPopKeyBoard;
		this.identity = identity;
		this.whichPage = whichPage;
	}

	public void setResponseFlag(boolean isResponse)
	{
		this.isResponse = isResponse;
	}

	@Override
	public void onClick(View v)
	{
		if(isResponse){
			// A null list makes the click do nothing at all.
			if(keyWordWapperList!= null)
			{
				int count = keyWordWapperList.size();
				if(count == 0){
					Intent intent = new Intent(showAct,UserProfileActivity.class);
					intent.putExtra("com.torlaren.minhang.yuan.String",AccountDao.getCurrentUserId());
					showAct.startActivityWithTitle(intent, showAct.curTitle, showAct.curTitlePicId);
				}else if(count == 1)
				{
					KeyWordWrapper keyWapperLocal = keyWordWapperList.get(0);
					// The single entry is handled with the constructor's scroll and keyboard
					// flags, unlike the dialog path.
					dealKeyWordEvent(keyWapperLocal, isScrollDown , identity , isPopKeyBoard);
				}else
				{
					keyWordListAdaption = keyWordWapperList;
					// Labels are built in list order, so with three wrappers, tapping row 2
					// selects keyWordWapperList.get(2).
					String[] strs = new String[count];
					for(int i = 0 ; i < count ; i++)
					{
						strs[i] = keyWordWapperList.get(i).showWord;
					}
					showDialog(strs , identity);
				}
			}
		}else
		{
			isResponse = true;
		}
	}
	/**
	 * Dispatches on keyWord.type, and params carries the value each target screen reads from its
	 * extra.
	 */
	public void dealKeyWordEvent(KeyWordWrapper keyWord , boolean isScrollDown , long identity, Boolean popKeyBoard)
	{
		switch(keyWord.type)
		{
		case KeyWordWrapper.KEY_WORD_PEOPLE:
			IconClickListener.onClickAction(showAct, keyWord.params);
			break;
		case KeyWordWrapper.KEY_WORD_PLACE:
			// Starting the place screen is wrapped so that any exception shows a toast instead of
			// ending the click with a crash.
			try {
				Intent it_Place = new Intent(showAct, PlaceActivity.class);
				it_Place.putExtra("com.torlaren.minhang.yuan.String", keyWord.params);
				it_Place.putExtra("com.torlaren.minhang.yuan.flag", PlaceActivity.MAP_TYPE_ACCURATE);
				showAct.startActivityWithTitle(it_Place, showAct.curTitle, showAct.curTitlePicId);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(HztApp.context, R.string.timeline_unable_to_start_map_app, Toast.LENGTH_SHORT).show();
			}
			break;
		case KeyWordWrapper.KEY_WORD_MEDALIING:
			Intent itm = new Intent(showAct, MedalGridActivity.class);
			itm.putExtra("com.torlaren.minhang.yuan.Type", MedalGridActivity.TYPE_VIEW_SPEC_STUDENT);
			itm.putExtra("com.torlaren.minhang.medal_grid.student_id", keyWord.params);
			showAct.startActivityWithTitle(itm, showAct.curTitle, showAct.curTitlePicId);
			break;
		case KeyWordWrapper.KEY_WORD_MEETING:
			Intent intent_action = new Intent(showAct,MeetingMemberActivity.class);
			intent_action.putExtra("com.torlaren.minhang.yuan.String", keyWord.params);
			showAct.startActivityWithTitle(intent_action, showAct.curTitle, showAct.curTitlePicId);
			break;
		case KeyWordWrapper.KEY_WORD_UNSUPPORT:
			UmengUpdateUtil.update(showAct,false);
			break;
		case KeyWordWrapper.KEY_WORD_SURVEY:
			Intent intent_survey = new Intent(showAct,SurveyResultActivity.class);
			intent_survey.putExtra("com.torlaren.minhang.yuan.String", keyWord.params);
			showAct.startActivityWithTitle(intent_survey, showAct.curTitle, showAct.curTitlePicId);
			break;
		default:
			// Any other type opens the note details screen
			Intent itw = new Intent(showAct, NoteDetailsActivity.class);
			itw.putExtra("com.torlaren.minhang.yuan.noteid", keyWord.params);
			// The flag extra is the inverse of popKeyBoard, so the dialog path, which passes true,
			// sends false.
			itw.putExtra("com.torlaren.minhang.yuan.flag", !popKeyBoard);
			itw.putExtra("com.torlaren.minhang.yuan.scroll_down", isScrollDown);
			itw.putExtra("com.torlaren.minhang.yuan.pagenumber", whichPage);
			// Started for a result under REQUEST_NOTE_DETAILS so the hosting activity receives a
			// callback when note details finishes.
			showAct.startActivityForResultWithTitle(itw, BaseActivity.REQUEST_NOTE_DETAILS, showAct.curTitle, showAct.curTitlePicId);
			break;
		}
	}
	public void showDialog(String[] strs , long identity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(showAct);
		
		// Rows use the shared menu item layout with the text in menu_item_text, and Cancel has no
		// listener, so it only closes the dialog.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(showAct, R.layout.common_string_menu_item, R.id.menu_item_text,strs);
		
		builder.setAdapter(adapter, new DialogItemListenr(identity));
		builder.setNegativeButton(showAct.getResources().getString(R.string.common_cancel), null);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public class DialogItemListenr implements android.content.DialogInterface.OnClickListener
	{
		long idetity;
		public DialogItemListenr(long identity)
		{
			this.idetity = identity;
		}
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			KeyWordWrapper keyWapper = keyWordListAdaption.get(which);
			// A dialog choice always opens with scroll-down false and popKeyBoard true, whatever
			// flags the constructor received.
			dealKeyWordEvent(keyWapper, false , idetity , true);
		}

	}
}
