/*
 * Wraps each message read on its channel in 10-byte data-fragment headers and sends the result to
 * the peer channel as one binary WebSocket frame. The first message is inspected once to set the
 * session's first-packet flag. bc then moves from 0 to 1, and to -1 after a close that followed
 * data. On close the handler either only detaches, when relaying is off, or marks the session
 * closing and ends the peer, sending a fixed 12-byte message first if data had flowed. It then
 * schedules itself for cleanup. exceptionCaught closes the channel only for the first exception.
 */
package com.selranex.socketjw.rdgrelay;

import com.Clock;
import com.Log;
import com.selranex.socketjw.ChannelOps;
import com.selranex.socketjw.ConnectionHook;
import com.selranex.socketjw.Pollable;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

final class RdgWebSocketHandler extends SimpleChannelUpstreamHandler implements ConnectionHook, Pollable {

	private Clock clock = Clock.getInstance();
	/**
	 * Set by the first exceptionCaught so that any later exception is ignored.
	 */
	private volatile boolean las = false;
	private Channel peer = null;
	/**
	 * Becomes true on the first channelClosed, under this handler's monitor, so the close work
	 * runs once.
	 */
	private volatile boolean closed = false;
	/**
	 * 0 before any message, 1 after the first, -1 after a close that followed data; negative
	 * values make messageReceived drop input.
	 */
	private volatile int bc = 0;
	private RdgWebSocketSession session = null;
	/**
	 * When false, input is not forwarded and a close only detaches the handler from the session.
	 */
	volatile boolean relaying = true;
	/**
	 * Clock time of the last flushOutput call, or -1 if there has been none.
	 */
	private long access = -1;

	RdgWebSocketHandler(Channel c, RdgWebSocketSession s1) {
		this.peer = c;
		this.session = s1;
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent event) {
		// The unlocked test skips the lock once bc is 1; it is repeated under the clock lock so
		// only one thread inspects the first message.
		if (this.bc <= 0) {
			final RdgWebSocketSession current = this.session;
			if (current == null || this.bc < 0) {
				return;
			} else {
				synchronized (this.clock) {
					if (this.bc <= 0) {
						if (this.bc < 0) { // locked and dead?
							Log.log("RDG-webscoket data received while fully closed");
							return;
						}
						byte[] m = ChannelOps.heapBuffer((ChannelBuffer) event.getMessage()).array();
						// Only a first message longer than 15 bytes whose bytes 0, 5, 11 and 15
						// pass these tests sets the flag; every first message moves bc to 1.
						if (m.length > 15) {
							if (m[0] == (byte) 0x03 && m[5] == (byte) 0xd0) {
								if (m[11] == (byte) 0x02) {
									if (m[15] != 0) {
										current.setFirstPacketFlag(true);
									}
								}
							}
						}
						this.bc = 1;
					}
				}
			}
		}

		if (!this.relaying)
			return;
		final ChannelBuffer d = ChannelOps.heapBuffer((ChannelBuffer) event.getMessage());
		final int dlength = d.readableBytes();
		if (dlength > 0) {
			int remain;
			// Example: a 100-byte message gets a total of 110 in bytes 4 to 6, least significant
			// first, and 100 in bytes 8 and 9, giving a 110-byte frame.
			if (dlength < 14336) {
				byte[] sheader = new byte[] { (byte) 0x0a, // rdgp mstypeid datafragment
						(byte) 0x00, // flags
						(byte) 0x00, (byte) 0x00, 0, 0, 0, 0, 0, 0 };
				remain = dlength + 10;
				sheader[4] = (byte) (remain % 256);
				remain /= 256;
				sheader[5] = (byte) (remain % 256);
				remain /= 256;
				sheader[6] = (byte) (remain % 256);
				sheader[7] = (byte) 0x00;
				remain = dlength;
				sheader[8] = (byte) (remain % 256);
				remain /= 256;
				sheader[9] = (byte) (remain % 256);
				ChannelBuffer header = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, sheader);
				ChannelBuffer combined = ChannelBuffers.wrappedBuffer(header, d);
				ChannelOps.write(this.peer, new BinaryWebSocketFrame(combined));
			} else {
				// split into data packets of at most 14336 payload bytes each
				int c2size = 14336;
				int chunkOffset = 0;

				// Example: 30000 bytes become payloads of 14336, 14336 and 1328. For 14336, bytes
				// 4 and 5 hold 10 and 56 (total 14346) and bytes 8 and 9 hold 0 and 56. A message
				// of exactly 14336 bytes lands here as one chunk.
				remain = Math.min(c2size, dlength - chunkOffset);
				int outHeaderSize = remain + 10;
				byte[] sheader = new byte[] { (byte) 0x0a, // rdgp mstypeid datafragment
						(byte) 0x00, // flags
						(byte) 0x00, (byte) 0x00, 0, 0, 0, 0, 0, 0 };
				sheader[4] = (byte) (outHeaderSize % 256);
				outHeaderSize /= 256;
				sheader[5] = (byte) (outHeaderSize % 256);
				outHeaderSize /= 256;
				sheader[6] = (byte) (outHeaderSize % 256);
				sheader[7] = (byte) 0x00;
				outHeaderSize = remain;
				sheader[8] = (byte) (outHeaderSize % 256);
				outHeaderSize /= 256;
				sheader[9] = (byte) (outHeaderSize % 256);
				ChannelBuffer header = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, sheader);
				ChannelBuffer dchunk = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, d.array(),
						chunkOffset, remain);
				ChannelBuffer combined = ChannelBuffers.wrappedBuffer(header, dchunk);
				chunkOffset += remain;

				while (chunkOffset < dlength) {
					remain = Math.min(c2size, dlength - chunkOffset);
					outHeaderSize = remain + 10;
					sheader = new byte[] { (byte) 0x0a, // rdgp mstypeid datafragment
							(byte) 0x00, // flags
							(byte) 0x00, (byte) 0x00, 0, 0, 0, 0, 0, 0 };
					sheader[4] = (byte) (outHeaderSize % 256);
					outHeaderSize /= 256;
					sheader[5] = (byte) (outHeaderSize % 256);
					outHeaderSize /= 256;
					sheader[6] = (byte) (outHeaderSize % 256);
					sheader[7] = (byte) 0x00;
					outHeaderSize = remain;
					sheader[8] = (byte) (outHeaderSize % 256);
					outHeaderSize /= 256;
					sheader[9] = (byte) (outHeaderSize % 256);
					header = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, sheader);
					dchunk = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, d.array(), chunkOffset, remain);
					// All chunks, each with its own header, are chained and sent in a single frame
					// rather than one frame per chunk.
					combined = ChannelBuffers.wrappedBuffer(combined,
							ChannelBuffers.wrappedBuffer(header, dchunk));
					chunkOffset += remain;
				}

				ChannelOps.write(this.peer, new BinaryWebSocketFrame(combined));
			}
		}
	}

	@Override
	public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent event) {
	}

	@Override
	public void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent event) {
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent event) {
		// A disconnect runs the same close logic; the closed flag keeps a later channelClosed from
		// repeating it.
		this.channelClosed(ctx, event);
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent event) {
		RdgWebSocketSession current = this.session;
		boolean w = this.closed;
		boolean f = this.relaying;
		if (!w) {
			synchronized (this) {
				w = this.closed;
				this.closed = true;
				f = this.relaying;
			}
		}
		// With relaying off, the first close clears the attachment, marks bc reset if data had
		// flowed, and unregisters the handler if the session still points to it.
		if (!f) {
			if (w)
				return;
			else {
				ctx.getChannel().setAttachment(null);

				if (this.bc != 0) {
					this.bc = -1; // rdg reset
				}
				this.session = null;
				if (current != null) {
					synchronized (current.lock) {
						if (current.rdgHandler == this) {
							current.rdgHandler = null;
						}
					}
				}
			}
			return;
		} else {
			// Unlike the detach path, teardown needs a session, and the peer is touched only if
			// the session had not closed already.
			if (!w && current != null) {
				ctx.getChannel().setAttachment(null);
				boolean l;
				synchronized (current) {
					current.markClosing(true);
					l = current.closed;
				}
				if (l == false && this.peer != null) {
					try {
						ctx.getChannel().setReadable(true);
					} catch (Exception e) {

					}
					// With data seen, the 12-byte message is sent as a binary frame and the peer
					// closes after it flushes. With no data, the peer closes at once.
					if (this.bc != 0) {
						ChannelBuffer resp = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, new byte[] {
								(byte) 0x10, (byte) 0x00, // packet type
								(byte) 0x00, (byte) 0x00, // empty flags
								(byte) 0x0c, (byte) 0x00, (byte) 0x00, (byte) 0x00, // length 12
								(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // error success
						});
						if (this.peer.isOpen()) {
							ChannelOps.write(this.peer, new BinaryWebSocketFrame(resp));
							ChannelOps.closeOnFlush(this.peer);
						}
					} else
						ChannelOps.close(this.peer);
				}
				if (this.bc != 0) {
					this.bc = -1; // rdg reset
				}
				this.session = null;
				// After scheduling, isReady closes peer if it is still open 10000 clock units
				// after the last touch.
				ChannelOps.scheduleCleanup(this);
			}
			return;
		}
	}

	@Override
	public boolean isReady() {
		// access stays -1 until flushOutput() (the touch) is called, so the handler never expires before then.
		if (access > -1) {
			if ((clock.now() - access) > 10000) {
				final Channel r = this.peer;
				this.peer = null;
				if (r != null && r.isOpen()) {
					ChannelOps.close(r);
					Log.log("RDGP_S unexpected open channel inbound in outbound");
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void flushOutput() {
		// Each call restarts the 10000-unit window that isReady checks.
		this.access = clock.now();
	}

	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) {
		// The unlocked read skips the lock once las is set; inside the lock only the first caller
		// sees f false, and it closes the channel unless the handler has already closed.
		boolean f = this.las;
		boolean w = this.closed;

		if (!f) {
			synchronized (this) {
				f = this.las;
				this.las = true; // synchronized
				w = this.closed;
			}
		}
		try {
			if (f || w)
				return;
			ChannelOps.close(e.getChannel());
		} finally {

		}
	}

	@Override
	public void writeComplete(ChannelHandlerContext arg0, WriteCompletionEvent arg1) {
	}

	/**
	 * Both lookups return the peer channel and ignore their arguments.
	 */
	public Channel getChannel(ChannelHandlerContext ctx, int ns, boolean m) {
		return this.peer;
	}

	public Channel getPeerChannel(ChannelHandlerContext ctx, int ns, boolean m) {
		return this.peer;
	}
}
