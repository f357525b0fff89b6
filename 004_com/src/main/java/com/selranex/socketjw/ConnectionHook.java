package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Hook on the last handler of a pipeline. BackpressureHandler calls stop() when too many bytes
 * are queued for writing and handleStateChange(ctx, true) once the queue has drained. Also the
 * value type of NSIOServer.activeConnections.
 */
public interface ConnectionHook {

	/**
	 * Output has drained, the handler may produce data again.
	 */
	default void handleStateChange(ChannelHandlerContext ctx, boolean readable) {
	}

	/**
	 * Output is over the high water mark, the handler should stop producing data.
	 */
	default void stop() {
	}
}
