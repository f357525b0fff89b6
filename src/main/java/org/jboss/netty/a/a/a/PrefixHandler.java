/*
 * Sits first in a new connection's pipeline, buffers the first bytes until at least five are
 * readable, and removes any leading prefix headers that start with "SJ". A "SJW" prefix, or an
 * "SJA"/"SJB" prefix followed by an optional marker, ends at the "(#)" separator; a bare
 * "SJHSTS(x)" header is nine bytes. Markers set hsts or noZeroHit, and with file balancing on
 * "A"/"B" prefixes yield a host name and a route map. dispatchRequest() then checks for a request
 * start, installs the HTTP decoder, encoder, chunked writer and FileServerHandler, removes this
 * handler and passes the remaining bytes on. While waiting, the handler is registered in
 * NSIOServer.activeConnections with a deadline for timeout tracking.
 */
package org.jboss.netty.a.a.a;

import com.Clock;
import com.Log;
import com.selranex.socketjw.HttpPipeline;
import com.selranex.socketjw.ConnectionHook;
import com.selranex.socketjw.FrameParser;
import com.selranex.socketjw.ManagedConnection;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

/**
 * Inspects the first bytes of a connection, strips the SJ prefix headers and
 * then replaces itself with the HTTP static file pipeline.
 */
public final class PrefixHandler extends SimpleChannelUpstreamHandler
		implements ConnectionHook, ManagedConnection {

	private Clock clock = Clock.getInstance();

	/**
	 * Ends the "SJW", "SJA" and "SJB" prefixes; parsing resumes three bytes after its index.
	 */
	public static final byte[] separatorMarker = new byte[] { '(', '#', ')' };

	/**
	 * A marker that may follow the separator: '?' turns on hsts, '1' turns on noZeroHit, '-' is
	 * skipped with no flag.
	 */
	private static final byte[] headerMarkerA = new byte[] { 'S', 'J', 'H', 'S',
			'T', 'S', '(', '?', ')' };
	private static final byte[] headerMarkerB = new byte[] { 'S', 'J', 'H', 'S',
			'T', 'S', '(', '1', ')' };
	private static final byte[] headerMarkerC = new byte[] { 'S', 'J', 'H', 'S',
			'T', 'S', '(', '-', ')' };

	private String remoteAddress = "";
	private String localAddress = "";

	/**
	 * Passed to each FileServerHandler this handler creates; the no-argument constructor leaves it
	 * null.
	 */
	private String docRoot = null;
	private volatile Channel channel = null;

	private volatile boolean disconnected = false;
	private volatile boolean failed = false;
	private volatile boolean detached = false;
	/**
	 * Zero means not registered for timeout tracking; otherwise a clock time that short reads push
	 * 5000 ms ahead.
	 */
	private volatile long deadline = 0;

	/**
	 * Bytes held back between reads; read and replaced only under lock through accumulate().
	 */
	private volatile byte[] pendingBytes = null;
	private Object lock = new Object();

	PrefixHandler(final String docRoot) {
		this.docRoot = docRoot;

	}

	PrefixHandler() {

	}

	@Override
	public final void channelBound(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) {

	}

	@Override
	public final void channelOpen(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) {

	}

	@Override
	public final void channelConnected(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) {
		this.channel = (Channel) e.getChannel();
		this.remoteAddress = ((InetSocketAddress) this.channel
				.getRemoteAddress()).toString();
		this.localAddress = ((InetSocketAddress) this.channel
				.getLocalAddress()).toString();

		// Registers at most once: a deadline already set, or a detached handler, skips the put
		// into activeConnections.
		final long deadline = this.deadline;
		if ((deadline == 0) && (!this.detached)) {
			this.deadline = this.clock.now();
			final ConcurrentHashMap<Channel, ConnectionHook> connections = NSIOServer.activeConnections;
			connections.put(e.getChannel(), this);// Register for timeout tracking
		}
	}

	private final ChannelBuffer dispatchRequest(ChannelHandlerContext ctx,
			ChannelBuffer buf, final boolean hsts, final boolean noZeroHit,
			final String origin,
			ConcurrentHashMap<String, Object[]> originRouteMap) {
		// Detaches first, so the connection leaves timeout tracking whether the request is
		// accepted or the channel closed.
		this.detachContext(ctx);
		try {
			// The first two readable bytes and the buffer go to the request matcher; a positive
			// result accepts the data as an HTTP request start. Callers pass at least five
			// readable bytes.
			final int r = FrameParser
					.matchRequestStart(buf.getUnsignedByte(buf.readerIndex()),
							buf.getUnsignedByte(buf.readerIndex() + 1),
							buf, null);
			if (r > 0) {
				final ChannelPipeline pipeline = ctx.getPipeline();
				// Added in order after this handler, so once it is removed the decoder reads first
				// and the file handler last.
				pipeline.addLast("decoder", new HttpRequestDecoder());
				pipeline.addLast("encoder", new HttpResponseEncoder());
				pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
				final FileServerHandler staticFileHandler = new FileServerHandler(
						this.docRoot);
				pipeline.addLast("handler", staticFileHandler);
				if (hsts) {// Set HSTS header for secure traffic here
					if (NSIOServer.hstsHeader.length() > 0) {
						staticFileHandler.enableHsts(true);
					}
				}
				if (noZeroHit) {
					staticFileHandler.setHeadersEnabled(true);
				}
				// The pipeline must be an HttpPipeline. Otherwise the cast throws and the catch
				// below closes the channel.
				if (hsts || noZeroHit) {
					final HttpPipeline cs = (HttpPipeline) ctx
							.getChannel().getPipeline();
					cs.addSn810 = 1;
				}
				if (origin != null) {
					staticFileHandler.setRootPathForHost(origin,
							originRouteMap);
				}
				// Removing itself makes the bytes returned to messageReceived go straight to the
				// new decoder.
				pipeline.remove(this);
				this.channel = null;
				return buf;
			} else {
				// Data that does not start a request ends the connection, and null tells the
				// caller to send nothing upstream.
				if (ctx.getChannel().isConnected()) {
					ctx.getChannel().close();
				}
			}
		} catch (final Exception ex) {
			if (ctx.getChannel().isConnected()) {
				ctx.getChannel().close();
			}
		}
		return null;
	}

	@Override
	public final void channelUnbound(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) {

	}

	@Override
	public final void channelClosed(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) {

	}

	@Override
	public final void channelDisconnected(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) {
		// The check-then-set under the monitor lets one call see false, so detaching and clearing
		// the channel happen once.
		boolean disconnected = this.disconnected;
		if (!disconnected) {
			synchronized (this) {
				disconnected = this.disconnected;
				this.disconnected = true;
			}
		}
		if (!disconnected) {
			this.detachContext(ctx);
			this.channel = null;
		}
	}

	/**
	 * Double-checked flag: the unsynchronized read skips the monitor once detached, and the
	 * synchronized re-check lets one caller remove the channel from activeConnections and zero the
	 * deadline.
	 */
	private void detachContext(final ChannelHandlerContext ctx) {
		try {
			boolean detached = this.detached;
			if (detached) {
				return;
			}
			synchronized (this) {
				detached = this.detached;
				if (!detached) {
					this.detached = true;
				} else {
					return;
				}
			}
			final ConcurrentHashMap<Channel, ConnectionHook> connections = NSIOServer.activeConnections;
			connections.remove(ctx.getChannel());
			this.deadline = 0;
		} catch (Exception e) {
		}
	}

	@Override
	public final void channelInterestChanged(final ChannelHandlerContext ctx,
			final ChannelStateEvent e) {

	}

	@Override
	public final void exceptionCaught(final ChannelHandlerContext ctx,
			final ExceptionEvent e) {
		// Only the first exception is handled; later ones return without action.
		boolean failed = this.failed;
		if (!failed) {
			synchronized (this) {
				failed = this.failed;
				this.failed = true;
			}
		}
		if (!failed) {
			boolean disconnect = this.disconnected;
			synchronized (this) {
				disconnect = this.disconnected;
			}
			// After a disconnect the channel is not closed again; while connected, any cause
			// except ClosedChannelException closes it.
			if (!disconnect) {
				final Throwable cause = e.getCause();
				if (cause instanceof IOException
						&& cause instanceof ClosedChannelException) {
					return;
				}
				Channel channel = null;
				try {
					channel = e.getChannel();
					if (((channel.isOpen()) || (channel.isConnected()))) {
						channel.close();
					}
				} catch (Exception t) {
				}
			}
		}
	}

	@Override
	public final void messageReceived(final ChannelHandlerContext ctx,
			final MessageEvent e) {
		// The read is normalized before inspection and then merged with held-back bytes.
		ChannelBuffer buf = FrameParser.normalize((ChannelBuffer) e
				.getMessage());
		byte pendingBytesSet[] = null;
		// Appends this read to the pending bytes and takes the whole array back, e.g. 3 held bytes
		// plus a 10-byte read become one 13-byte buffer.
		if (this.pendingBytes != null) {
			// Prepend the bytes held back from earlier reads.
			this.accumulate(buf);
			if ((pendingBytesSet = this.accumulate(null)) != null) {
				buf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
						pendingBytesSet);
			}
		}
		final ChannelBuffer received = buf;
		boolean incompleteHttp = true;
		boolean hsts = false;
		boolean noZeroHit = false;
		String origin = null;
		ConcurrentHashMap<String, Object[]> originRouteMap = null;
		boolean headerStripped = false;
		// One pass per prefix: a pass that strips a "SJW", "SJA" or "SJB" prefix sets
		// headerStripped and repeats.
		do {
			int readableBytes = buf.readableBytes();
			if (readableBytes <= 0) {
				pendingBytesSet = this.accumulate(null);
				if (pendingBytesSet == null) {
					// Nothing readable and nothing held back: extend the deadline and wait for the
					// next read.
					this.deadline = this.clock.now() + 5000L;
					Log.log("HW still zero, refill: " + incompleteHttp + "\r\n");
					return;
				}
				buf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,
						pendingBytesSet);
				readableBytes = buf.readableBytes();
			}
			// Fewer than 5 bytes cannot be classified yet. They are held back together with any
			// stripped prefix, the deadline is extended and the next read prepends them.
			if (readableBytes < 5) {
				this.deadline = this.clock.now() + 5000L;
				Log.log("Message in webserver to small: " + readableBytes
						+ "\r\n");
				// After stripping, the whole original read is held rather than the short
				// remainder, so the next read re-parses the prefixes. E.g. a read that reduces to
				// "GE" (2 bytes) is kept in full and the following read is appended to it.
				this.accumulate(headerStripped ? received : buf);
				return;
			}
			// Prefix offsets below index into this backing array, so they assume the readable
			// bytes start at index 0.
			byte[] raw = buf.array();
			headerStripped = false;
			// Strip leading SJ prefix headers before handing over to HTTP.
			while (incompleteHttp) {
				if (buf.getUnsignedByte(buf.readerIndex()) == 83// S
						&& buf.getUnsignedByte(buf.readerIndex() + 1) == 74) {// J
					// Copies the first readableBytes of the backing array, so raw.length equals
					// the readable count used to size the remainder.
					if (raw.length != readableBytes) {
						byte[] trimmed = new byte[readableBytes];
						System.arraycopy(raw, 0, trimmed, 0, trimmed.length);
						raw = trimmed;
						buf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, raw);
					}
					if ((buf.getUnsignedByte(buf.readerIndex() + 2) == 87)) {// W
						try {
							int ix = WebSocketUtil.indexOfBytes(raw, separatorMarker, 3);
							if (ix > 2) {
								// The body starts just past the three-byte separator; e.g.
								// separator at index 10 gives offset 13, and a 20-byte array
								// leaves 7 bytes.
								int offset = ix + 3;
								int remaining = raw.length - offset;
								// A prefix with nothing after it cannot hold a request, so the
								// channel is closed and the read dropped.
								if (remaining <= 0) {
									try {
										if (e != null && e.getChannel().close() != null
												|| ctx != null && ctx.getChannel().close() != null) {
											Log.log("UP web header malformed 1");
										}
									} catch (final Exception cx) {
									}
									return;
								}
								byte[] body = new byte[remaining];
								System.arraycopy(raw, offset, body, 0,
										body.length);
								raw = body;
								buf = ChannelBuffers.wrappedBuffer(
										ByteOrder.BIG_ENDIAN, raw);
								readableBytes = buf.readableBytes();
								headerStripped = true;
								// The outer loop re-examines the stripped buffer, so stacked
								// prefixes are removed.
								break;
							}
						} catch (Exception csx) {
						}
					} else if ((buf.getUnsignedByte(buf.readerIndex() + 2) == 65)
							|| (buf.getUnsignedByte(buf.readerIndex() + 2) == 66)) {// A or B
						try {
							int ix = WebSocketUtil.indexOfBytes(raw, separatorMarker, 3);
							if (ix > 2) {
								// When the separator is missing, or its search throws, nothing is
								// stripped and the bytes go to dispatchRequest as they are.
								if (NSIOServer.fileBalanceEnabled) {
									// The bytes between index 3 and the separator are read as the
									// host name, only with file balancing on. B selects the
									// upload routes and A the file routes.
									origin = WebSocketUtil.bytesToString(raw, 3, ix, "Cp1252");
									originRouteMap = ((buf.getUnsignedByte(buf
											.readerIndex() + 2) == 66) ? NSIOServer.uploadBalance
											: NSIOServer.fileBalance);
								}
								// At most one marker is consumed; a marker-less "SJA"/"SJB" body
								// begins right after the separator.
								int offset = ix + 3;
								if (WebSocketUtil.matchesBytesAt(raw, headerMarkerA, offset)) {
									offset += headerMarkerA.length;
									hsts = true;
								} else if (WebSocketUtil.matchesBytesAt(raw, headerMarkerB, offset)) {
									offset += headerMarkerB.length;
									noZeroHit = true;
								} else if (WebSocketUtil.matchesBytesAt(raw, headerMarkerC, offset)) {
									offset += headerMarkerC.length;
								}
								int remaining = raw.length - offset;
								if (remaining <= 0) {
									try {
										if (e != null && e.getChannel().close() != null
												|| ctx != null && ctx.getChannel().close() != null) {
											Log.log("UP web header malformed 2");
										}
									} catch (final Exception cx) {
									}
									return;
								}
								byte[] body = new byte[remaining];
								System.arraycopy(raw, offset, body, 0,
										body.length);
								raw = body;
								buf = ChannelBuffers.wrappedBuffer(
										ByteOrder.BIG_ENDIAN, raw);
								readableBytes = buf.readableBytes();
								headerStripped = true;
								break;
							}
						} catch (Exception csx) {
						}
					} else {
						short zeroHit;
						// Bytes 2 to 8 must read "HSTS(" plus '1', '?' or '-' plus ")", so this
						// form is always nine bytes long.
						if ((buf.getUnsignedByte(buf.readerIndex() + 2) == 72)// H
								&& (buf.getUnsignedByte(buf.readerIndex() + 3) == 83)// S
								&& (buf.getUnsignedByte(buf.readerIndex() + 4) == 84)// T
								&& (buf.getUnsignedByte(buf.readerIndex() + 5) == 83)// S
								&& (buf.getUnsignedByte(buf.readerIndex() + 6) == 40)// (
								&& ((zeroHit = buf.getUnsignedByte(buf.readerIndex() + 7)) == 49
										|| zeroHit == 63 || zeroHit == 45)// 1, ? or -
								&& (buf.getUnsignedByte(buf.readerIndex() + 8) == 41)) {// )
							if (zeroHit == 63) {
								hsts = true;
							} else if (zeroHit == 49) {
								noZeroHit = true;
							}
							// E.g. a 30-byte array leaves 21 body bytes; raw and readableBytes are
							// recomputed from the new buffer on the next pass.
							int remaining = raw.length - 9;
							if (remaining <= 0) {
								try {
									if (e != null && e.getChannel().close() != null
											|| ctx != null && ctx.getChannel().close() != null) {
										Log.log("UP web header malformed 3");
									}
								} catch (final Exception cx) {
								}
								return;
							}
							byte[] body = new byte[remaining];
							System.arraycopy(raw, 9, body, 0, body.length);
							buf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, body);
							headerStripped = true;
						}
					}
				}
				// Ends prefix stripping for this message: after the nine-byte form, or data
				// without an "SJ" prefix, later passes do not strip again.
				incompleteHttp = false;
				break;
			}
		} while (headerStripped);
		// On success the stripped buffer is sent upstream from this handler's context, so it
		// reaches the newly added decoder.
		if ((buf = this.dispatchRequest(ctx, buf, hsts, noZeroHit,
				origin, originRouteMap)) != null) {
			if (buf.readableBytes() > 0) {
				ctx.sendUpstream(new UpstreamMessageEvent(e.getChannel(),
						buf,
						e.getRemoteAddress()));
			}
		}
	}

	/**
	 * With null, returns and clears the held-back bytes; otherwise appends
	 * the readable bytes of the buffer to them and returns null.
	 */
	private byte[] accumulate(final ChannelBuffer buf) {
		// Held under lock so an append and a drain cannot interleave and lose bytes.
		synchronized (this.lock) {
			if (buf == null) {
				final byte[] returned = this.pendingBytes;
				this.pendingBytes = null;
				return returned;
			} else {
				final byte[] raw = buf.array();
				final int rdbytes = buf.readableBytes();
				if (rdbytes > 0) {
					// E.g. 3 held bytes and 4 readable bytes give a new 7-byte array: the old
					// bytes first, then the readable bytes from readerIndex.
					if (this.pendingBytes != null) {
						byte[] newPendingBytes = new byte[this.pendingBytes.length
								+ rdbytes];
						System.arraycopy(this.pendingBytes, 0,
								newPendingBytes, 0, this.pendingBytes.length);
						System.arraycopy(raw, buf.readerIndex(),
								newPendingBytes, this.pendingBytes.length,
								rdbytes);
						this.pendingBytes = newPendingBytes;
					} else {
						byte[] newPendingBytes = new byte[rdbytes];
						System.arraycopy(raw, buf.readerIndex(),
								newPendingBytes, 0, rdbytes);
						this.pendingBytes = newPendingBytes;
					}
				}
			}
		}
		return null;
	}

	@Override
	public final Clock getTimer() {
		return this.clock;
	}

	@Override
	public final long getDeadline() {
		// Read by the timeout tracker; zero once dispatchRequest or channelDisconnected has
		// detached the handler.
		return this.deadline;
	}

	@Override
	public final boolean isDetached() {
		return this.detached;
	}

	@Override
	public final void markDetached(final boolean detached) {
		this.detached = true;
	}

	@Override
	public final Channel getChannel() {
		return this.channel;
	}

	@Override
	public final void onReset(final ChannelHandlerContext channel,
			final boolean messageEvent) {
		
	}

	@Override
	public final void onStop() {
		
	}

	@Override
	public final void clearChannel() {
		this.channel = null;
	}

	@Override
	public final String getRemoteAddress() {
		return this.remoteAddress;
	}

	@Override
	public final String getLocalAddress() {
		return this.localAddress;
	}

	@Override
	public final Class<? extends ChannelHandler> getHandlerClass() {
		// Returns the runtime class, i.e. PrefixHandler.
		return this.getClass();
	}

}
