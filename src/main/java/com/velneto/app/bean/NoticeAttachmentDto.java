/*
 * Describes one attachment of a notice: its id, title, URL, size, creator, creation time and
 * owning notice id. PlacardDto keeps a list of these in its FileUrl field. Every accessor only
 * reads or writes its field.
 */
package com.velneto.app.bean;

public class NoticeAttachmentDto {

    private int Id;
    private String AttachmentTitle;
    private String AttachmentUrl;
    /**
     * The numeric size and AttachmentFileSizeStr are set separately. Nothing here derives one from
     * the other or keeps them in step.
     */
    private long AttachmentFileSize;
    private String AttachmentFileSizeStr;
    /**
     * A nested UserDto. It is null until set, and getCreateUser returns that same object, not a
     * copy.
     */
    private UserDto CreateUser;
    /**
     * CreateTimeStr and CreateTime are both strings, set independently of each other.
     */
    private String CreateTimeStr;
    private String CreateTime;
    /**
     * An int, so it reads as 0 when never set.
     */
    private int PlacardId;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getAttachmentTitle() {
        return AttachmentTitle;
    }

    public void setAttachmentTitle(String attachmentTitle) {
        AttachmentTitle = attachmentTitle;
    }

    public String getAttachmentUrl() {
        return AttachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        AttachmentUrl = attachmentUrl;
    }

    public UserDto getCreateUser() {
        return CreateUser;
    }

    public void setCreateUser(UserDto createUser) {
        CreateUser = createUser;
    }

    public String getCreateTimeStr() {
        return CreateTimeStr;
    }

    public void setCreateTimeStr(String createTimeStr) {
        CreateTimeStr = createTimeStr;
    }

    public long getAttachmentFileSize() {
        return AttachmentFileSize;
    }

    public void setAttachmentFileSize(long attachmentFileSize) {
        AttachmentFileSize = attachmentFileSize;
    }

    public String getAttachmentFileSizeStr() {
        return AttachmentFileSizeStr;
    }

    public void setAttachmentFileSizeStr(String attachmentFileSizeStr) {
        AttachmentFileSizeStr = attachmentFileSizeStr;
    }

    public int getPlacardId() {
        return PlacardId;
    }

    public void setPlacardId(int placardId) {
        PlacardId = placardId;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }
}
