package com.selranex.socketjw;

import java.io.File;

import org.jboss.netty.channel.Channel;

/**
 * A channel registered by name in RequestRouter.activeChannels; also holds the static folder
 * helper NSIOServer uses to clear job and temp folders.
 */
public final class ActiveChannel
{
    public final Channel channel;

    public ActiveChannel(Channel channel)
    {
        this.channel = channel;
    }

    /**
     * Deletes everything inside dir; with removeSelf the folder itself goes too.
     */
    public static void cleanDirectory(File dir, boolean removeSelf)
    {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    cleanDirectory(f, true);
                } else {
                    f.delete();
                }
            }
        }
        if (removeSelf) {
            dir.delete();
        }
    }
}
