/*
 * Relays each message read on its channel to the session's client channel, behind 10-byte
 * data-fragment headers. The first message is inspected once to set the session's first-packet
 * flag. The bc field moves from 0 (nothing seen) to 1 (data seen), and to -1 after a close that
 * followed data. On close the handler either only detaches from the session, when relaying is off,
 * or sends a fixed 12-byte message to the client channel, marks the session closing, closes both
 * channels and schedules itself for cleanup. exceptionCaught closes the channel on the first
 * exception only.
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

final class RdgTcpHandler extends SimpleChannelUpstreamHandler implements ConnectionHook, Pollable {

	private Clock clock = Clock.getInstance();
	/**
	 * Set by the first exceptionCaught so that later exceptions leave the channel alone.
	 */
	private volatile boolean las = false;
	private Channel rdg = null;
	private Channel outbound = null;
	/**
	 * Becomes true on the first channelClosed; it is read and set under this handler's monitor so
	 * the close work runs once.
	 */
	private volatile boolean closed = false;
	/**
	 * A negative value makes messageReceived drop everything.
	 */
	private volatile int bc = 0;
	private BufferSizedPipeline session = null;
	/**
	 * When false, data is not forwarded and a close only detaches the handler from the session
	 * instead of tearing it down.
	 */
	volatile boolean relaying = true;
	/**
	 * Clock time of the last flushOutput call, or -1 if there has been none.
	 */
	private long access = -1;

	RdgTcpHandler(Channel rdg, BufferSizedPipeline s1) {
		this.rdg = rdg;
		this.session = s1;
		// The client channel comes from the parent session. With no parent, no client channel or a
		// closed one, both channels are closed after flushing.
		if (!(this.session.parent == null || (this.outbound = this.session.parent.clientChannel) == null
				|| !this.outbound.isOpen())) {

		} else {
			if (this.outbound != null) {
				ChannelOps.closeOnFlush(this.outbound);
			}
			if (this.rdg != null) {
				ChannelOps.closeOnFlush(rdg);
			}
		}
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent event) {
		// The unlocked check skips the lock once bc is 1. The check is repeated inside the clock
		// lock so only one thread inspects the first message.
		if (this.bc <= 0) {
			final BufferSizedPipeline current = this.session;
			if (current == null || this.bc < 0) {
				return;
			} else {
				synchronized (this.clock) {
					if (this.bc <= 0) {
						if (this.bc < 0) { // locked and dead?
							Log.log("RDG data received while fully closed");
							return;
						}
						byte[] m = ChannelOps.heapBuffer((ChannelBuffer) event.getMessage()).array();
						// Only a first message longer than 15 bytes whose bytes 0, 5, 11 and 15
						// pass these tests sets the flag; any first message still moves bc to 1.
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
		final Channel out = this.outbound;
		if (out != null) {
			final ChannelBuffer d = ChannelOps.heapBuffer((ChannelBuffer) event.getMessage());
			final int dlength = d.readableBytes();
			if (dlength > 0) {
				int remain;
				// Example: a 100-byte message gets a total length of 110 in bytes 4 to 6, least
				// significant first, and 100 in bytes 8 and 9. The client then receives 110 bytes
				// in one write.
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
					ChannelOps.write(out, combined);
				} else {
					// split into data packets of at most 14336 payload bytes each
					int c2size = 14336;
					int chunkOffset = 0;

					// Example: 30000 bytes become payloads of 14336, 14336 and 1328. For 14336,
					// the total 14346 is stored as 10 and 56 in bytes 4 and 5, and the payload
					// length as 0 and 56 in bytes 8 and 9. A message of exactly 14336 bytes takes
					// this branch as one chunk.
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
						// Chunks are chained into one composite buffer, so the whole message goes
						// out in a single write after the loop.
						combined = ChannelBuffers.wrappedBuffer(combined,
								ChannelBuffers.wrappedBuffer(header, dchunk));
						chunkOffset += remain;
					}

					ChannelOps.write(out, combined);
				}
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
		// A disconnect runs the same close logic; the closed flag stops a later channelClosed from
		// repeating it.
		this.channelClosed(ctx, event);
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent event) {
		BufferSizedPipeline current = this.session;
		boolean w = this.closed;
		boolean f = this.relaying;
		if (!w) {
			// Only one caller can find closed still false inside this block, so only that caller
			// does the close work.
			synchronized (this) {
				w = this.closed;
				this.closed = true;
				f = this.relaying;
			}
		}
		// With relaying off, the first close clears the attachment and marks bc reset if data had
		// flowed. It also unregisters the handler from the session if it is still the registered
		// one.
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
			// When data had flowed, the client channel closes after the 12-byte message is
			// flushed; otherwise close is called right after the write.
			if (!w && this.outbound != null && this.outbound.isOpen()) {
				try {
					ctx.getChannel().setReadable(true);
				} catch (Exception e) {

				}
				ChannelBuffer resp = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, new byte[] {
						(byte) 0x10, (byte) 0x00, // packet type
						(byte) 0x00, (byte) 0x00, // empty flags
						(byte) 0x0c, (byte) 0x00, (byte) 0x00, (byte) 0x00, // length 12
						(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, // error success
				});
				if (this.outbound.isOpen()) {
					ChannelOps.write(this.outbound, resp);
					if (this.bc != 0) {
						ChannelOps.closeOnFlush(this.outbound);
					} else
						ChannelOps.close(this.outbound);
				}
			}
			if (!w && current != null) {
				ctx.getChannel().setAttachment(null);
				boolean l;
				// The session's closed flag is read back under its monitor, and the relay channel
				// is closed here only if the session had not closed already.
				synchronized (current) {
					current.markClosing(true);
					l = current.closed;
				}
				if (l == false && this.rdg != null) {
					if (this.bc != 0) {
						ChannelOps.closeOnFlush(this.rdg);
					} else
						ChannelOps.close(this.rdg);
				}
				if (this.bc != 0) {
					this.bc = -1; // rdg reset
				}
				this.session = null;
				// After scheduling, isReady closes rdg if it is still open 10000 clock units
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
				final Channel r = this.rdg;
				this.rdg = null;
				this.outbound = null;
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
		// As in channelClosed, the unlocked read skips the lock once las is set. Inside the lock
		// only the first caller sees f false, and it closes the channel unless the handler has
		// already closed.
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
	 * Both lookups return the relay channel and ignore their arguments.
	 */
	public Channel getChannel(ChannelHandlerContext ctx, int ns, boolean m) {
		return this.rdg;
	}

	public Channel getPeerChannel(ChannelHandlerContext ctx, int ns, boolean m) {
		return this.rdg;
	}
}
