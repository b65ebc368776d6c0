/*
 * Checks LoginUserHelper against the app's store. Saving a new name adds a user and makes it the
 * current one. Saving a known name again keeps the count at two, keeps the first stored mobile and
 * moves that user's update time past the time read before.
 */
package com.velneto.app.db;

import com.velneto.app.AppTestCase;
import com.velneto.app.bean.custom.LoginUser;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginUserHelperTest extends AppTestCase {

    private static LoginUser user(String name, String mobile) {
        LoginUser user = new LoginUser();
        user.setName(name);
        user.setMobile(mobile);
        return user;
    }

    @Test
    public void saveUserInsertsANewNameAndRefreshesAKnownOne() throws Exception {
        LoginUserHelper.saveUser(app, user("张三", "13800000001"));
        // The 5 ms pause keeps the saves' update times apart, so the later greater-than check
        // cannot tie.
        Thread.sleep(5);
        LoginUserHelper.saveUser(app, user("李四", "13800000002"));
        assertEquals("李四", LoginUserHelper.getCurrentUser(app).getName());
        long before = LoginUserHelper.getAllUsers().get(1).getUpdateTime();

        Thread.sleep(5);
        // The name is known and the mobile is new: the test expects the stored 13800000001 to stay
        // and only the update time to move.
        LoginUserHelper.saveUser(app, user("张三", "13900000009"));
        List<LoginUser> all = LoginUserHelper.getAllUsers();
        assertEquals(2, all.size());
        assertEquals("张三", all.get(0).getName());
        assertEquals("13800000001", all.get(0).getMobile());
        assertTrue(all.get(0).getUpdateTime() > before);
        assertEquals("李四", all.get(1).getName());
    }
}
