package com.selranex.socketjw;

/**
 * Started by NSIOServer.main on its own thread. Its printing work lands with the printing issue;
 * until then it does nothing.
 */
public final class PrinterUpdateTask implements Runnable {

	@Override
	public void run() {
	}
}
