package com.selranex.socketjw;

import com.Clock;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * A connection handler whose connection is tracked for a timeout: it exposes its clock, its
 * deadline (0 = not timed), its channel and addresses, and the reset/stop callbacks.
 */
public interface ManagedConnection {

	Clock getTimer();

	long getDeadline();

	boolean isDetached();

	void markDetached(boolean detached);

	Channel getChannel();

	void onReset(ChannelHandlerContext ctx, boolean messageEvent);

	void onStop();

	void clearChannel();

	String getRemoteAddress();

	String getLocalAddress();

	Class<? extends ChannelHandler> getHandlerClass();
}
