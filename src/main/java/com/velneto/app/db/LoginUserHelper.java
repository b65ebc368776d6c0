/*
 * Works on top of LoginUserDao. Saving refreshes a user's update time, and the user with the
 * newest time counts as the current one.
 */
package com.velneto.app.db;

import android.content.Context;

import com.velneto.app.bean.custom.LoginUser;
import com.velneto.app.param.AppContext;

import java.util.ArrayList;
import java.util.List;

public class LoginUserHelper {

    public static LoginUser getCurrentUser(Context context) {
        LoginUser loginUser;
        List<LoginUser> users = LoginUserDao.getInstance(context).findAllUsers();
        if (users == null || users.size()==0){
            loginUser = null;
        }else {
            // findAllUsers sorts by update time in descending order, so this is the most recently
            // saved user.
            loginUser = users.get(0);
        }
        return loginUser;
    }

    /**
     * getAllUsers and removeUser use AppContext.getContext() instead of a context passed in.
     */
    public static List<LoginUser> getAllUsers() {
        List<LoginUser> users = LoginUserDao.getInstance(AppContext.getContext()).findAllUsers();
        if (users == null)
            users = new ArrayList<LoginUser>();
        return users;
    }

    public static void saveUser(Context ctx, LoginUser user) {
        if (null == user)
            return;
        LoginUserDao dao = LoginUserDao.getInstance(ctx);
        // Users are matched by name only. With two saved users named A and B, saving A again
        // refreshes only A's row.
        LoginUser usercache = dao.findUserByName(user.getName());
        if (usercache == null) {
            user.setUpdateTime(System.currentTimeMillis());
            dao.insertUser(user);
        } else {
            // For an existing user, only the stored row's update time changes. Other values in the
            // passed user, such as its mobile, are not written.
            usercache.setUpdateTime(System.currentTimeMillis());
            dao.updateUser(usercache);
        }
    }

    public static void removeUser(LoginUser user) {
        LoginUserDao.getInstance(AppContext.getContext()).deleteUser(user);
    }
}
