/*
 * Hosts one WebView page whose address comes in through the fragment arguments and is loaded only
 * after an OAuth token has been fetched and appended to it. createView inflates the layout.
 * initViews binds the WebView, the empty-state layout and the refresh button, then asks for
 * storage, camera and contacts permissions. initData reads the URL, configures the WebView and
 * starts the token request. The url field is shared: the token callback rewrites it, loadUrl reads
 * it, and the refresh button starts the cycle again. A custom WebViewClient decides which
 * navigations stay in the WebView, which become system intents and which go to
 * AppUtil.oauthOpenOrderApp.
 */
package com.velneto.app.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velneto.app.R;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.BaseMvpFragment;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.AppsOauthUtils;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.StringUtil;
import com.velneto.app.util.ToastUtil;

import java.util.Map;

public class WebViewFrag extends BaseMvpFragment {


    private WebView webView;
    public static String ARG_URL = "URL";
    private String url;
    private View rootView;
    private LinearLayout emptyLayout;

    @Override
    public BasePresenter createPresenter() {
        return openAppSettings();
    }

    /**
     * The URL travels in the arguments bundle under ARG_URL and initData reads it back. A fragment
     * created without this factory has null arguments, and initData then throws.
     */
    public static Fragment newInstance(String url) {
        WebViewFrag fragment = new WebViewFrag();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void showLoading() {

    }


    @Override
    public void hideLoading() {

    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.frag_webview, container, false);

        return rootView;
    }

    @Override
    protected void initViews() {
        // initViews must run before initData, because configWebView and the token callback
        // dereference webView and emptyLayout.
        webView = (WebView) rootView.findViewById(R.id.wb);

        emptyLayout = (LinearLayout) rootView.findViewById(R.id.layout_empty);
        refreshButton = (Button) rootView.findViewById(R.id.refresh);
        requestPermissions();
    }

    @Override
    protected void initData() {
        url = getArguments().getString(ARG_URL);

        configWebView();
        showPermissionDeniedDialog();
    }

    private void requestPermissions() {
        // onPermissionGranted matches this same literal 275 to set permissionGranted, so both
        // places must change together.
        int REQ_STORAGE = 275;
        checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS}, REQ_STORAGE);

    }

    private boolean permissionGranted;

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        if (requestCode == 275) {
            permissionGranted = true;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
        ToastUtil.showCenter(getActivity(), R.string.request_permission);
    }

    /**
     * Enables JavaScript, DOM storage, databases, file access and an app-private cache, then
     * installs the navigation policy. It runs once from initData, before any page is loaded.
     */
    private void configWebView() {

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        // 524288000 bytes is 500 × 1024 × 1024, a 500 MB cap for the cache kept in the private
        // "cache" directory set below.
        webSettings.setAppCacheMaxSize(524288000L);

        webSettings.setAppCachePath(getActivity().getApplicationContext()
                .getDir("cache", Context.MODE_PRIVATE).getPath());

        webSettings.setAllowFileAccess(true);
        // LOAD_CACHE_ELSE_NETWORK serves cached resources even when they have expired and fetches
        // only missing ones, so stale content can appear.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // setMixedContentMode exists from API 21; older devices keep the platform default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        WebViewClient webViewClient = new WebViewClient() {
            // throttles tel:/sms: intents to one per two seconds
            private long lastClickTime;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
                super.onPageStarted(view, url, bitmap);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page, not just the first: it clears the loading dialog
                // and shrinks oversized images.
                hideLoadingView();

                adjustImageWidth();
                LogUtils.logE(LOG_TAG, "onPageFinished--" + url);
            }


            // Returning true stops the WebView from loading the URL itself. tel:, sms: and eap:
            // URLs and the four listed plugin pages are handled below. Any other URL, whatever its
            // scheme, goes to AppUtil.oauthOpenOrderApp and is never loaded here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.logE(LOG_TAG, "shouldOverrideUrlLoading--" + url);
                boolean ret = false;
                if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("eap:")
                        || url.contains("/javaComm/cap-frontend/plugins/cont/index.html?plugId=1&__ver")
                        || url.contains("/javaComm/cap-frontend/plugins/news/index.html?__ver")
                        || url.contains("/javaComm/cap-frontend/plugins/partybuild/application.html?__ver")
                        || url.contains("/javaComm/cap-frontend/plugins/latest_act/index.html?__ver")) {
                    // eap: URLs and plugin-page matches take this branch; tel: and sms: fall to
                    // the throttled intent branch at the end.
                    if (!url.startsWith("tel:") && !url.startsWith("sms:")) {
                        if (url.startsWith("eap:")) {
                            // This exact address is consumed without loading anything.
                            if (url.equals("eap://client?url=src/Default.html")) {

                            } else {
                                Map<String, String> params = StringUtil.URLRequest(url);
                                String attached_url = params.get("url");
                                if (attached_url.startsWith("file:")) {
                                    if (isAssetUrl(attached_url)) {
                                        webView.loadUrl(attached_url);
                                    }
                                } else {
                                    String assetUrl = "file:///android_asset/www/" + attached_url;
                                    if (isAssetUrl(assetUrl)) {
                                        webView.loadUrl(assetUrl);
                                    }
                                }
                            }
                            ret = true;
                        } else if ("file".equalsIgnoreCase(Uri.parse(url).getScheme()) && !isAssetUrl(url)) {
                            ret = true;
                        } else {
                            ret = super.shouldOverrideUrlLoading(view, url);
                        }
                    } else {
                        long curr = System.currentTimeMillis();
                        // The check is strictly greater than: taps at 0 ms and 2000 ms drop the
                        // second, while one at 2001 ms passes. lastClickTime starts at 0, so the
                        // first tap always passes. Dropped taps still return true, so the WebView
                        // never tries to load the tel: or sms: URL.
                        if (curr - lastClickTime > 2000) {
                            lastClickTime = curr;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                        ret = true;
                    }
                } else {
                    // The URL is handed to AppUtil.oauthOpenOrderApp with the fixed argument 6
                    // instead of being shown in this WebView.
                    AppUtil.oauthOpenOrderApp(getActivity(), 6, url);
                    ret = true;
                }

                return ret;
            }

        };

        webView.setWebViewClient(webViewClient);
    }


    /**
     * Shows no dialog. It asks AppsOauthUtils for a token for url, and the callback does one of
     * two things. A null token shows the empty layout with its refresh button. Any other token
     * hides that layout, appends the token to url and loads the page.
     */
    public void showPermissionDeniedDialog() {

        AppsOauthUtils.getOauthCode(getActivity(), url, null, new AppsOauthUtils.OnOauthCodeListener() {
            @Override
            public void onOauthCallBack(String accessToken) {
                if (accessToken == null) {
                    hideLoadingView();
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    // The token is concatenated with no separator, so any separator must already
                    // end the argument URL.
                    url = url + accessToken;
                    loadUrl(0);
                }
            }
        });
    }

    /**
     * A null url, such as when the bundle had no ARG_URL entry, loads the bundled error2.html page
     * instead.
     */
    private void loadUrl(int id) {
        LogUtils.logE("eeeeee", "url--" + url);
        if (url == null) {
            webView.loadUrl("file:///android_asset/www/src/error2.html");
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void bindEvents() {
        // Retries the whole token request, which is what hides or shows the empty layout and loads
        // the page.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPermissionDeniedDialog();
            }
        });
    }

    private void hideLoadingView() {
        dismissLoadingDialog();
    }

    private Button refreshButton;

    public static boolean isAssetUrl(String target) {
        Uri uri = Uri.parse(target);
        String path = uri.getPath();
        if (!"file".equalsIgnoreCase(uri.getScheme()) || !TextUtils.isEmpty(uri.getAuthority())
                || path == null || !path.startsWith("/android_asset/") || path.indexOf('\\') >= 0) {
            return false;
        }
        return !uri.getPathSegments().contains("..");
    }

    /**
     * Runs a javascript: URL in the current page that caps every existing img at the view width,
     * with auto height to keep its aspect ratio.
     */
    private void adjustImageWidth() {
        webView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "var img = objs[i];       " +
                "img.style.maxWidth = '100%'; " +
                "img.style.height = 'auto';  " +
                "}" +
                "})()");
    }


    //    ————————————————MVP —————————
    private static final String LOG_TAG = WebViewFrag.class.getName();

    /**
     * Returns a new DefaultPresenter on each call; createPresenter is its only caller.
     */
    public DefaultPresenter openAppSettings() {

        DefaultPresenter p = new DefaultPresenter();
        return p;

    }

}
