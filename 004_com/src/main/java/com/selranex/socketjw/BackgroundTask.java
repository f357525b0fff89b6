package com.selranex.socketjw;

/**
 * Run by NSIOServer.runBackgroundTask when printer.bin changes (mode 0). The code shows neither
 * what printer.bin holds nor this task's work (NSIOServer.parseCustomPrinters, which reads a
 * "type:name; …" printer list, has no caller and nothing to keep its result), so it does nothing.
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
