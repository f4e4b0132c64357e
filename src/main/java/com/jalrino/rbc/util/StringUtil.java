/*
 * Replaces literal substrings with or without case, returns "" for null, and splits on a separator
 * while keeping empty fields. Replacement scans left to right and copies the unmatched text from
 * the original string, so the case of the kept text is preserved.
 */
package com.jalrino.rbc.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	/**
	 * 替换全部子串(按字面, 区分大小写)
	 */
	public static String replaceString(String src, String find, String rep) {
		return replace(src, find, rep, false);
	}

	/**
	 * 替换全部子串(按字面, 不区分大小写); 以字母或数字开头(结尾)的子串只在词的开头(结尾)处替换,
	 * 普通单词中含有的子串不替换
	 */
	public static String replaceStringNoCase(String src, String find, String rep) {
		return replace(src, find, rep, true);
	}

	private static String replace(String src, String find, String rep, boolean ignoreCase) {
		if (src == null || find == null || find.length() == 0) {
			return src;
		}
		// Matches are found in the lowered copies, and their positions are then used to cut the
		// original src.
		String s = ignoreCase ? src.toLowerCase() : src;
		String f = ignoreCase ? find.toLowerCase() : find;
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int pos = s.indexOf(f);
		while (pos >= 0) {
			// A case-insensitive match is skipped when its edge character and the neighbouring
			// character are both letters or digits. Replacing "and" in "band and" skips the first
			// match and replaces the second; the search then resumes at pos + 1.
			if (ignoreCase && (inWord(s, pos - 1, f.charAt(0)) || inWord(s, pos + f.length(), f.charAt(f.length() - 1)))) {
				pos = s.indexOf(f, pos + 1);
				continue;
			}
			sb.append(src.substring(from, pos)).append(rep);
			// After a replacement, the search resumes past the match, so replaced text is never
			// rescanned: "aaa" with "aa" replaced by "b" gives "ba".
			from = pos + f.length();
			pos = s.indexOf(f, from);
		}
		sb.append(src.substring(from));
		return sb.toString();
	}

	// 位置i上的字符与子串边上的字符c是否同在一个词中
	private static boolean inWord(String s, int i, char c) {
		return i >= 0 && i < s.length() && Character.isLetterOrDigit(c) && Character.isLetterOrDigit(s.charAt(i));
	}

	public static String getNullString(String s) {
		return s == null ? "" : s;
	}

	/**
	 * 按分隔串拆分, 保留空字段
	 */
	public static String[] splitter(String s, String sep) {
		// "a,,b" split on "," gives ["a", "", "b"]; a trailing separator adds a final empty field.
		List<String> list = new ArrayList<String>();
		int from = 0;
		int pos = s.indexOf(sep);
		while (pos >= 0) {
			list.add(s.substring(from, pos));
			from = pos + sep.length();
			pos = s.indexOf(sep, from);
		}
		list.add(s.substring(from));
		return list.toArray(new String[list.size()]);
	}
}
