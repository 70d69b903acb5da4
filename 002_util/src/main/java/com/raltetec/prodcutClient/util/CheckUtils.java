/*
 * Recognises mobile account numbers after stripping whitespace and hyphens, both to classify an
 * account and to reduce it to its bare 11 digits.
 */
package com.raltetec.prodcutClient.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 账号校验
 */
public class CheckUtils {

	/** 11 位手机号，可带 +86、86 或 0086 前缀 */
	private static final Pattern MOBILE = Pattern.compile("(?:\\+86|0086|86)?(1\\d{10})");

	/**
	 * @return 1 为手机号，0 为其他账号
	 */
	public static Integer checkUserType(String userAccount) {
		return mobile(userAccount).matches() ? 1 : 0;
	}

	/**
	 * @return 手机号的标准形式（去掉空格、连字符与国家码的 11 位号码）；不是手机号时原样返回
	 */
	public static String checkMobile(String userAccount) {
		Matcher m = mobile(userAccount);
		return m.matches() ? m.group(1) : userAccount;
	}

	private static Matcher mobile(String userAccount) {
		// null is matched as an empty string, so it is never a mobile; matches() needs the whole
		// cleaned string to fit the pattern.
		return MOBILE.matcher(userAccount == null ? "" : userAccount.replaceAll("[\\s-]", ""));
	}
}
