package com.ixsavo.vnc;

import java.io.IOException;
import java.io.InputStream;

/**
 * STAND-IN for the VNC client's handler of server messages. This viewer asks for no framebuffer
 * updates, so the server sends only bells and cut text; they are read until the connection ends.
 */
public final class ClientHandler {

	public void read(InputStream in) throws IOException {
		byte[] buffer = new byte[4096];
		while (in.read(buffer) >= 0) {
		}
	}
}
