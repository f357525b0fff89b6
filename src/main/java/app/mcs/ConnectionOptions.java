package app.mcs;

import com.selranex.socketjw.Session;

import app.channel.OrderDecoder;

/**
 * The settings and negotiation state of one RDP connection: what RdpSession fills from the
 * start arguments and what RdpConnection reads and records while it negotiates.
 */
public final class ConnectionOptions {

	/** The target and the logon. */
	public static final class Settings {
		public String host = "";
		public int port = 3389;
		public String userName = "";
		public String password = "";
		/** The client computer name (-n), announced on the drive channel. */
		public String clientName = "";
		/** TLS/CredSSP may be negotiated (enabled_rdp_ssl). */
		public boolean securityEnabled = true;
		/** No TLS or CredSSP layer protects the connection. */
		public boolean unsecured = true;
		/** The clipboard channel is asked for (-z other than "no"). */
		public boolean clipboard = true;
	}

	/** The credentials CredSSP sends. */
	public static final class Recognition {
		public String credSspUser = "";
		public String credSspPassword = "";
		public String credSspDomain = "";
		public String credSspServer = "";
		public String credSspWorkstation = "";
	}

	/** The browser's output backlog: scripts not yet taken, and the wake-up after a pause. */
	public static final class OutputMonitor {
		public volatile int pending = 0;

		public void signal(ConnectionOptions options, int reason) {
			synchronized (this) {
				notifyAll();
			}
		}
	}

	public final Settings settings = new Settings();
	public final Recognition rdpReconnectionRecognition = new Recognition();
	public final OutputMonitor monitor = new OutputMonitor();
	/** The Hyper-V preconnection blob (the VM id); "" for a plain RDP server. */
	public String preAuthToken = "";
	/** A routing cookie sent in place of the mstshash user name; "" for none. */
	public String cookie = "";
	public boolean negotiationSupported = true;
	public boolean extendedClientData = false;
	public boolean extendedClientDataAllowed = true;
	public boolean emtChannel = false;
	public boolean emtDisabled = false;
	public int encryptionHeaderSize = 8;
	public int connectState = 0;
	public int nlaDone = 0;
	public int lastProtocol = -1000;
	public int lastProtocolPassless = -1000;
	public int negotiatedProtocol = 0;
	public boolean serverBusy = false;
	/** A RemoteApp (rail) session: its own disconnect-request setting applies. */
	public boolean alternateMode = false;
	public int localMode = 0;
	/** The browser session the W.* scripts go to. */
	public Session scriptBridge = null;
	public OrderDecoder fastPathHandler = null;
	public int pendingThreshold = 20;
	public long pauseStart = 0;
	public int throttleLevel = 0;
	/** Bind the socket to a random loopback source address (local_random_rdp mode). */
	public boolean unknownPrintProtocol = false;
	/** That loopback address, once chosen. */
	public String cgiFilter = "";

	/** Clears the state of one connection attempt. */
	public static void resetState(ConnectionOptions options) {
		options.connectState = 0;
		options.nlaDone = 0;
		options.extendedClientData = false;
		options.emtChannel = false;
		options.pauseStart = 0;
	}
}
