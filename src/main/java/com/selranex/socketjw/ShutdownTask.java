package com.selranex.socketjw;

/**
 * The JVM shutdown hook: stops accepting on every listener in NSIOServer.instances, then stops
 * each, which ends the heartbeats with the web listeners.
 */
public final class ShutdownTask implements Runnable {

	public Thread hookThread;

	@Override
	public void run() {
		ServerLifecycle[] all;
		synchronized (NSIOServer.instances) {
			all = NSIOServer.instances.toArray(new ServerLifecycle[0]);
		}
		for (ServerLifecycle s : all)
			s.closeChannel();
		for (ServerLifecycle s : all) {
			try {
				s.stop();
			} catch (Exception e) {
			}
		}
	}
}
