package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;

/**
 * Closes a channel on its own thread.
 */
final class CloseChannelTask implements Runnable {

	private final Channel channel;

	CloseChannelTask(Channel channel) {
		this.channel = channel;
	}

	@Override
	public void run() {
		try {
			if (channel.isOpen()) channel.close();
		} catch (Exception ex) {}
	}
}
