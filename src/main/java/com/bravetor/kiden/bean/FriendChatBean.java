package com.bravetor.kiden.bean;

/**
 * The last message of a chat with one friend (the values of ChatFragment.chatMap).
 */
public class FriendChatBean {
    private String account, headImg, message, date, username, type;

    public void setAccount(String account) { this.account = account; }
    public void setHeadImg(String headImg) { this.headImg = headImg; }
    public void setMessage(String message) { this.message = message; }
    public void setDate(String date) { this.date = date; }
    public void setUsername(String username) { this.username = username; }
    public void setType(String type) { this.type = type; }
}
