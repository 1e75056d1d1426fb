package com.talrivel.call.utils;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.talrivel.call.ui.contact.ContactItem;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Pinyin fields of a contact for the dial pad and contact searches, and the highlighting of a
 * match.
 * A name is split into words: the pinyin of each Chinese character, each run of latin letters and
 * each digit. Every word starts with a capital letter (or is a digit), so "张三" gives namePy
 * "ZhangSan", lastNamePy (the initials) "ZS", nameToNumber "94264726" and lastNameToNumber "97".
 * Characters with several readings give further spellings in names (full pinyin -> digits) and
 * lastNames ("initials-full pinyin" -> digits of the initials).
 */
public class PinYinSearchUtils {

	// a..z 在拨号键盘上对应的数字
	private static final String KEYS = "22233344455566677778889999";
	// 多音字组合的最多个数
	private static final int MAX_SPELLINGS = 16;
	private static final String HIGHLIGHT = "<font color='#61B80C'>";

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Fills namePy, lastNamePy, nameToNumber, lastNameToNumber, names, lastNames, letters and fll
	 * from item.name.
	 */
	public static void setPinYin(ContactItem item) {
		List<String> spellings = new ArrayList<String>();
		spellings.add("");
		for (List<String> readings : splitWords(item.name)) {
			List<String> next = new ArrayList<String>();
			for (String prefix : spellings) {
				// 每个前缀总保留第一个读音，其余读音只在未超出上限时加入
				for (int k = 0; k < readings.size(); k++) {
					if (k > 0 && next.size() >= MAX_SPELLINGS) {
						break;
					}
					next.add(prefix + readings.get(k));
				}
			}
			spellings = next;
		}

		item.names = new HashMap<String, String>();
		item.lastNames = new HashMap<String, String>();
		for (String py : spellings) {
			String initials = getInitials(py);
			item.names.put(py, toNumber(py));
			item.lastNames.put(initials + "-" + py, toNumber(initials));
		}

		item.namePy = spellings.get(0);
		item.lastNamePy = getInitials(item.namePy);
		item.nameToNumber = toNumber(item.namePy);
		item.lastNameToNumber = toNumber(item.lastNamePy);
		item.fll = item.lastNamePy;
		char first = item.namePy.length() > 0 ? item.namePy.charAt(0) : '#';
		item.letters = first >= 'A' && first <= 'Z' ? first : '#';
	}

	/**
	 * 字母换成拨号键盘上的数字，数字不变
	 */
	public static String toNumber(String py) {
		StringBuilder sb = new StringBuilder(py.length());
		for (int i = 0; i < py.length(); i++) {
			char c = Character.toLowerCase(py.charAt(i));
			sb.append(c >= 'a' && c <= 'z' ? KEYS.charAt(c - 'a') : c);
		}
		return sb.toString();
	}

	/**
	 * Marks the part of a search result that matched input.
	 * With index 0 or 1 (match on the initials) number holds the digits of the initials, and the
	 * first letters of the matched words are marked in the full pinyin text2. Otherwise the
	 * characters of text at the position where input is found in number (or in text itself when
	 * number is null) are marked; number must then be as long as text, one digit per letter.
	 */
	public static Spanned formatHtml(String text, String text2, String input, String number, int index) {
		StringBuilder sb = new StringBuilder();
		int len = input.length();
		if (index <= 1) {
			int start = len == 0 ? -1 : number.indexOf(input);
			int word = -1;
			for (int i = 0; i < text2.length(); i++) {
				char c = text2.charAt(i);
				boolean head = isWordHead(c);
				if (head) {
					word++;
				}
				append(sb, c, head && start >= 0 && word >= start && word < start + len);
			}
		} else {
			int start = len == 0 ? -1 : (number != null ? number : text).indexOf(input);
			for (int i = 0; i < text.length(); i++) {
				append(sb, text.charAt(i), start >= 0 && i >= start && i < start + len);
			}
		}
		return Html.fromHtml(sb.toString());
	}

	private static void append(StringBuilder sb, char c, boolean highlight) {
		String s = TextUtils.htmlEncode(String.valueOf(c));
		if (highlight) {
			sb.append(HIGHLIGHT).append(s).append("</font>");
		} else {
			sb.append(s);
		}
	}

	private static boolean isWordHead(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
	}

	private static String getInitials(String py) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < py.length(); i++) {
			char c = py.charAt(i);
			if (isWordHead(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits a name into words, each with its readings (the first is the usual one). Characters
	 * that are neither latin letters, digits nor Chinese are dropped.
	 */
	private static List<List<String>> splitWords(String name) {
		List<List<String>> words = new ArrayList<List<String>>();
		StringBuilder run = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				run.append(Character.toLowerCase(c));
				continue;
			}
			if (run.length() > 0) {
				words.add(oneWord(capitalize(run.toString())));
				run.setLength(0);
			}
			if (c >= '0' && c <= '9') {
				words.add(oneWord(String.valueOf(c)));
			} else {
				String[] pys = null;
				try {
					pys = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					Log.e(PinYinSearchUtils.class, e);
				}
				if (pys != null && pys.length > 0) {
					// 去掉声调后重复的读音只留一个
					LinkedHashSet<String> readings = new LinkedHashSet<String>();
					for (String py : pys) {
						readings.add(capitalize(py));
					}
					words.add(new ArrayList<String>(readings));
				}
			}
		}
		if (run.length() > 0) {
			words.add(oneWord(capitalize(run.toString())));
		}
		return words;
	}

	private static List<String> oneWord(String word) {
		List<String> list = new ArrayList<String>(1);
		list.add(word);
		return list;
	}

	private static String capitalize(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
