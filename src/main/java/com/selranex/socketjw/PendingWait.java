package com.selranex.socketjw;

/**
 * One thread waiting on a session for an answer (for example the alive check "W.isAlive(id)").
 * The waiter sets waiting, waits on this object, and whoever answers or closes the session
 * clears waiting and calls notifyAll on it.
 */
public class PendingWait
{
    private volatile boolean waiting = false;

    public final boolean isWaiting()
    {
        return waiting;
    }

    public final void setWaiting(boolean waiting)
    {
        this.waiting = waiting;
    }
}
