package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;

/**
 * "aggregator": an HttpChunkAggregator that drops messages once its context carries a
 * ChannelState, the mark of a handler switched out of the pipeline.
 */
public final class AggregatorHandler extends HttpChunkAggregator {

	public AggregatorHandler(int maxContentLength) {
		super(maxContentLength);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		if (ctx.getAttachment() instanceof ChannelState) return;
		super.messageReceived(ctx, e);
	}
}
