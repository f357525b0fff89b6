/*
 * Relays data coming back on the connection that ProxyHandler opens to the server onto the client
 * channel held in peerChannel, and ties the two closes together. Messages are written through only
 * while an owner is set. channelClosed runs once: it sets the owner's closeRequested so
 * ProxyHandler.channelClosed leaves the server channel alone, closes the client channel unless the
 * owner is already closed, and hands itself to ChannelOps.scheduleCleanup. isReady, once
 * flushOutput has stamped the handler, later drops and closes peerChannel, while stop and
 * handleStateChange pause and resume reading on it.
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

final class OutboundRelayHandler extends SimpleChannelUpstreamHandler implements ConnectionHook, Pollable {

    private ProxyHandler owner;
    private Clock clock = Clock.getInstance();
    private Channel peerChannel;
    private volatile boolean exceptionHandled = false;
    private volatile boolean closed = false;
    /**
     * Set after the first relayed write; decides whether channelClosed closes the client after
     * flushing or immediately.
     */
    private volatile boolean received = false;
    private boolean sslEnabled = false;
    /**
     * Stays -1 until flushOutput runs, so isReady cannot expire a handler that was never stamped.
     */
    private long lastActivity = -1;

    OutboundRelayHandler(Channel peer, ProxyHandler owner, boolean sslEnabled) {
        this.peerChannel = peer;
        this.owner = owner;
        this.sslEnabled = sslEnabled;
    }

    @Override
    public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) {

        // Once channelClosed clears owner, further messages are not written.
        ProxyHandler owner = this.owner;
        if (owner != null) {
            ChannelBuffer cv = (ChannelBuffer) e.getMessage();
            ChannelBuffer cx = ChannelOps.heapBuffer(cv);
            peerChannel.write(cx);
            received = true;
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
        channelClosed(ctx, e);
    }

    @Override
    public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {

        ProxyHandler owner = this.owner;
        boolean closed = this.closed;
        if (!closed) {
            synchronized (this) {
                closed = this.closed;
                this.closed = true;
            }
        }
        // Only the call that sets closed, and only while an owner is set, proceeds; setting
        // owner.closeRequested under the owner's monitor makes ProxyHandler.channelClosed skip
        // closing the server channel.
        if (!closed && owner != null) {
            ctx.getChannel().setAttachment(null);
            boolean closing = false;
            synchronized (owner) {
                owner.closeRequested = true;
                closing = owner.closed;
            }

            if (!closing && peerChannel != null) {
                // If data was relayed, the client is closed after flushing so it is delivered;
                // otherwise it is closed at once when still connected.
                if (received) {
                    ChannelOps.closeOnFlush(peerChannel);
                } else {
                    if (peerChannel.isConnected()) {
                        peerChannel.close();
                    }
                }

            }
            this.owner = null;
            ChannelOps.scheduleCleanup(this);
        }
    }

    /**
     * After more than 10000 clock units since the last flushOutput() (the touch), peerChannel is cleared and closed
     * if it is still open.
     */
    @Override
    public final boolean isReady() {
        if (lastActivity > -1) {
            if (clock.now() - lastActivity > 10000) {
                Channel ib = this.peerChannel;
                this.peerChannel = null;
                if (ib != null && ib.isOpen()) {
                    try {
                        ib.close();
                    } catch (Exception e) {
                    }
                    Log.log("RDGP unexpected open channel inbound in outbound");
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void flushOutput() {
        lastActivity = clock.now();
    }

    /**
     * Closes the failing channel only for the first exception and only if channelClosed has not
     * run.
     */
    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        boolean exceptionHandled = this.exceptionHandled;
        boolean closed = this.closed;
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
     * Resumes reading on the client channel while it is open; stop below pauses it.
     */
    @Override
    public final void handleStateChange(ChannelHandlerContext ctx, boolean reason) {
        Channel c;
        if ((c = peerChannel) != null && c.isOpen()) {
            ChannelOps.setReadable(c, true);
        }
    }

    @Override
    public final void stop() {
        Channel c;
        if ((c = peerChannel) != null && c.isOpen()) {
            ChannelOps.setReadable(c, false);
        }
    }
}
