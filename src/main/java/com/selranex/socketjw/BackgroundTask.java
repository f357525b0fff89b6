package com.selranex.socketjw;

/**
 * Run by NSIOServer.runBackgroundTask at the start and when printer.bin changes (mode 0): reads
 * the printer list of printer.bin in the working folder through NSIOServer.parseCustomPrinters
 * into NSIOServer.customPrinters, which the RDP sessions announce.
 */
public final class BackgroundTask implements Runnable {

	private final byte mode;

	public BackgroundTask(byte mode) {
		this.mode = mode;
	}

	@Override
	public void run() {
		if (mode == 0)
			NSIOServer.customPrinters = NSIOServer.parseCustomPrinters(WebSocketUtil.readFile(NSIOServer.getBaseDirectory() + "printer.bin"));
	}
}
