/*
 * A broadcast receiver that keeps one static connected flag. The constructor seeds the flag from
 * NetworkUtil, and each connectivity broadcast recomputes it from Wi-Fi and mobile state.
 * isNetworkConnected returns the cached flag without querying the system.
 */
package com.velneto.app.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velneto.app.param.AppContext;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.NetworkUtil;

/**
 * 监听网络状态
 */
public class NetStateLogic extends BroadcastReceiver {

    private static final String TAG = NetStateLogic.class.getSimpleName();

    /**
     * Static, so every instance shares it and the latest write wins.
     */
    private static boolean curConnectStatus = false;//当前的连接状态

    public NetStateLogic() {
        curConnectStatus = NetworkUtil.isNetworkConnected(AppContext.getContext());
    }

    /**
     * 判断是否有网
     */
    public static boolean isNetworkConnected() {
        return curConnectStatus;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connectStatus = false;
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Connected if either Wi-Fi or mobile reports CONNECTED.
            NetworkInfo.State wifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (NetworkInfo.State.CONNECTED == wifi){
                connectStatus = true;
            }

            NetworkInfo.State mobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (NetworkInfo.State.CONNECTED == mobile){
                connectStatus = true;
            }

            LogUtils.logE(TAG,"网络状态:"+connectStatus);
        } catch (Exception e) {
            // getNetworkInfo returns null for a type the device lacks, and the exception from that
            // lands here.
            LogUtils.logE(TAG, "获取网络状态发生异常。" + e.getMessage());
        }
        // Assigned outside the try, so any exception leaves the flag false.
        curConnectStatus = connectStatus;
    }

}
