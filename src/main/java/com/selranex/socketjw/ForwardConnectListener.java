package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;

import com.Log;
import com.selranex.socketjw.codec.Base64;

/**
 * Completes HttpForwardHandler's outbound connect: writes the request bytes stashed while
 * connecting (after an "SJA<route>(#)" folder route and an "SJHSTS(x)" marker when given), then any pending upgrade
 * messages, switches the handler to direct writes and turns client reads back on. A failed
 * connect answers with the "target server not available" page and closes the client.
 */
final class ForwardConnectListener implements ChannelFutureListener {

	private final HttpForwardHandler owner;
	private final MessageEvent event;
	private final Channel outbound;
	private final String marker;
	private final Object[] messages;
	private final boolean pending;

	ForwardConnectListener(boolean resumed, HttpForwardHandler owner, MessageEvent event, Channel outbound, boolean codeSpecial,
			boolean keepOpen, ChannelHandlerContext context, String marker, Object[] messages, boolean pending) {
		this.owner = owner;
		this.event = event;
		this.outbound = outbound;
		this.marker = marker;
		this.messages = messages;
		this.pending = pending;
	}

	@Override
	public void operationComplete(ChannelFuture future) {
		Channel inbound = event.getChannel();
		if (owner.closed || !inbound.isOpen()) {
			if (future.isSuccess()) RequestRouter.closeChannel(outbound);
			return;
		}
		if (future.isSuccess()) {
			synchronized (owner.outLock) {
				byte[] data = owner.stashBytes(null, false);
				String route = null;
				// For the internal file server with folder rules, "SJA" names the route (the cut
				// "/~~path" or the Host) whose folder of NSIOServer.fileBalance serves the request.
				if (NSIOServer.fileBalanceEnabled && owner.port == NSIOServer.defaultPort && owner.host.equals(NSIOServer.defaultHost))
					route = owner.hostPath.length() > 0 ? "/~~" + owner.hostPath : FrameParser.readHost((ChannelBuffer) event.getMessage());
				if (marker != null || route != null) {
					String prefix = route != null ? "SJA" + Base64.encode(route.getBytes(StandardCharsets.UTF_8)) + "(#)" : "";
					byte[] head = (prefix + (marker != null ? "SJHSTS(" + marker + ")" : "")).getBytes();
					byte[] joined = new byte[head.length + (data != null ? data.length : 0)];
					System.arraycopy(head, 0, joined, 0, head.length);
					if (data != null) System.arraycopy(data, 0, joined, head.length, data.length);
					data = joined;
				}
				if (data != null) outbound.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data));
				if (pending && messages != null) {
					for (Object message : messages) outbound.write(message);
				}
				owner.connected = true;
				owner.finished = true;
			}
			WebSocketUtil.setChannelReadableSynced(inbound, true);
		} else {
			Log.write("HTTP forward connect failed: " + owner.host + ":" + owner.port);
			HttpForwardHandler.logRequest(event.getMessage(), inbound, owner.host, owner.port, "");
			RequestRouter.closeChannel(inbound);
		}
	}
}
