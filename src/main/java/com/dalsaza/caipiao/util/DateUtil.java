package com.dalsaza.caipiao.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	private static final String[] WEEK = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	public static String toStr(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/** The day as the backend's sdate takes it, e.g. 2026-12-17. */
	public static String date2String(Date date) {
		return toStr(date, "yyyy-MM-dd");
	}

	public static String getWeekOfDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return WEEK[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** A match's or an article's time in a row, e.g. 12-17 20:45. */
	public static String transferDate(Date date) {
		return toStr(date, "MM-dd HH:mm");
	}
}
