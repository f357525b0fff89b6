package com.ixsavo.vnc.client;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.ixsavo.vnc.PathProvider;

/**
 * STAND-IN for the outcome of a VNC connect: ready with the desktop's size and name from the
 * server's init message, or failed with its error. attach hands it to the viewer (PathProvider).
 */
public final class ConnectionStatus {

	public volatile boolean ready;
	public volatile boolean failed;
	private int width;
	private int height;
	private byte[] name;
	private String target;
	private Exception error;

	ConnectionStatus(int width, int height, byte[] name) {
		this.width = width;
		this.height = height;
		this.name = name;
		ready = true;
	}

	public ConnectionStatus(String target, Exception error) {
		this.target = target;
		this.error = error;
		failed = true;
	}

	/**
	 * A failure is reported to the browser; a ready desktop gives the viewer its title (the name
	 * read in the charset given, Latin-1 by default) and size, and the scripts that show them.
	 */
	public void attach(PathProvider owner, String charset) {
		if (failed) {
			owner.reportError(error, target);
			return;
		}
		String title = new String(name, charset.length() > 0 ? Charset.forName(charset) : StandardCharsets.ISO_8859_1);
		owner.serverTitle = title;
		owner.windowWidth = width;
		owner.windowHeight = height;
		StringBuilder text = new StringBuilder();
		for (char c : title.toCharArray()) {
			text.append(Character.isLetterOrDigit(c) || c == ' ' ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		owner.pendingMessage = "W.vncName(\"" + text + "\");W.vncSize(" + width + "," + height + ");";
	}
}
