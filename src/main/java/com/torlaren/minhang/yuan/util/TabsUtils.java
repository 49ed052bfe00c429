/*
 * Builds, for each user role, the ordered list of tabs as new TabClassify objects. In every list
 * the id equals the tab's position from 0, and each type code carries the same title across all
 * six methods: types 1, 2, 8 and 7 use fixed literal titles, and type 9 reads left_menu_str_nurse
 * from resources. Roles differ only in which types appear and in what order. Each call returns a
 * fresh list the caller may modify.
 */
package com.torlaren.minhang.yuan.util;

import com.torlaren.minhang.yuan.HztApp;
import com.torlaren.minhang.yuan.R;
import com.torlaren.minhang.yuan.entity.TabClassify;

import java.util.ArrayList;

public class TabsUtils {
	
	/**
	 * 获取园长和管理员的tab classify
	 */
	public static ArrayList<TabClassify> getMasterAndAdminsTabs() {
		// Five tabs, with types in the order 1, 2, 8, 9, 7.
		ArrayList<TabClassify> tabsClassify = new ArrayList<TabClassify>();
		TabClassify tabClassify = new TabClassify();
		// The id is the index in the list, so inserting or reordering tabs means renumbering every
		// later id to keep that match.
		tabClassify.setId(0);
		tabClassify.setType(1);
		tabClassify.setTitle("\u901a\u77e5");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(1);
		tabClassify.setType(2);
		tabClassify.setTitle("\u4eca\u65e5\u56ed\u6240");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(2);
		tabClassify.setType(8);
		tabClassify.setTitle("\u73ed\u7ea7");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(3);
		tabClassify.setType(9);
		// The title is read through HztApp.context on every call, so that context must be set
		// before any of these methods run.
		tabClassify.setTitle(HztApp.context.getString(R.string.left_menu_str_nurse));
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(4);
		tabClassify.setType(7);
		tabClassify.setTitle("\u5bb6\u957f");
		tabsClassify.add(tabClassify);
		return tabsClassify;
	}
	
	/**
	 * 获取带班老师的tab classify
	 */
	public static ArrayList<TabClassify> getTeacherWithClassTabs() {
		// The same five types as the admin list, but type 8 comes before type 2: order 1, 8, 2, 9,
		// 7.
		ArrayList<TabClassify> tabsClassify = new ArrayList<TabClassify>();
		TabClassify tabClassify = new TabClassify();
		tabClassify.setId(0);
		tabClassify.setType(1);
		tabClassify.setTitle("\u901a\u77e5");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(1);
		tabClassify.setType(8);
		tabClassify.setTitle("\u73ed\u7ea7");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(2);
		tabClassify.setType(2);
		tabClassify.setTitle("\u4eca\u65e5\u56ed\u6240");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(3);
		tabClassify.setType(9);
		tabClassify.setTitle(HztApp.context.getString(R.string.left_menu_str_nurse));
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(4);
		tabClassify.setType(7);
		tabClassify.setTitle("\u5bb6\u957f");
		tabsClassify.add(tabClassify);
		return tabsClassify;
	}
	
	/**
	 * 获取不带班老师的tab classify
	 */
	public static ArrayList<TabClassify> getTeacherWithOutClassTabs() {
		// Only three tabs, types 1, 2 and 9. Types 8 and 7 are absent, so ids stop at 2.
		ArrayList<TabClassify> tabsClassify = new ArrayList<TabClassify>();
		TabClassify tabClassify = new TabClassify();
		tabClassify.setId(0);
		tabClassify.setType(1);
		tabClassify.setTitle("\u901a\u77e5");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(1);
		tabClassify.setType(2);
		tabClassify.setTitle("\u4eca\u65e5\u56ed\u6240");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(2);
		tabClassify.setType(9);
		tabClassify.setTitle(HztApp.context.getString(R.string.left_menu_str_nurse));
		tabsClassify.add(tabClassify);
		return tabsClassify;
	}
	
	/**
	 * 获取不带班医生的tab classify
	 */
	public static ArrayList<TabClassify> getHealthWithOutClassTabs() {
		// Four tabs, types 1, 9, 2, 7. Type 8 is absent, so type 7 gets id 3 here rather than 4.
		ArrayList<TabClassify> tabsClassify = new ArrayList<TabClassify>();
		TabClassify tabClassify = new TabClassify();
		tabClassify.setId(0);
		tabClassify.setType(1);
		tabClassify.setTitle("\u901a\u77e5");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(1);
		tabClassify.setType(9);
		tabClassify.setTitle(HztApp.context.getString(R.string.left_menu_str_nurse));
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(2);
		tabClassify.setType(2);
		tabClassify.setTitle("\u4eca\u65e5\u56ed\u6240");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(3);
		tabClassify.setType(7);
		tabClassify.setTitle("\u5bb6\u957f");
		tabsClassify.add(tabClassify);
		return tabsClassify;
	}
	
	/**
	 * 获取带班医生的tab classify
	 */
	public static ArrayList<TabClassify> getHealthWithClassTabs() {
		// Five tabs, types 1, 8, 9, 2, 7.
		ArrayList<TabClassify> tabsClassify = new ArrayList<TabClassify>();
		TabClassify tabClassify = new TabClassify();
		tabClassify.setId(0);
		tabClassify.setType(1);
		tabClassify.setTitle("\u901a\u77e5");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(1);
		tabClassify.setType(8);
		tabClassify.setTitle("\u73ed\u7ea7");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(2);
		tabClassify.setType(9);
		tabClassify.setTitle(HztApp.context.getString(R.string.left_menu_str_nurse));
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(3);
		tabClassify.setType(2);
		tabClassify.setTitle("\u4eca\u65e5\u56ed\u6240");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(4);
		tabClassify.setType(7);
		tabClassify.setTitle("\u5bb6\u957f");
		tabsClassify.add(tabClassify);
		return tabsClassify;
	}
	
	/**
	 * 获取家长的tab classify
	 */
	public static ArrayList<TabClassify> getParentsTabs() {
		// Five tabs, types 1, 8, 7, 9, 2, with type 2 placed last.
		ArrayList<TabClassify> tabsClassify = new ArrayList<TabClassify>();
		TabClassify tabClassify = new TabClassify();
		tabClassify.setId(0);
		tabClassify.setType(1);
		tabClassify.setTitle("\u901a\u77e5");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(1);
		tabClassify.setType(8);
		tabClassify.setTitle("\u73ed\u7ea7");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(2);
		tabClassify.setType(7);
		tabClassify.setTitle("\u5bb6\u957f");
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(3);
		tabClassify.setType(9);
		tabClassify.setTitle(HztApp.context.getString(R.string.left_menu_str_nurse));
		tabsClassify.add(tabClassify);
		tabClassify = new TabClassify();
		tabClassify.setId(4);
		tabClassify.setType(2);
		tabClassify.setTitle("\u4eca\u65e5\u56ed\u6240");
		tabsClassify.add(tabClassify);
		return tabsClassify;
	}
}
