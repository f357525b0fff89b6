package com.vnc.client;

import com.selranex.socketjw.RemoteSession;
import com.selranex.socketjw.Session;

/**
 * The VNC session a client session drives (SessionLauncher sets it up). Only the members the
 * launcher uses are declared; the VNC work itself is not built yet.
 */
public final class VncSession implements RemoteSession
{
    public final Object lock = new Object();
    public String initScript = "";
    public String userScript = "";
    public String userName = "";
    public String hostNames = "";
    public final Viewer viewer = new Viewer();
    private final Session client;
    private final String port;
    private String uniqueId = "";
    private String sharedFolder = "";

    public VncSession(Session client, String port)
    {
        this.client = client;
        this.port = port;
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

    public void connect(String[] args)
    {
        throw new UnsupportedOperationException("VNC session not built yet");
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

    @Override
    public void stop()
    {
        // connect is not built yet, so no session runs that could be stopped
    }

    /** The VNC viewer the session's scripts run in. */
    public static final class Viewer
    {
        public void runScript(String script)
        {
            throw new UnsupportedOperationException("VNC viewer not built yet");
        }
    }
}
