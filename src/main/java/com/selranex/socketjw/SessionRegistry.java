package com.selranex.socketjw;

/**
 * Where live sessions are registered (RequestRouter.sessionRegistry); a closed or disposed
 * session is removed from it.
 */
public interface SessionRegistry
{
    void add(Session session);

    void remove(Session session);
}
