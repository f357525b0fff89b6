package org.jboss.netty.a.a.a;

import com.selranex.socketjw.HttpPipeline;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * Pipeline factory of the internal file server: every connection gets a new HttpPipeline
 * whose only handler is j ("prefix"), which later installs the HTTP handlers for the root
 * directory under their own names.
 */
final class i implements ChannelPipelineFactory {

	private final String root;

	i(String root) {
		this.root = root;
	}

	@Override
	public final ChannelPipeline getPipeline() {
		ChannelPipeline pipeline = new HttpPipeline();
		pipeline.addLast("prefix", new j(this.root));
		return pipeline;
	}
}
