/*
 * Opens and drives an RDP client transport over a socket that a subclass supplies. connect
 * negotiates the security layer (plain, SSL or CredSSP) through an X.224 connection request and
 * confirm. When a protocol fails, it retries with a different one and records what each host and
 * port accepted in the shared NSIOServer.ipSlots map. Once connected, receive reads TPKT-framed
 * slow-path packets and hands fast-path packets to options.fastPathHandler, with optional
 * throttling; sendDataPdu and sendControlPdu frame payloads whose 7-byte header newPacket
 * reserved. The socket and streams are swapped under socketLock by connect and cleared by
 * disconnect, and negotiation failures are reported to options.scriptBridge as W.failedNLA script
 * calls built with escapeScript.
 */
package app.mcs;

import com.Clock;
import com.Log;
import com.selranex.socketjw.HttpPipeline;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketUtil;
import codec.CredentialEncryptor;
import app.mcs.errors.ProtocolException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLHandshakeException;

public abstract class RdpConnection {

  /**
   * Shared clock that receive uses to time the gaps between fast-path reads and the 20000 pause
   * window.
   */
  private Clock clock = Clock.getInstance();
  /**
   * Sets packetStream to read over the 4-byte header array, with its end at 4, so each readFully
   * into header can be parsed by rewinding packetStream.
   */
  private RdpConnection() {
    packetStream = new PacketWriter(header);
    packetStream.setEnd(header.length);
    packetStream.setStart(packetStream.getPosition());
  }

  /**
   * Stores the options that every negotiation and I/O step reads, and prepares packetStream over
   * header the same way the private constructor does.
   */
  public RdpConnection(ConnectionOptions opt, boolean flag) {
    this.options = opt;
    cacheDisabled = false;

    packetStream = new PacketWriter(header);
    packetStream.setEnd(header.length);
    packetStream.setStart(packetStream.getPosition());
    return;
  }

  /**
   * Reserves room for the 7-byte TPKT/X.224 header that sendDataPdu, sendControlPdu and disconnect
   * later write at position 0, and moves start past it so the caller writes payload only. For
   * example, newPacket(2) gives a 9-byte buffer whose payload begins at offset 7.
   */
  public static PacketWriter newPacket(int dataLen) {
    PacketWriter pkt = new PacketWriter(dataLen + 7);

    pkt.skip(7);
    pkt.setStart(pkt.getPosition());

    return pkt;
  }

  /**
   * connect calls this once per negotiation attempt, so each call must return a newly connected
   * socket.
   */
  protected abstract Socket connectSocket(InetAddress address, int rdpPort) ;

  /**
   * Counting covers received bytes only: receive and receiveWithCode add each packet's
   * header-declared length, and connect adds the 4 extra bytes read after extended CredSSP.
   */
  public final void startCounting() {
    countingBytes = true;
    byteCount = 0;
  }

  public final Clock getClock() {
    return clock;
  }

  /**
   * Returns the total since the last startCounting or resetCounting and stops counting; the total
   * stays until the next start or reset.
   */
  public final int stopCounting() {
    countingBytes = false;
    return byteCount;
  }

  public final void resetCounting() {
    countingBytes = false;
    byteCount = 0;
  }

  /**
   * Negotiates the security layer and reports the confirmed protocol through protocol[0] (0 plain,
   * 1 SSL, 2 CredSSP, 8 extended CredSSP, as the log texts below name them). Each loop pass opens
   * a new socket, optionally pre-authenticates, sends a connection request for the current nego
   * value and inspects the confirm. A failure code or a failed handshake changes nego and loops
   * again; success breaks out. Too many retries or bad credentials throw after notifying
   * scriptBridge.
   */
  public final void connect(InetAddress address, int port, int[] protocol) throws SessionException, McsFailureException, ProtocolException, IOException {
    Socket socket;
    negoRetryAllowed = true;
    int tryCount = 0;
    int tlsCount = 0;
    int plainRetry = 0;
    // Starting request is 8 when there is no pre-auth token and hybridExFirst is set, otherwise 2;
    // the branches below may replace it.
    int nego = this.options.preAuthToken.length() <= 0 && NSIOServer.hybridExFirst ? 8 : 2;
    int protocolConf = 0;
    ConnectionOptions.resetState(this.options);
    int[] portData = null;
    String portStr = "";
    // Cache-disabled or security-off connections start plain with plainRetry set, so one failed
    // send can retry without negotiation flags. With CredSSP turned off, SSL (1) is requested.
    // Otherwise the ipSlots cache decides.
    if (this.options.preAuthToken.length() <= 0 && (cacheDisabled || !this.options.settings.securityEnabled)) {
      nego = 0;
      plainRetry = 1;
    } else if (this.options.preAuthToken.length() <= 0 && !NSIOServer.rdpCredsspEnabled) {
      nego = 1;
    } else {
      String host = address.toString();
      // The cache key is the InetAddress text, the port and, for an empty password, a trailing
      // Passless: part, so passwordless sessions keep their own entry. Each entry is {protocol,
      // flag}, where flag 1 means plain RDP worked with negotiation flags sent.
      portStr = host + ":" + port + ":" + (this.options.settings.password.length() <= 0 ? "Passless:" : "");
      synchronized (NSIOServer.ipSlots) {
        try {
          portData = NSIOServer.ipSlots.get(portStr);
        } catch (Exception ex) {
        }
      }
      if (portData != null) {
        nego = portData[0];
        if (nego == 0) {
          Log.info(new StringBuilder().append("RDP protocol only on this server supported").append(portData[1] == 1 ? " with flags" : "").append(".").toString());
          // A cached plain entry with flag 0 arms plainRetry, so the first send is guarded and may
          // fall back to no negotiation block.
          if (portData[1] == 0) {
            plainRetry = 1;
          }
        } else {
          Log.info("RDP via SLL protocol on this server supported.");
        }
      }
    }

    if (this.options.settings.password.length() > 0) {
      // pauseIfServerBusy is the first operand, so a busy server always costs its 500 ms pause
      // here. Only then does the last protocol that succeeded in this password mode replace a
      // differing cached one.
      if (pauseIfServerBusy() && this.options.lastProtocol != -1000 && portData != null && portData[0] != this.options.lastProtocol) {
        Log.info(new StringBuilder().append("Refresh protocol mismatch: last succeed = ").append(this.options.lastProtocol).append(", but supported: ").append(portData[0]).toString());
        nego = this.options.lastProtocol;
      }
    } else {
      if (pauseIfServerBusy() && this.options.lastProtocolPassless != -1000 && portData != null && portData[0] != this.options.lastProtocolPassless) {
        Log.info(new StringBuilder().append("Refresh protocol mismatch passless: last succeed = ").append(this.options.lastProtocolPassless).append(", but supported: ").append(portData[0]).toString());
        nego = this.options.lastProtocolPassless;
      }
      // Without a password or pre-auth token, a CredSSP request (2 or 8) is lowered to SSL.
      if (this.options.preAuthToken.length() <= 0 && (nego == 2 || nego == 8)) {
        nego = 1;
      }
    }
    // authenticateCredSsp fills maxConnections, which is used only for logging; connRequest
    // receives the X.224 code from receiveWithCode.
    long[] maxConnections = {0L, 0L};
    int[] connRequest = new int[1];
    String nlaError = "";
    while (true) {
      // Per-attempt state is reset on every pass, so values from a failed attempt, such as SSL
      // having cleared unsecured, do not carry into the retry.
      maxConnections[0] = 0L;
      maxConnections[1] = 0L;
      this.options.connectState = 0;
      protocol[0] = 0;
      connRequest[0] = 0;
      this.options.extendedClientData = false;
      this.options.emtChannel = false;
      this.options.settings.unsecured = true;
      this.options.encryptionHeaderSize = 8;

      socket = connectSocket(address, port);
      // Socket and streams are published together under socketLock, the lock disconnect takes when
      // it clears them.
      synchronized (this.socketLock) {
        this.socket = socket;
        this.input = new DataInputStream(socket.getInputStream());
        this.output = new DataOutputStream(socket.getOutputStream());
      }

      // negotiated security if NLA authorization required
      if (this.options.preAuthToken.length() > 0) {
        // With a pre-auth token, an empty password aborts before anything is sent: the socket is
        // closed and failure code 1 is reported.
        if (this.options.settings.password.length() <= 0) {
          this.disconnect();
          String err = "No password!";
          try {
            this.options.scriptBridge.send("W.failedNLA(\"" + escapeScript(this.options.settings.host) + ":" + escapeScript(this.options.settings.port) + "\", \"\\r\\n" + escapeScript(err) + "\", 1, 0);", false);
          } catch (Exception error) {
          }
          throw new UnknownHostException("Wrong Network Level Authentication credentials! " + err);
        }

        // The encoded token goes out ahead of the connection request, and CredSSP runs before
        // X.224 negotiation. Success marks the link secured with no 8-byte encryption header.
        byte[] encBuf = CredentialEncryptor.encode(this.options.preAuthToken);
        this.output.write(encBuf, 0, encBuf.length);
        this.output.flush();

        try {
          authenticateCredSsp(socket, maxConnections);
          this.options.settings.unsecured = false;
          this.options.encryptionHeaderSize = 0;
          this.options.connectState = 1;
          this.options.nlaDone = 1;
        } catch (Exception err) {
          this.disconnect();
          String error = err.getMessage();
          if (error == null) {
            error = "";
          }
          try {
            this.options.scriptBridge.send("W.failedNLA(\"" + escapeScript(this.options.settings.host) + ":" + escapeScript(this.options.settings.port) + "\", \"\\r\\n" + escapeScript(error) + "\", 1, 0);", false);
          } catch (Exception ex) {
          }
          throw new UnknownHostException("Wrong Network Level Authentication credentials! "+ error);
        }
      }

      // send connection request to negotiate encryption layers
      if (nego == 0 && plainRetry != 0 && negoRetryAllowed) {
        plainRetry = 0;
        try {
          sendConnectRequest(nego);
        } catch (Exception eue) {
          Log.info("Failure RDP: retry with disabled nego flags.");
          this.negoRetryAllowed = false;
          this.disconnect();
          continue;
        }
      } else {
        sendConnectRequest(nego);
      }

      // receive connection confirm
      PacketWriter ccPacket = receiveWithCode(connRequest);
      if (connRequest[0] != confirmCode) {
        throw new McsFailureException("Expected CC got:" + Integer.toHexString(connRequest[0]).toUpperCase());
      }

      try {
        if (this.options.scriptBridge != null) {
          WebSocketUtil.logRequest((HttpPipeline) this.options.scriptBridge.getChannelContext().getPipeline(), 3, null, socket);
        }
      } catch (Exception ex) {
      }

      if (this.options.negotiationSupported) {
        // The 8-byte negotiation block is read only when present. A shorter confirm skips
        // everything below and ends at the plain XP RDP break with protocolConf still 0.
        if (ccPacket.getPosition() + 8 <= ccPacket.getEnd()) {

          int negoType = ccPacket.readByte();  // block type
          int negoFlags = ccPacket.readByte();  // flags
          int negoSize = ccPacket.readShort();  // nego length
          protocolConf = ccPacket.readInt();  // protocol confirmed, or the failure code of a type 3
          // A success response may carry several bits, and extended CredSSP beats CredSSP: 10
          // becomes 8, and 3 becomes 2. A failure response keeps its raw code for the switch
          // below.
          if (negoType != 3 && (protocolConf & 8) != 0) {
            protocolConf = 8;
          } else if (negoType != 3 && (protocolConf & 2) != 0) {
            protocolConf = 2;
          }

          // check for emt support
          if ((negoFlags & 1) != 0 && this.options.extendedClientDataAllowed) {
            this.options.extendedClientData = true;
            this.options.emtChannel = false;
            if (protocolConf == 0) {
              Log.info("Extended client data support activated without emt channel.");
            } else if (this.options.emtDisabled) {
              Log.info("Extended client data support activated with forcibly disabled emt channel.");
            } else {
              this.options.emtChannel = true;
              Log.info("Extended client data support activated with emt channel.");
            }
          }

          boolean reasonCredssp = false;
          // A failure response first drops this host's cache entry. Codes 2 and 3 retry with plain
          // RDP. Code 5 always throws: it reports wrong credentials after an earlier CredSSP TLS
          // error (tlsCount 1), and otherwise reports that CredSSP is required. Every other code
          // throws McsFailureException, except code 6 after a TLS error, which throws
          // UnknownHostException.
          if (negoType == 3) {  // id 3 is failure response
            try {
              synchronized (NSIOServer.ipSlots) {
                try {
                  NSIOServer.ipSlots.remove(portStr);
                } catch (Exception ex) {
                }
              }
            } catch (Exception ex) {
            }
            String errorStr = "unknown reason";
            boolean nextSecure = false;
            switch (protocolConf) {
              case 1:
                errorStr = "SSL required by server";
                break;
              case 2:
                errorStr = "SSL not allowed by server";
                nextSecure = true;
                break;
              case 3:
                nextSecure = true;
                errorStr = "No valid authentication certificate on server";
                break;
              case 4:
                errorStr = "Inconsistent negotiation flags";
                break;
              case 5:
                disconnect();
                if (tlsCount == 1) {
                  try {
                    this.options.scriptBridge.send("W.failedNLA(\"" + escapeScript(nlaError) + escapeScript(this.options.settings.host) + ":" + escapeScript(this.options.settings.port) + "\", \"\", 2, 0);", false);
                  } catch (Exception eNLA) {
                  }
                  throw new UnknownHostException("Wrong Network Level Authentication credentials!");
                } else {
                  if (!cacheDisabled && portData != null && portData[0] != 2 && portData[0] != 8) {
                    synchronized (NSIOServer.ipSlots) {
                      try {
                        NSIOServer.ipSlots.remove(portStr);
                      } catch (Exception ex) {
                      }
                    }
                  }
                  try {
                    this.options.scriptBridge.send("W.failedNLA(\"" + escapeScript(nlaError) + escapeScript(this.options.settings.host) + ":" + escapeScript(this.options.settings.port) + "\", \"\", 3, 0);", false);
                  } catch (Exception ex) {
                  }
                  throw new UnknownHostException(new StringBuilder().append("CredSSP required by server: ").append(nlaError).toString());
                }
              case 6:
                errorStr = "SSL with user authentication required by server";
                reasonCredssp = true;
                break;
              default:
                // leave at default
            }

            disconnect();
            if (nextSecure) {
              // tryCount is shared by every counted retry path, so the tenth counted retry throws.
              if (++tryCount > 9) {
                throw new UnknownHostException("Max connection tries exceeded!");
              }
              nego = 0;
              Log.info(new StringBuilder().append("Failed to negotiate SSL protocol, retrying with plain RDP: ").append(errorStr).toString());
              // plainRetry is re-armed only while negotiation flags are still allowed, so the
              // plain attempt first tries with the negotiation block.
              if (negoRetryAllowed) {
                plainRetry = 1;
              }
              continue;
            } else {
              Log.info(new StringBuilder().append("Failed to connect: ").append(errorStr).toString());
              if (reasonCredssp && tlsCount == 1) {
                try {
                  this.options.scriptBridge.send("W.failedNLA(\"" + escapeScript(this.options.settings.host) + ":" + escapeScript(this.options.settings.port) + "\", \"\", 4, 0);", false);
                } catch (Exception ex) {
                }
                throw new UnknownHostException("Wrong Network Level Authentication credentials!");
              } else {
                try {
                  this.options.scriptBridge.send("W.failedNLA(\"" + escapeScript(this.options.settings.host) + ":" + escapeScript(this.options.settings.port) + "\", \"" + escapeScript(errorStr) + "\", 5, 0);", false);
                } catch (Exception ex) {
                }
                throw new McsFailureException(new StringBuilder().append("Failed to connect: ").append(errorStr).toString());
              }
            }
          }

          // Any block type other than 2, the negotiation response, is fatal and removes the cache
          // entry.
          if (negoType != 2) {
            disconnect();
            Log.info(new StringBuilder().append("Expected RDP_NEG_RSP, got type = ").append(negoType).toString());
            try {
              if (portData != null) {
                synchronized (NSIOServer.ipSlots) {
                  try {
                    NSIOServer.ipSlots.remove(portStr);
                  } catch (Exception ex) {
                  }
                }
              }
            } catch (Exception eNewPTP) {
            }
            throw new McsFailureException(new StringBuilder().append("Expected RDP_NEG_RSP, got type = ").append(negoType).toString());
          }

          // With a pre-auth token, CredSSP has already completed, so the confirmed protocol is
          // accepted as is and the loop ends below.
          if (this.options.preAuthToken.length() <= 0) {
            if (protocolConf == 1) {  // SSL
              try {
                wrapSocket(socket);
                this.options.settings.unsecured = false;
                this.options.encryptionHeaderSize = 0;
              } catch (Exception exp) {
                // A failed SSL handshake counts as a retry. Unless the server is busy, in which
                // case nego stays unchanged after the pause, the next attempt drops to plain RDP.
                this.disconnect();
                if (++tryCount > 9) {
                  throw new UnknownHostException("Max connection tries exceeded!");
                }
                if (!pauseIfServerBusy()) {
                  // restart process with no negoResponse support
                  nego = 0;
                  if (negoRetryAllowed) {
                    plainRetry = 1;
                  }
                }
                continue;
              }
              Log.info("Connection established using SSL.");
              this.options.connectState = 1;
              break;
            }
            // Only 0, 2 and 8 get past this point: 0 finishes as plain RDP, and any other value
            // that is not CredSSP is fatal.
            if (protocolConf != 2 && protocolConf != 8) {
              if (protocolConf == 0) { // plain RDP
                this.options.connectState = 1;
                Log.info("Connection established using plain RDP.");
                break;
              }
              disconnect();
              Log.info(new StringBuilder().append("Unexpected protocol in negotiation response, got data = ").append(protocolConf).toString());
              throw new McsFailureException(new StringBuilder().append("Unexpected protocol in negotiation response, got data = ").append(protocolConf).toString());
            }
            try {
              // CredSSP auth
              authenticateCredSsp(socket, maxConnections);
              this.options.settings.unsecured = false;
              this.options.encryptionHeaderSize = 0;
            } catch (Exception ex) {
              this.disconnect();
              String error = ex.getMessage();
              if (error == null) {
                error = "";
              }
              // nlaError takes the text after the last ": " plus a space. start is -1 either way
              // after this, which lets the next test tell the two TLS alerts apart. If
              // access_denied matches, || skips the second indexOf and start stays -1; otherwise
              // start holds the internal_error position. For example, "handshake: internal_error"
              // yields "internal_error ".
              String errl = error.toLowerCase();
              int start;
              if ((start = error.lastIndexOf(": ")) >= 0) {
                nlaError = error.substring(start + 2) + " ";
                start = -1;
              }
              if ((ex instanceof SSLHandshakeException) && (
                  errl.indexOf("access_denied") >= 0
                      || (start = errl.indexOf("internal_error")) >= 0)) {
                nlaError = (start == -1) ? "access_denied " : "internal_error ";
                // The first such TLS failure is tolerated unless nlaDegradeAvoidance is set; a
                // second one is reported as bad credentials with code 6.
                if (++tlsCount > 1 || NSIOServer.nlaDegradeAvoidance) {
                  try {
                    this.options.scriptBridge.send("W.failedNLA(\"" + escapeScript(this.options.settings.host) + ":" + escapeScript(this.options.settings.port) + "\", \"\", 6, 0);", false);
                  } catch (Exception ei) {
                  }
                  throw new UnknownHostException("Wrong Network Level Authentication credentials!");
                }
                // On that first failure, a cache entry with the CredSSP protocol is created if
                // none existed. Because portData is then non-null, the final cache write after a
                // later success is skipped and this entry is kept.
                if (tlsCount == 1 && !cacheDisabled && portData == null) {
                  portData = new int[2];
                  portData[0] = protocolConf;
                  portData[1] = 0;
                  synchronized (NSIOServer.ipSlots) {
                    try {
                      NSIOServer.ipSlots.put(portStr, portData);
                    } catch (Exception ex2) {
                    }
                  }
                }
              }

              ++tryCount;
              if (tryCount > 9) {
                throw new UnknownHostException("Max connection tries exceeded!");
              }

              // Every CredSSP failure counts as a retry. Unless the server is busy, the next
              // attempt asks for SSL only.
              if (!pauseIfServerBusy()) {
                nego = 1;
                Log.info(new StringBuilder().append("Failed during CredSSP negotiation, try now SSL: ").append(ex.getMessage()).toString());
              }
              continue;
            }

            // The four bytes are read into header and consumed through packetStream, and their
            // value is not used; they are counted when counting is on. The read is skipped if the
            // socket was cleared or closed.
            if (protocolConf == 8) {
              // CredSSP with extended data: read the 4-byte server reply that follows
              PacketWriter packet = this.packetStream;
              DataInputStream stream;
              if ((stream = this.input) != null && this.socket != null && !this.socket.isClosed()) {
                packet.rewind();
                stream.readFully(this.header, 0, 4);
                packet.readInt();
                if (countingBytes) {
                  byteCount += 4;
                }
              }
              // maxConnections holds {client, server} limits from authenticateCredSsp; the base
              // implementation leaves both at 0.
              Log.info(new StringBuilder().append("Connection with Ext. CredSSP max-client ").append(maxConnections[0]).append(maxConnections[0] != maxConnections[1] ? new StringBuilder().append(" but servers max: ").append(maxConnections[1]).toString() : "").toString());
            } else {
              Log.info(new StringBuilder().append("Connection with CredSSP max-client: ").append(maxConnections[0]).append(maxConnections[0] != maxConnections[1] ? new StringBuilder().append(" but servers max: ").append(maxConnections[1]).toString() : "").toString());
            }

            this.options.connectState = 1;
          }
          break;
        }
      }
      // Reached when negotiation is unsupported or the confirm carried no negotiation block.
      Log.info("Connection established using plain XP RDP");
      break;
    }

    // The confirmed protocol is stored per password mode, so a later connect against a busy server
    // can reuse it in the mismatch checks above.
    protocol[0] = protocolConf;
    if (this.options.settings.password.length() > 0) {
      this.options.lastProtocol = protocolConf;
    } else {
      this.options.lastProtocolPassless = protocolConf;
    }

    this.options.negotiatedProtocol = protocolConf;

    // A cache entry is written only when none existed. Flag 1 records that plain RDP succeeded
    // while negotiation flags were still sent.
    if (!cacheDisabled && portData == null) {
      int[] newData = new int[2];
      newData[0] = protocolConf;
      if (protocolConf == 0 && this.negoRetryAllowed) {
        newData[1] = 1;
      } else {
        newData[1] = 0;
      }

      synchronized (NSIOServer.ipSlots) {
        try {
          NSIOServer.ipSlots.put(portStr, newData);
        } catch (Exception ex) {
        }
      }
      return;
    }

  }

  private static String escapeScript(Object value) {
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length() + 16);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\':
          sb.append("\\\\");
          break;
        case '"':
          sb.append("\\\"");
          break;
        case '\'':
          sb.append("\\'");
          break;
        case '\r':
          sb.append("\\r");
          break;
        case '\n':
          sb.append("\\n");
          break;
        case '<':
        case '>':
          sb.append(String.format("\\u%04X", (int) c));
          break;
        default:
          if (c < 0x20 || c == 0x7F || c == 0x2028 || c == 0x2029) {
            sb.append(String.format("\\u%04X", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  /**
   * When the server is flagged busy, blocks for 500 ms by waiting on a private object that nothing
   * notifies, then returns true; an interrupt is swallowed. Callers use the result to keep their
   * current protocol choice.
   */
  private boolean pauseIfServerBusy() {
    if (this.options.serverBusy) {
      Object obj = new Object();
      try {
        synchronized (obj) {
          obj.wait(500L);
        }
      } catch (Exception ex) {
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sends the packet's bytes unchanged, with no header added, through dataBuffer, which only ever
   * grows to the largest packet sent. A null stream makes this a no-op, and the packet is reset
   * after the flush.
   */
  public final void sendPacket(PacketWriter packetWriter, DataOutputStream dataOutputStream) throws IOException {
    if (dataOutputStream == null) {
      return;
    }
    int count = packetWriter.getLength();
    byte[] bArray = this.dataBuffer;
    if (bArray.length < count) {
      bArray = new byte[count];
      this.dataBuffer = bArray;
    }
    packetWriter.copyToArray(bArray, 0, 0, count);
    dataOutputStream.write(bArray, 0, count);
    dataOutputStream.flush();
    packetWriter.reset();
  }

  /**
   * Fills the 7 bytes that newPacket reserved: TPKT version, a zero byte, the big-endian total
   * from getLength(), then the X.224 data header (length indicator 2, dataTransferCode,
   * dataFlagCode). Shares dataBuffer with sendPacket.
   */
  public final void sendDataPdu(PacketWriter packet, DataOutputStream out) throws IOException {
    if (out == null) {
      return;
    }
    int nBytes = packet.getLength();
    byte[] abyte0 = this.dataBuffer;
    if (abyte0.length < nBytes) {
      abyte0 = new byte[nBytes];
      this.dataBuffer = abyte0;
    }
    packet.setPosition(0);
    packet.writeByte((protocolVersion));
    packet.writeByte(0);
    packet.writeShortBigEndian(nBytes);
    packet.writeByte(2);
    packet.writeByte((dataTransferCode));
    packet.writeByte((dataFlagCode));
    packet.copyToArray(abyte0, 0, 0, nBytes);
    out.write(abyte0, 0, nBytes);
    out.flush();
    packet.reset();
  }

  /**
   * Same framing as sendDataPdu, but writes to the current output through its own controlBuffer.
   * It does nothing once disconnect has cleared the socket or the output stream.
   */
  public final void sendControlPdu(PacketWriter paramPacketWriter) throws IOException {
    if (this.socket != null && this.output != null) {
      int i = paramPacketWriter.getLength();
      byte[] arrayOfByte = this.controlBuffer;
      if (arrayOfByte.length < i) {
        arrayOfByte = new byte[i];
        this.controlBuffer = arrayOfByte;
      }
      paramPacketWriter.setPosition(0);
      paramPacketWriter.writeByte((protocolVersion));
      paramPacketWriter.writeByte(0);
      paramPacketWriter.writeShortBigEndian(i);
      paramPacketWriter.writeByte(2);
      paramPacketWriter.writeByte((dataTransferCode));
      paramPacketWriter.writeByte((dataFlagCode));
      paramPacketWriter.copyToArray(arrayOfByte, 0, 0, i);
      this.output.write(arrayOfByte, 0, i);
      this.output.flush();
      paramPacketWriter.reset();
    }
  }

  /**
   * Reads the rest of a packet whose first 4 bytes are already in header, rebuilds it whole in
   * receiveBuffer and copies it into a new PacketWriter. The new packet is positioned where header
   * parsing stopped, so callers continue after the length bytes. packetLen must be at least 4.
   */
  private PacketWriter readPacket(PacketWriter packetWriter, int packetLen, DataInputStream inputStream) throws IOException {
    byte[] array = this.receiveBuffer;
    if (array.length < packetLen) {
      array = new byte[packetLen];
      this.receiveBuffer = array;
    }
    inputStream.readFully(array, 4, packetLen - 4);
    PacketWriter packetWriter2 = new PacketWriter(packetLen);
    array[0] = this.header[0];
    array[1] = this.header[1];
    array[2] = this.header[2];
    array[3] = this.header[3];
    packetWriter2.copyFromArray(array, 0, 0, packetLen);
    packetWriter2.setEnd(packetLen);
    packetWriter2.setPosition(packetWriter.getPosition());
    packetWriter2.setStart(0);
    return packetWriter2;
  }

  /**
   * Like readPacket, but gives receiveBuffer itself to the PacketWriter(byte[], int, int)
   * constructor instead of copyFromArray; the header bytes are put into the buffer after that
   * call.
   */
  private PacketWriter readPacketInPlace(PacketWriter packetWriter, int packetLen, DataInputStream inputStream) throws IOException {
    byte[] buffer = this.receiveBuffer;
    if (buffer.length < packetLen) {
      buffer = new byte[packetLen];
      this.receiveBuffer = buffer;
    }
    inputStream.readFully(buffer, 4, packetLen - 4);
    PacketWriter newPacket = new PacketWriter(buffer, 0, packetLen);
    buffer[0] = this.header[0];
    buffer[1] = this.header[1];
    buffer[2] = this.header[2];
    buffer[3] = this.header[3];
    newPacket.setEnd(packetLen);
    newPacket.setPosition(packetWriter.getPosition());
    newPacket.setStart(0);
    return newPacket;
  }

  /**
   * Returns the next slow-path packet positioned at its payload, or null when not connected.
   * Fast-path packets met on the way are decoded and do not end the call.
   */
  public final PacketWriter receive() throws SessionException, McsFailureException, ProtocolException, IOException {
    int packetLen;
    PacketWriter packetWriter = this.packetStream;
    DataInputStream proxyStream = this.input;
    if (proxyStream == null) {
      return null;
    }
    ConnectionOptions conOptions = this.options;
    for (; ; ) {
      packetWriter.rewind();
      proxyStream.readFully(this.header, 0, 4);
      int type = packetWriter.readByte();
      // A first byte of 3 marks a TPKT packet with a big-endian 16-bit length in bytes 3 and 4;
      // any other value carries its length in the fast-path form.
      if (type != 3) {
        packetLen = packetWriter.readByte();
        // High bit set means a two-byte length, with the low seven bits as the high byte. A first
        // length byte reading 0x81 followed by 0x2C gives (1 << 8) + 44 = 300.
        if ((packetLen & 0x80) != 0) {
          packetLen = ((packetLen & ~0x80) << 8) + packetWriter.readByte();
        }
        if (countingBytes) {
          byteCount += packetLen;
        }
        // Low two bits zero marks fast-path; other non-3 first bytes leave the loop and are read
        // as slow-path below. Bit 7 of the first byte becomes decodeOrders' flag.
        if ((type & 3) == 0) {
          // inAvailable is the input buffered beyond this packet, measured before the body is
          // read; a negative value means the packet had not fully arrived.
          int inAvailable = proxyStream.available() - (packetLen - 4);
          // store processed packet
          conOptions.fastPathHandler.decodeOrders(readPacketInPlace(packetWriter, packetLen, proxyStream), (type & 128) != 0);
          int pending = conOptions.monitor.pending;
          int lShift;
          // Throttling starts when more than 40 are pending, or more than pendingThreshold while
          // little input is queued: under 100 bytes, and under 100 more than before decoding.
          if (pending > 40 || pending > conOptions.pendingThreshold && inAvailable >= 0
              && (lShift = proxyStream.available()) < 100 && lShift - inAvailable < 100) {
            // The wait is packetLen / 1024 and applies only if the last read was more recent than
            // that and under 6 ago; it is trimmed so delay plus wait stays at most 5. For example,
            // 8192 bytes gives 8; with a delay of 2 that becomes 6, is capped to 5, then trimmed
            // to 3.
            int sleepTime = packetLen / 1024;
            long lastReadDelay = clock.now() - lastReadTime;
            if (lastReadDelay < sleepTime && lastReadDelay < 6){
              if ((sleepTime -= (int)lastReadDelay) > 5) {
                sleepTime = (5);
              }
              if (lastReadDelay + (long)sleepTime > 5)
                sleepTime = (5 - (int)lastReadDelay);
              if (sleepTime > 0){
                // While a pause is active, the wait is skipped and reading goes on. Once
                // clock.now() is more than 20000 past pauseStart, the pause is cleared, the
                // monitor is signalled with 5 and the wait happens. Without a pause, a server that
                // is not busy at throttle level below 2 waits only 1 ms.
                if (conOptions.pauseStart > 0){
                  if (clock.now() - conOptions.pauseStart > 20000){
                    conOptions.pauseStart = 0;
                    try {
                      conOptions.monitor.signal(conOptions, 5);
                    } catch (Exception ex) {
                    }
                  }else{
                    lastReadTime = clock.now();
                    continue;
                  }
                }else{
                  if (!conOptions.serverBusy && conOptions.throttleLevel < 2)
                    sleepTime = 1;
                }
                try {
                  synchronized (this.waitMonitor) {
                    // waitMonitor is private and never notified, so this wait is a bounded sleep.
                    this.waitMonitor.wait(sleepTime);
                  }
                } catch (Exception ex) {
                }

              }
            }
          }
          lastReadTime = clock.now();
        } else {
          break;
        }
      } else {
        packetWriter.skip(1);
        // TPKT length
        packetLen = packetWriter.readShortBigEndian();
        if (countingBytes) {
          byteCount += packetLen;
        }
        break;
      }
    }

    PacketWriter data = readPacket(packetWriter, packetLen, proxyStream);
    data.skip(1);
    // The second X.224 byte must be dataTransferCode. The final skip passes the flag byte, leaving
    // the returned packet at its payload.
    int slowPathFlags = data.readByte();
    if (slowPathFlags != dataTransferCode) {
      throw new McsFailureException("Expected DT got wrong: " + slowPathFlags);
    }

    data.skip(1);

    return data;
  }


  /**
   * Like receive but without throttling: the slow-path X.224 code is returned in code[0] instead
   * of being required to be data. The mask -129 equals ~0x80.
   */
  private PacketWriter receiveWithCode(int[] code) throws SessionException, McsFailureException, ProtocolException, IOException {
    PacketWriter packetWriter = this.packetStream;
    DataInputStream dataInputStream = this.input;
    if (dataInputStream == null) {
      return null;
    }
    int packetLen;
    while (true) {
      packetWriter.rewind();
      dataInputStream.readFully(header, 0, 4);
      int type;
      if ((type = packetWriter.readByte()) == 3) {
        packetWriter.skip(1);
        packetLen = packetWriter.readShortBigEndian();
      } else if (((packetLen = packetWriter.readByte()) & 128) != 0) {
        packetLen = ((packetLen & -129) << 8) + packetWriter.readByte();
      }
      if (countingBytes) {
        byteCount += packetLen;
      }
      if ((type & 3) != 0) {
        break;
      }
      // store processed packet
      options.fastPathHandler.decodeOrders(readPacketInPlace(packetWriter, packetLen, dataInputStream), (type & 128) != 0);
    }
    PacketWriter data = readPacket(packetWriter, packetLen, dataInputStream);
    data.skip(1);
    code[0] = data.readByte();

    if (code[0] != dataTransferCode) {
      // For any code other than dataTransferCode, such as the connection confirm, 5 more bytes are
      // skipped past the two references and the class byte, leaving the position at the
      // negotiation block that connect reads.
      data.skip(5);
      return data;
    } else {
      data.skip(1);
      return data;
    }
  }

  /**
   * Returns -10 when already disconnected, otherwise 0. Socket and streams are cleared first, so
   * receive and sendControlPdu stop using them. Then the connection state is reset, a disconnect
   * request may be sent, and input, output and socket are closed, each ignoring errors. socketLock
   * is held throughout, including the 200 ms wait.
   */
  public final int disconnect() {
    int disType = 0;
    DataInputStream inputStream;
    DataOutputStream ouputSteam;
    Socket lsocket;
    synchronized (this.socketLock) {
      lsocket = this.socket;
      if (lsocket == null) {
        Log.info("RdpSocket null");
        return -10;
      } else {
        inputStream = this.input;
        ouputSteam = this.output;
        this.socket = null;
        this.input = null;
        this.output = null;

        ConnectionOptions.resetState(this.options);

        try {
          if (ouputSteam != null) {
            ouputSteam.flush();
          }
        } catch (Exception ex) {
        }

        // decide whether a disconnect request is sent
        if (this.options != null) {
          // alternateMode selects the railDisconnectRequest switch, otherwise
          // rdpTcpDisconnectRequest decides; a positive localMode suppresses the request either
          // way.
          if (this.options.alternateMode) {
            if (NSIOServer.railDisconnectRequest) {
              disType = 1;
            }
          } else {
            if (NSIOServer.rdpTcpDisconnectRequest) {
              disType = 1;
            }
          }

          if (this.options.localMode > 0) {
            disType = 0;
          }
        }

        if (disType != 0) {
          Log.info("Real disconnect with disconnect request!");
          try {
            if (ouputSteam != null) {
              // disconnect request packet
              PacketWriter disPacket = newPacket(2);
              disPacket.writeByte(33);
              disPacket.writeByte(128);
              disPacket.markEnd();
              int disSize = disPacket.getLength();
              byte[] disBuf = new byte[disSize];
              disPacket.setPosition(0);
              disPacket.writeByte(protocolVersion);
              disPacket.writeByte(0);
              disPacket.writeShortBigEndian(disSize);
              disPacket.writeByte(2);
              disPacket.writeByte(dataTransferCode);
              disPacket.writeByte(dataFlagCode);
              disPacket.copyToArray(disBuf, 0, 0, disSize);
              ouputSteam.write(disBuf, 0, disSize);
              ouputSteam.flush();
              disPacket.reset();
            }
            // The streams are closed only after a 200 ms wait following the request.
            Object obj = new Object();
            Object object = obj;
            synchronized (obj) {
              object.wait(200L);
            }
          } catch (Exception ex) {
          }
          try {
            if (ouputSteam != null) {
              ouputSteam.flush();
            }
          } catch (Exception ex) {
          }
        } else {
          Log.info("Real disconnect!");
        }

        try {
          if (inputStream != null) {
            inputStream.close();
          }
        } catch (Exception ex) {
        }

        try {
          if (ouputSteam != null) {
            ouputSteam.close();
          }
        } catch (Exception ex) {
        }

        try {
          if (lsocket != null) {
            lsocket.close();
          }
        } catch (Exception ex) {
        }

        return 0;

      }
    }
  }

  /**
   * Builds and sends the X.224 connection request. It holds a TPKT header, a length indicator of
   * packetLen - 5, connectRequestCode, zero references and class, an optional cookie line ending
   * in CR LF and, when negotiation is allowed, an 8-byte negotiation request.
   */
  private void sendConnectRequest(int nego) throws IOException {
    String cookie;
    String cookiePrefix = "Cookie: mstshash=";
    cookie = this.options.settings.userName;
    // Cookie priority: the user name cut to 9 characters with the mstshash prefix, then
    // NSIOServer.defaultRdpCookie, then options.cookie; both overrides are sent without the
    // prefix.
    if (cookie.length() > 9) {
      cookie = cookie.substring(0, 9);
    }

    // global cookie overrides the user name
    if (NSIOServer.defaultRdpCookie.length() > 0) {
      cookie = NSIOServer.defaultRdpCookie;
      cookiePrefix = "";
    }

    // custom cookie option overrides both
    if (this.options.cookie.length() > 0) {
      cookie = this.options.cookie;
      cookiePrefix = "";
    }

    // Example: "administrator" becomes "administr", so the cookie takes 17 + 9 + 2 = 28 bytes.
    // With the negotiation block the packet is 11 + 28 + 8 = 47 bytes and its length indicator is
    // 42. An empty cookie adds nothing.
    int nCookieLen = 0;
    if (cookie.length() > 0) {
      nCookieLen += cookiePrefix.length() + cookie.length() + 2;
    }
    int extNegoLEn = 0;
    if (this.options.negotiationSupported && negoRetryAllowed) {
      extNegoLEn = 8;
    }

    int packetLen = 4 + 1 + 1 + 2 + 2 + 1 + nCookieLen + extNegoLEn;
    PacketWriter inData = new PacketWriter(packetLen);

    inData.writeByte((protocolVersion));
    inData.writeByte(0);
    inData.writeShortBigEndian(packetLen);
    inData.writeByte(packetLen - 5);
    inData.writeByte((connectRequestCode)); // tpdu code
    inData.writeShortBigEndian(0);  // dst ref
    inData.writeShortBigEndian(0);  // src ref
    inData.writeByte(0);  // class
    // cookie mstshash for load balancing
    if (cookie.length() > 0) {
      if (cookiePrefix.length() > 0) {
        inData.writeString(cookiePrefix, cookiePrefix.length());
      }
      inData.writeString(cookie, cookie.length());
      inData.writeByte(13);
      inData.writeByte(10);
    }
    // negotiation request
    if (this.options.negotiationSupported && negoRetryAllowed) {
      inData.writeByte(1);  // type
      inData.writeByte(0);  // flags
      inData.writeShort(8);  // length

      // decide security layers to request
      int reqNego = (8 == nego ? 3 | 8 : 2 == nego ? 3 : nego);
      inData.writeInt(reqNego);
    }
    inData.markEnd();

    // The array is sized to packetLen, so exactly the computed length is written.
    byte[] conRequest = new byte[packetLen];
    inData.copyToArray(conRequest, 0,0,inData.getLength());
    output.write(conRequest, 0, conRequest.length);
    output.flush();
  }

  /**
   * The base hook does no handshake; connect treats a normal return as an established SSL layer.
   */
  protected Socket wrapSocket(Socket socket) throws IOException, KeyManagementException, NoSuchAlgorithmException {
    return socket;
  }

  /**
   * The base hook does nothing; connect treats a normal return as a completed CredSSP exchange and
   * reads cMax as {client, server} limits for logging.
   */
  protected void authenticateCredSsp(Socket socket, long[] cMax){}

  // Data members
  private Object idleLock = new Object();
  /**
   * Cleared after a failed guarded send. From then on, connection requests omit the negotiation
   * block and plainRetry is no longer re-armed.
   */
  private boolean negoRetryAllowed = true;
  /**
   * Written under socketLock, but read without it by receive and sendControlPdu.
   */
  protected volatile Socket socket = null;
  protected volatile DataInputStream input = null;
  protected volatile DataOutputStream output = null;
  protected ConnectionOptions options = null;
  /**
   * When true, connect starts plain, skips the ipSlots lookup and stores no new entry.
   */
  private boolean cacheDisabled = false;
  private int pendingOpens = 0;

  /**
   * TPKT and X.224 values used to frame outgoing packets and to check incoming ones: TPKT version,
   * data flag byte, and the data, connection request and connection confirm codes.
   */
  private static int protocolVersion = 3;
  private static int dataFlagCode = 128;
  private static int dataTransferCode = 240;
  private static int connectRequestCode = 224;
  private static int confirmCode = 208;

  private boolean countingBytes = false;
  private int byteCount = 0;

  /**
   * Holds the first 4 bytes of each incoming packet; packetStream parses them, and readPacket and
   * readPacketInPlace copy them into receiveBuffer.
   */
  private byte[] header = new byte[4];

  private int sentCount = 0;
  private int recvCount = 0;

  private PacketWriter packetStream;
  private Object waitMonitor = new Object();

  /**
   * Time of the last fast-path read, used by receive's throttling.
   */
  private long lastReadTime = clock.now();
  /**
   * Reusable buffers, grown on demand, for control sends, data sends and receives.
   */
  private byte[] controlBuffer = new byte[10000];
  private byte[] dataBuffer = new byte[10000];
  private byte[] receiveBuffer = new byte[10000];

  /**
   * Guards the swap of socket, input and output between connect and disconnect.
   */
  protected Object socketLock = new Object();
}
