/*
 * Orders contact maps by the pinyin token stored under their "pinyin" key. The comparator from
 * getPinyinSortAdvacedFromMap sorts them. getSortedConnectionsIndexMap then moves entries whose
 * pinyin does not start with a lowercase a–z to the end, keeping the relative order within both
 * groups. Missing or empty pinyin counts as "#", so those entries are moved too.
 */
package com.torlaren.minhang.yuan.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PinyinSortUtil {

	/**
	 * get a new object of PinYinSortAdvaceFromMap class.
	 */
	public static PinYinSortAdvaceFromMap getPinyinSortAdvacedFromMap() {
		return new PinYinSortAdvaceFromMap();
	}

	/**
	 * Moves the connections whose pinyin does not start with a lowercase letter to the end of the list.
	 */
	public static void getSortedConnectionsIndexMap(List<Map<String, Object>> connects) {
		List<Map<String, Object>> specialNamesConnections = new ArrayList<Map<String, Object>>();// specialNamesConnections临时存放特殊昵称用户的Map
		List<Integer> specialIndex = new ArrayList<Integer>();
		if (null != connects && connects.size() > 0) {
			for (int i = 0; i < connects.size(); i++) {
				HanziToPinyin.TokenTypeString tok = (HanziToPinyin.TokenTypeString) connects.get(i).get("pinyin");
				String name = tok == null ? null : tok.strTarget;
				if (name == null || name.length() == 0) {
					name = "#";
				}
				char c = name.charAt(0);
				// Uppercase initials also count as special. For example, ["li", "#x", "wang"]
				// becomes ["li", "wang", "#x"].
				if (!((c >= 'a' && c <= 'z'))) {
					specialIndex.add(i);
				}
			}
			for (Integer spInteger : specialIndex) {
				specialNamesConnections.add(connects.get(spInteger.intValue()));
			}
			for (Iterator iterator = specialNamesConnections.iterator(); iterator.hasNext();) {
				Map<String, Object> con = (Map<String, Object>) iterator.next();
				connects.remove(con);
			}
			int conSize = connects.size();
			if (specialNamesConnections.size() > 0) {
				// Appending at the end keeps the special entries in their original order.
				connects.addAll(conSize, specialNamesConnections);
			}
		}
	}

	/**
	 * An concrete implementation of Comparator
	 */
	public static class PinYinSortAdvaceFromMap implements Comparator<Map<String, Object>> {
		@Override
		public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
			// If either map is null, the pair compares as equal.
			if (lhs != null && rhs != null) {
				int index_front = 0;
				HanziToPinyin.TokenTypeString tokStrL = (HanziToPinyin.TokenTypeString) lhs.get("pinyin");
				HanziToPinyin.TokenTypeString tokStrR = (HanziToPinyin.TokenTypeString) rhs.get("pinyin");
				// A missing token becomes "#" with type 1, so it sorts like other special names.
				if (tokStrL == null) {
					tokStrL = new HanziToPinyin.TokenTypeString();
					tokStrL.strTarget = new String("#");
					tokStrL.strType = 1;
				}
				if (tokStrR == null) {
					tokStrR = new HanziToPinyin.TokenTypeString();
					tokStrR.strTarget = new String("#");
					tokStrR.strType = 1;
				}
				// Identical strength makes only identical strings compare as 0.
				Collator myCollator = Collator.getInstance(Locale.ENGLISH);
				myCollator.setStrength(Collator.IDENTICAL);
				myCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
				String strL = tokStrL.strTarget;
				String strR = tokStrR.strTarget;
				int ret = myCollator.compare(strL, strR);

				// same first character but different token types: reverse the collator order
				if ((tokStrL.strType == 2 && tokStrR.strType == 1 && ret < 0)
						|| (tokStrL.strType == 1 && tokStrR.strType == 2 && ret > 0)) {
					// Trace: with the same first character, L of type 1 and R of type 2 where the
					// collator puts L after R, ret is negated so L comes first. So a type-1 token
					// precedes a type-2 token that shares its first character. The length checks
					// guard against empty strings.
					if (strL.length() > index_front && strR.length() > index_front && strL.charAt(0) == strR.charAt(0)) {
						ret = -ret;
					}
				}
				return ret;
			}
			else {
				return 0;
			}
		}
	}
}
