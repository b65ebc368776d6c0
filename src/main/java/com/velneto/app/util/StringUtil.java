/*
 * String helpers: blank checks that treat null and whitespace-only strings as blank, dotted
 * version comparison, and parsing of a url's query parameters into a map.
 */
package com.velneto.app.util;

import java.util.HashMap;
import java.util.Map;

public class StringUtil {

	public static boolean isBlank(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * 按段比较版本号，数字段按数值比较，如 1.9 小于 1.10；缺少的段按 0 计
	 */
	public static int compareVersion(String version1, String version2) {
		String[] parts1 = version1.split("\\.");
		String[] parts2 = version2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			String part1 = i < parts1.length ? parts1[i] : "0";
			String part2 = i < parts2.length ? parts2[i] : "0";
			// Two all-digit parts compare as longs, and anything else compares lexically. For
			// example, 1.2 against 1.2.0 pads the missing part to 0 and gives 0, while 1.a against
			// 1.b gives a negative result.
			int result = part1.matches("\\d+") && part2.matches("\\d+")
					? Long.compare(Long.parseLong(part1), Long.parseLong(part2)) : part1.compareTo(part2);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	/**
	 * 解析url中的参数，如 eap://client?url=xxx 得到 {url=xxx}
	 */
	public static Map<String, String> URLRequest(String url) {
		Map<String, String> params = new HashMap<String, String>();
		if (url == null) {
			return params;
		}
		int index = url.indexOf('?');
		if (index < 0) {
			return params;
		}
		for (String pair : url.substring(index + 1).split("&")) {
			int eq = pair.indexOf('=');
			// A pair with no name, such as =x, is dropped, and a bare key maps to an empty string.
			// A later duplicate key overwrites an earlier one, and values are not URL-decoded.
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			} else if (pair.length() > 0) {
				params.put(pair, "");
			}
		}
		return params;
	}
}
