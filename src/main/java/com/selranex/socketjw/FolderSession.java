package com.selranex.socketjw;

/**
 * What the RDP and VNC sessions share for uploads and listings: the session's unique id (the
 * computer name) and its shared folder, and the folder keys requests name them by.
 */
public abstract class FolderSession implements RemoteSession
{
    protected String uniqueId = "";
    protected String sharedFolder = "";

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

    @Override
    public String getUniqueId()
    {
        return uniqueId;
    }
}
