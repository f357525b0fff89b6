/*
 * Acts when the connect attempt on the given channel for a WebSocket relay session completes. On
 * success it links the channel's last handler to the session, writes the session's response to
 * that channel and resumes reading on both channels. On failure it marks the session failed and
 * closing, and closes the client channel after flushing. If the session was already gone or
 * closed, a successfully connected channel is closed. Every path clears the held references at the
 * end.
 */
package com.selranex.socketjw.rdgrelay;

import com.Log;
import com.selranex.socketjw.ChannelOps;
import com.selranex.socketjw.HttpPipeline;
import com.selranex.socketjw.NSIOServer;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;

final class RdgWebSocketConnectListener implements ChannelFutureListener {

	private RdgWebSocketSession session = null;
	private MessageEvent mevent = null;
	private Channel rdg = null;

	RdgWebSocketConnectListener(RdgWebSocketSession itjs, MessageEvent me, Channel cf) {
		this.session = itjs;
		this.mevent = me;
		this.rdg = cf;
	}

	@Override
	public final void operationComplete(ChannelFuture f) {
		boolean proceed_ok = true;
		// A missing session, a closed session or one without a client channel leads to the cleanup
		// branch at the end.
		if (this.session == null || this.session.closed || this.session.clientChannel == null) {
			proceed_ok = false;
		}
		if (proceed_ok) {
			if (f.isSuccess()) {
				final Channel outbound = this.session.clientChannel;
				final ChannelPipeline outpipe = outbound.getPipeline();
				// Any positive pipelineMode adds a handler bound to the new channel on the client
				// pipeline; an exception there is ignored and setup continues.
				if (this.session.pipelineMode > 0) {
					try {
						this.session.pipelineHandler = ChannelOps.addPipelineHandler((HttpPipeline) outpipe,
								this.session.pipelineMode, rdg, null, NSIOServer.adaptorTimeout > -1);
					} catch (Exception e) {

					}
				}

				final ChannelPipeline p = rdg.getPipeline();
				ChannelHandler last = p.getLast();

				ChannelBuffer resp = null;

				// State, response, connected flag and handler link are updated together under the
				// session lock, so readers holding that lock see them as one change.
				synchronized (this.session.lock) {
					this.session.setState(1);
					resp = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, this.session.buildResponse(null));
					this.session.setConnected(true);
					if (last != null && last instanceof RdgWebSocketHandler) {
						this.session.rdgHandler = (RdgWebSocketHandler) last;
					}
				}

				ChannelOps.write(rdg, resp);

				// Both channels start reading only after the response is queued on the new
				// channel.
				ChannelOps.setReadable(rdg, true);
				ChannelOps.setReadable(outbound, true);
			} else {
				this.session.setFailed(true);
				proceed_ok = !this.session.closed;
				if (proceed_ok) {
					// Closing is marked under the session monitor, not its lock, and closed is
					// read again; a session that closed meanwhile leaves the client channel
					// untouched.
					synchronized (this.session) {
						this.session.markClosing(true);
						proceed_ok = !this.session.closed;
					}
				}
				String error = null;
				if (f != null && f.getCause() != null)
					error = f.getCause().toString();
				// Causes whose text mentions ClosedChannelException are not logged.
				if (error != null && error.length() > 0 && error.indexOf("ClosedChannelException") < 0) {
					Log.log(rdg.toString() + " failure rdgps-hdpihcl " + error + " outbound: " + rdg.isReadable()
							+ " inbound: " + this.session.clientChannel.isReadable() + " outbound_open: " + rdg.isOpen());
				}
				try {
					if (proceed_ok && this.session.clientChannel.isOpen())
						ChannelOps.closeOnFlush(this.session.clientChannel);
				} catch (Exception e) {

				}
			}
			rdg = null;
			this.session = null;
			this.mevent = null;
			return;
		} else {
			this.session = null;
			this.mevent = null;
			try {
				// Only a successful connect produces an open channel that this session will not
				// use, so it is closed.
				if (f.isSuccess() && rdg != null && rdg.isOpen()) {
					ChannelOps.close(rdg);

				}
			} catch (Exception e) {

			}
			rdg = null;
		}
	}
}
