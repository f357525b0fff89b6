/*
 * Handles the outbound side of the relay, forwarding each received buffer to the inbound peer
 * channel while the relay reference is still set. On close it marks the parent's outboundClosed
 * under the parent's monitor. It then closes the peer unless the parent has already closed,
 * flushing first if any data has arrived, and drops the relay reference. stop and
 * handleStateChange pause and resume reads on the peer. isReady reports idleness once flushOutput
 * has recorded activity, closing the peer if it is still open.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

import com.Clock;
import com.Log;

final class RelayOutboundHandler extends SimpleChannelUpstreamHandler implements
		ConnectionHook, Pollable {
	private Clock clock = Clock.create();
	private volatile boolean exceptionHandled = false;
	private Channel peerChannel;
	private volatile boolean closed = false;
	private volatile boolean received = false;
	private RelayInboundHandler relay;
	private long lastActivity = -1;

	/**
	 * The peer is the inbound channel; one instance is created for each pass of connectOutbound's
	 * loop.
	 */
	RelayOutboundHandler(Channel peerChannel, RelayInboundHandler handler) {
		this.peerChannel = peerChannel;
		this.relay = handler;
	}

	@Override
	public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) {
		// Records that data has flowed, which makes channelClosed flush before closing the peer.
		this.received = true;
		RelayInboundHandler parent = relay;
		// relay is cleared by channelClosed, so messages arriving after the close are dropped.
		if (parent != null) {
			peerChannel.write(ChannelOps.heapBuffer((ChannelBuffer) e.getMessage()));
		}
	}

	@Override
	public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
	}

	@Override
	public final void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent e) {
	}

	@Override
	public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		channelClosed(ctx, e);
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		RelayInboundHandler parent = relay;
		boolean lastClosed = this.closed;
		if (!lastClosed) {
			// Double-checked close flag, so only the first close or disconnect event proceeds.
			synchronized (this) {
				lastClosed = this.closed;
				this.closed = true;
			}
		}
		if (lastClosed) {
			return;
		}
		if (parent != null) {
			ctx.getChannel().setAttachment(null);
			boolean whileClosed = false;
			// Uses the same monitor as RelayInboundHandler.channelClosed. A true whileClosed means
			// the inbound side has already closed and has handled the outbound channel itself.
			synchronized (parent) {
				parent.outboundClosed = true;
				whileClosed = parent.closed;
			}

			Channel peer = peerChannel;
			if (!whileClosed && peer != null) {
				// After data has flowed, the close goes through ChannelOps.closeOnFlush.
				// Otherwise, a plain close is used.
				if (this.received) {
					ChannelOps.closeOnFlush(peer);
				} else if (peer.isConnected()) {
					peer.close();
				}
			}
			relay = null;
			ChannelOps.scheduleCleanup(this);
		}
	}

	@Override
	public final boolean isReady() {
		// Not idle until flushOutput has recorded activity. After that it is idle once more than
		// 10000 Clock units pass, and the peer field is cleared.
		if (lastActivity > -1 && clock.now() - lastActivity > 10000) {
			Channel peer = peerChannel;
			peerChannel = null;
			if (peer != null && peer.isOpen()) {
				try {
					peer.close();
				} catch (Exception ex) {
				}
				Log.write("Clean unexpected open channel inbound in outbound");
			}
			return true;
		}
		return false;
	}

	@Override
	public final void flushOutput() {
		lastActivity = clock.now();
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		boolean exception = this.exceptionHandled;
		boolean close = this.closed;
		// Only the first exception acts, and only on a channel not yet closed.
		if (!exception) {
			synchronized (this) {
				exception = this.exceptionHandled;
				this.exceptionHandled = true;
				close = this.closed;
			}
		}
		if (!exception && !close && e.getChannel().isConnected()) {
			e.getChannel().close();
		}
	}

	@Override
	public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
	}

	@Override
	public final void handleStateChange(ChannelHandlerContext ctx, boolean writable) {
		// Resumes reading on the inbound peer; the writable argument is not consulted.
		Channel peer = peerChannel;
		if (peer != null && peer.isOpen()) {
			ChannelOps.setReadable(peer, true);
		}
	}

	@Override
	public final void stop() {
		Channel peer = peerChannel;
		if (peer != null && peer.isOpen()) {
			ChannelOps.setReadable(peer, false);
		}
	}

}
