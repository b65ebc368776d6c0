package com.velneto.app.plugin;

import android.util.Log;

import com.velneto.app.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ExtractZipFile extends CordovaPlugin {

    private static final String LOG_TAG = "ExtractZipFile";

    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {


        // Both arguments are read before the action is checked, so a missing index throws
        // JSONException out of execute for any action.
        String src = args.getString(0);
        String des = args.getString(1);

        if (src.startsWith("file://")) {
            src = src.replace("file://", "");
        }
        if (des.startsWith("file://")) {
            des = des.replace("file://", "");
        }


        if (action.equals("unzip")) {

            //目标路径/结尾
            if (!des.endsWith("/")) {
                // unZip joins this path and each entry name by plain concatenation, so the slash
                // is required: "/sdcard/out" becomes "/sdcard/out/" and entry "a/b.txt" lands at
                // "/sdcard/out/a/b.txt".
                des = des + "/";
            }

            Log.d(LOG_TAG, "unzip:[" + src + "] TO [" + des + "]");
            try {
                unZip(src, des);
                callbackContext.success();
            } catch (ZipException z) {
                //删除目标目录
                deleteTargetPath(des);

                // ZipException is a subclass of IOException, so its catch must come first for the
                // reply to be ERROR rather than IO_EXCEPTION.
                Log.e(LOG_TAG, "ZipException:" + z.getMessage());
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, z.getMessage()));

            } catch (IOException io) {
                //删除目标目录
                deleteTargetPath(des);

                Log.e(LOG_TAG, "IOException:" + io.getMessage());
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.IO_EXCEPTION, io.getMessage()));
            }
        }
        // Returns true for every action string.
        return true;
    }

    /**
     * Failures while deleting are only logged, so the original error still reaches the callback.
     */
    private void deleteTargetPath(String path) {
        FileUtil fileUtil = new FileUtil();
        try {
            fileUtil.deletefile(path);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "ZipException:" + e.getMessage());
        } catch (IOException ie) {
            Log.e(LOG_TAG, "ZipException:" + ie.getMessage());
        }
    }

    static final int BUFFER = 2048;

    /**
     * 解压
     *
     * @param zipFilePath
     * @param unZipfolderPath
     * @throws ZipException
     * @throws IOException
     */
    public static void unZip(String zipFilePath, String unZipfolderPath) throws ZipException, IOException {
        File desDir = new File(unZipfolderPath);
        if (!desDir.exists()) {
            desDir.mkdirs();
        }
        // Canonical form resolves ".." and symbolic links, giving a fixed base to compare each
        // entry against.
        String desDirPath = desDir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/out2" from passing the prefix test
        // for "/data/out".
        String desDirPrefix = desDirPath.endsWith(File.separator) ? desDirPath : desDirPath + File.separator;
        ZipFile zfile = new ZipFile(zipFilePath);
        try {
            Enumeration<?> zList = zfile.entries();
            ZipEntry ze = null;
            byte[] buf = new byte[BUFFER];
            while (zList.hasMoreElements()) {
                ze = (ZipEntry) zList.nextElement();
                // The entry stream is opened before the path check, so each branch below closes
                // bis.
                BufferedInputStream bis = new BufferedInputStream(zfile.getInputStream(ze));

                int readBytes;
                String strPath = unZipfolderPath + ze.getName();
                File f1 = new File(strPath);
                String entryPath = f1.getCanonicalPath();
                // An entry name like "../x" resolves outside desDirPath and stops the whole
                // extraction; files already written stay until execute deletes the target.
                if (!entryPath.equals(desDirPath) && !entryPath.startsWith(desDirPrefix)) {
                    bis.close();
                    throw new ZipException("Entry is outside of the target dir: " + ze.getName());
                }
                // ZipEntry reports names ending in "/" as directories, and these only create
                // folders.
                if (ze.isDirectory()) {
                    f1.mkdirs();
                    bis.close();
                } else {
                    // 压缩包里可以没有目录条目，先建好上级目录
                    f1.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(f1);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);
                    try {
                        // Copies in chunks of up to BUFFER bytes, reusing one buffer for all
                        // entries; read returns -1 at the end of the entry.
                        while ((readBytes = bis.read(buf, 0, BUFFER)) != -1) {
                            //直接把缓存里的数据写入文件
                            bos.write(buf, 0, readBytes);
                        }

                        bos.flush();
                    } finally {
                        // Closing bos also closes fos, and this runs even when a write fails.
                        bos.close();
                        bis.close();
                    }
                }
            }
        } finally {
            // 关闭压缩包，也关闭从它打开的条目流
            zfile.close();
        }
    }
}
