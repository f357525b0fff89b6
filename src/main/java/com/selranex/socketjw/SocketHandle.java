package com.selranex.socketjw;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A session's websocket side, handed out locked: get() gives it, tryLock() takes its queue lock
 * once more for a move, and unlock() releases every hold taken through this handle.
 */
public final class SocketHandle {

	private final Object target;
	private final ReentrantLock lock;

	public SocketHandle(Object target, ReentrantLock lock) {
		this.target = target;
		this.lock = lock;
		lock.lock();
	}

	public Object get() {
		return target;
	}

	public boolean tryLock() {
		return lock.tryLock();
	}

	public void unlock() {
		while (lock.isHeldByCurrentThread())
			lock.unlock();
	}
}
