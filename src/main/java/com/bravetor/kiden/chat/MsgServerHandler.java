/*
 * Netty 3 channel handler for the chat socket that turns each incoming frame into a call on an
 * ISocketManager. A frame carries an int message code at byte offset 4 and a string body starting
 * at offset 8. The code selects the callback, and the body is passed through unchanged. When the
 * channel connects, the handler calls SocketService.ConnectToServer with the stored context.
 * Errors while handling a frame are logged and swallowed, so one bad frame does not propagate out
 * of the handler.
 */
package com.bravetor.kiden.chat;

import android.content.Context;
import android.util.Log;

import com.bravetor.kiden.utils.BytesUtils;
import com.bravetor.kiden.utils.TimeUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class MsgServerHandler extends SimpleChannelHandler {
	private ISocketManager manager;
	public MsgServerHandler(Context context,ISocketManager socketManager) {
		manager = socketManager;
		this.mContext = context;
	}
	private Context mContext;
	
	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {
		super.channelConnected(ctx, e);
		SocketService.ConnectToServer(mContext);
	}
	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
	    Log.d("MsgServerHandler", "channel#channelDisconnected");
	    super.channelDisconnected(ctx, e);
	}
	 
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {
		super.messageReceived(ctx, e);
		try {
			ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
			if (buffer == null) {
				return;
			}
			ByteBuffer msg = buffer.toByteBuffer();
			// array() returns the whole backing array, so offsets 4 and 8 count from its start. A
			// buffer without an accessible array throws, and that exception is logged below.
			byte dst[] = msg.array();
			
			int code = BytesUtils.bytesToInt(dst, 4);
			String body = BytesUtils.BytesToString(dst, 8);//不带前缀
			Log.e("socketbacktest",code +"@@@"+body +"&"+TimeUtils.getCurTime());
			// Codes that are not listed are dropped silently, since the switch has no default
			// case.
			switch (code) {
			case 100://登录消息
				manager.LoginMessage(body);
				break;
			case 101://添加好友消息
				manager.AddFriendMessage(body);
				break;
			case 106://评论消息
				manager.SendCommentMsg(body);
				break;
			case 103://私聊消息
				manager.PrivateChatMessage(body);
				break;
			case 104:
				manager.PublicChatMessage(body);
				break;
			case 994:
				manager.ReBackMessage(body);
				break;
			case 110:
				manager.ReSendMessage(body);
				break;
			case 111:
				manager.SendNotifyMessage(body);
				break;
			case 990:
				// The heartbeat ignores the body and reports code 0 together with the current
				// time.
				manager.CheckHeart(0 ,TimeUtils.getCurTime());
				break;
			case 992://通知前台已登陆用户，该账号已在别的地方登陆，并下线
				manager.LoginTell(body);
				break;
			case 993://重新登录
				manager.LoginAgain(body);
				break;
			case 991://服务端主动下线
				manager.TellLogout(body);
				break;
			}
		} catch (Exception e2) {
			Log.e("exception", "MsgServerHandler.messageReceived" + e2.toString());
		}
	}
     
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		try {
			super.exceptionCaught(ctx, e);
			Channel ch = e.getChannel();
			if (null != ch) {
				ch.isConnected();
			}
		} catch (Exception e2) {			
			Log.e("exception", "MsgServerHandler.exceptionCaught" + e2.toString());
		}
	}
	
	
	/**
	 * Decodes the buffer's remaining bytes as UTF-8 and returns "" if decoding fails, for example
	 * on malformed byte sequences.
	 */
	public String decode(ByteBuffer buffer) {
		byte dst[] = new byte[buffer.capacity() - 8];
		try {
			Charset charset = Charset.forName("UTF-8");
			CharsetDecoder deCharset = charset.newDecoder();
			CharBuffer charBuffer = deCharset.decode(buffer);
			return charBuffer.toString();
		} catch (Exception ex) {
			Log.e("exception", "MsgServerHandler.decode" + ex.toString());
			return "";
		}
	}
}
