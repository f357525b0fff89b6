package com.selranex.socketjw;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registries SessionLauncher shares between launches: the print jobs by print folder, the print
 * folder each session uses, and the locks for print and settings-file work.
 */
final class ServerState
{
    static final ConcurrentHashMap<String, Object> printJobs = new ConcurrentHashMap<String, Object>();
    static final ConcurrentHashMap<Session, String> printJobKeys = new ConcurrentHashMap<Session, String>();
    static final Object printLock = new Object();
    static final Object fileLock = new Object();

    private ServerState()
    {
    }
}
