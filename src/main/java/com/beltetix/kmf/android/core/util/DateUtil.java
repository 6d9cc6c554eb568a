/*
 * Formats the current time and reduces server time strings to their day part. It makes a new
 * SimpleDateFormat on each call, because that class keeps parse state and is not meant to be
 * shared between threads.
 */
package com.beltetix.kmf.android.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtil {
	private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd"};

	/**
	 * 按格式取当前时间, e.g. getDateTime("yyyyMMddHHmmss")
	 */
	public static String getDateTime(String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getNow() {
		return getDateTime(PATTERNS[0]);
	}

	/**
	 * 把服务器给的时间转成 yyyy-MM-dd 显示；空值给空串，认不出的原样返回
	 */
	public static String getString(String dateTime) {
		if (dateTime == null || "".equals(dateTime.trim())) {
			return "";
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
			// Strict parsing rejects impossible values such as month 13 instead of rolling them
			// into the next year.
			format.setLenient(false);
			try {
				// parse may stop before the end of the text, so anything after a matching prefix
				// is ignored.
				Date date = format.parse(dateTime.trim());
				return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return dateTime;
	}
}
