/*
 * Builds row maps the way the list screens do and checks the final order of names. Latin letters
 * and pinyin initials share one alphabet, and under the same letter a Latin name comes before
 * Chinese names. A name that starts with a symbol ends up last.
 */
package com.torlaren.minhang.yuan.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order of names in the student, staff and teacher lists. */
@RunWith(RobolectricTestRunner.class)
public class PinyinSortUtilTest {

    /** Sorts names the way the list screens do: pinyin key, comparator, then odd names moved to the end. */
    private static List<String> sorted(String... names) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (String n : names) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("name", n);
            row.put("pinyin", HanziToPinyin.getFullTokenLowerString(n));
            rows.add(row);
        }
        Collections.sort(rows, PinyinSortUtil.getPinyinSortAdvacedFromMap());
        // The call is made for its effect on rows, which after it holds the names that start with
        // a symbol at the end.
        PinyinSortUtil.getSortedConnectionsIndexMap(rows);
        List<String> out = new ArrayList<String>();
        for (Map<String, Object> row : rows) out.add((String) row.get("name"));
        return out;
    }

    @Test
    public void namesSortByPinyinLatinFirstWithinALetterAndOthersLast() {
        // The full token of 张 老师 must start with zhang; the space inside the name does not stop
        // the conversion.
        assertEquals("zhang", HanziToPinyin.getFullTokenLowerString("张 老师").strTarget.substring(0, 5));
        // 阿姨 comes under a; Bob and 白雪 both come under b, with the Latin name first; 陈, 刘 and 张
        // follow as c, l and z; #1号 comes last.
        assertEquals(Arrays.asList("阿姨", "Bob", "白雪", "陈老师", "刘老师", "张老师", "#1号"),
                sorted("张老师", "#1号", "白雪", "刘老师", "Bob", "陈老师", "阿姨"));
    }
}
