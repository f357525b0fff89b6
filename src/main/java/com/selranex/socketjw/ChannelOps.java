package com.selranex.socketjw;

import com.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * Static channel helpers shared by the handlers: closing (at once, after the pending writes, or
 * with a reset), writing, switching reading, the close-after-write listener, copying a buffer and
 * the text of a stack trace (the 001 and 005 code called it ChannelUtil).
 */
public final class ChannelOps {

	private ChannelOps() {
	}

	/**
	 * Closes the channel if it is still open; null is ignored.
	 */
	public static void close(Channel channel) {
		if (channel != null && channel.isOpen()) {
			channel.close();
		}
	}

	/**
	 * With flush, the channel is closed once the writes queued before have gone out; otherwise
	 * at once.
	 */
	public static void close(Channel channel, boolean flush) {
		if (flush) {
			closeOnFlush(channel);
		} else {
			close(channel);
		}
	}

	/**
	 * Writes an empty buffer and closes the channel when that write completes, so data already
	 * queued is sent first. A channel that is not connected is closed at once.
	 */
	public static void closeOnFlush(Channel channel) {
		if (channel == null) {
			return;
		}
		if (channel.isConnected()) {
			channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		} else {
			close(channel);
		}
	}

	/**
	 * Drops the connection with a TCP reset (SO_LINGER 0) instead of an orderly close.
	 */
	public static void resetChannel(Channel channel) {
		if (channel == null) {
			return;
		}
		try {
			channel.getConfig().setOption("soLinger", 0);
		} catch (Exception ign) {
		}
		close(channel);
	}

	public static ChannelFuture write(Channel channel, Object message) {
		return channel.write(message);
	}

	/**
	 * Turns reading on or off for the channel.
	 */
	public static void setReadable(Channel channel, boolean readable) {
		channel.setReadable(readable);
	}

	/**
	 * A one-shot listener that closes the channel after a successful write.
	 */
	public static ChannelFutureListener closeListener(Channel channel) {
		return new ChannelCloseListener(channel);
	}

	/**
	 * Copies length readable bytes of the source, from its reader index, into a new heap buffer
	 * whose array holds exactly those bytes. The source is not changed.
	 */
	public static ChannelBuffer copyBuffer(ChannelBuffer source, int length) {
		ChannelBuffer copy = ChannelBuffers.buffer(length);
		copy.writeBytes(source, source.readerIndex(), length);
		return copy;
	}

	public static String stackTrace(Throwable t) {
		StringWriter text = new StringWriter();
		t.printStackTrace(new PrintWriter(text));
		return text.toString();
	}

	/**
	 * The buffer itself when its array holds exactly its readable bytes, otherwise such a copy,
	 * so array() can be read from index 0 (the 001 code called it BufferUtil.toHeapBuffer and
	 * normalize).
	 */
	public static ChannelBuffer heapBuffer(ChannelBuffer buffer) {
		if (buffer.hasArray() && buffer.arrayOffset() == 0 && buffer.readerIndex() == 0
				&& buffer.array().length == buffer.readableBytes()) {
			return buffer;
		}
		return copyBuffer(buffer, buffer.readableBytes());
	}

	/**
	 * Counts the raw relays of NSIOServer.allRdpRawClients: all of them, those of other clients
	 * and those of this client IP.
	 */
	public static int[] countSessions(String clientAddress) {
		int[] counts = new int[3];
		for (FlushableSession session : NSIOServer.allRdpRawClients.keySet()) {
			counts[0]++;
			counts[clientAddress.equals(session.getClientAddress()) ? 2 : 1]++;
		}
		return counts;
	}

	/** Logs a relay's message with the client of the pipeline. */
	public static void log(HttpPipeline pipeline, Object unused, String message) {
		Log.log(pipeline.clientIp + ":" + pipeline.clientPort + " " + message);
	}

	private static final ConcurrentLinkedQueue<Pollable> closedRelays = new ConcurrentLinkedQueue<Pollable>();
	private static Timer cleanupTimer = null;

	/**
	 * Registers a closed relay handler with the idle sweep: it is touched now, and every few
	 * seconds its isReady() closes what it still holds open once it has been idle long enough,
	 * which drops it from the sweep (the 001/002 code called it BufferUtil.release and
	 * scheduleExpiry).
	 */
	public static void scheduleCleanup(Pollable handler) {
		handler.flushOutput();
		closedRelays.add(handler);
		synchronized (closedRelays) {
			if (cleanupTimer == null) {
				cleanupTimer = new Timer("relay cleanup", true);
				cleanupTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						for (Iterator<Pollable> it = closedRelays.iterator(); it.hasNext();) {
							try {
								if (it.next().isReady()) {
									it.remove();
								}
							} catch (Exception ex) {
								it.remove();
							}
						}
					}
				}, 5000, 5000);
			}
		}
	}

	/**
	 * True when the pipeline has an SslHandler.
	 */
	public static boolean isSecure(ChannelPipeline pipeline) {
		return pipeline.get(SslHandler.class) != null;
	}
	/**
	 * Installs the adaptor of the given type between the inbound pipeline and the connected
	 * outbound channel and returns it (the 001 code called it installAdaptor, the 005 code
	 * bindLocalAddress). No adaptor type is defined in this code, so nothing is installed and
	 * null is returned; every caller reaches it only with a type above 0.
	 */
	public static Object addPipelineHandler(HttpPipeline pipeline, int type, Channel outbound, Object options,
			boolean timeout) {
		return null;
	}
}
