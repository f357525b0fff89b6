package org.jboss.netty.a.a.a;

import com.selranex.socketjw.HttpPipeline;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * Pipeline factory of the internal file server: every connection gets a new HttpPipeline
 * with its BackpressureHandler ("inbound") and PrefixHandler ("prefix"), which later installs the HTTP
 * handlers for the root directory under their own names.
 */
final class FileServerPipelineFactory implements ChannelPipelineFactory {

	private final String root;

	FileServerPipelineFactory(String root) {
		this.root = root;
	}

	@Override
	public final ChannelPipeline getPipeline() {
		HttpPipeline pipeline = new HttpPipeline(1);
		pipeline.addLast("inbound", pipeline.getOutboundHandler());
		pipeline.addLast("prefix", new PrefixHandler(this.root));
		return pipeline;
	}
}
