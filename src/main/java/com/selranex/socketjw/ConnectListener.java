/*
 * Finishes the outbound connect that ProxyHandler.connectOutbound starts. On success it sets the
 * owner's ready flag under pipelineLock, takes the bytes buffered meanwhile with accumulate(null),
 * writes them to the new channel, marks the owner connected and resumes reading on the owner's
 * inbound channel. If the owner's writable flag was cleared, the new channel is made unreadable
 * before that write. On failure it sets connectDone and closeRequested and closes the client
 * channel after flushing. All three references are cleared at the end, so an instance serves one
 * completion.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;

import com.Log;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;

final class ConnectListener implements ChannelFutureListener {

    private ProxyHandler owner;
    private MessageEvent event;
    /**
     * Holds the channel being connected; ProxyHandler passes its new outbound channel here,
     * despite the name.
     */
    private Channel inbound;

    ConnectListener(ProxyHandler owner, MessageEvent e, Channel inbound) {
        this.owner = owner;
        this.event = e;
        this.inbound = inbound;
    }

    @Override
    public final void operationComplete(ChannelFuture future) {
        // If the owner has already closed or dropped its inbound channel, a channel that did
        // connect is closed at once so nothing is left open with no relay behind it.
        if (owner == null || owner.closed || owner.inboundChannel == null) {
            owner = null;
            event = null;
            try {
                if (future.isSuccess() && inbound.isOpen()) {
                    inbound.close();
                }
            } catch (Exception err) {
            }
            inbound = null;
            return;
        }
        if (future.isSuccess()) {
            Channel ch = owner.inboundChannel;
            ch.getPipeline();
            synchronized (owner.pipelineLock) {
                owner.ready = true;
                byte[] data = owner.accumulate(null);

                // send the data that arrived while connecting
                ChannelBuffer cb = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data);
                boolean blocked = false;
                synchronized (owner.writeLock) {
                    if (owner.writable) {
                    } else {
                        blocked = true;
                    }
                }
                if (blocked) {
                    ChannelOps.setReadable(inbound, false);
                    Log.log("Inbound channel was not writable on connect: " + owner);
                }
                inbound.write(cb);
                owner.connected = true;
                ChannelOps.setReadable(ch, true);
            }
        } else {
            // looks like couldn't connect to server...close client here.
            synchronized (owner.pipelineLock) {
                owner.connectDone = true;
            }
            boolean closed = owner.closed;
            if (!closed) {
                synchronized (owner) {
                    owner.closeRequested = true;
                    closed = owner.closed;
                }
            }
            try {
                if (!closed && owner.inboundChannel.isOpen()) {
                    ChannelOps.closeOnFlush(owner.inboundChannel);
                }
            } catch (Exception err) {
            }
        }
        owner = null;
        event = null;
        inbound = null;
    }
}
