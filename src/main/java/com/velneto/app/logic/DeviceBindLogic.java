/*
 * Binds this device to a push server and unbinds it. startPushManager starts the push service with
 * the api_key read from manifest meta-data, and startPushManager_C uses a key the caller passes.
 * After the push service responds, pushBind stores the MobileDeviceRequest and posts a JSON
 * PushBindDto to the register URL, signed with an MD5 client signature and a timestamp. pushUnbind
 * builds the same body from the stored request, so it sends nothing until pushBind has stored one
 * with response params. Only one instance exists, and it keeps the Context from the first
 * getInstance call.
 */
package com.velneto.app.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.baidu.android.pushservice.PushManager;
import com.velneto.app.bean.MobileDeviceBind;
import com.velneto.app.bean.PushBindDto;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.param.AppSession;
import com.velneto.app.util.DateTimeUtil;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.SecurityUtil;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import okhttp3.Call;

public class DeviceBindLogic {

	private final String TAG = DeviceBindLogic.class.getSimpleName();

	private static DeviceBindLogic instance;

	private Context context;

	private DeviceBindLogic() {
	}

	/**
	 * Created lazily. Once the instance exists, the context argument of later calls is ignored.
	 */
	public static DeviceBindLogic getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceBindLogic();
			instance.context = context;
		}
		return instance;
	}

	/**
	 * 绑定百度消息推送
	 */
	public static void startPushManager(Context context) {
		//百度推送服务 api_key 配置
		PushManager.startWork(context, 0, getMetaValue(context, "api_key"));
	}
	/**
	 * C端绑定百度消息推送
	 */
	public static void startPushManager_C(Context context, String apiKey) {
		//百度推送服务 api_key 配置
		PushManager.startWork(context, 0, apiKey);
	}



	/**
	 * 推送服务
	 */
	private PushBindDto mPushBindDto = new PushBindDto();
	private MobileDeviceBind mobileDeviceBind = new MobileDeviceBind();

	/**
	 * Written by pushBind and read by pushUnbind to rebuild the same push key.
	 */
	private MobileDeviceRequest mDeviceRequest;

	/**
	 * 保存百度推送返回的参数
	 */
	private void setMobileDeviceRequest(MobileDeviceRequest mDeviceRequest) {
		this.mDeviceRequest = mDeviceRequest;
	}


	/**
	 * 登录百度推送后
	 * 把百度推送的 user_id、channel_id 作为推送服务端的 pushKey
	 * 3 绑定推送
	 */
	public void pushBind(MobileDeviceRequest mDeviceRequest) {
		User user = AppSession.getInstance().getUser(context);
		// Stored even when response params are null, in which case no request is sent.
		setMobileDeviceRequest(mDeviceRequest);
		if (mDeviceRequest.getResponse_params() != null) {
			// The push key is user_id, "_", channel_id, e.g. user "12" and channel "34" give
			// "12_34".
			mPushBindDto.setPushKey(mDeviceRequest.getResponse_params()
					.getUser_id()
					+ "_"
					+ mDeviceRequest.getResponse_params().getChannel_id());
			mPushBindDto.setUid(String.valueOf(user.getId()));
			// Fixed values, identical in pushUnbind.
			mPushBindDto.setTerminal("2");
			mPushBindDto.setBusinessdomain("1");

			Gson gson = new Gson();
			String str = gson.toJson(mPushBindDto);
			String accessToken=AppSession.getInstance().getAccessToken().getAccess_token();
			try {
				String timestamp=DateTimeUtil.getCurrentTime();
				// The signature is the MD5 of client_id, client_key and timestamp, concatenated
				// with no separators. The same timestamp goes URL-encoded into the URL.
				String clientSign = SecurityUtil.getMD5(MessageFormat.format("client_id={0}client_key={1}timestamp={2}", "YOUR_CLIENT_ID", "YOUR_CLIENT_KEY", timestamp).getBytes());
				String url=UrlBean.getInstance().PushService_RegisterDevice_POST(accessToken,clientSign, URLEncoder.encode(timestamp,"UTF-8"));
				// The post is asynchronous. The callbacks only log, so a failed bind leaves
				// nothing to retry here.
				HttpClient.getInstance().postJson(url, 0, str, new SilentCallback<String>() {
					@Override
					public void onFailure(Call call, Exception e, int id) {
						LogUtils.logE(TAG, "推送绑定" + e.getMessage());
					}

					@Override
					public void onError(String data, int id) {
						// Leaves error handling to SilentCallback's default.
						super.onError(data, id);
					}

					@Override
					public void onResponse(String response, int id) {
						LogUtils.logE(TAG, "推送绑定成功--" + response);
					}
				});
			} catch (UnsupportedEncodingException e1) {
				// Needed only because URLEncoder.encode declares this checked exception, and Java
				// guarantees UTF-8 support.
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 解绑
	 */
	public void pushUnbind() {
		User user = AppSession.getInstance().getUser(context);
		if (mDeviceRequest != null
				&& mDeviceRequest.getResponse_params() != null) {
			// mPushBindDto is shared with pushBind, so each call overwrites its fields before
			// serializing.
			mPushBindDto.setPushKey(mDeviceRequest.getResponse_params()
					.getUser_id()
					+ "_"
					+ mDeviceRequest.getResponse_params().getChannel_id());
			mPushBindDto.setUid(String.valueOf(user.getId()));
			mPushBindDto.setTerminal("2");
			mPushBindDto.setBusinessdomain("1");

			Gson gson = new Gson();
			String str = gson.toJson(mPushBindDto);

			String accessToken=AppSession.getInstance().getAccessToken().getAccess_token();
			try {
				String timestamp=DateTimeUtil.getCurrentTime();
				String clientSign = SecurityUtil.getMD5(MessageFormat.format("client_id={0}client_key={1}timestamp={2}", "YOUR_CLIENT_ID", "YOUR_CLIENT_KEY", timestamp).getBytes());
				// Same signing scheme as pushBind, sent to the unregister endpoint.
				String url= UrlBean.getInstance().PushService_unRegisterDevice_POST(accessToken,clientSign, URLEncoder.encode(timestamp,"UTF-8"));
				HttpClient.getInstance().postJson(url, 0, str, new SilentCallback<String>() {

					@Override
					public void onFailure(Call call, Exception e, int id) {
						LogUtils.logE(TAG, "推送解绑"+e.getMessage());
					}

					@Override
					public void onError(String data, int id) {
						super.onError(data, id);
					}

					@Override
					public void onResponse(String response, int id) {
						LogUtils.logE(TAG, "推送解绑成功--" + response);
					}
				});
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 获取APP对应的KEY
	 */
	public static String getMetaValue(Context ctx, String metaKey) {
		String apiKey = null;
		// Returns null for a null context or key, and also when the package, its meta-data or the
		// key is absent.
		if (ctx == null || metaKey == null) {
			return apiKey;
		}
		try {
			// GET_META_DATA is required, or metaData comes back null.
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = null;
			if (ai != null) {
				bundle = ai.metaData;
			}
			if (null != bundle) {
				// Bundle.getString yields null if the stored value is not a String, such as a
				// numeric meta-data value.
				apiKey = bundle.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return apiKey;
	}
}
