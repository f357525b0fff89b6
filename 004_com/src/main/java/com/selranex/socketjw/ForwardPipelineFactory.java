package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * The pipeline of a -Dpass_through listener, relaying to host:port. The relay it builds lands
 * with the TCP relay issue; until then each accepted connection is refused.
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
		throw new UnsupportedOperationException("Port forwarding to " + host + ":" + port + " is not built yet");
	}
}
