/*
 * Static helpers that read device, screen and network details into a login-log DTO, read the app's
 * version name, and start activities to install an APK, open another app or show a share dialog.
 * They also register and unregister a connectivity receiver. The only state they share is the
 * static receiver field: registerNetworkReceiver sets it and unregisterNetworkReceiver clears it.
 * Helpers that take no Context start activities through AppContext.getContext().
 */
package com.velneto.app.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.velneto.app.R;
import com.velneto.app.bean.MobileLoginLogDto;
import com.velneto.app.param.AppContext;
import com.velneto.app.util.SDUtils;

/**
 * 业务处理工具
 */
public class BusLogic {
    /**
     * Counter shared with resetBackClikcNum, whose run() sets it back to 0.
     */
    private static int backClick_num = 0;
    // 重置返回键点击次数
    private static Runnable resetBackClikcNum = new Runnable() {

        @Override
        public void run() {
            backClick_num = 0;
        }
    };

	/**
	 * 获取用户设备信息
	 */
    public static MobileLoginLogDto getMobileDto(Context context){

		// Builds the DTO from three platform sources: TelephonyManager for the device id, Build
		// for model and OS release, and DisplayMetrics for pixel size and density.
		MobileLoginLogDto deviceDto = new MobileLoginLogDto();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String guid = tm.getDeviceId();		// 获取设备唯一标识

		String mobileName = android.os.Build.MODEL;	// 获取手机型号
		String osVersion = android.os.Build.VERSION.RELEASE;		// 获取系统版本号

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;		// 获取屏幕宽度
		int screenHeight = dm.heightPixels;	// 获取屏幕高度
		int screenDpi = dm.densityDpi;

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = manager.getActiveNetworkInfo();
		// Preset so that the label stays "未知" when there is no active network, when the type is
		// neither mobile nor Wi-Fi, or when a mobile subtype is not listed below (HSPA and IDEN
		// end up here too).
		deviceDto.setConnectionType("未知");
		if (activeInfo != null) {
			switch (activeInfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					// Mobile networks are labelled by radio subtype, e.g. NETWORK_TYPE_LTE gives
					// "4G" and NETWORK_TYPE_UMTS gives "联通3G".
					switch (activeInfo.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_LTE:
							deviceDto.setConnectionType("4G");
							break;
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
							deviceDto.setConnectionType("移动/联通2G");
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
							deviceDto.setConnectionType("电信3G");
							break;
						case TelephonyManager.NETWORK_TYPE_CDMA:
							deviceDto.setConnectionType("电信2G");
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
							deviceDto.setConnectionType("联通3G");
							break;
						case TelephonyManager.NETWORK_TYPE_HSPA:// 未知
						case TelephonyManager.NETWORK_TYPE_IDEN:
							break;
					}
					break;
				case ConnectivityManager.TYPE_WIFI:
					deviceDto.setConnectionType("WIFI");
					break;
			}
		}

		deviceDto.setMobileName(mobileName);
		deviceDto.setSource("APP");
		deviceDto.setOsName("Android");
		// The model string fills both the mobile name and the em name.
		deviceDto.setEmName(mobileName);
		deviceDto.setGuid(guid);
		deviceDto.setOsVersion(osVersion);
		// Resolution is width, "X", height in pixels, e.g. 1080 by 1920 gives "1080X1920".
		deviceDto.setRp(screenWidth + "X" + screenHeight);
		deviceDto.setDpi(screenDpi + "");

		return deviceDto;
	}

	/**
	 * 获取本程序的版本号码
	 */
	public static String getVersionName(Context context) {
		// Stays "" if the package manager cannot find this app's own package.
		String versionName = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * 安装程序
	 */
	public static void instalApk(final String apkNamePath) {
		// A null or empty path returns without starting anything.
		if (TextUtils.isEmpty(apkNamePath))
			return;
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri uri = Uri.parse("file://" + apkNamePath);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// Needed because the activity is started from a context that may not be an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		AppContext.getContext().startActivity(intent);
	}

	/**
	 * Kept so that unregisterNetworkReceiver can pass the same instance that was registered.
	 */
	private static NetStateLogic netStateLogic;// 网络状态

	/**
	 * 注册网络监听
	 */
	public static void registerNetworkReceiver(){
		// 输入网络状态监听器
		netStateLogic = new NetStateLogic();
		// The receiver hears only connectivity-change broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		AppContext.getContext().registerReceiver(netStateLogic, filter);
	}

	/**
	 * 注销网络监听
	 */
	public static void unregisterNetworkReceiver(){
		// Makes unregistering a no-op when nothing is registered. Clearing the field stops a
		// second call from unregistering twice.
		if (netStateLogic != null) {
			AppContext.getContext().unregisterReceiver(netStateLogic);
			netStateLogic = null;
		}
	}

	/**
	 * 跳转应用
	 */
	public static void openNative(Context context, String packageName, String nativeLocation, String code) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		// A location without "eap" is an activity class inside packageName, and code travels as an
		// Intent extra. Otherwise the location is a URI, and code is added as a query parameter
		// after its double quotes are stripped and it is trimmed.
		if(nativeLocation.indexOf("eap")<0) {
			ComponentName componentName = new ComponentName(packageName, nativeLocation);
			intent.setComponent(componentName);
			intent.putExtra("code", code);
			context.startActivity(intent);
		} else {
			Uri uri;
			if(nativeLocation.contains("?")){
				uri = Uri.parse(nativeLocation+"&code="+code.replace("\"","").trim());
			}else {
				uri = Uri.parse(nativeLocation+"?code="+code.replace("\"","").trim());
			}

			intent.setData(uri);
			context.startActivity(intent);
		}
	}

	/**
	 * 判断应用是否存在
	 * @param Packagename 包名
	 */
	public static boolean isAppExist(String Packagename) {
		// False for an empty name. True only when the package manager returns application info for
		// it.
		boolean temp=false;
		if(!TextUtils.isEmpty(Packagename)){
			try {
				AppContext.getContext().getPackageManager().getApplicationInfo(Packagename, 0);
				temp=true;
			} catch (PackageManager.NameNotFoundException e) {
				temp=false;
			}
		}
		return temp;
	}

	/**
	 * 分享
	 * @param context 上下文
	 * @param msg 分享信息
	 */
	public static void toShare(Context context,String msg){
		String url = msg.substring(msg.indexOf("http"));
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(context.getString(R.string.app_name));// 分享标题
		oks.setTitleUrl(url);
		oks.setText(msg);
		// The image is copied to external storage before setImagePath so that the share dialog can
		// read the file.
		SDUtils.copyFile(context, "code.png", Environment.getExternalStorageDirectory() + "/sm/code.png");
		oks.setImagePath(Environment.getExternalStorageDirectory() + "/sm/code.png");
		// The same link serves as the title link, the content URL and the site URL.
		oks.setUrl(url);
		oks.setSite(context.getString(R.string.app_name));// site是分享此内容的网站名称
		oks.setSiteUrl(url);
		oks.show(context);
	}

}
