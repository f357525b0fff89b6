package com.selranex.socketjw;

/**
 * The loop the three heartbeat tasks share: tick() every 20 seconds until stop().
 */
abstract class Heartbeat implements Runnable
{
    static final long INTERVAL = 20000L;
    private volatile boolean stopped = false;
    private final Object waitLock = new Object();

    abstract void tick();

    @Override
    public final void run()
    {
        while (!stopped) {
            synchronized (waitLock) {
                try {
                    waitLock.wait(INTERVAL);
                } catch (InterruptedException ex) {
                    return;
                }
            }
            if (!stopped) {
                tick();
            }
        }
    }

    public final void stop()
    {
        stopped = true;
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }
}
