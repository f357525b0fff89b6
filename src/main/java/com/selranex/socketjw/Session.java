package com.selranex.socketjw;

import java.util.HashMap;

import com.Clock;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * A browser client's session on the gateway, over a websocket (WebSocketSession) or over
 * xhr-polling (PollingSession). RequestRouter routes the client's messages to it; SessionLauncher
 * (RequestRouter.startRdpThread) attaches the remote desktop session it drives.
 */
public interface Session
{
    /** The id the session is registered under in RequestRouter's session maps. */
    String getId();

    /** The client hash the session is known by in RequestRouter.sessionsByKey ("" for none). */
    String getKey();

    void setKey(String key);

    /** A text message from the client. */
    void handleMessage(String message);

    /** Queues a script for the client. */
    void send(String script, boolean immediate);

    ChannelHandlerContext getChannelContext();

    /** The channel context of the client's new connection, when a reconnect takes it over. */
    void setContext(ChannelHandlerContext context);

    PollingState getPollingState();

    RemoteSession getSession();

    void setSession(RemoteSession session);

    boolean isClosing();

    boolean isFinished();

    String describe();

    void reset();

    void shutdown();

    void close();

    boolean isRegistered();

    void setRegistered(boolean registered);

    void unregister();

    HashMap<String, PendingWait> getWaiters();

    void touch();

    long getLastRefresh();

    Clock getClock();

    void setActive(boolean active);

    boolean isShared();

    boolean isDisposable();

    void setConnected(boolean connected);

    boolean isRestartRequested();

    void setRestartRequested(boolean restart);

    String updateUser(String user);

    void setSink(ResponseSink sink);

    /**
     * The websocket side of the session, locked, or null when it has none.
     */
    SocketHandle getSocketHandle();

    void setPrintPath(String path);

    String getPrintBasePath();

    void clearQueue();

    void clearData();

    /**
     * The cookie {name, value} the session was approved with; a request for the session's files
     * must carry it while file cookie approval is on. null when the session has none.
     */
    String[] getApprovalCookie();
}
