package com.ixsavo.vnc.client;

import com.selranex.socketjw.Session;

/**
 * STAND-IN for the browser-side renderer of a VNC desktop: it draws nothing, carries the session's
 * scripts to its browser client and answers the viewer's password prompt with the password the
 * browser sent.
 */
public final class RemoteView {

	private final Session client;
	private final String password;

	public RemoteView(Session client, String password) {
		this.client = client;
		this.password = password;
	}

	public void runScript(String script) {
		client.send(script, false);
	}

	public String askPassword() {
		return password;
	}

	/** Nothing is drawn, so there is nothing to free. */
	public void dispose() {
	}

	/** Nothing is drawn, so no update waits for the client to be woken. */
	public void sendKey() {
	}

	/** Nothing is drawn, so there are no updates to hold back or let go again. */
	public void pause(boolean pause) {
	}
}
