package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * "handler" of HttpForwardHandler's outbound channel: writes the target's response bytes to the
 * client channel while active, and closes the client channel once the connected target closes (a
 * failed connect is answered by ForwardConnectListener). As the last
 * handler of the outbound pipeline it pauses and resumes client reads for its BackpressureHandler.
 */
final class ResponseHandler extends SimpleChannelUpstreamHandler implements ConnectionHook {

	/** Cleared by HttpForwardHandler when it drops this connection; data is then discarded. */
	volatile boolean active = true;
	/** File name for an attachment disposition, "" for none. */
	volatile String attachmentName = "";

	private final Channel inbound;
	private final HttpForwardHandler owner;

	ResponseHandler(Channel inbound, HttpForwardHandler owner, boolean noPush, boolean codeSpecial, boolean lastRequire, String protocol) {
		this.inbound = inbound;
		this.owner = owner;
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		boolean isActive;
		synchronized (this) {
			isActive = active;
		}
		if (isActive && inbound.isOpen()) inbound.write(e.getMessage());
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean isActive;
		synchronized (this) {
			isActive = active;
		}
		if (isActive && owner.connected) {
			owner.inboundClosed = true;
			RequestRouter.closeChannel(inbound);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		if (e.getChannel().isOpen()) e.getChannel().close();
	}

	@Override
	public void handleStateChange(ChannelHandlerContext ctx, boolean readable) {
		if (inbound.isOpen()) WebSocketUtil.setChannelReadableSynced(inbound, true);
	}

	@Override
	public void stop() {
		if (inbound.isOpen()) WebSocketUtil.setChannelReadableSynced(inbound, false);
	}
}
