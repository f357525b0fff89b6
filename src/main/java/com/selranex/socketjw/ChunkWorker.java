package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

/**
 * Replays the client bytes an HttpProxyHandler has held back, once the response before them is
 * complete. Its monitor is the lock HttpProxyHandler parses client data under.
 */
final class ChunkWorker implements Runnable {

	private volatile HttpProxyHandler handler;

	ChunkWorker(HttpProxyHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		synchronized (this) {
			HttpProxyHandler owner;
			ChannelHandlerContext context;
			if ((owner = handler) == null || (context = owner.savedContext) == null) return;
			MessageEvent message;
			if ((message = owner.processUpstreamMessage(context, null)) != null) context.sendUpstream(message);
		}
	}

	/**
	 * Detaches the worker from its handler, so a queued run does nothing.
	 */
	static void release(ChunkWorker worker) {
		worker.handler = null;
	}
}
