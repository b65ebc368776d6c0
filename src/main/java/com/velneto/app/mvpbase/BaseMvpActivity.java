/*
 * Base activity for screens that pair with a presenter. onCreate runs the subclass hooks, creates
 * the presenter and registers the activity with AppContext; onResume attaches the presenter to
 * this screen, and onDestroy detaches it, releases the dialogs and unregisters. Setting a layout
 * wires an optional shared toolbar, whose back view and home item both route to onBackPressed. It
 * also builds loading and progress dialogs on demand, caches the stored user, and reports resume
 * and pause to an analytics agent. A runtime-permission flow ends in the overridable
 * onPermissionGranted or onPermissionDenied hooks, with a settings prompt on denial.
 */
package com.velneto.app.mvpbase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.velneto.app.R;
import com.velneto.app.bean.User;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.param.AppContext;
import com.velneto.app.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMvpActivity<V, T extends BasePresenter<V>> extends AppCompatActivity implements MvpView {
    /**
     * Created once in onCreate by createPresenter and must not be null, since onResume and
     * onDestroy call it without a check.
     */
    public T presenter;
    private Dialog loadingDialog;
    private ProgressDialog progressDialog;
    /**
     * Filled by getCurUser on the first non-null read from PreferenceStore.
     */
    private User user;

    private Toolbar toolbar;
    private TextView titleView;
    private TextView backView;
    private TextView menuView;

    /**
     * Request code of the one permission request being tracked; each checkAndRequestPermissions
     * call overwrites it, and onRequestPermissionsResult ignores results carrying any other code.
     */
    private int permissionRequestCode = 0x99;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before createPresenter, so presenter is still null inside it; initViews
        // and bindEvents run afterwards and may use it.
        initData(savedInstanceState);
        presenter = createPresenter();
        initViews();
        bindEvents();
        // Paired with AppContext.removeActivity in onDestroy so the shared list holds only screens
        // that have not been destroyed.
        AppContext.addActivity(this);
    }

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void bindEvents();

    protected abstract void initViews();

    public abstract T createPresenter();

    /**
     * The stored user is read once and kept, so later changes in PreferenceStore are not seen by
     * this activity; a null read is retried on the next call.
     */
    public User getCurUser() {
        if (user == null) {
            user = PreferenceStore.getCurUser(this);
        }
        return user;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Running initToolbar after every setContentView(int) call means any layout that includes
        // default_toolbar is wired without extra code in the subclass.
        super.setContentView(layoutResID);
        initToolbar();
    }

    protected void initToolbar() {
        View toolbar = findViewById(R.id.default_toolbar);
        // A layout without default_toolbar skips all toolbar setup, leaving the toolbar fields as
        // they were, which is null on first use.
        if (toolbar != null) {
            this.toolbar = (Toolbar) toolbar;
            setSupportActionBar(this.toolbar);
            this.titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            this.backView = (TextView) toolbar.findViewById(R.id.toolbar_back);
            this.menuView = (TextView) toolbar.findViewById(R.id.toolbar_menu);

            // backView is used without a null check, so a layout that has default_toolbar must
            // also contain toolbar_back.
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(R.drawable.home_back_selector);
                if (titleView != null) {
                    // With a custom title view present the action bar's own title is hidden, and
                    // onTitleChanged writes titles into titleView instead.
                    actionBar.setDisplayShowTitleEnabled(false);
                }
                // A subclass returns true from shouldShowHomeAsUp to show the up arrow; its
                // presses reach onOptionsItemSelected as android.R.id.home.
                boolean showHomeAsUp = shouldShowHomeAsUp();
                if (showHomeAsUp) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getBackView() {
        return backView;
    }

    protected boolean shouldShowHomeAsUp() {
        return false;
    }

    public void showProgressDialog(boolean cancelable, String message) {
        // The message and cancelable flag are applied only when the dialog is first created; later
        // calls reuse that dialog and ignore new values.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(cancelable);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(message);
        }
        progressDialog.show();
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.customDialog);
            loadingDialog.setContentView(R.layout.loading_dialog);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home is handled here and returns true so the event is consumed; every other item goes to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            goBack();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void goBack() {
        onBackPressed();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void showToast(String msg) {
        ToastUtil.showCenter(this, msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is attached on every resume but cleared only in onDestroy, not in onPause.
        presenter.attachView((V) this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Detached before super.onDestroy so the presenter drops its view reference before the
        // activity is torn down.
        presenter.detachView();
        super.onDestroy();
        // The dialogs are dismissed so that their windows do not outlive the screen.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        AppContext.removeActivity(this);
    }

    /**
     * Example: for CAMERA and RECORD_AUDIO with only CAMERA granted, hasPermissions fails on
     * RECORD_AUDIO, getDeniedPermissions collects the permissions to ask for, and the request goes
     * out under requestCode, with the answer arriving in onRequestPermissionsResult.
     */
    public void checkAndRequestPermissions(String[] permissions, int requestCode) {
        permissionRequestCode = requestCode;
        if (hasPermissions(permissions)) {
            onPermissionGranted(permissionRequestCode);
        } else {
            List<String> deniedPermissions = getDeniedPermissions(permissions);
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), permissionRequestCode);
        }
    }

    private boolean hasPermissions(String[] permissions) {
        boolean result = true;
        // Below API 23 there are no runtime grants, so this returns true without checking and the
        // caller reports success at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return result;
    }

    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is asked for again if it is not granted, or if the platform says a
            // rationale should be shown for it.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            if (isAllGranted(grantResults)) {
                onPermissionGranted(permissionRequestCode);
            } else {
                onPermissionDenied(permissionRequestCode);
                // onPermissionDenied runs first and the settings prompt is then always shown, so a
                // subclass hook cannot suppress the prompt.
                showPermissionDeniedDialog();
            }
        }
    }

    /**
     * An empty grantResults array, from a cancelled request, counts as denied.
     */
    private boolean isAllGranted(int[] grantResults) {
        boolean result = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }
        return result;
    }


    /**
     * The negative button only closes the dialog; the positive one opens this app's system
     * settings page, where permissions can be granted by hand.
     */
    public void showPermissionDeniedDialog() {
        new AlertDialog.Builder(this)
                .setTitle("提示信息")
                .setMessage("当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【确定】按钮前往设置中心进行权限授权。")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                }).create().show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI tells the settings screen which app's details page to open.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Both hooks are empty by default; subclasses override them to react to the outcome for the
     * given request code.
     */
    public void onPermissionGranted(int requestCode) {
    }

    public void onPermissionDenied(int requestCode) {
    }
}
