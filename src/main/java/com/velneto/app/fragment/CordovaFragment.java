/*
 * Hosts a Cordova web view in a fragment and serves as its Cordova host, linking page requests to
 * Android activities, runtime permissions and local exam files. createView inflates the layout
 * through a Cordova context wrapper. initViews asks for the exam permission set. initData
 * configures the web view, exposes this object to page scripts as "exam", and fetches an auth code
 * that is appended to the argument URL before loading it. Page file inputs and plugin activity
 * launches both wait on permission callbacks, and their results return through onActivityResult. A
 * download thread reports to DownloadHandler, whose unzip-done message loads the exam detail.
 */
package com.velneto.app.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velneto.app.R;
import com.velneto.app.activity.LoginActivity;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.download.FileDownloadThread;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.logic.DeviceBindLogic;
import com.velneto.app.mvpbase.BaseMvpFragment;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.AppContext;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.AppsOauthUtils;
import com.velneto.app.util.CommUtils;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.SDUtils;
import com.velneto.app.util.StringUtil;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

/**
 * Besides being a fragment, this class is the CordovaInterface handed to the web view, its clients
 * and its plugins, and it is also the web view's download listener.
 */
public class CordovaFragment extends BaseMvpFragment
        implements View.OnClickListener, DownloadListener, CordovaInterface {


    // State of the Activity.
    private static int STATE_IDLE = 0;
    private static int STATE_RESUMED = 1;
    private static int STATE_DESTROYED = 2;

    private static final String LOG_TAG = CordovaFragment.class.getName();
    /**
     * Static, so one download progress dialog is shared by every instance of this fragment;
     * DownloadHandler and loadExamDetail both update or dismiss it.
     */
    private static ProgressDialog progressDialog = null;
    /**
     * Cached pool returned to Cordova plugins through getThreadPool for their background work.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Saved copy of resumeFlag, taken when a plugin starts an activity; onResume copies it back
     * once the web view has been resumed.
     */
    protected boolean previousResumeFlag;
    protected boolean resumeFlag = true;
    /**
     * Single-file callback from the older openFileChooser path; filePathsCallback below is the
     * array form from onShowFileChooser, and usually only one of the two is set.
     */
    private ValueCallback<Uri> filePathCallback;
    private View rootView;
    private FileDownloadThread downloadThread;
    private CordovaWebView webView;
    /**
     * Output location handed to the camera; used as the result when the chooser returns OK without
     * data, then cleared.
     */
    private Uri cameraImageUri;
    private ValueCallback<Uri[]> filePathsCallback;
    // Plugin to call when activity result is received
    private CordovaPlugin activityResultPlugin = null;
    /**
     * Moves from idle to resumed on the first onResume; later resumes are forwarded to the web
     * view instead.
     */
    private int lifecycleState = STATE_IDLE;
    // 是否加载错误
    private boolean loadError = false;
    // 用于识别浏览器自定义视频的全屏事件
    private boolean customViewShown = false;
    private String url;
    private DownloadHandler downloadHandler;
    /**
     * 0x111 is 273, distinct from the permission request codes 274 (file chooser) and 275 (exam
     * and plugin) used below.
     */
    private final int REQUEST_FILE_CHOOSER = 0x111;// 选择文件请求码

    /**
     * Bundle key under which the fragment's starting URL is read in initData.
     */
    public static String URL_KEY = "URL";

    @Override
    public BasePresenter createPresenter() {

        // Supplies a plain DefaultPresenter; this fragment does its work directly rather than
        // through presenter logic.
        return showPermissionDeniedDialog();
    }

    private String examAuthCode = null;
    private String examId = null;
    private String examBaseUrl = null;
    /**
     * Set only when request 275 is granted; gates both examGetQuestionImg and plugin activity
     * launches.
     */
    private Boolean permissionGranted = false;
    // 等待授权后再打开的插件Intent
    private Intent pendingPluginIntent;
    /**
     * Request code to replay with pendingPluginIntent once request 275 resolves, or to report as
     * cancelled if it is denied.
     */
    private int pendingPluginRequestCode;

    public CordovaFragment() {
    }

    private void initArgs() {
        // The loading dialog shown here is dismissed by dismissLoading when the page finishes,
        // fails to load, or the auth code cannot be obtained.
        showLoadingDialog();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {

        // Inflating through a cloned inflater gives the inflated views, including the
        // CordovaWebView, a CordovaContextWrapper built from the activity and this fragment as
        // their context.
        rootView = inflater.
                cloneInContext(new CordovaContextWrapper(getActivity(), this)).
                inflate(R.layout.frag_cordovafrag, container, false);

        return rootView;
    }

    @Override
    protected void initViews() {
        webView = (CordovaWebView) rootView.findViewById(R.id.webview);
        // Asks early for the exam permission set, so permissionGranted can already be true when
        // the page first calls into the "exam" interface or a plugin starts an activity.
        requestExamPermissions();
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void initData() {

        initArgs();
        // getArguments must be non-null and carry URL_KEY; a missing value leaves url null, which
        // openAppSettings receives as is.
        url = getArguments().getString(URL_KEY);
        configureWebView();

        // Page scripts reach the public @JavascriptInterface methods here, examGetQuestionImg and
        // logOut, as exam.methodName.
        webView.addJavascriptInterface(this, "exam");
        // The page is loaded only after this auth request calls back with a code.
        openAppSettings();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {

        // Config must be initialised before the plugin entries, whitelists and preferences are
        // read for webView.init at the end of this method.
        Config.init(getActivity());

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        //设置缓存
        webSettings.setAppCacheMaxSize(1024 * 1024 * 500);
        // The maximum size set above is 1024 × 1024 × 500 = 524,288,000 bytes, stored in the
        // app-private "cache" directory.
        webSettings.setAppCachePath(getActivity().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        webSettings.setAllowFileAccess(true);
        // LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, and only goes to
        // the network when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 适应屏幕，内容将自动缩放
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode exists only from Lollipop on, hence the version check.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);


        //创建WebViewClient对象
        CordovaWebViewClient webViewClient = new CordovaWebViewClient(this, webView) {
            // 网页开始加载
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // 网页加载完成
            @Override
            public void onPageFinished(WebView view, String url) {
                // The super call keeps Cordova's own page-finished handling before the loading
                // dialog is closed and the image script is injected.
                super.onPageFinished(view, url);
                dismissLoading();
                // 调用图片缩放方法
                injectImageScaling();

                LogUtils.logE(LOG_TAG, "onPageFinished--" + url);
            }

            // 加载错误
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                dismissLoading();
                // Marks the load as failed; this callback overload is only delivered on API 23 and
                // above.
                loadError = true;
            }

            // 网页跳转
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                LogUtils.logE(LOG_TAG, "shouldOverrideUrlLoading--" + url);
                // Holds the return value: true means this code handled the URL and the web view
                // does not navigate.
                boolean parentView = false;
                // Only tel:, sms:, eap: and the four listed plugin pages are examined further; any
                // other URL is sent to AppUtil.oauthOpenOrderApp below.
                if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("eap:") || url.contains("/javaComm/cap-frontend/plugins/cont/index.html?plugId=1&__ver") || url.contains("/javaComm/cap-frontend/plugins/news/index.html?__ver") || url.contains("/javaComm/cap-frontend/plugins/partybuild/application.html?__ver") || url.contains("/javaComm/cap-frontend/plugins/latest_act/index.html?__ver")) {
                    if (url.startsWith("tel:") || url.startsWith("sms:")) {
                        long now = System.currentTimeMillis();
                        // Debounce of 2000 ms: with lastClickTime at 10,000, a tap at 11,500 is
                        // ignored and a tap at 12,100 opens the dialer or SMS app.
                        if (now - lastClickTime > 2000) {
                            lastClickTime = now;
                            // 进入打电话页面
                            Intent intent = new Intent(
                                    "android.intent.action.VIEW",
                                    Uri.parse(url));
                            startActivity(intent);
                        }

                        parentView = true;
                    } else if (url.startsWith("eap:")) {
                        // This one eap URL is swallowed: it returns true without loading anything.
                        if (!url.equals("eap://client?url=src/Default.html")) {
                            Map<String, ?> map = StringUtil.URLRequest(url);
                            String openUrl = (String) map.get("url");
                            // file: targets are loaded as given, while relative ones are prefixed
                            // with the bundled www path; either way, loading happens only when
                            // WebViewFrag.isAssetUrl accepts the final URL.
                            if (openUrl.startsWith("file:")) {
                                if (WebViewFrag.isAssetUrl(openUrl)) {
                                    webView.loadUrl(openUrl);
                                }
                            } else if (WebViewFrag.isAssetUrl("file:///android_asset/www/" + openUrl)) {
                                webView.loadUrl("file:///android_asset/www/" + openUrl);
                            }
                        }
                        parentView = true;

                    } else {
                        // The four plugin pages keep Cordova's default handling.
                        parentView = super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    // Every other URL is handed to AppUtil.oauthOpenOrderApp with argument 6, and
                    // the web view itself does not navigate.
                    AppUtil.oauthOpenOrderApp(getActivity(), 6, url);
                    parentView = true;
                }

                return parentView;

            }

            // Field of this anonymous client, starting at 0, so the first tel: or sms: tap always
            // passes the 2000 ms check.
            private long lastClickTime;
        };

        /**
         * 创建WebChromeClient对象
         */
        CordovaChromeClient webChromeClient = new CordovaChromeClient(this, webView) {

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Tracks whether a full-screen custom view, such as a video, is currently shown.
                customViewShown = true;
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                customViewShown = false;
                super.onHideCustomView();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title.equals("Error")) {
                }
            }

            // 4.0+
            @SuppressWarnings("All")
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                // The callback is kept until the permission result arrives; it is answered in
                // onActivityResult or emptied in cancelFileChooser.
                filePathCallback = uploadFile;
                requestStoragePermissions();
            }

            // For Android >= 5.0
            @SuppressWarnings("All")
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                filePathsCallback = filePathCallback;
                requestStoragePermissions();
                // Returning true tells the WebView that this code owns the callback and will
                // invoke it later.
                return true;
            }
        };


        // Wires the two clients and the Config-loaded plugin entries, whitelists and preferences
        // into the Cordova web view.
        webView.init(this, webViewClient, webChromeClient, Config.getPluginEntries(), Config.getWhitelist(), Config.getExternalWhitelist(), Config.getPreferences());
    }

    /**
     * 向网页中注入JS，实现图片自适应手机屏幕
     */
    private void injectImageScaling() {
        // Runs a script that caps each img at the page width and keeps its aspect ratio with auto
        // height.
        webView.loadUrl("javascript:(function(){"
                + "var objs = document.getElementsByTagName('img'); "
                + "for(var i=0;i<objs.length;i++)  "
                + "{"
                + "var img = objs[i];       "
                + "img.style.maxWidth = '100%'; img.style.height = 'auto';  " + "}" + "})()");
    }


    private void requestStoragePermissions() {
        // Request code 274 marks this as the file-chooser permission request when the grant or
        // denial callback arrives.
        checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 274);
    }


    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);

        // A grant of 274 opens the image chooser for the callback stored by the chrome client.
        if (requestCode == 274) {
            openImageChooser();
        } else if (requestCode == 275) {

            // Grant of 275: any plugin intent that was held back waiting for permission is started
            // now, and the pending slot is cleared.
            permissionGranted = true;
            if (pendingPluginIntent != null) {
                startActivityForResult(pendingPluginIntent, pendingPluginRequestCode);
                pendingPluginIntent = null;
            }
        }

    }

    @Override
    public void onPermissionDenied(int requestCode) {

        super.onPermissionDenied(requestCode);

        ToastUtil.showCenter(getActivity(), R.string.request_permission);
        // A denial must still answer the page's file callback, or the file input would stay
        // waiting.
        if (requestCode == 274) {
            cancelFileChooser();
        } else if (requestCode == 275 && pendingPluginIntent != null) {
            pendingPluginIntent = null;
            // A denied plugin launch is reported to the plugin as RESULT_CANCELED with no data,
            // through the same path a real result takes.
            onActivityResult(pendingPluginRequestCode, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * 没能打开选择器时，告诉页面没有选中文件
     */
    private void cancelFileChooser() {
        // Passing null tells the page that no file was chosen; both fields are cleared afterwards
        // so a later chooser starts fresh.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        if (filePathsCallback != null) {
            filePathsCallback.onReceiveValue(null);
        }
        filePathCallback = null;
        filePathsCallback = null;
    }

    //转到浏览图片
    private void openImageChooser() {
        SDUtils sdUtils = SDUtils.getSDUtils();
        // Without usable external storage there is nowhere to put a camera photo, so the request
        // is answered with no file.
        if (sdUtils.sdState) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The output URI and EXTRA_OUTPUT are set only when some app can handle image capture.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File imageStorageDir = sdUtils.createVelnetoDir();
                File file = new File(imageStorageDir, System.currentTimeMillis() + ".jpg");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cameraImageUri = FileProvider.getUriForFile(getActivity(), CommUtils.getPackageName(getActivity()) + ".fileprovider", file);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                } else {
                    cameraImageUri = Uri.fromFile(file);
                }

                if (cameraImageUri != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                } else {
                    // Without an output URI the camera option is dropped from the chooser.
                    takePictureIntent = null;
                }
            }
            // Gallery or file picking limited to images is the chooser's main intent; the camera
            // intent, if present, is offered alongside it as an initial intent.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            // The result comes back in onActivityResult under REQUEST_FILE_CHOOSER.
            startActivityForResult(chooserIntent, REQUEST_FILE_CHOOSER);
        } else {
            cancelFileChooser();
        }
    }

    private void requestExamPermissions() {
        // Same storage and camera permissions as the file chooser plus READ_CONTACTS, under
        // request code 275.
        checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS}, 275);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void examGetQuestionImg(int index, String filePath) {
        // Until request 275 is granted, the call only asks for permission again and the page gets
        // no image for this call.
        if (!permissionGranted) {
            requestExamPermissions();
        } else {

            LogUtils.logE(LOG_TAG, "examSetQuestionImg() questionId:" + index + "," + filePath);

            // For example, with examId "7" and filePath "img/q1.png", this reads getExamDir() +
            // "data_7/img/q1.png".
            String examDataDir = SDUtils.getExamDir().concat(MessageFormat.format("data_{0}/", examId));
            String imgFullPath = examDataDir.concat(filePath);
            LogUtils.logE(LOG_TAG, "examGetQuestionImg:" + imgFullPath);
            // filePath comes from page script, so the resolved path must stay inside the exam data
            // directory.
            if (!isInsideDir(examDataDir, imgFullPath)) {
                LogUtils.logE(LOG_TAG, "examGetQuestionImg: path outside exam data dir");
                return;
            }
            // The image string is placed in a single-quoted JavaScript string argument to
            // examSetQuestionImg.
            final String imageStr = "javascript:" + "examSetQuestionImg(" + index + ",'" + SDUtils.getImageStr(imgFullPath) +"')";

            // JavaScript interface calls arrive off the main thread, while WebView methods must
            // run on the UI thread, hence the post.
            webView.post(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl(imageStr);
                }
            });
        }
    }

    /**
     * Canonical paths resolve "..", so base/data_7/../x becomes base/x and is rejected.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Adding the separator stops a sibling such as data_70 from matching base data_7; an
            // IOException counts as outside.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 加载试卷
    @SuppressWarnings("unused")
    private void loadExamDetail() {

        // With examId "7", this builds examBaseUrl + "data_7/data.7.json".
        String examDataFile = examBaseUrl.concat(MessageFormat.format("data_{0}/data.{1}.json", examId, examId));

        SDUtils sdUtils = SDUtils.getSDUtils();

        if (sdUtils.sdState) {
            // A download starts only when the file is missing and the base URL, auth code and id
            // are all set; the detail read below runs in either case.
            if (!sdUtils.isFileExist(examDataFile)) {
                if (examBaseUrl == null || examAuthCode == null || examId == null) {

                } else {
                    downloadExam(examBaseUrl, examAuthCode, examId);
                }

            }
            // The returned string is later passed to loadUrl, so it is applied to the page as a
            // URL.
            final String jsonStr = sdUtils.getExamDetail(examDataFile, examAuthCode, examId);

            // This runs from DownloadHandler after unzipping, so the load and the dialog dismissal
            // are posted to the web view's thread.
            webView.post(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl(jsonStr);
                    LogUtils.logE(LOG_TAG, "加载完成");

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }


                }
            });

        }


    }

    // 下载试卷
    private void downloadExam(String baseUrl, String examAuthCode, String examId) {

        // Replaces the shared static dialog; DownloadHandler fills in its maximum and progress
        // values as messages arrive.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("下载中…");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                if (downloadThread != null) {
                    // Cancel only sets the thread's cancelled flag; how the thread stops is left
                    // to the thread itself.
                    downloadThread.setCancelled(true);
                }
            }
        });
        progressDialog.show();
        String downLoadUrl = UrlBean.getInstance().getExamDownloadURL(examId);

        // The handler is built on the calling thread, so the download thread's messages are
        // handled on that thread's looper.
        downloadHandler = new DownloadHandler(getActivity());

        // Both baseUrl and the separately built downLoadUrl are passed to the thread along with
        // the auth code and handler.
        downloadThread = new FileDownloadThread(baseUrl, examAuthCode, examId, downloadHandler, downLoadUrl);
        downloadThread.start();
    }

    @Override
    protected void bindEvents() {
        // Downloads that the page triggers arrive at onDownloadStart.
        webView.setDownloadListener(this);
    }

    public DefaultPresenter showPermissionDeniedDialog() {
        DefaultPresenter defaultPresenter = new DefaultPresenter();
        return defaultPresenter;
    }

    /**
     * 打开App时鉴权
     */
    public void openAppSettings() {
        // The callback either loads the page with the code or offers a retry; the loading dialog
        // stays up until one of these happens.
        AppsOauthUtils.getOauthCode(getActivity(), url, null, new AppsOauthUtils.OnOauthCodeListener() {
            @Override
            public void onOauthCallBack(String code) {
                // A null code means authorisation failed; the retry dialog calls this method again
                // when confirmed.
                if (code == null) {
                    dismissLoading();
                    showReauthDialog(); // 失败重试对话框
                } else {
                    // The code is appended directly to the field, so url must already end in a way
                    // that expects it.
                    url += code;
                    loadPage(0);
                }
            }
        });
    }

    /**
     * 获取授权码为空时的提示对话框
     */
    private void showReauthDialog() {
        ToastUtil.AlertDialog(getActivity(), "鉴权失败,是否重新刷新？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAppSettings();
            }
        }, null);
    }

    private void loadPage(int errorCode) {
        LogUtils.logE(LOG_TAG, "url--" + url);
        // With no URL, the bundled error page is shown instead.
        if (url == null) {
            webView.loadUrl("file:///android_asset/www/src/error2.html");
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * 取消加载对话框
     */
    private void dismissLoading() {
        dismissLoadingDialog();
    }

    /**
     * 恢复应用程序
     */
    @Override
    public void onResume() {
        super.onResume();

        // Re-reads Cordova config on each resume before the web view is resumed.
        Config.init(getActivity());

        // The first resume only records the state, since the page load was started in initData.
        if (lifecycleState == STATE_IDLE) {
            lifecycleState = STATE_RESUMED;

        } else if (webView != null) {
            // After a plugin-launched activity returns, previousResumeFlag holds the value saved
            // before launch and is restored here, then cleared.
            webView.handleResume(resumeFlag, previousResumeFlag);
            if (resumeFlag && !previousResumeFlag) {

            } else if (previousResumeFlag) {
                resumeFlag = previousResumeFlag;
                previousResumeFlag = false;
            }
        }
    }

    /**
     * 应用程序进入后台
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pause is not forwarded once the state is destroyed.
        if (lifecycleState != STATE_DESTROYED && webView != null) {
            webView.handlePause(resumeFlag);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The destroyed state is recorded only when there is no web view; otherwise Cordova's
        // destroy handling runs.
        if (webView != null) {
            webView.handleDestroy();
        } else {
            lifecycleState = STATE_DESTROYED;
        }

        // Drops the handler and thread references; the dialog's cancel button is the path that
        // sets the thread's cancelled flag.
        if (downloadThread != null) {
            downloadHandler.removeCallbacks(downloadThread);

            downloadThread = null;
            downloadHandler = null;
        }

    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        // Downloads are not saved by the app; the URL is opened in whatever app handles
        // ACTION_VIEW.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent,
                                       int requestCode) {
        this.activityResultPlugin = command;
        // The current resume flag is saved before a plugin activity starts, so onResume can
        // restore it afterwards.
        this.previousResumeFlag = this.resumeFlag;
        if (command != null) {
            this.resumeFlag = false;
        }


        // Without the exam permissions, the intent is held and requestExamPermissions runs;
        // onPermissionGranted replays it, while onPermissionDenied reports it cancelled.
        if (!permissionGranted) {
            // 授权后再打开
            pendingPluginIntent = intent;
            pendingPluginRequestCode = requestCode;
            requestExamPermissions();
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        // Registers which plugin receives the next activity result.
        this.activityResultPlugin = plugin;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The file chooser result is handled first, and the result is then passed on to the
        // registered plugin as well.
        if (requestCode == REQUEST_FILE_CHOOSER) {
            Uri filePath = null;
            Uri[] filePaths = null;
            if (resultCode == Activity.RESULT_OK) {
                // 4.0+
                if (filePathCallback != null) {
                    // A gallery pick returns its URI in the intent data; a camera shot returns no
                    // data, so the URI given as EXTRA_OUTPUT is used instead.
                    filePath = intent != null && intent.getData() != null ? intent.getData() : cameraImageUri;
                    LogUtils.logE(LOG_TAG, "4.0+  data=" + filePath);
                }
                // 5.0+
                if (filePathsCallback != null) {
                    filePaths = intent != null && intent.getData() != null ? new Uri[]{intent.getData()} : new Uri[]{cameraImageUri};
                    LogUtils.logE(LOG_TAG, "5.0+  results=" + filePaths);
                }
            }
            // Callbacks are answered even on cancel, with null, so the page's file input can be
            // used again.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(filePath);
            }
            if (filePathsCallback != null) {
                filePathsCallback.onReceiveValue(filePaths);
            }
            cameraImageUri = null;
            filePathCallback = null;
            filePathsCallback = null;

        }
        // Every result, chooser ones included, reaches the registered plugin; the plugin stays
        // registered until it is replaced.
        CordovaPlugin plugin = this.activityResultPlugin;
        if (plugin != null) {
            plugin.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        // Cordova plugins obtain this pool to run work off the UI thread.
        return threadPool;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }


    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    // 注销点击事件
    @SuppressWarnings({"unused", "RedundantThrows"})
    @JavascriptInterface
    public void logOut() {
        // 页面的调用在WebView的后台线程上，对话框须在主线程显示
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Confirming the dialog runs LogoutListener, which does the sign-out.
                ToastUtil.AlertDialog(getActivity(), "退出当前账号", new LogoutListener(), null);
            }
        });
    }


    /**
     * Signs out: unbinds push, opens the login screen flagged as a user exit, then closes every
     * activity.
     */
    public class LogoutListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A push-unbind failure is only logged, so logout still continues.
            try {
                // 注销推送功能
                DeviceBindLogic logic = DeviceBindLogic.getInstance(getActivity());
                logic.pushUnbind();
            } catch (Exception e) {
                LogUtils.logE(LOG_TAG, "推送解绑发生异常" + e.getMessage());
                e.printStackTrace();
            }

            Intent intent = new Intent(getActivity(), LoginActivity.class);
            intent.setClass(getActivity(), LoginActivity.class);
            intent.putExtra("ACTION_USER_EXIT", true);
            intent.putExtra("KEY_LOGIN_OUT", true);
            // The logout flag is both sent as an intent extra and saved in preferences, so it is
            // still available after this process's activities are closed.
            PreferenceStore.saveBoolean(getActivity(), "KEY_LOGIN_OUT", true);
            AppUtil.startActivity(getActivity(), intent);
            // Runs after the login activity is started, so the login screen is not closed along
            // with the others.
            AppContext.finishAllActivities();
        }
    }

    /**
     * Receives download and unzip messages from the download thread and reflects them in the
     * shared progress dialog, or loads the exam once unzipping is done.
     */
    public class DownloadHandler extends Handler {

        /**
         * Weak reference so queued messages do not keep a finished activity alive; messages that
         * arrive after it is collected are dropped.
         */
        WeakReference<Activity> activityRef = null;

        public DownloadHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityRef.get();
            if (activity == null || Thread.currentThread().isInterrupted()) {
                return;
            }

            // Codes 0 and 1 carry a byte count in arg1, while the ZipUtil codes describe the unzip
            // stage.
            switch (msg.what) {
                // 文件长度
                case 0:
                    // Values are divided by 1024 to fit an int scale: a length of 2,048,000 gives
                    // a maximum of 2000, and 1,024,000 bytes received shows as progress 1000.
                    progressDialog.setMax(msg.arg1 / 1024);
                    break;

                // 更新进度
                case 1:
                    progressDialog.setProgress(msg.arg1 / 1024);
                    break;

                // On code -1 only a toast is shown, and the progress dialog stays open.
                case -1:
                    Bundle b = msg.getData();
                    b.getString("error");
                    ToastUtil.showCenter(activity, "下载失败!");
                    break;

                // 下载出错
                case 3:
                    // Code 3 shows an error and closes the dialog; code 4 closes it without a
                    // message.
                    ToastUtil.showCenter(activity, "下载出错!");
                    progressDialog.dismiss();
                    break;

                // 完成下载
                case 4:
                    progressDialog.dismiss();
                    break;

                // 解压出错
                case ZipUtil.UNZIP_ERROR:
                    LogUtils.logE(LOG_TAG, "解压错误");

                    ToastUtil.showCenter(activity, "解压出错!");
                    break;

                // 开始解压
                case ZipUtil.UNZIP_START:
                    LogUtils.logE(LOG_TAG, "开始解压!");
                    break;

                // 解压完成
                case ZipUtil.UNZIP_DONE:
                    LogUtils.logE(LOG_TAG, "解压完成!");

                    // Unzipping finished, so the exam data file now exists and can be loaded into
                    // the page.
                    loadExamDetail();
                    break;

                // 解压进度
                case ZipUtil.UNZIP_PROGRESS:
                    Bundle data = msg.getData();
                    int progress = data.getInt("PERCENT");
                    LogUtils.logE(LOG_TAG, progress + " ");
                    break;

            }

        }
    }
}
