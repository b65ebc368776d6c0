/*
 * Runs SMS-code login. The user picks or types an account name and mobile number, requests an SMS
 * code that starts a resend countdown, then submits that code. Login is a chain of three GET
 * requests handled by one callback class that switches on request id: the login response yields a
 * code for the oauth request, the token from that gives a user id for the user-info request, and
 * the user-info result is saved before moving to the main screen. The loading dialog stays open
 * across the chain and is dismissed when a step fails or at the end. On start, unless the
 * logged-out flag is set, the saved current user is logged in automatically with an empty code.
 */
package com.velneto.app.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.AccessTokenDto;
import com.velneto.app.bean.MobileLoginDto;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.LoginUser;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.db.LoginUserHelper;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.logic.DeviceBindLogic;
import com.velneto.app.logic.NetStateLogic;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.AppSession;
import com.velneto.app.param.RequestParams;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.util.AppUtil;
import com.velneto.app.util.LogUtils;
import com.velneto.app.util.SoftKeyBoardListener;
import com.velneto.app.util.ToastUtil;
import com.velneto.app.view.LoginUserNameView;
import com.velneto.app.widget.CustomEditText;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录页
 */
public class LoginActivity extends BaseMvpActivity implements
		View.OnClickListener {

	private static final String TAG = LoginActivity.class.getName();

	@Override
	public BasePresenter createPresenter() {
		return goBack();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

		// finishLogin writes this flag as false; while it reads true, the screen waits for a
		// manual login instead of logging in automatically.
		final boolean loginOut = PreferenceStore.getBoolean(this,
				"KEY_LOGIN_OUT", false);
		// The layout is built before the automatic login because the response handlers read and
		// change its views.
		initLoginViews();
		if(!loginOut)
			login(true);
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void bindEvents() {

	}

	public DefaultPresenter goBack() {
		return new DefaultPresenter();
	}



	private LoginUser loginUser;


	public void openAppSettings() {

		// Builds one loading dialog the first time and reuses it afterwards; touches outside the
		// dialog do not close it, so it stays up until dismissLoading runs.
		if (loadingDialog == null) {
			loadingDialog = new Dialog(LoginActivity.this,
					R.style.customDialog);
			loadingDialog.setContentView(R.layout.loading_dialog);
			loadingDialog.setCanceledOnTouchOutside(false);
		}

		loadingDialog.show();
	}

	private void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public void showLoading(){

	}
	@Override
	public void hideLoading(){
		
	}
	private Dialog loadingDialog;
	public final int msgReserved = 103;
	/**
	 * 获取手机号码，账户名称成功 msg.obj=loginUser
	 */
	public final int msgLoginName = 104;
	/**
	 * Posted by the countdown TimerTask once per second, so the handler can update the button on
	 * the main thread.
	 */
	public final int msgCountdownTick = 105;



	/**
	 * 恢复已保存的用户信息
	 */
	private void restoreSavedLogin() {

		List<LoginUser> allUsers = LoginUserHelper.getAllUsers();
		// Fields are filled from the current user only when at least one user is stored; otherwise
		// the name view is cleared.
		if (allUsers != null && !allUsers.isEmpty()) {

			loginUser =LoginUserHelper.getCurrentUser(this);
			userNameView.setLoginName(loginUser.getName());
			phoneEdit.setText(loginUser.getMobile());

		} else {
			userNameView.setLoginName("");
		}

	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send_code:
			// The button is disabled ("Fetching...") before the request; every failure path of the
			// SMS request re-enables it.
			setCodeButton("获取中...", false);

			requestSmsCode();
			break;

		case R.id.btn_login:
			final String loginName = userNameView.getLoginName();
			final String phone = phoneEdit.getText().toString();
			final String verifyCode = codeEdit.getText().toString();

			if (validateInput(loginName, phone, verifyCode)) {

				// loginUser stays null when no saved user was restored or picked; login(false) and
				// parseLoginResponse read its name, so it is filled here first.
				if (loginUser == null) {
					loginUser = new LoginUser();
				}
				loginUser.setName(loginName);
				loginUser.setMobile(phone);

				login(false);

			}
			break;
		}

	}

	// login
	private final int loginRequestId = 106;
	private final int oauthRequestId = 107;
	private final int userInfoRequestId = 108;
	private final int smsRequestId = 109;
	/**
	 * Counts the login responses per account name since the last success, and the count is sent as
	 * errorcount. Example for one account: the first attempt sends 0 and its response stores 1;
	 * the second attempt sends 1 and stores 2; a successful response clears every entry.
	 */
	private Map<String, Integer> errorCounts = new HashMap<String, Integer>();
	private void login(boolean isAuto) {

		String loginName = "";
		String mobile = "";
		String verifyCode = "";
		int errorCount = 0;

		if (isAuto) {

			// Automatic login uses the stored current user with an empty verification code; with
			// no stored user, it rebuilds the form and sends nothing.
			loginUser = LoginUserHelper.getCurrentUser(this);
			if (loginUser == null) {

				initLoginViews();
				return;
			}

			loginName = loginUser.getName();
			mobile = loginUser.getMobile();

		} else {

			// A manual login reads the count for the account, defaulting to 0 when the account has
			// no entry yet.
			if (errorCounts.get(loginUser.getName()) != null) {
				errorCount = errorCounts.get(loginUser.getName());
			}

			verifyCode = codeEdit.getText().toString();
			mobile = phoneEdit.getText().toString();
			loginName = userNameView.getLoginName();

		}

		openAppSettings();

		String url = UrlBean.getInstance().loginByVerificationCode_GET();
		HashMap<String, String> params = RequestParams.getInstance()
				.getCommonParams();
		// grant_type tells the server an automatic login ("authorization") from a login with an
		// SMS code ("authorization_code").
		if (isAuto) {
			params.put("grant_type", "authorization");
		} else {
			params.put("grant_type", "authorization_code");
		}

		params.put("mobile", mobile);
		params.put("name", loginName);
		params.put("code", verifyCode);
		params.put("errorcount", String.valueOf(errorCount));

		HttpClient.getInstance().getWithParams(url, loginRequestId, params,
				new LoginCallback());
	}

	/**
	 * Stays true until initLoginViews first runs; showError, showErrorRes and parseLoginResponse
	 * build the form only while it is true, so after that they only show a toast.
	 */
	private boolean layoutPending = true;

	/**
	 * A new instance is created for each request, and handleResponse chooses the next step from
	 * the request id the client passes back.
	 */
	private class LoginCallback extends SilentCallback {

		@Override
		public void onResponse(Object response, int requestId) {
			// SilentCallback is used raw here, so each response is treated as a String body.
			handleResponse((String)response,requestId);
		}

		@Override
		public void onFailure(okhttp3.Call call, Exception error, int requestId) {
			dismissLoading();
			// The failure message is shown, and logged together with the request id.
			showError(error.getMessage());
			
			LogUtils.logE(TAG, "request Id="+requestId+"--"+error.getMessage());
			if(requestId==smsRequestId){
				ToastUtil.showCenter(LoginActivity.this, R.string.network_not_to_used_data_error);
				setCodeButton("获取验证码", true);
			}
		}
		
		

		@Override
		public void onError(String responseString, int requestId) {
			super.onError(responseString, requestId);
			
			dismissLoading();
			if(requestId==smsRequestId){
				setCodeButton("获取验证码", true);
			}
		}

		public void handleResponse(String json, int bizId) {

			// 响应中含有令牌等敏感信息，不写入日志
			LogUtils.logE(TAG, "request Id="+bizId);
			
			// An empty body ends the step. The toast depends on whether the network is connected,
			// the loading dialog is closed, and the SMS button is re-enabled for an SMS request.
			if(TextUtils.isEmpty(json)) {
				if(NetStateLogic.isNetworkConnected()){
					ToastUtil.showCenter(LoginActivity.this, R.string.network_not_to_force);
				}else
					ToastUtil.showCenter(LoginActivity.this, R.string.network_not_to_used);
				
				dismissLoading();
				if(bizId==smsRequestId){
					setCodeButton("获取验证码", true);
				}
				return;
			}

			switch (bizId) {
			case loginRequestId: {// get mobile login

				// An empty code means the login failed, and the chain stops here.
				final String verifyCode = parseLoginResponse(json);

				if (!TextUtils.isEmpty(verifyCode)) {
					requestOauth(verifyCode);
				} else {
					dismissLoading();
				}
			}
				break;
			case smsRequestId: {
				final MobileLoginDto msg = new Gson().fromJson(json,
						MobileLoginDto.class);
				if (msg == null) {
					ToastUtil.showCenter(LoginActivity.this, R.string.code_fail);
					setCodeButton("获取验证码", true);
				} else if (msg.isIssuccess()) {
					final String captcha = msg.getCode();
					final String phone = phoneEdit.getText().toString();
					// Masks the middle of the number: "13812345678" becomes "138" + "*****" +
					// "678". The number must have at least 8 characters for the substrings. The
					// message reads: SMS code sent to {0}, enter it within 5 minutes, and contact
					// support if it does not arrive.
					final String format = MessageFormat
							.format("短信验证码已发送至{0}，请在5分钟内完成输入验证,如未收到短信,请联系客服",
									phone.substring(0, 3)
											.concat("*****")
											.concat(phone.substring(8)));

					// For the SMS request, the code field holds the countdown length in seconds
					// and must be integer text for parseInt.
					int countdown = Integer.parseInt(captcha);
					startCountdown(countdown);

					messageText.setText(format);
				} else {
					ToastUtil.showCenter(LoginActivity.this, msg.getMessage());
					setCodeButton("获取验证码", true);
				}
			}
				break;
			case oauthRequestId: {
				int userId = parseAccessToken(json);
				
				// parseAccessToken returns 0 when no token was parsed, so only a positive id
				// continues the chain.
				if (userId > 0) {
					requestUserInfo(userId);
				} else{
					dismissLoading();
				}
			}
				break;
			case userInfoRequestId: {

				final boolean result = saveUserInfo(json);
				if (result) {
					finishLogin();
				}else{
					dismissLoading();
				}
			}

				break;
			}
		}
	}

	/**
	 * 调用接口成功，完成登录的最后跳转工作
	 */
	private void finishLogin() {
		dismissLoading();
		// Push registration starts only after the user has been saved to the session.
		DeviceBindLogic.startPushManager(this);

		// Clearing the logged-out flag makes the next launch try the automatic login.
		PreferenceStore.saveBoolean(this,
				"KEY_LOGIN_OUT", false);
		AppUtil.startActivity(LoginActivity.this,
				ZhdjActivity2.class);
		finish();
		// The fade transition is requested right after finish so it applies to leaving this
		// screen.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * 解析获取用户信息返回的用户Json并保存
	 * 
	 * @param json
	 * @return
	 */
	private boolean saveUserInfo(String json) {
		final User u = new Gson().fromJson(json, User.class);
		if (u == null) {
			showErrorRes(R.string.curuser_fail);

			return false;
		} else {
			User curUser = PreferenceStore.getCurUser(this);
			if (curUser != null) {
				// Stored preferences are cleared only when a different user logs in, and this
				// happens before the new user is saved, so the new data is not wiped.
				if (curUser.getId() != u.getId()) {// 同一用户再次登录，偏好不应清空
					PreferenceStore.clearPreferences(this);
				}
			}

			PreferenceStore.saveCurUser(this, json);
			AppSession.getInstance().setUser(u);
			// Stores the name and mobile pair so that later launches can restore and log in this
			// account.
			LoginUserHelper.saveUser(this, loginUser);

			return true;
		}
	}

	/**
	 * 解析token令牌并保存
	 * 
	 * @param json
	 */
	private int parseAccessToken(String json) {
		AccessTokenDto accessToken;
		if (!TextUtils.isEmpty(json)) {
			accessToken = new Gson().fromJson(json, AccessTokenDto.class);
		} else {
			accessToken = null;
		}

		int userId = 0;
		if (accessToken == null) {
			showErrorRes(R.string.login_fail);

		} else {
			// The token is kept in the session before the user-info request is sent.
			AppSession.getInstance().setAccessToken(accessToken);
			userId = accessToken.getUid();
		}
		return userId;
	}

	/**
	 * 解析登录验证码响应
	 * 
	 * @param json
	 * @return
	 */
	private String parseLoginResponse(String json) {
		final String account = loginUser.getName();
		// The counter rises on every login response, including successful ones; a success then
		// clears the whole map.
		if (errorCounts.containsKey(account)) {
			errorCounts.put(account, errorCounts.get(account).intValue() + 1);
		} else {
			errorCounts.put(account, 1);
		}

		final MobileLoginDto msg = new Gson().fromJson(json,
				MobileLoginDto.class);
		if (msg == null) {
			showErrorRes(R.string.login_fail);
		} else if (msg.isIssuccess()) {
			errorCounts.clear();
			return msg.getCode();
		} else {
			// The form is built if it is still pending, so the server's message appears over it.
			if (layoutPending) {
				initLoginViews();
			}
			ToastUtil.showCenter(this, msg.getMessage());
		}
		return "";
	}

	/**
	 * 调用接口获取用户信息
	 * @param userId
	 */
	private void requestUserInfo(int userId) {
		
		
		final String url = UrlBean.getInstance().getUser_GET();
		final HashMap<String, String> params = RequestParams.getInstance()
				.getTokenParams();
		// The request uses the token parameters plus the user id taken from the oauth response.
		params.put("id", String.valueOf(userId));
		HttpClient.getInstance()
				.getWithParams(url, userInfoRequestId, params, new LoginCallback());
	}

	/**
	 * 调用接口使用验证码校验身份并获取AccessToken
	 * @param verifyCode
	 */
	private void requestOauth(String verifyCode) {
		
		final String url = UrlBean.getInstance().oauth_GET();
		
		final HashMap<String, String> params = RequestParams.getInstance().getAuthorizationParams();
		// The code from the login response is sent to the oauth endpoint to obtain the access
		// token.
		params.put("code", verifyCode);
		HttpClient.getInstance().getWithParams(url, oauthRequestId, params, new LoginCallback());
	}

	private void initLoginViews() {

		// Cleared first, so error paths reached during the rest of the setup do not build the form
		// again.
		layoutPending = false;

		setContentView(R.layout.activity_login);

		userNameView = (LoginUserNameView) findViewById(R.id.et_name);
		loginButton = (Button) findViewById(R.id.btn_login);
		resignText = (TextView) findViewById(R.id.btn_resign);
		messageText = (TextView) findViewById(R.id.view_send_message);
		sendCodeButton = (Button) findViewById(R.id.btn_send_code);
		codeEdit = (CustomEditText) findViewById(R.id.et_code);
		phoneEdit = (CustomEditText) findViewById(R.id.et_phone);
		headImage = (ImageView) findViewById(R.id.login_head);
		rootLayout = (LinearLayout) findViewById(R.id.root);

		// The name view posts msgLoginName, carrying the chosen LoginUser, to the handler below.
		userNameView.setDataChangeHandler(handler, msgLoginName);
		loginButton.setOnClickListener(this);
		resignText.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);

		String versionName = AppSession.getInstance().getVersionName(LoginActivity.this);
		resignText.setText(new StringBuilder().append("版本号: v").append(versionName).toString());

		DisplayMetrics localDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(
				localDisplayMetrics);
		int heightPixels = localDisplayMetrics.heightPixels;
		// The root scrolls up by a third of the screen while the keyboard shows; for example, a
		// 1920-pixel-high display gives an offset of 640.
		scrollOffset = (heightPixels / 3);

		SoftKeyBoardListener.setListener(this,
				new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
					@Override
					public void keyBoardShow(int height) {
						rootLayout.scrollTo(0, scrollOffset);
					}

					@Override
					public void keyBoardHide(int height) {
						rootLayout.scrollTo(0, 0);
					}
				});

		// Runs last because it fills views that were only just found.
		restoreSavedLogin();
	}

	private LinearLayout rootLayout;
	private int scrollOffset;
	private Button loginButton;
	private TextView resignText;
	/** 短信验证码框控件 够发送验证码时需要编辑该控件idView **/
	private TextView messageText;
	private Button sendCodeButton;
	/** 用户账号输入控件 **/
	private LoginUserNameView userNameView;
	/** 电话输入控件 **/
	private CustomEditText phoneEdit;
	/** 验证码输入控件 **/
	private CustomEditText codeEdit;
	/** 登录头像 **/
	private ImageView headImage;

	/**
	 * 请求发送短信验证码
	 */
	private void requestSmsCode() {
		final String loginName = userNameView.getLoginName();
	

		// The name and phone must both be present before an SMS code is requested; otherwise the
		// button is re-enabled.
		if (TextUtils.isEmpty(loginName)) {// 未输入登录名称
			ToastUtil.showCenter(this, R.string.no_name);
			setCodeButton("获取验证码", true);
		} else {
			final String phone = phoneEdit.getText().toString();
			
			if (TextUtils.isEmpty(phone)) {// 未输入登录手机号码
				ToastUtil.showCenter(this, R.string.no_phone);
				setCodeButton("获取验证码", true);
			} else {

				// Clears the previous "code sent" message before a new request.
				messageText.setText("");// 初始化消息

				// 调用接口获取请求
				final HashMap<String, String> params = RequestParams.getInstance()
						.getCommonParams();
				params.put("grant_type", "authorization_code");
				params.put("mobile", phone);
				params.put("name", loginName);
				final String loginDynamicPassword_GET = UrlBean.getInstance()
						.getLoginDynamicPassword_GET();
				HttpClient.getInstance().getWithParams(
						loginDynamicPassword_GET, smsRequestId, params,
						new LoginCallback());

			}
		}
	}

	
	/**
	 * Written by the timer thread and read by the main-thread handler to label the resend button.
	 */
	int countdown = 0;
	/** 倒计时用的定时器 */
	Timer countdownTimer;

	/**
	 * 开启获取验证码倒计时
	 */
	private void startCountdown(int limitedSecends) {

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread, so the button is updated through the handler and not
				// here.
				countdown--;
				handler.sendEmptyMessage(msgCountdownTick);
			}
		};
		countdown = limitedSecends;

		if (countdownTimer == null) {
			// Created as a daemon timer, so it does not keep the process alive; it is recreated
			// after the countdown ends.
			countdownTimer = new Timer(true);
		}
		// 0.2秒之后执行 ，每隔1秒执行一次此任务
		countdownTimer.schedule(task, 200, 1000);
	}

	/**
	 * 设置获取验证码按钮样式
	 * 
	 * @param text
	 * @param enable
	 */
	private void setCodeButton(String text, boolean enable) {
		sendCodeButton.setText(text);
		sendCodeButton.setEnabled(enable);
		// Enabled: black text, enabled background, fully opaque; disabled: white text at a quarter
		// opacity.
		if (enable) {
			sendCodeButton.setTextColor(Color.parseColor("#000000"));
			sendCodeButton.setBackgroundResource(R.drawable.login_codebutton_enable);
			sendCodeButton.setAlpha(1.0f);
		} else {
			sendCodeButton.setTextColor(Color.parseColor("#FFFFFF"));
			sendCodeButton.setBackgroundResource(R.drawable.login_codebutton);
			sendCodeButton.setAlpha(0.25f);
		}
	}

	/**
	 * 验证输入
	 * 
	 * @return
	 */
	private boolean validateInput(final String loginName, final String phone,
			final String verifyCode) {

		// Checks the fields in the order name, phone, code, and shows a toast only for the first
		// missing one; returns true only when all three are present.
		if (TextUtils.isEmpty(loginName)) {// 未输入登录名称
			ToastUtil.showCenter(this, R.string.no_name);

		} else if (TextUtils.isEmpty(phone)) {// 未输入登录手机号码
			ToastUtil.showCenter(this, R.string.no_phone);

		} else if (TextUtils.isEmpty(verifyCode)) {// 未输入验证码
			ToastUtil.showCenter(this, R.string.no_security);
		} else {
			return true;
		}

		return false;
	}

	private void showErrorRes(int resId) {
		if (layoutPending) {
			initLoginViews();
		}
		ToastUtil.showCenter(this, resId);
	}

	private void showError(String msg) {
		if (layoutPending) {
			initLoginViews();
		}
		ToastUtil.showCenter(this, msg);
	}

	/**
	 * Bound to the main looper, so the timer thread and the name view can both post UI updates to
	 * it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgLoginName:

				// Selecting an account replaces loginUser, and the phone field follows it (it is
				// emptied when no user comes back).
				loginUser = (LoginUser) msg.obj;
				if (loginUser == null) {
					phoneEdit.setText("");
				} else {
					phoneEdit.setText(loginUser.getMobile());
				}

				break;
		

			case msgCountdownTick:

				// With 60 seconds, the first tick, 200 ms after start, shows "重发（59秒）", meaning
				// "Resend (59 s)".
				if (countdown > 0) {

					String format = "重发（" + countdown + "秒）";
					setCodeButton(format, false);
				} else {
					setCodeButton("获取验证码", true);
					// A cancelled Timer cannot take new tasks, so the field is set to null and
					// startCountdown creates a new timer next time.
					countdownTimer.cancel();
					countdownTimer = null;
				}
				break;
			}

			super.handleMessage(msg);
		};
	};

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
