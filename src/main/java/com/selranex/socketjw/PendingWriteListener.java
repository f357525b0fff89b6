package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * Listens to the write future of one buffer of a QueuedThrottleHandler. Whichever of this
 * listener and the writing thread comes second (completed already set by the other, under the
 * lock of count) accounts the bytes: the listener puts count[0] into the budget.
 */
final class PendingWriteListener implements ChannelFutureListener {

	private final ByteBudget budget;
	private final int[] count;
	volatile boolean completed = false;

	PendingWriteListener(ByteBudget budget, int[] count) {
		this.budget = budget;
		this.count = count;
	}

	@Override
	public final void operationComplete(ChannelFuture future) {
		synchronized (count) {
			if (!completed) {
				completed = true;
				return;
			}
			completed = false;
		}
		budget.add(count[0]);
	}
}
