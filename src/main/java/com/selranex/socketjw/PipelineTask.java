package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Starts the TLS handshake of a connected outbound channel (the SslHandler's); the listener gets
 * its result.
 */
final class PipelineTask implements Runnable {

	private final SslHandler sslHandler;
	private final ChannelFutureListener listener;

	PipelineTask(Channel channel, SslHandler sslHandler, ChannelFutureListener listener) {
		this.sslHandler = sslHandler;
		this.listener = listener;
	}

	@Override
	public void run() {
		sslHandler.handshake().addListener(listener);
	}
}
