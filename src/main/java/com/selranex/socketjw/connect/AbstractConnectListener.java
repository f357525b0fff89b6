package com.selranex.socketjw.connect;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;

/**
 * A listener on a relay's outbound connect (or TLS handshake). The creator attaches the outbound
 * channel before connecting; synchronous runs the follow-up step on the calling thread.
 */
public abstract class AbstractConnectListener implements ChannelFutureListener {

	protected Channel channel = null;
	public boolean synchronous = false;

	/** Takes the outbound channel; false when the session is already gone. */
	public abstract boolean attachChannel(Channel outbound);

	/** True when the session no longer waits for this listener. */
	public abstract boolean isFinished();
}
