/*
 * Opens and prepares the client TCP socket for an RDP connection, then layers SSL and CredSSP over
 * it by replacing the inherited socket, input and output fields. connectSocket applies keep-alive,
 * no-delay and buffer sizes, classifies the target as local or remote, and may bind to a
 * configured or random loopback source address or redirect a loopback target to a random loopback
 * address. wrapSocket and authenticateCredSsp each require that socket and output are still set,
 * and swap all three stream fields together under socketLock. Any failure is passed on unchanged
 * through rethrow.
 */
package app.mcs;

import com.Log;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketUtil;
import credssp.CredentialEncryptor;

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

public final class RdpSocketNegotiator extends RdpConnection
{

/** The trust managers. */
private static TrustManager[] trustManagers = new TrustManager[] { new AcceptAllTrustManager() };

/**
 * Instance a new connector, which can be used to connect to
 * an RDP-server.
 * @param options the RDP-options
 */
public RdpSocketNegotiator(final ConnectionOptions options)
{
 super(options, false);
}//RdpSocketNegotiator

/**
 * Connect to the socket.
 * @param inetAddress the address to connect
 * @param port the port to connect
 * @return the connected socket
 */
@Override
protected final Socket connectSocket(InetAddress inetAddress, final int port)
{
 Socket _socket = null;
 try
 {
  // A socket already held by this connection is disconnected first, so a reconnect does not leave
  // the previous one open.
  if ( socket != null )
  {
   disconnect();
  }//if

  _socket = new Socket();

  // Remembers whether the global no-delay setting took effect, so the local-peer no-delay step
  // below does not set it again.
  boolean _tcpNoDelaySet = false;
  if ( NSIOServer.tcpKeepAlive )
  {
   // A failed option is only logged; the connect still proceeds.
   try
   {
    _socket.setKeepAlive(true);
   }
   catch ( final Exception exception )
   {
    Log.log("Failed to set keep alive!");
   }//try
  }//if
  if ( NSIOServer.tcpNoDelayClient )
  {
   try
   {
    _socket.setTcpNoDelay(true);
    _tcpNoDelaySet = true;
   }
   catch ( final Exception exception )
   {
    Log.log("Failed to set tcp delay!");
   }//try
  }//if
  // Stays empty if the address cannot be read; an empty string matches none of the local prefixes
  // below and so counts as remote.
  String _addressString = "";
  //Check, if this is a localhost address
  boolean _localhost = false;
  try
  {
   _addressString = inetAddress.getHostAddress();
   // Only IPv4 loopback counts as localhost here; IPv6 loopback is recognised only in the wider
   // local-network check.
   _localhost = _addressString.startsWith("127.");
  }
  catch ( final Exception exception )
  {
   _addressString = "";
  }//try
  // Runs only when some buffer size is configured (negative means unset) or no-delay for local
  // peers is enabled.
  if ( NSIOServer.localSendBuffer >= 0 || NSIOServer.remoteSendBuffer >= 0 || NSIOServer.localReceiveBuffer >= 0 || NSIOServer.remoteReceiveBuffer >= 0 || NSIOServer.tcpNoDelayLocalhostClient )
  {
   // True means remote; cleared for loopback, 10.x, 192.168.x, IPv6 loopback and 172.16 to 172.31.
   boolean _noLocalhost = true;
   //Check, if this is a local network address
   if ( _addressString.startsWith("10.") || _localhost || _addressString.startsWith("192.168.") || _addressString.equals("::1") || _addressString.equals("0:0:0:0:0:0:0:1") )
   {
    _noLocalhost = false;
   }
   else
   if ( _addressString.startsWith("172.") )
   {
    String _sNumber = _addressString.substring(4);
    int _iPos = _sNumber.indexOf(".");
    if ( _iPos >= 0 )
    {
     int _iNumber = 0;
     try
     {
      _iNumber = Integer.parseInt(_sNumber.substring(0, _iPos));
      if ( _iNumber > 15 && _iNumber < 32 )
      {
       _noLocalhost = false;
      }//if
     }
     catch ( final Exception ignore )
     {

     }//try
    }//if
   }//if
   // Local or remote sizes are chosen by the classification above; zero is still passed to the
   // socket, and a rejected size is silently ignored.
   if ( _noLocalhost == false && NSIOServer.localReceiveBuffer >= 0 )
   {
    try
    {
     _socket.setReceiveBufferSize(NSIOServer.localReceiveBuffer);
    }
    catch ( final Exception ignore )
    {
    }//try
   }//if
   if ( _noLocalhost == false && NSIOServer.localSendBuffer >= 0 )
   {
    try
    {
     _socket.setSendBufferSize(NSIOServer.localSendBuffer);
    }
    catch ( final Exception ignore )
    {
    }//try
   }//if
   if ( _noLocalhost == true && NSIOServer.remoteReceiveBuffer >= 0 )
   {
    try
    {
     _socket.setReceiveBufferSize(NSIOServer.remoteReceiveBuffer);
    }
    catch ( final Exception ignore )
    {
    }//try
   }//if
   if ( _noLocalhost == true && NSIOServer.remoteSendBuffer >= 0 )
   {
    try
    {
     _socket.setSendBufferSize(NSIOServer.remoteSendBuffer);
    }
    catch ( final Exception ignore )
    {
    }//try
   }//if
   // The extra no-delay for local peers is applied only when the global client flag did not
   // already set it.
   if ( _noLocalhost == false )
   {
    if ( _tcpNoDelaySet == false && NSIOServer.tcpNoDelayLocalhostClient )
    {
     try
     {
      _socket.setTcpNoDelay(true);
     }
     catch ( final Exception exception )
     {
      Log.log("Failed to set tcp delay!");
     }//try
    }//if
   }//if
  }//if
  // A non-empty value is a local source address to bind; "*" instead asks for a random loopback
  // source, drawn only when the target is IPv4 loopback.
  String _sNewAddress = NSIOServer.rdpHtml5Address;
  boolean _bWildcard = false;
  if ( _sNewAddress.length() > 0 )
  {
   if ( _sNewAddress.equals("*") )
   {
    _sNewAddress = "";
    _bWildcard = true;
    if ( _localhost )
    {
     //Set a random IP
     final Random _r = new Random();
     int _i1 = -1;
     int _i2 = -1;
     int _i3 = -1;
     String _sIP = "";
     int _i = 0;
     String _sCgiFilter = "";
     if ( NSIOServer.localRandomRdpMode > 0 )
     {
      if ( this.options.unknownPrintProtocol )
      {
       _sCgiFilter = this.options.cgiFilter;
      }//if
     }//if
     try
     {
      for ( _i = 0; _i < 10; _i++ )
      {
       _i1 = _r.nextInt(255);
       _i2 = _r.nextInt(255);
       _i3 = _r.nextInt(255);
       if ( _i1 >= 0 && _i2 >= 0 && _i3 >= 0 && ( _i1 != 0 || _i2 != 0 || _i3 >= 10 ) && ( _i1 != 255 || _i2 != 255 || _i3 != 255 ) )
       {
        _sIP = "127." + _i1 + "." + _i2 + "." + _i3;
        if ( _addressString.equals(_sIP) == false && _sCgiFilter.equals(_sIP) == false )
        {
         _sNewAddress = _sIP;
         break;
        }//if
        else
        {
         _sIP = "";
        }//else
       }//if
       // When all ten draws fail, the candidate has been cleared, so the source address ends up
       // empty.
       if ( _i >= 9 )
       {
        _sNewAddress = _sIP;
        break;
       }//if
      }//for
     }
     catch ( final Throwable ignore )
     {
      //Fail silently
     }//try
    }//if
   }//if
   if ( ( _localhost == false || _sNewAddress.length() <= 8 ) && ( _localhost || _sNewAddress.length() <= 0 || _bWildcard ) )
   {
    Log.log("First failed to bind to local remote rdp html5: " + _localhost);
    _sNewAddress = "";
   }//if
  }//if

  // In random mode with unknownPrintProtocol set, a loopback target may be redirected to a random
  // loopback address stored in cgiFilter.
  if ( NSIOServer.localRandomRdpMode > 0 )
  {
   if ( this.options.unknownPrintProtocol )
   {
    String _sCgiFilter = this.options.cgiFilter;
    boolean _filter = false;
    // Records whether a cgiFilter existed on entry; only a freshly drawn one takes the first
    // connect branch below, which can clear these options.
    if ( _sCgiFilter.length() > 0 )
    {
     _filter = true;
    }//if
    try
    {
     String _hostAddress = null;
     // A new target is drawn only when no cgiFilter is stored and the target is IPv4 or IPv6
     // loopback; the draw avoids the chosen source address and the original target.
     if ( _sCgiFilter.length() <= 0 && ( ( _hostAddress = inetAddress.getHostAddress() ).startsWith("127.") || _hostAddress.equals("::1") || _hostAddress.equals("0:0:0:0:0:0:0:1") ) )
     {
      //Set a random IP
      final Random _r = new Random();
      int _i1 = -1;
      int _i2 = -1;
      int _i3 = -1;
      String _sIP = "";
      int _i = 0;
      for ( _i = 0; _i < 10; _i++ )
      {
       _i1 = _r.nextInt(255);
       _i2 = _r.nextInt(255);
       _i3 = _r.nextInt(255);
       if ( _i1 >= 0 && _i2 >= 0 && _i3 >= 0 && ( _i1 != 0 || _i2 != 0 || _i3 >= 10 ) && ( _i1 != 255 || _i2 != 255 || _i3 != 255 ) )
       {
        _sIP = "127." + _i1 + "." + _i2 + "." + _i3;
        if ( _sNewAddress.equals(_sIP) == false && _addressString.equals(_sIP) == false )
        {
         _sCgiFilter = _sIP;
         break;
        }//if
        else
        {
         _sIP = "";
        }//else
       }//if
       if ( _i >= 9 )
       {
        _sCgiFilter = _sIP;
        break;
       }//if
      }//for
      // Length above 8 rejects the empty result of failed draws; the target is replaced, and only
      // mode 1 saves it in options so the next call reuses it through the else branch.
      if ( _sCgiFilter.length() > 8 )
      {
       try
       {
        inetAddress = InetAddress.getByName(_sCgiFilter);
        if ( NSIOServer.localRandomRdpMode == 1 )
        {
         this.options.cgiFilter = _sCgiFilter;
        }//if
       }
       catch ( final Exception exception )
       {
        // On a resolve failure the filter is cleared, so the plain connect paths below use the
        // original target.
        _sCgiFilter = "";
       }//try
      }//if
     }//if
     else
     if ( _sCgiFilter.length() > 8 )
     {
      try
      {
       inetAddress = InetAddress.getByName(_sCgiFilter);
      }
      catch ( final Exception exception )
      {
       _sCgiFilter = "";
      }//try
     }//if
    }
    catch ( final Exception ignore )
    {
     //Fail silently
    }//try

    // A bind failure falls back to bind(null), an ephemeral port on any local address; every
    // connect here uses a 3000 ms timeout.
    if ( _sCgiFilter.length() > 0 && _filter == false )
    {
     try
     {
      if ( _sNewAddress.length() > 0 )
      {
       try
       {
        _socket.bind(new InetSocketAddress(_sNewAddress, 0));
       }
       catch ( final Exception bindException )
       {
        _socket.bind(null);
        Log.log("Second failed to bind to local remote rdp html5: " + _sNewAddress);
       }//try
       _socket.connect(new InetSocketAddress(inetAddress, port), 3000);
      }
      else
      {
       _socket.connect(new InetSocketAddress(inetAddress, port), 3000);
      }
     }
     catch ( final IOException exception )
     {
      final String _exceptionMessage = WebSocketUtil.stackTraceToString(exception).toLowerCase();
      // The stack trace is lower-cased, so the match ignores case; on a match the random-loopback
      // options are switched off before the exception is thrown on, so the next attempt uses the
      // original target.
      if ( _exceptionMessage.indexOf("permission denied: ") >= 0 )
      {
       this.options.unknownPrintProtocol = false;
       this.options.cgiFilter = "";
      }//if
      throw exception;
     }//try
    }
    else
    if ( _sNewAddress.length() > 0 )
    {
     try
     {
      _socket.bind(new InetSocketAddress(_sNewAddress, 0));
     }
     catch ( final Exception bindException )
     {
      _socket.bind(null);
      Log.log("Third failed to bind to local remote rdp html5: " + _sNewAddress);
     }//try
     _socket.connect(new InetSocketAddress(inetAddress, port), 3000);
    }
    else
    {
     _socket.connect(new InetSocketAddress(inetAddress, port), 3000);
    }//else
   }
   else
   {
    if ( _sNewAddress.length() > 0 )
    {
     try
     {
      _socket.bind(new InetSocketAddress(_sNewAddress, 0));
     }
     catch ( final Exception bindException )
     {
      _socket.bind(null);
      Log.log("Fourth failed to bind to local remote rdp html5: " + _sNewAddress);
     }//try
     _socket.connect(new InetSocketAddress(inetAddress, port), 3000);
    }
    else
    {
     _socket.connect(new InetSocketAddress(inetAddress, port), 3000);
    }//else
   }//if
  }
  else
  {
   // Without random mode, the same bind-then-connect order applies: bind must precede connect for
   // the source address to take effect.
   if ( _sNewAddress.length() > 0 )
   {
    try
    {
     _socket.bind(new InetSocketAddress(_sNewAddress, 0));
    }
    catch ( final Exception bindException )
    {
     _socket.bind(null);
     Log.log("Fourth failed to bind to local remote rdp html5: " + _sNewAddress);
    }//try
    _socket.connect(new InetSocketAddress(inetAddress, port), 3000);
   }
   else
   {
    _socket.connect(new InetSocketAddress(inetAddress, port), 3000);
   }//else
  }//if
  // Logging only; a failure reading addresses or options does not affect the returned socket.
  try
  {
   Log.log("Socket: " + _socket.getLocalSocketAddress().toString() + " > " + _socket.getRemoteSocketAddress().toString() + " > buffer_size_receive: " + _socket.getReceiveBufferSize() + " buffer_size_send: " + _socket.getSendBufferSize() + ( _socket.getTcpNoDelay() ? " > tcp_no_delay: true" : "" ));
  }
  catch ( final Exception ignore )
  {
   //Ignore
  }//try
  return _socket;
 }
 catch ( final Throwable throwable )
 {
  // Any failure closes the half-prepared socket before passing the error on, so it is not left
  // open.
  if ( _socket != null )
  {
   try
   {
    _socket.close();
   }
   catch ( final IOException ignore )
   {
   }//try
  }//if
  // The throw keyword satisfies the return requirement; rethrow itself never returns.
  throw rethrow(throwable);
 }//try
}//connectSocket

/**
 * Wraps the existing socket in an SSL socket.
 * @param socket the socket to wrap
 * @return the wrapped SSL socket
 * @throws KeyManagementException on error
 * @throws IOException on error
 * @throws NoSuchAlgorithmException on error
 */
@Override
protected final Socket wrapSocket(final Socket socket) throws IOException, KeyManagementException, NoSuchAlgorithmException
{
 try
 {
  // Null key managers mean no client certificate is offered; the trust decisions come from the
  // shared static trustManagers array.
  final SSLContext _cx = SSLContext.getInstance("SSL");
  SecureRandom _sr = null;
  try
  {
   // SHA1PRNG is preferred; if that algorithm is unavailable the default SecureRandom is used.
   _sr = SecureRandom.getInstance("SHA1PRNG");
  }
  catch ( final Exception exception )
  {
   _sr = new SecureRandom();
  }//try
  _cx.init(null, trustManagers, _sr);
  final SSLSocketFactory _f = _cx.getSocketFactory();

  // Layered over the already connected socket with autoClose true, so closing the SSL socket also
  // closes the underlying one.
  final SSLSocket _s = (SSLSocket)_f.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
  synchronized(socketLock)
  {
   // A null socket or output means the connection was closed meanwhile; aborting avoids installing
   // streams on a closed connection, and the three fields are swapped together under the lock.
   if ( this.socket == null || output == null )
   {
    Log.log("Rdp-socket was closed by SSL - negotiateSSL");
    throw new Exception("Rdp-socket was closed by SSL");
   }//if
   this.socket = _s;
   this.input = new DataInputStream(_s.getInputStream());
   this.output = new DataOutputStream(_s.getOutputStream());
  }//synchronized
  // getSession starts the handshake if it has not yet run.
  final SSLSession _session = _s.getSession();
  try
  {
   // Certificate details are only logged, e.g. a modulus bit length of 2048; any failure reading
   // them is ignored.
   final Certificate _certificate = _session.getPeerCertificates()[0];
   if ( ( _certificate.getPublicKey() instanceof RSAPublicKey ) == false )
   {
    Log.log("RDP encryption: " + _session.getCipherSuite() + " " + _session.getProtocol());
   }
   else
   {
    final RSAPublicKey _key = (RSAPublicKey)_certificate.getPublicKey();
    Log.log("RDP encryption: " + _session.getCipherSuite() + " > RSA key size: " + _key.getModulus().bitLength() + " " + _session.getProtocol());
   }//if
  }
  catch ( final Exception exception )
  {
   //ignore
  }//try
  return _s;
 }
 catch ( final Throwable throwable )
 {
  throw rethrow(throwable);
 }//try
}//wrapSocket

/**
 * Authenticate CredSSP.
 * @param socket the socket to authenticate on
 * @param publicKey0 the key data for the authentication
 */
@Override
protected final void authenticateCredSsp(final Socket socket, final long[] publicKey0)
{
 try
 {
  // The returned array must hold the socket, input and output at indexes 0, 1 and 2; the casts
  // below depend on that order.
  final Object[] _returnData = (Object[])CredentialEncryptor.authenticate(publicKey0, options, socket, options.rdpReconnectionRecognition.credSspUser, options.rdpReconnectionRecognition.credSspPassword, options.rdpReconnectionRecognition.credSspDomain, options.rdpReconnectionRecognition.credSspServer, options.rdpReconnectionRecognition.credSspWorkstation);
  synchronized(socketLock)
  {
   // Same closed-connection check as in wrapSocket, so CredSSP streams are not installed after a
   // close.
   if ( this.socket == null || output == null )
   {
    Log.log("Rdp-socket was closed by SSL - negotiateHybrid");
    throw new Exception("Rdp-socket was closed by SSL");
   }//if
   this.socket = (Socket)_returnData[0];
   this.input = (DataInputStream)_returnData[1];
   this.output = (DataOutputStream)_returnData[2];
  }//synchronized
 }
 catch ( final Throwable throwable )
 {
  throw rethrow(throwable);
 }//try
}//authenticateCredSsp

/**
 * Rethrows the given throwable unchanged, without declaring it.
 * @param thrown the throwable to rethrow
 * @return never returns
 */
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
{
 // The cast to T is unchecked and erased, so a checked throwable is thrown as it is, without
 // wrapping; callers write "throw rethrow(...)".
 throw (T)thrown;
}//rethrow

}//RdpSocketNegotiator
