/*
 * Shared constants for the chat package: broadcast action names, paired tags that mark text and
 * expression message bodies, the expression count, and intent extra keys and values for video and
 * recorder playback.
 */
package com.bravetor.kiden.chat;

//广播标识
public interface IChatUtils {
	/**
	 * Actions are matched by exact string, so senders and receivers must use these same constants.
	 */
	final static String ACTION_LOGIN_RSP = "com.bravetor.action.login";
	final static String ACTION_IMGMSG_RSP = "com.bravetor.action.imgmsg";
	final static String ACTION_SINGLEMSG_RSP = "com.bravetor.action.singlemsg";
	final static String ACTION_SINGLEMSG_INCHAT_RSP = "com.bravetor.action.singlemsg.inchat";
	final static String ACTION_SINGLEMSG_INCHAT_RSP_GROUP = "com.bravetor.action.singlemsg.inchat.group";
	final static String ACTION_ADDFRIEND_RSP = "com.bravetor.action.addfriend";
	final static String ACTION_RESEND_RSP = "com.bravetor.action.resend";
	final static String ACTION_MESSAGE_LOADED = "com.bravetor.action.message.loaded";//加载结束
	final static String ACTION_DRAFT_LISTEN = "com.bravetor.action.draft.listen";//草稿内容
	final static String ACTION_VIDEO_FINISH = "com.bravetor.action.video.finish";//视频界面结束
	
	final static String ACTION_COMMEND_LISTEN = "com.bravetor.action.commend.listen";//回复评论消息监听
	
	/**
	 * These two lack the "com.bravetor.action" prefix, so senders and receivers must use the literal
	 * value.
	 */
	final static String ACTION_COMMEND_CHATING_REBACK = "action_commend_chating_reback";
	final static String ACTION_COMMEND_UNCHATING_REBACK = "action_commend_unchating_reback";
	
	final static String ACTION_LOGIN_LISTEN = "com.bravetor.action.login.listen";
	final static String ACTION_LOGOUT_LISTEN = "com.bravetor.action.logout.listen";
	final static String ACTION_NOTIFY_LISTEN = "com.bravetor.action.notify.listen";//notify监听
	
	/**
	 * The tags come in pairs, with a body sitting between the start and end string of the same
	 * kind.
	 */
	final static String MSG_TXT_START = "<Txt>";
	final static String MSG_TXT_END = "</Txt>";
	final static String MSG_NORMALEXPRESSION_START = "<NormalExpression>";
	final static String MSG_NORMALEXPRESSION_END = "</NormalExpression>";

	final static int EXPRESS_COUNT = 101;//表情数
	
	final static String CHATVIDEOPATH = "videopath";//视频界面的路径
	final static String RECORDTYPE = "recordtype";
	final static String RECORDERPLAY = "RecorderPlay";
	final static String NORMALPLAY = "NormalPlay";
	
}
