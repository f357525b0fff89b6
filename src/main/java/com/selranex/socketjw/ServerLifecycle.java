package com.selranex.socketjw;

/**
 * A listener kept in NSIOServer.instances: closeChannel() stops accepting, stop() releases it.
 */
public interface ServerLifecycle {
	void closeChannel();

	void stop();
}
