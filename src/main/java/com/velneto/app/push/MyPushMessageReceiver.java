/*
 * Handles callbacks from the Baidu push service. A successful bind uploads the appid, user id and
 * channel id through DeviceBindLogic, and pass-through messages become one system notification.
 * onMessage parses the message into a PushMessageBean and fills the url field. For type "0" the
 * url comes from the message; other types look it up in the stored type-to-URL map, and the
 * message menu is fetched from the server when the type is not mapped yet. showActivity picks the
 * target activity from url, and showNotification posts the notification. The fields mContext, url
 * and bean are written by onMessage and read later by the asynchronous menu callback; the other
 * callbacks only log.
 */
package com.velneto.app.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.velneto.app.R;
import com.velneto.app.activity.WebViewTitleActivity;
import com.velneto.app.activity.ZhdjActivity2;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.logic.DeviceBindLogic;
import com.velneto.app.logic.MobileDeviceParams;
import com.velneto.app.logic.MobileDeviceRequest;
import com.velneto.app.param.RequestParams;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.StringUtil;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

/**
 * Push消息处理receiver。
 * onBind用来处理startWork返回值； onMessage用来接收透传消息；
 * onSetTags、onDelTags、onListTags是tag相关操作的回调；
 * onNotificationClicked在通知被点击时回调； onUnbind是stopWork接口的返回值回调。
 */
public class MyPushMessageReceiver extends PushMessageReceiver {
    /**
     * TAG to Log
     */
    public static final String TAG = MyPushMessageReceiver.class
            .getSimpleName();

    private final String TAG_MsgMenu = "MyPushMessageReceiver_MsgMenu";

    /**
     * Context from the most recent onMessage call, kept so that showActivity and the menu request
     * callback can build the notification after onMessage returns.
     */
    private Context mContext = null;

    /**
     * Target address passed to the notification intent. It is set by onMessage or by the menu
     * callback, and a blank value makes showActivity open ZhdjActivity2 instead of
     * WebViewTitleActivity.
     */
    private String url = null;

    /**
     * A single fixed id, so each new notification from this receiver replaces the previous one
     * rather than stacking.
     */
    private static final int NOTIFICATION_ID = 1000;

    /**
     * Parsed form of the latest pass-through message. The menu callback reads its type again when
     * the server response arrives.
     */
    private PushMessageBean bean = null;


    /**
     * 绑定请求的结果通过onBind返回，绑定成功后把channel id和user id上传到应用server。
     *
     * @param context   BroadcastReceiver的执行Context
     * @param errorCode 绑定接口返回值，0 - 成功
     * @param appid     应用id。errorCode非0时为null
     * @param userId    应用user id。errorCode非0时为null
     * @param channelId 应用channel id。errorCode非0时为null
     * @param requestId 向服务端发起的请求id。在追查问题时有用；
     */
    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        // This summary only goes to updateContent, which does nothing, so it has no effect beyond
        // being built.
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        // Only errorCode 0 carries usable ids; on other codes appid, userId and channelId are null
        // and nothing is uploaded.
        if (errorCode == 0) {
            // 绑定成功
            LogUtils.logE(TAG, "绑定成功");

            // The three ids go into the params object and requestId goes onto the request itself;
            // that is the shape pushBind receives.
            MobileDeviceParams mobileDeviceParams = new MobileDeviceParams();
            mobileDeviceParams.setAppid(appid);
            mobileDeviceParams.setChannel_id(channelId);
            mobileDeviceParams.setUser_id(userId);
            MobileDeviceRequest request = new MobileDeviceRequest();
            request.setRequest_id(requestId);
            request.setResponse_params(mobileDeviceParams);
            DeviceBindLogic.getInstance(context).pushBind(request);
        }

        updateContent(context, responseString);
    }

    /**
     * 接收透传消息的函数。
     *
     * @param context             上下文
     * @param message             推送的消息
     * @param customContentString 自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        mContext = context;
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        LogUtils.logE(TAG, "推送透传消息 message=" + message);
        try {
            // jsonToBean returns null when parsing fails, so the dereference on the next line
            // throws, and the catch below logs the error and drops the message.
            bean = jsonToBean(message);
            String notifyMsgType = bean.getMessagetype();
            // A message with a blank type is dropped without any notification.
            if (StringUtil.isNotBlank(notifyMsgType)) {
                // Type "0" carries its own target address in the message body.
                if ("0".equals(notifyMsgType)) {
                    url = bean.getUrl();
                    showActivity();
                } else {
                    // Any other type is resolved through the locally stored map, keyed by the type
                    // string.
                    url = PreferenceStore
                            .getMsgNotificationMap(mContext).get(notifyMsgType);
                    if (StringUtil.isNotBlank(url)) {
                        showActivity();
                    } else {
                        // The type is not mapped yet, so the notification is deferred until the
                        // menu request returns, and it is only shown if that request succeeds.
                        getMsgMenu();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logE(TAG, "透传消息处理失败：" + e);
        }
    }

    /**
     * With a non-blank url, the web page is opened in WebViewTitleActivity; with a blank one,
     * ZhdjActivity2 is opened. For example, type "0" with no url in the message lands in
     * ZhdjActivity2.
     */
    private void showActivity() {
        if (StringUtil.isNotBlank(url)) {
            showNotification(mContext, bean, WebViewTitleActivity.class);
        } else {
            showNotification(mContext, bean, ZhdjActivity2.class);
        }
    }


    /**
     * showNotification
     */
    public void showNotification(Context context, PushMessageBean bean, Class<? extends Activity> cls) {
        // Posts one notification whose tap opens cls. The target address is read from the url
        // field, not from a parameter, so callers must set url first.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Any earlier notification with the same id is removed before the new one is posted.
        notificationManager.cancel(NOTIFICATION_ID);
        Intent intent = new Intent(context, cls);
        intent.putExtra("URL", url);
        intent.putExtra("TARGET", 4);
        intent.putExtra("OAUTH", true);
        // Passing the bean as an extra requires PushMessageBean to be Serializable or Parcelable,
        // because putExtra only accepts those object types.
        intent.putExtra("PUSH_MESSAGE_BEAN", bean);

        // Request code 100 is fixed, so a later notification for the same activity class reuses
        // the existing PendingIntent. FLAG_UPDATE_CURRENT replaces its extras with this message's
        // url and bean.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long showTime = System.currentTimeMillis();
        Notification notification;
        // On API 16 and above, the builder sets the icons, title, click intent and time; the
        // description is run through Html.fromHtml so markup in it is rendered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher) /* 设置在通知栏显示的小图标 */
                    .setLargeIcon(BitmapFactory.decodeResource(
                            context.getResources(), R.mipmap.ic_launcher)) /* 设置在通知栏显示的大图标 */
                    .setContentTitle(bean.getTitle()) /* 设置通知标题 */
                    .setContentText(Html.fromHtml(bean.getDescription()))
                    /* 通知正文 */
                    .setContentIntent(pendingIntent) /* 设置点击通知后的跳转 */
                    .setWhen(showTime);/* 通知被创建的时间 */
            notification = builder.build(); /* 4.1以上需要使用build代替getNotification() */
        } else {
            // The older constructor takes only the icon, the ticker text and the time, with the
            // title used as the ticker text.
            notification = new Notification(R.mipmap.ic_launcher, bean.getTitle(),
                    showTime);
        }
        // Plain assignment replaces any flags set by the builder with auto-cancel alone, so the
        // notification disappears when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Only the default sound is requested, with no default vibration or lights.
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        notification.number = 1; // 通知数量
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * 接收通知点击的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        // The summary is only logged and then passed to updateContent, which does nothing.
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        LogUtils.logE(TAG, "通知点击 notifyString=" + notifyString);

        if (!TextUtils.isEmpty(customContentString)) {
        }
        updateContent(context, notifyString);
    }

    /**
     * 接收通知到达的函数。
     *
     * @param context             上下文
     * @param title               推送的通知的标题
     * @param description         推送的通知的描述
     * @param customContentString 自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        // Arrival is only logged; nothing is opened or stored here.
        String notifyString = "onNotificationArrived  title=\"" + title
                + "\" description=\"" + description + "\" customContent="
                + customContentString;
        LogUtils.logE(TAG, "通知到达-" + notifyString);

        if (!TextUtils.isEmpty(customContentString)) {
        }
        updateContent(context, notifyString);
    }

    /**
     * setTags() 的回调函数。
     *
     * @param context      上下文
     * @param errorCode    错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
     * @param sucessTags   设置成功的tag
     * @param failTags     设置失败的tag
     * @param requestId    分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        // Tag results are only logged; the success and failure lists are not acted on.
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        LogUtils.logE(TAG, "onSetTags-" + responseString);

        updateContent(context, responseString);
    }

    /**
     * delTags() 的回调函数。
     *
     * @param context      上下文
     * @param errorCode    错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
     * @param sucessTags   成功删除的tag
     * @param failTags     删除失败的tag
     * @param requestId    分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        // Tag deletion results are only logged.
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        LogUtils.logE(TAG, "onDelTags-" + responseString);

        updateContent(context, responseString);
    }

    /**
     * listTags() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码。0表示列举tag成功；非0表示失败。
     * @param tags      当前应用设置的所有tag。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        // The listed tags are only logged.
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        LogUtils.logE(TAG, "onListTags-" + responseString);

        updateContent(context, responseString);
    }

    /**
     * PushManager.stopWork() 的回调函数。
     *
     * @param context   上下文
     * @param errorCode 错误码。0表示从云推送解绑定成功；非0表示失败。
     * @param requestId 分配给对云推送的请求的id
     */
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        // Unbinding success is only logged; nothing uploaded at bind time is revoked here.
        if (errorCode == 0) {
            // 解绑定成功
            LogUtils.logE(TAG, "解绑定成功!");
        }
        updateContent(context, responseString);
    }

    /**
     * Every callback passes its summary string here, but the body is empty, so those calls have no
     * effect.
     */
    private void updateContent(Context context, String content) {
    }

    /**
     * json转换成bean
     */
    private PushMessageBean jsonToBean(String jsonString) {
        try {
            // Maps the JSON fields onto PushMessageBean with fastjson; if parsing or the logging
            // below throws, the method falls through and returns null.
            PushMessageBean bean = JSONObject.parseObject(jsonString, PushMessageBean.class);
            LogUtils.logE(TAG, MessageFormat.format(
                    "Title:{0} \n Desc:{1} \n Type:{2} \n Id:{3} \n Url:{4} \n Url:{5}",
                    bean.getTitle(), bean.getDescription(), bean.getMessagetype(), bean.getObjectid(),
                    bean.getUrl(), bean.getConsumer()));
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null result means the message could not be read, and onMessage then treats it as a
        // failure.
        return null;
    }

    private void getMsgMenu() {
        try {
            // Requests the message menu list with the authorized request parameters; the id
            // argument 0 is passed back to the callback.
            String url = UrlBean.getInstance().getMsgMenuList_GET();
            HashMap<String, String> params = RequestParams.getInstance()
                    .getAuthorizedParams();
            HttpClient.getInstance().getWithParams(url, 0,
                    params, new SilentCallback<String>() {
                        @Override
                        public void onError(String message, int code) {
                            super.onError(message, code);
                        }

                        // A network failure is ignored, so the pending message never produces a
                        // notification.
                        @Override
                        public void onFailure(Call call, Exception e, int id) {

                        }

                        @Override
                        public void onResponse(String response, int id) {
                            // A blank response is ignored as well, with the same result.
                            if (StringUtil.isNotBlank(response)) {
                                // The response is saved under the "MsgMenu" key before the map is
                                // read again below.
                                PreferenceStore.saveString(mContext,
                                        "MsgMenu", response);
                                // The outer class is named explicitly because the local variable
                                // url (the request address) shadows the field. The type is read
                                // from the bean field as it stands when the response arrives.
                                MyPushMessageReceiver.this.url = PreferenceStore
                                        .getMsgNotificationMap(mContext).get(bean.getMessagetype());
                                // If the type is still unmapped, url is blank and showActivity
                                // falls back to ZhdjActivity2.
                                showActivity();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
