/*
 * Read-only user record: an int id, a real name, a head image string, and int enterprise and
 * department ids, all exposed through getters with no setters.
 */
package com.velneto.app.bean;

public class User {
    private int id;
    private String realname;
    private String headimg;
    private int enterpriseid;
    private int departmentid;

    public int getId() {
        return id;
    }

    public String getRealname() {
        return realname;
    }

    public String getHeadimg() {
        return headimg;
    }

    public int getEnterpriseid() {
        return enterpriseid;
    }

    public int getDepartmentid() {
        return departmentid;
    }
}
