/*
 * Time helpers: the current Unix time in seconds as a string, and a relative label for a
 * millisecond timestamp.
 */
package com.velneto.app.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtil {

	/**
	 * 当前时间戳（秒）
	 */
	public static String getCurrentTime() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * 毫秒时间戳显示为相对时间：刚刚、N分钟前、N小时前，一天以上显示日期
	 */
	public static String FormatDateForRefresh(String time) {
		if (StringUtil.isBlank(time)) {
			return "";
		}
		long millis;
		try {
			millis = Long.parseLong(time.trim());
		} catch (NumberFormatException e) {
			return "";
		}
		long diff = System.currentTimeMillis() - millis;
		// Integer division floors the value, so 90,000 ms ago gives 1分钟前. A timestamp in the
		// future makes diff negative, so it also returns 刚刚.
		if (diff < 60 * 1000L) {
			return "刚刚";
		} else if (diff < 60 * 60 * 1000L) {
			return diff / (60 * 1000L) + "分钟前";
		} else if (diff < 24 * 60 * 60 * 1000L) {
			return diff / (60 * 60 * 1000L) + "小时前";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}
}
