/*
 * Two-button prompt with a title and a tip text. It reports which button was tapped to an
 * UpdateListener and hides itself after any tap. Back and outside touches cannot close it, so a
 * button is the only way out. Its views are bound in onCreate, which runs on the first show(), so
 * the text setters work only after show().
 */
package com.velneto.app.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velneto.app.R;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private TextView tipView;
    private TextView laterButton;
    private TextView updateButton;

    /**
     * May stay null; taps then only hide the dialog.
     */
    private UpdateListener listener;

    public void setVersionListener(UpdateListener listener) {
        this.listener = listener;
    }

    public UpdateDialog(Context context) {
        super(context, R.style.customDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view fields are assigned here, so until the first show() runs this method they are
        // null.
        this.setContentView(R.layout.dialog_update);
        this.titleView = (TextView) findViewById(R.id.tv_title);
        this.tipView = (TextView) findViewById(R.id.tv_tip);
        this.laterButton = (TextView) findViewById(R.id.tv_updateLater);
        this.laterButton.setOnClickListener(this);
        this.updateButton = (TextView) findViewById(R.id.tv_updateNow);
        this.updateButton.setOnClickListener(this);
        this.setCanceledOnTouchOutside(false);
        // 只能用按钮关闭，返回键不能绕过强制更新
        this.setCancelable(false);
    }

    /**
     * Leaves the title as the layout defines it; a null button label likewise keeps the layout's
     * text.
     */
    public void setTipAndButtons(String tip, String update, String later) {
        setTexts(null, tip, update, later);
    }

    /**
     * Each null argument keeps the current text, so callers can change a single field.
     */
    public void setTexts(String title, String tip, String update, String later) {
        if (title != null) {
            this.titleView.setText(title);
        }
        if (tip != null) {
            this.tipView.setText(tip);
        }
        if (update != null) {
            this.updateButton.setText(update);
        }
        if (later != null) {
            this.laterButton.setText(later);
        }
    }

    @Override
    public void onClick(View v) {
        // The two ids are checked separately, and any other view id just hides the dialog.
        if (v.getId() == R.id.tv_updateLater) {
            if (listener != null) {
                listener.onLater();
            }
        }
        if (v.getId() == R.id.tv_updateNow) {
            if (listener != null) {
                listener.onUpdate();
            }
        }
        // hide() makes the window invisible without dismissing it, for both buttons alike.
        this.hide();
    }


    public interface UpdateListener {
        void onLater();
        void onUpdate();
    }
}
