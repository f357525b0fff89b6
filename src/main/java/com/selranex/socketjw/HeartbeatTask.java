package com.selranex.socketjw;

import com.Log;

/**
 * Websocket heartbeat: every 20 seconds each websocket session with an open channel gets the
 * "W.dummy();" script, as a waiting poll does, so idle connections stay up through proxies; a
 * text frame, since the router closes on the Pong a Ping would bring back. Runs until stop().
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
                ws.send("W.dummy();", true);
            } catch (Exception ex) {
                Log.log("Heartbeat error: " + ex.getMessage());
            }
        }
    }
}
