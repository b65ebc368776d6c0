/*
 * Lets the user type feedback text, with optional email and QQ contact fields, and posts it as
 * JSON to the feedback endpoint. A text watcher keeps a red remaining-characters counter in step
 * with the content field. The submit menu item checks that the content is not empty, shows a
 * progress dialog and sends the request; the callbacks close that dialog and finish the screen
 * only on a positive result. Leaving through the back key or the title-bar view asks for
 * confirmation only when content has been typed.
 */
package com.velneto.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.CreateFeedbackResult;
import com.velneto.app.bean.Feedback;
import com.velneto.app.bean.User;
import com.velneto.app.bean.custom.UrlBean;
import com.velneto.app.http.HttpClient;
import com.velneto.app.http.SilentCallback;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.BasePresenter;
import com.velneto.app.mvpbase.DefaultPresenter;
import com.velneto.app.param.RequestParams;
import com.velneto.app.util.ToastUtil;
import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.HashMap;

import okhttp3.Call;

public class FeedbackActivity extends BaseMvpActivity implements
		DialogInterface.OnClickListener, TextWatcher {

	private EditText emailEdit;
	private EditText qqEdit;
	private EditText contentEdit;
	private AlertDialog exitDialog;
	/**
	 * HTML template for the counter, reading "you can still enter {0} characters"; MessageFormat
	 * fills {0} with the remaining count, which Html.fromHtml renders in red.
	 */
	private final String hintFormat = "<html><p>还可以输入<font color=\"#F54A4A\">{0}</font>字</p></html>";
	private TextView numberText;
	/**
	 * Used only to compute the counter: with 120 characters typed, the counter shows 500 - 120 =
	 * 380.
	 */
	private final int maxLength = 500;

	private TextView rightView;

	@Override
	public BasePresenter createPresenter() {
		return goBack();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		setContentView(R.layout.feedback);

		// The base class's back view also serves as the right-hand action; bindEvents routes its
		// click to confirmExit.
		rightView = getBackView();
		if (rightView != null) {
			rightView.setVisibility(View.VISIBLE);
		}

		getBackView().setVisibility(View.VISIBLE);
		contentEdit = (EditText) findViewById(R.id.feedback_et_content);
		emailEdit = (EditText) findViewById(R.id.feedback_et_email);
		qqEdit = (EditText) findViewById(R.id.feedback_et_qq);
		numberText = (TextView) findViewById(R.id.feedback_input_num);
	}

	@Override
	protected void initViews() {
		// Seeds the counter with the full 500 before any text-change event arrives.
		numberText.setText(Html.fromHtml(MessageFormat.format(hintFormat,
				String.valueOf(maxLength))));
		contentEdit.setSelection(0);
	}

	@Override
	protected void bindEvents() {
		// The activity is its own TextWatcher, and only onTextChanged does any work.
		contentEdit.addTextChangedListener(this);
		if (rightView != null) {
			rightView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmExit();
				}
			});
		}
	}

	public DefaultPresenter goBack() {
		return new DefaultPresenter();
	}

	@Override
	public void showLoading(){
		
	}
	@Override
	public void hideLoading(){
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.feedback_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Submitting goes through the empty-content check in openAppSettings, and the event is
		// still passed on to super.
		case R.id.submit:
			openAppSettings();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showToast(int id) {
		if(this==null)return;
		ToastUtil.showCenter(this, id);
	}

	private void openAppSettings() {
		String content = contentEdit.getText().toString();
		// Only the content field is required; email and QQ may be empty.
		if (TextUtils.isEmpty(content)) {
			showToast(R.string.feedback_content_tag);
		} else {
			submitFeedback();
		}
	}

	private void submitFeedback() {

		String qq = qqEdit.getText().toString();
		String email = emailEdit.getText().toString();
		String content = contentEdit.getText().toString();

		// The progress dialog ("Submitting...") opens before the request, and each callback below
		// dismisses it.
		showProgressDialog(false,"提交中...");

		sendFeedback(qq, email, content);

	}

	private void sendFeedback(String qq, String email, String content) {

		User user = getCurUser();

		Feedback fb = new Feedback();
		fb.setContent(content);
		fb.setEmail(email);
		fb.setQq(qq);
		// getCurUser() must return a logged-in user here; a null stops the submission before any
		// request is made.
		fb.setUid(user.getId());
		fb.setName(user.getRealname());
		fb.setBusinessdomain("1");

		// The Feedback bean is serialised by Gson into the POST body, while the token parameters
		// are appended to the URL through buildUrl.
		String json = new Gson().toJson(fb);
		String url = UrlBean.getInstance().feedback_POST();
		HashMap<String, String> params = RequestParams.getInstance()
				.getTokenParams();
		String signedUrl = RequestParams.getInstance()
				.buildUrl(url, params);
		// Request id 1 is passed back to the callbacks, but they do not inspect it.
		HttpClient.getInstance().postJson(signedUrl, 1, json, new SilentCallback<CreateFeedbackResult>(){

			@Override
			public void onResponse(CreateFeedbackResult response, int requestId) {
				handleResult(response,requestId);
			}
			
			@Override
			public void onError(String error, int requestId) {
				// After the base handling, this path only closes the dialog and shows no failure
				// toast, unlike onFailure.
				super.onError(error, requestId);
				dismissProgressDialog();
			}
			
			@Override
			public void onFailure(Call call, Exception error, int requestId) {
				dismissProgressDialog();
				showToast(R.string.feedback_fail);
			}
			
			public void handleResult(CreateFeedbackResult bean, int bizId) {
				
				dismissProgressDialog();
				// Success needs both a parsed body and isResult() true; a null body counts as
				// failure, and only success finishes the screen.
				if(bean!=null && bean.isResult()){
					showToast(R.string.feedback_success);
					finish();
				}else{
					showToast(R.string.feedback_fail);
				}
				
			}
		});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The count is recomputed from the full length on every edit, so pasting or deleting many
		// characters at once still gives the right number.
		numberText
				.setText(Html.fromHtml(MessageFormat.format(hintFormat,
						String.valueOf(maxLength - s.length()))));
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the screen is not closed directly; confirmExit decides instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void confirmExit() {
		String content = contentEdit.getText().toString();
		// With no typed content there is nothing to lose, so the screen closes without asking.
		if (TextUtils.isEmpty(content)) {
			finish();
		} else {
			showExitDialog();
		}
	}

	private void showExitDialog() {
		// Each call builds a new dialog, and exitDialog keeps only the latest one.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.feedback_exit_message);
		builder.setTitle(R.string.feedback_exit_title);

		builder.setPositiveButton(R.string.yes, this);
		builder.setNegativeButton(R.string.no, this);
		exitDialog = builder.create();
		exitDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The negative button only dismisses the dialog and leaves the user on the form.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
