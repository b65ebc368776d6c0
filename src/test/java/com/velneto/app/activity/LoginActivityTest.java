/*
 * Robolectric tests of SMS-code login through LoginActivity against the test backend. They cover
 * what a successful login stores (current user, saved accounts, session token, push key), the
 * checks and countdown of the send-code button, how a wrong code is refused and counted in the
 * next request, and automatic login with the saved account unless the logout flag is set.
 */
package com.velneto.app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velneto.app.AppTestCase;
import com.velneto.app.R;
import com.velneto.app.bean.User;
import com.velneto.app.db.LoginUserHelper;
import com.velneto.app.param.AppSession;
import com.velneto.app.prefs.PreferenceStore;
import com.velneto.app.view.LoginUserNameView;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    private LoginActivity startLogin() {
        grantAll();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Sets the name through LoginUserNameView, so the field's text-change message is suppressed
     * just as for a pick from the account list.
     */
    private static void name(LoginActivity login, String name) {
        ((LoginUserNameView) login.findViewById(R.id.et_name)).setLoginName(name);
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    @Test
    public void smsLoginSavesTheUserAndOpensTheWebHome() throws Exception {
        login("张三", "13800000001");
        User saved = PreferenceStore.getCurUser(app);
        // The first user the backend creates gets id 1, and the session, stored preferences and
        // saved-account table all point to it.
        assertEquals(1, saved.getId());
        assertEquals("张三", saved.getRealname());
        assertEquals("13800000001", LoginUserHelper.getCurrentUser(app).getMobile());
        assertEquals(1, LoginUserHelper.getAllUsers().size());
        assertEquals(1, AppSession.getInstance().getUser(app).getId());
        assertNotNull(AppSession.getInstance().getAccessToken().getAccess_token());
        // The push key arrives asynchronously after login, so the test waits for it instead of
        // asserting at once.
        waitFor("the push key", () -> !server.pushKeys(1).isEmpty());
    }

    @Test
    public void sendCodeNeedsNameAndMobileThenCountsDown() throws Exception {
        LoginActivity login = startLogin();
        Button send = login.findViewById(R.id.btn_send_code);
        send.performClick();
        assertEquals(string(R.string.no_name), toast());
        // The button stays enabled after each local check fails, so no countdown starts without
        // both fields.
        assertTrue(send.isEnabled());
        name(login, "张三");
        send.performClick();
        assertEquals(string(R.string.no_phone), toast());
        assertTrue(send.isEnabled());

        type(login.getWindow().getDecorView(), R.id.et_phone, "13800000001");
        send.performClick();
        assertFalse(send.isEnabled());
        waitFor("the countdown", () -> send.getText().toString().startsWith("重发（"));
        // Just after sending, the label shows seconds left in the fifties, and the button stays
        // disabled while it counts.
        assertTrue(send.getText().toString().matches("重发（5\\d秒）"));
        assertFalse(send.isEnabled());
        assertNotNull(server.lastSmsCode("13800000001"));
        // The confirmation masks the middle of the mobile number, keeping its first three and last
        // three digits.
        assertTrue(text(login, R.id.view_send_message).startsWith("短信验证码已发送至138*****001，"));
        login.countdownTimer.cancel();
    }

    @Test
    public void emptyOrWrongCodeIsRefusedAndTheNextTryCountsIt() throws Exception {
        // A thread-safe list records each request URL, since the interceptor runs on OkHttp's
        // threads while the test reads the list on its own.
        List<HttpUrl> sent = new CopyOnWriteArrayList<>();
        OkHttpUtils.initClient(OkHttpUtils.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            sent.add(chain.request().url());
            return chain.proceed(chain.request());
        }).build());
        LoginActivity login = startLogin();
        View root = login.getWindow().getDecorView();
        name(login, "李四");
        type(root, R.id.et_phone, "13800000002");
        login.findViewById(R.id.btn_send_code).performClick();
        waitFor("the countdown", () -> login.countdownTimer != null);
        login.countdownTimer.cancel();
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(string(R.string.no_security), toast());

        String code = server.lastSmsCode("13800000002");
        // Builds a wrong code of the same length by replacing the first character with 2 if it is
        // 1, otherwise with 1; for example, 1234 becomes 2234 and 5678 becomes 1678.
        type(root, R.id.et_code, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the refusal", () -> "验证码错误".equals(toast()));
        assertNull(PreferenceStore.getCurUser(app));

        type(root, R.id.et_code, code);
        login.findViewById(R.id.btn_login).performClick();
        waitForStart(login);
        List<String> counts = new ArrayList<>();
        for (HttpUrl url : sent) {
            if (url.encodedPath().endsWith("/loginByVerificationCode")) {
                counts.add(url.queryParameter("errorcount"));
            }
        }
        // The first login request carries errorcount 0 and the retry after one refusal carries 1.
        // Only two entries means the empty-code click sent no request.
        assertEquals("[0, 1]", counts.toString());
        assertEquals(2, PreferenceStore.getCurUser(app).getId());
    }

    @Test
    public void theSavedAccountLogsInByItselfUnlessLoggedOut() throws Exception {
        login("张三", "13800000001");
        LoginActivity again = startLogin();
        // With a saved account and no logout flag, a new LoginActivity logs in without any input
        // and starts ZhdjActivity2.
        assertEquals(ZhdjActivity2.class.getName(), waitForStart(again).getComponent().getClassName());

        PreferenceStore.saveBoolean(app, "KEY_LOGIN_OUT", true);
        LoginActivity afterLogout = startLogin();
        // One second of looper time passes with no activity started, and the request count stays
        // at the two earlier logins, so the logout flag stopped automatic login.
        pass(1000);
        assertNull(shadowOf(afterLogout).getNextStartedActivity());
        assertEquals(2, Collections.frequency(server.requests(), "/api/login/loginByVerificationCode"));
        // The saved account still prefills the name and mobile fields.
        assertEquals("张三", ((LoginUserNameView) afterLogout.findViewById(R.id.et_name)).getLoginName());
        assertEquals("13800000001", text(afterLogout, R.id.et_phone));
    }
}
