package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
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

	/**
	 * A ThrottleHandler's suspend: returns the channel whose reading its pipeline turns off, or
	 * null when the hook stops producing itself (stop()). wasOn tells whether writes were on.
	 */
	default Channel suspendWrites(ChannelHandlerContext ctx, int pending, boolean wasOn) {
		stop();
		return null;
	}

	/**
	 * A ThrottleHandler's resume: returns the channel whose reading its pipeline turns on again,
	 * or null when the hook resumes itself (handleStateChange). changed tells whether writes were off.
	 */
	default Channel resumeWrites(ChannelHandlerContext ctx, int pending, boolean changed) {
		handleStateChange(ctx, changed);
		return null;
	}
}
