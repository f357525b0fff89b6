package com.selranex.socketjw;

/**
 * Common type of the HTTP handlers that wait for header data (HttpProxyHandler,
 * HttpForwardHandler); the key and value type of NSIOServer.waitingHandlers.
 */
public interface HttpHandlerBase {

	/**
	 * Closes the connection when header data has been awaited too long.
	 */
	void checkHeaderTimeout();

	/**
	 * Receives the method of the request just matched (FrameParser.matchRequestStart).
	 */
	default void setRequestMethod(String method) {
	}

	default void setAuthority(String authority) {
	}
}
