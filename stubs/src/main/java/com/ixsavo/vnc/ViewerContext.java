package com.ixsavo.vnc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import com.ixsavo.core.net.ConnectionFactory;
import com.ixsavo.vnc.client.AuthHandler;
import com.ixsavo.vnc.client.ConnectionParamsModel;
import com.ixsavo.vnc.client.ConnectionStatus;
import com.ixsavo.vnc.client.ProtocolHandler;

/**
 * STAND-IN for the VNC viewer's connection context: it opens the connection to the server, runs
 * the handler set (the AuthHandler, which gives way to a ProtocolHandler) on a thread of its own,
 * then leaves the server's messages to the ClientHandler until the connection ends. The flags for
 * the viewer's window have no effect, as this viewer has none.
 */
public final class ViewerContext {

	/** The connection's current handler; a ProtocolHandler once the handshake is decided. */
	public volatile Object handler;
	private final PathProvider owner;
	private final Map<String, Object> models = new HashMap<String, Object>();
	private volatile boolean active = true;
	private Socket socket;
	private ClientHandler clientHandler;
	private String target = "";

	public ViewerContext(boolean embedded, boolean map, PathProvider owner) {
		this.owner = owner;
	}

	public void registerModel(String name, Object model) {
		models.put(name, model);
	}

	public void setHandler(Object handler) {
		this.handler = handler;
	}

	/** Connects to the host of the registered ConnectionParamsModel on the port given; a failure decides the status. */
	public void connect(ConnectionFactory factory, ClientHandler clientHandler, int port) {
		this.clientHandler = clientHandler;
		String host = ((ConnectionParamsModel) models.get("ConnectionParamsModel")).hostName;
		target = host + ":" + port;
		try {
			socket = factory.open(host, port);
		} catch (IOException ex) {
			handler = new ProtocolHandler(new ConnectionStatus(target, ex));
		}
	}

	/** Runs the handshake and then the server's messages on a thread, once connected. */
	public void start() {
		if (socket != null) {
			Thread t = new Thread(this::serve, "VNC " + target);
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve() {
		ConnectionStatus status = null;
		try {
			socket.setSoTimeout(15000);
			((AuthHandler) handler).authenticate(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
			status = ((ProtocolHandler) handler).status;
			socket.setSoTimeout(0);
			clientHandler.read(socket.getInputStream());
		} catch (IOException ex) {
			if (status == null) {
				handler = new ProtocolHandler(new ConnectionStatus(target, (ex.getMessage() != null) ? ex : new IOException("Connection closed by the VNC server")));
			}
		}
		// the server ended a ready connection while the viewer still uses it
		if (status != null && active) {
			status.failed = true;
		}
		stop();
	}

	/** An inactive context no longer counts its connection's end as a failure. */
	public void setActive(boolean active) {
		this.active = active;
	}

	public void stop() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ex) {
		}
	}
}
