package com.selranex.socketjw;

/**
 * Starts the internal static file server (org.jboss.netty.a.a.a.FileServer) with the arguments
 * {root dir, "[ip:]port"} and then wakes the threads waiting on this object.
 */
public final class ServerStarter implements Runnable {

	private final String[] args;

	public ServerStarter(String[] args) {
		this.args = args;
	}

	@Override
	public final void run() {
		new org.jboss.netty.a.a.a.FileServer().start(this.args);
		synchronized (this) {
			this.notifyAll();
		}
	}
}
