// The chat socket of the replacement of the app's server for this machine (see Backend), on 127.0.0.1. Frames both
// ways: big-endian int32 body length, big-endian int32 code, UTF-8 body. It logs users in (100, answering "success" and
// sending 992 to another connection of the same user), answers heartbeats (990, at most once per 10 s per connection),
// stores and relays private (103) and group (104) messages, applies and relays recalls (994), and pushes 106 for
// comments. Each frame goes out in one write, 50 ms or more after the previous one to the same client.
package com.bravetor.kiden.stubs;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.*;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.FrameDecoder;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ChatSocket extends SimpleChannelUpstreamHandler {
    static final List<ChatSocket> conns = new CopyOnWriteArrayList<>();
    static final ScheduledExecutorService OUT = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "chat-out");
        t.setDaemon(true);
        return t;
    });
    Channel ch;
    volatile String user;
    long lastHeart, nextAt;

    static void start(int port) {
        ServerBootstrap b = new ServerBootstrap(new NioServerSocketChannelFactory(Backend.POOL, Backend.POOL));
        b.setPipelineFactory(() -> Channels.pipeline(new Frames(), new ChatSocket()));
        b.setOption("child.tcpNoDelay", true);
        b.bind(new InetSocketAddress("127.0.0.1", port));
    }

    /** Cuts the stream into {code, body} frames; a length that makes no sense takes the rest of the read as the body. */
    static class Frames extends FrameDecoder {
        @Override
        protected Object decode(ChannelHandlerContext ctx, Channel c, ChannelBuffer buf) {
            if (buf.readableBytes() < 8) return null;
            int len = buf.getInt(buf.readerIndex());
            if (len < 0 || len > 1 << 24) len = buf.readableBytes() - 8;
            if (buf.readableBytes() < 8 + len) return null;
            buf.skipBytes(4);
            int code = buf.readInt();
            return new Object[]{code, buf.readBytes(len).toString(UTF_8)};
        }
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        ch = e.getChannel();
        conns.add(this);
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        conns.remove(this);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        e.getChannel().close();
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        Object[] f = (Object[]) e.getMessage();
        int code = (Integer) f[0];
        String body = (String) f[1];
        if (code == 100) {
            String u = body.trim();
            for (String t : new String[]{"UserCode", "usercode", "FromCode"})
                if (!Backend.tag(body, t).isEmpty()) u = Backend.tag(body, t).trim();
            user = u;
            for (ChatSocket c : conns) if (c != this && u.equals(c.user)) c.send(992, u);
            send(100, "success");
        } else if (code == 990) {
            long now = System.currentTimeMillis();
            if (now - lastHeart >= 10000) {
                lastHeart = now;
                send(990, Backend.now());
            }
        } else if (code == 103 || code == 104 || code == 994) {
            int a = body.indexOf('<'), z = body.lastIndexOf('>');
            if (a < 0 || z < a) return;
            String xml = body.substring(a, z + 1);
            if (user == null) user = Backend.tag(xml, code == 994 ? "SendCode" : "FromCode");
            for (String to : Backend.chat(code, xml, user)) push(to, code, xml, this);
        }
    }

    /** Sends a frame to every connection of a user but one. */
    static void push(String user, int code, String body, ChatSocket except) {
        for (ChatSocket c : conns) if (c != except && user.equals(c.user)) c.send(code, body);
    }

    synchronized void send(int code, String body) {
        byte[] b = body.getBytes(UTF_8);
        ChannelBuffer buf = ChannelBuffers.buffer(8 + b.length);
        buf.writeInt(b.length);
        buf.writeInt(code);
        buf.writeBytes(b);
        long now = System.currentTimeMillis();
        nextAt = Math.max(now, nextAt);
        OUT.schedule(() -> ch.write(buf), nextAt - now, TimeUnit.MILLISECONDS);
        nextAt += 50;
    }
}
