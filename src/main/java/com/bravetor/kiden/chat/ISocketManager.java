/*
 * Callbacks that a socket handler invokes with the text body of each server message, one method
 * per message kind, plus a heartbeat callback that takes a code and a message.
 */
package com.bravetor.kiden.chat;

//socket消息回调接口
public interface ISocketManager {
	void LoginMessage(String msg);
	void SendCommentMsg(String msg);
	void ReSendMessage(String msg);
	void SendNotifyMessage(String msg);
	void PrivateChatMessage(String msg);
	void PublicChatMessage(String msg);
	void AddFriendMessage(String msg);
	void ReBackMessage(String msg);
	void LoginTell(String msg);//同一用户重复登录，通知原来的已下线
	void LoginAgain(String msg);//返回重新登录消息
	void TellLogout(String msg);//服务端主动下线
	
	void CheckHeart(int code,String msg);
}
