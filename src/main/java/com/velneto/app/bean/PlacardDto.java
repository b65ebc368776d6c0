/*
 * Holds one notice: title, content, timestamps, author, enterprise, status flags, readers,
 * attachments, a total count and a description. It only stores values, and each getter returns its
 * field directly.
 */
package com.velneto.app.bean;

import java.util.List;

public class PlacardDto {

    private int Id;
    private String Title;
    private String Content;
    /**
     * Created and Modified are strings, while ModifiedTick is a separate long. No code here keeps
     * the three consistent.
     */
    private String Created;
    private String Modified;
    private long ModifiedTick;
    /**
     * User and Enterprise are int ids, and UserName and EnterpriseName hold the matching names.
     * Each pair is set independently.
     */
    private int User;
    private String UserName;
    private int Enterprise;
    private String EnterpriseName;
    /**
     * The three flags default to false. Their getters follow the isIsX form, built from the field
     * name.
     */
    private boolean IsSperiors;
    private boolean IsRelease;
    private boolean IsRead;
    private String Readers;
    /**
     * A list of NoticeAttachmentDto that stays null until set. getFileUrl returns this same list,
     * so changes a caller makes to it show up in this object.
     */
    private List<NoticeAttachmentDto> FileUrl;
    /**
     * A plain int, 0 unless set. Nothing here compares it with the size of FileUrl.
     */
    private int TotalCount;
    private String Desc;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getCreated() {
        return Created;
    }

    public void setCreated(String created) {
        Created = created;
    }

    public String getModified() {
        return Modified;
    }

    public void setModified(String modified) {
        Modified = modified;
    }

    public long getModifiedTick() {
        return ModifiedTick;
    }

    public void setModifiedTick(long modifiedTick) {
        ModifiedTick = modifiedTick;
    }

    public int getUser() {
        return User;
    }

    public void setUser(int user) {
        User = user;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public int getEnterprise() {
        return Enterprise;
    }

    public void setEnterprise(int enterprise) {
        Enterprise = enterprise;
    }

    public String getEnterpriseName() {
        return EnterpriseName;
    }

    public void setEnterpriseName(String enterpriseName) {
        EnterpriseName = enterpriseName;
    }

    public boolean isIsSperiors() {
        return IsSperiors;
    }

    public void setIsSperiors(boolean isSperiors) {
        IsSperiors = isSperiors;
    }

    public boolean isIsRelease() {
        return IsRelease;
    }

    public void setIsRelease(boolean isRelease) {
        IsRelease = isRelease;
    }

    public boolean isIsRead() {
        return IsRead;
    }

    public void setIsRead(boolean isRead) {
        IsRead = isRead;
    }

    public String getReaders() {
        return Readers;
    }

    public void setReaders(String readers) {
        Readers = readers;
    }

    public List<NoticeAttachmentDto> getFileUrl() {
        return FileUrl;
    }

    public void setFileUrl(List<NoticeAttachmentDto> fileUrl) {
        FileUrl = fileUrl;
    }

    public int getTotalCount() {
        return TotalCount;
    }

    public void setTotalCount(int totalCount) {
        TotalCount = totalCount;
    }

    public String getDesc() {
        return Desc;
    }

    public void setDesc(String desc) {
        Desc = desc;
    }
}
