/*
 * Shows a modal loading dialog while an HTTP request runs. HttpClient calls onBefore before
 * sending, which shows the dialog; onError, onFailure and onResponse each hide it. Subclasses that
 * override those three must call super, or the dialog stays on screen.
 */
package com.velneto.app.http;

import android.app.Dialog;
import android.content.Context;

import com.velneto.app.R;

import okhttp3.Call;

public abstract class DialogCallback<T> extends HttpCallback<T> {
    private Context mContext;
    private Dialog mProgressDialog;
    private boolean mCancelable;

    /**
     * This form leaves mCancelable false, so the back key cannot dismiss the dialog.
     */
    public DialogCallback(Context c) {
        mContext = c;
        initDialog();
    }

    public DialogCallback(Context c, boolean cancelable) {
        mContext = c;
        mCancelable = cancelable;
        initDialog();
    }

    private void hideLoadingDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void initDialog() {
        if (mProgressDialog == null && mContext != null) {
            mProgressDialog = new Dialog(mContext, R.style.customDialog);
            mProgressDialog.setContentView(R.layout.loading_dialog);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        // A cancelable Dialog is the platform default, so setCancelable is called only to turn
        // cancelling off.
        if (!mCancelable) {
            mProgressDialog.setCancelable(mCancelable);
        }
    }

    private void showLoadingDialog() {
        // The dialog is dropped when hidden, so a reused callback builds it again.
        initDialog();
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    @Override
    public void onBefore() {
        showLoadingDialog();
    }

    @Override
    public void onError(String msg, int id) {
        hideLoadingDialog();
    }

    @Override
    public void onFailure(Call call, Exception e, int id) {
        hideLoadingDialog();
    }

    @Override
    public void onResponse(T response, int id) {
        hideLoadingDialog();
    }
}
