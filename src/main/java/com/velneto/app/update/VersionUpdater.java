/*
 * Checks a JSON version offer against the installed app's version name and, when the offer is
 * newer, guides the user through downloading and installing the APK. The constructor drives all of
 * it. It reads the installed version and parses the JSON with Gson. If the offer is newer and
 * external storage is mounted, it shows an UpdateDialog whose update choice starts a DownloadTask.
 * The task streams the file into the download folder on a background thread while a progress
 * dialog with a cancel button runs on the UI thread. It then hands the file to the package
 * installer or reports failure through notifyResult.
 */
package com.velneto.app.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import com.velneto.app.util.ToastUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersionUpdater implements View.OnClickListener {
    /**
     * Receives the outcome: true when there was nothing to parse or the user chose later, false
     * when storage was missing or the download failed.
     */
    public interface UpdateCallback {
        void onUpdateResult(boolean success);
    }

    private Context context;
    private String versionJson;
    private String currentVersion;
    private String downloadUrl;
    private NewClientVersionDto versionInfo;
    private UpdateDialog updateDialog;
    private View contentView;
    private ProgressDialog progressDialog;
    private Button cancelButton;
    private TextView progressText;
    private ProgressBar progressBar;
    private LayoutInflater inflater;
    private File apkFile;
    private UpdateCallback callback;
    /**
     * Target folder for the APK: the external storage root plus /download/, fixed when the object
     * is created.
     */
    String saveDir= Environment.getExternalStorageDirectory()+ "/download/";
    private String apkSuffix = ".apk";
    /**
     * Byte count from the response's Content-Length, used as the denominator for the percent
     * progress.
     */
    private int fileSize;
    /**
     * Cancel flag, cleared by the cancel button on the UI thread and checked after each read in
     * the background loop.
     */
    private boolean keepDownloading = true;

    /**
     * The installed version must be loaded before parsing, since parseVersionInfo goes straight
     * into checkVersion, which compares against currentVersion.
     */
    public VersionUpdater( Context context, String newVersionMsg) {
        super();
        this.context = context;
        this.versionJson = newVersionMsg;
        this.inflater = LayoutInflater.from(context);
        loadCurrentVersion();
        parseVersionInfo();
    }

    private void parseVersionInfo() {
        // If Gson yields null, for example for a null or empty string, there is no offer to check,
        // and that is reported as a true result.
        versionInfo = new Gson().fromJson(versionJson, NewClientVersionDto.class);
        if(versionInfo != null) {
            checkVersion();
        } else {
            notifyResult(true);
        }
    }

    /**
     * Reports to the callback if one is set, then closes both dialogs; the dismiss helpers
     * tolerate dialogs that were never created.
     */
    private void notifyResult(boolean isAutoUpdate) {
        if(callback != null) {
            callback.onUpdateResult(isAutoUpdate);
        }
        dismissUpdateDialog();
        dismissProgressDialog();
    }

    private void dismissUpdateDialog() {
        if(updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        updateDialog = null;
    }

    private void showProgressDialog() {
        // The layout and its views are inflated once and kept, so a second download reuses the
        // same bar, label and cancel listener.
        if(contentView == null) {
            contentView = inflater.inflate(R.layout.update_layout, null);
            cancelButton = (Button) contentView.findViewById(R.id.cancel);
            progressText = (TextView) contentView.findViewById(R.id.pb_text);
            progressBar = (ProgressBar) contentView.findViewById(R.id.pb);
            cancelButton.setOnClickListener(this);
        }
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        // The dialog can't be closed by back press or an outside touch, so the cancel button is
        // the only way to stop a download from it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // show() has to come before setContentView, because ProgressDialog installs its own layout
        // when first shown and would replace a view set earlier.
        progressDialog.show();
        progressDialog.setContentView(contentView);
    }

    private void dismissProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Clearing the reference makes the next showProgressDialog build a new ProgressDialog,
        // while the inflated contentView is reused.
        progressDialog = null;
    }

    private void loadCurrentVersion() {
        currentVersion = getVersionName();
    }

    private void checkVersion() {
        String newVersion = versionInfo.getVersion();
        // A negative result from StringUtil.compareVersion means the installed name is lower than
        // the offered one; otherwise only a toast is shown and the callback is not called.
        if(StringUtil.compareVersion(currentVersion, newVersion) < 0) {
            // The offered version is stored under UpdateVersion before the storage check, so it is
            // saved even when the update cannot go ahead.
            PreferenceStore.saveString(context, "UpdateVersion", newVersion);
            // The APK is written under external storage, so without a mounted card the update ends
            // with a false result.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                showToast("内存卡不可用");
                notifyResult(false);
            } else {
                updateDialog = new UpdateDialog(context);
                updateDialog.setVersionListener( new UpdateDialog.UpdateListener(){

                    @Override
                    public void onLater() {
                        notifyResult(true);
                    }

                    @Override
                    public void onUpdate() {
                        // The URL is read at click time; a null or empty value makes the task
                        // return false at once.
                        downloadUrl = versionInfo.getFullurl();
                        new DownloadTask().execute(downloadUrl);
                    }
                });
                updateDialog.show();
                updateDialog.setTipAndButtons(versionInfo.getRemark(), null, null);
            }
        } else {
            ToastUtil.showCenter(context, R.string.new_version);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the installed package's versionName, or null when the lookup throws.
     */
    private String getVersionName() {
        String version = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.cancel:
            // Only lowers the flag; the background loop sees it after its next read, deletes the
            // partial file and returns false.
            keepDownloading = false;
            break;
        }
    }

    private class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset so that a cancel from an earlier download does not stop this one.
            keepDownloading = true;
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return downloadApk(params);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean valResult) {
            handleResult(valResult);
        }

        /**
         * Returns true only when an HTTP 200 body was read to the end. It returns false for a
         * blank URL, another status, a cancel or an IOException, and deletes the file in the last
         * two cases.
         */
        protected Boolean downloadApk(String... params) {
            String path = params[0];
            if(path == null || path.equals("")) {
                return false;
            }
            int len;
            // 1 MiB buffer: each read hands at most this much to the loop, so progress and cancel
            // checks happen per chunk.
            byte[] b = new byte[1024 * 1024];
            int count = 0;
            File fileFolder;
            InputStream apkStream = null;
            FileOutputStream apkOutputStream = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(path);
                connection = (HttpURLConnection) url.openConnection();
                // The eight-second limit covers only opening the connection, not reading the body.
                connection.setConnectTimeout(8000);
                connection.connect();
                if (connection.getResponseCode() == 200) {
                    apkStream = connection.getInputStream();
                    fileSize = connection.getContentLength();
                    fileFolder = new File(saveDir);
                    // 判断文件目录是否存在
                    if(!fileFolder.exists()){
                        fileFolder.mkdirs();
                    }
                    // 服务器给的版本号只取文件名部分，安装包留在下载目录里
                    apkFile = new File(saveDir, new File(versionInfo.getVersion()).getName() + apkSuffix);
                    // Opening the stream creates or truncates the file, so a repeat download
                    // overwrites an earlier copy with the same name.
                    apkOutputStream = new FileOutputStream(apkFile);
                    while ((len = apkStream.read(b)) != -1) {
                        if(!keepDownloading) {
                            apkFile.delete();
                            return false;
                        }
                        count += len;
                        // Percent of bytes received against Content-Length, computed in float and
                        // then truncated: 3 MiB of 12 MiB gives 25.
                        publishProgress((int)(((float)count / fileSize) * 100));
                        apkOutputStream.write(b, 0, len);
                        apkOutputStream.flush();
                    }
                } else {
                    return false;
                }
            } catch (IOException e) {
                if (apkFile != null) {
                    apkFile.delete();
                }
                e.printStackTrace();
                return false;
            } finally {
                // Streams and connection are released on every exit, including the early returns
                // for cancel and a bad status.
                try {
                    if(apkStream != null) {
                        apkStream.close();
                    }
                    if(apkOutputStream != null) {
                        apkOutputStream.close();
                    }
                    if(connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        /**
         * Runs on the UI thread through onProgressUpdate and writes the first published value to
         * both the label and the bar.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];
            progressText.setText(progress + "%");
            progressBar.setProgress(progress);
        }

        /**
         * Both dialogs close first. On success the installer opens without a callback call; on
         * failure notifyResult(false) reports it before the toast.
         */
        protected void handleResult(Boolean valResult) {
            super.onPostExecute(valResult);
            dismissUpdateDialog();
            dismissProgressDialog();
            if(valResult) {
                if(apkFile.exists()) {
                    installApk(apkFile);
                }
            } else {
                notifyResult(false);
                showToast("更新失败");
            }
        }
    }

    private void installApk(File file) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
       uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
       i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else
            uri = Uri.fromFile(file);

        // The package-archive MIME type routes the intent to the system installer.
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(i);
    }

}
