/*
 * Tiny string helper: only null is mapped, and every other value passes through unchanged.
 */
package com.valrirex.utils;

public class StringUtils {

	/**
	 * null 转为空字符串
	 */
	public static String nullSToEmpty(String str) {
		return str == null ? "" : str;
	}
}
