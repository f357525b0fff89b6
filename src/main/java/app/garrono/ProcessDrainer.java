package app.garrono;

import java.io.InputStream;

/**
 * Reads a converter process's output and error streams until it ends, so that it never blocks
 * on a full pipe; the thread running it ends with the process.
 */
final class ProcessDrainer implements Runnable {
	private final Process process;

	ProcessDrainer(Process process) {
		this.process = process;
	}

	@Override
	public void run() {
		Thread errors = new Thread(() -> drain(process.getErrorStream()), "Printer pdf child errors");
		errors.start();
		drain(process.getInputStream());
		try {
			process.waitFor();
			errors.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void drain(InputStream in) {
		byte[] buffer = new byte[4096];
		try {
			while (in.read(buffer) >= 0) {
			}
		} catch (Exception e) {
		}
	}
}
