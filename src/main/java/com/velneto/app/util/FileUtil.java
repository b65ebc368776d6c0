/*
 * File helpers: the external storage root path, and recursive deletion of a file or a whole
 * directory tree.
 */
package com.velneto.app.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileUtil {

	public static String getBaseDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 删除文件或文件夹（连同其内容）
	 */
	public void deletefile(String path) throws FileNotFoundException, IOException {
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		delete(file);
	}

	private void delete(File file) throws IOException {
		// Children are deleted first because a directory must be empty before it can be deleted.
		// The first failure throws IOException, and any parts already removed stay removed.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!file.delete()) {
			throw new IOException("删除失败：" + file.getAbsolutePath());
		}
	}
}
