/*
 * CLOSES THE CHANNEL IT WAS BUILT WITH, IF THAT CHANNEL IS STILL OPEN, ONCE THE WATCHED FUTURE
 * SUCCEEDS. THE CHANNEL REFERENCE IS CLEARED ON THE FIRST CALLBACK.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

final class ChannelCloseListener implements ChannelFutureListener {
	private Channel channel = null;

	ChannelCloseListener(Channel channel) {
		this.channel = channel;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		Channel channel = this.channel;
		this.channel = null;
		if (future.isSuccess()) {
			if (channel.isOpen()) {
				ChannelOps.close(channel, true);
			}
		}
	}
}
