/*
 * Holds a user's ids, names, contact details, enterprise and department. NoticeAttachmentDto uses
 * it as its creator. The fields are public and also have getters and setters, so direct access and
 * the accessors read and write the same storage.
 */
package com.velneto.app.bean;

public class UserDto {
    /**
     * UserId, EnterpriseId and DepartmentId are ints and read 0 when unset. The string fields read
     * null.
     */
    public int UserId;
    public String UserName;
    public String RealName;
    public String Mobile;
    public String Email;
    public int EnterpriseId;
    public String EnterpriseName;
    public int DepartmentId;
    public String DepartmentName;

    public int getUserId() {
        return UserId;
    }

    /**
     * No setter here validates its input. Any value, including null for the strings, is stored as
     * given.
     */
    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getRealName() {
        return RealName;
    }

    public void setRealName(String realName) {
        RealName = realName;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public int getEnterpriseId() {
        return EnterpriseId;
    }

    public void setEnterpriseId(int enterpriseId) {
        EnterpriseId = enterpriseId;
    }

    public String getEnterpriseName() {
        return EnterpriseName;
    }

    public void setEnterpriseName(String enterpriseName) {
        EnterpriseName = enterpriseName;
    }

    public int getDepartmentId() {
        return DepartmentId;
    }

    public void setDepartmentId(int departmentId) {
        DepartmentId = departmentId;
    }

    public String getDepartmentName() {
        return DepartmentName;
    }

    public void setDepartmentName(String departmentName) {
        DepartmentName = departmentName;
    }
}
