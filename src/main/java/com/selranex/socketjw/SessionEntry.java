package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;

/**
 * An entry of NSIOServer.sessions: the relay session under a key and the channel that carries
 * it now (the 001 code called it ChannelPool, with add for update).
 */
public final class SessionEntry {

	final String key;
	volatile String session;
	volatile Channel channel;

	public SessionEntry(String key, String session, Channel channel) {
		this.key = key;
		this.session = session;
		this.channel = channel;
	}

	/** The session now runs on this channel. */
	public void update(String session, Channel channel) {
		this.session = session;
		this.channel = channel;
	}
}
