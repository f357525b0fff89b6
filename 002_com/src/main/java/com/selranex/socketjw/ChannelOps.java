package com.selranex.socketjw;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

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
}
