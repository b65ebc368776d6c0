/*
 * Bitmap helpers: decode from a path, find a power-of-two sample size that fits given bounds,
 * scale, save as JPEG, supply a temp file for camera output, and Base64-encode a JPEG rendition.
 * getImageScale reads only the image bounds, so it can run before a full decode that uses that
 * sample size.
 */
package com.velneto.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	public static Bitmap path2Bitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * 计算使图片适合 width×height 的采样率
	 */
	public static int getImageScale(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the dimensions are filled in. No pixel data is allocated, and decodeFile returns
		// null in this mode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scale = 1;
		if (width > 0 && height > 0) {
			// Doubles the scale until both sides fit. A 3000×2000 image with bounds 800×600 steps
			// through 1, 2 and 4, giving 4 (750×500). A zero or negative bound skips the loop and
			// returns 1.
			while (options.outWidth / scale > width || options.outHeight / scale > height) {
				scale *= 2;
			}
		}
		return scale;
	}

	public static Bitmap zoom(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 保存为JPEG，返回文件路径
	 */
	public static String save(Bitmap bitmap, int quality, String dir, String name) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, name);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A write failure returns null instead of a path.
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * 拍照输出的临时文件
	 */
	public static File getTakePhotoTempFile() {
		File dir = new File(Environment.getExternalStorageDirectory(), "velneto/temp");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, "take_photo_temp.jpg");
	}

	public static String FileToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		// NO_WRAP keeps the Base64 output on a single line with no newlines.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
