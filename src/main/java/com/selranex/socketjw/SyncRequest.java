package com.selranex.socketjw;

/**
 * Queue marker that makes the messaging thread transfer pending messages through the socket's queue
 */
public final class SyncRequest {

	/**
	 * It carries no data; the worker checks only its type.
	 */
	public SyncRequest() {	}

}
