package com.selranex.socketjw.rdgrelay;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;

/**
 * An RD Gateway session over HTTP (not a pipeline): the RDG_OUT_DATA request's channel takes the
 * server's packets; the RDG_IN_DATA session, whose parent that is, reads the client's packets and
 * holds the connection to the RDP host with its RdgTcpHandler.
 */
final class BufferSizedPipeline extends RdgSession {

	BufferSizedPipeline parent = null;
	RdgTcpHandler rdgHandler = null;

	@Override
	RdgSession replySession() {
		return parent;
	}

	@Override
	Object frame(ChannelBuffer packet) {
		return packet;
	}

	@Override
	ChannelHandler newHandler(Channel rdg) {
		return new RdgTcpHandler(rdg, this);
	}

	@Override
	ChannelFutureListener newListener(Channel rdg) {
		return new RdgConnectListener(this, null, rdg);
	}

	@Override
	void stopRelaying() {
		if (rdgHandler != null)
			rdgHandler.relaying = false;
	}
}
