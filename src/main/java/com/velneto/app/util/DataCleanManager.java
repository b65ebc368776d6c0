/*
 * Measures and clears the app's internal and external cache directories. getTotalCacheSize sums
 * both trees recursively through getFolderSize and formats the byte total through getFormatSize.
 * clearAllCache empties both trees through deleteContents and leaves the two top directories in
 * place.
 */
package com.velneto.app.util;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

public class DataCleanManager {

	/**
	 * 内部缓存与外部缓存的总大小
	 */
	public static String getTotalCacheSize(Context context) throws Exception {
		long size = getFolderSize(context.getCacheDir());
		size += getFolderSize(context.getExternalCacheDir());
		return getFormatSize(size);
	}

	public static void clearAllCache(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	private static void deleteContents(File dir) {
		// getExternalCacheDir may return null, and listFiles returns null for a non-directory.
		// Either case ends the walk.
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteContents(child);
			}
			child.delete();
		}
	}

	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += getFolderSize(child);
		}
		return size;
	}

	private static String getFormatSize(long size) {
		if (size <= 0) {
			return "0K";
		}
		String[] units = {"B", "KB", "MB", "GB"};
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit reaches GB. For example, 1536
		// bytes gives 1.5 with unit KB, printed as 1.5KB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + units[unit];
	}
}
