package app.channel;

/** What handles a virtual channel's data on the gateway side (set by the channel classes). */
public interface ChannelHandler {

	void close();
}
