/*
 * Forwards every inbound message to the channel given at construction. For a session with an
 * adaptor, the first message is also inspected: its leading bytes set a TLS flag or a header
 * summary on the ProxySession, and the handler may register itself in NSIOServer.allRdpRawClients
 * with a clock deadline, subject to the global and per-IP limits. channelClosed, removeIfStale and
 * isExpired share registeredAt and the closed flag to undo or time out that registration.
 * flushOutput and isReady form an idle timer that releases the outbound channel.
 */
package com.selranex.socketjw;

import com.Clock;
import com.Log;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;

/**
 * Relays raw inbound bytes to channel. With an adaptor, the first message is inspected and may
 * register this handler in NSIOServer.allRdpRawClients with a deadline, subject to the global and
 * per-IP raw session limits.
 */
final class RawSessionHandler extends SimpleChannelUpstreamHandler implements ConnectionHook, Pollable, FlushableSession {

	/**
	 * Besides reading time, this object is the monitor for the first-message block in
	 * messageReceived.
	 */
	private Clock clock = Clock.getInstance();

	private volatile boolean closed = false;
	/**
	 * 0 until the first message is handled, 1 afterwards, -1 once closed after data arrived.
	 */
	private volatile int state = 0;
	/**
	 * Peer channel that received bytes are written to; isReady sets it to null once the idle timer
	 * runs out.
	 */
	private Channel channel = null;

	private ProxySession session = null;

	RawSessionHandler(final Channel chan, final ProxySession session) {
		this.channel = chan;
		this.session = session;
		// The pipeline must be an HttpPipeline, or construction throws ClassCastException.
		this.clientAddress = ((HttpPipeline)channel.getPipeline()).clientIp;
	}

	private long idleSince = -1;
	private volatile boolean errored = false;
	/**
	 * -2 means never registered, -1 means unregistered or closed, and any other value is the
	 * deadline that isExpired compares with the clock.
	 */
	private volatile long registeredAt = -2; 
	private volatile boolean expired = false;
	private String clientAddress = "";
	
	@Override
	public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent event) {
		// Once state is 1, every message skips straight to the write; a negative state drops the
		// message without writing.
		if (state <= 0) {
			final ProxySession session = this.session;
			if (session == null || state < 0) return;

			// A deadline base exists only for adaptorType 1, or for any positive adaptorType when
			// pollAllAdaptors is set; -1 means no registration will happen.
			long waitPollCheck = (session.adaptorType > 0 && (session.adaptorType == 1 || NSIOServer.pollAllAdaptors) ? clock.now() : -1);
			
			synchronized (clock) {
				// State is checked again under the lock, so only one thread inspects the first
				// message.
				if (state <= 0) {
					if (state < 0) return;
					
					if (session.adaptorType > 0) {
						
						// recognise the RDP TLS header by its fixed bytes
						final byte[] hs = ChannelOps.heapBuffer((ChannelBuffer)event.getMessage()).array();
						
						// The length test guarantees hs[15] exists before any index is read.
						if ((hs.length > 15) && hs[0] == 3 && hs[5] == -48 && hs[11] == 2 && hs[15] != 0) {
							session.setRdpTlsDetected(true);
							
							// Deadline offsets by case: with now at 1000, a TLS match gives 11000,
							// a short message 21000 and any other header 16000.
							if (waitPollCheck > -1) waitPollCheck = waitPollCheck + 10000;
						} else {
							if (hs.length < 16) {
								session.rdpHeaderInfo = "low_len_"+hs.length;
								
								if (waitPollCheck > -1) waitPollCheck = waitPollCheck + 20000;
							} else {
								// Bytes are written unsigned, so a byte of -48 appears as 208 in
								// the summary.
								session.rdpHeaderInfo = (hs[0] & 0xFF) + "_" + (hs[5] & 0xFF) + "_" + (hs[11] & 0xFF) + "_" + (hs[15] & 0xFF);
								
								if (waitPollCheck > -1) waitPollCheck = waitPollCheck + 15000;
							}
						}
						
						// Registration is kept only if none happened yet, a deadline exists, and
						// the session, the handler and the channel are all still open; otherwise
						// the deadline is discarded.
						if (!(registeredAt != -2 || waitPollCheck <= -1)) {
							if (!(session.closed || closed || !ctx.getChannel().isOpen())) {
								
							} else {
								waitPollCheck = -1;
							}
						} else {
							waitPollCheck = -1; // not registering multiple times
						}
					}

					// State is set even without an adaptor, so the inspection runs at most once
					// per handler.
					state = 1;
				} else
					waitPollCheck = -1;
			}
			
			if (waitPollCheck > -1 && !closed && !session.closed && ctx.getChannel().isOpen()) {

				final int maxRawAll = NSIOServer.maxRawSessions;
				int[] limits = null;
				int rawCount = -1;
				// countSessions is called only once the map size reaches the global limit. For
				// example, with a limit of 100 and 100 entries, the channel is closed when
				// limits[0] is at least 100.
				if (maxRawAll > 0) {
					rawCount = NSIOServer.allRdpRawClients.size();
					if (rawCount >= maxRawAll) {
						limits = ChannelOps.countSessions(clientAddress);
						if (limits[0] >= maxRawAll) {
							ChannelOps.close(ctx.getChannel());
							Log.info("Allowed rdp raw sessions exhausted: "+maxRawAll);
							return;
						}
					}
				}
				
				final int maxRawIP = NSIOServer.maxRawSessionsPerIp;
				if (maxRawIP > 0) {
					// The per-IP check reuses the map size and any counts already fetched, first
					// comparing the total size against the per-IP limit and then limits[2].
					if (rawCount < 0) rawCount = NSIOServer.allRdpRawClients.size();
					if (rawCount >= maxRawIP) {
						if (limits == null) limits = ChannelOps.countSessions(clientAddress);
						if (limits[2] >= maxRawIP) {
							ChannelOps.close(ctx.getChannel());
							Log.info("Allowed rdp raw per IP sessions exhausted: "+maxRawIP);
							return;
						}
					}
				}
				
				// This double check runs under the same monitor channelClosed uses. Either the
				// close sees the deadline and removes the entry, or it sets closed first and
				// registration is skipped.
				if (registeredAt == -2 && !closed) {
					boolean existed = false;

					synchronized (this) {
						if (registeredAt == -2 && !closed) {
							registeredAt = waitPollCheck;

							if (NSIOServer.allRdpRawClients.putIfAbsent(this, this) != null)
								existed = true;
						}
					}

					if (existed) Log.info("allRdpRawClients existed already: "+this);
				}
			}
		}
		
		// Runs for each message unless an early return happened above.
		ChannelOps.write(channel, ChannelOps.heapBuffer((ChannelBuffer)event.getMessage()));
	}

	@Override
	public final void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
	}
	
	@Override
	public final void channelUnbound(final ChannelHandlerContext ctx, final ChannelStateEvent se) { }
	
	@Override
	public final void channelDisconnected(final ChannelHandlerContext ctx, final ChannelStateEvent e) {
		// A second call after the close finds closed set and returns without touching the session.
		channelClosed(ctx, e);
	}
	
	@Override
	public final void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent se) {
		final ProxySession session = this.session;

		// Only the first caller sees closed as false under the lock, so the cleanup below runs
		// once.
		boolean ac = closed;
		long rim;
		
		if (!ac) {
			synchronized (this) {
				ac = closed;
				closed = true;
				rim = registeredAt;
				registeredAt = -1;
			}
		} else rim = -2;
		
		// The map entry is removed only if a deadline had been stored.
		if (rim > -1) {
			if (NSIOServer.allRdpRawClients.remove(this) == null) Log.info("allRdpRawClients already removed before close: "+this);
		}
		
		if (ac || session == null) return;
		
		ctx.getChannel().setAttachment(null);
		
		final Channel outbound = this.channel;

		boolean asf = session.closed;
		
		synchronized (session) {
			session.closeSession(true);
			asf = session.closed;
		}

		// Once data has flowed, closeOnFlush lets queued writes finish; before any message the
		// outbound channel is closed at once.
		if (!asf && outbound != null) {
			// once data was received let pending writes finish before closing
			if (state != 0) ChannelOps.closeOnFlush(outbound);
			else ChannelOps.close(outbound);
		}
		
		// A negative state makes any later messageReceived drop its message.
		if (state != 0) state = -1; 
		
		this.session = null;
		
		ChannelOps.scheduleCleanup(this);
	}

	@Override
	public final boolean isReady() {
		// The timer starts only after flushOutput. When more than 10000 clock units have passed
		// since the last flush, the channel is closed and set to null, and every later call also
		// returns true.
		if (idleSince > -1) {
			if ((clock.now() - idleSince) > 10000) {
				final Channel toClose = this.channel;
				this.channel = null;
				if (toClose!=null && toClose.isOpen()) {
					ChannelOps.close(toClose);
					Log.info("Clean unexpected open channel inbound in outbound");
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public final void flushOutput() {
		idleSince = clock.now();
	}

	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
		boolean errored = this.errored;
		boolean closed = this.closed;
		// Only the first error on a handler that is not yet closed closes the channel; later
		// errors are ignored.
		if (!errored) {
			synchronized (this) {
				errored = this.errored;
				this.errored = true;
				closed = this.closed;
			}
		}
		if (!(errored || closed)) {
			ChannelOps.close(e.getChannel());
		}
	}

	@Override
	public final void writeComplete(final ChannelHandlerContext ctx, final WriteCompletionEvent e) { }

	@Override
	public final Channel suspendWrites(final ChannelHandlerContext ctx, final int sslPort, final boolean aIS) {
		// Non-pooling and raw using the raw channel on the inbound
		return channel;
	}

	@Override
	public final Channel resumeWrites(final ChannelHandlerContext ctx, final int sslPort, final boolean aIS) {
		// Non-pooling and raw using the raw channel on the inbound
		return channel;
	}

	@Override
	public final void removeIfStale() {
		// Unregisters when the handler is closed, detached from its session, or its peer channel
		// is gone or shut.
		if (closed || session == null || channel == null || !channel.isOpen()) {
			synchronized (this) { registeredAt = -1; }
			if (NSIOServer.allRdpRawClients.remove(this) == null) {
				Log.info("allRdpRawClients already removed before checkForRemove: "+this);
			}
		}
	}
	
	@Override
	public final boolean isExpired() {
		final ProxySession session = this.session;
		// Applies only to protocolType 2 sessions with a stored deadline. For example, with
		// registeredAt at 16000, now 15999 returns false and now 16000 returns true, and the
		// result then stays true through the expired flag.
		if (!(session == null || session.protocolType != 2 || registeredAt <= -1) ) {
		if (!closed) {
			if (expired) return true;
			
			long timeNow = clock.now();
			
			synchronized (this) {
				if (!closed && registeredAt > -1) {
					if (timeNow < registeredAt && !expired) {
					} else {
						expired = true;
						return true;
					}
				}
			}
		}}	
		return false;
	}

	@Override
	public final String getClientAddress() {
		return clientAddress;
	}
}
