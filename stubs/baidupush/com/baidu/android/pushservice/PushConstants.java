/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice); no push service can be had
 * here. The broadcast actions and extras by which PushManager and a push reach the app's
 * PushMessageReceiver. A push "arrives" as context.sendBroadcast of an Intent(ACTION_MESSAGE)
 * with setPackage(the app's package) and the string extra EXTRA_PUSH_MESSAGE; the receiver hands
 * it to onMessage.
 */
package com.baidu.android.pushservice;

public class PushConstants {
    /** Result of a service call; EXTRA_METHOD names which one. */
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    /** A pass-through message. */
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";

    public static final String EXTRA_METHOD = "method";
    public static final String METHOD_BIND = "method_bind";

    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_REQUEST_ID = "request_id";

    public static final String EXTRA_PUSH_MESSAGE = "message";
}
