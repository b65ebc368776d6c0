/*
 * Settings screen that shows the app version and cache size and handles taps for feedback, cache
 * clearing, update checks and logout. initData inflates the layout, finds the views and asks for
 * storage and camera permissions under request code 1. The only grant callback for that code sets
 * the shared permissionGranted flag. That flag gates reading and clearing the cache and creating
 * the update dialog. The version tap runs a GET request whose callback feeds showUpdateDialog, and
 * the logout tap opens LoginActivity and closes the tracked activities.
 */
package com.velneto.app.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.ProgressDialogCallback;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.logic.DeviceBindLogic;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.AppContext;
import com.velneto.app.param.AppSession;
import com.velneto.app.param.RequestParams;
import com.velneto.app.update.VersionUpdater;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.DataCleanManager;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.StringUtil;
import com.velneto.app.util.ToastUtil;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.HashMap;

import okhttp3.Call;

/**
 * @description 系统设置
 */
public class SystemSetActivity extends BaseMvpActivity implements View.OnClickListener {
    private static final String logTag = SystemSetActivity.class.getName();
    /**
     * Set to true only by a grant callback for request code 1. No code in this class sets it back
     * to false, so a denial keeps the earlier value.
     */
    private boolean permissionGranted = false;  // 存储相关权限是否回调成功

    private TextView feedbackText;  //意见反馈
    private TextView versionText;   //当前版本
    private TextView cacheSizeText; //缓存
    private TextView exitText;  //退出
    private LinearLayout clearLayout;   //清除缓存布局
    private VersionUpdater updateDialog;    //更新


    /**
     * 创建MVP核心对象
     */
    @Override
    public BasePresenter createPresenter() {
        // goBack builds a new DefaultPresenter on each call, so this screen uses the default
        // presenter.
        return goBack();
    }

    /**
     * 加载UI布局
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.frag_systemset);
        getBackView().setVisibility(View.VISIBLE);

        feedbackText = findViewById(R.id.tv_frag_set_feedback);
        versionText = findViewById(R.id.tv_frag_set_version);
        exitText = findViewById(R.id.tv_frag_set_exit);
        cacheSizeText = findViewById(R.id.tv_clearcache);
        clearLayout = findViewById(R.id.clear);
        // 申请相关权限
        requestStoragePermissions();
    }

    /**
     * 申请相关权限
     */
    private void requestStoragePermissions() {
        // Request code 1 is the value onPermissionGranted checks. All three permissions go out in
        // one request, so one grant result sets the flag.
        checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    /**
     * 请求权限回调
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // Grants for other request codes reach only the superclass and leave the flag alone.
        if (requestCode == 1) {
            permissionGranted = true;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
        // Shows the toast for a denial of any request code.
        ToastUtil.showCenter(SystemSetActivity.this,R.string.request_permission);
    }

    /**
     * 初始化数据
     */
    @Override
    protected void initViews() {
        showVersion();
        refreshCacheSize();
    }

    /**
     * 刷新缓存
     */
    private void refreshCacheSize() {
        // Without the grant it asks for permissions again instead of reading the size. The text
        // then keeps its layout value until this method runs again.
        if (permissionGranted) {
            try {
                // If the size calculation throws, the trace is printed and the previous text
                // stays.
                String size = DataCleanManager.getTotalCacheSize(this);
                cacheSizeText.setText(size);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestStoragePermissions();
        }

    }

    /**
     * 显示版本信息
     */
    private void showVersion() {
        String currentVersion = AppSession.getInstance().getVersionName(this);
        // Defaults to "1.0" when nothing is stored. In that case the badge shows only if the
        // current version compares below 1.0.
        String latestUpdated = PreferenceStore.getString(SystemSetActivity.this, "UpdateVersion", "1.0");

        versionText.setText("当前版本：" + currentVersion);
        // A quarter of the declared height, used as the badge's vertical margin. For example, 160
        // px gives 40. For match_parent (-1) or wrap_content (-2), integer division gives 0.
        final int titleheigt = versionText.getLayoutParams().height / 4;

        // Compared part by part as numbers. Current "1.9" against stored "1.10" is negative, so
        // the badge is shown.
        if (StringUtil.compareVersion(currentVersion, latestUpdated) < 0) {
            // Created only when the current version is older. A later successful check does not
            // remove a badge that is already shown.
            BadgeView badgeView = new BadgeView(this, versionText);
            badgeView.setBackgroundResource(R.mipmap.num_bg);
            badgeView.setText("new");
            badgeView.setGravity(Gravity.RIGHT);
            badgeView.setBadgeMargin(20, titleheigt);
            badgeView.show();
        }
    }

    /**
     * 绑定事件
     */
    @Override
    protected void bindEvents() {
        feedbackText.setOnClickListener(this);
        versionText.setOnClickListener(this);
        exitText.setOnClickListener(this);
        clearLayout.setOnClickListener(this);
    }

    /**
     * 创建默认Presenter
     */
    public DefaultPresenter goBack() {
        return new DefaultPresenter();
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    public void onClick(View v) {
        // Taps from views not listed below fall through with no effect.
        switch (v.getId()) {
            // 意见反馈
            case R.id.tv_frag_set_feedback:
                AppUtil.startActivity(this, FeedbackActivity.class);

                break;
            // 清除缓存
            case R.id.clear:
                // Without the permission flag, a tap does nothing: no request and no toast.
                if (permissionGranted) {
                    DataCleanManager.clearAllCache(this);
                    // 延迟后刷新缓存大小
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshCacheSize();
                        }
                    }, 2000);
                }
                break;
            // 版本检查升级
            case R.id.tv_frag_set_version:

                checkVersionUpdate();
                break;
            // 退出登录
            case R.id.tv_frag_set_exit:
                // 解绑推送
                try {
                    // If unbinding throws, the error is logged and logout still goes ahead.
                    DeviceBindLogic.getInstance(SystemSetActivity.this).pushUnbind();
                } catch (Exception e) {
                    LogUtils.logE(logTag, "推送解绑发生异常" + e.getMessage());
                    e.printStackTrace();
                }

                Intent intent = new Intent(SystemSetActivity.this, LoginActivity.class);
                intent.setClass(this, LoginActivity.class);
                intent.putExtra("ACTION_USER_EXIT", true);
                intent.putExtra("KEY_LOGIN_OUT", true);
                // The flag is written to preferences and also sent as an intent extra, so it
                // outlasts the intent.
                PreferenceStore.saveBoolean(SystemSetActivity.this, "KEY_LOGIN_OUT", true);    //设置退出操作的标志
                AppUtil.startActivity(this, intent);
                // LoginActivity is started first so a screen is still left after every tracked
                // activity, this one included, is finished.
                AppContext.finishAllActivities();
                finish();

                break;
        }
    }

    /**
     * 版本检查更新
     */
    private void checkVersionUpdate() {

        String url = UrlBean.getInstance().checkVersionUpdate_GET();

        // Current version name is added to the shared common parameters before the GET request.
        HashMap<String, String> params = RequestParams.getInstance().getCommonParams();
        params.put("version", AppSession.getInstance().getVersionName(this));

        // Request id 0 is passed back unchanged to each callback.
        HttpClient.getInstance().getWithParams(url, 0, params, new ProgressDialogCallback(this) {
            @Override
            public void onResponse(Object response, int id) {
                handleVersionResponse((String) response, id);
            }

            @Override
            public void onFailure(Call call, Exception e, int id) {
                super.onFailure(call, e, id);
                LogUtils.logE(logTag, e.getMessage());
                // Only failures whose message contains "500" show the toast. Other failures are
                // just logged after the base callback handles them.
                if (e.getMessage() != null && e.getMessage().contains("500")) {
                    showNoUpdateToast();
                }

            }

            public void handleVersionResponse(String response, int id) {
                // Hands the response to the base callback first, then logs it and passes it to
                // showUpdateDialog.
                super.onResponse(response, id);
                LogUtils.logE(logTag, "版本信息"+response);
                showUpdateDialog(response);
            }
        });
    }

    private void showNoUpdateToast() {
        ToastUtil.showCenter(SystemSetActivity.this, R.string.new_version);
    }

    private void showUpdateDialog(String versionInfo) {
        // A null response shows the toast. A non-null response without permission asks for
        // permission, and this response is not retried after a grant.
        if (versionInfo != null) {
            if (permissionGranted) {
                // Reference kept in a field so onDestroy can release it.
                updateDialog = new VersionUpdater(SystemSetActivity.this,(versionInfo));
            } else {
                // 申请相关权限
                requestStoragePermissions();
            }
        } else {
            showNoUpdateToast();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the reference when the activity is destroyed.
        if (updateDialog != null) {
            updateDialog = null;
        }
    }

}
