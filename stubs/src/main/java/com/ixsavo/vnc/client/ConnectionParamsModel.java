package com.ixsavo.vnc.client;

/**
 * STAND-IN for the VNC client's connection parameters: the server's host.
 */
public final class ConnectionParamsModel {

	public String hostName = "";
}
