package com.ixsavo.core.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * STAND-IN for the VNC client's network layer: opens the TCP connection to the VNC server.
 */
public final class ConnectionFactory {

	private static final ConnectionFactory instance = new ConnectionFactory();

	public static ConnectionFactory getInstance() {
		return instance;
	}

	/** A socket connected to host:port within 10 s. */
	public Socket open(String host, int port) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 10000);
		socket.setTcpNoDelay(true);
		return socket;
	}
}
