/*
 * Static string helpers that are independent of each other: trailing-whitespace trimming, ordering
 * strings by their HanziToPinyin full lower-case token form under an English Collator, deriving an
 * id from a URL's last path segment, overwriting characters at an index, and truncating with an
 * optional filler.
 */
package com.torlaren.minhang.yuan.util;

import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class StringUtil {
	/**
	 * 去掉String尾的空格
	 */
	public static String trimEnd(String string) {
		// The first loop only checks whether every char is <= ' ', in which case an empty string
		// is returned. Otherwise the second loop drops trailing chars, so " ab  " becomes " ab".
		// The string must be non-null.
		int len = string.length();
		int st = 0;
		char[] val = string.toCharArray();

		while ((st < len) && (val[st] <= ' ')) {
			st++;
		}
		if (st == len) {
			string = "";
		} else {
			while ((st < len) && (val[len - 1] <= ' ')) {
				len--;
			}
			string = string.substring(0, len);
		}
		return string;
	}

	private static HanziStringComparator hanziStringComparator = new HanziStringComparator();

	/**
	 * hanzi compare
	 */
	public static int hanziCompare(final String str1, final String str2) {
		return hanziStringComparator.compare(str1, str2);
	}

	/**
	 * for hanzi compare
	 */
	private static class HanziStringComparator implements Comparator<String> {

		@Override
		public int compare(final String str1, final String str2) {
			HanziToPinyin.TokenTypeString tokStrL = HanziToPinyin.getFullTokenLowerString(str1);
			HanziToPinyin.TokenTypeString tokStrR = HanziToPinyin.getFullTokenLowerString(str2);
			Collator myCollator = Collator.getInstance(Locale.ENGLISH);
			myCollator.setStrength(Collator.IDENTICAL);
			myCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			String strL = tokStrL.strTarget;
			String strR = tokStrR.strTarget;
			// The raw inputs are not compared; their converted strTarget strings are. IDENTICAL
			// strength gives 0 only for fully identical targets. The sign flip below means that
			// when the targets share a first character and their strTypes are 1 and 2, the type-1
			// string always sorts first.
			int ret = myCollator.compare(strL, strR);
			// token type 2 vs 1: reverse the order when both start with the same character
			if (tokStrL.strType == 2 && tokStrR.strType == 1
	                && ret < 0 || tokStrL.strType == 1 && tokStrR.strType == 2
	                && ret > 0) {
				// 处理##beijing， beijing vs ##shanghai的情况
				if (strL.charAt(0) == strR.charAt(0))
					ret = -ret;
			}
			return ret;
		}
	}

	public static String getFileIDFromUrl(String url) {
		// Takes the text after the last '/': "img/a/b.jpg" gives "DEFAULT_b.jpg". Because split
		// drops trailing empty parts, "img/a/" gives "DEFAULT_a". The url must be non-null.
		String[] subUrls = url.split("/");
		String postfix = "DEFAULT_";
		if (subUrls != null && subUrls.length > 0) {
			postfix += subUrls[subUrls.length - 1];
		}
		return postfix;
	}
	
	public static String replaceAtIndex(String origin, int index, String value) {
		if (value == null || value.length() <= 0 || index <= 0 || index >= origin.length()) {
			return origin;
		}
		StringBuilder builder = new StringBuilder(origin);
		// Overwrites value.length() chars starting at index, and an end past the string is
		// clamped: "abcdef", 4, "XYZ" gives "abcdXYZ". Index 0 fails the check above, so origin
		// comes back unchanged.
		builder.replace(index, index + value.length(), value);
		return builder.toString();
	}
	
	public static String cut(String orign, int cutLen, String filler) {
		if (TextUtils.isEmpty(orign) || cutLen < 1) {
			return "";
		}
		if (orign.length() > cutLen) {
			if (TextUtils.isEmpty(filler)) {
				orign = orign.substring(0, cutLen);
			} else {
				// With a filler, one char fewer is kept: "abcdef", 4, "..." gives "abc...".
				// Without a filler it gives "abcd".
				orign = orign.substring(0, cutLen - 1) + filler;
			}
		}
		return orign;
	}
}
