package com.selranex.socketjw;

/**
 * A raw relay registered in NSIOServer.allRdpRawClients with a handshake deadline.
 */
public interface FlushableSession {

	/** Unregisters the session once it or its channel is closed. */
	void removeIfStale();

	/** True once the deadline has passed. */
	boolean isExpired();

	String getClientAddress();
}
