package com.selranex.socketjw;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;

import app.mcs.AcceptAllTrustManager;
import com.selranex.socketjw.connect.AbstractConnectListener;

/**
 * Raw tunnel from a client channel to a local TCP service (a local route of
 * HttpForwardHandler), as a ProxySession. The outbound connection opens on the first message;
 * bytes arriving before the backend is verified are held in the session. With prefixKey the
 * service first receives "SJW" plus the key (client and listener details, ending in "(#)").
 * With ssl the backend is reached over TLS and must show this server's own key (or one of
 * NSIOServer.allowedPeerKeys). RawSessionHandler carries the backend's bytes back; either side
 * closing closes the other.
 */
final class RemoteHandler extends SimpleChannelUpstreamHandler implements ConnectionHook {

	private final ProxySession session;
	private final String host;
	private final int port;
	private final boolean ssl;

	RemoteHandler(Channel inbound, String host, int port, boolean ssl, boolean prefixKey, String key) {
		this.session = new ProxySession(inbound, prefixKey ? key : null);
		this.host = host;
		this.port = port;
		this.ssl = ssl;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		synchronized (session.lock) {
			if (!session.isVerified()) {
				session.encodeBuffer((ChannelBuffer) e.getMessage());
				if (session.outbound == null) connect(e);
				return;
			}
		}
		ChannelOps.write(session.outbound, e.getMessage());
	}

	/** Connects to the service with the client's reads paused; the connect listener resumes them. */
	private void connect(MessageEvent e) {
		ChannelPipeline pipeline = new ThrottledPipelineFactory().getPipeline();
		SslHandler sslHandler = null;
		if (ssl) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new AcceptAllTrustManager() }, null);
				SSLEngine engine = context.createSSLEngine(host, port);
				engine.setUseClientMode(true);
				pipeline.addLast("ssl", sslHandler = new SslHandler(engine));
			} catch (Exception ex) {
				ChannelOps.close(session.inbound);
				return;
			}
		}
		pipeline.addLast("handler", new RawSessionHandler(session.inbound, session));
		Channel outbound = NSIOServer.getChannelFactory(host + ":" + port).newChannel(pipeline);
		AbstractConnectListener listener = sslHandler == null ? new SslVerifyListener(session, e, outbound, null)
				: new SslHandshakeListener(session, e, session.inbound, sslHandler,
						new SslHandler[] { session.inbound.getPipeline().get(SslHandler.class), sslHandler });
		if (!listener.attachChannel(outbound)) {
			ChannelOps.close(outbound);
			return;
		}
		ChannelOps.setReadable(session.inbound, false);
		outbound.getConfig().setOption("tcpNoDelay", Boolean.TRUE);
		outbound.connect(new InetSocketAddress(host, port)).addListener(listener);
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		session.closed = true;
		ChannelOps.closeOnFlush(session.outbound);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		ChannelOps.close(e.getChannel());
	}

	@Override
	public void handleStateChange(ChannelHandlerContext ctx, boolean readable) {
		WebSocketUtil.setChannelReadableSynced(session.outbound, true);
	}

	@Override
	public void stop() {
		WebSocketUtil.setChannelReadableSynced(session.outbound, false);
	}
}
