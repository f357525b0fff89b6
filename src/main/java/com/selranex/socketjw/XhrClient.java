package com.selranex.socketjw;

import com.Clock;

/**
 * A browser tab approved for xhr-polling, known by the value of its client_xhr-polling cookie
 * (RequestRouter.xhrClients) and by its id (RequestRouter.xhrClientsById). It remembers the origin,
 * client IP, user agent and tab id it was approved for; it stays valid while it is touched within
 * LIFETIME milliseconds, and is confirmed once the client has answered with its cookie.
 */
public final class XhrClient
{
    static final long LIFETIME = 600000L;

    private final String id;
    private final String origin;
    private final String clientIp;
    private final String userAgent;
    private final String tabId;
    private volatile boolean confirmed = false;
    private volatile long lastTouch;
    private volatile String authCode = "";

    public XhrClient(String id, String origin, String clientIp, String userAgent, String tabId)
    {
        this.id = id;
        this.origin = origin;
        this.clientIp = clientIp;
        this.userAgent = userAgent;
        this.tabId = tabId;
        this.lastTouch = Clock.getInstance().now();
    }

    public final String getId()
    {
        return id;
    }

    public final boolean isValid()
    {
        return Clock.getInstance().now() - lastTouch < LIFETIME;
    }

    public final boolean isConfirmed()
    {
        return confirmed;
    }

    public final void confirm()
    {
        confirmed = true;
    }

    public final String getOrigin()
    {
        return origin;
    }

    public final String getClientIp()
    {
        return clientIp;
    }

    public final String getUserAgent()
    {
        return userAgent;
    }

    public final String getTabId()
    {
        return tabId;
    }

    public final void touch()
    {
        lastTouch = Clock.getInstance().now();
    }

    /**
     * A fresh random code for the session the client opens next; the client keeps it, so the
     * session can later be matched to the approved client.
     */
    public static String createAuthCode(XhrClient client)
    {
        String code = WebSocketUtil.generateRandomToken();
        client.authCode = code;
        return code;
    }
}
