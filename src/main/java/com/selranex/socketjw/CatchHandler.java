package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * "httpcatch": keeps a copy of the raw bytes of the last messages read, newest at index 0, so
 * RequestRouter can replay the exact client request to a forward target.
 */
public final class CatchHandler extends SimpleChannelUpstreamHandler {

	private static final int SLOTS = 16;

	private byte[][] chunks = new byte[SLOTS][];
	private int[] lengths = new int[SLOTS];
	private volatile boolean disposed = false;

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		if (!disposed && e.getMessage() instanceof ChannelBuffer) {
			ChannelBuffer buf = (ChannelBuffer) e.getMessage();
			byte[] copy = new byte[buf.readableBytes()];
			buf.getBytes(buf.readerIndex(), copy);
			synchronized (this) {
				System.arraycopy(chunks, 0, chunks, 1, SLOTS - 1);
				System.arraycopy(lengths, 0, lengths, 1, SLOTS - 1);
				chunks[0] = copy;
				lengths[0] = copy.length;
			}
		}
		super.messageReceived(ctx, e);
	}

	/**
	 * The captured messages, newest first; unused slots are empty.
	 */
	public synchronized byte[][] getChunks() {
		byte[][] copy = new byte[SLOTS][];
		for (int i = 0; i < SLOTS; i++) copy[i] = chunks[i] != null ? chunks[i] : new byte[0];
		return copy;
	}

	public synchronized int[] getChunkLengths() {
		return lengths.clone();
	}

	/**
	 * Drops the captured bytes.
	 */
	public synchronized void release() {
		chunks = new byte[SLOTS][];
		lengths = new int[SLOTS];
	}

	/**
	 * Drops the captured bytes and stops capturing.
	 */
	public void dispose() {
		disposed = true;
		release();
	}
}
