/*
 * Fills the five icon slots of a timeline header according to who is shown. Each setter picks a
 * slot container, gives one or two ImageViews an icon and a JumpActivity click listener, then
 * calls hideProperEntrys to set all five slot visibilities at once. JumpActivity stores the target
 * id, an action code, and the current screen's title and picture id. On click it either starts
 * another activity or asks the hosting UserTimelineActivity to pick an image. The CHECK_ constants
 * are those action codes.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.dao.AccountDao;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.ui.activity.ChatEntryActivity;
import com.torlaren.minhang.yuan.ui.activity.ChatListActivity;
import com.torlaren.minhang.yuan.ui.activity.TeacherActivity;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.activity.UserTimelineActivity;

public class UserTimelineCoverUtil {

	public final static int CHECK_PROFILE = 0;
	public final static int CHECK_CHAT = 1;
	public final static int CHECK_MANAGE = 2;
	public final static int CHECK_SETADMIN = 3;
	public final static int CHECK_SET_COVER = 4;
	
	/**
	 * Sets the visibility of cover_entry1 through cover_entry5, in that order, from the five
	 * arguments, so header must contain all five ids. Despite the name it shows slots as well as
	 * hides them.
	 */
	public static void hideProperEntrys(View header, int visbility1,
			int visbility2, int visbility3, int visbility4, int visbility5) {
		((View) header.findViewById(R.id.cover_entry1))
				.setVisibility(visbility1);

		((View) header.findViewById(R.id.cover_entry2))
				.setVisibility(visbility2);

		((View) header.findViewById(R.id.cover_entry3))
				.setVisibility(visbility3);

		((View) header.findViewById(R.id.cover_entry4))
				.setVisibility(visbility4);

		((View) header.findViewById(R.id.cover_entry5))
				.setVisibility(visbility5);
	}

	public static void setPropertyForRelationCheck(Context con, User user,
			View header, String curTitle, int picId) {
		// Shows only slot 5 of the cover2_entrys container, linked to the user's profile; a null
		// user leaves the header untouched.
		if (user != null) {
			View entry2 = header.findViewById(R.id.cover2_entrys);
			ImageView iv5 = (ImageView) entry2.findViewById(R.id.cover_entry5);
			iv5.setImageResource(R.drawable.profile_peo_entry);
			iv5.setOnClickListener(new JumpActivity(con, user.id,
					CHECK_PROFILE, curTitle, picId));

			UserTimelineCoverUtil.hideProperEntrys(entry2, View.INVISIBLE,
					View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
					View.VISIBLE);
		}
	}

	public static void setProperCoverEntrys(Context con, User user,
			View header, String curTitle, int picId) {

		if (user != null) {
			View entry1 = header.findViewById(R.id.cover1_entrys);
			ImageView iv4 = (ImageView) entry1.findViewById(R.id.cover_entry4);
			ImageView iv5 = (ImageView) entry1.findViewById(R.id.cover_entry5);

			// The current profile is read once and must be non-null for common users, because its
			// id decides the branch.
			Profile pf = ProfileDao.getCurrent();
			switch (user.type) {
			case User.TYPE_COMMON: // person
				// On the user's own timeline, slot 4 opens the profile and slot 5 changes the
				// cover. The secretary account gets no slots, and anyone else gets only a profile
				// link in slot 5.
				if (user.id.equals(pf.id)) {
					iv4.setImageResource(R.drawable.profile_peo_entry);
					iv4.setOnClickListener(new JumpActivity(con, user.id,
							CHECK_PROFILE, curTitle, picId));
					iv5.setImageResource(R.drawable.note_cover_change);
					iv5.setOnClickListener(new JumpActivity(con, user.id, CHECK_SET_COVER, curTitle, picId));

					hideProperEntrys(entry1, View.INVISIBLE, View.INVISIBLE,
							View.INVISIBLE, View.VISIBLE, View.VISIBLE);
				} else if (user.id.equals(AccountDao.secretaryId)) {
					hideProperEntrys(entry1, View.INVISIBLE, View.INVISIBLE,
							View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
				} else {
					iv5.setImageResource(R.drawable.profile_peo_entry);
					iv5.setOnClickListener(new JumpActivity(con, user.id,
							CHECK_PROFILE, curTitle, picId));

					hideProperEntrys(entry1, View.INVISIBLE, View.INVISIBLE,
							View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
				}
				break;
			// Every handled org type gets the same profile link in slot 4 and sets slot 5 to GONE,
			// so it takes no layout space, unlike the INVISIBLE slots 1 to 3. Other org types and
			// user types leave the header as it was.
			case User.TYPE_ORG: // organization
				switch (user.orgType) {
				case User.ORG_TYPE_SCHOOL:

					iv4.setImageResource(R.drawable.profile_org_entry);
					iv4.setOnClickListener(new JumpActivity(con, user.id,
							CHECK_PROFILE, curTitle, picId));
					int visibilityPre = View.GONE;
					hideProperEntrys(entry1, View.INVISIBLE, View.INVISIBLE,
							View.INVISIBLE, View.VISIBLE, visibilityPre);
					break;
				case User.ORG_TYPE_GRADE:

					iv4.setImageResource(R.drawable.profile_org_entry);
					iv4.setOnClickListener(new JumpActivity(con, user.id,
							CHECK_PROFILE, curTitle, picId));
					int visibilitySch = View.GONE;
					hideProperEntrys(entry1, View.INVISIBLE, View.INVISIBLE,
							View.INVISIBLE, View.VISIBLE, visibilitySch);
					break;
				case User.ORG_TYPE_CLASS:

					iv4.setImageResource(R.drawable.profile_org_entry);
					iv4.setOnClickListener(new JumpActivity(con, user.id,
							CHECK_PROFILE, curTitle, picId));
					int visibilityGrad = View.GONE;
					hideProperEntrys(entry1, View.INVISIBLE, View.INVISIBLE,
							View.INVISIBLE, View.VISIBLE, visibilityGrad);
					break;
				}
			}
		}
	}

	/**
	 * Holds what a jump needs: para is the target user id, type is one of the CHECK_ codes, and
	 * curTitile and curPicId are forwarded as extras to the chat and admin screens.
	 */
	static private class JumpActivity implements View.OnClickListener {

		Context con;
		int type;
		String para;
		String curTitile;
		int curPicId;

		public JumpActivity(Context con, String para, int type,
				String curTitle, int curPicId) {

			this.con = con;
			this.para = para;
			this.type = type;
			this.curPicId = curPicId;
			this.curTitile = curTitle;

		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (type) {
			// The profile screen receives only the id, under the String extra key.
			case CHECK_PROFILE:
				intent = new Intent(con, UserProfileActivity.class);
				intent.putExtra("com.torlaren.minhang.yuan.String", para);
				con.startActivity(intent);
				break;
			case CHECK_CHAT:
				// Opening chat on one's own id shows the chat list; any other id opens a single
				// conversation. Both get the id, title and picture id extras.
				Profile pr = ProfileDao.getCurrent();
				if (para.equals(pr.id)) {
					intent = new Intent(con, ChatListActivity.class);	
				} else {
					intent = new Intent(con, ChatEntryActivity.class);
				}
				
				intent.putExtra("com.torlaren.minhang.yuan.String", para);
				intent.putExtra("com.torlaren.minhang.yuan.title", curTitile);
				intent.putExtra("com.torlaren.minhang.yuan.title.picid", curPicId);
				con.startActivity(intent);
				break;
			case CHECK_MANAGE:
				break;
			case CHECK_SETADMIN:
				intent = new Intent(con, TeacherActivity.class);
				
				intent.putExtra("com.torlaren.minhang.yuan.String", para);
				intent.putExtra("com.torlaren.minhang.yuan.title", curTitile);
				intent.putExtra("com.torlaren.minhang.yuan.title.picid", curPicId);
				con.startActivity(intent);
				break;
			case CHECK_SET_COVER:
				((UserTimelineActivity)con).chooseImage(1);
				break;
			}

		}
	}

}
