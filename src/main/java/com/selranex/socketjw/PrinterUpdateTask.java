package com.selranex.socketjw;

/**
 * Started by NSIOServer.main on its own thread unless disable_virtual_printer_ppd_update=true (the
 * virtual printer's PPD update). The code does not show that printer or its PPD, so it does nothing.
 */
public final class PrinterUpdateTask implements Runnable {

	@Override
	public void run() {
	}
}
