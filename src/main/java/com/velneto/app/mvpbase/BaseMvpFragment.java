/*
 * Fragment counterpart of the activity base. onCreateView builds the root view, creates the
 * presenter and runs the subclass hooks; onResume attaches the presenter, and onDestroyView
 * detaches it and releases the dialogs. Dialogs, toasts, the stored-user lookup and the permission
 * checks all go through the hosting activity from getActivity(), so they need the fragment to be
 * attached. Permission results end in the overridable onPermissionGranted or onPermissionDenied
 * hooks, with a settings prompt on denial.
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
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velneto.app.R;
import com.velneto.app.bean.User;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMvpFragment<V, T extends BasePresenter<V>> extends Fragment implements MvpView {
    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    private View rootView;
    private Dialog loadingDialog;
    public T presenter;
    private ProgressDialog progressDialog;

    /**
     * Overwritten by each checkAndRequestPermissions call; only results with this code are
     * handled.
     */
    private int permissionRequestCode = 0x99;

    private User user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the activity base, the presenter exists before both initViews and initData run,
        // and initViews runs before initData.
        rootView = createView(inflater, container);
        presenter = createPresenter();
        initViews();
        initData();
        bindEvents();
        return rootView;
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void bindEvents();

    public abstract T createPresenter();


    @Override
    public void showToast(String msg) {
        ToastUtil.showCenter(getActivity(), msg);
    }

    /**
     * Cached after the first non-null read from PreferenceStore; a null read is retried on the
     * next call.
     */
    public User getUser() {
        if (user == null) {
            user = PreferenceStore.getCurUser(getActivity());
        }
        return user;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view is attached on each resume and cleared in onDestroyView, so a view that is
        // recreated is attached again on its next resume.
        presenter.attachView((V) this);
    }

    /**
     * Detaches the presenter before the super call, then drops the root view and dismisses and
     * drops the dialogs.
     */
    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
        rootView = null;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showLoadingDialog() {
        if (loadingDialog == null) {
            // Tied to the hosting activity's window; built once and reused until onDestroyView
            // drops it.
            loadingDialog = new Dialog(getActivity(), R.style.customDialog);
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

    /**
     * Same flow as the activity version, using the hosting activity for checks. The fragment makes
     * the request, so the result comes back to its own onRequestPermissionsResult.
     */
    public void checkAndRequestPermissions(String[] permissions, int requestCode) {
        permissionRequestCode = requestCode;
        if (hasPermissions(permissions)) {
            onPermissionGranted(permissionRequestCode);
        } else {
            List<String> deniedPermissions = getDeniedPermissions(permissions);
            requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), permissionRequestCode);
        }
    }

    private boolean hasPermissions(String[] permissions) {
        boolean result = true;
        // Below API 23 every permission counts as granted without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return result;
    }

    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is included when it is not granted, or when a rationale should be shown
            // for it.
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this fragment's tracked request code is acted on; other codes do nothing after the
        // superclass call.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            if (isAllGranted(grantResults)) {
                onPermissionGranted(permissionRequestCode);
            } else {
                onPermissionDenied(permissionRequestCode);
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
     * The positive button opens the system settings page for the host app's package; the negative
     * one only closes the dialog.
     */
    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(getActivity())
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
        // getActivity() must be non-null here, because the package name is read from it.
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        startActivity(intent);
    }

    /**
     * Empty hooks for subclasses to override for each request code.
     */
    public void onPermissionGranted(int requestCode) {
    }

    public void onPermissionDenied(int requestCode) {
    }
}
