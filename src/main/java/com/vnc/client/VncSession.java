package com.vnc.client;

import com.ixsavo.vnc.PathProvider;
import com.ixsavo.vnc.client.RemoteView;
import com.selranex.socketjw.FolderSession;
import com.selranex.socketjw.Session;

/**
 * The VNC session a client session drives (SessionLauncher sets it up): each connect runs a
 * PathProvider viewer whose scripts reach the browser through the session's viewer, which a
 * restored client session keeps.
 */
public final class VncSession extends FolderSession
{
    public final Object lock = new Object();
    public String initScript = "";
    public String userScript = "";
    public String userName = "";
    public String hostNames = "";
    public final RemoteView viewer;
    private final Session client;
    private volatile PathProvider provider;

    /** The password is the one the browser sent (-p); the viewer answers the VNC password prompt with it. */
    public VncSession(Session client, String password)
    {
        this.client = client;
        this.viewer = new RemoteView(client, password);
    }

    /**
     * The download folder, the download root and the session's unique id (the computer name).
     */
    public void setFolders(String folder, String downloadRoot, String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    /**
     * Connects with the start message's arguments (the target last) and returns when the VNC
     * session ends. The host names the client reached the gateway by are allowed targets.
     */
    public void connect(String[] args)
    {
        PathProvider p = new PathProvider(client, "");
        p.frameBuffer = viewer;
        p.tunnelPrefix = hostNames;
        provider = p;
        p.connectWithArgs(args);
    }

    /** The running viewer, or null before connect and after stop. */
    public PathProvider getProvider()
    {
        return provider;
    }

    @Override
    public String getUserName()
    {
        return userName;
    }

    /**
     * Ends the running viewer once: its shutdown closes the client session, which stops this
     * session again and then finds no viewer.
     */
    @Override
    public void stop()
    {
        PathProvider p = provider;
        provider = null;
        if (p != null) {
            p.disconnect();
        }
    }
}
