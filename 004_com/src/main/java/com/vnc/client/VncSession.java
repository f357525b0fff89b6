package com.vnc.client;

import com.ixsavo.vnc.PathProvider;
import com.ixsavo.vnc.client.RemoteView;
import com.selranex.socketjw.RemoteSession;
import com.selranex.socketjw.Session;

/**
 * The VNC session a client session drives (SessionLauncher sets it up): each connect runs a
 * PathProvider viewer whose scripts reach the browser through the session's viewer, which a
 * restored client session keeps.
 */
public final class VncSession implements RemoteSession
{
    public final Object lock = new Object();
    public String initScript = "";
    public String userScript = "";
    public String userName = "";
    public String hostNames = "";
    public final RemoteView viewer;
    private final Session client;
    private volatile PathProvider provider;
    private String uniqueId = "";
    private String sharedFolder = "";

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

    public void setSharedFolder(String sharedFolder)
    {
        this.sharedFolder = sharedFolder;
    }

    /**
     * The key upload and list requests name the session's own folder by (the first segment of
     * their path): the unique id, whose folder is the download root plus user + "_" + unique id.
     */
    public String getMainFolder()
    {
        return uniqueId;
    }

    /**
     * The same key for requests into the shared folder; "" while no shared folder is set.
     */
    public String getSharedFolder()
    {
        return (sharedFolder.length() > 0) ? uniqueId : "";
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
    public String getUniqueId()
    {
        return uniqueId;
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
