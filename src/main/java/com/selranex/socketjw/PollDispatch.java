package com.selranex.socketjw;

import java.lang.reflect.Method;

/**
 * A native RDP client's dispatch entry in NSIOServer.pollDispatches: the key (status, client
 * host and local port) and the target it was registered for ({host, int[]{port..}}), with the
 * time of the last registration.
 */
public final class PollDispatch
{
    private final String key;
    private volatile Object[] target;
    private volatile long updated;

    public PollDispatch(String key, Object[] target)
    {
        this.key = key;
        this.target = target;
        this.updated = com.Clock.getInstance().now();
    }

    /**
     * A new registration for the same key replaces the target and renews the time.
     */
    public final void update(Object[] target)
    {
        this.target = target;
        this.updated = com.Clock.getInstance().now();
    }

    /**
     * The public no-argument method name of the class c, or null if c has none.
     */
    public static Method findMethod(Class<?> c, String name)
    {
        try {
            return c.getMethod(name);
        } catch (Exception ex) {
            return null;
        }
    }
}
