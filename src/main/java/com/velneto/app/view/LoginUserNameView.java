/*
 * Combines a single-line name field with an arrow that opens a popup list of saved login accounts
 * from LoginUserHelper. Picking an account fills the field and sends that LoginUser to the
 * registered Handler. Any other text change sends a message with a null object, so the listener
 * learns the name no longer comes from a picked account. The settingName flag separates these two
 * paths. The listener handed to the adapter removes the LoginUser tagged on the clicked view and
 * reloads the list in place.
 */
package com.velneto.app.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.velneto.app.adapter.LoginUserAdapter;
import com.velneto.app.bean.custom.LoginUser;
import com.velneto.app.db.LoginUserHelper;

/**
 * 登录名输入框，点击右侧箭头下拉选择已登录过的账号
 */
public class LoginUserNameView extends LinearLayout {

    private EditText nameEdit;
    private ListPopupWindow popup;
    private LoginUserAdapter adapter;
    private Handler handler;
    private int what;
    /** setLoginName或选择账号时修改文字，不算手动编辑 **/
    private boolean settingName;

    public LoginUserNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        nameEdit = new EditText(context);
        nameEdit.setSingleLine(true);
        // The hint is read from the android:hint attribute of the XML tag because the inner
        // EditText is created in code and never sees the layout's attributes; with no attributes
        // the field has no hint.
        nameEdit.setHint(attrs == null ? null : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "hint"));
        addView(nameEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView arrow = new TextView(context);
        arrow.setText("▼");
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        arrow.setPadding(pad, pad, pad, pad);
        addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        arrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showUsers();
            }
        });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text set by setLoginName, including a popup pick, is skipped here so the pick's
                // own message carrying the LoginUser is not preceded by a null one.
                if (!settingName) {
                    sendUser(null);
                }
            }
        });
    }

    public String getLoginName() {
        return nameEdit.getText().toString();
    }

    public void setLoginName(String name) {
        // The flag is raised around setText because setText fires afterTextChanged synchronously.
        // The selection then moves the cursor to the end of the new name.
        settingName = true;
        nameEdit.setText(name);
        nameEdit.setSelection(nameEdit.getText().length());
        settingName = false;
    }

    /**
     * Until this is called, text changes and picks are not reported. Each message uses the given
     * what code and carries the LoginUser, or null, in obj.
     */
    public void setDataChangeHandler(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    private void sendUser(LoginUser user) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what);
            msg.obj = user;
            handler.sendMessage(msg);
        }
    }

    private void showUsers() {
        // The popup and adapter are built on first use and reused afterwards, with the account
        // list reloaded from LoginUserHelper on every later open.
        if (popup == null) {
            adapter = new LoginUserAdapter(LoginUserHelper.getAllUsers(), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUserHelper.removeUser((LoginUser) v.getTag());
                    adapter.setUsers(LoginUserHelper.getAllUsers());
                    // Removing the last account closes the popup.
                    if (adapter.getCount() == 0) {
                        popup.dismiss();
                    }
                }
            });
            popup = new ListPopupWindow(getContext());
            popup.setAnchorView(this);
            popup.setModal(true);
            popup.setAdapter(adapter);
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LoginUser user = (LoginUser) adapter.getItem(position);
                    setLoginName(user.getName());
                    sendUser(user);
                    popup.dismiss();
                }
            });
        } else {
            adapter.setUsers(LoginUserHelper.getAllUsers());
        }
        // With no saved accounts the arrow does nothing.
        if (adapter.getCount() > 0) {
            popup.show();
        }
    }
}
