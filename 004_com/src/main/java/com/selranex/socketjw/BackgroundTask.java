package com.selranex.socketjw;

/**
 * Run by NSIOServer.runBackgroundTask when printer.bin changes (mode 0). Its printing work lands
 * with the printing issue; until then it does nothing.
 */
public final class BackgroundTask implements Runnable {

	private final byte mode;

	public BackgroundTask(byte mode) {
		this.mode = mode;
	}

	@Override
	public void run() {
	}
}
