package com.selranex.socketjw;

import com.Log;

/**
 * Polling heartbeat: every 20 seconds each xhr-polling session is asked to flush (a waiting poll
 * then gets a placeholder answer), and once an hour the serverhash rotates. hashes[0] is the
 * current serverhash cookie value, hashes[1] the previous one; both are read and written under
 * the lock of the hashes array. Runs until stop().
 */
public final class HeartbeatTaskPol extends Heartbeat
{
    static final int ROTATE_TICKS = 180;
    public static final String[] hashes = new String[] { WebSocketUtil.generateRandomToken(), "" };
    private int ticks = 0;

    static
    {
        hashes[1] = hashes[0];
    }

    @Override
    void tick()
    {
        if (++ticks >= ROTATE_TICKS) {
            ticks = 0;
            rotate();
        }
        if (RequestRouter.pollingSessions == null) {
            return;
        }
        for (PollingSession ps : RequestRouter.pollingSessions.values()) {
            try {
                ps.requestFlush();
            } catch (Exception ex) {
                Log.log("Polling heartbeat error: " + ex.getMessage());
            }
        }
    }

    /**
     * The current hash becomes the previous one and a new current hash is drawn.
     */
    static void rotate()
    {
        String next = WebSocketUtil.generateRandomToken();
        synchronized (hashes) {
            hashes[1] = hashes[0];
            hashes[0] = next;
        }
    }
}
