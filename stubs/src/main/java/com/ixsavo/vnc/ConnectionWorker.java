package com.ixsavo.vnc;

import com.selranex.socketjw.PollingState;

/**
 * STAND-IN for the VNC client's connection worker: run on PathProvider.run's thread, it checks the
 * connection's state until the connect is decided (ready or failed) or the viewer closes.
 */
public final class ConnectionWorker {

	public PathProvider owner;

	/** The state is the viewer's own (PathProvider is its PollingState). */
	public ConnectionWorker(PathProvider owner, PollingState state) {
		this.owner = owner;
	}

	public void run() {
		while (!owner.closing && !owner.closed) {
			owner.checkConnectionState();
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}
}
