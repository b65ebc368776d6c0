/*
 * Hosts a Cordova web view inside an MVP activity with a bottom tab bar. It loads a URL passed in
 * the Intent, either directly or after fetching an OAuth code for a push message. The web view
 * clients handle phone, SMS and custom eap: links, inject scripts after a page finishes, and send
 * the page's file chooser through a permission request, a camera-or-gallery chooser and
 * onActivityResult. A plugin that starts an activity for a result waits until permission request
 * 0x113 is granted, and onActivityResult then hands the result to that plugin. Exam data is
 * fetched and unzipped by a FileDownloadThread, whose messages DownloadHandler turns into progress
 * dialog updates and, at the end, loadExamDetail.
 */
package com.velneto.app.activity;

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
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.CreateAuthorisationCodeDto;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.OrderAppInfoDto;
import com.velneto.app.bean.TabEntity;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.download.FileDownloadThread;
import com.velneto.app.fragment.WebViewFrag;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.push.PushMessageBean;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.CommUtils;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.SDUtils;
import com.velneto.app.util.StringUtil;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.util.ZipUtil;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class ZhdjActivity extends BaseMvpActivity implements View.OnClickListener,DownloadListener, CordovaInterface {

    private static final String TAG = ZhdjActivity.class.getName();

    /**
     * 文件选择器的请求码
     */
    private final int fileChooserRequestCode=0x111;

    /**
     * 供Cordova插件使用的线程池
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * 要打开的URL
     */
    private String url;
    private PushMessageBean pushMessage;

    /**
     * 接收onActivityResult回调的插件
     */
    private CordovaPlugin activityResultPlugin = null;

    /**
     * 暂停时是否保持运行,默认值为true
     */
    protected boolean keepRunning = true;

    /**
     * 生命周期状态
     */
    private int state;

    private static int STATE_NEW = 0;
    private static int STATE_RESUMED = 1;
    private static int STATE_DESTROYED = 2;

    /**
     * 页面是否加载出现错误
     */
    private boolean loadError = false;

    /**
     * 当前是否是全屏
     */
    private boolean customViewShowing = false;
    /**
     * 回调插件丢失时用于重新获取插件的名称
     */
    private String pluginName;

    private TextView titleView;
    private TextView rightButton;

    private CordovaWebView webView;


    CommonTabLayout tabLayout;


    /**
     * Only one of these two callbacks is set per chooser request, depending on which chrome client
     * method the WebView calls; both are cleared once a result or a cancel is delivered.
     */
    private ValueCallback<Uri> fileChooserCallback;
    private ValueCallback<Uri[]> fileChooserCallbackLollipop;


    /**
     * Target file for the camera capture; used as the chosen image when the chooser returns OK
     * without data.
     */
    private Uri cameraImageUri;

    private ZhdjActivity.DownloadHandler downloadHandler;
    private FileDownloadThread downloadThread;

    /**
     * Static, so it is shared by every instance of this activity; DownloadHandler reads it
     * directly, so startDownload must create it before any download message arrives.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * 启动需要回调的Activity前保存的keepRunning值
     */
    protected boolean activityResultKeepRunning;

    private String examType=null,examId=null,examRootDir=null;
    /**
     * Becomes true only in onPermissionGranted for request 0x113; until then plugin launches and
     * examGetQuestionImg ask for the permissions again.
     */
    private Boolean storagePermissionGranted=false;
    /**
     * 等待授权后再打开的插件Intent
     */
    private Intent pendingPluginIntent;
    /**
     * Kept with pendingPluginIntent so the launch after the grant, or the cancel sent to
     * onActivityResult after a denial, uses the plugin's own request code.
     */
    private int pendingPluginRequestCode;

    /**
     * Parallel to the two icon arrays: initData walks tabTitles by index, so the icon arrays must
     * have at least as many entries.
     */
    private String[] tabTitles = { "新闻", "活动", "应用", "通知"};
    private int[] tabIconsUnselected = {R.mipmap.ic_launcher,R.mipmap.ic_launcher,
             R.mipmap.ic_launcher,R.mipmap.ic_launcher};
    private int[] tabIconsSelected = {   R.mipmap.ic_launcher,R.mipmap.ic_launcher,
              R.mipmap.ic_launcher,R.mipmap.ic_launcher};
    private ArrayList<CustomTabEntity> tabEntities = new ArrayList<>();




    @Override
    public BasePresenter createPresenter() {
        // The presenter is a plain DefaultPresenter created by goBack.
        return goBack();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setContentView(R.layout.zhdjwebview);

        webView = (CordovaWebView) findViewById(R.id.webview);

        tabLayout = (CommonTabLayout) findViewById(R.id.tablayout);

        titleView=getTitleView();
        titleView.setVisibility(View.VISIBLE);
        rightButton=getBackView();
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText("");
        rightButton.setBackgroundResource(R.mipmap.ic_head_right);

        // Asks for the storage, camera and contacts permissions as request 0x113; only the grant
        // of this request sets storagePermissionGranted.
        requestAllPermissions();




        // Builds one TabEntity per title, pairing it with the selected and unselected icons at the
        // same index.
        for (int i = 0; i < tabTitles.length; i++) {
            tabEntities.add(new TabEntity(tabTitles[i], tabIconsSelected[i], tabIconsUnselected[i]));
        }

        tabLayout.setTabData(tabEntities);

    }

    private void setupBase(){
        showLoadingDialog();
    }
    @SuppressLint("JavascriptInterface")
    @Override
    protected void initViews() {
        setupBase();
        this.url = (String) getIntent().getCharSequenceExtra("URL");
        // The target defaults to 3 when the Intent has no TARGET extra; loadPage accepts it but
        // only looks at url.
        int target = this.getIntent().getIntExtra("TARGET", 3);
        OrderAppInfoDto order = (OrderAppInfoDto) this.getIntent().getSerializableExtra(OrderAppInfoDto.class.getName());

        // The web view must be set up before the JS interface is added and before any page is
        // loaded.
        initWebView();

        // 向页面注册名为exam的JS接口
        this.webView.addJavascriptInterface(this, "exam");

        // With OAUTH set, the page is loaded only after the server returns a code; without it, the
        // page loads at once.
        boolean auth = getIntent().getBooleanExtra("OAUTH", false);
        if(auth){
            pushMessage = (PushMessageBean) getIntent().getSerializableExtra("PUSH_MESSAGE_BEAN");
            authorizeForPush(pushMessage);
        }else{
            loadPage(target);
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(){
        Config.init(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        // app cache
        settings.setAppCacheMaxSize(1024 * 1024 * 500);
        settings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());

        settings.setAllowFileAccess(true);        // 允许访问文件
        // Serves cached resources whenever present, even if expired, and goes to the network only
        // when nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAppCacheEnabled(true);        // 开启 Appcache 存储
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, an HTTPS page is not allowed to load HTTP sub-resources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        CordovaWebViewClient client = new CordovaWebViewClient(this, webView) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // Runs on every finished load, so the loading dialog shown by setupBase closes
                // after the first page.
                ZhdjActivity.this.dismissPageLoading();

                ZhdjActivity.this.fitImagesToWidth();

                // Reads the content of the first meta element named right-button-title and passes
                // it to window.js2android.setBtnTextCallback.
                String js = "javascript:var btnTitleObj = document.getElementsByName('right-button-title');if(btnTitleObj){window.js2android.setBtnTextCallback(btnTitleObj[0].content);}";
                ZhdjActivity.this.webView.loadUrl(js);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                ZhdjActivity.this.dismissPageLoading();
                // Only records the error; nothing is shown and the page is not reloaded.
                loadError = true;
            }


            // 点击网页里面的链接还是在当前的WebView里跳转
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = true;
                // Phone and SMS links go to an external app; returning true keeps the WebView from
                // loading them itself.
                if (url.startsWith(WebView.SCHEME_TEL) || url.startsWith("sms:")) {
                    Intent intent = null;

                    long _now = System.currentTimeMillis();
                    // Throttles the launches: with lastIntentTime at 10,000 ms, a tap at 11,500 ms
                    // is ignored and one at 12,100 ms starts the activity.
                    if (_now - lastIntentTime > 2000) {
                        lastIntentTime = _now;
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } else if (url.startsWith("eap:")) {
                    // navigation event
                    if (url.equals("eap://client?url=src/Default.html")) {
                        ZhdjActivity.this.finish();
                    } else {
                        Map<String, String> map = StringUtil.URLRequest(url);
                        String _newURL = map.get("url");
                        // A full file: URL is loaded only if it is an asset URL; otherwise the
                        // link is swallowed and nothing loads.
                        if (_newURL.startsWith("file:")) {
                            if (WebViewFrag.isAssetUrl(_newURL)) {
                                ZhdjActivity.this.webView.loadUrl(_newURL);
                            }
                        } else if (WebViewFrag.isAssetUrl("file:///android_asset/www/" + _newURL)) {
                            ZhdjActivity.this.webView.loadUrl("file:///android_asset/www/" + _newURL);
                        }
                    }
                } else {
                    // Any other scheme gets the default Cordova handling.
                    result = super.shouldOverrideUrlLoading(view, url);
                }

                return result;
            }

            private long lastIntentTime;
        };

        CordovaChromeClient chrome = new CordovaChromeClient(this, webView){
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Tracks whether the page has put up a custom view, such as fullscreen video,
                // between the show and hide callbacks.
                customViewShowing = true;
                super.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                customViewShowing = false;
                super.onHideCustomView();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                if(title.equals("Error")) {

                }
            }

            // android 4.0--5.0
            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                // Called on Android 4.x; the callback is answered later in onActivityResult or
                // cancelFileChooser, after permission request 0x112 is decided.
                fileChooserCallback = valueCallback;
                requestFilePermissions();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                fileChooserCallbackLollipop = filePathCallback;
                requestFilePermissions();
                // Returning true tells the WebView that the chooser will answer filePathCallback
                // later.
                return true;
            }
        };

        // Config.init above must run before the plugin entries, whitelists and preferences are
        // read here.
        this.webView.init(this, client, chrome, Config.getPluginEntries(), Config.getWhitelist(), Config.getExternalWhitelist(), Config.getPreferences());
    }

    private void fitImagesToWidth(){
        // Caps every img element at the page width and lets its height scale with it, so wide
        // images do not overflow the single-column layout.
        String js="javascript:(function(){" +
                "var objs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<objs.length;i++)  {" +
                "var img = objs[i];       " +
                "img.style.maxWidth = '100%'; img.style.height = 'auto';  " +
                "}" +
                "})()";
        webView.loadUrl(js);
    }

    private void requestFilePermissions(){
        // Request code 0x112 leads to openImageChooser on grant and to cancelFileChooser on
        // denial.
        checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0x112);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        // 0x112 is the file chooser request, and 0x113 the request made by requestAllPermissions.
        if(requestCode==0x112){
            openImageChooser();
        }else if(requestCode==0x113){
            storagePermissionGranted=true;
            // A plugin launch held back by startActivityForResult is started now, once, then
            // cleared.
            if(pendingPluginIntent!=null){
                startActivityForResult(pendingPluginIntent, pendingPluginRequestCode);
                pendingPluginIntent=null;
            }
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);

        ToastUtil.showCenter(this,R.string.request_permission);
        if(requestCode==0x112){
            cancelFileChooser();
        }else if(requestCode==0x113&&pendingPluginIntent!=null){
            pendingPluginIntent=null;
            onActivityResult(pendingPluginRequestCode, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * 没能打开选择器时，告诉页面没有选中文件
     */
    private void cancelFileChooser(){
        // Passing null tells the WebView that no file was chosen; the page cannot open another
        // chooser until the pending callback gets a value.
        if(fileChooserCallback != null)
            fileChooserCallback.onReceiveValue(null);
        if(fileChooserCallbackLollipop != null)
            fileChooserCallbackLollipop.onReceiveValue(null);
        fileChooserCallback = null;
        fileChooserCallbackLollipop = null;
    }

    private void openImageChooser() {
        SDUtils utils=SDUtils.getSDUtils();
        // Without usable external storage, the chooser is not shown and the page is told that
        // nothing was chosen.
        if(utils.sdState){
            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is added only when some app can handle image capture.
            if (imageCaptureIntent.resolveActivity(getPackageManager()) != null) {
                File cameraImageDir = utils.createVelnetoDir();

                // The file name is the current time in milliseconds plus .jpg, for example
                // 1700000000000.jpg.
                File cameraImageFile = new File(cameraImageDir, System.currentTimeMillis() + ".jpg");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cameraImageUri =FileProvider.getUriForFile(this, CommUtils.getPackageName(this)+".fileprovider",cameraImageFile);
                    imageCaptureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    cameraImageUri = Uri.fromFile(cameraImageFile);
                }
                if (cameraImageUri != null) {
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                } else {
                    imageCaptureIntent = null;
                }
            }

            // The main choice is picking an image with GET_CONTENT; the camera intent, when
            // present, appears as an extra option in the system chooser.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");
            Intent[] intentArray;
            if (imageCaptureIntent != null) {
                intentArray = new Intent[]{imageCaptureIntent};
            } else {
                intentArray = new Intent[0];
            }
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            startActivityForResult(chooserIntent, fileChooserRequestCode);
        }else{
            cancelFileChooser();
        }

    }



    private void requestAllPermissions(){
        checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_CONTACTS}, 0x113);
    }


    /**
     * 获取图片
     * @param questionId
     * @param imageName
     */
    @android.webkit.JavascriptInterface
    public void examGetQuestionImg(int questionId,String imageName){
        // Without the storage grant the image is not read; permissions are requested again and the
        // page gets no reply for this call.
        if(!storagePermissionGranted){
            requestAllPermissions();
        }else{
            LogUtils.logE(TAG, "examSetQuestionImg() questionId:" + questionId + "," + imageName);
            // The path is the exam dir, then data_ plus examId, then the image name; examId 12 and
            // q1.png give examDir + data_12/q1.png.
            String imagePath=SDUtils.getExamDir().concat(MessageFormat.format("data_{0}/",examId)).concat(imageName);

            LogUtils.logE(TAG, "examGetQuestionImg:" + imagePath);

            // Image names containing ../ that resolve outside the exam dir are dropped without a
            // reply.
            if(!isInsideDir(new File(SDUtils.getExamDir()), new File(imagePath))){
                return;
            }

            // The image string from SDUtils.getImageStr is put inside single quotes as the second
            // argument of the page's examSetQuestionImg function.
            final String js = "javascript:examSetQuestionImg(" + questionId + ",'" + SDUtils.getImageStr(imagePath) + "')";

            // Methods marked JavascriptInterface run on a background thread, and loadUrl has to be
            // called on the UI thread, so it is posted to the web view.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(js);
                }
            });


        }

    }


    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first; the added
     * separator keeps /sd/exam2/a.png from matching the dir /sd/exam. Any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 加载题目
     */
    private void loadExamDetail(){

        // For examId 7 the data file is examRootDir + data_7/data.7.json.
        String dataFile=examRootDir.concat(MessageFormat.format("data_{0}/data.{1}.json",examId,examId));
        SDUtils utils= SDUtils.getSDUtils();

        if(utils.sdState){

            // A missing data file starts a download only when the root dir, type and id are all
            // set; the code below still runs right away.
            if(!utils.isFileExist(dataFile)){
                if(examRootDir!=null&&examType!=null&&examId!=null){
                    startDownload(examRootDir, examType, examId);
                }
            }

            // The script built by SDUtils.getExamDetail is loaded on the UI thread, and the shared
            // progress dialog is then closed if one exists.
            final String js =utils.getExamDetail(dataFile,examType,examId);


            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(js);
                    LogUtils.logE(TAG, "加载完成");
                    if(ZhdjActivity.progressDialog!= null){
                        ZhdjActivity.progressDialog.dismiss();
                    }
                }
            });




        }
    }

    /**
     * Shows a horizontal progress dialog and starts the download thread; the thread reports back
     * through DownloadHandler, which updates this dialog.
     */
    private void startDownload(String examRootDir,String examType,String examId){
        progressDialog= new ProgressDialog(this);
        progressDialog.setMessage("下载中…");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancel closes the dialog and sets the thread's cancelled flag; stopping the transfer is
        // up to FileDownloadThread.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if(ZhdjActivity.this.downloadThread!=null){
                    ZhdjActivity.this.downloadThread.setCancelled(true);
                }

            }
        });
        progressDialog.show();
        String url= UrlBean.getInstance().getExamDownloadURL(examId);
        // The handler holds the activity only weakly, so a late message after the activity is gone
        // is ignored.
        downloadHandler=new ZhdjActivity.DownloadHandler(this);
        downloadThread=new FileDownloadThread(examRootDir,examType, examId,downloadHandler,url);
        downloadThread.start();
    }

    @Override
    protected void bindEvents() {
        this.webView.setDownloadListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the toolbar_back id is handled, opening MineActivity; clicks from other views do
        // nothing.
        switch (view.getId()){
            case R.id.toolbar_back:
                AppUtil.startActivity(this,MineActivity.class);
                break;
        }
    }

    public DefaultPresenter goBack() {
        return new DefaultPresenter();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the web history first; on the first page it opens the home screen instead
            // of finishing, so this activity stays alive.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // 回到手机HOME
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }
        } else {
            // Other keys keep their default handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }




    private void authorizeForPush(PushMessageBean msg) {
        if(msg != null) {
            try {
                LogUtils.logE(TAG, "开始鉴权，URL=" + url);
                // A blank consumer falls back to "1".
                if(StringUtil.isBlank(msg.getConsumer()))
                    msg.setConsumer("1");
                User u = getCurUser();
                // Without a current user no request is sent and no page is loaded.
                if(u != null) {
                    CreateAuthorisationCodeDto dto = new CreateAuthorisationCodeDto();
                    dto.setConsumerkey(msg.getConsumer());
                    dto.setUid(u.getId());
                    dto.setRedirecturl(url);
                    dto.setScopes("");
                    dto.setBusinessdomain("1");

                    String dtoJson = new Gson().toJson(dto);
                    String _url = UrlBean.getInstance().appOauth_POST();
                    // The code request is posted as JSON; failure and a null response both show a
                    // toast and load nothing.
                    HttpClient.getInstance().postJson(_url, 0, dtoJson, new SilentCallback<Oauth2CodeDto>(){
                        @Override
                        public void onFailure(Call call, Exception exception, int contentId) {
                            ToastUtil.showCenter(ZhdjActivity.this, "消息鉴权失败");
                        }

                        @Override
                        public void onResponse(Oauth2CodeDto response, int contentId) {
                            handleOauthCode(response, contentId);
                        }

                        @Override
                        public void onError(String errorMsg, int contentId) {
                            super.onError(errorMsg, contentId);
                        }

                        public void handleOauthCode(Oauth2CodeDto oauth2Code, int contentId) {
                            if(oauth2Code == null) {
                                ToastUtil.showCenter(ZhdjActivity.this, "消息鉴权失败");
                            } else {
                                String code = oauth2Code.getCode();
                                if(StringUtil.isNotBlank(url)) {
                                    if(url.contains("?"))
                                        url = url + "&code=" + code;
                                    else
                                        url = url + "?code=" + code;

                                    loadPage(TARGET_NONE);
                                    if(pushMessage != null) {
                                        // The notification is marked read only after the code
                                        // arrives and the page load starts.
                                        markNotificationRead(pushMessage.getMessagetype(), pushMessage.getObjectid());
                                    }
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void markNotificationRead(String msgType, String objectId) {
        User u = getCurUser();
        if(u != null) {
            String _url = UrlBean.getInstance().updateNotificationStatus_POST();
            // MessageFormat fills {0} to {3} with type, user id, object id and "1"; the id goes in
            // as a string, so it is not grouped like 1,234.
            String requestUrl = MessageFormat.format(_url, msgType, String.valueOf(u.getId()), objectId, "1");

            HttpClient.getInstance().get(requestUrl, 1, new SilentCallback(){
                @Override
                public void onFailure(Call call, Exception exception, int contentId) {
                }

                @Override
                public void onResponse(Object response, int contentId) {
                    // The response is cast to String, and only a log line is written.
                    handleReadResult((String)response, contentId);
                }

                @Override
                public void onError(String errorMsg, int contentId) {
                    super.onError(errorMsg, contentId);
                }

                public void handleReadResult(String result, int contentId) {
                    LogUtils.logE(TAG, "消息状态标记为已读成功");
                }
            });
        }
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    private final static int TARGET_NONE = 0;

    private void loadPage(int target) {
        // The target argument is not used; the page depends only on url.
        if(this.url == null)
            this.webView.loadUrl("https:www.baidu.com/");
        else
            this.webView.loadUrl(this.url);
    }

    private void dismissPageLoading() {

        this.dismissLoadingDialog();

    }




    @Override
    protected void onResume() {
        super.onResume();
        Config.init(this);
        // The first onResume follows creation directly, so it only moves the state to resumed;
        // later ones pass the resume to the web view.
        if (this.state == STATE_NEW) {
            this.state = STATE_RESUMED;
        } else if(webView != null) {
            // 正常的Resume事件
            this.webView.handleResume(this.keepRunning, this.activityResultKeepRunning);
            // After a plugin's activity returns, keepRunning gets back its saved value and the
            // saved flag is reset.
            if (this.keepRunning && !this.activityResultKeepRunning) {

            } else if(this.activityResultKeepRunning) {


                // 完成Plugin回调后的事件处理
                this.keepRunning = this.activityResultKeepRunning;
                this.activityResultKeepRunning = false;
            }

        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing is skipped when the state is destroyed or there is no web view.
        if(this.state != STATE_DESTROYED && webView != null) {


            this.webView.handlePause(this.keepRunning);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {


            this.webView.handleDestroy();
        } else {
            this.state = STATE_DESTROYED;
        }

        // Removes any queued Runnable of the download thread from the handler and drops both
        // references, so a late message finds no handler held by this activity.
        if(downloadThread!=null){
            downloadHandler.removeCallbacks(downloadThread);
            downloadThread=null;
            downloadHandler=null;
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Downloads are not handled here; the URL goes to whatever app handles ACTION_VIEW for it.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * 插件打开其它Activity需要回调时，必须调用该方法
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {

        // The plugin is recorded before the launch, so onActivityResult can return the result to
        // it even if the launch is held back below.
        this.activityResultPlugin = command;
        this.activityResultKeepRunning = this.keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            // The web view is not kept running while a plugin waits for a result; onResume puts
            // back the saved value.
            this.keepRunning = false;
        }

        // Without the storage grant the intent is held and started by onPermissionGranted for
        // 0x113, or cancelled by onPermissionDenied.
        if(!this.storagePermissionGranted){
            // 授权后再打开
            pendingPluginIntent = intent;
            pendingPluginRequestCode = requestCode;
            requestAllPermissions();
        }else{
            super.startActivityForResult(intent, requestCode);
        }

    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultPlugin = plugin;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {


        // 4.0+
        if (requestCode == fileChooserRequestCode) {
            Uri result = null;
            Uri[] results = null;

            if (resultCode == Activity.RESULT_OK) {
                if(fileChooserCallback != null) {
                    // On 4.x a result with no data means the camera was used, so the capture URI
                    // is returned instead.
                    result = intent == null || intent.getData() == null ? this.cameraImageUri : intent.getData();
                    LogUtils.logE(TAG, "4.0+  data=" + result);
                }
                // 5.0+
                if(fileChooserCallbackLollipop != null) {
                    // On 5.0 and above the chosen URI is wrapped in a one-item array, and with no
                    // data the camera URI takes its place.
                    results = intent == null || intent.getData() == null || resultCode != Activity.RESULT_OK ? null : new Uri[]{intent.getData()};
                    results = results == null ? new Uri[]{this.cameraImageUri} : results;
                    LogUtils.logE(TAG, "5.0+  results=" + results);
                }
            }

            // A cancelled chooser reaches the page as null, which lets it open the chooser again.
            if(fileChooserCallback != null)
                fileChooserCallback.onReceiveValue(result);

            if(fileChooserCallbackLollipop != null)
                fileChooserCallbackLollipop.onReceiveValue(results);

            // Everything is cleared so the next chooser starts without a leftover URI or callback.
            this.cameraImageUri = null;
            fileChooserCallback = null;
            fileChooserCallbackLollipop = null;

        }

        CordovaPlugin callback = this.activityResultPlugin;
        // If the plugin reference was lost but its name is known, the plugin manager is asked for
        // it again by name.
        if (callback == null && this.pluginName != null) {
            // 按插件名重新获取插件实例
            this.activityResultPlugin = this.webView.pluginManager.getPlugin(this.pluginName);
            callback = this.activityResultPlugin;
        }
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }


    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * 由Plugin定义服务过程中的回调函数
     */
    @Override
    public Object onMessage(String id, Object data) {
        // Messages from plugins are not handled; null is always returned.
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return this.threadPool;
    }


    /**
     * Messages are handled on the looper of the thread that created the handler, and they drive
     * the static progress dialog and the exam load after unzipping.
     */
    public class DownloadHandler extends Handler {

        WeakReference<Activity> activityRef;

        public DownloadHandler(Activity activity){
            activityRef=new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            Activity act=activityRef.get();
            // Stops when the activity has been collected or the handling thread is interrupted.
            if(act==null||Thread.currentThread().isInterrupted()){ return ; } // 已经销毁或者线程被打断

            switch (msg.what) {
                case 0: // 得到文件的大小
                    // Sizes are shown in KB: a file of 5,242,880 bytes gives a maximum of 5120,
                    // and integer division drops any remainder.
                    ZhdjActivity.progressDialog.setMax(msg.arg1/1024);
                    break;
                case 1:
                    ZhdjActivity.progressDialog.setProgress((msg.arg1/ 1024));
                    break;
                // An exception and a finished download both close the dialog; code 3 also shows an
                // error toast.
                case 3: // 下载异常
                    ToastUtil.showCenter(act,"下载出错!");
                    ZhdjActivity.progressDialog.dismiss();
                    break;
                case 4: // 下载完成
                    ZhdjActivity.progressDialog.dismiss();
                    break;
                // Shows a toast only; the error text from the bundle is read but the dialog is
                // left open.
                case -1: // 下载失败
                    Bundle bundle=msg.getData();
                    String error=bundle.getString("error");
                    ToastUtil.showCenter(act,"下载失败!");
                    break;
                case ZipUtil.UNZIP_ERROR:
                    LogUtils.logE(TAG, "解压错误");
                    ToastUtil.showCenter(act,"解压出错!");
                    break;
                case ZipUtil.UNZIP_START:
                    LogUtils.logE(TAG, "开始解压!");
                    break;
                case ZipUtil.UNZIP_DONE:
                    LogUtils.logE(TAG, "解压完成!");
                    // Once the archive is unpacked, the exam data file is read and sent to the
                    // page.
                    loadExamDetail();

                    break;
                case ZipUtil.UNZIP_PROGRESS:
                    Bundle data=msg.getData();
                    // Unzip progress is only logged as a percent.
                    int percent=data.getInt("PERCENT");

                    LogUtils.logE(TAG, percent+" ");

            }

        }

    }

}
