/*
 * Keeps one Netty 3 client connection to a host and port, and sends raw byte buffers over it. The
 * constructor builds the bootstrap and pipeline at once. The connect happens in run(), or in a
 * direct doConnect() call that blocks until the attempt ends. Incoming bytes are cut into frames
 * by a length-prefix decoder and passed to the handler the caller supplies. Each time doConnect
 * ends without failure, SocketService is told of the connection. sendRequest, close and isClose
 * act on the channel of the last connect future.
 */
package com.bravetor.kiden.chat;

import android.content.Context;
import android.util.Log;

import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.TimeUtils;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

public class SocketThread extends Thread{
	private ClientBootstrap clientBootstrap = null;
	private ChannelFactory channelFactory = null;
	private ChannelFuture channelFuture = null;

	private Channel channel = null;

	private String strHost = null;
	private int nPort = 0;
	private Context context;

	public SocketThread(final String strHost, final int nPort, final SimpleChannelHandler handler, Context context)
	{
		this.strHost = strHost;
		this.nPort = nPort;
		this.context=context;
		init(handler);
	}

	public void run() {
		doConnect();
	}
	public void init(final SimpleChannelHandler handler)
	{
		if (this.channelFactory == null)
		{
			// The factory is made once per instance. Its boss and worker pools are single-thread
			// executors with one worker, so one worker thread serves all I/O for this factory's
			// channels.
			this.channelFactory = new NioClientSocketChannelFactory(Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(), 1);
		}
		this.clientBootstrap = new ClientBootstrap(channelFactory);
		// 50000 ms gives a connect attempt up to 50 seconds before the future fails.
		this.clientBootstrap.setOption("connectTimeoutMillis", 50000);
		// 设置管道的工厂
		this.clientBootstrap.setPipelineFactory(new ChannelPipelineFactory(){
			public ChannelPipeline getPipeline() throws Exception {
				// Each channel gets a new pipeline, but the same handler object goes into every
				// one of them. Example: with a length field of 10, the decoder waits for 4 + 10 +
				// 4 = 18 bytes and passes on all 18, because no bytes are stripped.
				ChannelPipeline pipeline = Channels.pipeline();
				// 按长度(正文字节数，其后4字节消息码)切分成整帧，粘在一次读里的帧不会丢失
				pipeline.addLast("frames", new LengthFieldBasedFrameDecoder(1 << 24, 0, 4, 4, 0));
				pipeline.addLast("handler", handler);
				return pipeline;
			}
		});
		// 设置TCP参数
		clientBootstrap.setOption("tcpNoDelay", true);
		clientBootstrap.setOption("keepAlive", true);
	}
	public boolean doConnect()
	{
		try
		{
			// Only a missing or disconnected channel leads to a connect. A channel that is already
			// connected goes straight to the post-connect steps below.
			if (channel == null || (channel != null && channel.isConnected() == false))
			{
				if (strHost != null) {

						if (nPort > 0) {
							channelFuture = clientBootstrap.connect(new InetSocketAddress(strHost, nPort));
							// Blocks the calling thread, ignoring interrupts, until the connect
							// succeeds, fails or times out.
							channel = channelFuture.awaitUninterruptibly().getChannel();
							if (channelFuture.isSuccess() == false) {
								channelFuture.getCause().printStackTrace();
								clientBootstrap.releaseExternalResources();
								Log.e("socket", "连接失败！");
								Log.e("connectException","重连失败");
								return false;
							}
						}
					}
			}
			Log.e("connectException","重连成功");
			SocketService.ConnectToServer(context);
			// The heartbeat check runs only when SocketService.isFirstConnect is false.
			if(!SocketService.isFirstConnect){
				new SocketService().new SocketManager().CheckHeart(0, TimeUtils.getCurTime());
			}
			Log.e("socket", "连接成功！");
			return true;
		}catch (Exception e){
			Log.e("connectException","重连失败");
			Log.e("exception", "SocketThread.doConnect" + e.toString());
			return false;
		}

	}
	public Channel getChannel()
	{
		return channel;
	}
	public void close()
	{
		// Without a connect future nothing was opened. The channel field keeps its reference, and
		// once that channel is closed, the next doConnect connects again.
		if (channelFuture == null)
		{
			return;
		}
		if(channelFuture.getChannel() != null)
		{
			channelFuture.getChannel().close();
		}
		channelFuture.cancel();
	}

	/**
	 * @deprecated
	 */
	@Deprecated
	public boolean isClose()
	{
		if (channelFuture == null)
		{
			return true;
		}
		else if(channelFuture.getChannel() == null)
		{
			return true;
		}
		else
		{
			return channelFuture.getChannel().isConnected()==false;
		}
	}

	/**
	 * 向服务端发送数据
	 * true ： 消息发送成功
	 * false ：消息发送失败
	 */
	public boolean sendRequest(ByteBuffer buffer)
	{
		// A null buffer, a missing channel or a closed channel returns false. An unwritable channel
		// is only logged; the write is still queued and true is returned.
		if(buffer==null||channelFuture==null||channelFuture.getChannel()==null){
			LogUtils.show("消息发送失败");
			return false;
		}
		Channel channel = channelFuture.getChannel();
		boolean isWritable = channel.isWritable();
		boolean isConnected = channel.isConnected();

		if(isWritable == false || isConnected == false){
			LogUtils.show("cz", "SocketThread", "#sendRequest#channel is close!");
			if (isConnected == false) {
				return false;
			}
		}

		//把bytes加入缓冲区channelbuffer
		ChannelBuffer channelBuffer;
		// writeBytes copies the source's remaining bytes and moves its position to the limit.
		// Example: capacity 64, position 0 and limit 20 copy 20 bytes into a 64-byte buffer. The
		// write is asynchronous.
		channelBuffer = ChannelBuffers.buffer(buffer.capacity());

		channelBuffer.writeBytes(buffer);


		channelFuture.getChannel().write(channelBuffer);
		LogUtils.show("消息发送成功");
		return true;
	}

}
