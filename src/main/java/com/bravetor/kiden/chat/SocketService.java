/*
 * Keeps one chat socket in static state shared by the service and by any caller of
 * ConnectToServer. ConnectToServer starts a new SocketThread when none exists or the old one is
 * closed and finished; otherwise it sends the login frame. Incoming data goes to a
 * MsgServerHandler holding a SocketManager, whose callbacks rebroadcast payloads locally, start
 * fetch tasks for new chats, reconnect or answer heartbeats. Bound clients send frames through
 * SocketServiceBinder, and onDestroy closes the thread and resets isFirstConnect.
 */
package com.bravetor.kiden.chat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.utils.IServerAddress;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * 聊天socket服务：一条到 SOCKET_IP:SOCKET_PORT 的连接，帧 = 正文字节数(int32) + 消息码(int32) + UTF-8正文（大端）。
 * 连接是静态的，SocketThread 里 new 出来的 SocketManager 也用同一条。
 */
public class SocketService extends Service {
    /**
     * Stays true until a dead thread has been replaced and is reset in onDestroy, so false marks a
     * reconnect rather than the first connection.
     */
    public static boolean isFirstConnect = true;
    private static Context mContext;
    private static SocketThread socketThread;

    public class SocketServiceBinder extends Binder {
        public boolean SendMsg(String xml, String from, String to, String code) throws UnsupportedEncodingException {
            // Only code and xml are framed, while from and to are ignored; a non-numeric code
            // throws NumberFormatException.
            return send(Integer.parseInt(code), xml);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SocketServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request either connects or, if a live connection exists, sends the login
        // frame again.
        ConnectToServer(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Uses the same class monitor as the static synchronized ConnectToServer, so teardown
        // cannot interleave with a reconnect.
        synchronized (SocketService.class) {
            if (socketThread != null) {
                socketThread.close();
                socketThread = null;
            }
            isFirstConnect = true;
        }
        super.onDestroy();
    }

    /**
     * 未连接时（重新）连接，连接完成后 SocketThread/MsgServerHandler 会再调用本方法；已连接时发送登录消息(100, 正文为usercode)
     */
    public static synchronized void ConnectToServer(Context context) {
        mContext = context.getApplicationContext();
        // && binds tighter than ||: connect when there is no thread, or when the old one is closed
        // and its run has ended.
        if (socketThread == null || socketThread.isClose() && !socketThread.isAlive()) {
            if (socketThread != null) {
                socketThread.close();
                isFirstConnect = false;
            }
            // SocketManager is an inner class and needs an outer instance; this new SocketService
            // only provides it and is not started as a service here.
            socketThread = new SocketThread(IServerAddress.SOCKET_IP, IServerAddress.SOCKET_PORT,
                    new MsgServerHandler(mContext, new SocketService().new SocketManager()), mContext);
            socketThread.start();
        } else if (!socketThread.isClose()) {
            try {
                send(100, UserBean.getUser(mContext).getUserCode());
            } catch (Exception e) {
                Log.e("exception", "SocketService.ConnectToServer" + e.toString());
            }
        }
    }

    private static boolean send(int code, String body) throws UnsupportedEncodingException {
        byte[] b = body.getBytes("UTF-8");
        // 8 header bytes, then the body, big-endian: e.g. body "ab" with code 100 gives 10 bytes,
        // 00 00 00 02, 00 00 00 64, 61 62.
        ByteBuffer buffer = ByteBuffer.allocate(8 + b.length);
        buffer.putInt(b.length).putInt(code).put(b).flip();
        // Read once into a local, so an onDestroy that nulls the field between the check and the
        // call cannot cause a null dereference.
        SocketThread t = socketThread;
        return t != null && t.sendRequest(buffer);
    }

    private static void broadcast(String action, String data) {
        // Local broadcasts stay inside this process; receivers read the payload from the "data"
        // extra.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action).putExtra("data", data));
    }

    public class SocketManager implements ISocketManager {
        /**
         * Empty handlers like this one drop their message type without any effect.
         */
        public void LoginMessage(String msg) {
        }

        public void SendCommentMsg(String msg) {
            broadcast(IChatUtils.ACTION_COMMEND_LISTEN, msg);
        }

        public void ReSendMessage(String msg) {
        }

        public void SendNotifyMessage(String msg) {
            broadcast(IChatUtils.ACTION_NOTIFY_LISTEN, msg);
        }

        public void PrivateChatMessage(String msg) {
            // A chat notice only triggers a fetch task; the message text itself is not used.
            new GetMessageTask(mContext).execute();
        }

        public void PublicChatMessage(String msg) {
            new GetGroupMessageTask(mContext).execute();
        }

        public void AddFriendMessage(String msg) {
        }

        public void ReBackMessage(String msg) {
            // The action depends on whether UserBean reports an open chat, so only one of the two
            // receiver kinds gets the message.
            broadcast(UserBean.getUser(mContext).isChatting() ? IChatUtils.ACTION_COMMEND_CHATING_REBACK
                    : IChatUtils.ACTION_COMMEND_UNCHATING_REBACK, msg);
        }

        public void LoginTell(String msg) {
            broadcast(IChatUtils.ACTION_LOGIN_LISTEN, msg);
        }

        public void LoginAgain(String msg) {
            ConnectToServer(mContext);
        }

        public void TellLogout(String msg) {
            broadcast(IChatUtils.ACTION_LOGOUT_LISTEN, msg);
        }

        public void CheckHeart(int code, String msg) {
            try {
                // Each heartbeat is answered with code 990, echoing the received text; the code
                // argument is not used.
                send(990, msg);
            } catch (UnsupportedEncodingException e) {
                Log.e("exception", "SocketService.CheckHeart" + e.toString());
            }
        }
    }
}
