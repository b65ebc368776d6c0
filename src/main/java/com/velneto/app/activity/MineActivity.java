/*
 * Hosts a Cordova web view that shows the user's personal page and exposes this activity to the
 * page's JavaScript under the name "exam". initData inflates the layout, shows an empty back view
 * and asks for storage, camera and contacts permissions. initViews then configures the web view,
 * registers the bridge, and asks AppsOauthUtils for an authorization code that is appended to the
 * page address before loading. The page can call logOut, which confirms on the UI thread, then
 * unbinds push, raises the logout flag and returns to LoginActivity. The activity also acts as the
 * CordovaInterface, handing plugins itself and a cached thread pool.
 */
package com.velneto.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.logic.DeviceBindLogic;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.AppContext;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.AppsOauthUtils;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.prefs.PreferenceStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class MineActivity extends BaseMvpActivity implements View.OnClickListener, CordovaInterface {

    private final static String logTag = MineActivity.class.getName();


    private CordovaWebView webView;

    private TextView backView;

    private String pageUrl;

    @Override
    public BasePresenter createPresenter() {
        return goBack();
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine);
        webView = (CordovaWebView) findViewById(R.id.webview);
        backView = getBackView();
        backView.setVisibility(View.VISIBLE);
        backView.setText("");
        requestPermissions();
    }

    @Override
    protected void initViews() {
        configureWebView();
        // The bridge is registered before any page loads, so the first page can already call
        // logOut through the "exam" object.
        webView.addJavascriptInterface(MineActivity.this, "exam");
        pageUrl = UrlBean.getInstance().minePersion();
        AppsOauthUtils.getOauthCode(this, pageUrl, null, new AppsOauthUtils.OnOauthCodeListener() {
            @Override
            public void onOauthCallBack(String token) {
                // A null token turns pageUrl into null, and loadPage then falls back to the
                // bundled error page. Otherwise the token is concatenated straight onto the base
                // address with no separator, so the base must already end where the code belongs.
                pageUrl = token == null ? null : pageUrl + token;
                loadPage();
            }
        });
    }

    @Override
    protected void bindEvents() {

    }

    private void configureWebView() {
        // Cordova's configuration is initialised from this activity before any settings are
        // changed.
        Config.init(this);
        WebSettings ws = webView.getSettings();
        //允许调用 window.open 打开新窗口
        ws.setJavaScriptCanOpenWindowsAutomatically(Boolean.TRUE);
        //启用支持 javascript
        ws.setJavaScriptEnabled(true);
        ws.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        //启用支持 File scheme
        ws.setAllowFileAccess(true);
        // Cached resources are used even when stale, and the network is used only when nothing is
        // cached, so page updates can stay hidden until the cache is cleared.
        ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        ws.setAppCacheEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setDomStorageEnabled(true);
        //自适应屏幕
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //5.0起https页面不加载http资源
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Wide viewport together with overview mode lets a page that declares a viewport width lay
        // out at that width and open zoomed out to fit the screen.
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
    }

    /**
     * 加载页面
     */
    private void loadPage() {
        // 地址中带有授权码，不写入日志
        LogUtils.logE(logTag, "url--" + (pageUrl == null ? "null" : "loaded"));
        // A null address means no authorization code was obtained. The page then comes from the
        // app's own assets instead of the network.
        if (pageUrl == null) {
            webView.loadUrl("file:///android_asset/www/src/error2.html");
        } else {
            webView.loadUrl(pageUrl);
        }
    }

    private void requestPermissions() {
        // 275 is the request code. This class overrides neither permission callback, so the result
        // is handled by the base class.
        checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest
                .permission.READ_CONTACTS}, 275);
    }

    public DefaultPresenter goBack() {
        return new DefaultPresenter();
    }


    @Override
    public void startActivityForResult(CordovaPlugin cordovaPlugin, Intent intent, int i) {

    }

    @Override
    public void setActivityResultCallback(CordovaPlugin cordovaPlugin) {

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Object onMessage(String s, Object o) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        // Plugins run background work on this pool, which grows on demand and reuses idle threads.
        // Because it is a field initialiser, it exists before any plugin can ask for it.
        return threadPool;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // handleDestroy lets the Cordova web view tear down its page and plugins. The null
            // check covers a destroy that happens before initData assigned the view.
            webView.handleDestroy();
        }
    }

    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    public void onClick(View v) {

    }

    //注销登录
    @JavascriptInterface
    public void logOut() {
        // 页面的调用在WebView的后台线程上，对话框须在主线程显示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is logged out until LogoutConfirmListener fires from this dialog.
                ToastUtil.AlertDialog(getActivity(), "退出当前账号?", new LogoutConfirmListener(), null);
            }
        });
    }

    /**
     * Runs the logout sequence in order: push unbind, the logout flag, then navigation. A failed
     * unbind is only logged, so logout still goes ahead.
     */
    public class LogoutConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            //推送解绑
            try {
                DeviceBindLogic.getInstance(MineActivity.this).pushUnbind();
            } catch (Exception e) {
                LogUtils.logE(MineActivity.logTag, "推送解绑发生异常" + e.getMessage());
                e.printStackTrace();
            }


            //回登录界面
            Intent intent = new Intent(MineActivity.this, LoginActivity.class);
            intent.setClass(MineActivity.this, LoginActivity.class);
            //这里相当与启动方法加个标记
            intent.putExtra("ACTION_USER_EXIT", true);
            intent.putExtra("KEY_LOGIN_OUT", true);
            // The flag is stored in preferences as well as on the Intent, so it remains readable
            // after this particular launch of LoginActivity.
            PreferenceStore.saveBoolean(MineActivity.this, "KEY_LOGIN_OUT", true);

            AppUtil.startActivity(MineActivity.this, intent);
            // Order matters here. The login screen is started from this still-running activity
            // first, and only then does AppContext finish the activities it tracks.
            AppContext.finishAllActivities();
        }
    }

}
