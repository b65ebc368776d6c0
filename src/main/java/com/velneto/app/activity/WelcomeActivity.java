/*
 * Shows a welcome image that fades in over three seconds and, when a network is connected, asks
 * for storage, camera, phone and contacts permissions under request code 1. Once they are granted,
 * it sends the installed version name to the version-check URL and passes a non-null JSON reply to
 * UpdateManager, with this activity as its callback. A failed request, an error, a null reply or a
 * successful update result opens the login screen after two seconds. The shared handler holds that
 * pending navigation until onDestroy clears it.
 */
package com.velneto.app.activity;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.velneto.app.R;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.AppSession;
import com.velneto.app.param.RequestParams;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.update.UpdateManager;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.NetworkUtil;
import com.velneto.app.util.ToastUtil;

import java.util.HashMap;

import okhttp3.Call;

/**
 * 欢迎页
 */
public class WelcomeActivity extends BaseMvpActivity implements Animation.AnimationListener, UpdateManager.UpdateCallback {

    private static final String TAG = WelcomeActivity.class.getName();
    private UpdateManager updateChecker;

    @Override
    public BasePresenter createPresenter() {
         return goBack();
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. Keeping it in a field lets onDestroy cancel a pending login jump.
     */
    private final Handler handler = new Handler();

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.welcome);
        ImageView welcomeView = findViewById(R.id.welcome_iv);
        // Alpha goes from 0 (fully transparent) to 1.0 (opaque) across the 3000 ms duration.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
        alphaAnimation.setDuration(3000);
        welcomeView.setAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(this);
        welcomeView.startAnimation(alphaAnimation);
    }
    private void requestPermissions(){
        // Request code 1 must match the check in onPermissionGranted, or the version check never
        // starts and the screen stays open.
        checkAndRequestPermissions(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS
        },1);
    }
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // Only code 1 continues startup; other codes get just the base class handling.
        if(requestCode==1){
            checkVersion();
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
        // Denial only shows a toast and neither finishes nor navigates, so the user stays on this
        // screen.
        ToastUtil.show(this,"申请获取权限失败,请前往设置或退出重试!");
    }

    @Override
    protected void initViews() {
        // Without a connection the activity closes before any permission request or version check.
        if (!NetworkUtil.isNetworkConnected(this)) {
            ToastUtil.showCenter(this, R.string.network_not_to_used);
            finish();
        } else {
            requestPermissions();
        }
    }

    /**
     * 检查版本
     */
    private void checkVersion() {
        String detailUrl = UrlBean.getInstance().checkVersionUpdate_GET();
        HashMap<String, String> param = RequestParams.getInstance().getCommonParams();
        String versionName = AppSession.getInstance().getVersionName(this);
        // The name is stored before the request is sent, so it is saved even when the request
        // later fails.
        PreferenceStore.saveString(this, "UpdateVersion",versionName);
        param.put("version", versionName);
        HttpClient.getInstance().getWithParams(detailUrl, 0, param, new SilentCallback() {
            @Override
            public void onResponse(Object response, int id) {
                // The response arrives as Object and is cast to String here.
                onVersionInfo((String) response, id);
            }

            @Override
            public void onFailure(Call call, Exception exception, int i) {
                LogUtils.logE(TAG, exception.getMessage());
                navigateToLogin();
            }

            @Override
            public void onError(String msg, int id) {
                super.onError(msg, id);
                navigateToLogin();
            }

            public void onVersionInfo(String jsonStr, int id) {
                LogUtils.logE(TAG, "版本信息" + jsonStr);
                startUpdate(jsonStr);
            }
        });

    }

    private void startUpdate(String jsonStr) {
        // A non-null reply is handed to UpdateManager, which reports back through onFinished; a
        // null reply goes straight to login.
        if (jsonStr != null) {
            updateChecker = new UpdateManager(this, jsonStr, this);
        } else {
            navigateToLogin();
        }
    }

    private void navigateToLogin() {
        // After 2000 ms, login is started and this activity is finished, so Back does not return
        // to the welcome screen.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtil.startActivity(WelcomeActivity.this, LoginActivity.class);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }, 2000);
    }
    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onFinished(boolean success) {
        // A successful update result leads to login; any other result just closes this activity.
        if (success) {
            navigateToLogin();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Login is not opened for a screen that is gone.
        handler.removeCallbacksAndMessages(null);
        // Only the reference is dropped here; no method is called on the manager.
        if (updateChecker != null) {
            updateChecker = null;
        }
    }

    @Override
    protected void bindEvents() {

    }


    public DefaultPresenter goBack() {
        return new DefaultPresenter();
    }
}
