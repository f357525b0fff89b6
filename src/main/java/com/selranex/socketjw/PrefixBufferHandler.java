/*
 * Sits in a Netty pipeline as both a downstream and an upstream handler. A buffer stored with
 * setPendingBuffer is sent ahead of the first non-empty outgoing ChannelBuffer, joined with it
 * into one wrapped buffer. After that first write, or after an explicit detach, the finished flag
 * stops any further prefixing and the handler removes itself from the pipeline. An upstream event
 * saying the channel is no longer open also drops the pending buffer and sets finished.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.DownstreamMessageEvent;
import org.jboss.netty.channel.MessageEvent;

/**
 * Prepends a pending buffer to the first non-empty outgoing buffer, then removes itself from the pipeline
 */
public class PrefixBufferHandler implements ChannelDownstreamHandler, ChannelUpstreamHandler {

    private ChannelBuffer pendingBuffer = null;
    /**
     * Once set it is never cleared. After that, setPendingBuffer ignores new buffers and
     * handleDownstream passes every event through unchanged.
     */
    private volatile boolean finished = false;
    private Object lock = new Object();

    /**
     * Replaces any earlier buffer, so only the last buffer set before the first non-empty write is
     * prefixed.
     */
    public final void setPendingBuffer(ChannelBuffer pb) {
        synchronized (lock) {
            if (!finished) {
                pendingBuffer = pb;
            }
        }
    }

    /**
     * The finished check under the lock means the handler is removed at most once, whether that
     * happens here or after the first write.
     */
    public final void detach(ChannelPipeline pipeline) {
        synchronized (lock) {
            if (!finished) {
                finished = true;
                pipeline.remove(this);
            }
        }
    }

    /**
     * Empty buffers and non-buffer messages fall through to the last line untouched, so the prefix
     * waits for the first write that has content.
     */
    @Override
    public void handleDownstream(
            ChannelHandlerContext ctx, ChannelEvent e) {

        if (e instanceof MessageEvent) {
            MessageEvent evt = (MessageEvent) e;
            if (evt.getMessage() instanceof ChannelBuffer) {
                ChannelBuffer cb = (ChannelBuffer) evt.getMessage();
                if (cb.readableBytes() > 0) {
                    synchronized (lock) {
                        if (!finished) {
                            finished = true;
                            ChannelBuffer pb = pendingBuffer;
                            pendingBuffer = null;
                            if (pb != null) {
                                // The composite wrap joins the two buffers without copying: pb's
                                // bytes come first, then cb's. The new event keeps the original
                                // future, so the caller still sees the completion of its own
                                // write.
                                cb = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{pb, cb});
                                evt = new DownstreamMessageEvent(e.getChannel(), e.getFuture(),
                                        cb, e.getChannel().getRemoteAddress());
                            }
                            ctx.sendDownstream(evt);
                            // once done, remove this handler
                            ctx.getChannel().getPipeline().remove(this);
                            return;
                        }
                        ctx.sendDownstream(e);
                        return;
                    }
                }
            }
        }

        ctx.sendDownstream(e);
    }

    @Override
    public void handleUpstream(
            ChannelHandlerContext ctx, ChannelEvent e) {
        if (!(e instanceof ChildChannelStateEvent)) {
            if (e instanceof ChannelStateEvent) {
                ChannelStateEvent evt = (ChannelStateEvent) e;
                switch (evt.getState()) {
                    case OPEN:
                        // An OPEN state whose value is not TRUE means the channel has closed. The
                        // pending buffer is dropped and prefixing ends without sending anything.
                        if (!Boolean.TRUE.equals(evt.getValue())) {
                            pendingBuffer = null;
                            finished = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        ctx.sendUpstream(e);
    }

}
