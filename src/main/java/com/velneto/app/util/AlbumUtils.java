/*
 * Registers image files with the Android media store, either by inserting a row directly or by
 * asking the media scanner to scan the file.
 */
package com.velneto.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class AlbumUtils {

	public static final String TAG = AlbumUtils.class.getSimpleName();

	/**
	 * Same as scanFile: the scan is requested only if the file exists.
	 */
	public static void notifyScanDcim(Context context, File file) {
		scanFile(context, file);
	}

	/**
	 * 将图片插入到系统图库
	 */
	public static Uri insertImageToMediaStore(Context context, File file) {
		// One timestamp fills the taken, added and modified columns, so all three match for a
		// single insert.
		long timeStamp = System.currentTimeMillis();
		ContentValues values = initCommonContentValues(file, timeStamp);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timeStamp);
		values.put(MediaStore.Images.Media.ORIENTATION, 0);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, getPhotoMimeType(file.getAbsolutePath()));
		// Returns the content URI of the new row as given by the resolver's insert.
		return context.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * 创建多媒体文件通用ContentValues
	 */
	private static ContentValues initCommonContentValues(File file, long time) {
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, file.getName());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, time);
		values.put(MediaStore.MediaColumns.DATE_ADDED, time);
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		// Size is read from disk when the values are built, so a missing file is recorded with
		// size 0.
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		return values;
	}

	/**
	 * 获取图片mimeType
	 */
	private static String getPhotoMimeType(String path) {
		// Matching uses the lowercased path suffix, so photo.PNG gives image/png; any suffix other
		// than jpg, jpeg, png or gif falls back to image/jpeg.
		path = path.toLowerCase();
		String mime = "image/jpeg";
		if (path.endsWith("jpg") || path.endsWith("jpeg")) {
			mime = "image/jpeg";
		} else if (path.endsWith("png")) {
			mime = "image/png";
		} else if (path.endsWith("gif")) {
			mime = "image/gif";
		}
		return mime;
	}

	/**
	 * 文件是否存在
	 */
	private static boolean checkFile(File file) {
		boolean isExists = file.exists();
		if (!isExists) {
			LogUtils.logE(TAG, "文件不存在 path = " + file);
		}
		return isExists;
	}

	/**
	 * 扫描文件
	 */
	public static void scanFile(Context context, File file) {
		// A missing file is only logged, and no broadcast is sent.
		if (checkFile(file)) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(file);
			intent.setData(uri);
			context.sendBroadcast(intent);
		}
	}

}
