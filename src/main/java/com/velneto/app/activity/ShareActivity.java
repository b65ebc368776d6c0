/*
 * Offers a share screen with a single button. A tap requests write-storage permission under code
 * 1, and the app's share text is passed to BusLogic.toShare only inside the granted callback, so
 * nothing is shared on denial.
 */
package com.velneto.app.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velneto.app.R;
import com.velneto.app.logic.BusLogic;
import com.velneto.app.mvpbase.BaseMvpActivity;
import com.velneto.app.mvpbase.DefaultPresenter;

public class ShareActivity extends BaseMvpActivity implements View.OnClickListener {
    private Button shareButton;
    private int shareRequestCode = 1;

    @Override
    public com.velneto.app.mvpbase.BasePresenter createPresenter() {
        return goBack();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // bindEvents needs shareButton to be assigned here, so initData has to run before it.
        setContentView(R.layout.share_choose);
        getBackView().setVisibility(View.VISIBLE);
        shareButton = (Button) findViewById(R.id.share_type_2_btn);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindEvents() {
        shareButton.setOnClickListener(this);
    }

    public DefaultPresenter goBack() {
        return new DefaultPresenter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_type_2_btn:
                // The share itself waits for onPermissionGranted with the same code.
                checkAndRequestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, shareRequestCode);
                break;
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        if (requestCode == shareRequestCode) {
            // The shared text is the string resource share_content, converted from CharSequence to
            // String.
            BusLogic.toShare(this, getText(R.string.share_content).toString());
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {
        super.onPermissionDenied(requestCode);
    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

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
