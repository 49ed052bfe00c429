/*
 * Reads and updates the signed-in user's profile through one endpoint, in one of four modes picked
 * by the static factory: fetch (GET) or modify, notification settings and cover (all POST).
 * `getParams` fills the form fields for the chosen mode. `handleResponse` either passes the body
 * on for JSON parsing (fetch only) or ignores the body and updates local storage directly. A
 * successful fetch stores the profile locally, then refreshes push tags, related user records and
 * school data. When `xrep` is set, a modify or cover change is applied to the user with that id
 * instead of the signed-in profile.
 */
package com.torlaren.minhang.yuan.protocol;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.ProfileDao;
import com.torlaren.minhang.yuan.dao.UserDao;
import com.torlaren.minhang.yuan.entity.Profile;
import com.torlaren.minhang.yuan.entity.User;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.push.AbstractPushManager;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ProfileProtocol extends JSONProtocol {
	private static final int TYPE_FETCH = 0;
	private static final int TYPE_MODIFY = 1;
	private static final int TYPE_MODIFY_NOTIFICATION = 2;
	private static final int TYPE_MODIFY_SYSTEM_COVER = 3;
	private static final String PROFILE_URL = "s/me/profile";
	private Profile mProfile;
	private String mCoverUrl;
	/**
	 * Fixed by the constructor; both `getParams` and `handleResponse` branch on it.
	 */
	private int type;
	/**
	 * Id of another user the change is made for; null or empty means the signed-in user's own
	 * profile.
	 */
	private String xrep = null;

	/**
	 * GET with no profile; `mProfile` is only filled once `handleJson` parses the response.
	 */
	private ProfileProtocol() {
		method = Method.GET;
		type = TYPE_FETCH;
		mProfile = null;
	}

	private ProfileProtocol(int type, Profile profile) {
		method = Method.POST;
		mProfile = profile;
		this.type = type;
	}

	private ProfileProtocol(String cover) {
		mCoverUrl = cover;
		type = TYPE_MODIFY_SYSTEM_COVER;
		method = Method.POST;
	}

	private ProfileProtocol(Profile profile, String xrep) {
		// Chaining to the two-argument constructor sets POST and `TYPE_MODIFY` before `xrep` is
		// stored.
		this(TYPE_MODIFY, profile);
		this.xrep = xrep;
	}

	private ProfileProtocol(String cover, String xrep) {
		this(cover);
		this.xrep = xrep;
	}

	public static ProfileProtocol getFetchProtocol() {
		return new ProfileProtocol();
	}

	public static ProfileProtocol getUpdateProtocol(Profile profile) {
		return new ProfileProtocol(TYPE_MODIFY, profile);
	}

	public static ProfileProtocol getUpdateProtocol(Profile profile, String xrep) {
		return new ProfileProtocol(profile, xrep);
	}

	public static ProfileProtocol getChangeNotifyProtocol(Profile profile) {
		return new ProfileProtocol(TYPE_MODIFY_NOTIFICATION, profile);
	}

	public static ProfileProtocol getChangeCoverProtocol(String newCover) {
		return new ProfileProtocol(newCover);
	}

	public static ProfileProtocol getChangeCoverProtocol(String newCover,
			String repUserId) {
		return new ProfileProtocol(newCover, repUserId);
	}

	public static ProfileProtocol bindEmailProtocol(String email) {
		// A fresh `Profile` with only `email` set, so `getParams` also sends whatever gender,
		// lunar and `lbs` values a new `Profile` holds.
		Profile profile = new Profile();
		profile.email = email;
		return new ProfileProtocol(TYPE_MODIFY, profile);
	}

	@Override
	protected void handleJson(JSONObject json) throws Exception {
		JSONObject result = json.optJSONObject("data");
		Profile profile = parseProfile(result);
		mProfile = profile;

		// Looks up the stored copy by id to choose between update and insert.
		Profile localProfile = ProfileDao.getObject(Profile.class, "id=?",
				new String[] { String.valueOf(profile.id) });
		if (localProfile != null) {
			// 保留本地的identity
			profile.identity = localProfile.identity;
			ProfileDao.update(profile);
			// The matching `User` row, if present, gets the new `desc` so both tables agree.
			User user = UserDao.getUserByID(mProfile.id, false);
			if (user!=null) {
				user.desc = mProfile.desc;
				UserDao.update(user);
			}
		} else {
			ProfileDao.insert(profile);
		}

		// 更新pushtag
		AbstractPushManager.setTags(profile.pushTags);

		try {
			// 在profile更新时，fetch用户的信息
			Set<String> userIds = new HashSet<String>();
			// A `Set` removes duplicates: if the user's own id is also in `chargeOf`, it is
			// fetched once.
			if (profile.chargeOf != null && profile.chargeOf.size() > 0) {
				for (int i = 0; i < profile.chargeOf.size(); i++) {
					userIds.add(profile.chargeOf.get(i));
				}
			}
			userIds.add(profile.id);
			UserProtocol.fetchUsers(userIds, false);

			// School data is only fetched when the profile names a non-empty current school.
			if (profile.getCurrentSchoolId() != null
					&& profile.getCurrentSchoolId().length() > 0) {
				SchoolProtocol.getFetchProtocol().execute();
				// the schools this user may switch to (branches of an HQ), read by the school chooser
				SchoolProtocol.listSchools().execute();
			}
		} catch (HztException e) {
			// A `CONTENT_ERROR` from these follow-up fetches is reported as `NETWORK_ERROR`; any
			// other code is rethrown unchanged.
			if (e.getCode() == HztException.CONTENT_ERROR) {
				throw new HztException(HztException.NETWORK_ERROR);
			} else {
				throw e;
			}
		}
	}

	@Override
	protected void handleResponse(InputStream in) throws Exception {
		if (type == TYPE_FETCH) {
			// Only fetch mode hands the body to `JSONProtocol`'s handling; the other modes never
			// read it.
			super.handleResponse(in);
		} else if (type == TYPE_MODIFY || type == TYPE_MODIFY_NOTIFICATION) {
			// With `xrep`, that user's record is fetched again from the server instead of writing
			// `mProfile` locally.
			if (xrep != null && xrep.length() > 0) {
				Set<String> userIds = new HashSet<String>();
				userIds.add(xrep);
				UserProtocol.fetchUsers(userIds, false);
			} else {
				ProfileDao.updateNewProfile(mProfile);
			}
		} else if (type == TYPE_MODIFY_SYSTEM_COVER) {
			if (xrep != null && xrep.length() > 0) {
				boolean result = UserDao.updateCover(xrep, mCoverUrl);
				// If no local user row was updated, the user is fetched again, this time with the
				// flag set to true.
				if (!result) {
					Set<String> userids = new HashSet<String>();
					userids.add(xrep);
					UserProtocol.fetchUsers(userids, true);
				}
			} else {
				ProfileDao.updateCover(mCoverUrl);
			}
		} else {
			throw new RuntimeException("Wrong profile type");
		}
	}

	@Override
	protected String getURL() {
		return HztApp.SYSTEM_HOST + PROFILE_URL;
	}

	@Override
	protected void getParams(Map<String, Object> param) {
		if (type == TYPE_MODIFY) {
			// With `xrep`, only `xrep` is sent in place of gender, lunar, name, email and
			// birthday; `lbs`, area, url, desc and mobile below are still sent.
			if (xrep != null) {
				param.put("xrep", xrep);
			} else {
				param.put("gender", mProfile.gender);
				param.put("lunar", mProfile.lunar);
				if (mProfile.name != null && mProfile.name.length() > 0) {
					param.put("firstName", mProfile.name);
				}
				// Unlike `name`, an empty email is still sent; only null is left out.
				if (mProfile.email != null) {
					param.put("email", mProfile.email);
				}
				// Sent as epoch milliseconds in decimal text, for example "86400000"; a zero time
				// is treated like no birthday.
				if (mProfile.birthDay != null
						&& mProfile.birthDay.getTimeInMillis() != 0) {
					param.put("birthDay",
							String.valueOf(mProfile.birthDay.getTimeInMillis()));
				}
			}

			// The boolean is sent as "1" or "0".
			if (mProfile.lbs) {
				param.put("lbs", "1");
			} else {
				param.put("lbs", "0");
			}

			if (mProfile.area != null) {
				param.put("area", mProfile.area);
			}
			if (mProfile.url != null) {
				param.put("url", mProfile.url);
			}

			if (mProfile.desc != null) {
				param.put("desc", mProfile.desc);
			}

			if (mProfile.mobile != null) {
				param.put("mobile", mProfile.mobile);
			}

		} else if (type == TYPE_MODIFY_SYSTEM_COVER) {
			if (xrep != null && xrep.length() > 0) {
				param.put("xrep", xrep);
			}
			param.put("cover", mCoverUrl);
		} else if (type == TYPE_MODIFY_NOTIFICATION) {
			// Each flag goes under a bracketed key inside `notification`; fetch mode adds no
			// parameters at all.
			param.put("notification[comment]", mProfile.notificationComment);
			param.put("notification[emotion]", mProfile.notificationEmotion);
			param.put("notification[chat]", mProfile.notificationChat);
			param.put("notification[fromYuanToYuan]",
					mProfile.notificationYuan);
		}
	}

	/**
	 * After a fetch this is the parsed server profile; in the other modes it is the profile passed
	 * to the factory, or null for cover changes.
	 */
	public Profile getResult() {
		return mProfile;
	}
}
