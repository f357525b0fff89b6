/*
 * Configures and runs one VNC viewer connection from command-line style arguments, reached through
 * a socket session. connectWithArgs parses options into fields, picks the target host and port,
 * and sends disallowed or unresolvable targets to the configured proxy. It then builds a
 * ParameterSet, gets a connection handle, and calls run(). run() wires a ViewerContext,
 * VncDisplay, AuthHandler and ConnectionWorker around this instance. checkConnectionState,
 * shutdown and disconnect share the running, closing and closed flags to end the session once.
 */
package com.ixsavo.vnc;

import com.Log;
import gnu.getopt.LongOpt;
import gnu.getopt.Getopt;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.PollingState;
import com.selranex.socketjw.Session;
import com.selranex.socketjw.WebSocketUtil;
import com.ixsavo.core.net.ConnectionFactory;
import com.ixsavo.vnc.client.AuthHandler;
import com.ixsavo.vnc.client.ConnectionParamsModel;
import com.ixsavo.vnc.client.ConnectionSetup;
import com.ixsavo.vnc.client.ConnectionStatus;
import com.ixsavo.vnc.client.ProtocolHandler;
import com.ixsavo.vnc.client.RemoteView;
import com.ixsavo.vnc.client.VncDisplay;
import com.ixsavo.vnc.options.ParameterSet;

import java.net.InetAddress;

/**
 * This instance is handed to ViewerContext, VncDisplay, ConnectionWorker and
 * connectionState.attach, so its public fields and overrides are the surface those objects see.
 */
public final class PathProvider implements PollingState, Runnable
{
	public String displayName = "";
	public boolean debugEnabled = false;
	public String hostName = "";
	public String remoteUser = "";
	public String serverTitle = "";
	public Object authLock = new Object();
	public boolean binaryCompat = false;
	private String remoteText = "";
	private String selectedText = "";
	private int connectionHandle;
	private ConnectionParamsModel connectionParams;
	private String password;
	private boolean sendPointerFlag = true;
	/**
	 * Starts true and is cleared in connectWithArgs before run(), so that path gives ViewerContext
	 * map=true and VncDisplay connecting=false; calling run() directly passes the opposite values.
	 */
	private boolean connecting = true;
	private ConnectionFactory connectionFactory;
	private ClientHandler clientHandler;
	private volatile boolean stopRequested = false;
	private ViewerContext session;
	/**
	 * Filled by -m; when non-empty it replaces whatever port was chosen for the target, including
	 * a proxy port.
	 */
	private String portSetting = "";
	public boolean idleMovesEnabled = true;
	public Session socketServer = null;
	public String serverAddress = "";
	public ConnectionStatus connectionState = null;
	private Object stateLock = new Object();
	private ConnectionWorker readerThread;
	public boolean closing = false;
	public boolean closed = false;

	/**
	 * serverAddress set here is replaced later if the target argument carries an '@' suffix.
	 */
	public PathProvider(Session socketServer, String serverAddress)
	{
		this();

		this.socketServer = socketServer;
		this.serverAddress = serverAddress;
	}

	public final void connectWithArgs(String[] args)
	{
		PathProvider _this = this;
		LongOpt[] opts;
		Getopt options = null;
		StringBuffer optOutFile = new StringBuffer();
		
		// Every long option has value 0, so getopt returns 0 for them, no case matches, and they
		// are accepted with no effect.
		opts = new LongOpt[15];
		opts[0] = new LongOpt("debug_key", 0, null, 0);
		opts[1] = new LongOpt("debug_hex", 0, null, 0);
		opts[2] = new LongOpt("no_paste_hack", 0, null, 0);
		opts[3] = new LongOpt("log4j_config", 1, optOutFile, 0);
		opts[4] = new LongOpt("packet_tools", 0, null, 0);
		opts[5] = new LongOpt("quiet_alt", 0, optOutFile, 0);
		opts[6] = new LongOpt("no_remap_hash", 0, null, 0);
		opts[7] = new LongOpt("no_encryption", 0, null, 0);
		opts[8] = new LongOpt("use_rdp4", 0, null, 0);
		opts[9] = new LongOpt("use_ssl", 0, null, 0);
		opts[10] = new LongOpt("enable_menu", 0, null, 0);
		opts[11] = new LongOpt("console", 0, null, 0);
		opts[12] = new LongOpt("load_licence", 0, null, 0);
		opts[13] = new LongOpt("save_licence", 0, null, 0);
		opts[14] = new LongOpt("persistent_caching", 0, null, 0);

		// Letters not handled in the switch are consumed and skipped; an unknown letter makes
		// getopt return '?', which also matches no case.
		options = new Getopt("properJavaRDP", args, "bc:d:f::g:k:l:m:n:p:s:t:T:u:o:r:a:q:x:i:V:P:G:L:Y:h:z:Z:A:S:H:M:D:F:O:B:C:J:N:e:W:@:K:E:I:R:Q:X::0:1:2:3:4:5:6:7:8:9:", opts);

		int opt;

		while ((opt = options.getopt()) != -1) {
			switch (opt) {
			case '1':
				_this.displayName = options.getOptarg();
				break;
			case '4':
				_this.jpegQualityFlag = options.getOptarg().equalsIgnoreCase("yes");
				if (_this.jpegQualityFlag) { Log.info("IE10+ handling activated"); }
				break;
			case '7':
				String ms;
				// The marker may appear anywhere in the argument, among other text.
				if ((ms = options.getOptarg()).indexOf("binarycompat=true") >= 0) {
					_this.binaryCompat = true;
				}
				break;
				
			case 'B':
				_this.ansiClipboard = (options.getOptarg().toLowerCase().startsWith("yes"));
				break;
			case 'E':
				String acs = options.getOptarg();
				// "auto" means the server's default charset; any other value is stored as given.
				if (acs.equals("auto")) { acs = NSIOServer.defaultCharset; }
				_this.clipAnsiCharset = acs;
				Log.info("Clip conversation for ansi text set to: " + _this.clipAnsiCharset);
				break;
			case 'F':
				_this.ieFlag = options.getOptarg().equalsIgnoreCase("yes");
				break;
			case 'G':
				_this.ie10Handling = options.getOptarg().equalsIgnoreCase("yes");
				break;
			case 'I':
				// The option requires an argument, but its value is ignored; seeing the option is
				// enough.
				_this.clipboardEnabled = true;
				break;
			case 'K':
				_this.mobileFlag = options.getOptarg().equalsIgnoreCase("yes");
				Log.info("Mobile browser");
				break;
			case 'L':
				
				String gw;
				int pos;
				// Lower-cases the value and splits it at the first colon: text before it is the
				// gateway name, text after it the gateway host.
				if ((pos = (gw = options.getOptarg().toLowerCase()).indexOf(":")) >= 0) {
					_this.gatewayHost = gw.substring(pos + 1);
					gw = gw.substring(0, pos);
				}
				_this.gatewayName = gw;
				// Unless the part is one of the three keywords, a hyphen after index 0 is passed
				// to replaceAll2, and a part shorter than 4 characters is doubled: "ab:x" gives
				// name "ab_ab" and host "x_x".
				if (gw.length() > 0) {
					if (!gw.equals("as_browser") && !gw.equals("as_gateway") && !gw.equals("as_portal")) {
						if (gw.indexOf("-") > 0) {
							gw = WebSocketUtil.replaceAll2(gw, "-", "_");
						}
						if (gw.length() < 4 && gw.length() > 0) {
							gw += "_" + gw;
						}
						_this.gatewayName = gw;
					}
				}
				
				// Applies the same normalization to the host part; an empty host part stays empty.
				gw = _this.gatewayHost;
				if (gw.length() > 0) {
					if (!gw.equals("as_browser") && !gw.equals("as_gateway") && !gw.equals("as_portal")) {
						if (gw.indexOf("-") > 0) {
							gw = WebSocketUtil.replaceAll2(gw, "-", "_");
						}
						if (gw.length() < 4 && gw.length() > 0) {
							gw += "_" + gw;
						}
						_this.gatewayHost = gw;
					}
				}
				break;
				
			case 'N':
				_this.numLockEnabled = options.getOptarg().equalsIgnoreCase("yes");
				Log.info("Handle numlock: " + _this.numLockEnabled);
				break;
			case 'P':
				_this.clipboardTransfer = options.getOptarg().equalsIgnoreCase("yes");
				break;
			case 'Q':
				// Any value other than "no" keeps idle movements on.
				_this.idleMovesEnabled = (!(options.getOptarg().equalsIgnoreCase("no")));
				if (!_this.idleMovesEnabled) { Log.info("Idle movements disabled!"); }
				break;
			case 'R':
				_this.mobileBrowser = options.getOptarg().equalsIgnoreCase("yes");
				break;
			case 'S':
				// Inverted: "yes" turns idle handling off, any other value turns it on.
				_this.idleEnabled = (!(options.getOptarg().equalsIgnoreCase("yes")));
				break;
			case 'V':
				_this.viewOnly = options.getOptarg().equalsIgnoreCase("yes");
				break;
			case 'g':
				// Only text after the first ';' counts; e.g. "x;1:2y3:4:5&6:7" gives offsetX 1,
				// offsetYAlt 2, offsetY 3, scaleX 4, clipX 5, clipY 6, clipSize 7. Without '&',
				// "5" sets clipY and clipX becomes 0.
				String sc = options.getOptarg();
				int pos2;
				if ((pos2 = sc.indexOf(";")) >= 0) {
					try {
						sc = sc.substring(pos2 + 1);
						if ((pos2 = sc.indexOf("y")) >= 0) {
							String u = sc.substring(0, pos2);
							String o = sc.substring(pos2 + 1);
							if ((pos2 = u.indexOf(":")) >= 0) {
								_this.offsetX = (int) Integer.parseInt(u.substring(0, pos2)); _this.offsetYAlt = (int) Integer.parseInt(u.substring(pos2 + 1));
							}
							if ((pos2 = o.indexOf(":")) >= 0) {
								_this.offsetY = (int) Integer.parseInt(o.substring(0, pos2));
								u = o.substring(pos2 + 1);
								if ((pos2 = u.indexOf(":")) >= 0) {
									_this.scaleX = (int) Integer.parseInt(u.substring(0, pos2));
									u = u.substring(pos2 + 1);
									if ((pos2 = u.indexOf(":")) >= 0) {
										String cu = u.substring(0, pos2);
										String[] cuc = new String[] { "0", "0" };
										int p3 = 0;
										if ((p3 = cu.indexOf("&")) >= 0) {
											cuc[0] = cu.substring(0, p3);
											cuc[1] = cu.substring(p3 + 1);
										} else {
											cuc[1] = cu;
										}
										_this.clipX = (int) Integer.parseInt(cuc[0]);
										_this.clipY = (int) Integer.parseInt(cuc[1]);
										_this.clipSize = (int) Integer.parseInt(u.substring(pos2 + 1));
									}
								}
							}
						}
					}
					catch (Exception ex) { }
				}
				break;
			case 'h':
				_this.showControls = (!(options.getOptarg().equalsIgnoreCase("no")));
				break;
			case 'm':
				String host = options.getOptarg();
				int pos3;
				// The colon must not be the last character, so "h:" leaves portSetting unchanged.
				if ((pos3 = host.indexOf(":")) >= 0 && pos3 + 1 < host.length()) {
					_this.portSetting = host.substring(pos3 + 1);
				}
				break;
			}
		}
		
		String host = "";
		String port = "";
		host = args[args.length - 1];
		int p;
		if ((p = host.indexOf("@")) >= 0) {
			serverAddress = host.substring(p + 1);
			host = host.substring(0, p);
		}
		port = "5900";
		if ((p = host.indexOf(":")) >= 0) { port = host.substring(p + 1); host = host.substring(0, p); }
		if (host.length() > 0) {
			// Converted only when non-empty, so an empty host reaches the checks below as is.
			host = NSIOServer.toPunycode(host);
		}

		String hostScript = "";
		
		// A list of length 0 or 1 counts as absent. An entry matches only when bounded by ';' on
		// both sides, so "srv;" matches host srv, but the last entry of "a;b" does not.
		if (NSIOServer.rdpList.length() > 1) {
			if (((";" + tunnelPrefix + NSIOServer.rdpList).indexOf(";" + host + ":" + port + ";") >= 0) ||
				((";" + tunnelPrefix + NSIOServer.rdpList).indexOf(";" + host + ";") >= 0))
			{
			} else {
				// Targets not on the list may connect directly only if they resolve to a private
				// address; all others are replaced by the proxy.
				if (NSIOServer.internetServersDisabled) {
					
					// only private network addresses may be used directly, all others go to the proxy
					boolean isIntranetServer = false;
					boolean noHostError = false;
					String t = "";
					try 
					{
						// If resolution fails, t stays empty, fails every prefix test, and the
						// target goes to the proxy without an error script.
						t = InetAddress.getByName(host).getHostAddress();
					}
					catch (Exception ex) {
						isIntranetServer = true;
						noHostError = true;
						Log.info("VNC host name not resolvable: " + ex.getMessage());
					}
					
					// Accepts 10.x, 127.x, 192.168.x and IPv6 loopback; 172.x is checked by its
					// second octet below.
					if (!(t.startsWith("10.") ||
						  t.startsWith("127.") ||
						  t.startsWith("192.168.") ||
						  t.equals("::1") ||
						  t.equals("0:0:0:0:0:0:0:1")))
					{
						isIntranetServer = true;

						if (t.startsWith("172.")) {
							int p3=0;
							if ((p3 = (t = t.substring(4)).indexOf(".")) >= 0) {
								try {
									int oct2 = Integer.parseInt(t.substring(0, p3));
									if (oct2 > 15 && oct2 < 32) {
										isIntranetServer = false;
									}
								} catch (Exception ex) {}
							}
						}
					}
					// When this flag ends true, host and port become the proxy. The error script
					// is queued only if the name resolved.
					if (isIntranetServer) {
						host = NSIOServer.proxyHost;
						port = NSIOServer.proxyPort + "";
						
						if (!noHostError) {
							hostScript = "W.onRdpServerError(false);";
							Log.info("VNC server out of allowed intranet range!");
						}
					}					
				} else {
					// Off the list while internet servers are allowed: every such target goes to
					// the proxy and the script gets true.
					host = NSIOServer.proxyHost;
					port = NSIOServer.proxyPort + "";
					hostScript = "W.onRdpServerError(true);";
				}
			}
		} else {
			// With no usable list, only the private-range check applies; if internet servers are
			// allowed, host and port pass through unchanged.
			if (NSIOServer.internetServersDisabled) {
				
				// only private network addresses may be used directly, all others go to the proxy
				boolean isIntranetServer = false;
				boolean noHostError = false;
				String t = "";
				try 
				{
					t = InetAddress.getByName(host).getHostAddress();
				}
				catch (Exception ex) {
					isIntranetServer = true;
					noHostError = true;
					Log.info("VNC host name not resolvable: " + ex.getMessage());
				}
				if (!(t.startsWith("10.") ||
					  t.startsWith("127.") ||
					  t.startsWith("192.168.") ||
					  t.equals("::1") ||
					  t.equals("0:0:0:0:0:0:0:1")))
				{
					isIntranetServer = true;
					
					if (t.startsWith("172.")) {
						int p3=0;
						if ((p3 = (t = t.substring(4)).indexOf(".")) >= 0) {
							try {
								int oct2 = Integer.parseInt(t.substring(0, p3));
								if (oct2 > 15 && oct2 < 32) {
									isIntranetServer = false;
								}
							} catch (Exception ex) {}
						}
					}
				}
				if (isIntranetServer) {
					host = NSIOServer.proxyHost;
					port = NSIOServer.proxyPort + "";
					
					if (!noHostError) {
						hostScript = "W.onRdpServerError(false);";
						Log.info("VNC server out of allowed intranet range!");
					}
				}
			}
		}

		if (_this.portSetting.length() > 0) { port = _this.portSetting; }

		_this.connecting  = false;
		ParameterSet config = new ParameterSet();
		config.define("help", null, "");
		config.define("host", "127.0.0.1", "");
		config.define("port", "5900", "");
		config.define("password", null, "");
		config.define("ShowControls", "No", "");
		config.define("ViewOnly", null, "");
		config.define("AllowClipboardTransfer", null, "");
		config.define("RemoteCharset", null, "");
		config.define("ShareDesktop", null, "");
		config.define("AllowCopyRect", null, "");
		config.define("Encoding", "ZRLE", "");
		config.define("CompressionLevel", "2", "");
		config.define("JpegImageQuality", "9", "");
		config.define("LocalPointer", null, "");
		config.define("ConvertToASCII", null, "");
		config.define("ColorDepth", null, "");
		config.define("ScalingFactor", null, "");
		config.define("FullScreen", null, "");
		config.define("sshHost", "", "");
		config.define("sshPort", "0", "");
		config.define("sshUser", "", "");
		config.define("AllowAppletInteractiveConnections", null, "");
		config.define("v", null, "");
		config.define("vv", null, "");
		
		// Only host and port are supplied, so every other defined option keeps the default given
		// above.
		config.parse(new String[] { "-host=" + host, "-port=" + port });
		

		// The handle returned here is what run() later passes to session.connect.
		_this.connectionHandle = ConnectionSetup.configure(config, _this.connectionParams, _this.connectionFactory, _this.clientHandler);
		_this.password = config.get("password");

		// Any failure running the script, including a frameBuffer not yet set, is ignored and the
		// connection still proceeds.
		if (hostScript.length() > 0) {
    
			try {
				
				frameBuffer.runScript(hostScript); 
				
			} catch (Exception ex) {}
		}
		
		// Runs on the caller's thread, so this method returns only when the viewer session has
		// finished.
		run();
	}

	public PathProvider()
	{
		this.connectionParams = new ConnectionParamsModel();
		this.connectionFactory = ConnectionFactory.getInstance();
		this.clientHandler = new ClientHandler();
	}
	
	/**
	 * Idempotent under stateLock: the closed flag lets the teardown run once, and nulling
	 * socketServer stops it from being closed again on later calls.
	 */
	public final void shutdown()
	{
		synchronized (stateLock) {

			if (socketServer != null) {
				socketServer.close();
			}
			
			if (!closed)
			{
				Log.info("APPLICATION CLOSED");
				closing = true;
				
				if (session != null) { session.stop(); }
			
				closed = true;
				
				running = false;
				
				if (frameBuffer != null) {
					frameBuffer.dispose();
					frameBuffer = null;
				}
				
				socketServer = null;
			}
		}
	}
	
	public final void checkConnectionState()
	{

		if (connectionState == null) {
			if (session != null) {
				if (session.handler != null) {
					if (session.handler instanceof ProtocolHandler) {
						ProtocolHandler rl;
						// The status is captured only once the handler is a ProtocolHandler with a
						// non-null status, and attach is called only at that capture.
						if ((rl = (ProtocolHandler)session.handler).status != null) {
							connectionState = rl.status;
							connectionState.attach(this, clipAnsiCharset);
							
							// Ready and failed both set closing; only ready sets running and
							// flushes pendingMessage.
							if (rl.status.ready || rl.status.failed) {
								closing = true;
								if (rl.status.failed) {
									
								} else {
									running = true;
									
									// The message is cleared before it is sent, so it is delivered
									// at most once; script errors are dropped.
									String msg = pendingMessage;
									pendingMessage = "";
									if (msg.length() > 0) {
										try {
											frameBuffer.runScript(msg);
										} catch (Exception ex) { }
									}
								}
							}
						}
					}
				}
			}
		} else {
			// Later calls repeat the ready/failed check without attaching again.
			if (connectionState.ready || connectionState.failed) {
				closing = true;
				if (connectionState.failed) {
					
				} else {
					running = true;
						
					String msg = pendingMessage;
					pendingMessage = "";
					if (msg.length() > 0) {
						try {
							frameBuffer.runScript(msg);
						} catch (Exception ex) { }
					}
				}
			}
		}
	}
	
	@Override
	public final void run()
	{
		boolean map = !(connecting);
		
		session = new ViewerContext(false, map, this);
		session.registerModel("ConnectionParamsModel", connectionParams);

		VncDisplay display = new VncDisplay(sendPointerFlag, connecting, this);
		session.setHandler(new AuthHandler(password, session, display));
		// Relies on connectionHandle, password and connectionParams already being set up by
		// connectWithArgs.
		session.connect(connectionFactory, clientHandler, connectionHandle);

		readerThread = new ConnectionWorker(this, this);
		
		session.start();
		// run() is called directly, not started, so the worker executes on this thread and the
		// code below waits for it to return.
		readerThread.run();
		
		// running is true only if checkConnectionState saw the status become ready.
		if (running) {
			Object lock = new Object();
			ConnectionWorker vcr = readerThread;
			while (!vcr.owner.closed && !vcr.owner.connectionState.failed) {
				try {
					// No other code can reach this fresh lock, so the wait is a plain 4-second
					// sleep between checks of closed and failed.
					synchronized(lock) { lock.wait(4000); }
				} catch (Exception ex) {}
			}
			// A failed status tears the session down through disconnect and shutdown.
			if (vcr.owner.connectionState.failed) {
				vcr.owner.disconnect();
			}
			vcr.owner.connectionState = null;
			vcr.owner = null;
		}
		readerThread = null;
		
		viewport = null;
		connectionState = null;
		running = false;	
	}
	
	/**
	 * Always logs when t is non-null, but sends to the client only when a socket session exists
	 * and the message is non-null.
	 */
	public final void reportError(Throwable t, String prefix)
	{
		if (t != null) {
			Log.info("VNC error: " + t.getMessage());
		}
		if (t != null) {
			 if (socketServer != null) {
				 if (t.getMessage() != null) {
					String errMsg = t.getMessage();
					errMsg = toScriptText(errMsg);
					
					if (prefix != null) {
						prefix = toScriptText(prefix);
					}
					try {
						// Prefix and message are escaped before being placed in the double-quoted
						// script literal; the numeric arguments are passed as they are.
						socketServer.send("W.failedNLA(\"VNC ERROR\", \"" + ((prefix != null?prefix:"")) + "\\r\\n" + (errMsg) + "\", " + (5) + ", " + (1) + ");", false);
					} catch (Exception ex) {
					}
				} 
			 }
		}
	}
	
	/**
	 * Makes text safe to place inside a double-quoted script string literal; s must not be null.
	 */
	private static String toScriptText(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			// Quotes become spaces, so they cannot end the literal.
			case '"': case '\'': sb.append(' '); break;
			case '\\': sb.append("\\\\"); break;
			case '\r': sb.append("\\r"); break;
			case '\n': sb.append("\\n"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	public final void disconnect()
	{
		if (session != null) {
			session.setActive(false);
			// The session is nulled before shutdown, so shutdown does not stop it a second time.
			session.stop();
			session = null;
		}

		shutdown();
	}
	
	private Object disconnectLock = new Object();
	
	@Override
	public final void onConnectionClosed()
	{
		// Serializes overlapping close callbacks so that two disconnects do not interleave.
		synchronized (disconnectLock) {
			disconnect();
		}
	}
	
	@Override
	public final boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Two fresh ids are created for each instance and returned by getProxyArgs.
	 */
	public String[] proxyArgs = { NSIOServer.generateId(), NSIOServer.generateId() };
	/**
	 * Placed before the allow list during the target check, so its entries need the same ';'
	 * separators.
	 */
	public String tunnelPrefix = "";
	
	private boolean mobileFlag = false;
	private boolean ieFlag = false;
	
	public boolean mobileBrowser = false;
	private boolean clipboardEnabled = true;
	public boolean numLockEnabled = false;
	public boolean ansiClipboard = false;
	public boolean viewOnly = false;
	public boolean clipboardTransfer = false;
	public boolean ie10Handling = false;
	private boolean idleEnabled = true;
	public boolean showControls = true;
	public String gatewayName = "";
	public String gatewayHost = "";
	private String clipAnsiCharset = "";
	/**
	 * Null until assigned elsewhere; shutdown disposes it and sets it back to null.
	 */
	public RemoteView frameBuffer = null;
	public RemoteView viewport = null;
	
	public int windowWidth = 800;
	public int windowHeight = 600;
	
	public int scaledWidth = 800;
	public int scaledHeight = 600;
	
	public int offsetX = 0;
	public int offsetY = 0;
	public int offsetYAlt = 0;
	public int scaleX = 0;
	
	public int clipX = 0;
	public int clipY = 0;
	public int clipSize = 0;
	
	
	public boolean jpegQualityFlag = false;
	
	
	public String sshPortSetting = "-1";
	public String sshHostSetting = "-1";
	
	public volatile boolean running = false;
	/**
	 * Holds a script to run once the connection becomes ready; checkConnectionState empties it
	 * when it sends it.
	 */
	public volatile String pendingMessage = "";
	public long lastActivity = 0;
	
	/**
	 * These forward to frameBuffer and throw NullPointerException if called before it is set or
	 * after shutdown clears it.
	 */
	@Override
	public final void sendKeyEvent(int key)
	{
		this.frameBuffer.sendKey();
 	}

	@Override
	public final void setPaused(boolean pause)
	{
		this.frameBuffer.pause(pause);
	}
	
	@Override
	public final void sendText(String text)
	{
		this.frameBuffer.runScript(text);
	}

	@Override
	public final boolean isIdleEnabled()
	{
		return idleEnabled;
	}
	
	public void setClipboardText(String text)
	{
		clipboardText = text;
	}
	
	private String clipboardText = "";
	private String clipboardSource = "";
	
	/**
	 * The three values are written together under authLock; the getters below read them without
	 * the lock.
	 */
	public final void setClipboardSource(String renderedText, String remoteText, String selectedText)
	{
			synchronized (authLock) {
				clipboardSource = renderedText;
				this.remoteText = remoteText;
				this.selectedText = selectedText;
			}
	}

	public String getClipboardText() {
		return clipboardText;
	}
	
	public String getClipboardSource() {
		return clipboardSource;
	}
	
	@Override
	public final String[] getProxyArgs() {
		return proxyArgs;
	}
	
	
	/**
	 * Returns the selection only when both the clipboard source and the selection are non-empty,
	 * otherwise "".
	 */
	public final String getSelectedText() {
		if (this.clipboardSource.length() > 0) {
			if (this.selectedText.length() > 0) {
				return this.selectedText;
			}
		}
		return "";
	}
	/**
	 * Same rule as getSelectedText, but the gate is the clipboard text instead of the source.
	 */
	public final String getClipboardSelection() {
		if (this.clipboardText.length() > 0) {
			if (this.selectedText.length() > 0) {
				return this.selectedText;
			}
		}
		return "";	
	}
	
	@Override
	public final String getServerTitle() {
		return serverTitle;
	}
	
	@Override
	public final String getSelectedTextValue() {
		return selectedText;
	}
	
	/**
	 * Pushes the source text, not the selection, to the server clipboard, and only when both are
	 * non-empty.
	 */
	public final void copyClipboardToHost() {
		if (clipboardSource.length() > 0) {
			if (this.selectedText.length() > 0) {
				NSIOServer.setClipboard(this.clipboardSource);
			}
		}
	}
}
