package com.velneto.app.activity;

import com.velneto.app.AppTestCase;
import com.velneto.app.bean.User;
import com.velneto.app.db.LoginUserHelper;
import com.velneto.app.param.AppSession;
import com.velneto.app.prefs.PreferenceStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void smsLoginSavesTheUserAndOpensTheWebHome() throws Exception {
        login("张三", "13800000001");
        User saved = PreferenceStore.getCurUser(app);
        assertEquals(1, saved.getId());
        assertEquals("张三", saved.getRealname());
        assertEquals("13800000001", LoginUserHelper.getCurrentUser(app).getMobile());
        assertNotNull(AppSession.getInstance().getAccessToken().getAccess_token());
        waitFor("the push key", () -> !server.pushKeys(1).isEmpty());
    }
}
