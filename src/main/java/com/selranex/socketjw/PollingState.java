package com.selranex.socketjw;

/**
 * The remote-desktop side a session feeds (com.ixsavo.vnc.PathProvider is one): RequestRouter asks
 * whether it is still running before honouring a websocket Close frame, and wakes it with
 * sendKeyEvent(1) when the client channel turns writable again.
 */
public interface PollingState
{
    void onConnectionClosed();

    boolean isRunning();

    void sendKeyEvent(int key);

    void setPaused(boolean pause);

    void sendText(String text);

    boolean isIdleEnabled();

    String[] getProxyArgs();

    String getServerTitle();

    String getSelectedTextValue();
}
