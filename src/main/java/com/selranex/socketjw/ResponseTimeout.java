package com.selranex.socketjw;

/**
 * A handler that starts its response wait clock on markWaiting.
 */
public interface ResponseTimeout {

	void markWaiting();
}
