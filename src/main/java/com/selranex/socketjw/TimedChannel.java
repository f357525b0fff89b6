package com.selranex.socketjw;

/**
 * A handler whose channels are closed once they have waited too long.
 */
public interface TimedChannel {

	/**
	 * Closes the channels when the wait has run out; true when it did.
	 */
	boolean checkTimeout();
}
