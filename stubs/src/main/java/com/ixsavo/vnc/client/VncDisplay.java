package com.ixsavo.vnc.client;

import com.ixsavo.vnc.PathProvider;

/**
 * STAND-IN for the VNC client's local display. It draws nothing (the flags for pointer events and
 * for a display shown while connecting have no effect); it links the handshake to its viewer.
 */
public final class VncDisplay {

	public final PathProvider owner;

	public VncDisplay(boolean sendPointer, boolean connecting, PathProvider owner) {
		this.owner = owner;
	}
}
