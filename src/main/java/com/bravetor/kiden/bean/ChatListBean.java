/*
 * Every column is kept as a String, with a getter and a setter for each field. The one exception
 * is myCode, which has only a setter, so its value cannot be read back through this class.
 */
package com.bravetor.kiden.bean;

/**
 * One conversation: a row of the table gx_tempMessage.
 */
public class ChatListBean {
    /**
     * Flags such as delete and type stay the raw strings from the table; nothing is parsed or
     * validated here.
     */
    private String date, delete, headImg, message, type, friendName, friendCode, myCode, userType;

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getDelete() { return delete; }
    public void setDelete(String delete) { this.delete = delete; }
    public String getHeadImg() { return headImg; }
    public void setHeadImg(String headImg) { this.headImg = headImg; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getFriendName() { return friendName; }
    public void setFriendName(String friendName) { this.friendName = friendName; }
    public String getFriendCode() { return friendCode; }
    public void setFriendCode(String friendCode) { this.friendCode = friendCode; }
    public void setMyCode(String myCode) { this.myCode = myCode; }
    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }
}
