/*
 * Hosts a Cordova web view under a title bar with a back button, loading a URL passed in the
 * launching Intent, or first fetching an OAuth code and appending it when the Intent asks for it.
 * The web and chrome clients route tel/sms/eap links, keep a title history for the back button,
 * and run page file uploads through a permission request and a camera-or-gallery chooser. Page
 * script can call examGetQuestionImg through the "exam" interface, which reads a local image and
 * returns it to the page as base64. As the CordovaInterface, the activity defers plugin activity
 * launches until startup permissions are granted and sends their results back to the plugin. It
 * also forwards the lifecycle to the web view, with the first resume skipped.
 */
package com.velneto.app.activity;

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
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.CreateAuthorisationCodeDto;
import com.velneto.app.bean.Oauth2CodeDto;
import com.velneto.app.bean.OrderAppInfoDto;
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
import com.velneto.app.util.CommUtils;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.SDUtils;
import com.velneto.app.util.StringUtil;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.util.ZipUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class WebViewTitleActivity extends BaseMvpActivity implements View.OnClickListener, DownloadListener, CordovaInterface {

	private static final String TAG = WebViewTitleActivity.class.getName();
	private String url;
	private CordovaWebView webView;
	private Button backButton;
	private TextView titleView;
	private ArrayList<String> titleHistory;
	private static int STATE_INIT = 0;
	private static int STATE_RESUMED = 1;
	private static int STATE_DESTROYED = 2;

	/**
	 * Starts at STATE_INIT so that onResume skips Cordova's resume handling the first time;
	 * STATE_DESTROYED is set only in onDestroy when no web view exists, so a later onPause skips
	 * handlePause.
	 */
	private int lifecycleState = STATE_INIT;

	/**
	 * Handed to Cordova plugins through getThreadPool for their background work.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * Set by onReceivedError and cleared by onPageStarted; while it is true the back button closes
	 * the activity instead of going back in history.
	 */
	private boolean pageError = false;
	/**
	 * While a custom view is shown, the back key goes to default handling instead of closing the
	 * activity.
	 */
	private boolean customViewShowing = false;
	/**
	 * Request code for the chooser started in openImageChooser; onActivityResult matches it to
	 * answer the page's upload callback.
	 */
	private final int FILE_CHOOSER_REQUEST_CODE = 0x111;
	/**
	 * Only the callback of the chooser API the web view used is set; onActivityResult and
	 * cancelFileChooser answer whichever is set and then clear both.
	 */
	private ValueCallback<Uri> uploadCallback;
	private ValueCallback<Uri[]> uploadCallbackLollipop;
	/**
	 * Where the camera is told to write its photo; it becomes the upload result when the chooser
	 * returns no data Uri.
	 */
	private Uri cameraImageUri;

	private DownloadHandler downloadHandler;
	private FileDownloadThread downloadTask;
	private static ProgressDialog progressDialog = null;
	private String examAccount = null;
	private String examId = null;
	private String examBaseUrl = null;
	/**
	 * Becomes true only when request 0x0113 is granted; it gates question image reads and plugin
	 * activity launches.
	 */
	private Boolean permissionsGranted = false;
	// 等待授权后再打开的插件Intent
	private Intent pendingPluginIntent;
	/**
	 * Kept with pendingPluginIntent so the deferred launch, or its cancelled result, uses the
	 * plugin's own request code.
	 */
	private int pendingPluginRequestCode;
	/**
	 * Kept so that, once the OAuth code has been appended and the page loaded, the push message
	 * can be marked as read.
	 */
	private PushMessageBean pushMessage;

	/**
	 * Returns a plain DefaultPresenter by way of goBack.
	 */
	@Override
	public BasePresenter createPresenter() {
		return goBack();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.webview);
		webView = (CordovaWebView) findViewById(R.id.webview);
		backButton = (Button) findViewById(R.id.webview_back);
		backButton.setBackgroundResource(R.drawable.home_back_selector);
		titleView = (TextView) findViewById(R.id.webview_title);
		titleHistory = new ArrayList<String>();
		// Asks for the startup permissions at once; the answer arrives in onPermissionGranted or
		// onPermissionDenied with request code 0x0113.
		requestInitPermissions();
	}

	private void initBaseState() {
		showLoadingDialog();
	}

	@SuppressLint("JavascriptInterface")
	@Override
	protected void initViews() {
		// The loading dialog stays up until finishPageLoad runs, from either onPageFinished or
		// onReceivedError.
		initBaseState();

		url = (String) getIntent().getCharSequenceExtra("URL");
		int target = getIntent().getIntExtra("TARGET", 0x00000003);
		OrderAppInfoDto orderApp = (OrderAppInfoDto) getIntent().getSerializableExtra(OrderAppInfoDto.class.getName());
		if (orderApp != null ) {
			titleView.setText(orderApp.getAppname());
		}
		setupWebView();
		// Exposes this activity to page script as "exam"; only methods marked
		// @JavascriptInterface, here examGetQuestionImg, can be called.
		webView.addJavascriptInterface(this, "exam");

		// In the OAuth path the page is not loaded here; authorizeFromPush loads it only after a
		// code has been appended to url.
		boolean isOAuth = getIntent().getBooleanExtra("OAUTH", false);
		if (isOAuth) {
			pushMessage = (PushMessageBean) getIntent().getSerializableExtra("PUSH_MESSAGE_BEAN");
			authorizeFromPush(pushMessage);
		} else {
			loadUrlByCode(target);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		// Loads the Cordova configuration whose plugin entries, whitelists and preferences are
		// passed to webView.init at the end of this method.
		Config.init(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setJavaScriptEnabled(true);
		final String cachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		// 5 × 1048576 × 100 = 524,288,000 bytes.
		settings.setAppCacheMaxSize(5 * 1048576 * 100);// 500M
		// 设置缓冲的路径
		settings.setAppCachePath(cachePath);
		settings.setAllowFileAccess(true);
		// With this mode cached copies are used whenever present, even when stale, and the network
		// is used only on a cache miss.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setAppCacheEnabled(true);
		// 应用可以有数据库
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

		CordovaWebViewClient webClient = new CordovaWebViewClient(this, webView) {
			// Starts at 0, so the first tel: or sms: link always opens; the time is kept per
			// client instance.
			private long lastIntentTime;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Clears the flag so that a good page loaded after a failed one lets the back
				// button navigate again.
				pageError = false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				finishPageLoad();
				adjustImageSize();
				// Passes the content of the first element named right-button-title to
				// setBtnTextCallback on window.js2android.
				webView.loadUrl("javascript:var btnTitleObj = document.getElementsByName('right-button-title');"
						+ "if(btnTitleObj){" + "window.js2android.setBtnTextCallback(btnTitleObj[0].content);" + "}");
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				finishPageLoad();
				pageError = true;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the link was handled here, so the web view does not load
				// it; tel, sms and eap links always return true, even when the two-second guard
				// drops a repeated tap, e.g. a second tap 1500 ms after the first.
				boolean ret = false;
				if (url.startsWith("tel:") ||
					url.startsWith("sms:")) {
					// 两秒内只处理一次拨号/短信链接
					long startIntentTime = System.currentTimeMillis();
					if ((startIntentTime - lastIntentTime) > 2000) {
						this.lastIntentTime = startIntentTime;
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						startActivity(intent);
					}
					ret = true;
				} else if (url.startsWith("eap:")) {
					if (url.equals("eap://client?url=src/Default.html")) {
						finish();
					} else {
						String uURL = StringUtil.URLRequest(url).get("url");
						if (uURL.startsWith("file:")) {
							if (WebViewFrag.isAssetUrl(uURL)) {
								webView.loadUrl(uURL);
							}
						} else if (WebViewFrag.isAssetUrl("file:///android_asset/www/" + uURL)) {
							webView.loadUrl("file:///android_asset/www/" + uURL);
						}
					}
					ret = true;
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}
				return ret;

			}
		};

		CordovaChromeClient chromeClient = new CordovaChromeClient(this, webView) {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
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
				// A title of "Error" is shown as blank. Titles are only ever appended, so onClick
				// takes the second-to-last entry as the previous page's title.
				if (title.equals("Error"))
					title = "";
				titleView.setText(title);
				titleHistory.add(title);
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> valueCallback, String accept, String capture) {
				// Legacy chooser entry point: the callback is stored and permissions are
				// requested; onPermissionGranted or onPermissionDenied with 0x0112 then opens the
				// chooser or answers null.
				uploadCallback = valueCallback;
				requestFilePermissions();
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
				uploadCallbackLollipop = valueCallback;
				requestFilePermissions();
				// Returning true tells the web view the callback will be answered later, from
				// onActivityResult or cancelFileChooser.
				return true;
			}
		};
		webView.init(this, webClient, chromeClient, Config.getPluginEntries(), Config.getWhitelist(), Config.getExternalWhitelist(), Config.getPreferences());
	}

	private void adjustImageSize() {
		// 宽度设置为屏幕的宽度，高度自适应
		webView.loadUrl("javascript:(function(){var objs = document.getElementsByTagName('img'); " + "for(var i=0;i<objs.length;i++)  " + "{"
				+ "var img = objs[i]; " + "      img.style.maxWidth = '100%'; img.style.height = 'auto';  " + "}" + "})()");
	}

	private void requestFilePermissions() {
		checkAndRequestPermissions(new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA",
				"android.permission.WRITE_EXTERNAL_STORAGE" }, 0x0112);
	}

	/**
	 * 0x0112 continues a pending file upload; 0x0113 marks the startup permissions granted and
	 * launches any plugin intent that was deferred, clearing it so it runs only once.
	 */
	@Override
	public void onPermissionGranted(int requestCode) {
		super.onPermissionGranted(requestCode);
		if (requestCode == 0x0112) {
			openImageChooser();
		} else if (requestCode == 0x0113) {
			permissionsGranted = true;
			if (pendingPluginIntent != null) {
				startActivityForResult(pendingPluginIntent, pendingPluginRequestCode);
				pendingPluginIntent = null;
			}
		}

	}

	@Override
	public void onPermissionDenied(int requestCode) {
		super.onPermissionDenied(requestCode);
		ToastUtil.showCenter(this, R.string.request_permission);
		if (requestCode == 0x0112) {
			cancelFileChooser();
		} else if (requestCode == 0x0113 && pendingPluginIntent != null) {
			pendingPluginIntent = null;
			onActivityResult(pendingPluginRequestCode, RESULT_CANCELED, null);
		}
	}

	/** 没能打开选择器时，告诉页面没有选中文件 */
	private void cancelFileChooser() {
		if (uploadCallback != null) {
			uploadCallback.onReceiveValue(null);
		}
		if (uploadCallbackLollipop != null) {
			uploadCallbackLollipop.onReceiveValue(null);
		}
		uploadCallback = null;
		uploadCallbackLollipop = null;
	}

	private void openImageChooser() {
		SDUtils sdUtils = SDUtils.getSDUtils();
		if (!sdUtils.sdState) {
			cancelFileChooser();
			return;
		}
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (i.resolveActivity(getPackageManager()) != null) {
			File file = sdUtils.createVelnetoDir();
			File photoFile = new File(file, System.currentTimeMillis() + ".jpg");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
				String packName = CommUtils.getPackageName(this);
				String authority = packName + ".fileprovider";
				cameraImageUri = FileProvider.getUriForFile(this, authority, photoFile);
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				cameraImageUri = Uri.fromFile(photoFile);
			}
			if (cameraImageUri != null) {
				i.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			} else {
				i = null;
			}
		}
		Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.addCategory("android.intent.category.OPENABLE");
		intent.setType("image/*");
		// set intent to intent selector who can choice camara or file
		Intent chooser = new Intent("android.intent.action.CHOOSER");
		chooser.putExtra("android.intent.extra.INTENT", intent);
		chooser.putExtra("android.intent.extra.TITLE", "Chooser");

		// An empty array when the camera intent was dropped because no Uri could be made.
		Intent[] arrayOfIntent = i != null ? new Intent[] { i } : new Intent[0];
		chooser.putExtra("android.intent.extra.INITIAL_INTENTS", arrayOfIntent);
		startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE);
	}

	private void requestInitPermissions() {
		// Same set as the file chooser request plus READ_CONTACTS, under request code 0x0113.
		checkAndRequestPermissions(new String[] { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA",
				"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS" }, 0x0113);
	}

	/**
	 * Page script calls this on a web view background thread, so the reply script is posted to the
	 * view's thread. The file path is examDir + "data_<examId>/" + filename. A filename such as
	 * "../../x" that resolves outside examDir gets no reply at all, and before permissions are
	 * granted the call only asks for them again.
	 */
	@JavascriptInterface
	public void examGetQuestionImg(int questionId, String filename) {
		if (!permissionsGranted) {
			requestInitPermissions();
		} else {
			LogUtils.logE(TAG, "examSetQuestionImg() questionId:" + questionId + "," + filename);
			String examDir = SDUtils.getExamDir();
			String conent = examDir.concat(MessageFormat.format("data_{0}/", examId)).concat(filename);
			LogUtils.logE(TAG, "examGetQuestionImg:" + conent);
			if (!isInsideDir(examDir, conent)) {
				return;
			}
			final String imageBase64String = SDUtils.getImageStr(conent);
			final String scriptStr = "javascript:examSetQuestionImg(" + questionId + ",'" + imageBase64String + "')";
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(scriptStr);
				}
			});
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator added to the
	 * prefix keeps "/d/exam2" from counting as inside "/d/exam". Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void loadExamPage() {
		// For examId "42" this gives examBaseUrl + "data_42/data.42.json".
		String jsonRUL = examBaseUrl.concat(MessageFormat.format("data_{0}/data.{1}.json", examId, examId));
		SDUtils sdUtils = SDUtils.getSDUtils();
		if (sdUtils.sdState) {
			boolean isFileExist = sdUtils.isFileExist(jsonRUL);
			// A download starts only when the file is missing and all three exam values are set;
			// the detail script is still built and loaded right away, and loaded again from
			// UNZIP_DONE once the archive is unpacked.
			if (!isFileExist && examBaseUrl != null && examAccount != null && examId != null) {
				startExamDownload(examBaseUrl, examAccount, examId);
			}
			final String scriptStr = sdUtils.getExamDetail(jsonRUL, examAccount, examId);
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(scriptStr);
					LogUtils.logE(TAG, "加载完成");
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
			});
		}

	}

	/**
	 * The dialog's cancel button only sets the thread's cancelled flag. The handler is created
	 * here on the UI thread, so the thread's progress messages are handled there.
	 */
	private void startExamDownload(String uLocalResourceUrl, String uDownloadAppId, String uDownloadVersionId) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("下载中…");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (downloadTask != null) {
					downloadTask.setCancelled(true);
				}
			}
		});
		progressDialog.show();
		String startFileName = UrlBean.getInstance().getExamDownloadURL(uDownloadVersionId);
		downloadHandler = new DownloadHandler(this);
		downloadTask = new FileDownloadThread(uLocalResourceUrl, uDownloadAppId, uDownloadVersionId, downloadHandler, startFileName);
		downloadTask.start();
	}

	public class DownloadHandler extends Handler {
		/**
		 * A weak reference, so that queued messages do not keep a closed activity alive; messages
		 * arriving after it is collected are ignored.
		 */
		WeakReference<Activity> activityRef;

		public DownloadHandler(Activity activity) {
			activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			Activity activity = activityRef.get();
			if (activity == null || Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case 0:
				// Both the maximum and the progress are divided by 1024, so they stay on one
				// scale, e.g. arg1 3145728 sets a maximum of 3072.
				progressDialog.setMax(msg.arg1 / 1024);
				break;
			case 1:
				progressDialog.setProgress(msg.arg1 / 1024);
				break;

			case 4:
				progressDialog.dismiss();
				break;
			case 3:// 下载出错
				ToastUtil.showCenter(activity, "下载出错!");
				progressDialog.dismiss();
				break;
			case ZipUtil.UNZIP_START:
				LogUtils.logE(TAG, "开始解压!");
				break;
			case ZipUtil.UNZIP_PROGRESS:
				Bundle bundle = msg.getData();
				LogUtils.logE(TAG, bundle.getInt("PERCENT") + " ");
				break;
			case ZipUtil.UNZIP_DONE:
				LogUtils.logE(TAG, "解压完成!");
				// The archive is now unpacked, so loadExamPage finds the JSON file and loads its
				// detail script.
				loadExamPage();
				break;
			case ZipUtil.UNZIP_ERROR:
				LogUtils.logE(TAG, "解压错误");
				ToastUtil.showCenter(activity, "解压出错!");
				break;
			case -1:// 下载失败
				String error = msg.getData().getString("error");
				ToastUtil.showCenter(activity, "下载失败!");
				break;
			}
		}
	}

	@Override
	protected void bindEvents() {
		backButton.setOnClickListener(this);
		webView.setDownloadListener(this);
	}

	public DefaultPresenter goBack() {
		return new DefaultPresenter();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity outright rather than going back in page history; while a custom
		// view is showing the key goes to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !customViewShowing) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * A null message or no current user leaves the page unloaded. A blank consumer defaults to
	 * "1". After the OAuth post, the returned code is appended, so "page" becomes "page?code=abc"
	 * and "page?a=1" becomes "page?a=1&code=abc". The page is then loaded and the message marked
	 * read. Exceptions thrown while building the request are only printed.
	 */
	private void authorizeFromPush(final PushMessageBean messageBean) {
		if (messageBean != null) {
			try {
				LogUtils.logE(TAG, "开始鉴权，URL=" + url);
				if (StringUtil.isBlank(messageBean.getConsumer())) {
					messageBean.setConsumer("1");
				}
				User user = getCurUser();
				if (user != null) {
					CreateAuthorisationCodeDto tokenRequestBean = new CreateAuthorisationCodeDto();
					tokenRequestBean.setConsumerkey(messageBean.getConsumer());
					tokenRequestBean.setUid(user.getId());
					tokenRequestBean.setRedirecturl(url);
					tokenRequestBean.setScopes("");
					tokenRequestBean.setBusinessdomain("1");
					Gson gson = new Gson();
					String authBean = gson.toJson(tokenRequestBean);
					String oauthUrl = UrlBean.getInstance().appOauth_POST();
					HttpClient.getInstance().postJson(oauthUrl, 0, authBean, new SilentCallback<Oauth2CodeDto>() {

						@Override
						public void onError(String message, int requestCode) {
							super.onError(message, requestCode);
						}

						@Override
						public void onFailure(Call call, Exception e, int requestCode) {
							ToastUtil.showCenter(WebViewTitleActivity.this, "消息鉴权失败");
						}

						@Override
						public void onResponse(Oauth2CodeDto response, int requestCode) {
							handleOauthCode(response, requestCode);
						}

						public void handleOauthCode(Oauth2CodeDto code, int requestCode) {
							if (code == null) {
								ToastUtil.showCenter(WebViewTitleActivity.this, "消息鉴权失败");
							} else {
								String resultCode = code.getCode();
								if (StringUtil.isNotBlank(url)) {
									if (url.contains("?")) {
										url += "&code=" + resultCode;
									} else {
										url += "?code=" + resultCode;
									}
									loadUrlByCode(0);
									if (pushMessage != null) {
										updateMessageStatus(pushMessage.getMessagetype(), pushMessage.getObjectid());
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

	private void updateMessageStatus(String type, String objectId) {
		User user = getCurUser();
		if (user != null) {
			// The user id is turned into a String first, so MessageFormat does not add grouping,
			// as 12345 would become "12,345".
			String url = MessageFormat.format(UrlBean.getInstance().updateNotificationStatus_POST(), type, String.valueOf(user.getId()), objectId, "1");
			// Sent with GET to the filled template; a reply is only logged and a failure is
			// ignored.
			HttpClient.getInstance().get(url, 1, new SilentCallback() {
				@Override
				public void onError(String message, int requestCode) {
					super.onError(message, requestCode);
				}

				@Override
				public void onFailure(Call call, Exception e, int requestCode) {
				}

				@Override
				public void onResponse(Object response, int requestCode) {
					handleMessageStatus((String)response, requestCode);
				}

				public void handleMessageStatus(String code, int requestCode) {
					LogUtils.logE(TAG,  "消息状态标记为已读成功");
				}
			});
		}
	}

	private void loadUrlByCode(int requestCode) {
		// Loads whatever url holds at the time, including a code appended by authorizeFromPush.
		webView.loadUrl(url);
	}

	private void finishPageLoad() {
		dismissLoadingDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Config.init(this);
		// Config.init runs on every resume. The first resume only records the state; later ones
		// pass the keep-running flags to the web view.
		if (this.lifecycleState == STATE_INIT) {
			// 第一次resume时跳过Cordova的恢复处理
			this.lifecycleState = STATE_RESUMED;
			return;
		} else if (webView != null) {
			webView.handleResume(this.keepRunning, this.activityResultKeepRunning);

			// The condition reduces to activityResultKeepRunning being true: if keepRunning was
			// true before a plugin launch set it false, it is restored to true here.
			if ((!this.keepRunning || this.activityResultKeepRunning) && this.activityResultKeepRunning) {
				// 恢复启动其他Activity之前的keepRunning标志位
				this.keepRunning = this.activityResultKeepRunning;
				this.activityResultKeepRunning = false;
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.lifecycleState != STATE_DESTROYED && webView != null) {
			webView.handlePause(this.keepRunning);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.handleDestroy();
		} else {
			// 这里设置STATE_DESTROYED标志位就为了后来onPause时候不再调用handlePause()
			this.lifecycleState = STATE_DESTROYED;
		}
		if (downloadTask != null) {
			// Removes any pending posts of the download thread from the handler and drops both
			// references.
			downloadHandler.removeCallbacks(downloadTask);
			downloadTask = null;
			downloadHandler = null;
		}
	}

	@Override
	public void showLoading() {
	}
	@Override
	public void hideLoading() {
	}
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Uri uri = Uri.parse(url);
		Intent while_intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(while_intent);

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.webview_back:
			// With titles [A, B] going back shows A; after a load error, or with no history left,
			// the activity closes instead.
			if (webView.canGoBack()) {
				if (pageError) {
					finish();
				} else {
					webView.goBack();
					if (titleHistory != null && titleHistory.size() > 1) {
						String backTitle = titleHistory.get(titleHistory.size() - 2);
						if (StringUtil.isNotBlank(backTitle)) {
							titleView.setText(backTitle);
						}
					}
				}
			} else {
				finish();
			}
			break;
		}
	}

	@Override
	public void startActivityForResult(CordovaPlugin activityResultPlugin, Intent intent, int requestCode) {
		this.activityResultPlugin = activityResultPlugin;
		this.activityResultKeepRunning = this.keepRunning;

		// Activities started from plugins pause the JavaScript
		if (activityResultPlugin != null) {
			this.keepRunning = false;
		}
		if (!permissionsGranted) {
			// 授权后再打开
			pendingPluginIntent = intent;
			pendingPluginRequestCode = requestCode;
			requestInitPermissions();
		} else {
			super.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultPlugin = plugin;
	}

	// Plugin to call when activity result is received
	private CordovaPlugin activityResultPlugin = null;
	/**
	 * The keepRunning value saved at a plugin launch; onResume restores it and then resets this to
	 * false.
	 */
	protected boolean activityResultKeepRunning;
	// Keep running the JavaScript when an Activity is launched
	protected boolean keepRunning = true;

	/**
	 * Name of a plugin looked up in onActivityResult when no result plugin is set.
	 */
	private String pluginServiceName;

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
			Uri result = null;
			Uri[] results = null;
			if (resultCode == RESULT_OK) {
				if (null != uploadCallback) {
					result = intent == null || intent.getData() == null ? cameraImageUri : intent.getData();
					LogUtils.logE(TAG, "4.0+  data=" + result);
				}
				if (null != uploadCallbackLollipop) {
					if (intent != null && intent.getData() != null) {
						results = new Uri[] { intent.getData() };
					} else {
						results = new Uri[] { cameraImageUri };
					}
					LogUtils.logE(TAG, "5.0+  results=" + results);
				}
			}
			if (null != uploadCallback) {
				uploadCallback.onReceiveValue(result);
			}
			if (null != uploadCallbackLollipop) {
				uploadCallbackLollipop.onReceiveValue(results);
			}
			cameraImageUri = null;
			uploadCallback = null;
			uploadCallbackLollipop = null;
		}

		CordovaPlugin callback = this.activityResultPlugin;

		if (callback == null && this.pluginServiceName != null) {
			callback = this.webView.pluginManager.getPlugin(this.pluginServiceName);
			this.activityResultPlugin = callback;

		}

		if (callback != null) {
			callback.onActivityResult(requestCode, resultCode, intent);
		}

	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	@Override
	public ExecutorService getThreadPool() {
		return this.threadPool;
	}

}
