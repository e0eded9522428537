/*
 * Holds one gx_message row as String fields, with one getter/setter pair per column. The msgType
 * accessors differ in case: the getter is getMsgtype and the setter is setMsgType, so callers must
 * use those exact names.
 */
package com.bravetor.kiden.bean;

/**
 * One chat message: a row of the table gx_message.
 */
public class MessageBean {
    /**
     * isRead, isConcerned and isPulledBlack are flag strings rather than booleans, so checks must
     * compare the exact stored text; RemindChatActivity.updateIsRead writes '0' into isRead.
     */
    private String id, isRead, from, fromName, to, message, type, headImg, sendType, msgType, isConcerned, isPulledBlack, date;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getIsRead() { return isRead; }
    public void setIsRead(String isRead) { this.isRead = isRead; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getFromName() { return fromName; }
    public void setFromName(String fromName) { this.fromName = fromName; }
    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getHeadImg() { return headImg; }
    public void setHeadImg(String headImg) { this.headImg = headImg; }
    public String getSendType() { return sendType; }
    public void setSendType(String sendType) { this.sendType = sendType; }
    /**
     * Lower-case t here, unlike setMsgType; both spellings are part of the class's interface.
     */
    public String getMsgtype() { return msgType; }
    public void setMsgType(String msgType) { this.msgType = msgType; }
    public String getIsConcerned() { return isConcerned; }
    public void setIsConcerned(String isConcerned) { this.isConcerned = isConcerned; }
    public String getIsPulledBlack() { return isPulledBlack; }
    public void setIsPulledBlack(String isPulledBlack) { this.isPulledBlack = isPulledBlack; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
}
