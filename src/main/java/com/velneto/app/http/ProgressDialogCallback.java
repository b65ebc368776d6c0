/*
 * Same request lifecycle as DialogCallback, but with a platform ProgressDialog showing a fixed
 * loading message. onBefore shows it, and onError, onFailure or onResponse dismiss it. Subclasses
 * that override these must call super.
 */
package com.velneto.app.http;

import android.app.ProgressDialog;
import android.content.Context;

import okhttp3.Call;

public abstract class ProgressDialogCallback<T> extends HttpCallback<T> {

    private Context context;
    /**
     * No constructor or setter assigns this, so it stays false and every dialog is non-cancelable.
     */
    private boolean cancelable;
    private ProgressDialog progressDialog;

    public ProgressDialogCallback(Context context) {
        this.context = context;
        initProgressDialog();
    }

    /**
     * Dismisses without an isShowing check and drops the reference, so the next onBefore builds a
     * new dialog.
     */
    private void dismissProgress(){
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void initProgressDialog(){
        if(progressDialog==null&&context!=null){
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("加载中..");
        }
        if(!cancelable){
            progressDialog.setCancelable(cancelable);
        }
    }

    private void showProgress(){
        // The dialog is dropped when dismissed, so a reused callback builds it again.
        initProgressDialog();
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }
    @Override
    public void onBefore() {
        showProgress();
    }

    @Override
    public void onError(String msg, int id) {
        dismissProgress();
    }

    @Override
    public void onFailure(Call call, Exception e, int id) {
        dismissProgress();
    }

    @Override
    public void onResponse(T response, int id) {
        dismissProgress();
    }




}
