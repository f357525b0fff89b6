package com.selranex.socketjw;

import java.util.HashMap;

import com.Clock;
import com.Log;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * State both session transports share: the identity checks a later request must pass (origin
 * token, user agent, client IP), the ids, the attached remote session and the flags
 * RequestRouter.closeSession and SessionLauncher use.
 */
public abstract class SessionBase implements Session
{
    public final Object lock = new Object();
    public volatile boolean closing = false;
    public String remoteOrigin = "";
    public String userAgent = "";
    public String clientIp = "";
    public String connectionType = "";
    public Object properties = null;
    public HttpRequest request = null;
    public volatile boolean removed = false;
    public volatile boolean active = true;
    /** The browser tab the session belongs to ("" while unknown); upload and list requests name it. */
    public String tabId = "";
    /** The serverhash cookie {name, value} the session was opened with, or null. */
    public String[] approvalCookie = null;
    /** The Referer header the session was opened with, null for none; later requests must repeat it. */
    public String referer = null;

    protected final String id;
    protected volatile String key = "";
    protected final Clock clock = Clock.getInstance();
    protected volatile long lastTouch = clock.now();
    protected volatile long lastRefresh = 0L;
    protected volatile boolean finished = false;
    private volatile boolean registered = false;
    private volatile boolean connected = true;
    /** SessionLauncher connects the remote session while this is set and clears it first, so a new session starts set. */
    private volatile boolean restartRequested = true;
    private volatile boolean shared = false;
    private volatile boolean disposable = true;
    private volatile RemoteSession session = null;
    private volatile ResponseSink sink = null;
    private volatile String userName = "";
    private volatile String printPath = "";
    private final HashMap<String, PendingWait> waiters = new HashMap<String, PendingWait>();
    /** The session's message worker: it splits the client's messages into frames and dispatches them. */
    protected volatile MessageQueue scheduler = null;
    /** Set by the first message, the one that starts the remote session. */
    private volatile boolean launched = false;

    protected SessionBase(String id, HttpRequest request)
    {
        this.id = id;
        this.request = request;
    }

    @Override
    public final String getId()
    {
        return id;
    }

    @Override
    public final String getKey()
    {
        return key;
    }

    @Override
    public final void setKey(String key)
    {
        this.key = key;
    }

    /**
     * A client message goes to the session's message worker, which dispatches its frames in
     * order on its own thread.
     */
    @Override
    public void handleMessage(String message)
    {
        touch();
        MessageQueue q = scheduler;
        if (q != null) {
            q.enqueue(message);
        }
    }

    /**
     * True for the first caller only: that message starts the remote session.
     */
    final boolean markLaunched()
    {
        synchronized (lock) {
            if (launched) {
                return false;
            }
            launched = true;
            return true;
        }
    }

    /**
     * A later request of the session must carry the Referer it was opened with, unless
     * approve_client_by_referer=false.
     */
    public final boolean checkReferer(HttpRequest request)
    {
        if (!NSIOServer.refererClientApproval) {
            return true;
        }
        String given = request.headers().get("Referer");
        return (given == null) ? referer == null : given.equals(referer);
    }

    @Override
    public final RemoteSession getSession()
    {
        return session;
    }

    @Override
    public final void setSession(RemoteSession session)
    {
        this.session = session;
    }

    /**
     * The remote session's polling state, when the remote session is one (VNC).
     */
    @Override
    public final PollingState getPollingState()
    {
        RemoteSession rs = session;
        // A VNC session's viewer is its PathProvider.
        if (rs instanceof com.vnc.client.VncSession)
            return ((com.vnc.client.VncSession) rs).getProvider();
        return (rs instanceof PollingState) ? (PollingState) rs : null;
    }

    @Override
    public final boolean isClosing()
    {
        return closing;
    }

    @Override
    public final boolean isFinished()
    {
        return finished;
    }

    @Override
    public String describe()
    {
        return getClass().getSimpleName() + " " + id + " [" + clientIp + " " + userAgent + "]";
    }

    /**
     * Ends the session for good: the remote session is stopped and the channels are closed.
     */
    @Override
    public void close()
    {
        finished = true;
        RemoteSession rs = session;
        if (rs != null) {
            try {
                rs.stop();
            } catch (Exception ex) {
                Log.log("Remote session stop failed: " + ex.getMessage());
            }
        }
        RequestRouter.closeSession(this);
    }

    @Override
    public final boolean isRegistered()
    {
        return registered;
    }

    @Override
    public final void setRegistered(boolean registered)
    {
        this.registered = registered;
    }

    @Override
    public final void unregister()
    {
        RequestRouter.sessionRegistry.remove(this);
    }

    @Override
    public final HashMap<String, PendingWait> getWaiters()
    {
        return waiters;
    }

    @Override
    public final void touch()
    {
        lastTouch = clock.now();
    }

    @Override
    public final long getLastRefresh()
    {
        return lastRefresh;
    }

    @Override
    public final Clock getClock()
    {
        return clock;
    }

    @Override
    public final void setActive(boolean active)
    {
        this.active = active;
    }

    @Override
    public final boolean isShared()
    {
        return shared;
    }

    @Override
    public final boolean isDisposable()
    {
        return disposable;
    }

    @Override
    public final void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    @Override
    public final boolean isRestartRequested()
    {
        return restartRequested;
    }

    @Override
    public final void setRestartRequested(boolean restart)
    {
        this.restartRequested = restart;
    }

    /**
     * Stores the user name; null only reads it.
     */
    @Override
    public final String updateUser(String user)
    {
        if (user != null) {
            userName = user;
        }
        return userName;
    }

    @Override
    public final void setSink(ResponseSink sink)
    {
        this.sink = sink;
    }

    @Override
    public final void setPrintPath(String path)
    {
        this.printPath = path;
    }

    /**
     * Print and download folders of a session live under the server's temp folder.
     */
    @Override
    public final String getPrintBasePath()
    {
        return NSIOServer.tempDir;
    }

    /**
     * Drops the remote session reference and the user data once the session is over.
     */
    @Override
    public void clearData()
    {
        session = null;
        userName = "";
        printPath = "";
        synchronized (waiters) {
            waiters.clear();
        }
    }

    public SocketHandle getSocketHandle()
    {
        return null;
    }

    @Override
    public final String[] getApprovalCookie()
    {
        return approvalCookie;
    }
}
