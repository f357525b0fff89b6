/*
 * Finishes relay set-up once the outbound connect attempt completes. If the relay is gone, already
 * closed or has no inbound channel, it only closes a successfully connected outbound channel. On
 * success it may add a bind-related handler and record the inbound session. Then, under the
 * relay's connectLock, it marks the relay established, takes the bytes buffered before the
 * connection, optionally prefixes a tag, writes them to the outbound channel, and turns inbound
 * reads on. On failure it marks the outbound side closed and closes the inbound channel after
 * flushing. Every path clears the three references, so the listener holds nothing after it has
 * run.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;

import com.Log;

final class OutboundConnectListener implements ChannelFutureListener {
	private RelayInboundHandler relay;
	private MessageEvent requestEvent;
	private Channel clientChannel;

	OutboundConnectListener(RelayInboundHandler relay, MessageEvent requestEvent,
			Channel clientChannel) {
		this.relay = relay;
		this.requestEvent = requestEvent;
		this.clientChannel = clientChannel;
	}

	@Override
	public final void operationComplete(final ChannelFuture futureComplete) {
		// The inbound side can close while the connect is pending, and nothing may then be
		// forwarded.
		if (relay == null || relay.closed || relay.inboundChannel == null) {
			relay = null;
			requestEvent = null;
			try {
				if (futureComplete.isSuccess() && clientChannel.isOpen()) {
					clientChannel.close();
				}
			} catch (Exception ex) {
			}
			clientChannel = null;
			return;
		}
		if (futureComplete.isSuccess()) {
			final Channel inbound = relay.inboundChannel;
			inbound.getPipeline();
			// bind to local address
			if (relay.bindAttempts > 0) {
				try {
					ChannelOps.addPipelineHandler((HttpPipeline) inbound.getPipeline(),
							relay.bindAttempts, clientChannel, null, false);
				} catch (Exception ex) {
				}
			}
			// set active session
			if (relay.sessionEnabled) {
				try {
					HttpPipeline pipeline = (HttpPipeline) inbound.getPipeline();
					if (pipeline.sessionLimit > 0 && pipeline.session != null
							&& inbound.isOpen()) {
						// An existing entry under the same key is updated in place, otherwise a
						// new entry is stored.
						SessionEntry session = NSIOServer.sessions
								.get(pipeline.sessionKey);
						if (session != null) {
							session.update(pipeline.session, inbound);
						} else {
							NSIOServer.sessions.put(
									pipeline.sessionKey,
									new SessionEntry(pipeline.sessionKey,
											pipeline.session, inbound));
						}
					}
				} catch (Exception ex) {
				}
			}
			// messageReceived appends to the pending bytes under this same lock only while
			// established is false, so no packet can land between the drain below and the switch
			// to direct writes.
			synchronized (relay.connectLock) {
				relay.established = true;
				// Takes and empties the bytes that messageReceived buffered while the connection
				// did not exist.
				ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(
						ByteOrder.BIG_ENDIAN, relay.drainBuffer(null));
				String tag = relay.tag;
				if (!NSIOServer.noPrefix && tag != null) {
					boolean enablePrefix = true;
					try {
						enablePrefix = ((HttpPipeline) relay.inboundChannel
								.getPipeline()).prefixEnabled;
					} catch (Exception ex) {
					}
					if (enablePrefix) {
						// With tag "7" the result is "SJW7", which is four bytes and passes the
						// length check below. An empty tag yields only the three prefix bytes and
						// is not prepended.
						tag = "SJW" + tag;
						byte[] tagArray;
						try {
							tagArray = tag.getBytes("Cp1252");
						} catch (Exception ex) {
							// Falls back to the platform default charset if Cp1252 is unavailable.
							tagArray = tag.getBytes();
						}
						if (tagArray.length > 3) {
							buffer = ChannelBuffers.wrappedBuffer(ChannelBuffers
									.wrappedBuffer(ByteOrder.BIG_ENDIAN, tagArray),
									buffer);
						}
					}
				}

				// check writable state
				boolean pause = false;
				synchronized (relay.writeLock) {
					if (!relay.writable) {
						pause = true;
					}
				}
				// The inbound side was reported not writable through stop(), so outbound reads
				// pause until handleStateChange resumes them.
				if (pause) {
					ChannelOps.setReadable(clientChannel, false);
					Log.write("Inbound channel was not writable on connect: " + relay);
				}
				// write through
				clientChannel.write(buffer);
				// ready is set only after the first write. From then on, the inbound close uses
				// ChannelOps.closeOnFlush for the outbound side.
				relay.ready = true;
				// Inbound data is read only after the buffered data has been handed to the
				// outbound channel.
				ChannelOps.setReadable(inbound, true);
			}
		} else {

			// connect failed
			relay.connectFailed = true;
			// outboundClosed is set and closed is re-read under the relay's monitor, the same one
			// both channelClosed methods use. The inbound channel is closed here only if the
			// inbound side had not already closed itself.
			boolean whileClosed = relay.closed;
			if (!whileClosed) {
				synchronized (relay) {
					relay.outboundClosed = true;
					whileClosed = relay.closed;
				}
			}
			try {
				if (!whileClosed && relay.inboundChannel.isOpen()) {
					ChannelOps.closeOnFlush(relay.inboundChannel);
				}
			} catch (Exception ex) {
			}
		}
		clientChannel = null;
		relay = null;
		requestEvent = null;
	}
}
