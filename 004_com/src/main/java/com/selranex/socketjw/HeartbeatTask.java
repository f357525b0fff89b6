package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;

import com.Log;

/**
 * Websocket heartbeat: every 20 seconds each websocket session with an open channel gets a Ping
 * frame, so idle connections stay up through proxies. Runs until stop().
 */
public final class HeartbeatTask implements Runnable
{
    static final long INTERVAL = 20000L;
    private volatile boolean stopped = false;
    private final Object waitLock = new Object();

    @Override
    public void run()
    {
        while (!stopped) {
            synchronized (waitLock) {
                try {
                    waitLock.wait(INTERVAL);
                } catch (InterruptedException ex) {
                    return;
                }
            }
            if (stopped || RequestRouter.webSocketSessions == null) {
                continue;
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

    public void stop()
    {
        stopped = true;
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }
}
