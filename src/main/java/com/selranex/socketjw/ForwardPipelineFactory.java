package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * The pipeline of a -Dpass_through listener, relaying to host:port: a ThrottledPipelineFactory
 * pipeline (DirectThrottleHandler first) and, once the client has connected, a RelayInboundHandler
 * whose "SJW" header carries the client and listener details (remoteHost,remotePort,localHost,localScheme localPort(#)).
 */
public final class ForwardPipelineFactory implements ChannelPipelineFactory {

	private final String host;
	private final int port;

	public ForwardPipelineFactory(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public ChannelPipeline getPipeline() {
		HttpPipeline pipeline = (HttpPipeline) new ThrottledPipelineFactory().getPipeline();
		pipeline.addLast("handler", new SimpleChannelUpstreamHandler() {
			@Override
			public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
				HttpPipeline p = (HttpPipeline) ctx.getPipeline();
				String tag = p.remoteHost + "," + p.remotePort + "," + p.localHost + "," + p.localScheme + p.localPort + "(#)";
				p.replace(this, "handler", new RelayInboundHandler(ctx.getChannel(), host, port, tag));
			}
		});
		return pipeline;
	}
}
