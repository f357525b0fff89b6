package com.selranex.socketjw;

import java.util.Map;

/**
 * Sweep of RequestRouter's registries every 20 seconds: entries of activeChannels whose channel is
 * no longer open, and xhr clients that are no longer valid, are removed. Runs until stop().
 */
public final class HeartbeatTaskChannelOpen extends Heartbeat
{
    @Override
    void tick()
    {
        if (RequestRouter.activeChannels != null) {
            for (Map.Entry<String, ActiveChannel> en : RequestRouter.activeChannels.entrySet()) {
                ActiveChannel ac = en.getValue();
                if (ac.channel == null || !ac.channel.isOpen()) {
                    RequestRouter.activeChannels.remove(en.getKey(), ac);
                }
            }
        }
        if (RequestRouter.xhrClients != null) {
            for (Map.Entry<String, XhrClient> en : RequestRouter.xhrClients.entrySet()) {
                XhrClient xc = en.getValue();
                if (!xc.isValid()) {
                    RequestRouter.xhrClients.remove(en.getKey(), xc);
                    RequestRouter.xhrClientsById.remove(xc.getId(), xc);
                }
            }
        }
    }
}
