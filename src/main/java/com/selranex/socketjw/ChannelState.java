package com.selranex.socketjw;

/**
 * Marker set as context attachment on a handler that has been switched out of its pipeline;
 * messages that still reach such a handler are dropped.
 */
public final class ChannelState {
}
