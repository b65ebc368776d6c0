/*
 * Process-wide session object, created on the first getInstance call, that keeps the access token,
 * the current user and the app version name in memory. The user and the version name are filled
 * from PreferenceStore and BusLogic the first time they are asked for.
 */
package com.velneto.app.param;

import android.content.Context;
import android.text.TextUtils;

import com.velneto.app.bean.AccessTokenDto;
import com.velneto.app.bean.User;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.logic.BusLogic;

public class AppSession {
    private String versionName;
    //token
    private AccessTokenDto accessToken;
    //user
    private User user;


    private boolean needRefresh = false;

    private static AppSession instance;

    private AppSession() {
    }

    public static AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public AccessTokenDto getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(AccessTokenDto accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * 设置user，注意该方法并未存储user到SharedPreferences
     */
    public void setUser(User user) {
        this.needRefresh = false;
        this.user = user;
    }

    /**
     * A user found in PreferenceStore is cached; when none is stored, the read repeats on each
     * call.
     */
    public User getUser(Context context) {
        if (user == null) {
            user = PreferenceStore.getCurUser(context);
        }
        return user;
    }

    /**
     * 版本名称
     */
    public String getVersionName(Context context) {
        // Null and empty both count as not yet loaded.
        if (TextUtils.isEmpty(versionName)) {
            versionName = BusLogic.getVersionName(context);
        }
        return versionName;
    }
}
