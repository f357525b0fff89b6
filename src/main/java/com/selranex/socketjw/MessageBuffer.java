/*
 * Sits in a channel pipeline, records the readable bytes of each non-empty message in a ten-slot
 * ring, and passes every event on unchanged. writeIndex is the next slot to fill and readIndex the
 * last one filled, so drain can walk backwards from readIndex to return messages newest first. A
 * close of the channel, seen as an OPEN state event whose value is not TRUE, calls clear. Both
 * drain and clear set buffers to null, after which nothing more is recorded.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.MessageEvent;

/**
 * Keeps copies of the last ten received messages in a ring buffer.
 */
public final class MessageBuffer implements ChannelUpstreamHandler {

    private volatile int writeIndex = 0;
    private volatile int readIndex = 0;
    /**
     * Highest slot index, giving ten slots numbered 0 to 9.
     */
    private static int capacity = 9;
    private byte[][] buffers = new byte[capacity + 1][];
    private int[] lengths = new int[capacity + 1];

    @Override
    public final void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) {
        if (e instanceof MessageEvent) {
            MessageEvent me = (MessageEvent) e;
            ChannelBuffer source = (ChannelBuffer) me.getMessage();
            int ready = source.readableBytes();
            if (ready > 0) {
                source = ChannelOps.copyBuffer(source, ready);
                synchronized (this) {
                    if (buffers != null) {
                        // Example: after twelve messages, slots 0 to 9 and then 0 and 1 have been
                        // written, leaving readIndex 1 and writeIndex 2.
                        int p = writeIndex;
                        readIndex = p;
                        if (writeIndex == capacity) {
                            writeIndex = 0;
                        } else {
                            writeIndex++;
                        }
                        buffers[p] = source.array();
                        lengths[p] = source.readableBytes();
                    }
                }
            }
        } else if (e instanceof ChannelStateEvent) {
            ChannelStateEvent cse = (ChannelStateEvent) e;
            switch (cse.getState()) {
                case OPEN:
                    if (!Boolean.TRUE.equals(cse.getValue())) {
                        try {
                            this.clear();
                        } catch (Exception err) {
                        }
                    }
            }
        }
        ctx.sendUpstream(e);
    }

    /**
     * Returns the stored messages, newest first, and stops further recording.
     */
    public final byte[][] drain() {
        byte[][] busa = new byte[capacity + 1][];
        int[] lensa = new int[capacity + 1];
        synchronized (this) {
            byte[][] bufs = buffers;
            if (bufs == null) {
                return null;
            }
            buffers = null;
            int count = readIndex;
            // With readIndex 1 the slots come out in the order 1, 0, 9, 8 and so on down to 2;
            // slots never written stay null with length 0.
            for (int i = 0; i <= capacity; i++) {
                busa[i] = bufs[count];
                lensa[i] = lengths[count];
                bufs[count] = null;
                if (count == 0) {
                    count = capacity;
                } else {
                    count--;
                }
            }
            // lengths is swapped for the reordered copy, so getLengths afterwards lines up with
            // the returned array rather than with ring slots.
            lengths = lensa;
            return busa;
        }
    }

    public final int[] getLengths() {
        return lengths;
    }

    public final void clear() {
        byte[][] bufs;
        synchronized (this) {
            bufs = buffers;
            if (bufs == null) {
                return;
            }
            buffers = null;
        }
        for (int i = 0; i < bufs.length; i++) {
            lengths[i] = 0;
            bufs[i] = null;
        }
    }

}
