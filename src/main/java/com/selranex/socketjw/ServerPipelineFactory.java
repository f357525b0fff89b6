package com.selranex.socketjw;

import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Pipelines of the main web port: backpressure counting, TLS on the SSL listener, then the
 * HTTP stack RequestRouter works on ("httperror", "httpcatch", "decoder", "aggregator",
 * "encoder", "deflater") and the shared RequestRouter as "handler5".
 */
public final class ServerPipelineFactory implements ChannelPipelineFactory {

	private final boolean ssl;

	public ServerPipelineFactory(boolean ssl) {
		this.ssl = ssl;
	}

	@Override
	public ChannelPipeline getPipeline() {
		HttpPipeline pipeline = new HttpPipeline(1);
		pipeline.addLast("inbound", pipeline.getOutboundHandler());
		if (ssl) {
			SSLEngine engine = org.jboss.netty.a.b.HttpsContext.createEngine();
			if (engine != null) pipeline.addLast("ssl", new SslHandler(engine));
		}
		pipeline.addLast("httperror", new HttpProxyHandler());
		pipeline.addLast("httpcatch", new CatchHandler());
		pipeline.addLast("decoder", new HttpRequestDecoder());
		pipeline.addLast("aggregator", new AggregatorHandler(1310720));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("deflater", new HttpContentCompressor());
		pipeline.addLast("handler5", NSIOServer.pipelineState);
		return pipeline;
	}
}
