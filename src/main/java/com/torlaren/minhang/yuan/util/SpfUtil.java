/*
 * Wraps one private SharedPreferences file, named at construction, with typed put and get calls.
 * Every put writes synchronously with commit, and a null string is stored as an empty string.
 */
package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置 辅助类
 *
 */
public class SpfUtil {
    private SharedPreferences spf = null;

    public SpfUtil(Context context, String preferencesName) {
        spf = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public void putPrefs(String name, String str) {
        SharedPreferences.Editor editor = spf.edit();
        editor.putString(name, (str == null) ? "" : str);
        editor.commit();
    }

    public void putStringPrefs(String name, String str) {
        SharedPreferences.Editor editor = spf.edit();
        editor.putString(name, (str == null) ? "" : str);
        editor.commit();
    }

    public void putIntPrefs(String name, int i) {
        SharedPreferences.Editor editor = spf.edit();
        // Both branches of the conditional store i unchanged.
        editor.putInt(name, (i == 0) ? 0 : i);
        editor.commit();
    }

    public void putBooleanPrefs(String name, boolean flag) {
        SharedPreferences.Editor editor = spf.edit();
        editor.putBoolean(name, flag);
        editor.commit();
    }

    /**
     * The default is returned only when the key is absent; a key written with null reads back as
     * an empty string, not the default.
     */
    public String getPrefsStr(String name, String defultStr) {
        return spf.getString(name, defultStr);
    }

    public int getPrefsInt(String name, int defultInt) {
        return spf.getInt(name, defultInt);
    }

    public boolean getPrefsBoolean(String name, boolean defultFlag) {
        return spf.getBoolean(name, defultFlag);
    }
}
