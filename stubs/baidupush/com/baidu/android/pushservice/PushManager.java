/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice); no push service can be had
 * here. startWork binds this installation and reports it to the app's PushMessageReceiver.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final String PREFS = "pushservice_standin";

    /**
     * Sends the app's own receiver a bind result: error code 0, with an app id, user id and channel
     * id made once for this installation and kept in this stand-in's preferences, and a fresh
     * request id.
     */
    public static void startWork(Context context, int loginValue, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(PushConstants.EXTRA_CHANNEL_ID)) {
            prefs.edit()
                    .putString(PushConstants.EXTRA_APP_ID, newId())
                    .putString(PushConstants.EXTRA_USER_ID, newId())
                    .putString(PushConstants.EXTRA_CHANNEL_ID, newId())
                    .commit();
        }
        Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND);
        intent.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
        intent.putExtra(PushConstants.EXTRA_APP_ID, prefs.getString(PushConstants.EXTRA_APP_ID, null));
        intent.putExtra(PushConstants.EXTRA_USER_ID, prefs.getString(PushConstants.EXTRA_USER_ID, null));
        intent.putExtra(PushConstants.EXTRA_CHANNEL_ID, prefs.getString(PushConstants.EXTRA_CHANNEL_ID, null));
        intent.putExtra(PushConstants.EXTRA_REQUEST_ID, newId());
        context.sendBroadcast(intent);
    }

    /** A random number of up to 18 digits. */
    private static String newId() {
        return String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000000000000L));
    }
}
