package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;

/**
 * A session over one websocket (or flashsocket) channel: scripts go out as text frames, and
 * RequestRouter reassembles fragmented client text frames in pendingFrame up to maxFrameSize
 * bytes (0 = no limit), discarding the rest of an oversized message.
 */
public final class WebSocketSession extends SessionBase
{
    public volatile boolean discardFragments = false;
    public volatile WebSocketFrame pendingFrame = null;
    public int maxFrameSize = 0;
    public WebSocketServerHandshaker handshake = null;
    private final boolean binary = false;
    private volatile ChannelHandlerContext context;

    public WebSocketSession(ChannelHandlerContext context, String id, HttpRequest request)
    {
        super(id, request);
        this.context = context;
        context.setAttachment(this);
        scheduler = new MessageQueue(this);
    }

    /**
     * Scripts are written as text frames; binary frames are not used by this transport.
     */
    public final boolean isBinary()
    {
        return binary;
    }

    @Override
    public final ChannelHandlerContext getChannelContext()
    {
        return context;
    }

    @Override
    public final void setContext(ChannelHandlerContext context)
    {
        this.context = context;
        context.setAttachment(this);
    }

    @Override
    public final void send(String script, boolean immediate)
    {
        ChannelHandlerContext ctx = context;
        if (ctx != null && ctx.getChannel().isOpen() && script.length() > 0) {
            ctx.getChannel().write(new TextWebSocketFrame(script));
        }
    }

    /**
     * Reads on the channel start again after the session was taken over by a new launcher.
     */
    public final void resume()
    {
        ChannelHandlerContext ctx = context;
        if (ctx != null) {
            WebSocketUtil.setChannelReadableSynced(ctx.getChannel(), true);
        }
    }

    @Override
    public final void reset()
    {
        discardFragments = false;
        pendingFrame = null;
    }

    @Override
    public final void clearQueue()
    {
        reset();
    }

    /**
     * Stops the message worker and closes the websocket channel once the queued writes are out.
     */
    @Override
    public final void shutdown()
    {
        ChannelHandlerContext ctx = context;
        reset();
        MessageQueue q = scheduler;
        if (q != null) {
            scheduler = null;
            q.close();
        }
        if (ctx != null) {
            Channel ch = ctx.getChannel();
            context = null;
            RequestRouter.closeChannel(ch);
        }
    }
}
