/*
 * Fixed storage locations, computed once when the class loads: an image folder on external
 * storage, the system downloads content URI and an image cache folder under FileUtil's base
 * directory.
 */
package com.velneto.app.param;

import android.net.Uri;
import android.os.Environment;

import com.velneto.app.util.FileUtil;

public class AppPaths {
    public static String imageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/velneto/image/";

    public final static Uri downloadUri = Uri.parse("content://downloads/my_downloads");

    public final static String cacheImageDir = FileUtil.getBaseDir() + "/velneto/wicsg/img/";
}
