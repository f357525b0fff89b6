package com.ixsavo.vnc.client;

/**
 * STAND-IN for the VNC client's protocol handler, which follows the AuthHandler on a connection
 * once the handshake is decided; it carries the connection's status.
 */
public final class ProtocolHandler {

	public final ConnectionStatus status;

	public ProtocolHandler(ConnectionStatus status) {
		this.status = status;
	}
}
