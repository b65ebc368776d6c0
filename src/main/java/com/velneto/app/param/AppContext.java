/*
 * Application class run at process start. It stores itself in a static field, starts the sharing
 * SDK, registers the network receiver, installs a shared HTTP client and sets up the image loader.
 * It also keeps a static list of activities that the base activity adds in onCreate and removes in
 * onDestroy, so finishAllActivities can close every open screen.
 */
package com.velneto.app.param;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cn.sharesdk.framework.ShareSDK;

import com.velneto.app.logic.BusLogic;
import com.velneto.app.util.ImageloaderUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.log.LoggerInterceptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class AppContext extends Application {
    private static AppContext instance;

    private static List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 初始化ShareSDK
        ShareSDK.initSDK(this);
        // 初始化广播
        BusLogic.registerNetworkReceiver();
        // 初始化OkHttp
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggerInterceptor("TAG"))
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .build();
        // Requests made through OkHttpUtils use this client, which logs traffic and allows 30000
        // ms, that is 30 s, for both connect and read.
        OkHttpUtils.initClient(client);
        // 初始化ImageLoader
        ImageloaderUtil.initImageLoader(getContext());
    }

    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    /**
     * Entries are removed when the activity is destroyed, or all at once by finishAllActivities.
     */
    public static void addActivity(Activity activity){
        activities.add(activity);
    }

    public static void removeActivity(Activity activity){
        activities.remove(activity);
    }

    /**
     * finish() only schedules destruction, so the list is cleared here directly; the later
     * removeActivity calls from onDestroy then find nothing to remove.
     */
    public static void finishAllActivities(){
        if(activities != null) {
            for (Activity val : activities) {
                val.finish();
            }
            activities.clear();
        }
    }
}
