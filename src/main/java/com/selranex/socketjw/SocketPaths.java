package com.selranex.socketjw;

/**
 * Anchor for the resources in this package and the lock for the shared web credential state.
 */
final class SocketPaths {

	static final Object oLockerGlobalSessions = new Object();
}
