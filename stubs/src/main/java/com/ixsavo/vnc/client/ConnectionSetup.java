package com.ixsavo.vnc.client;

import com.ixsavo.core.net.ConnectionFactory;
import com.ixsavo.vnc.ClientHandler;
import com.ixsavo.vnc.options.ParameterSet;

/**
 * STAND-IN for the VNC client's set-up from its options: the host goes to the connection
 * parameters, the port is returned (the factory and handler of this stand-in take no settings).
 */
public final class ConnectionSetup {

	/** The port to connect to, which the viewer context gets as its connection handle. */
	public static int configure(ParameterSet config, ConnectionParamsModel params, ConnectionFactory factory, ClientHandler handler) {
		params.hostName = config.get("host");
		return Integer.parseInt(config.get("port"));
	}
}
