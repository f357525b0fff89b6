package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import com.Log;

/**
 * Raw tunnel from a client channel to a local TCP service (a local route of
 * HttpForwardHandler). The outbound connection opens on the first message; bytes arriving
 * before it is up are queued. With prefixKey the service first receives "SJW" plus the key
 * (client and listener details, ending in "(#)"). Either side closing closes the other.
 */
final class RemoteHandler extends SimpleChannelUpstreamHandler implements ConnectionHook {

	private final Channel inbound;
	private final String host;
	private final int port;
	private final boolean ssl;
	private final boolean prefixKey;
	private final String key;

	private final Object lock = new Object();
	private volatile Channel outbound = null;
	private volatile boolean connected = false;
	private byte[] pendingBytes = null;

	RemoteHandler(Channel inbound, String host, int port, boolean ssl, boolean prefixKey, String key) {
		this.inbound = inbound;
		this.host = host;
		this.port = port;
		this.ssl = ssl;
		this.prefixKey = prefixKey;
		this.key = key;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		ChannelBuffer buf = (ChannelBuffer) e.getMessage();
		synchronized (lock) {
			if (!connected) {
				byte[] bytes = new byte[buf.readableBytes()];
				buf.getBytes(buf.readerIndex(), bytes);
				if (pendingBytes == null && prefixKey) {
					byte[] head = ("SJW" + key).getBytes();
					byte[] joined = new byte[head.length + bytes.length];
					System.arraycopy(head, 0, joined, 0, head.length);
					System.arraycopy(bytes, 0, joined, head.length, bytes.length);
					bytes = joined;
				}
				if (pendingBytes != null) {
					byte[] joined = new byte[pendingBytes.length + bytes.length];
					System.arraycopy(pendingBytes, 0, joined, 0, pendingBytes.length);
					System.arraycopy(bytes, 0, joined, pendingBytes.length, bytes.length);
					bytes = joined;
				}
				pendingBytes = bytes;
				if (outbound == null) connect();
				return;
			}
		}
		outbound.write(buf);
	}

	private void connect() {
		ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getChannelFactory(host + ":" + port));
		bootstrap.setOption("tcpNoDelay", Boolean.TRUE);
		PipelineFactory factory = new PipelineFactory();
		ChannelPipeline pipeline = factory.getPipeline();
		if (ssl) FrameParser.prepareSsl(pipeline);
		pipeline.addLast("handler", new Backward());
		bootstrap.setPipelineFactory(factory);
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
		outbound = future.getChannel();
		future.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture f) {
				if (!f.isSuccess()) {
					Log.write("Local route not reachable: " + host + ":" + port);
					RequestRouter.closeChannel(inbound);
					return;
				}
				synchronized (lock) {
					if (pendingBytes != null) f.getChannel().write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, pendingBytes));
					pendingBytes = null;
					connected = true;
				}
				WebSocketUtil.setChannelReadableSynced(inbound, true);
			}
		});
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		RequestRouter.closeChannel(outbound);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		if (e.getChannel().isOpen()) e.getChannel().close();
	}

	@Override
	public void handleStateChange(ChannelHandlerContext ctx, boolean readable) {
		WebSocketUtil.setChannelReadableSynced(outbound, true);
	}

	@Override
	public void stop() {
		WebSocketUtil.setChannelReadableSynced(outbound, false);
	}

	/**
	 * Writes the service's bytes to the client and closes the client when the service closes.
	 */
	private final class Backward extends SimpleChannelUpstreamHandler implements ConnectionHook {

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			if (inbound.isOpen()) inbound.write(e.getMessage());
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
			RequestRouter.closeChannel(inbound);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			if (e.getChannel().isOpen()) e.getChannel().close();
		}

		@Override
		public void handleStateChange(ChannelHandlerContext ctx, boolean readable) {
			WebSocketUtil.setChannelReadableSynced(inbound, true);
		}

		@Override
		public void stop() {
			WebSocketUtil.setChannelReadableSynced(inbound, false);
		}
	}
}
