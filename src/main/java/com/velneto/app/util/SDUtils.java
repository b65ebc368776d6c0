/*
 * External storage helpers: build paths for the image and exam folders under the storage root,
 * create missing directories, read a file into bytes for Base64 or UTF-8 text, copy an asset out
 * to a path, and wrap exam json in a javascript call string. readFile and copyFile share one 4 KB
 * copy loop, and each closes its streams in a finally block. Failures are logged and turned into
 * fallback values instead of being thrown.
 */
package com.velneto.app.util;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SDUtils {

	private static final String TAG = SDUtils.class.getSimpleName();

	/**
	 * 外部存储是否已挂载
	 */
	public boolean sdState;

	public SDUtils() {
		// Captured once at construction, so a later change in mount state is not reflected.
		sdState = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static SDUtils getSDUtils() {
		return new SDUtils();
	}

	private static String getSDPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 应用图片目录
	 */
	public File createVelnetoDir() {
		return isDirExist(getSDPath() + "/velneto/image/");
	}

	public static String getExamDir() {
		return getSDPath() + "/velneto/exam/";
	}

	public boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * 目录不存在时创建
	 */
	public File isDirExist(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			// The result of mkdirs is ignored, so the returned File may still not exist.
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 文件的Base64内容，读取失败返回""
	 */
	public static String getImageStr(String path) {
		try {
			return Base64.encodeToString(readFile(path), Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtils.logE(TAG, "getImageStr:" + e.getMessage());
			return "";
		}
	}

	/**
	 * 把试卷数据文件的json交给页面的脚本
	 */
	public String getExamDetail(String dataFile, String type, String id) {
		String json;
		try {
			json = new String(readFile(dataFile), "UTF-8");
		} catch (Exception e) {
			LogUtils.logE(TAG, "getExamDetail:" + e.getMessage());
			// A missing, unreadable or blank file becomes an empty object, so the script call
			// still receives json.
			json = "{}";
		}
		if (StringUtil.isBlank(json)) {
			json = "{}";
		}
		// For type a, id 7 and file content {"x":1}, this returns
		// javascript:examSetDetail('a','7',{"x":1}).
		return "javascript:examSetDetail('" + type + "','" + id + "'," + json + ")";
	}

	/**
	 * 复制assets文件到指定路径
	 */
	public static void copyFile(Context context, String assetName, String destPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File dest = new File(destPath);
			if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(dest);
			copy(in, out);
		} catch (IOException e) {
			LogUtils.logE(TAG, "copyFile:" + e.getMessage());
		} finally {
			close(in);
			close(out);
		}
	}

	private static byte[] readFile(String path) throws IOException {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			close(in);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int len;
		// read returns -1 at end of stream, and only the len bytes actually read in each pass are
		// written.
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
