/*
 * Runs the app's self-update check when constructed. It parses the version JSON, compares the
 * remote version with the installed version name, and shows an UpdateDialog when the remote
 * version is newer. Choosing to update downloads the APK in DownloadTask under a progress dialog
 * and hands the file to the system installer. Each path ends in finishUpdate, which reports
 * through UpdateCallback: true when there is nothing to update, the JSON yields nothing, or an
 * optional update is deferred, and false otherwise. Exiting from a forced update ends the process
 * instead. Because it builds dialogs and starts an AsyncTask, it must be constructed on the main
 * thread.
 */
package com.velneto.app.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velneto.app.R;
import com.velneto.app.bean.NewClientVersionDto;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.util.StringUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager implements View.OnClickListener {
	private Context context;

	/**
	 * Download folder under the external storage root; it is created on demand before the file is
	 * written.
	 */
	String downloadDir = Environment.getExternalStorageDirectory() + "/download/";

	private String apkSuffix = ".apk";

	private String downloadUrl;
	private String currentVersion;
	private String versionJson;

	/**
	 * Cancel flag: the cancel button clears it on the UI thread, and the download loop checks it
	 * before writing each chunk.
	 */
	private boolean proceed = true;

	/**
	 * The Content-Length of the response, used as the denominator for progress; getContentLength
	 * returns -1 when the server does not send it.
	 */
	private int totalBytes;

	private LayoutInflater inflater;
	private View progressView;
	private Button cancelButton;
	private TextView progressText;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
	private UpdateDialog updateDialog;
	private NewClientVersionDto versionInfo;
	private File apkFile;

	private UpdateCallback callback;

	public UpdateManager(Context context, String versionJson, UpdateCallback callback) {
		this.context = context;
		this.versionJson = versionJson;
		this.inflater = LayoutInflater.from(context);
		this.callback = callback;

		// The installed version has to be loaded first, because parseAndCheck compares against it
		// straight away.
		this.loadCurrentVersion();
		this.parseAndCheck();
	}

	private void parseAndCheck() {
		Gson gson = new Gson();
		// Gson returns null for null or empty input, and the else branch treats that as no update.
		versionInfo = gson.fromJson(versionJson, NewClientVersionDto.class);
		if (versionInfo != null) {
			this.checkVersion();
		} else {
			finishUpdate(true);
		}
	}

	/**
	 * The callback fires before the dialogs are dismissed, and both dismiss helpers also clear
	 * their fields.
	 */
	private void finishUpdate(boolean continueRegister) {
		if (this.callback != null) {
			this.callback.onFinished(continueRegister);
		}
		dismissUpdateDialog();
		dismissProgressDialog();
	}

	private void showProgressDialog() {
		// The progress views are inflated once and reused if the download is started again.
		if (progressView == null) {
			progressView = this.inflater.inflate(R.layout.update_layout, null);
			cancelButton = (Button) progressView.findViewById(R.id.cancel);
			progressText = (TextView) progressView.findViewById(R.id.pb_text);
			progressBar = (ProgressBar) progressView.findViewById(R.id.pb);
			cancelButton.setOnClickListener(this);
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The content view is set after show(), because show() runs the ProgressDialog's own
		// onCreate, which installs its default layout and would replace a view set earlier.
		progressDialog.setContentView(progressView);
	}

	private void dismissUpdateDialog() {
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
		updateDialog = null;
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	private void loadCurrentVersion() {
		this.currentVersion = getCurrentVersionName();
	}

	private void checkVersion() {
		String remoteVersion = versionInfo.getVersion();
		// A negative comparison is taken to mean the installed version is older. The remote
		// version is saved under "UpdateVersion" before the storage check.
		if (StringUtil.compareVersion(this.currentVersion, remoteVersion) < 0) {
			PreferenceStore.saveString(context, "UpdateVersion", remoteVersion);
			// Without mounted external storage the APK cannot be saved, so the check ends with
			// false.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				this.showToast("内存卡不可用");
				finishUpdate(false);
			} else {
				updateDialog = new UpdateDialog(context);
				if (versionInfo.isIsforce()) {
					// 强制更新：“稍后”按钮显示为立即更新，“立即更新”按钮显示为退出
					updateDialog.setVersionListener(new UpdateDialog.UpdateListener() {
						@Override
						public void onLater() {
							downloadUrl = versionInfo.getFullurl();
							new DownloadTask().execute(downloadUrl);
						}
						@Override
						public void onUpdate() {
							// Ends the process directly, so the callback is never called on this
							// path.
							System.exit(0);
						}});
					updateDialog.show();
                    // The texts are set after show() because the dialog's views exist only once
                    // its onCreate has run.
                    updateDialog.setTipAndButtons(versionInfo.getRemark(), "退出", "立即更新");
				} else {
					updateDialog.setVersionListener(new UpdateDialog.UpdateListener() {
						@Override
						public void onLater() {
							// Deferring an optional update lets the caller continue, so the result
							// is true.
							finishUpdate(true);
						}
						@Override
						public void onUpdate() {
							downloadUrl = versionInfo.getFullurl();
							new DownloadTask().execute(downloadUrl);
						}});
					updateDialog.show();
					// The null labels keep the layout's default button texts for the optional
					// case.
					updateDialog.setTipAndButtons(versionInfo.getRemark(), null, null);
				}
			}
		} else {
			finishUpdate(true);
		}
	}

	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	private String getCurrentVersionName() {
		String versionName = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Null if the package lookup fails; the value is then passed as is to compareVersion.
		return versionName;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			// Only clears the flag; the running download notices it before writing its next chunk,
			// deletes the partial file and returns false.
			proceed = false;
			break;
		}
	}

	// 安装apk
	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		// Below Android N a plain file URI is used. From N on, the URI comes from FileProvider,
		// whose authority must match a provider declared for this package, and the installer is
		// granted read access.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			uri = Uri.fromFile(file);
		}else{
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public interface UpdateCallback {
		void onFinished(boolean continueRegistering);
	}

	private class DownloadTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The flag is reset so that a cancel from an earlier download does not abort this one.
			proceed = true;
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String url = params[0];
            Boolean result = false;

			// A null or empty URL returns false without touching the network.
			if (url != null && !url.equals("")) {
				HttpURLConnection connection = null;
				FileOutputStream fos = null;
				InputStream inputStream = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					// Only the connect timeout is set, at 8 seconds.
					connection.setConnectTimeout(8 * 1000);
					connection.connect();
					// Any status other than 200 reports failure and leaves no file.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						inputStream = connection.getInputStream();
						totalBytes = connection.getContentLength();
						File downloadFile = new File(downloadDir);
						if (!downloadFile.exists()) {
							downloadFile.mkdirs();
						}
						// 服务器给的版本号只取文件名部分，安装包留在下载目录里
						apkFile = new File(downloadDir, new File(versionInfo.getVersion()).getName() + apkSuffix);
						fos = new FileOutputStream(apkFile);

						int bytes = 0;
						int progress = 0;
						int core = 1024 * 1024;
						// Reads in chunks of up to 1 MiB.
						byte[] buffer = new byte[core];
						while ((bytes = inputStream.read(buffer)) != -1) {
							if (proceed) {
								progress += bytes;
								// For example, with 3,145,728 bytes in total, after the first
								// 1,048,576 bytes percent is 0.333, which publishes 33.
								float percent = (float) progress / totalBytes;
								publishProgress((int) (percent * 100));
								fos.write(buffer, 0, bytes);
								fos.flush();
							} else {
								// 用户取消下载，删除未完成的文件
								apkFile.delete();
								return false;
							}
						}
                        result = true;
					} else {
						result = false;
					}
				} catch (IOException e) {
					if (apkFile != null) {
						// An I/O error deletes whatever was partly written, so onPostExecute finds
						// no stale file.
						apkFile.delete();
					}
					e.printStackTrace();
					result = false;
				} finally {
					// Streams and the connection are closed on every path, including the early
					// return after a cancel.
					try {
						if (fos != null)
							fos.close();
						if (inputStream != null)
							inputStream.close();
						if (connection != null)
							connection.disconnect();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
            return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Integer percent = values[0];
			// Runs on the UI thread, updating both the percentage label and the bar.
			progressText.setText(percent + "%");
			progressBar.setProgress(percent);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Both dialogs close first, and the callback then receives false whether the download
			// succeeded or failed.
			dismissUpdateDialog();
			dismissProgressDialog();
			if (result) {
				if (apkFile.exists()) {
					// Success only means the download loop completed, so the file is checked
					// before it is handed to the installer.
					installApk(apkFile);
				} else {
					showToast("更新失败");
				}
				// 安装交给系统安装器，本次检查到此结束
				finishUpdate(false);
			} else {
				finishUpdate(false);
				showToast("更新失败");
			}
		}
	}
}
