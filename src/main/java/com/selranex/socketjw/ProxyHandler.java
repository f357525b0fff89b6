/*
 * Handles the client side of a TCP relay: the first message received opens a connection to
 * remoteHost:remotePort, and later traffic is written to that outbound channel. Bytes that arrive
 * before the connection completes are appended to pendingData through accumulate. ConnectListener
 * then sets ready, drains them with accumulate(null) and sets connected, after which
 * messageReceived writes straight through. OutboundRelayHandler carries replies back to
 * inboundChannel, and the handlers share closed, closeRequested, writable and the locks so each
 * close path knows what the other has done.
 */
package com.selranex.socketjw;

import java.net.InetSocketAddress;

import com.Clock;
import com.Log;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.ssl.SslHandler;

public final class ProxyHandler extends SimpleChannelUpstreamHandler implements ConnectionHook, Pollable {

    private Clock clock = Clock.getInstance();
    /**
     * Cleared by stop and set by handleStateChange under writeLock; ConnectListener reads it to
     * decide whether the new channel starts unreadable.
     */
    volatile boolean writable = true;
    Object writeLock = new Object();
    volatile boolean closed = false;
    /**
     * Set by ConnectListener on a failed connect, or by OutboundRelayHandler when the server side
     * closes; channelClosed then leaves the outbound channel alone.
     */
    volatile boolean closeRequested = false;
    private volatile boolean exceptionHandled = false;
    volatile boolean connected = false;
    private long lastActivity = -1;
    private boolean sslEnabled = false;
    private String remoteHost = null;
    private int remotePort;
    /**
     * Guards the ready and initiated check in messageReceived, ConnectListener's flush of the
     * pending bytes, and the re-read of connected.
     */
    Object pipelineLock = new Object();
    private String addressKey = "";
    private String localPortText = "";
    private Channel outboundChannel = null;
    Channel inboundChannel = null;
    /**
     * Set by the first message so exactly one connect is started; later messages before ready only
     * accumulate.
     */
    private volatile boolean initiated = false;
    /**
     * Set by ConnectListener under pipelineLock as it takes the pending bytes; from then on
     * messages bypass accumulate.
     */
    volatile boolean ready = false;
    volatile boolean connectDone = false;
    /**
     * stores inbound bytes that arrive before the outbound channel is connected
     */
    private volatile byte[] pendingData = null;
    private Object bufferLock = new Object();

    public ProxyHandler(Channel inboundChannel, String serverHost, int serverPort) {
        this.inboundChannel = inboundChannel;
        this.remoteHost = serverHost;
        this.remotePort = serverPort;

        // SSL counts as enabled if the pipeline holds an SslHandler or, failing that, if its
        // sslLayers is positive; the second test casts the pipeline to HttpPipeline.
        if (inboundChannel.getPipeline().get(SslHandler.class) != null) {
            this.sslEnabled = true;
        } else if (((HttpPipeline) inboundChannel.getPipeline()).sslLayers > 0) {
            this.sslEnabled = true;
        }
        try {
            final ProxyHandler t = this;
            if (t.inboundChannel.isOpen()) {
                // addressKey becomes the local port plus a colon, prefixed with SSL: when SSL is
                // enabled; for example local port 8443 with SSL gives SSL:8443:, and
                // connectOutbound appends host and port to pick a channel factory.
                t.localPortText = "" + ((InetSocketAddress) t.inboundChannel.getLocalAddress()).getPort();
                t.addressKey = t.localPortText + ":";
                if (t.sslEnabled) {
                    t.addressKey = "SSL:" + t.addressKey;
                }
            }
        } catch (Exception err) {
        }
    }

    /**
     * Appends the readable bytes of the buffer to the pending data; with null, returns and clears the pending data.
     */
    byte[] accumulate(ChannelBuffer cb) {
        byte[] data = null;
        synchronized (bufferLock) {
            if (cb == null) {
                data = pendingData;
                pendingData = null;
            } else {
                // Copies from the backing array starting at readerIndex, so messageReceived passes
                // a heap buffer; 3 pending bytes plus a buffer with 5 readable bytes at
                // readerIndex 2 yields an 8-byte array holding the old bytes, then src[2..6].
                byte[] src = cb.array();
                int size = cb.readableBytes();
                if (size > 0) {
                    if (pendingData != null) {
                        byte[] merged = new byte[pendingData.length + size];
                        System.arraycopy(pendingData, 0, merged, 0, pendingData.length);
                        System.arraycopy(src, cb.readerIndex(), merged, pendingData.length, size);
                        pendingData = merged;
                    } else {
                        byte[] merged = new byte[size];
                        System.arraycopy(src, cb.readerIndex(), merged, 0, size);
                        pendingData = merged;
                    }
                }
            }
        }
        return data;
    }

    @Override
    public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e) {
        ChannelBuffer cb = (ChannelBuffer) e.getMessage();
        ChannelBuffer cbp = ChannelOps.heapBuffer(cb);
        cbp.readableBytes();
        cbp.getUnsignedByte(cbp.readerIndex());

        // The volatile ready flag is read first without the lock; when it is unset it is checked
        // again under pipelineLock, and a message that then finds it set falls through to the
        // direct write.
        if (!ready) {
            boolean connect = false;
            synchronized (pipelineLock) {
                if (!ready) {
                    if (initiated) {
                        accumulate(cbp);
                        return;
                    } else {
                        initiated = true;
                        accumulate(cbp);
                        connect = true;
                    }
                }
            }
            // The message that starts the connect returns here; its bytes are already pending and
            // go out when ConnectListener flushes them.
            if (connect) {
                connectOutbound(e);
                return;
            }
        }
        outboundChannel.write(cbp);
    }

    private void connectOutbound(MessageEvent e) {
        ClientSocketChannelFactory cf = NSIOServer.getChannelFactory(addressKey + remoteHost + ":" + remotePort);
        ClientBootstrap b = new ClientBootstrap(cf);
        HttpPipeline rp = (HttpPipeline) e.getChannel().getPipeline();
        // Socket buffer sizes for the new connection are copied from the client's HttpPipeline.
        b.setOption("sendBufferSize", rp.getSendBufferSize());
        b.setOption("child.sendBufferSize", rp.getSendBufferSize());
        b.setOption("receiveBufferSize", rp.getReceiveBufferSize());
        b.setOption("child.receiveBufferSize", rp.getReceiveBufferSize());
        b.setOption("tcpNoDelay", true);
        PipelineFactory spf = new PipelineFactory();
        final ChannelPipeline pipeline = spf.getPipeline();
        b.setPipelineFactory(spf);
        boolean firstSSL = ChannelOps.isSecure(pipeline);
        // The relay handler writes server replies to inboundChannel; firstSSL is whether the fresh
        // pipeline is secure according to ChannelOps.isSecure.
        pipeline.addLast("handler", new OutboundRelayHandler(inboundChannel, this, firstSSL));
        try {
            ChannelFuture f = b.connect(new InetSocketAddress(remoteHost, remotePort));
            outboundChannel = f.getChannel();
            f.addListener(new ConnectListener(this, e, outboundChannel));
        } catch (Throwable err) {
            if (inboundChannel.isConnected()) {
                inboundChannel.close();
            }
            try {
                while (pipeline.getFirst() != null) {
                    pipeline.removeFirst();
                }
            } catch (Exception err1) {
            }
            try {
                while (pipeline.getLast() != null) {
                    pipeline.removeLast();
                }
            } catch (Exception err1) {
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
        channelClosed(ctx, e);
    }

    @Override
    public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Only the call that sets closed proceeds; closeRequested is read under the same monitor
        // that ConnectListener and OutboundRelayHandler use to set it.
        boolean closed = this.closed;
        boolean relaying = closeRequested;
        if (!closed) {
            synchronized (this) {
                closed = this.closed;
                this.closed = true;
                relaying = closeRequested;
            }
        }
        if (!closed) {
            ctx.getChannel().setAttachment(null);
            if (outboundChannel != null && !relaying) {
                boolean connected = false;
                connected = this.connected;
                if (!connected) {
                    synchronized (pipelineLock) {
                        connected = this.connected;
                    }
                }
                // Once the pending bytes have been flushed, the outbound channel is closed after
                // flushing; before that, it is closed at once if it has connected.
                if (connected) {
                    ChannelOps.closeOnFlush(outboundChannel);
                } else if (outboundChannel.isConnected()) {
                    outboundChannel.close();
                }
            }
            ChannelOps.scheduleCleanup(this);
        }
    }

    /**
     * After more than 10000 clock units since the last flushOutput() (the touch), both channel references are
     * cleared and any channel still open is closed.
     */
    @Override
    public final boolean isReady() {
        if (lastActivity > -1) {
            if (clock.now() - lastActivity > 10000) {
                Channel i = this.inboundChannel;
                Channel o = this.outboundChannel;
                this.inboundChannel = null;
                this.outboundChannel = null;
                if (i != null && i.isOpen()) {
                    try {
                        i.close();
                    } catch (Exception e1) {
                    }
                    Log.log("RDGP unexpected open channel inbound");
                }
                if (o != null && o.isOpen()) {
                    try {
                        o.close();
                    } catch (Exception e1) {
                    }
                    Log.log("RDGP unexpected open channel outbound in inbound");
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

    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        // Same first-exception rule as the relay handlers: the failing channel is closed once,
        // unless channelClosed already ran.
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
     * Marks the relay writable and re-enables reading on the outbound channel.
     */
    @Override
    public final void handleStateChange(ChannelHandlerContext ctx, boolean reason) {
        synchronized (writeLock) {
            writable = true;
        }
        Channel c;
        if ((c = outboundChannel) != null && c.isOpen()) {
            ChannelOps.setReadable(c, true);
        }
    }

    /**
     * Clears writable, which also makes ConnectListener start a new connection unreadable, and
     * stops reading from the outbound channel.
     */
    @Override
    public final void stop() {
        synchronized (writeLock) {
            writable = false;
        }
        Channel c;
        if ((c = outboundChannel) != null && c.isOpen()) {
            ChannelOps.setReadable(c, false);
        }
    }
}
