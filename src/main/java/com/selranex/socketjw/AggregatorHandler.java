package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * "aggregator": an HttpChunkAggregator that drops messages once its context carries a
 * ChannelState, the mark of a handler switched out of the pipeline.
 */
public final class AggregatorHandler extends HttpChunkAggregator {

	/** A chunked upload is under way: its request and chunks go on unjoined. */
	private boolean passing = false;

	public AggregatorHandler(int maxContentLength) {
		super(maxContentLength);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		if (ctx.getAttachment() instanceof ChannelState) return;
		// A chunked upload body reaches RequestRouter chunk by chunk, which queues it for the
		// upload thread (HttpChunkBuffer, with its size limit and stall timeout); so does the
		// endless body of an RD Gateway RDG_IN_DATA request, for its session.
		Object msg = e.getMessage();
		if (msg instanceof HttpRequest) {
			passing = ((HttpRequest) msg).isChunked() && (((HttpRequest) msg).getUri().indexOf(RequestRouter.uploadsPath) >= 0
					|| ((HttpRequest) msg).getUri().startsWith(com.selranex.socketjw.rdgrelay.RdgSession.PATH));
		}
		if (passing && (msg instanceof HttpRequest || msg instanceof HttpChunk)) {
			ctx.sendUpstream(e);
			return;
		}
		super.messageReceived(ctx, e);
	}
}
