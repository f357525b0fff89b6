package rdp.client.session;

import com.selranex.socketjw.RemoteSession;
import com.selranex.socketjw.Session;

/**
 * The RDP session a client session drives (SessionLauncher sets it up). Only the members the
 * launcher uses are declared; the RDP work itself is not built yet.
 */
public final class RdpSession implements RemoteSession
{
    public final Object lock = new Object();
    public String initScript = "";
    public String userScript = "";
    public String userName = "";
    public boolean noUserFolder = false;
    public String vmId = "";
    public String hostNames = "";
    public final Engine engine = new Engine();
    private final Session client;
    private String uniqueId = "";
    private String sharedFolder = "";

    public RdpSession(Session client)
    {
        this.client = client;
    }

    /**
     * The drive-redirection folder, the folder key, the download root and the session's unique
     * id (the computer name).
     */
    public void setFolders(String folder, String folderKey, String downloadRoot, String uniqueId)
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
        throw new UnsupportedOperationException("RDP session not built yet");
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

    /** The RDP engine: print settings and the display. */
    public static final class Engine
    {
        public String[] printData = null;
        public final Display display = new Display();
    }

    /** The RDP display. */
    public static final class Display
    {
        public void reload(String script, String[] args)
        {
            throw new UnsupportedOperationException("RDP display not built yet");
        }
    }
}
