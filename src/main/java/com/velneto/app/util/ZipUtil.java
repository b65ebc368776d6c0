/*
 * Extracts a zip archive entry by entry on the calling thread and reports to a Handler with the
 * what codes below. It sends START once, then PROGRESS after each entry with a PERCENT extra, and
 * finally DONE, or ERROR before rethrowing an extraction failure. An unreadable archive throws
 * before any message is sent.
 */
package com.velneto.app.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.util.List;

public class ZipUtil {

	public static final int UNZIP_START = 10000;
	public static final int UNZIP_PROGRESS = 10001;
	public static final int UNZIP_DONE = 10002;
	public static final int UNZIP_ERROR = 10003;

	/**
	 * 在当前线程解压，通过handler发送开始、进度(PERCENT)、完成、出错消息；压缩包无法读取时抛出ZipException
	 */
	public static void unZipFileWithProgress(File zip, String destDir, Handler handler, boolean deleteZip)
			throws ZipException {
		ZipFile zipFile = new ZipFile(zip);
		if (!zipFile.isValidZipFile()) {
			throw new ZipException("压缩文件不合法：" + zip);
		}
		File dest = new File(destDir);
		if (!dest.exists()) {
			dest.mkdirs();
		}
		handler.sendEmptyMessage(UNZIP_START);
		try {
			List<?> headers = zipFile.getFileHeaders();
			for (int i = 0; i < headers.size(); i++) {
				zipFile.extractFile((FileHeader) headers.get(i), destDir);
				Message msg = Message.obtain();
				msg.what = UNZIP_PROGRESS;
				Bundle data = new Bundle();
				// The percentage counts entries, not bytes. With 3 entries the values are 33, 66
				// and 100; multiplying before dividing makes the last one exactly 100.
				data.putInt("PERCENT", (i + 1) * 100 / headers.size());
				msg.setData(data);
				handler.sendMessage(msg);
			}
		} catch (ZipException e) {
			handler.sendEmptyMessage(UNZIP_ERROR);
			throw e;
		}
		if (deleteZip) {
			zip.delete();
		}
		handler.sendEmptyMessage(UNZIP_DONE);
	}
}
