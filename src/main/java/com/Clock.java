package com;

/**
 * Milliseconds for time-outs and deadlines. After preferThreadTimer() a daemon thread refreshes
 * the time every 10 ms, and now() reads that value instead of asking the system each call.
 */
public final class Clock {

	private static final Clock instance = new Clock();
	private static volatile long tick = -1L;

	public static Clock getInstance() {
		return instance;
	}

	public static Clock instance() {
		return instance;
	}

	public static Clock create() {
		return instance;
	}

	public static synchronized void preferThreadTimer() {
		if (tick >= 0L)
			return;
		tick = System.currentTimeMillis();
		Thread t = new Thread(() -> {
			while (true) {
				tick = System.currentTimeMillis();
				try {
					Thread.sleep(10L);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "Clock timer thread");
		t.setDaemon(true);
		t.start();
	}

	public long now() {
		long t = tick;
		return t >= 0L ? t : System.currentTimeMillis();
	}

	public long currentMillis() {
		return now();
	}
}
