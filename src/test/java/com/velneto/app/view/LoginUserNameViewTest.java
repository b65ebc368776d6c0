/*
 * Saves two accounts through login, setting KEY_LOGIN_OUT after each, then opens LoginActivity.
 * The name field must show the newer account, and its popup must list both, newest first. Picking
 * a row must fill name and phone. Deleting a row must remove it from the popup and from
 * LoginUserHelper's stored users.
 */
package com.velneto.app.view;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.activity.LoginActivity;
import com.velneto.app.bean.custom.LoginUser;
import com.velneto.app.db.LoginUserHelper;
import com.velneto.app.prefs.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginUserNameViewTest extends AppTestCase {

    /**
     * Builds a fresh row view for the position and reads the name it shows.
     */
    private static String name(ListAdapter adapter, int position) {
        return ((TextView) adapter.getView(position, null, null).findViewById(R.id.item_tv_name)).getText().toString();
    }

    @Test
    public void offersTheSavedAccountsNewestFirstToPickOrDelete() throws Exception {
        login("张三", "13800000001");
        PreferenceStore.saveBoolean(app, "KEY_LOGIN_OUT", true);
        login("李四", "13800000002");
        PreferenceStore.saveBoolean(app, "KEY_LOGIN_OUT", true);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginUserNameView nameView = login.findViewById(R.id.et_name);
        TextView phone = login.findViewById(R.id.et_phone);
        assertEquals("李四", nameView.getLoginName());
        // Clicking the view's second child opens the account popup.
        nameView.getChildAt(1).performClick();
        ListPopupWindow popup = shadowOf(app).getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        ListAdapter adapter = popup.getListView().getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("李四", name(adapter, 0));
        assertEquals("张三", name(adapter, 1));

        popup.performItemClick(1);
        // Runs work posted to the main looper by the item click before the fields are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("张三", nameView.getLoginName());
        assertEquals("13800000001", phone.getText().toString());

        nameView.getChildAt(1).performClick();
        // The delete icon of row 0 removes 李四, leaving only 张三 in both the adapter and the
        // database.
        adapter.getView(0, null, null).findViewById(R.id.item_iv_delete).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals("张三", name(adapter, 0));
        List<LoginUser> saved = LoginUserHelper.getAllUsers();
        assertEquals(1, saved.size());
        assertEquals("张三", saved.get(0).getName());
    }
}
