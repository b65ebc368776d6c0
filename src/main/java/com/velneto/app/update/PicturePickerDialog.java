/*
 * Dialog anchored to the bottom of the screen at full width, offering three choices: take a photo,
 * pick from the album, or cancel. Each choice is reported to a PicturePickerListener, and the
 * dialog then cancels itself. The listener is supplied by showWithListener, and show() is
 * overridden to do nothing, so that method is the only way to display the dialog.
 */
package com.velneto.app.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.velneto.app.R;

public class PicturePickerDialog extends Dialog implements View.OnClickListener {

    private final Button photoButton;
    private final Button albumButton;
    private final Button cancelButton;

    /**
     * Set by showWithListener. Each callback is guarded with a null check, so the dialog still
     * closes if no listener was set.
     */
    private PicturePickerListener listener;

    /**
     * Does nothing beyond the superclass; the layout and buttons are set up in the constructor
     * instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public PicturePickerDialog(Context context) {
        super(context, R.style.customDialog);

        Window w = this.getWindow();
        // requestFeature must come before setContentView, because a window rejects feature
        // requests once content has been added.
        w.requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_picture_picker);

        // Adds 10 raw pixels of side padding, so the full-width dialog keeps a small gap from the
        // screen edges.
        w.getDecorView().setPadding(10, 0, 10, 0);

        WindowManager.LayoutParams lp = w.getAttributes();
        // Full width and content height, which together with the bottom gravity make the dialog a
        // bottom sheet.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // 重要代码，使dialog到屏幕底部弹出
        lp.gravity = Gravity.BOTTOM;
        w.setAttributes(lp);

        photoButton = (Button)findViewById(R.id.btn_photograph);
        albumButton = (Button)findViewById(R.id.btn_from_album);
        cancelButton = (Button)findViewById(R.id.btn_cancel);

        photoButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void showWithListener(PicturePickerListener listener) {
        this.listener = listener;
        // Calls Dialog.show directly, because this class's own show() override does nothing.
        super.show();
    }

    // 只能通过 showWithListener 显示
    @Override
    public void show() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Called for touches that no view in the dialog consumed. The dialog cancels itself,
        // reports onOutsideTouch, and returns true to consume the event.
        cancel();
        if (listener != null) {
            listener.onOutsideTouch();
        }
        return true;
    }

    /**
     * On the back key the listener hears onCancel before cancel(), and the event is still passed
     * to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // 按返回键时关闭对话框
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (listener != null) {
                listener.onCancel();
            }
            cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Each button notifies the listener first and then cancels the dialog.
        switch (v.getId()) {
            case R.id.btn_photograph:
                if (listener != null) {
                    listener.onPhotograph();
                }
                cancel();
                break;
            case R.id.btn_from_album:
                if (listener != null) {
                    listener.onChooseAlbum();
                }
                cancel();
                break;
            case R.id.btn_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                cancel();
                break;
        }
    }

    /**
     * onCancel comes from both the cancel button and the back key, while onOutsideTouch comes only
     * from unhandled touches.
     */
    public interface PicturePickerListener {
        void onPhotograph();

        void onChooseAlbum();

        void onCancel();

        void onOutsideTouch();
    }
}
