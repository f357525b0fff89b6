package com.selranex.socketjw.rdgrelay;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

/**
 * An RD Gateway session over one websocket: packets both ways in binary frames, the connection to
 * the RDP host relayed by its RdgWebSocketHandler.
 */
final class RdgWebSocketSession extends RdgSession {

	RdgWebSocketHandler rdgHandler = null;

	@Override
	RdgSession replySession() {
		return this;
	}

	@Override
	Object frame(ChannelBuffer packet) {
		return new BinaryWebSocketFrame(packet);
	}

	@Override
	ChannelHandler newHandler(Channel rdg) {
		return new RdgWebSocketHandler(clientChannel, this);
	}

	@Override
	ChannelFutureListener newListener(Channel rdg) {
		return new RdgWebSocketConnectListener(this, null, rdg);
	}

	@Override
	void stopRelaying() {
		if (rdgHandler != null)
			rdgHandler.relaying = false;
	}
}
