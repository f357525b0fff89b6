/*
 * Opens the TCP connection to an RDP server and can then upgrade it in place, either by wrapping
 * it in a client-mode TLS socket or by handing it to HybridNegotiator, which returns a replacement
 * socket and streams. createSocket2 tunes the plain socket from NSIOServer's static flags, picking
 * buffer sizes by whether the target address looks private, and may redirect the connection to
 * another loopback address. Both upgrade methods swap the inherited socket, input and output
 * fields under the inherited lock, and only while socket and output are still non-null, so a close
 * that happened meanwhile aborts the upgrade. Failures leave through sneakyThrow, checked ones
 * included.
 */
package app.rdp.net;

import com.Logger;
import com.selranex.socketjw.ExceptionText;
import com.selranex.socketjw.NSIOServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import hybrid.HybridNegotiator;

public final class SecureRdpConnection extends RdpConnection {

    /**
     * Static, so every connection and every negotiateSSL call passes this same array to
     * SSLContext.init as its trust managers.
     */
    private static TrustManager[] trustManagers = {new TrustAllManager()};

    public SecureRdpConnection(RdpSettings settings) {
        super(settings, false);
    }

    @Override
    protected final Socket createSocket2(InetAddress ip, int port) {
        Socket p_socket = null;
        try {
            // Any socket already held in the inherited field goes to closeSocket before a new one
            // is made.
            if (socket != null) closeSocket();

            p_socket = new Socket();

            if (NSIOServer.rdpKeepAlive) {
                try {
                    p_socket.setKeepAlive(true);
                } catch (Exception ex) {
                }
            }

            // Records whether the RDP-wide no-delay setting succeeded, so the private-address rule
            // below does not apply it again.
            boolean rdpTcpDelaySet = false;
            if (NSIOServer.rdpTcpNoDelay) {
                try {
                    p_socket.setTcpNoDelay(true);
                    rdpTcpDelaySet = true;
                    Logger.log("No tcp delay to rdp server!");
                } catch (Exception ex) {
                    Logger.log("Failed to set tcp delay!");
                }
            }

            // Socket options depend on whether the target is a private or a public address
            if (NSIOServer.localSendBufferSize > 0 || NSIOServer.remoteSendBufferSize > 0 || NSIOServer.localReceiveBufferSize > 0 || NSIOServer.remoteReceiveBufferSize > 0 || NSIOServer.localTcpNoDelay) {
                // Classification works on the address text: 10., 127., 192.168. and the IPv6
                // loopback in both spellings count as private, and every other form, including
                // other IPv6 addresses, counts as public.
                String addressCon = ip.getHostAddress();
                boolean isPublicIp = false;
                if (addressCon.startsWith("10.") || addressCon.startsWith("127.") || addressCon.startsWith("192.168.") || addressCon.equals("::1") || addressCon.equals("0:0:0:0:0:0:0:1")) {
                } else if (addressCon.startsWith("172.")) {
                    String ipPartSecond = addressCon.substring(4);
                    int ipPartSecondIndex = ipPartSecond.indexOf(".");
                    if (ipPartSecondIndex >= 0) {
                        try {
                            int ipSecond = Integer.parseInt(ipPartSecond.substring(0, ipPartSecondIndex));
                            if (ipSecond > 15 && ipSecond < 32) {
                            } else {
                                isPublicIp = true;
                            }
                        } catch (Exception ex) {
                            isPublicIp = true;
                        }

                    } else {
                        isPublicIp = true;
                    }
                } else {
                    isPublicIp = true;
                }


                // Only the sizes for the matching class are applied; a zero or negative setting
                // keeps the OS default, and a size the socket rejects is ignored.
                if (!isPublicIp && NSIOServer.localReceiveBufferSize > 0) {
                    try {
                        p_socket.setReceiveBufferSize(NSIOServer.localReceiveBufferSize);
                    } catch (Exception ex) {
                    }
                }

                if (!isPublicIp && NSIOServer.localSendBufferSize > 0) {
                    try {
                        p_socket.setSendBufferSize(NSIOServer.localSendBufferSize);
                    } catch (Exception ex) {
                    }
                }

                if (isPublicIp && NSIOServer.remoteReceiveBufferSize > 0) {
                    try {
                        p_socket.setReceiveBufferSize(NSIOServer.remoteReceiveBufferSize);
                    } catch (Exception ex) {
                    }
                }

                if (isPublicIp && NSIOServer.remoteSendBufferSize > 0) {
                    try {
                        p_socket.setSendBufferSize(NSIOServer.remoteSendBufferSize);
                    } catch (Exception ex) {
                    }
                }

                // Applies only to private targets, and only when the RDP-wide setting did not
                // already succeed, so a failed rdpTcpNoDelay attempt is retried here for private
                // addresses.
                if (!isPublicIp && !rdpTcpDelaySet && NSIOServer.localTcpNoDelay) {
                    try {
                        p_socket.setTcpNoDelay(true);
                        Logger.log("Set tcp no delay for localhost!");
                    } catch (Exception ex) {
                        Logger.log("Failed to set tcp delay!");
                    }
                }
            }

            // The address chosen in this block replaces the destination ip; no local bind is made.
            // It needs both a global mode above zero and the per-connection switch.
            if (NSIOServer.loopbackBindMode > 0 && settings.loopbackBindEnabled) {
                String bindIp = settings.loopbackBindAddress;
                // uIP notes whether an address was configured before this call; below, it limits
                // the permission check to addresses generated during this call.
                boolean uIP = (bindIp.length() > 0) ? true : false;
                try {
                    // A loopback target without a configured address gets a random 127.x.x.x address
                    if (bindIp.length() > 0 || (!ip.getHostAddress().startsWith("127.") && !ip.getHostAddress().equals("::1") && !ip.getHostAddress().equals("0:0:0:0:0:0:0:1"))) {
                        // The configured text replaces the target only when longer than eight
                        // characters; with an empty value and a non-loopback target, ip stays as
                        // given. A failed lookup empties bindIp.
                        if (bindIp.length() > 8) {
                            try {
                                ip = InetAddress.getByName(bindIp);
                            } catch (Exception ex) {
                                bindIp = "";
                            }
                        }
                    } else {
                        Random r = new Random();
                        for (int i_2 = 0; i_2 < 10; i_2++) {
                            int bu_1 = r.nextInt((int) 255);
                            int bu_2 = r.nextInt((int) 255);
                            int bu_3 = r.nextInt((int) 255);
                            if (bu_1 >= 0 && bu_2 >= 0 && bu_3 >= 0 && ((bu_1 != 0 || bu_2 != 0 || bu_3 >= (int) 10) && (bu_1 != (int) 255 || bu_2 != (int) 255 || bu_3 != (int) 255))) {
                                bindIp = "127." + bu_1 + "." + bu_2 + "." + bu_3;
                                break;
                            }
                        }

                        if (bindIp.length() > 8) {
                            try {
                                ip = InetAddress.getByName(bindIp);
                                // In mode 1 the generated address is stored in settings, so later
                                // calls take the configured branch above and reuse it.
                                if (NSIOServer.loopbackBindMode == 1) settings.loopbackBindAddress = bindIp;
                            } catch (Exception ex) {
                                bindIp = "";
                            }
                        }
                    }

                } catch (Exception ex) {
                }

                // If connecting to a freshly generated address fails with a message containing
                // "permission denied: ", redirection is switched off and the stored address
                // cleared on this settings object before the error is rethrown.
                if (bindIp.length() > 0 && !uIP) {
                    try {
                        // Every connect path waits at most 3000 ms.
                        p_socket.connect(new InetSocketAddress(ip, port), 3000);
                    } catch (IOException io) {
                        if (ExceptionText.describe(io).toLowerCase().indexOf("permission denied: ") >= 0) {
                            settings.loopbackBindEnabled = false;
                            settings.loopbackBindAddress = "";
                        }
                        throw io;
                    }
                } else {
                    p_socket.connect(new InetSocketAddress(ip, port), 3000);
                }
            } else {
                p_socket.connect(new InetSocketAddress(ip, port), 3000);
            }

            Logger.log("Socket: " + p_socket.getLocalSocketAddress().toString() + " > " + p_socket.getRemoteSocketAddress().toString() + " > buffer_size_receive: " + p_socket.getReceiveBufferSize() + " buffer_size_send: " + p_socket.getSendBufferSize() + (p_socket.getTcpNoDelay() ? " > tcp_no_delay: true" : ""));

            return p_socket;
        } catch (Throwable t) {
            // Closes the partly set-up socket so a failed call leaves nothing open, then rethrows
            // the original throwable.
            if (p_socket != null) {
                try {
                    p_socket.close();
                } catch (IOException ignored) {
                }
            }
            // sneakyThrow never returns; the throw only satisfies the compiler's flow check.
            throw sneakyThrow(t);
        }
    }


    /**
     * This method will negotiate ssl with the new connection.
     */
    @Override
    protected final Socket negotiateSSL(Socket base_socket) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        try {
            SecureRandom random;
            SSLSocket super_socket;

            SSLContext ssl_context = SSLContext.getInstance("SSL");

            try {
                // SHA1PRNG is preferred; if the provider lacks it, the default SecureRandom is
                // used.
                random = SecureRandom.getInstance("SHA1PRNG");
            } catch (Exception ex) {
                random = new SecureRandom();
            }

            // Key managers are left to the provider default; trust decisions come from the shared
            // trustManagers.
            ssl_context.init(null, trustManagers, random);

            SSLSocketFactory factory = ssl_context.getSocketFactory();
            // Wraps the already connected socket; with autoClose true, closing the SSL socket also
            // closes base_socket.
            super_socket = (SSLSocket) factory.createSocket(base_socket, base_socket.getInetAddress().getHostAddress(), base_socket.getPort(), true);

            // The swap is refused if socket or output has been cleared, meaning the connection
            // closed while the wrapper was built. After it, all reads and writes go through the
            // TLS streams.
            synchronized (lock) {
                if (socket == null || output == null) {
                    Logger.log("Rdp-socket was closed by SSL - negotiateSSL");
                    throw new Exception("Rdp-socket was closed by SSL");
                }
                socket = super_socket;
                input = new DataInputStream(super_socket.getInputStream());
                output = new DataOutputStream(super_socket.getOutputStream());
            }

            // Client mode must be set before getSession, which starts the handshake and blocks
            // until it ends; if the handshake fails, getPeerCertificates throws.
            super_socket.setUseClientMode(true);

            SSLSession session = super_socket.getSession();
            // Index 0 is the server's own certificate, first in the peer chain.
            Certificate certificate = session.getPeerCertificates()[0];

            // Log the negotiated encryption of the server
            if (certificate.getPublicKey() instanceof RSAPublicKey) {
                RSAPublicKey rsaPublicKey = (RSAPublicKey) certificate.getPublicKey();
                // Key size is the modulus bit length, for example 2048 for a 2048-bit RSA key.
                Logger.log("RDP encryption: " + session.getCipherSuite() + " > RSA key size: " + rsaPublicKey.getModulus().bitLength() + " " + session.getProtocol());
            } else {
                Logger.log("RDP encryption: " + session.getCipherSuite() + " " + session.getProtocol());
            }

            return super_socket;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * This method will attempt to negotiate hybrid encryption
     */
    @Override
    protected final void negotiateHybrid(Socket base_socket) {
        try {
            Object modified;
            Object[] data;

            try {
                // The raw socket and stored credentials go in; the returned Object array is read
                // as socket, input stream and output stream in that order, and any other shape
                // fails with a cast or index exception.
                modified = HybridNegotiator.negotiate(settings, base_socket, settings.credentials.serverName, settings.credentials.userName, settings.credentials.domain, settings.credentials.password, settings.credentials.workstation);
                data = (Object[]) modified;

                // update the socket
                synchronized (lock) {
                    // Same guard as in negotiateSSL: a connection closed during negotiation is not
                    // revived by the swap.
                    if (socket == null || output == null) {
                        Logger.log("Rdp-socket was closed by SSL - negotiateHybrid");
                        throw new Exception("Rdp-socket was closed by SSL");
                    }
                    socket = (Socket) data[0];
                    input = (DataInputStream) data[1];
                    output = (DataOutputStream) data[2];
                }
            } catch (Exception ex) {
                // Every Exception, including the closed-socket one, becomes a plain Exception
                // carrying only its message, so callers see the text but not the original type or
                // cause; Errors skip this and go to the outer catch.
                throw new Exception(ex.getMessage());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable passes through unchanged; the
        // return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
