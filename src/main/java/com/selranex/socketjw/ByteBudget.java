package com.selranex.socketjw;

/**
 * Bytes of completed writes that a QueuedThrottleHandler has not yet taken off its pipeline's
 * pending count; PendingWriteListener adds to it, drainBudget takes them out.
 */
final class ByteBudget {

	private long bytes = 0;

	final synchronized void add(int count) {
		bytes += count;
	}

	/**
	 * Takes out all bytes held above left and returns how many that were.
	 */
	final synchronized long drainBudget(int left) {
		long taken = bytes - left;
		if (taken <= 0) return 0;
		bytes = left;
		return taken;
	}
}
