/*
 * Stand-in for the Baidu push SDK (com.baidu.android.pushservice); no push service can be had
 * here. The broadcast actions and extras by which PushManager and a push reach the app's
 * PushMessageReceiver. A push "arrives" as context.sendBroadcast of an Intent(ACTION_MESSAGE)
 * with setPackage(the app's package) and the string extras EXTRA_PUSH_MESSAGE and, optionally,
 * EXTRA_CUSTOM_CONTENT; the receiver hands them to onMessage.
 */
package com.baidu.android.pushservice;

public class PushConstants {
    /** Result of a service call; EXTRA_METHOD names which one. */
    public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
    /** A pass-through message. */
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
    /** A notification was clicked. */
    public static final String ACTION_NOTIFICATION_CLICK =
            "com.baidu.android.pushservice.action.notification.CLICK";

    public static final String EXTRA_METHOD = "method";
    public static final String METHOD_BIND = "method_bind";
    public static final String METHOD_UNBIND = "method_unbind";
    public static final String METHOD_SET_TAGS = "method_set_tags";
    public static final String METHOD_DEL_TAGS = "method_del_tags";
    public static final String METHOD_LIST_TAGS = "method_listtags";
    /** A notification was shown; sent with ACTION_RECEIVE and the notification's extras. */
    public static final String METHOD_NOTIFICATION_ARRIVED = "method_notification_arrived";

    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_SUCCESS_TAGS = "success_tags";
    public static final String EXTRA_FAIL_TAGS = "fail_tags";
    public static final String EXTRA_TAGS = "tags";

    public static final String EXTRA_PUSH_MESSAGE = "message";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_NOTIFICATION_TITLE = "title";
    public static final String EXTRA_NOTIFICATION_DESCRIPTION = "description";
}
