/*
 * Loads the province and city list from a bundled JSON asset into the Area table once, on a
 * low-priority XThread. A stored timestamp preference marks the import as done; until it is set,
 * each run clears the table and imports again.
 */
package com.torlaren.minhang.yuan.system;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.dao.AbstractDao;
import com.torlaren.minhang.yuan.db.PersistenceHelper;
import com.torlaren.minhang.yuan.entity.Area;
import com.torlaren.minhang.yuan.exception.HztException;
import com.torlaren.minhang.yuan.util.IOUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统进行初始化的类。
 *
 */
public class Initializer extends XThread {
	@Override
	public void run() {
		initAreaData();
	}

	private void initAreaData() {
		long areaInitialTime = HztApp.preferences.getLong("com.torlaren.minhang.area_data.initial.timestamp", -1);
		// A missing preference reads as -1, so any value not above zero means no import has
		// finished.
		if (areaInitialTime <= 0) {
			InputStream inputStream = null;
			try {
				String sqlString = "delete from " + PersistenceHelper.getTableName(Area.class);
				// The table is emptied first, so a retry after a failed run does not leave
				// duplicate rows.
				HztApp.database.execSQL(sqlString);

				inputStream = HztApp.context.getAssets().open("area/areajson.json");
				String jsonString = IOUtils.toString(inputStream);
				JSONObject root = new JSONObject(jsonString);
				JSONArray provs = root.optJSONArray("provinces");
				if (provs != null) {
					for (int i = 0; i < provs.length(); i++) {
						JSONObject prov = provs.optJSONObject(i);
						String code = prov.optString("code");
						String name = prov.optString("name");

						Area province = new Area();
						province.code = code;
						province.name = name;
						province.type = Area.TYPE_PROVINCE;
						province.pcode = null;

						AbstractDao.insert(province);

						// getJSONArray throws when a province has no sub array, which ends the
						// whole import as FILE_ERROR.
						JSONArray cities = prov.getJSONArray("sub");
						if (cities != null) {
							for (int j = 0; j < cities.length(); j++) {
								JSONObject city = cities.optJSONObject(j);
								Area cityItem = new Area();
								cityItem.code = city.optString("code");
								cityItem.name = city.optString("name");
								cityItem.type = Area.TYPE_CITY;
								// Each city links to its province through pcode, while provinces
								// have a null pcode.
								cityItem.pcode = code;

								AbstractDao.insert(cityItem);
							}
						}
					}
					// Written only after all rows are inserted and only when a provinces array was
					// found; otherwise the next run imports again.
					HztApp.preferences.edit().putLong("com.torlaren.minhang.area_data.initial.timestamp", System.currentTimeMillis()).commit();
				}
			} catch (Exception e) {
				throw new HztException(HztException.FILE_ERROR, e);
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
	}
}
