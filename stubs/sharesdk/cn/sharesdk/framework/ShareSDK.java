/*
 * Stand-in for ShareSDK (cn.sharesdk); no share service can be had here. Sharing goes through
 * Android's share chooser (see OnekeyShare), which needs no set-up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    /** Nothing to register: there is no share service account behind the chooser. */
    public static void initSDK(Context context) {
    }
}
