package com.selranex.socketjw;

/**
 * The remote desktop session (RDP or VNC) a client session drives.
 */
public interface RemoteSession
{
    String getUniqueId();

    String getUserName();

    void stop();
}
