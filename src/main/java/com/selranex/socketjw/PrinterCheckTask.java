package com.selranex.socketjw;

/**
 * Started by NSIOServer.main on its own thread. The code shows nothing of what it checks, so it
 * does nothing.
 */
public final class PrinterCheckTask implements Runnable {

	@Override
	public void run() {
	}
}
