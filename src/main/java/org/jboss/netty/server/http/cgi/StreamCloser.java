package org.jboss.netty.server.http.cgi;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes a CGI process's streams on its own thread, output first so the script sees the end of
 * its input. started is set when it begins and blocked stays true until every close returned;
 * a caller that set callerWaiting and waits on this object is woken when it is done.
 */
final class StreamCloser implements Runnable {

	private InputStream input;
	private InputStream errorInput;
	private OutputStream output;

	volatile boolean callerWaiting = false;
	volatile boolean started = false;
	volatile boolean blocked = false;

	StreamCloser(InputStream input, InputStream errorInput, OutputStream output) {
		this.input = input;
		this.errorInput = errorInput;
		this.output = output;
	}

	@Override
	public final void run() {
		synchronized (this) {
			this.started = true;
			this.blocked = true;
		}
		try {
			if (this.output != null) {
				this.output.close();
			}
		} catch (Exception ign) {
		}
		try {
			if (this.input != null) {
				this.input.close();
			}
		} catch (Exception ign) {
		}
		try {
			if (this.errorInput != null) {
				this.errorInput.close();
			}
		} catch (Exception ign) {
		}
		synchronized (this) {
			this.blocked = false;
			if (this.callerWaiting) {
				this.notifyAll();
			}
		}
	}
}
