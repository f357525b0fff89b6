package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;

import com.Log;

/**
 * Websocket heartbeat: every 20 seconds each websocket session with an open channel gets a Ping
 * frame, so idle connections stay up through proxies. Runs until stop().
 */
public final class HeartbeatTask extends Heartbeat
{
    @Override
    void tick()
    {
        if (RequestRouter.webSocketSessions == null) {
            return;
        }
        for (WebSocketSession ws : RequestRouter.webSocketSessions.values()) {
            try {
                ChannelHandlerContext ctx = ws.getChannelContext();
                Channel ch = (ctx != null) ? ctx.getChannel() : null;
                if (ch != null && ch.isOpen()) {
                    ch.write(new PingWebSocketFrame());
                }
            } catch (Exception ex) {
                Log.log("Heartbeat error: " + ex.getMessage());
            }
        }
    }
}
