package com.selranex.socketjw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of live sessions: a concurrent set. A session is marked registered while it is in
 * the set.
 */
public final class DefaultSessionRegistry implements SessionRegistry
{
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    @Override
    public final void add(Session session)
    {
        if (session != null && sessions.add(session)) {
            session.setRegistered(true);
        }
    }

    @Override
    public final void remove(Session session)
    {
        if (session != null && sessions.remove(session)) {
            session.setRegistered(false);
        }
    }
}
