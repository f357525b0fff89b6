/*
 * Relays each message from its own channel to the channel stored in channel, coordinating with a
 * shared SessionState. While open is set, messages are written straight through. Otherwise a write
 * happens only when the SessionState has no activeHandler, or has another activeHandler that has
 * not yet received data; when no write happens, the sending channel is closed after flushing if
 * still open. The first close notifies the SessionState, chooses how the target channel is closed
 * and hands the handler to ChannelOps.scheduleCleanup, where isReady decides expiry after
 * flushOutput has stamped it.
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
 * Relays data received on a channel to its outbound channel and records the time of last use,
 * so that the handler can be cleaned up once it has been idle long enough.
 */
final class InboundHandler extends SimpleChannelUpstreamHandler implements ConnectionHook, Pollable {

    private Clock clock = Clock.getInstance();
    private volatile boolean exceptionHandled = false;
    private Channel channel;
    private volatile boolean closed = false;
    /**
     * Set by every message, even one that is not written; other handlers read it through
     * SessionState.activeHandler, and channelClosed uses it to choose a close after flushing.
     */
    private volatile boolean dataReceived = false;
    private boolean isBackend = false;
    private boolean allowWrite = true;
    protected volatile boolean open = true;
    private SessionState peer;
    /**
     * Cleared by the first message under the monitor, so SessionState.transform runs on at most
     * one message.
     */
    private boolean requiresTransform;
    protected String label;
    /**
     * Stays -1 until flushOutput stamps it, so isReady reports no expiry before then.
     */
    private long lastActivity = -1;
    /**
     * Set when channelClosed defers or flushes the target's close; isReady closes the channel on
     * expiry only if this and open are both set.
     */
    private volatile boolean closeRequested = false;

    InboundHandler(Channel channel, SessionState peer, boolean backend, boolean allowWrite, boolean requiresTransform,
            String label) {
        this.channel = channel;
        this.peer = peer;
        this.isBackend = backend;
        this.allowWrite = allowWrite;
        this.requiresTransform = requiresTransform;
        this.label = label;
    }

    @Override
    public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        // Local copy because channelClosed nulls peer; with no peer nothing is written.
        SessionState peer = this.peer;
        boolean open;
        boolean transform;
        synchronized (this) {
            open = this.open;
            dataReceived = true;
            // the transform is applied to the first message only
            if (transform = requiresTransform) {
                requiresTransform = false;
            }
        }
        if (peer != null) {
            boolean allowed = false;
            synchronized (peer.countLock) {
                // With pendingReads positive, modpending(1) runs under countLock and release()
                // follows outside it; otherwise only the peer's timestamp is set from its clock.
                if (peer.pendingReads > 0) {
                    peer.modpending(1);
                    allowed = true;
                }
            }
            if (allowed) {
                peer.release();
            } else {
                peer.timestamp = peer.clock.now();
            }
            Channel outbound = channel;
            // The buffer goes through ChannelOps.heapBuffer; for the one transformed message it is
            // replaced by what SessionState.transform returns.
            ChannelBuffer buf = ChannelOps.heapBuffer((ChannelBuffer) e.getMessage());
            if (transform) {
                buf = SessionState.transform(ctx, e, this);
            }
            if (open) {
                outbound.write(buf);
            } else if (peer.activeHandler == null) {
                boolean dispclosing = false;
                synchronized (peer) {
                    dispclosing = peer.detached;
                }
                boolean sent = false;
                synchronized (peer.writeLock) {
                    if (peer.activeHandler == null && outbound.isOpen() && !dispclosing && !peer.detached) {
                        outbound.write(buf);
                        sent = true;
                    }
                }
                if (!sent) {
                    if (ctx.getChannel().isOpen() && !this.closed) {
                        ChannelOps.closeOnFlush(ctx.getChannel());
                    }
                    Log.log("Data from channel not sent due unallowed state 1");
                } else {
                    Log.log("Data from channel sent in unallowed state 1");
                }
            } else if (peer.activeHandler != this && !peer.activeHandler.dataReceived) {
                boolean dispclosing = false;
                InboundHandler activeHandler;
                synchronized (peer) {
                    dispclosing = peer.detached;
                    activeHandler = peer.activeHandler;
                }
                boolean sent = false;
                if (activeHandler != null && activeHandler != this) {
                    synchronized (peer.writeLock) {
                        synchronized (activeHandler) {
                            if (outbound.isOpen() && !dispclosing && !peer.detached && !activeHandler.dataReceived) {
                                outbound.write(buf);
                                sent = true;
                            }
                        }
                    }
                }
                if (!sent) {
                    if (ctx.getChannel().isOpen() && !this.closed) {
                        ChannelOps.closeOnFlush(ctx.getChannel());
                    }
                    Log.log("Data from channel not sent due unallowed state 2");
                } else {
                    Log.log("Data from channel sent in unallowed state 2");
                }
            } else {
                if (ctx.getChannel().isOpen() && !this.closed) {
                    ChannelOps.closeOnFlush(ctx.getChannel());
                    Log.log("Data from channel not sent due unallowed state 3");
                } else {
                    Log.log("Data from channel not sent due unallowed state 4");
                }
            }
        }
    }

    @Override
    public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {

    }

    @Override
    public final void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent e) {

    }

    @Override
    public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // A disconnect takes the same path; the closed flag makes the later close event do
        // nothing.
        channelClosed(ctx, e);
    }

    @Override
    public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {

        SessionState peer = this.peer;
        boolean closed = this.closed;
        boolean open = this.open;
        boolean dataReceived = this.dataReceived;
        // Only the call that flips closed under the monitor proceeds; open and dataReceived are
        // re-read there too.
        if (!closed) {
            synchronized (this) {
                closed = this.closed;
                this.closed = true;
                open = this.open;
                dataReceived = this.dataReceived;
            }
        }
        if (peer != null) {
            // release() precedes the closed check, but the first close clears peer, so later calls
            // skip it.
            peer.release();
        }
        if (!closed && peer != null) {
            ctx.getChannel().setAttachment(null);
            boolean closing = peer.detached;
            // Only an open handler marks the peer closing; detached is re-read with it, and a
            // detached peer leaves the target channel alone.
            if (open) {
                synchronized (peer) {
                    peer.closing = true;
                    closing = peer.detached;
                }
            }
            Channel outbound = channel;
            if (open && !closing && outbound != null) {
                if (dataReceived) {
                    closeRequested = true;
                    ChannelOps.closeOnFlush(outbound);
                } else {
                    // With no data received, a connected target is closed immediately only if the
                    // peer already has outboundClosed set.
                    if (outbound.isConnected()) {
                        boolean closed1 = peer.outboundClosed;
                        if (!closed1) {
                            synchronized (peer.outboundLock) {
                                closed1 = peer.outboundClosed;
                            }
                        }
                        if (!closed1) {
                            // leave the close to the idle check
                            closeRequested = true;
                        } else {
                            try {
                                outbound.close();
                            } catch (Exception e1) {
                            }
                        }
                    }
                }
            }
            // With peer cleared, later messages are not written anywhere.
            this.peer = null;
            ChannelOps.scheduleCleanup(this);
        }
    }

    /**
     * Expires only after flushOutput() (the touch) has run and more than 10000 clock units have passed; for example,
     * touched at 5000 means expired once now() exceeds 15000. The channel reference is always
     * cleared on expiry, so later pause or resume calls do nothing. The channel is closed only if
     * closeRequested and open are both set.
     */
    @Override
    public final boolean isReady() {
        if (lastActivity > -1) {
            if (clock.now() - lastActivity > 10000) {
                Channel c = this.channel;
                this.channel = null;
                if (closeRequested && c != null && c.isOpen()) {
                    boolean closing = false;
                    synchronized (this) {
                        closing = this.open;
                    }
                    if (closing) {
                        try {
                            c.close();
                        } catch (Exception e1) {
                        }
                        Log.log("HTTP unexpected open channel inbound in outbound");
                    }
                    return true;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void flushOutput() {
        lastActivity = clock.now();
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        boolean exceptionHandled = this.exceptionHandled;
        boolean closed = this.closed;
        // Only the first exception, and only before channelClosed has run, closes the channel it
        // came from.
        if (!exceptionHandled) {
            synchronized (this) {
                exceptionHandled = this.exceptionHandled;
                this.exceptionHandled = true;
                closed = this.closed;
            }
        }
        if (!exceptionHandled && !closed) {
            Channel cx = e.getChannel();
            if (cx.isConnected()) {
                cx.close();
            }
        }
    }

    @Override
    public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {

    }

    /**
     * Reading on the target is re-enabled only while the target is open and open is set; stop
     * below pauses it under the same conditions.
     */
    @Override
    public final void handleStateChange(ChannelHandlerContext ctx, boolean reason) {
        Channel c;
        if ((c = channel) != null && c.isOpen()) {
            c.getPipeline();
            boolean open = false;
            synchronized (this) {
                open = this.open;
            }
            if (open) {
                ChannelOps.setReadable(c, true);
            }
        }
    }

    @Override
    public final void stop() {
        Channel c;
        if ((c = channel) != null && c.isOpen()) {
            c.getPipeline();
            boolean open = false;
            synchronized (this) {
                open = this.open;
            }
            if (open) {
                ChannelOps.setReadable(c, false);
            }
        }
    }
}
