/*
 * Formats a timestamp string as a relative age, parsed in the device's default time zone.
 */
package com.zenderen.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

	/** "yyyy-MM-dd HH:mm:ss" 的时间距现在多久：刚刚、N分钟前、N小时前、N天前，一周以上给出日期；空或读不懂的文本给 "" */
	public static String computeDateDesc(String time) {
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
		} catch (ParseException e) {
			return "";
		}
		// Uses truncating division: 150 minutes gives 2小时前 and 3000 minutes gives 2天前. A time in
		// the future gives a negative value, which shows as 刚刚.
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			return minutes / 60 + "小时前";
		} else if (minutes < 7 * 24 * 60) {
			return minutes / (24 * 60) + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
