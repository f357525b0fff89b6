package com.selranex.socketjw;

import java.io.File;
import java.util.HashMap;

import com.Clock;
import com.Log;

/**
 * Holds the server settings as static fields and fills them from settings.bin in loadSettings.
 * Code that reads these volatile fields does not take settingsLock, so during a reload it can see
 * a mix of reset defaults and newly parsed values.
 */
public class NSIOServer implements ServerLifecycle {

  /**
   * Only its content matters to loadSettings: when it contains "SSLv3", activeCount starts at 1,
   * and only then can ie6_ssl_workaround=true raise activeCount to 2.
   */
  public static String bomPrefix = "";
  /**
   * After loadSettings this is 0, 1 or 2. It is 0 without "SSLv3" in bomPrefix, 1 with it, and 2
   * when ie6_ssl_workaround=true is also present.
   */
  public static volatile int activeCount = 0;
  public static String defaultCharset = "";
  public static Object cacheLock = new Object();
  private static Object settingsLock;
  public static final Object printerLock = new Object();
  public static long startTime;
  private static volatile boolean autoPortSelection;
  public static volatile boolean rdpListAttachment;
  public static volatile boolean printPolling;
  public static volatile boolean cgiDisabled;
  public static volatile boolean rdpSslEnabled;
  public static volatile boolean rdpCredsspEnabled;
  /**
   * loadSettings replaces this map with a new empty one instead of clearing it. A reference taken
   * before a reload still points at the old map and its entries.
   */
  public static volatile HashMap<String, int[]> ipSlots;
  public static volatile String hstsHeader;
  public static volatile boolean httpOnFlashAllowed;
  public static volatile boolean flashSocketAllowed;
  public static volatile boolean httpOnHttpsDisabled;
  public static volatile boolean mutualHttpsAuth;
  public static volatile boolean rdpCompressionDisabled;
  public static volatile boolean browserRdpCompressionDisabled;
  public static volatile boolean offscreenCacheDisabled;
  public static volatile boolean debugMode;
  public static volatile boolean nonNativeClientsDisabled;
  /**
   * Bytes. The reset value is 102400 (100*1024). set_clip_send_limit stores any non-negative int
   * as given, turns every negative one into -1, and falls back to 102400 when the value does not
   * parse.
   */
  public static volatile int clipboardSizeLimit;
  public static volatile boolean httpOnlyDisabled;
  public static volatile String httpForwardDomain;
  public static volatile String host;
  public static volatile boolean fileAccessDisabled;
  public static volatile boolean internetServersDisabled;
  public static volatile boolean adminRightsRequested;
  public static volatile boolean freeMemoryCheckDisabled;
  public static volatile boolean connectLogEnabled;
  /**
   * 2 unless drop_failed_connect is present. The false/0 forms give 0 and the true/1 forms give 1.
   * When both appear, 1 wins because it is tested last.
   */
  public static volatile int failedConnectPolicy;
  public static volatile boolean tcpNoDelayClient;
  public static volatile boolean tcpNoDelayLocalhostClient;
  private static volatile boolean tcpNoDelay;
  public static volatile boolean frameMarkersDisabled;
  public static volatile boolean webLogonDisabled;
  public static volatile boolean tcpKeepAlive;
  public static volatile boolean printerBlobStoring;
  /**
   * Never negative after loading. A negative parsed value becomes 0 and an unparsable one becomes
   * 1. load_default_printer_settings=false also gives 0.
   */
  public static volatile int defaultPrinterLoadMode;
  public static volatile boolean hybridExFirst;
  public static volatile boolean firstClipMessage;
  /**
   * The four local/remote buffer sizes use -1 for the system default. The enable_*_low_* keys
   * store any value of 0 or more as given. An unparsable value counts as 0, not as -1.
   */
  public static volatile int localReceiveBuffer;
  public static volatile int remoteReceiveBuffer;
  public static volatile int localSendBuffer;
  public static volatile int remoteSendBuffer;
  /**
   * Unlike the four buffers above, loadSettings never resets these two. A negative
   * enable_server_low_* value leaves the earlier size in place and only logs it.
   */
  public static volatile int receiveBufferSize;
  public static volatile int sendBufferSize;
  public static volatile boolean openOnClientEnabled;
  public static volatile boolean channelEvalDisabled;
  public static volatile boolean running;
  public static volatile boolean multiplePrintAdminChange;
  public static volatile boolean channelZeroLogging;
  public static volatile boolean socketTracePrint;
  public static volatile String clipOrigin;
  public static volatile String webOrigin;
  public static volatile boolean printerUpdateEnabled;
  public static volatile boolean hyperVDisabled;
  public static volatile boolean vpnDisabled;
  public static volatile boolean cgiChunkEncoding;
  public static volatile String cgiPreprocessor;
  public static volatile String cgiFilter;
  public static volatile String unknownPrintProtocol;
  public static volatile boolean printFormatCheck;
  public static volatile boolean fileAccessFullyDisabled;
  /**
   * Never negative after loading. The reset value is 5242880 (5*1024*1024), which is also used
   * when max_frame_size_websockets does not parse.
   */
  public static volatile int maxWebsocketFrameSize;
  public static volatile int localRandomRdpMode;
  /**
   * Milliseconds, at least 1000 after loading. Values below 1000 and unparsable ones fall back to
   * 5000, not to 1000.
   */
  public static volatile int fileEventTimeout;
  public static volatile boolean remoteAppAllowed;
  public static volatile String lockedRemoteApp;
  public static volatile boolean ssh2Enabled;
  public static volatile boolean rdpEnabled;
  public static volatile boolean cursorHotspotAdjust;
  public static volatile boolean sslOnHttpDisabled;
  public static volatile boolean regeditTimeSending;
  public static volatile boolean webdavRecognition;
  /**
   * Bytes, never negative. 0 is the reset value, and an unparsable or negative max_upload_size
   * also gives 0.
   */
  public static volatile long maxUploadSize;
  public static volatile String uploadExtensions;
  public static volatile String uploadAllowExtensions;
  public static volatile String uploadPlaceholder;
  /**
   * -1 means IP logging is off, and 0 means it is on with no size limit. Any other value is a byte
   * limit above 1000. The main server deletes rdp_log.txt at the end of loadSettings when this is
   * 0.
   */
  public static volatile long rdpIpLogLimit;
  /**
   * -1 means logging is disabled, and 0 means no size limit. Any other value is a limit of at
   * least 2000 bytes. loadSettings never resets it, so it keeps its value when max_log_size is
   * removed.
   */
  public static volatile long maxLogSize;
  public static volatile boolean logToOutput;
  public static volatile boolean fileListingDisabled;
  public static volatile String webFileString;
  public static volatile boolean printConverterLocking;
  /**
   * 0 allows every logon type. 1, 2 and 3 are the only restricted modes; any other parsed value
   * becomes 0.
   */
  public static volatile int logonTypeAllowance;
  public static volatile boolean cipherSuiteOrdering;
  /**
   * Clamped to 0..3, and 3 is the reset value. An unparsable value gives 0.
   */
  public static volatile int balanceLogOutput;
  public static volatile String defaultRdpCookie;
  public static volatile String acceptedRdpCookies;
  /**
   * 0, 1 or 2 as set by approve_by_cookie. loadSettings does not reset it, so without the key the
   * previous value stays.
   */
  protected static volatile int cookieApprovalMode;
  protected static volatile boolean ready;
  protected static volatile String approveExtraPath;
  protected static volatile boolean fileCookieApproval;
  protected static volatile boolean refererClientApproval;
  protected static volatile boolean refererUploadApproval;
  static volatile String skipFilePrincipalNames;
  static volatile String skipFilePrincipalHashes;
  protected static volatile String customEncryptionPath;
  public static volatile boolean unknownProtocolLogging;
  public static volatile boolean sslLocalHeaderDisabled;
  public static volatile boolean regionFileServing;
  public static volatile boolean ipForwardedStateDisabled;
  public static volatile String websocketOriginHosts;
  public static volatile boolean strictOriginHostMatch;
  public static volatile boolean xIpForwardHeaderMatch;
  public static volatile boolean ipEqualityCheck;
  public static volatile boolean timingEqualityCheck;
  public static volatile boolean userAgentCheck;
  public static volatile boolean pageRefreshSameIp;
  /**
   * Milliseconds. The key is read in seconds and multiplied by 1000, with a floor of 15000. The
   * reset value is 30000.
   */
  public static volatile long unloadCloseThreshold;
  private static volatile boolean flashListenerEnabled;
  public static volatile boolean globalIpListener;
  public static volatile boolean httpLocalHeaderDisabled;
  public static volatile boolean rdpTcpDisconnectRequest;
  public static volatile boolean railDisconnectRequest;
  public static volatile boolean digitalProductIdZero;
  public static volatile int websocketCloseReaction;
  public static volatile boolean rdpReconnectionRecognition;
  /**
   * Clamped to 2..6. An unparsable value gives 6.
   */
  public static volatile long credsspMaxVersion;
  public static volatile boolean nlaDegradeAvoidance;
  public static volatile boolean forwardedRdpSslAllowed;
  public static volatile boolean securedLogonOnly;
  public static volatile String rdpForwardAddress;
  public static volatile String rdpHtml5Address;
  public static volatile boolean headersBinForHtml5;
  /**
   * null unless alpn_java9_enabled is given. "=true" yields {"http/1.1"}; a quoted value yields
   * its comma-separated, space-trimmed entries.
   */
  public static volatile String[] alpnProtocols;
  private static volatile boolean printerUpdateDisabled;
  static volatile boolean cgiRightsUpdate;
  static volatile boolean html5RightsUpdate;
  public static volatile boolean ctrlAltDelDisabled;
  public static volatile boolean etagSending;
  /**
   * Seconds, at least 1. An unparsable value gives 20, the reset value.
   */
  public static volatile int cgiContentTypeWait;
  public static volatile boolean cmdlineInLpw;
  public static volatile boolean webLogonRetrieval;
  public static volatile boolean suppressOutput;
  public static volatile boolean unrequestedClipAvoidance;
  public static volatile boolean socketThrottling;
  public static volatile String defaultMimeType;
  public static volatile boolean prnAsText;
  /**
   * Flat pairs: extension at even indexes, lowercased; mime type at the following odd index, case
   * kept, "" when the entry had no ':'. null when user_mime_types yields no pair.
   */
  public static volatile String[] userMimeTypes;
  public static volatile boolean clipboardMapping;
  protected static volatile String allowedHttpHosts;
  /**
   * 0 turns the asymmetric logon encryption off. Otherwise it is one of 512, 1024, 2048, 4096,
   * 8192, 16384, 32768 or 65536. public_asymmetric_keypair is only read while this is above 0.
   */
  protected static volatile int asymmetricKeyBits;
  /**
   * Two non-empty strings from public_asymmetric_keypair. loadSettings never resets it, so a pair
   * from an earlier load survives a reload without the key.
   */
  protected static volatile Object[] asymmetricKeyPair;
  public static volatile boolean cgiDownloadAllowed;
  public static volatile boolean fileToTargetCopy;
  static volatile String privilegedPaths;
  static volatile boolean thirdWebserverRightsUpdate;
  /**
   * Milliseconds. 0 means a random reconnect from the browser is not allowed; any other value is
   * at least 20000.
   */
  public static volatile long maxReconnectRandom;
  public static volatile String fileAccessRights;
  public static volatile String clipboardAccessRights;
  /**
   * The socket path fields are assigned together from one socket_io_path value. Prefix is the
   * first 6 chars, suffix everything after the dot at index 6, and pair is prefix + "," + suffix.
   */
  public static String socketPathPrefix;
  public static String socketPathSuffix;
  public static String socketPath;
  public static String socketPathPair;
  public static char[] socketPathChars;
  public static byte[] socketPathBytesPlain;
  /**
   * Same bytes as socketPathBytesPlain except at index 6, where the dot is replaced by ','.
   * socketPathBytesMirror has '_' there instead.
   */
  public static byte[] socketPathBytesMasked;
  public static byte[] socketPathBytesMirror;
  public static boolean clipTimingCheck;
  public static double javaVersion;
  private static String[] additionalBindAddresses;

  /**
   * Resets every setting listed below to its default, then applies settings.bin from the base
   * directory, creating that file when it is missing. After that it applies the text of the system
   * property "settings.bin". mainServer gates the keys that only the main server may use.
   */
  public static void loadSettings(boolean mainServer) {
    // The whole reset-and-parse runs under settingsLock, so two loads never interleave. Code that
    // only reads the fields is not held back by this lock.
    synchronized(settingsLock) {
      // Every load starts from these defaults, so removing a line from settings.bin restores the
      // default on the next load. Fields not reset here keep what an earlier load set:
      // cookieApprovalMode, running, globalIpListener, maxLogSize, receiveBufferSize,
      // sendBufferSize, cgiPreprocessor, asymmetricKeyPair, bindAddress and defaultConfigPassword.
      rdpListAttachment = true;
      printPolling = true;
      cgiDisabled = false;
      rdpSslEnabled = true;
      rdpCredsspEnabled = true;
      ipSlots = new HashMap<String, int[]>();
      hstsHeader = "";
      httpOnFlashAllowed = false;
      flashSocketAllowed = true;
      httpOnHttpsDisabled = false;
      mutualHttpsAuth = false;
      rdpCompressionDisabled = false;
      browserRdpCompressionDisabled = false;
      offscreenCacheDisabled = false;
      debugMode = false;
      nonNativeClientsDisabled = false;
      httpOnlyDisabled = false;
      httpForwardDomain = "";
      host = "";
      fileAccessDisabled = false;
      // 100*1024 = 102400 bytes.
      clipboardSizeLimit = 100*1024;
      internetServersDisabled = true;
      adminRightsRequested = false;
      freeMemoryCheckDisabled = false;
      connectLogEnabled = false;
      failedConnectPolicy = 2;
      clipTimingCheck = true;
      tcpNoDelayClient = false;
      tcpNoDelayLocalhostClient = false;
      tcpNoDelay = false;
      frameMarkersDisabled = false;
      printerBlobStoring = true;
      defaultPrinterLoadMode = 1;
      hybridExFirst = true;
      firstClipMessage = true;
      webLogonDisabled = true;
      tcpKeepAlive = true;
      localReceiveBuffer = -1;
      remoteReceiveBuffer = -1;
      localSendBuffer = -1;
      remoteSendBuffer = -1;
      openOnClientEnabled = true;
      channelEvalDisabled = false;
      multiplePrintAdminChange = false;
      channelZeroLogging = false;
      socketTracePrint = false;
      clipOrigin = "";
      webOrigin = "";
      printerUpdateEnabled = false;
      hyperVDisabled = false;
      vpnDisabled = false;
      cgiChunkEncoding = true;
      printFormatCheck = true;
      unknownPrintProtocol = "";
      fileAccessFullyDisabled = false;
      // Stored in the same "|item|" form that a cgi_filter line produces, with a bar at both ends.
      cgiFilter = "|*.exe|";
      // 5*1024*1024 = 5242880 bytes.
      maxWebsocketFrameSize = 5*1024*1024;
      localRandomRdpMode = 0;
      fileEventTimeout = 5000;
      remoteAppAllowed = false;
      lockedRemoteApp = "";
      ssh2Enabled = true;
      rdpEnabled = true;
      cursorHotspotAdjust = true;
      sslOnHttpDisabled = false;
      regeditTimeSending = true;
      webdavRecognition = true;
      maxUploadSize = 0L;
      uploadExtensions = "";
      uploadAllowExtensions = "";
      uploadPlaceholder = "";
      webFileString = "WebFile";
      // -1 keeps RDP IP logging off until log_rdp_ip turns it on.
      rdpIpLogLimit = -1L;
      logToOutput = false;
      fileListingDisabled = false;
      // With bomPrefix lacking "SSLv3", this stays 0 and the ie6_ssl_workaround key further down
      // has no effect.
      activeCount = (bomPrefix.indexOf("SSLv3") >= 0) ? 1 : 0; // IE6 workaround setting..
      printConverterLocking = true;
      logonTypeAllowance = 0;
      cipherSuiteOrdering = true;
      balanceLogOutput = 3;
      defaultRdpCookie = "";
      acceptedRdpCookies = "";
      alpnProtocols = null;
      cgiRightsUpdate = true;
      html5RightsUpdate = true;
      skipFilePrincipalNames = "";
      skipFilePrincipalHashes = "";
      customEncryptionPath = "";
      unknownProtocolLogging = true;
      ctrlAltDelDisabled = false;
      sslLocalHeaderDisabled = false;
      httpLocalHeaderDisabled = false;
      rdpTcpDisconnectRequest = false;
      railDisconnectRequest = false;
      digitalProductIdZero = false;
      regionFileServing = true;
      ready = true; // for cookie and client approving
      approveExtraPath = "";
      fileCookieApproval = true;
      refererClientApproval = true;
      refererUploadApproval = true;
      ipForwardedStateDisabled = false;
      // A public_asymmetric_encryption line can replace this with another allowed size or with 0.
      // The keypair is read only while the value is above 0.
      asymmetricKeyBits = 2048;
      websocketOriginHosts = "";
      strictOriginHostMatch = false;
      xIpForwardHeaderMatch = true;
      ipEqualityCheck = true;
      timingEqualityCheck = true;
      userAgentCheck = true;
      pageRefreshSameIp = true;
      // 30000 ms = 30 s. This is the same value threshold_close_on_unload falls back to when its
      // number does not parse.
      unloadCloseThreshold = 30000l;
      flashListenerEnabled = false;
      autoPortSelection = true;
      websocketCloseReaction = 1;
      rdpReconnectionRecognition = true;
      // Upper end of the 2..6 range that credssp_max_version is clamped to.
      credsspMaxVersion = 6l;
      nlaDegradeAvoidance = false;
      forwardedRdpSslAllowed = true;
      securedLogonOnly = true;
      rdpForwardAddress = "";
      rdpHtml5Address = "";
      headersBinForHtml5 = true;
      etagSending = true;
      cgiContentTypeWait = 20;
      cmdlineInLpw = true;
      webLogonRetrieval = false;
      suppressOutput = true;
      unrequestedClipAvoidance = true;
      socketThrottling = true;
      prnAsText = true;
      clipboardMapping = true;
      defaultMimeType = "application/octet-stream";
      userMimeTypes = null;
      allowedHttpHosts = "";
      cgiDownloadAllowed = true;
      fileToTargetCopy = true;
      privilegedPaths = "";
      thirdWebserverRightsUpdate = false;
      maxReconnectRandom = 0l;
      fileAccessRights = "";
      clipboardAccessRights = "";
      // The file name is appended without a separator, so getBaseDirectory() must return a path
      // that already ends in one.
      final File settingsFile = new File(getBaseDirectory()+ "settings.bin");
      String settings = "";
      // Every key is searched as CRLF + key, so a key counts only at the start of a
      // CRLF-terminated line. The wrapping further down puts a CRLF before the first line as well.
      String lineBreak = "\r\n";
      char charAt;
      byte[] bom;
      if(settingsFile.exists()) {
        // This first read only decides the encoding. When a UTF-8 or UTF-16 byte order mark is
        // seen, the file is read again with that decoding.
        settings = Util.readFile(getBaseDirectory()+ "settings.bin");
        if(settings.startsWith(Util.BOM_UTF8)) {
          settings = Util.readFileUtf8(getBaseDirectory()+ "settings.bin");
          // Each repetition drops three chars, the length the UTF-8 mark has in the first read.
          // The loop below then drops any U+FEFF chars that remain after the UTF-8 read.
          while(settings.startsWith(Util.BOM_UTF8)) {
            settings = settings.substring(3);
          }
          while(settings.length() > 0 && settings.charAt(0) == '\ufeff') {
            settings = settings.substring(1);
          }
        } else if(settings.startsWith(Util.BOM_UTF16)) {
          settings = Util.readFileUtf16(getBaseDirectory()+ "settings.bin");
          // Each repetition drops two chars, the length the UTF-16 mark has in the text.
          while(settings.startsWith(Util.BOM_UTF16)) {
            settings = settings.substring(2);
          }
        } else {
          // drop leading non printable characters
          while(settings.length() > 0 && ((charAt = settings.charAt(0)) < ' ' || charAt > '~')) {
            settings = settings.substring(1);
          }
        }
      } else { // write an empty UTF-8 file with BOM
        // The new file holds the three UTF-8 mark bytes and one CRLF. settings stays "", so this
        // load keeps all reset values and goes straight on to the system property.
        bom = new byte[3];
        bom[0] = (byte)0xef;
        bom[1] = (byte)0xbb;
        bom[2] = (byte)0xbf;
        Util.writeFile(getBaseDirectory()+ "settings.bin", lineBreak, bom, true);
      }
      // pass is 0 while the file text is parsed and 1 for the property text. Branches guarded by
      // pass == 0 read their value from the file only. filterSet records whether any cgi_filter
      // line replaced the default filter.
      int pass = 0;
      int filterSet = 0;
      // Only the file text is normalized here. The property text used in the second pass gets no
      // trimming or wrapping.
      if(settings.length() > 0) {
        // Full CRLF pairs are trimmed first, then stray CRs, then stray LFs. For
        // "\n\r\nkey=1\r\n\r" this leaves "\r\nkey=1\r", which the check below turns into
        // "\r\nkey=1\r\r\n".
        while(settings.startsWith(lineBreak)) {
          settings = settings.substring(lineBreak.length());
        }
        while(settings.endsWith(lineBreak)) {
          settings = settings.substring(0, settings.length() - lineBreak.length());
        }
        while(settings.startsWith("\r")) {
          settings = settings.substring(1);
        }
        while(settings.endsWith("\r")) {
          settings = settings.substring(0, settings.length() - 1);
        }
        while(settings.startsWith("\n")) {
          settings = settings.substring(1);
        }
        while(settings.endsWith("\n")) {
          settings = settings.substring(0, settings.length() - 1);
        }
        // Makes the text start and end with CRLF. The first line is then found through CRLF + key,
        // and every value cut at the next CRLF ends at its own line, the last line included. A key
        // that follows a bare LF is never found.
        if(settings.startsWith(lineBreak) || settings.endsWith(lineBreak)) {
          if(!settings.startsWith(lineBreak)) {
            settings = lineBreak + settings;
          }
          if(!settings.endsWith(lineBreak)) {
            settings += lineBreak;
          }
        } else {
          settings = lineBreak + settings + lineBreak;
        }
      }
      String original = "", rest = "", lowerRest, lower;
      String tempList;
      int keyPos;
      int keyPos1;
      int keyPos2;
      int keyPos3;
      int keyPos4;
      int keyPos5;
      int keyPos6;
      int keyPos7;
      int keyPos8;
      int keyPos9;
      int keyPos10;
      int keyPos11;
      int keyPos12;
      int keyPos13;
      int keyPos14;
      int keyPos15;
      int keyPos16;
      int keyPos17;
      int keyPos18;
      int keyPos19;
      int keyPos20;
      int keyPos21;
      int keyPos22;
      int keyPos23;
      int keyPos24;
      int keyPos25;
      int keyPos26;
      int keyPos27;
      int keyPos28;
      int keyPos29;
      int keyPos30;
      int keyPos31;
      int keyPos32;
      int keyPos33;
      int keyPos34;
      int keyPos35;
      int keyPos36;
      int keyPos37;
      int keyPos38;
      int keyPos39;
      int keyPos40;
      int keyPos41;
      int keyPos42;
      int keyPos43;
      int keyPos44;
      int keyPos45;
      int keyPos46;
      int keyPos47;
      int keyPos48;
      int keyPos49;
      int keyPos50;
      int keyPos51;
      int keyPos52;
      int keyPos53;
      String temp;
      int idx;
      String value;
      int idx2;
      // Each turn parses the text in settings. The value branches apply only while pass is 0;
      // flags and a few "=true"/"=false" forms are applied on every turn.
      while(true) {
        if(settings.length() > 0) {
          // original keeps case for values, and lower is searched for keys. Every index found in
          // lower is used on original, so lowercasing must leave each char at its index.
          original = settings;
          lower = settings.toLowerCase();
          // flags
          if(lower.indexOf(lineBreak+"log_to_output=true") >= 0) {
            logToOutput = true;
            Log.log("Log data to output enabled!");
          }
          // The false form is tested first, then true/2, then 1. When the key is absent,
          // cookieApprovalMode keeps what an earlier load set, because the reset block does not
          // touch it.
          if(lower.indexOf(lineBreak+"approve_by_cookie=false") >= 0) {
            cookieApprovalMode = 0;
            Log.log("WebSocket and XHR cookie approving disabled!");
          } else if(lower.indexOf(lineBreak+"approve_by_cookie=true") >= 0
              || lower.indexOf(lineBreak+"approve_by_cookie=2") >= 0) {
            // "true" and "2" are the same mode.
            cookieApprovalMode = 2;
          } else if(lower.indexOf(lineBreak+"approve_by_cookie=1") >= 0) {
            cookieApprovalMode = 1;
            Log.log("WebSocket and XHR approving run time cookie only!");
          }
          if(lower.indexOf(lineBreak+"approve_by_client_cookie=false") >= 0) {
            // Only the reset block sets ready back to true, so the key must stay in the file to
            // keep this off after a reload.
            ready = false;
            Log.log("Websocket and XHR client cookie approving disabled!");
          }
          if(lower.indexOf(lineBreak+"approve_file_cookie=false") >= 0) {
            fileCookieApproval = false;
            Log.log("File approvement by cookie disabled");
          }
          if(lower.indexOf(lineBreak+"approve_client_by_referer=false") >= 0) {
            refererClientApproval = false;
            Log.log("Client approvement by referer disabled");
          }
          // Only the main server may switch the Clock, and the call is repeated on every load that
          // has the line.
          if(mainServer && lower.indexOf(lineBreak+"prefer_thread_timer=true") >= 0) {
            Clock.preferThreadTimer();
            Log.log("Prefer thread timer instead nano timer!");
          }
          if(lower.indexOf(lineBreak+"file_to_target_copy=false") >= 0) {
            fileToTargetCopy = false;
            Log.log("From web to final target file copy disabled");
          }
          if(lower.indexOf(lineBreak+"no_cgi_download=false") >= 0) {
            cgiDownloadAllowed = false;
            Log.log("CGI folder downloads allowed");
          }
          if(lower.indexOf(lineBreak+"approve_uploads_by_referer=false") >= 0) {
            refererUploadApproval = false;
            Log.log("Uploads approvement by referer disabled");
          }
          if(lower.indexOf(lineBreak+"map_clip_board=false") >= 0) {
            clipboardMapping = false;
            Log.log("ClipBoard mapping disabled");
          }
          if(lower.indexOf(lineBreak+"allow_throtteling_on_socket=false") >= 0) {
            socketThrottling = false;
            Log.log("Throtteling on socket startup disabled");
          }
          if(lower.indexOf(lineBreak+"avoid_unrequested_clip_data=false") >= 0) {
            unrequestedClipAvoidance = false;
            Log.log("Don't avoid first clip data on left click");
          }
          if(lower.indexOf(lineBreak+"suppress_output_allowed=false") >= 0) {
            suppressOutput = false;
            Log.log("Suppress output disabled");
          }
          if(lower.indexOf(lineBreak+"allow_web_logon_retrieval=true") >= 0) {
            webLogonRetrieval = true;
            Log.log("Allow weblogon retrieval");
          }
          if(lower.indexOf(lineBreak+"allow_cmdline_in_lpw=false") >= 0) {
            cmdlineInLpw = false;
            Log.log("Cmdline in LPW request disabled");
          }
          if(lower.indexOf(lineBreak+"etag_sending_allowed=false") >= 0) {
            etagSending = false;
            Log.log("Etag sending to browser disabled");
          }
          if(lower.indexOf(lineBreak+"add_to_html5_from_headers_bin=false") >= 0) {
            headersBinForHtml5 = false;
            Log.log("headers.bin will not affect html5 requests");
          }
          if(lower.indexOf(lineBreak+"allow_secured_logon_only=false") >= 0) {
            securedLogonOnly = false;
            Log.log("Unsecured logon allowed!");
          }
          if(lower.indexOf(lineBreak+"allow_forwarded_rdp_wrapped_in_ssl=false") >= 0) {
            forwardedRdpSslAllowed = false;
            Log.log("Disable forwarded RDP connections wrapped in SSL packets!");
          }
          if(lower.indexOf(lineBreak+"avoid_nla_degrade_on_wrong_pass=true") >= 0) {
            nlaDegradeAvoidance = true;
            Log.log("Disable CredSSP NLA connection degradation on wrong password!");
          }
          if(lower.indexOf(lineBreak+"advanced_rdp_reconnection_recognition=false") >= 0) {
            rdpReconnectionRecognition = false;
            Log.log("Advanced rdp reconnection recognition disabled!");
          }
          // Both "false" and "0" give mode 0. "=2" is only tested when neither is present, and 1
          // stays otherwise.
          if(lower.indexOf(lineBreak+"react_on_websocket_close_frame=false") >= 0
              || lower.indexOf(lineBreak+"react_on_websocket_close_frame=0") >= 0) {
            websocketCloseReaction = 0;
            Log.log("Websocket close frame will be ignored!");
          } else if(lower.indexOf(lineBreak+"react_on_websocket_close_frame=2") >= 0) {
            websocketCloseReaction = 2;
            Log.log("Close Websocket frame only by conditions!");
          }
          if(lower.indexOf(lineBreak+"avoid_rdp_client_digital_product_id=true") >= 0) {
            digitalProductIdZero = true;
            Log.log("RDP client digital product id always zero!");
          }
          if(lower.indexOf(lineBreak+"enabled_rail_disconnect_request=true") >= 0) {
            railDisconnectRequest = true;
            Log.log("RDP disconnect request for Rail enabled!");
          }
          if(lower.indexOf(lineBreak+"enabled_rdp_disconnect_request=true") >= 0) {
            rdpTcpDisconnectRequest = true;
            Log.log("RDP disconnect for TCP enabled!");
          }
          // globalIpListener is not reset at the top, so once a main-server load sets it, it stays
          // true across reloads.
          if(mainServer && lower.indexOf(lineBreak+"local_http_server_global_ip=true") >= 0) {
            globalIpListener = true;
            Log.log("Global IP listener for internal webserver on 0.0.0.0!");
          }
          if(lower.indexOf(lineBreak+"random_own_local_address=false") >= 0) {
            autoPortSelection = false;
            Log.log("No random local address for own webservers!");
          }
          if(lower.indexOf(lineBreak+"x_ip_forward_header_match=false") >= 0) {
            xIpForwardHeaderMatch = false;
            Log.log("Check matching against X-Forward-For and X-Real-IP disabled!");
          }
          if(lower.indexOf(lineBreak+"ip_equality_check=false") >= 0) {
            ipEqualityCheck = false;
            Log.log("Check equality of origin IPs disabled!");
          }
          if(lower.indexOf(lineBreak+"timing_equality_check=false") >= 0) {
            timingEqualityCheck = false;
            Log.log("Check equality of timing in ticket disabled!");
          }
          if(lower.indexOf(lineBreak+"browser_user_agent_check=false") >= 0) {
            userAgentCheck = false;
            Log.log("Check equality of browsers userAgent disabled!");
          }
          if(lower.indexOf(lineBreak+"page_refresh_from_same_ip=false") >= 0) {
            pageRefreshSameIp = false;
            Log.log("Page refresh from differnt IP unrestricted!");
          }
          if(lower.indexOf(lineBreak+"strict_websockets_origin_host_intranet_match=true") >= 0) {
            strictOriginHostMatch = true;
            Log.log("Strict host origin check for localhost and intranet!");
          }
          if(lower.indexOf(lineBreak+"disable_ip_forwarded_state=true") >= 0) {
            ipForwardedStateDisabled = true;
            Log.log("This subserver won't copy IP of it's parent!");
          }
          if(lower.indexOf(lineBreak+"prefer_region_file_serving=false") >= 0) {
            regionFileServing = false;
            Log.log("Local webserver direct region file serving disabled!");
          }
          if(lower.indexOf(lineBreak+"disabled_ssl_local_header=true") >= 0) {
            sslLocalHeaderDisabled = true;
            Log.log("Local webserver ssl header disabled!");
          }
          if(lower.indexOf(lineBreak+"disabled_http_local_header=true") >= 0) {
            httpLocalHeaderDisabled = true;
            Log.log("Local webserver http header disabled!");
          }
          if(lower.indexOf(lineBreak+"disable_ctrl_alt_del=true") >= 0) {
            ctrlAltDelDisabled = true;
            Log.log("Disable ctrl-alt-del permanently!");
          }
          if(lower.indexOf(lineBreak+"log_unknown_protocol=false") >= 0) {
            unknownProtocolLogging = false;
            Log.log("Unknown protocol logging disabled!");
          }
          if(lower.indexOf(lineBreak+"cgi-bin_rights_update=false") >= 0) {
            cgiRightsUpdate = false;
            Log.log("CGI folder rights update disabled!");
          }
          if(lower.indexOf(lineBreak+"html5_related_rights_update=false") >= 0) {
            html5RightsUpdate = false;
            Log.log("HTML5 related files rights update disabled!");
          }
          if(lower.indexOf(lineBreak+"allow_rdp_list_from_connection=false") >= 0) {
            rdpListAttachment = false;
            Log.log("RDP list attachment from connection disabled!");
          }
          if(lower.indexOf(lineBreak+"lock_print_converters=false") >= 0) {
            printConverterLocking = false;
            Log.log("Locking print converters disabled!");
          }
          if(lower.indexOf(lineBreak+"no_file_listing=true") >= 0) {
            fileListingDisabled = true;
            Log.log("Avoid file listing in: " + webFileString);
          }
          // The workaround can only be switched on when bomPrefix contained "SSLv3" and
          // activeCount started at 1.
          if(activeCount == 1) {
            if(lower.indexOf(lineBreak+"ie6_ssl_workaround=true") >= 0) {
              activeCount = 2;
              Log.log("Enable IE6 SSLv3 workaround!");
            }
          }
          if(lower.indexOf(lineBreak+"webdav_recognition=false") >= 0) {
            webdavRecognition = false;
            Log.log("Webdav recognition disabled!");
          }
          if(lower.indexOf(lineBreak+"send_regedit_time=false") >= 0) {
            regeditTimeSending = false;
            Log.log("Sending regedit time zone disabled!");
          }
          if(lower.indexOf(lineBreak+"server_cipher_suites_order=false") >= 0) {
            cipherSuiteOrdering = false;
            Log.log("Server cipher suit order disabled!");
          }
          if(lower.indexOf(lineBreak+"adjust_cursor_hotspot=false") >= 0) {
            cursorHotspotAdjust = false;
            Log.log("Cursor hot-spot adjusting disabled!");
          }
          if(lower.indexOf(lineBreak+"disable_rdp=true") >= 0) {
            rdpEnabled = false;
            Log.log("RDP forwarding disabled!");
          }
          if(lower.indexOf(lineBreak+"disable_ssh2=true") >= 0) {
            ssh2Enabled = false;
            Log.log("SSH2 forwarding disabled!");
          }
          if(lower.indexOf(lineBreak+"allow_remote_app=true") >= 0) {
            remoteAppAllowed = true;
            Log.log("RemoteApp enabled!");
          }
          // "true" and "1" both give mode 1. "=2" is only tested when neither is present.
          if(lower.indexOf(lineBreak+"random_local_rdp=true") >= 0
              || lower.indexOf(lineBreak+"random_local_rdp=1") >= 0) {
            localRandomRdpMode = 1;
            Log.log("One-time randomized HTML5 localhost/127.*.*.* enabled!");
          } else if(lower.indexOf(lineBreak+"random_local_rdp=2") >= 0) {
            localRandomRdpMode = 2;
            Log.log("Always randomized HTML5 localhost/127.*.*.* enabled!");
          }
          if(lower.indexOf(lineBreak+"check_print_format=false") >= 0) {
            printFormatCheck = false;
            Log.log("No print format checking!");
          }
          if(lower.indexOf(lineBreak+"cgi_chunk_encoding=false") >= 0) {
            cgiChunkEncoding = false;
            Log.log("CGI chunk encoding disabled!");
          }
          if(lower.indexOf(lineBreak+"disable_vnc=true") >= 0) {
            // printerUpdateEnabled is the field that carries disable_vnc=true.
            printerUpdateEnabled = true;
            Log.log("VNC access disabled!");
          }
          if(lower.indexOf(lineBreak+"disable_hyperv=true") >= 0) {
            hyperVDisabled = true;
            Log.log("HyperV access disabled!");
          }
          if(lower.indexOf(lineBreak+"disable_vpn=true") >= 0) {
            vpnDisabled = true;
            Log.log("VPN forwarding disabled!");
          }
          if(lower.indexOf(lineBreak+"disable_file_access=true") >= 0) {
            // disable_file_access=true sets both flags. The "=disabled" form below additionally
            // empties webFileString, and both forms may apply in one load.
            fileAccessDisabled = true;
            fileAccessFullyDisabled = true;
            Log.log("File access disabled!");
          }
          if(lower.indexOf(lineBreak+"disable_file_access=disabled") >= 0) {
            // This runs before web_file_string is parsed in the same pass, so a web_file_string
            // line can set the name again afterwards.
            webFileString = "";
            fileAccessDisabled = true;
            fileAccessFullyDisabled = true;
            Log.log("File access fully disabled!");
          }
          if(lower.indexOf(lineBreak+"socket_trace_print=true") >= 0) {
            socketTracePrint = true;
            Log.log("Print log socket trace!");
          }
          if(lower.indexOf(lineBreak+"log_channel_zero_data=true") >= 0) {
            channelZeroLogging = true;
            Log.log("Log channel zero data!");
          }
          if(lower.indexOf(lineBreak+"allow_multiple_print_admin_change=true") >= 0) {
            multiplePrintAdminChange = true;
            Log.log("Allow multiple print admin changes!");
          }
          if(lower.indexOf(lineBreak+"allow_cert_pass_change=false") >= 0) {
            // running is not reset at the top, so once this line sets it false, this method never
            // sets it back.
            running = false;
            Log.log("Cert pass changing disabled!");
          }
          if(lower.indexOf(lineBreak+"enable_first_clip_message=false") >= 0) {
            firstClipMessage = false;
            Log.log("First clip message disabled!");
          }
          if(lower.indexOf(lineBreak+"tcp_keep_alive=false") >= 0) {
            tcpKeepAlive = false;
            Log.log("TCP to RDP keep alive disabled!");
          }
          if(lower.indexOf(lineBreak+"disable_open_on_client=true") >= 0) {
            openOnClientEnabled = false;
            Log.log("Open on client diabled!");
          }
          if(lower.indexOf(lineBreak+"disable_channel_eval=true") >= 0) {
            channelEvalDisabled = true;
            Log.log("Disable channel eval from webime!");
          }
          if(lower.indexOf(lineBreak+"disable_ssl_on_http=true") >= 0) {
            sslOnHttpDisabled = true;
            Log.log("Disable ssl data on http port!");
          }
          if(lower.indexOf(lineBreak+"disable_web_logon=false") >= 0) {
            // webLogonDisabled resets to true, so only an explicit "=false" line turns web logon
            // back on.
            webLogonDisabled = false;
            Log.log("Weblogon via Web retrieving reenabled!");
          }
          if(lower.indexOf(lineBreak+"try_hybrid_ex_firstly=false") >= 0) {
            hybridExFirst = false;
            Log.log("Trying Hybrid Extended as first disabled!");
          }
          if(lower.indexOf(lineBreak+"store_printer_blob=false") >= 0) {
            printerBlobStoring = false;
            Log.log("Printer blob storing disabled!");
          }
          if(lower.indexOf(lineBreak+"disable_frame_marker=true") >= 0) {
            frameMarkersDisabled = true;
            Log.log("Frame markers disabled!");
          }
          if(lower.indexOf(lineBreak+"tcp_no_delay_client=true") >= 0) {
            // The client-wide setting overrides the localhost-only one. It is tested first so the
            // next branch can skip when it is set.
            tcpNoDelayClient = true;
            tcpNoDelayLocalhostClient = false;
            Log.log("TCP no delay rdp client enabled!");
          }
          // Depends on tcpNoDelayClient as set just above in this or an earlier pass. On the
          // second pass, a value set from the file still suppresses this.
          if(!tcpNoDelayClient && lower.indexOf(lineBreak+"tcp_no_delay_localhost_client=true") >= 0) {
            tcpNoDelayLocalhostClient = true;
            Log.log("TCP no delay localhost only rdp client!");
          }
          if(lower.indexOf(lineBreak+"tcp_no_delay_server=true") >= 0) {
            tcpNoDelay = true;
            Log.log("TCP no delay server!");
          }
          if(lower.indexOf(lineBreak+"drop_failed_connect=false") >= 0
              || lower.indexOf(lineBreak+"drop_failed_connect=0") >= 0) {
            // With lines for both forms, the "=true"/"=1" branch below runs last and leaves policy
            // 1.
            failedConnectPolicy = 0;
            Log.log("Filter out failed http connect!");
          }
          if(lower.indexOf(lineBreak+"drop_failed_connect=true") >= 0
              || lower.indexOf(lineBreak+"drop_failed_connect=1") >= 0) {
            failedConnectPolicy = 1;
            Log.log("Close failed http connect!");
          }
          if(lower.indexOf(lineBreak+"enable_connect_log=true") >= 0) {
            connectLogEnabled = true;
            Log.log("Enable connect log!");
          }
          if(lower.indexOf(lineBreak+"disable_clip_timing=false") >= 0) {
            // clipTimingCheck is the field that "=false" clears for this key.
            clipTimingCheck = false;
            Log.log("Disable timing check for last clipboard data!");
          }
          if(lower.indexOf(lineBreak+"disable_free_memory_check=true") >= 0) {
            freeMemoryCheckDisabled = true;
            Log.log("Disable free memory check!");
          }
          if(lower.indexOf(lineBreak+"disable_balanced_ip_check=true") >= 0) {
            // adminRightsRequested is the field that carries disable_balanced_ip_check=true.
            adminRightsRequested = true;
            Log.log("Disable balanced server IP check!");
          }
          if(lower.indexOf(lineBreak+"disable_internet_servers=false") >= 0) {
            // internetServersDisabled resets to true, so only "=false" changes it.
            internetServersDisabled = false;
            Log.log("Reenable internet RDP/VNC servers!");
          }
          if(lower.indexOf(lineBreak+"disable_shared_folder=true") >= 0) {
            fileAccessDisabled = true;
            Log.log("Disable shared folder forcibly!");
          }
          if(lower.indexOf(lineBreak+"disable_print_polling=false") >= 0) {
            printPolling = false;
            Log.log("Enabled printer polling for Universal Printer.");
          }
          if(lower.indexOf(lineBreak+"disable_x_forward=true") >= 0) {
            // loadSettings never sets these three fields back to false, so they stay true once a
            // load has set them.
            xForwardDisabled = true;
            Log.log("Disable X-for header auto attaching when using third web server.");
          }
          if(lower.indexOf(lineBreak+"disable_ip_balance_header=true") >= 0) {
            ipBalanceHeaderDisabled = true;
            Log.log("Disable IP-balance.bin headers!");
          }
          if(lower.indexOf(lineBreak+"disable_third_perm_moved=true") >= 0) {
            subserverRootSlashDisabled = true;
            Log.log("Disable subserver root slash handling!");
          }
          if(lower.indexOf(lineBreak+"force_mutual_auth_on_https=true") >= 0) {
            mutualHttpsAuth = true;
            // sslListenPort is only logged here and is not changed.
            Log.log("Enabled mutual https authentication on port: " + sslListenPort);
          }
          if(lower.indexOf(lineBreak+"disable_http_on_https=true") >= 0) {
            httpOnHttpsDisabled = true;
            Log.log("Disabled http on https port: " + sslListenPort);
          }
          if(lower.indexOf(lineBreak+"allow_http_on_flash=true") >= 0) {
            httpOnFlashAllowed = true;
            Log.log("Http on flash port allowed!");
          }
          if(lower.indexOf(lineBreak+"allow_flash_socket=false") >= 0) {
            flashSocketAllowed = false;
            Log.log("Flash socket clients disabled!");
          }
          if(lower.indexOf(lineBreak+"enabled_rdp_ssl=false") >= 0) {
            // Turning off RDP SSL also turns off CredSSP. The next key can turn off CredSSP alone.
            rdpSslEnabled = false;
            rdpCredsspEnabled = false;
            Log.log("Disabled RDP SSL + CredSSP!");
          }
          if(lower.indexOf(lineBreak+"enabled_rdp_credssp=false") >= 0) {
            rdpCredsspEnabled = false;
            Log.log("Disabled RDP CredSSP only!");
          }
          if(lower.indexOf(lineBreak+"disable_cgi=true") >= 0) {
            cgiDisabled = true;
            Log.log("Disabled internal webserver CGI!");
          }
          if(lower.indexOf(lineBreak+"disable_rdp_compression=true") >= 0) {
            rdpCompressionDisabled = true;
            Log.log("Disabled compression ncrush/mppc for browser and server!");
          }
          if(lower.indexOf(lineBreak+"disable_browser_rdp_compression=true") >= 0) {
            browserRdpCompressionDisabled = true;
            Log.log("Disabled compression ncrush/mppc for browser only!");
          }
          if(lower.indexOf(lineBreak+"disable_offscreen_cache=true") >= 0) {
            offscreenCacheDisabled = true;
            Log.log("Disabled offscreen caching!");
          }
          if(lower.indexOf(lineBreak+"disable_xhr=true") >= 0) {
            // debugMode carries disable_xhr=true. disable_non_native_clients=true sets it too.
            debugMode = true;
            Log.log("Disabled xhr!");
          }
          if(lower.indexOf(lineBreak+"disable_non_native_clients=true") >= 0) {
            nonNativeClientsDisabled = true;
            debugMode = true;
            Log.log("Disabled non native clients!");
          }
          if(lower.indexOf(lineBreak+"log_rdp_ip=true") >= 0) {
            // Sets the unlimited mode before the sized log_rdp_ip parse below. That parse is
            // skipped while the limit is 0, so "=true" wins over a quoted size.
            rdpIpLogLimit = 0;
            Log.log("Log rdp ip enabled > rdp_log.txt with unlimited size");
          }
          // This and the next two switches apply only to the main server, and loadSettings never
          // turns them back off.
          if(mainServer && lower.indexOf(lineBreak+"disable_virtual_printer_ppd_update=true") >= 0) {
            printerUpdateDisabled = true;
            Log.log("Virtual printer ppd update disabled!");
          }
          if(mainServer && lower.indexOf(lineBreak+"flash_tcp_843_listener=true") >= 0) {
            flashListenerEnabled = true;
            Log.log("Flash listener on port 843");
          }
          if(mainServer && lower.indexOf(lineBreak+"allow_third_webserver_rights_update=true") >= 0) {
            thirdWebserverRightsUpdate = true;
            Log.log("Allow third webserver rights update!");
          }
          // allowed http hosts
          if(pass == 0 && (keyPos = lower.indexOf(lineBreak+"allowed_http_hosts")) >= 0) {
            // +2 steps over the CRLF, so keyPos is where the key name starts in original.
            keyPos += 2;
            // 18 is the length of "allowed_http_hosts". Every "skip the key" offset below must
            // equal the length of its key, so renaming a key means changing its number too.
            value = original.substring(keyPos + 18); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            // Values of this style may be unquoted: spaces, any '=' chars and spaces are dropped
            // in front, then at most one quote pair is removed.
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              // Entries are split on '|'. Slashes, backslashes and spaces are peeled from both
              // ends of each entry. Empty entries are dropped, and host case is kept.
              String[] values = Util.splitOnChar(value, "|".charAt(0));
              tempList = "";
              for(idx2 = 0; idx2 < values.length; idx2++) {
                while(values[idx2].startsWith("/") || values[idx2].startsWith("\\") || values[idx2].startsWith(" ")) {
                  values[idx2] = values[idx2].substring("/".length());
                }
                while(values[idx2].endsWith("/") || values[idx2].endsWith("\\") || values[idx2].endsWith(" ")) {
                  values[idx2] = values[idx2].substring(0, values[idx2].length() - "/".length());
                }
                if(values[idx2].length() > 0) {
                  tempList += values[idx2] + "|";
                  // Each host is stored as written and, when toPunycode returns something
                  // different, also in that second form, so either spelling can match.
                  temp = toPunycode(values[idx2]);
                  if(!temp.equals(values[idx2])) {
                    tempList += temp + "|";
                  }
                }
              }
              while(tempList.startsWith("|")) {
                tempList = tempList.substring("|".length());
              }
              while(tempList.endsWith("|")) {
                tempList = tempList.substring(0, tempList.length() - "|".length());
              }
              // Stored as "|a|b|" with a bar at both ends. When no host survives trimming, the
              // reset value "" stays.
              if(tempList.length() > 0) {
                allowedHttpHosts = "|" + tempList + "|";
                Log.log("Accept only HTTP hosts: " + allowedHttpHosts);
              }
            }
          }
          // http cache seconds, main server only
          if(mainServer && pass == 0 && (keyPos1 = lower.indexOf(lineBreak+"http_cache_seconds")) >= 0) {
            keyPos1 += 2;
            value = original.substring(keyPos1 + 18); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            // Values for this key and every key parsed the same way below must be quoted. The text
            // between the first and the last double quote on the line is used, and without a quote
            // pair the reset value stays.
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              // Spaces, slashes and backslashes are peeled from both ends in turns. The quoted
              // text " / 60 / " ends up as 60.
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                // 24*60*60 = 86400 s is used when the number does not parse.
                int sec = 24*60*60;
                try { sec = Integer.parseInt(value); } catch(Exception ex2) {}
                // Values below 10, including 0 and negatives, are raised to 10 seconds.
                if(sec < 10) {
                  sec = 10;
                }
                org.jboss.netty.a.a.a.c_2.b = sec;
                Log.log("HTTP cache: " + sec + " sec.");
              }
            }
          }
          // user own mime types
          if(pass == 0 && (keyPos2 = lower.indexOf(lineBreak+"user_mime_types")) >= 0) {
            keyPos2 += 2;
            value = original.substring(keyPos2 + 15); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("|")) {
              value = value.substring("|".length());
            }
            while(value.endsWith("|")) {
              value = value.substring(0, value.length() - "|".length());
            }
            // Entries have the form ext:type or just ext, separated by '|'. Example:
            // "txt:text/plain|log" gives {"txt", "text/plain", "log", ""} and logs
            // "|txt=text/plain|log=|".
            if(value.length() > 0) {
              String[] values = Util.splitOnChar(value, "|".charAt(0));
              tempList = "|";
              int count = 0;
              // Two slots per entry: the extension, then its type.
              String[] array = new String[values.length << 1];
              for(idx2 = 0; idx2 < values.length; idx2++) {
                while(values[idx2].startsWith(" ")) {
                  values[idx2] = values[idx2].substring(" ".length());
                }
                while(values[idx2].endsWith(" ")) {
                  values[idx2] = values[idx2].substring(0, values[idx2].length() - " ".length());
                }
                idx = values[idx2].indexOf(":");
                // A ':' at index 0 does not count as a separator, so ":x" is stored whole as an
                // extension with an empty type.
                if(idx > 0) { // extension with mime type
                  temp = values[idx2].substring(0, idx);
                  while(temp.endsWith(" ")) {
                    temp = temp.substring(0, temp.length() - " ".length());
                  }
                  values[idx2] = values[idx2].substring(idx + ":".length());
                  while(values[idx2].startsWith(" ")) {
                    values[idx2] = values[idx2].substring(" ".length());
                  }
                  if(temp.length() > 0) {
                    // Only the extension is lowercased; the mime type keeps its case.
                    temp = temp.toLowerCase();
                    array[count++] = temp;
                    array[count++] = values[idx2];
                    tempList += temp + "=" + values[idx2] + "|";
                  }
                } else {
                  values[idx2] = values[idx2].toLowerCase();
                  array[count++] = values[idx2];
                  array[count++] = "";
                  tempList += values[idx2] + "=|";
                }
              }
              // Shrinks the array to the slots actually filled when the two counts differ.
              if(array.length != count && count > 1 && count < array.length) {
                String[] array2 = new String[count];
                for(idx = 0; idx < array2.length; idx++) {
                  array2[idx] = array[idx];
                }
                array = array2;
              }
              // At least one full pair is needed; otherwise userMimeTypes stays null.
              if(count > 1) {
                if(tempList.length() > 1) {
                  userMimeTypes = array;
                  Log.log("Users own extension-mime types: " + tempList);
                }
              }
            }
          }
          // default mime type
          if(pass == 0 && (keyPos3 = lower.indexOf(lineBreak+"default_mime_type_on_unknown")) >= 0) {
            keyPos3 += 2;
            value = original.substring(keyPos3 + 28); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            // A present key with an empty value clears the default to "". Leaving the key out
            // keeps "application/octet-stream".
            if(value.length() > 0) {
              defaultMimeType = value;
              Log.log("Use default mime type for unknown web file extensions: " + defaultMimeType);
            } else {
              defaultMimeType = "";
              Log.log("Don't set default mime type on unknown web file extensions");
            }
          }
          // Placed after default_mime_type_on_unknown so the log shows the mime type that is in
          // force on this pass.
          if(lower.indexOf(lineBreak+"handle_prn_as_text=false") >= 0) { // special *.prn handling
            prnAsText = false;
            Log.log("Handle *.prn extensions as default: " + defaultMimeType);
          }

          // Both spellings of the key are accepted, and this runs on every pass. When lines for
          // both values exist, "true" wins because it is tested first. The property is still set
          // on a Java older than 1.9; only the log line warns.
          if(lower.indexOf(lineBreak+"oscp_stapling_java9_enabled=true") >= 0
              || lower.indexOf(lineBreak+"ocsp_stapling_java9_enabled=true") >= 0) {
            try {
              System.setProperty("jdk.tls.server.enableStatusRequestExtension", "true");
              Log.log("OCSP stapling for Java9 enabled" + ((javaVersion < 1.9) ? " but won't work on your old Java " + javaVersion : "!"));
            } catch (Exception oex) {}
          } else if(lower.indexOf(lineBreak+"oscp_stapling_java9_enabled=false") >= 0
              || lower.indexOf(lineBreak+"ocsp_stapling_java9_enabled=false") >= 0) {
            try {
              System.setProperty("jdk.tls.server.enableStatusRequestExtension", "false");
              Log.log("OCSP stapling for Java9 disabled" + ((javaVersion < 1.9) ? " but wouldn't work anyway on your old Java " + javaVersion : "!"));
            } catch (Exception oex) {}
          }

          // log rdp ip with size limit
          if(pass == 0 && rdpIpLogLimit != 0 && (keyPos4 = lower.indexOf(lineBreak+"log_rdp_ip")) >= 0) {
            keyPos4 += 2;
            value = original.substring(keyPos4 + 10); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                long num = 1;
                temp = value.toLowerCase();
                // The k, m or g multiplier only applies with a trailing b. "10MB" becomes "10"
                // times 1048576 = 10485760, while "2k" does not parse and turns logging off.
                if(temp.endsWith("b")) { // mB, kB B, GB allowed
                  temp = temp.substring(0, temp.length() - 1);
                  if(temp.endsWith("k")) {
                    num = 1024l;
                  } else if(temp.endsWith("m")) {
                    num = 1024l*1024l;
                  } else if(temp.endsWith("g")) {
                    num = 1024l*1024l*1024l;
                  }
                  if(num > 1) {
                    temp = temp.substring(0, temp.length() - 1);
                  }
                }
                long size;
                try { size = Long.parseLong(temp) * num; } catch(Exception ex3) { size = -1; }
                // Only sizes above 1000 bytes or exactly 0 are accepted. "500", a negative number
                // or an unparsable value leaves the limit at -1.
                if(size > 1000) {
                  Log.log("Log rdp ip enabled > rdp_log.txt with size limit: " + size);
                } else if(size == 0) {
                  Log.log("Log rdp ip enabled > rdp_log.txt with unlimited size");
                } else {
                  Log.log("Log rdp ip failed, size was set incorrectly: " + size);
                  size = -1;
                }
                rdpIpLogLimit = size;
              }
            }
          }
          // max_reconnect_random_from_browser
          if((keyPos5 = lower.indexOf(lineBreak+"max_reconnect_random_from_browser")) >= 0) {
            // "=false" is accepted on any line and turns random reconnect off.
            if(lower.indexOf(lineBreak+"max_reconnect_random_from_browser=false") >= 0) {
              maxReconnectRandom = 0;
              Log.log("Random reconnect from browser not allowed.");
            } else {
              keyPos5 += 2;
              value = original.substring(keyPos5 + 33); // skip the key
              idx = value.indexOf(lineBreak);
              if(idx >= 0) {
                value = value.substring(0, idx);
              }
              idx2 = value.indexOf("\"");
              if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
                value = value.substring(0, idx);
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                while(value.startsWith("/")) {
                  value = value.substring("/".length());
                }
                while(value.endsWith("/")) {
                  value = value.substring(0, value.length() - "/".length());
                }
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                while(value.startsWith("\\")) {
                  value = value.substring("\\".length());
                }
                while(value.endsWith("\\")) {
                  value = value.substring(0, value.length() - "\\".length());
                }
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                if(value.length() > 0) {
                  double num = 1*1000; // default seconds
                  // Suffixes are matched on the value with its case kept: "m" means minutes and
                  // "M" months, "ms" is tested before "s", and a bare number counts as seconds.
                  // "Y" is 360 days.
                  temp = value;
                  if(temp.endsWith("ms")) { // ms mseconds
                    num = 1;
                    value = value.substring(0, value.length() - "ms".length());
                  } else if(temp.endsWith("s")) { // s seconds
                    num = 1*1000;
                    value = value.substring(0, value.length() - "s".length());
                  } else if(temp.endsWith("m")) { // m minutes
                    num = 60*1000;
                    value = value.substring(0, value.length() - "m".length());
                  } else if(temp.endsWith("h")) { // h hours
                    num = 60*60*1000;
                    value = value.substring(0, value.length() - "h".length());
                  } else if(temp.endsWith("d")) { // d days
                    num = 24*60*60*1000;
                    value = value.substring(0, value.length() - "d".length());
                  } else if(temp.endsWith("w")) { // w weeks
                    num = 7*24*60*60*1000;
                    value = value.substring(0, value.length() - "w".length());
                  } else if(temp.endsWith("M")) { // M months
                    num = 30L*24*60*60*1000;
                    value = value.substring(0, value.length() - "M".length());
                  } else if(temp.endsWith("Y")) { // Y years
                    num = 360L*24*60*60*1000;
                    value = value.substring(0, value.length() - "Y".length());
                  }
                  double size;
                  // The number may have a fraction. "1.5h" gives 1.5 * 3600000 = 5400000 ms.
                  try { size = Double.parseDouble(value); } catch(Exception exRc2) { size = 0; }
                  size *= num;
                  // Results below 1 ms, an unparsable number included, turn the feature off.
                  // Anything shorter than 20000 ms is raised to 20 s: "5s" gives 20000.
                  if(size < 1) {
                    size = 0;
                  } else if(size < 20000) {
                    size = 20000;
                  }
                  maxReconnectRandom = (long)size;
                  if(size > 0) {
                    Log.log("Random reconnect max alive sec.: " + (long)(size / 1000));
                  } else {
                    Log.log("Random reconnect from browser not allowed.");
                  }
                }
              }
            }
          }
          // default printer loading
          if(pass == 0 && (keyPos6 = lower.indexOf(lineBreak+"load_default_printer_settings")) >= 0) {
            // The "=false" line is only searched from the first occurrence of the key onward.
            if(lower.indexOf(lineBreak+"load_default_printer_settings=false", keyPos6) >= 0) {
              defaultPrinterLoadMode = 0;
              Log.log("Default printer settings loading disabled!");
            } else {
              keyPos6 += 2;
              value = original.substring(keyPos6 + 29); // skip the key
              idx = value.indexOf(lineBreak);
              if(idx >= 0) {
                value = value.substring(0, idx);
              }
              idx2 = value.indexOf("\"");
              if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
                value = value.substring(0, idx);
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                while(value.startsWith("/")) {
                  value = value.substring("/".length());
                }
                while(value.endsWith("/")) {
                  value = value.substring(0, value.length() - "/".length());
                }
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                while(value.startsWith("\\")) {
                  value = value.substring("\\".length());
                }
                while(value.endsWith("\\")) {
                  value = value.substring(0, value.length() - "\\".length());
                }
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                if(value.length() > 0) {
                  int num;
                  // An unparsable number gives mode 1, and any negative number gives 0.
                  try { num = Integer.parseInt(value); } catch(Exception exAS) { num = 1; }
                  if(num < 0) {
                    num = 0;
                  }
                  defaultPrinterLoadMode = num;
                  if(num > 0) {
                    Log.log("Default printer settings loading mode: " + num);
                  } else {
                    Log.log("Default printer settings loading disabled: " + num);
                  }
                }
              }
            }
          }
          // credssp_max_version
          if(pass == 0 && (keyPos7 = lower.indexOf(lineBreak+"credssp_max_version")) >= 0) {

            keyPos7 += 2;
            value = original.substring(keyPos7 + 19); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                long num;
                try { num = Long.parseLong(value); } catch(Exception exRwb) { num = 6l; }
                // Clamped to 2..6. "9" gives 6 and "1" gives 2.
                if(num < 2l) {
                  num = 2l;
                } else if(num > 6l) {
                  num = 6l; // max client
                }
                credsspMaxVersion = num;
                Log.log("CredSSP maximal client version: " + num);
              }
            }
          }
          // cgi_max_wait_for_content_type=20
          if(pass == 0 && (keyPos8 = lower.indexOf(lineBreak+"cgi_max_wait_for_content_type")) >= 0) {
            keyPos8 += 2;
            value = original.substring(keyPos8 + 19);
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                // An unparsable value gives 20 seconds, and 0 or below gives 1.
                try { num = Integer.parseInt(value); } catch(Exception exRwb) { num = 20; }
                if(num <= 0) {
                  num = 1;
                }
                cgiContentTypeWait = num;
                Log.log("Cgi maximal waiting for content type in sec.: " + num);
              }
            }
          }
          // threshold_close_on_unload, at least 15 sec.
          if(pass == 0 && (keyPos9 = lower.indexOf(lineBreak+"threshold_close_on_unload")) >= 0) {
            keyPos9 += 2;
            value = original.substring(keyPos9 + 25); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int sec;
                // Seconds times 1000. "10" gives 10000, which is raised to the 15000 ms floor, and
                // an unparsable value gives 30000.
                try { sec = Integer.parseInt(value)*1000; } catch(Exception exUc) { sec = 30000; }
                if(sec < 15000) {
                  sec = 15000;
                }
                unloadCloseThreshold = sec;
                Log.log("Threshold time onunload session closing: " + (sec / 1000) + " sec.");
              }
            }
          }
          // max_log_size
          if(pass == 0 && (keyPos10 = lower.indexOf(lineBreak+"max_log_size")) >= 0) {
            keyPos10 += 2;
            value = original.substring(keyPos10 + 12); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                long num = 1;
                temp = value.toLowerCase();
                if(temp.endsWith("b")) { // kB, mB, kB B, GB allowed
                  temp = temp.substring(0, temp.length() - 1);
                  if(temp.endsWith("k")) {
                    num = 1024l;
                  } else if(temp.endsWith("m")) {
                    num = 1024l*1024l;
                  } else if(temp.endsWith("g")) {
                    num = 1024l*1024l*1024l;
                  }
                  if(num > 1) {
                    temp = temp.substring(0, temp.length() - 1);
                  }
                }
                long size;
                // Same unit rule as log_rdp_ip. "1kB" gives 1024, which is below 2000 and disables
                // logging, while "2kB" gives 2048 and sets the limit.
                try { size = Long.parseLong(temp); } catch(Exception ex3) { size = -1; }
                size *= num;
                // An unparsable value also lands here as -1 and disables the log.
                if(size < 0) {
                  Log.log("Log disabled!");
                  size = -1;
                } else if(size == 0) {
                  Log.log("Set unlimited log size");
                } else if(size < 2000) {
                  Log.log("Log disabled due wrong value: " + size);
                  size = -1;
                } else {
                  Log.log("Set maximal log size limit: " + size);
                }
                maxLogSize = size;
              }
            }
          }
          // clip send limit
          if(pass == 0 && (keyPos11 = lower.indexOf(lineBreak+"set_clip_send_limit")) >= 0) {
            keyPos11 += 2;
            value = original.substring(keyPos11 + 19); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int size;
                // The value is taken in plain bytes; no unit suffix is recognized.
                try { size = Integer.parseInt(value); } catch(Exception ex3) { size = 100*1024; }
                if(size < 0) {
                  size = -1;
                }
                clipboardSizeLimit = size;
                Log.log("Set clipboard size limit: " + size);
              }
            }
          }
          // max upload file size
          if(pass == 0 && (keyPos12 = lower.indexOf(lineBreak+"max_upload_size")) >= 0) {
            keyPos12 += 2;
            value = original.substring(keyPos12 + 15); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                long num = 1;
                temp = value.toLowerCase();
                if(temp.endsWith("b")) { // kB, mB, kB B, GB allowed
                  temp = temp.substring(0, temp.length() - 1);
                  if(temp.endsWith("k")) {
                    num = 1024l;
                  } else if(temp.endsWith("m")) {
                    num = 1024l*1024l;
                  } else if(temp.endsWith("g")) {
                    num = 1024l*1024l*1024l;
                  }
                  if(num > 1) {
                    temp = temp.substring(0, temp.length() - 1);
                  }
                }
                long size;
                // An unparsable value gives 0. A positive size is the only case that gets a log
                // line.
                try { size = Long.parseLong(temp); } catch(Exception exS1) { size = 0; }
                size *= num;
                if(size < 0) {
                  size = 0;
                }
                maxUploadSize = size;
                if(size > 0) {
                  Log.log("Set max upload size limit: " + size + " bytes");
                }
              }
            }
          }
          // file event timeout
          if(pass == 0 && (keyPos13 = lower.indexOf(lineBreak+"file_timeout_event")) >= 0) { // min 1 sec.
            keyPos13 += 2;
            value = original.substring(keyPos13 + 18); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                try { num = Integer.parseInt(value); } catch(Exception ex3) { num = 5000; }
                // The existing minimum does not clamp: 500 becomes 5000, not 1000.
                if(num < 1000) {
                  num = 5000; // 5 sec.
                }
                fileEventTimeout = num;
                Log.log("Minimal file event timeout in milliseconds: " + num);
              }
            }
          }
          // balance log output
          if(pass == 0 && (keyPos14 = lower.indexOf(lineBreak+"balance_log_output")) >= 0) {
            keyPos14 += 2;
            value = original.substring(keyPos14 + 18); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                // Clamped to 0..3, and an unparsable value gives 0, output disabled.
                try { num = Integer.parseInt(value); } catch(Exception exbTn) { num = 0; }
                if(num < 0) {
                  num = 0;
                } else if(num > 3) {
                  num = 3;
                }
                balanceLogOutput = num;
                temp = "";
                if(num == 3) {
                  temp = "Balance log output full by default.";
                } else if(num == 0) {
                  temp = "Balance log output disabled.";
                } else if(num == 1) {
                  temp = "Balance log http only output.";
                } else if(num == 2) {
                  temp = "Balance log rdp only output.";
                }
                Log.log(temp);
              }
            }
          }
          // max websocket frame size
          if(pass == 0 && (keyPos15 = lower.indexOf(lineBreak+"max_frame_size_websockets")) >= 0) {
            keyPos15 += 2;
            value = original.substring(keyPos15 + 25); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                // An unparsable value keeps the 5242880 default, and a negative one becomes 0.
                try { num = Integer.parseInt(value); } catch(Exception ex3) { num = 5*1024*1024; }
                if(num < 0) {
                  num = 0;
                }
                maxWebsocketFrameSize = num;
                Log.log("Maximal websockets frame fragments size: " + num);
              }
            }
          }
          // enable local low receive
          if(pass == 0 && (keyPos16 = lower.indexOf(lineBreak+"enable_local_low_receive")) >= 0) {
            keyPos16 += 2;
            value = original.substring(keyPos16 + 24); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                // An unparsable value counts as 0, which is stored as a buffer of 0 bytes, not as
                // the system default. Only a negative number restores -1.
                try { num = Integer.parseInt(value); } catch(Exception exrCM) { num = 0; }
                if(num >= 0) {
                  localReceiveBuffer = num;
                  Log.log("Enable local host receive buffer: " + num);
                } else {
                  localReceiveBuffer = -1;
                  Log.log("System default local host receive buffer");
                }
              }
            }
          }
          // enable remote low receive
          if(pass == 0 && (keyPos17 = lower.indexOf(lineBreak+"enable_remote_low_receive")) >= 0) {
            keyPos17 += 2;
            value = original.substring(keyPos17 + 25); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                try { num = Integer.parseInt(value); } catch(Exception exUw) { num = 0; }
                if(num >= 0) {
                  remoteReceiveBuffer = num;
                  Log.log("Enable remote host receive buffer: " + num);
                } else {
                  remoteReceiveBuffer = -1;
                  Log.log("System default remote host receive buffer");
                }
              }
            }
          }
          // enable local low send
          if(pass == 0 && (keyPos18 = lower.indexOf(lineBreak+"enable_local_low_send")) >= 0) {
            keyPos18 += 2;
            value = original.substring(keyPos18 + 21); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                try { num = Integer.parseInt(value); } catch(Exception exajMn) { num = 0; }
                if(num >= 0) {
                  localSendBuffer = num;
                  Log.log("Enable local host send buffer: " + num);
                } else {
                  localSendBuffer = -1;
                  Log.log("System default local host send buffer");
                }
              }
            }
          }
          // enable remote low send
          if(pass == 0 && (keyPos19 = lower.indexOf(lineBreak+"enable_remote_low_send")) >= 0) {
            keyPos19 += 2;
            value = original.substring(keyPos19 + 22); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                try { num = Integer.parseInt(value); } catch(Exception exsi7) { num = 0; }
                if(num >= 0) {
                  remoteSendBuffer = num;
                  Log.log("Enable remote host send buffer: " + num);
                } else {
                  remoteSendBuffer = -1;
                  Log.log("System default remote host send buffer");
                }
              }
            }
          }
          // enable server low receive
          if(mainServer && pass == 0 && (keyPos20 = lower.indexOf(lineBreak+"enable_server_low_receive")) >= 0) {
            keyPos20 += 2;
            value = original.substring(keyPos20 + 25); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                try { num = Integer.parseInt(value); } catch(Exception exHRX) { num = 0; }
                // A negative value leaves receiveBufferSize at whatever it already was, since the
                // reset block does not touch it.
                if(num >= 0) {
                  receiveBufferSize = num;
                  Log.log("Enable server receive buffer: " + num);
                } else {
                  Log.log("System default server receive buffer: " + receiveBufferSize);
                }
              }
            }
          }
          // enable server low send
          if(mainServer && pass == 0 && (keyPos21 = lower.indexOf(lineBreak+"enable_server_low_send")) >= 0) {
            keyPos21 += 2;
            value = original.substring(keyPos21 + 22); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                try { num = Integer.parseInt(value); } catch(Exception exwiI) { num = 0; }
                if(num >= 0) {
                  sendBufferSize = num;
                  Log.log("Enable server send buffer: " + num);
                } else {
                  Log.log("System default server send buffer: " + sendBufferSize);
                }
              }
            }
          }
          // logon_type_allowance
          if(pass == 0 && (keyPos22 = lower.indexOf(lineBreak+"logon_type_allowance")) >= 0) {
            keyPos22 += 2;
            value = original.substring(keyPos22 + 20); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num;
                try { num = Integer.parseInt(value); } catch(Exception exVf) { num = 0; }
                // Only 1, 2 and 3 restrict logon types. 0, negatives, larger numbers and
                // unparsable values all allow every type.
                if(num > 0 && num < 4) {
                  logonTypeAllowance = num;
                  temp = "";
                  if(num == 1) {
                    temp = "Weblogon and URI-auth";
                  } else if(num == 2) {
                    temp = "Weblogon only";
                  } else if(num == 3) {
                    temp = "URI-auth only";
                  }
                  Log.log("Logon types allowed: " + temp);
                } else {
                  logonTypeAllowance = 0;
                  Log.log("All logon types allowed!");
                }
              }
            }
          }
          // socket_io_path: 6 chars, a dot, then the rest, at most 100 chars
          if(pass == 0 && (keyPos23 = lower.indexOf(lineBreak+"socket_io_path")) >= 0) {
            keyPos23 += 2;
            value = original.substring(keyPos23 + 14); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              // Longer than 8 chars with the dot at index 6. "abcdef.ghi" passes, "abc.defghi"
              // does not.
              if(value.length() > 8 && value.indexOf(".") == 6) {
                // The cut falls after index 6, so the dot check above still holds.
                if(value.length() > 100) {
                  value = value.substring(0, 100);
                }
                try {
                  // windows-1252 gives one byte per char, and unmappable chars become '?', so byte
                  // index 6 is still the dot.
                  byte[] t = value.getBytes("windows-1252");
                  socketPathChars = new char[t.length];
                  socketPathBytesPlain = new byte[t.length];
                  socketPathBytesMasked = new byte[t.length];
                  socketPathBytesMirror = new byte[t.length];
                  for(idx = 0; idx < t.length; idx++) {
                    socketPathChars[idx] = (char)t[idx];
                    socketPathBytesPlain[idx] = (byte)t[idx];
                    socketPathBytesMasked[idx] = (byte)t[idx];
                    socketPathBytesMirror[idx] = (byte)t[idx];
                  }
                  // For "abcdef.ghi", masked becomes "abcdef,ghi" and mirror "abcdef_ghi", while
                  // plain keeps the dot.
                  socketPathBytesMasked[6] = ',';
                  socketPathBytesMirror[6] = '_';

                  socketPath = value;
                  socketPathPrefix = value.substring(0, 6);
                  socketPathSuffix = value.substring(7);
                  socketPathPair = socketPathPrefix + "," + socketPathSuffix;

                  // Any exception in this try is swallowed. Fields assigned before it keep their
                  // new values, so the set can end up only partly updated.
                  Router.setServerName(value);
                  Log.log("New socket path: " + value);
                } catch(Exception ex) {}
              }
            }
          }
          // approve_cookie_extra_path
          if(pass == 0 && (keyPos24 = lower.indexOf(lineBreak+"approve_cookie_extra_path")) >= 0) {
            keyPos24 += 2;
            value = original.substring(keyPos24 + 25); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            idx2 = value.indexOf("\"");
            if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
              value = value.substring(0, idx);
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("/")) {
                value = value.substring("/".length());
              }
              while(value.endsWith("/")) {
                value = value.substring(0, value.length() - "/".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\\")) {
                value = value.substring("\\".length());
              }
              while(value.endsWith("\\")) {
                value = value.substring(0, value.length() - "\\".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                // Slashes were peeled off first, so "/api/v1/" and "api/v1" both give "/api/v1/".
                approveExtraPath = "/" + value + "/";
                Log.log("Extra path for client ticket approving: " + approveExtraPath);
              }
            }
          }
          // alpn_java9_enabled
          if((keyPos25 = lower.indexOf(lineBreak+"alpn_java9_enabled")) >= 0) {
            // "=true" is also honored on the second pass and always gives {"http/1.1"}. The quoted
            // list form is read from the file only.
            if(lower.indexOf(lineBreak+"alpn_java9_enabled=true", keyPos25) >= 0) {
              alpnProtocols = new String[]{"http/1.1"};
              Log.log("ALPN for Java9 enabled" + ((javaVersion < 1.9) ? " but won't work on your old Java " + javaVersion : "!") + " > " + alpnProtocols[0]);
            } else if(pass == 0) {
              keyPos25 += 2;
              value = original.substring(keyPos25 + 18); // skip the key
              idx = value.indexOf(lineBreak);
              if(idx >= 0) {
                value = value.substring(0, idx);
              }
              idx2 = value.indexOf("\"");
              if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
                value = value.substring(0, idx);
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                while(value.startsWith("/")) {
                  value = value.substring("/".length());
                }
                while(value.endsWith("/")) {
                  value = value.substring(0, value.length() - "/".length());
                }
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                while(value.startsWith("\\")) {
                  value = value.substring("\\".length());
                }
                while(value.endsWith("\\")) {
                  value = value.substring(0, value.length() - "\\".length());
                }
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                if(value.length() > 0) {
                  // Example: "h2, http/1.1" gives {"h2", "http/1.1"}. An "=false" line has no
                  // quotes, so alpnProtocols stays null.
                  String[] fields = value.split(",");
                  for(idx = 0; idx < fields.length; idx++) {
                    while(fields[idx].startsWith(" ")) {
                      fields[idx] = fields[idx].substring(" ".length());
                    }
                    while(fields[idx].endsWith(" ")) {
                      fields[idx] = fields[idx].substring(0, fields[idx].length() - " ".length());
                    }
                  }
                  alpnProtocols = fields;
                  Log.log("ALPN for Java9 enabled" + ((javaVersion < 1.9) ? " but won't work on your old Java " + javaVersion : "!") + " > " + value);
                }
              }
            }
          }
          // websockets_origin_host_match
          if((keyPos26 = lower.indexOf(lineBreak+"websockets_origin_host_match")) >= 0) {
            if(lower.indexOf(lineBreak+"websockets_origin_host_match=false", keyPos26) >= 0) {
              // null turns matching off and is different from the reset value "". This form is
              // also honored on the second pass.
              websocketOriginHosts = null;
              Log.log("Websockets origin-host matching disabled!");
            } else if(pass == 0){
              keyPos26 += 2;
              value = original.substring(keyPos26 + 28); // skip the key
              idx = value.indexOf(lineBreak);
              if(idx >= 0) {
                value = value.substring(0, idx);
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.startsWith("=")) {
                value = value.substring("=".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\"")) {
                value = value.substring("\"".length());
              }
              while(value.endsWith("\"")) {
                value = value.substring(0, value.length() - "\"".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              // ';' and ',' both separate hosts. "a.com; b.com" gives "a.com,b.com,", which keeps
              // a trailing comma.
              value = value.replaceAll(";", ",");
              String[] values = value.split(",");
              tempList = "";
              for(idx2 = 0; idx2 < values.length; idx2++) {
                while(values[idx2].startsWith(" ")) {
                  values[idx2] = values[idx2].substring(" ".length());
                }
                while(values[idx2].endsWith(" ")) {
                  values[idx2] = values[idx2].substring(0, values[idx2].length() - " ".length());
                }
                if(values[idx2].length() > 0) {
                  tempList += values[idx2] + ",";
                }
              }
              // When every entry is empty, the reset value "" stays.
              if(tempList.length() > 0 && !tempList.equals(",")) {
                websocketOriginHosts = tempList;
                Log.log("Websockets origin-host matching extra allowed: " + tempList);
              }
            }
          }
          // public_asymmetric_encryption: key size or false/0 to disable
          if((keyPos27 = lower.indexOf(lineBreak+"public_asymmetric_encryption")) >= 0) {
            // "false" or "0" disable it on either pass, and the pair below is then not read.
            if(lower.indexOf(lineBreak+"public_asymmetric_encryption=false", keyPos27) >= 0
                || lower.indexOf(lineBreak+"public_asymmetric_encryption=0", keyPos27) >= 0) {
              asymmetricKeyBits = 0;
              Log.log("Disable asymmetric logon encryption!");
            } else if(pass == 0){
              keyPos27 += 2;
              value = original.substring(keyPos27 + 28); // skip the key
              idx = value.indexOf(lineBreak);
              if(idx >= 0) {
                value = value.substring(0, idx);
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.startsWith("=")) {
                value = value.substring("=".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\"")) {
                value = value.substring("\"".length());
              }
              while(value.endsWith("\"")) {
                value = value.substring(0, value.length() - "\"".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                int num = -1;
                try { num = Integer.parseInt(value); } catch(Exception exW) {}
                // Any other number, or text that does not parse, is only logged, and the reset
                // 2048 stays.
                if(num == 512 || num == 1024 || num == 2048 || num == 4096 || num == 8192 || num == 16384 || num == 32768 || num == 65536) {
                  asymmetricKeyBits = num;
                  Log.log("Asymmetric logon encryption key generation size: " + num);
                } else {
                  Log.log("Asymmetric logon encryption key generation size failure: " + value);
                }
              }
            }
          }
          // public_asymmetric_keypair=first:second
          if(pass == 0 && (keyPos28 = lower.indexOf(lineBreak+"public_asymmetric_keypair")) >= 0) {
            // Depends on public_asymmetric_encryption having been handled above in the same pass.
            if(asymmetricKeyBits > 0) {
              keyPos28 += 2;
              value = original.substring(keyPos28 + 25); // skip the key
              idx = value.indexOf(lineBreak);
              if(idx >= 0) {
                value = value.substring(0, idx);
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.startsWith("=")) {
                value = value.substring("=".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              while(value.startsWith("\"")) {
                value = value.substring("\"".length());
              }
              while(value.endsWith("\"")) {
                value = value.substring(0, value.length() - "\"".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              if(value.length() > 0) {
                // The first two parts are used. split drops trailing empty parts, so "abc:" yields
                // one part and is ignored.
                String[] values = value.split(":");
                if(values.length > 1) {
                  for(idx = 0; idx < values.length; idx++) {
                    while(values[idx].startsWith(" ")) {
                      values[idx] = values[idx].substring(" ".length());
                    }
                    while(values[idx].endsWith(" ")) {
                      values[idx] = values[idx].substring(0, values[idx].length() - " ".length());
                    }
                  }
                  if(values[0].length() > 0 && values[1].length() > 0) {
                    Object[] obj = new Object[2];
                    obj[0] = values[0];
                    obj[1] = values[1];
                    asymmetricKeyPair = obj;
                  }
                }
              }
            }
          }
          // enable_hsts_https
          if((keyPos29 = lower.indexOf(lineBreak+"enable_hsts_https")) >= 0) {
            if(lower.indexOf(lineBreak+"enable_hsts_https=true", keyPos29) >= 0) {
              // 31536000 s = 365 days. This form is also honored on the second pass.
              hstsHeader = "max-age=31536000; includeSubDomains; preload";
              Log.log("Enabled HSTS HTTPS header!");
            } else if(pass == 0){
              keyPos29 += 2;
              value = original.substring(keyPos29 + 17); // skip the key
              idx = value.indexOf(lineBreak);
              if(idx >= 0) {
                value = value.substring(0, idx);
              }
              idx2 = value.indexOf("\"");
              if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
                value = value.substring(0, idx);
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                // A quoted value is sent as written after trimming spaces, without any checks.
                if(value.length() > 0) {
                  hstsHeader = value;
                  Log.log("Enabled HSTS HTTPS header: " + value);
                }
              }
            }
          }
          // disable_http_only: true, ":port" or a domain to forward to
          if((keyPos30 = lower.indexOf(lineBreak+"disable_http_only")) >= 0) {
            if(lower.indexOf(lineBreak+"disable_http_only=true", keyPos30) >= 0) {
              httpOnlyDisabled = true;
              Log.log("Disabled http only!");
            } else if(pass == 0) {
              keyPos30 += 2;
              value = original.substring(keyPos30 + 17); // skip the key
              idx = value.indexOf(lineBreak);
              if(idx >= 0) {
                value = value.substring(0, idx);
              }
              idx2 = value.indexOf("\"");
              if(idx2 >= 0 && (idx = (value = value.substring(idx2 + "\"".length())).lastIndexOf("\"")) >= 0) {
                value = value.substring(0, idx);
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                while(value.startsWith("/")) {
                  value = value.substring("/".length());
                }
                while(value.endsWith("/")) {
                  value = value.substring(0, value.length() - "/".length());
                }
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                while(value.startsWith("\\")) {
                  value = value.substring("\\".length());
                }
                while(value.endsWith("\\")) {
                  value = value.substring(0, value.length() - "\\".length());
                }
                while(value.startsWith(" ")) {
                  value = value.substring(" ".length());
                }
                while(value.endsWith(" ")) {
                  value = value.substring(0, value.length() - " ".length());
                }
                if(value.length() > 0) {
                  // ":8080" stores the digits "8080" in host. Ports must be 1..65534; an invalid
                  // port leaves http-only untouched, since httpOnlyDisabled is only set together
                  // with a valid target.
                  if(value.startsWith(":")) {
                    String port = value.substring(":".length());
                    int num;
                    try { num = Integer.parseInt(port); } catch(Exception exL) { num = -1; }
                    if(port.length() > 0 && num > 0 && num <= 65534) {
                      host = port;
                      httpOnlyDisabled = true;
                      Log.log("Disabled http only with port forwarding to: " + port);
                    }
                  } else {
                    // Anything not starting with ':' is taken as the domain to forward to.
                    httpForwardDomain = value;
                    httpOnlyDisabled = true;
                    Log.log("Disabled http only with domain forwarding to: " + value);
                  }
                }
              }
            }
          }
          // cgi preprocessor, main server only
          if(mainServer && pass == 0 && (keyPos31 = lower.indexOf(lineBreak+"cgi_preprocessor")) >= 0) {
            keyPos31 += 2;
            value = original.substring(keyPos31 + 16); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              cgiPreprocessor = value;
              temp = value;
              // Only the part before the first '|' is checked as a path. The full value is stored
              // even when that path is missing.
              idx = value.indexOf("|");
              if(idx >= 0) {
                temp = temp.substring(0, idx);
              }
              if((new File(temp)).exists()) {
                Log.log("Use cgi preprocessor: " + value);
              } else {
                Log.log("Cgi preprocessor path not found: " + value);
              }
            }
          }
          // own localhost remote address for rdp forwarding, * for random
          if(pass == 0 && (keyPos32 = lower.indexOf(lineBreak+"rdp_remote_address_by_forward")) >= 0) {
            keyPos32 += 2;
            value = original.substring(keyPos32 + 29); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            // Values containing a slash or backslash are ignored. Any '*' anywhere selects random
            // mode.
            if(value.length() > 0 && value.indexOf("/") < 0 && value.indexOf("\\") < 0) {
              if(value.indexOf("*") >= 0) {
                rdpForwardAddress = "*";
                Log.log("Random localhost remote address for rdp forwarding");
              } else {
                rdpForwardAddress = value;
                Log.log("Own localhost remote address for rdp forwarding: " + value);
              }
            }
          }
          // own localhost remote address for rdp html5, * for random
          if(pass == 0 && (keyPos33 = lower.indexOf(lineBreak+"rdp_remote_address_by_html5")) >= 0) {
            keyPos33 += 2;
            value = original.substring(keyPos33 + 27); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0 && value.indexOf("/") < 0 && value.indexOf("\\") < 0) {
              if(value.indexOf("*") >= 0) {
                rdpHtml5Address = "*";
                Log.log("Random localhost remote address for rdp html5");
              } else {
                rdpHtml5Address = value;
                Log.log("Own localhost remote address for rdp html5: " + value);
              }
            }
          }
          // default configuration password, only if none is set yet
          if(pass == 0 && (keyPos34 = lower.indexOf(lineBreak+"configuration_pass")) >= 0) {
            keyPos34 += 2;
            value = original.substring(keyPos34 + 18); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            // This method never clears defaultConfigPassword, so the first non-empty value stays
            // for later loads.
            if(value.length() > 0 && defaultConfigPassword.length() <= 0) {
              defaultConfigPassword = value;
              Log.log("Default configuration password set!");
            }
          }
          // java custom encryption path
          if(pass == 0 && (keyPos35 = lower.indexOf(lineBreak+"java_custom_encryption_path")) >= 0) {
            keyPos35 += 2;
            value = original.substring(keyPos35 + 27); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            // Leading and trailing dots are removed before the prefix is added. ".my.Cipher."
            // gives "cutom.my.Cipher".
            while(value.startsWith(".")) {
              value = value.substring(".".length());
            }
            while(value.endsWith(".")) {
              value = value.substring(0, value.length() - ".".length());
            }
            if(value.length() > 0) {
              customEncryptionPath = "cutom." + value;
              Log.log("Java custom encryption path: " + customEncryptionPath);
            }
          }
          // skip file principal names
          if(pass == 0 && (keyPos36 = lower.indexOf(lineBreak+"skip_file_principal_names")) >= 0) {
            keyPos36 += 2;
            value = original.substring(keyPos36 + 25); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              // Stored exactly as written after trimming spaces and one quote pair.
              skipFilePrincipalNames = value;
              Log.log("Skip file principal names: " + value);
            }
          }
          // skip file principal hashes
          if(pass == 0 && (keyPos37 = lower.indexOf(lineBreak+"skip_file_principal_hashes")) >= 0) {
            keyPos37 += 2;
            value = original.substring(keyPos37 + 26); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              skipFilePrincipalHashes = value;
              Log.log("Skip file principal hashes: " + value);
            }
          }
          // web_file_string
          if(pass == 0 && (keyPos38 = lower.indexOf(lineBreak+"web_file_string")) >= 0) {
            keyPos38 += 2;
            value = original.substring(keyPos38 + 15); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            // An empty value keeps "WebFile" or the "" that disable_file_access=disabled set
            // earlier in this pass.
            if(value.length() > 0) {
              webFileString = value;
              Log.log("Default WebFile changed to: " + value);
            }
          }
          // default_rdp_cookie
          if(pass == 0 && (keyPos39 = lower.indexOf(lineBreak+"default_rdp_cookie")) >= 0) {
            keyPos39 += 2;
            value = original.substring(keyPos39 + 18); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              defaultRdpCookie = value;
              Log.log("Default RDP cookie: " + value);
            }
          }
          // no_file_user_access_rights: vertical bar separated users, "\" prefix excludes, "*" for all
          if(pass == 0 && (keyPos40 = lower.indexOf(lineBreak+"no_file_user_access_rights")) >= 0) {
            keyPos40 += 2;
            value = original.substring(keyPos40 + 26); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            // Example: "alice|\bob|*" gives "|*|alice|\bob|bob|". A "\" entry is stored both with
            // and without the backslash, and "*" always ends up first.
            if(value.length() > 0) {
              String[] values = Util.splitOnChar(value, "|".charAt(0));
              temp = "|";
              tempList = "";
              for(idx2 = 0; idx2 < values.length; idx2++) {
                // Only leading slashes and spaces are removed; trailing spaces stay part of the
                // name.
                while(values[idx2].startsWith("/") || values[idx2].startsWith(" ")) {
                  values[idx2] = values[idx2].substring("/".length());
                }
                if(values[idx2].length() > 0) {
                  if(values[idx2].startsWith("\\")) {
                    while(values[idx2].startsWith("\\") || values[idx2].startsWith("/") || values[idx2].startsWith(" ")) {
                      values[idx2] = values[idx2].substring("\\".length());
                    }
                    if(values[idx2].length() > 0) {
                      if(values[idx2].startsWith("*")) {
                        tempList = "|*";
                      } else {
                        if(temp.indexOf("|\\" + values[idx2] + "|") >= 0 || temp.indexOf("|" + values[idx2] + "|") >= 0) { // only exclude one time
                          // When only the plain name is already present, just "\name" is added.
                          if(temp.indexOf("|\\" + values[idx2] + "|") < 0) {
                            values[idx2] = "\\" + values[idx2];
                          }
                        } else {
                          // A new excluded name adds "\name" and "name" in one step.
                          values[idx2] = "\\" + values[idx2] + "|" + values[idx2];
                        }
                        temp += values[idx2] + "|";
                      }
                    }
                  } else {
                    if(values[idx2].length() > 0) {
                      if(values[idx2].startsWith("*")) {
                        tempList = "|*";
                      } else {
                        if(temp.indexOf(values[idx2] + "|") < 0) {
                          temp += values[idx2] + "|";
                        }
                      }
                    }
                  }
                }
              }
              // tempList is "|*" or "", so "*" lands in front of all names.
              temp = tempList + temp;
              while(temp.startsWith("|")) {
                temp = temp.substring("|".length());
              }
              while(temp.endsWith("|")) {
                temp = temp.substring(0, temp.length() - "|".length());
              }
              if(temp.length() > 0) {
                fileAccessRights = "|" + temp + "|";
                // Lowercased after assembly, so matching against these names ignores case only if
                // the names being checked are lowercased too.
                fileAccessRights = fileAccessRights.toLowerCase();
                Log.log("Access rights file for users " + ((tempList.length() > 0) ? "excluded " : "") + "vertical bar separated: " + fileAccessRights);
              }
            }
          }
          // no_clipboard_user_access_rights: same format as no_file_user_access_rights
          if(pass == 0 && (keyPos41 = lower.indexOf(lineBreak+"no_clipboard_user_access_rights")) >= 0) {
            keyPos41 += 2;
            value = original.substring(keyPos41 + 31); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            if(value.length() > 0) {
              String[] values = Util.splitOnChar(value, "|".charAt(0));
              temp = "|";
              tempList = "";
              for(idx2 = 0; idx2 < values.length; idx2++) {
                while(values[idx2].startsWith("/") || values[idx2].startsWith(" ")) {
                  values[idx2] = values[idx2].substring("/".length());
                }
                if(values[idx2].length() > 0) {
                  if(values[idx2].startsWith("\\")) {
                    while(values[idx2].startsWith("\\") || values[idx2].startsWith("/") || values[idx2].startsWith(" ")) {
                      values[idx2] = values[idx2].substring("\\".length());
                    }
                    if(values[idx2].length() > 0) {
                      if(values[idx2].startsWith("*")) {
                        tempList = "|*";
                      } else {
                        if(temp.indexOf("|\\" + values[idx2] + "|") >= 0 || temp.indexOf("|" + values[idx2] + "|") >= 0) { // only exclude one time
                          if(temp.indexOf("|\\" + values[idx2] + "|") < 0) {
                            values[idx2] = "\\" + values[idx2];
                          }
                        } else {
                          values[idx2] = "\\" + values[idx2] + "|" + values[idx2];
                        }
                        temp += values[idx2] + "|";
                      }
                    }
                  } else {
                    if(values[idx2].length() > 0) {
                      if(values[idx2].startsWith("*")) {
                        tempList = "|*";
                      } else {
                        // Here a plain name is looked up with bars on both sides, so "bob" is
                        // still added after "jimbob".
                        if(temp.indexOf("|" + values[idx2] + "|") < 0) {
                          temp += values[idx2] + "|";
                        }
                      }
                    }
                  }
                }
              }
              temp = tempList + temp;
              while(temp.startsWith("|")) {
                temp = temp.substring("|".length());
              }
              while(temp.endsWith("|")) {
                temp = temp.substring(0, temp.length() - "|".length());
              }
              if(temp.length() > 0) {
                clipboardAccessRights = "|" + temp + "|";
                clipboardAccessRights = clipboardAccessRights.toLowerCase();
                Log.log("Access rights clipboard for users " + ((tempList.length() > 0) ? "excluded " : "") + "vertical bar separated: " + clipboardAccessRights);
              }
            }
          }
          // forward_accept_rdp_cookies, vertical bar separated
          if(pass == 0 && (keyPos42 = lower.indexOf(lineBreak+"forward_accept_rdp_cookies")) >= 0) {
            keyPos42 += 2;
            value = original.substring(keyPos42 + 26); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              String[] values = Util.splitOnChar(value, "|".charAt(0));
              temp = "";
              for(idx2 = 0; idx2 < values.length; idx2++) {
                while(values[idx2].startsWith("/") || values[idx2].startsWith("\\") || values[idx2].startsWith(" ")) {
                  values[idx2] = values[idx2].substring("/".length());
                }
                while(values[idx2].endsWith("/") || values[idx2].endsWith("\\") || values[idx2].endsWith(" ")) {
                  values[idx2] = values[idx2].substring(0, values[idx2].length() - "/".length());
                }
                if(values[idx2].length() > 0) {
                  temp += values[idx2] + "|";
                }
              }
              while(temp.startsWith("|")) {
                temp = temp.substring("|".length());
              }
              while(temp.endsWith("|")) {
                temp = temp.substring(0, temp.length() - "|".length());
              }
              // Stored as "|a|b|" with case kept. Entries lose slashes, backslashes and spaces at
              // both ends.
              if(temp.length() > 0) {
                acceptedRdpCookies = "|" + temp + "|";
                Log.log("Accept only RDP with cookies vertical bar separated: " + acceptedRdpCookies);
              }
            }
          }
          // privileged paths, main server only
          if(pass == 0 && mainServer && (keyPos43 = lower.indexOf(lineBreak+"set_paths_privileged")) >= 0) {
            keyPos43 += 2;
            value = original.substring(keyPos43 + 20); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            if(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            // Bars are trimmed, then the entries are joined with ';'. "|C:\data\|/srv/|" gives
            // "C:\data;srv"; a leading '/' is removed as well.
            if(value.length() > 0) {
              while(value.startsWith("|")) {
                value = value.substring("|".length());
              }
              while(value.endsWith("|")) {
                value = value.substring(0, value.length() - "|".length());
              }
              String[] values = Util.splitOnChar(value, "|".charAt(0));
              tempList = "";
              for(idx2 = 0; idx2 < values.length; idx2++) {
                while(values[idx2].startsWith("/") || values[idx2].startsWith("\\") || values[idx2].startsWith(" ")) {
                  values[idx2] = values[idx2].substring("/".length());
                }
                while(values[idx2].endsWith("/") || values[idx2].endsWith("\\") || values[idx2].endsWith(" ")) {
                  values[idx2] = values[idx2].substring(0, values[idx2].length() - "/".length());
                }
                if(values[idx2].length() > 0) {
                  tempList += values[idx2] + ";";
                }
              }
              while(tempList.endsWith(";")) {
                tempList = tempList.substring(0, tempList.length() - ";".length());
              }
              if(tempList.length() > 0) {
                privilegedPaths = tempList;
                Log.log("Privileged paths: " + privilegedPaths);
              }
            }
          }
          // locked_remote_app
          if(pass == 0 && (keyPos44 = lower.indexOf(lineBreak+"locked_remote_app")) >= 0) { // only default locked remote app.
            keyPos44 += 2;
            value = original.substring(keyPos44 + 17); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              lockedRemoteApp = value;
              Log.log("Locked remote app: " + value);
            }
          }
          // cgi_filter, vertical bar separated; "*" empties the filter
          if(pass == 0 && (keyPos45 = lower.indexOf(lineBreak+"cgi_filter")) >= 0) {
            keyPos45 += 2;
            value = original.substring(keyPos45 + 10); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            // "*" alone or as a bar-separated entry empties the filter. filterSet then keeps the
            // default-filter log line from appearing.
            if(value.equals("*") || value.equals("*|") || value.equals("|*") || value.indexOf("|*|") >= 0) {
              filterSet = 1;
              value = "";
              cgiFilter = "";
              Log.log("CGI filter empty!");
            }
            if(value.length() > 0) {
              String[] values = Util.splitOnChar(value, "|".charAt(0));
              tempList = "";
              for(idx2 = 0; idx2 < values.length; idx2++) {
                while(values[idx2].startsWith("/") || values[idx2].startsWith("\\") || values[idx2].startsWith(" ")) {
                  values[idx2] = values[idx2].substring("/".length());
                }
                while(values[idx2].endsWith("/") || values[idx2].endsWith("\\") || values[idx2].endsWith(" ")) {
                  values[idx2] = values[idx2].substring(0, values[idx2].length() - "/".length());
                }
                if(values[idx2].length() > 0) {
                  tempList += values[idx2] + "|";
                }
              }
              while(tempList.startsWith("|")) {
                tempList = tempList.substring("|".length());
              }
              while(tempList.endsWith("|")) {
                tempList = tempList.substring(0, tempList.length() - "|".length());
              }
              if(tempList.length() > 0) {
                // Case is kept. Example: "exe|bat" gives "|exe|bat|".
                cgiFilter = "|" + tempList + "|";
                Log.log("Use cgi filter vertical bar | separated: " + cgiFilter);
                filterSet = 1;
              }
            }
          }
          // upload_on_run_place_holder
          if(pass == 0 && (keyPos46 = lower.indexOf(lineBreak+"upload_on_run_place_holder")) >= 0) {
            keyPos46 += 2;
            value = original.substring(keyPos46 + 26); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              uploadPlaceholder = value;
              Log.log("Default onupload program place holder: " + value);
            }
          }
          // upload_allow_extensions (primary): ext1|ext2|ext3
          if(pass == 0 && (keyPos47 = lower.indexOf(lineBreak+"upload_allow_extensions")) >= 0) {
            keyPos47 += 2;
            value = original.substring(keyPos47 + 23); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              String[] values = Util.splitOnChar(value, "|".charAt(0));
              tempList = "";
              for(idx2 = 0; idx2 < values.length; idx2++) {
                while(values[idx2].startsWith("/") || values[idx2].startsWith("\\") || values[idx2].startsWith(" ")) {
                  values[idx2] = values[idx2].substring("/".length());
                }
                while(values[idx2].endsWith("/") || values[idx2].endsWith("\\") || values[idx2].endsWith(" ")) {
                  values[idx2] = values[idx2].substring(0, values[idx2].length() - "/".length());
                }
                if(values[idx2].length() > 0) {
                  tempList += values[idx2] + "|";
                }
              }
              while(tempList.startsWith("|")) {
                tempList = tempList.substring("|".length());
              }
              while(tempList.endsWith("|")) {
                tempList = tempList.substring(0, tempList.length() - "|".length());
              }
              if(tempList.length() > 0) {
                // The allow list wins: setting it empties uploadExtensions, and the
                // upload_extensions line below is then not read.
                uploadAllowExtensions = "|" + tempList.toLowerCase() + "|";
                uploadExtensions = "";
                Log.log("Allow only following upload extensions vertical bar | separated: " + uploadAllowExtensions);
              }
            }
          }
          // upload_extensions (secondary): ext1|ext2|ext3
          if(pass == 0 && uploadAllowExtensions.length() <= 0 && (keyPos48 = lower.indexOf(lineBreak+"upload_extensions")) >= 0) {
            keyPos48 += 2;
            value = original.substring(keyPos48 + 17); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              String[] values = Util.splitOnChar(value, "|".charAt(0));
              tempList = "";
              for(idx2 = 0; idx2 < values.length; idx2++) {
                while(values[idx2].startsWith("/") || values[idx2].startsWith("\\") || values[idx2].startsWith(" ")) {
                  values[idx2] = values[idx2].substring("/".length());
                }
                while(values[idx2].endsWith("/") || values[idx2].endsWith("\\") || values[idx2].endsWith(" ")) {
                  values[idx2] = values[idx2].substring(0, values[idx2].length() - "/".length());
                }
                if(values[idx2].length() > 0) {
                  tempList += values[idx2] + "|";
                }
              }
              while(tempList.startsWith("|")) {
                tempList = tempList.substring("|".length());
              }
              while(tempList.endsWith("|")) {
                tempList = tempList.substring(0, tempList.length() - "|".length());
              }
              if(tempList.length() > 0) {
                // Extensions are lowercased and stored as "|a|b|".
                uploadExtensions = "|" + tempList.toLowerCase() + "|";
                Log.log("Use upload extensions filter vertical bar | separated: " + uploadExtensions);
              }
            }
          }
          // unknown_print_protocol="ipp://" "spool://" etc.
          if(pass == 0 && (keyPos49 = lower.indexOf(lineBreak+"unknown_print_protocol")) >= 0) {
            keyPos49 += 2;
            value = original.substring(keyPos49 + 22); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0 && value.indexOf("\\") < 0) {
              if(!value.endsWith("://")) {
                value += "://";
              }
              unknownPrintProtocol = value;
              Log.log("Set unknown print protocol: " + value);
            }
          }
          // clip_origin, "+" takes the origin from the http header
          if(pass == 0 && (keyPos50 = lower.indexOf(lineBreak+"clip_origin")) >= 0) {
            keyPos50 += 2;
            value = original.substring(keyPos50 + 11); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              // Any other non-empty text is stored verbatim; an empty value keeps "".
              clipOrigin = value;
              if(value.equals("+")) {
                Log.log("Use clipboard origin from http header");
              } else {
                Log.log("Use own clipboard origin: " + value);
              }
            }
          }
          // web_origin, "+" takes the origin from the http header
          if(pass == 0 && (keyPos51 = lower.indexOf(lineBreak+"web_origin")) >= 0) {
            keyPos51 += 2;
            value = original.substring(keyPos51 + 10); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            while(value.startsWith("\"")) {
              value = value.substring("\"".length());
            }
            while(value.endsWith("\"")) {
              value = value.substring(0, value.length() - "\"".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.endsWith(" ")) {
              value = value.substring(0, value.length() - " ".length());
            }
            if(value.length() > 0) {
              webOrigin = value;
              if(value.equals("+")) {
                Log.log("Use web origin from http header");
              } else {
                Log.log("Use own web origin: " + value);
              }
            }
          }
          // bind_nic, main server only
          if(mainServer && pass == 0 && bindAddress.length() == 0 && additionalBindAddresses == null && (keyPos52 = lower.indexOf(lineBreak+"bind_nic")) >= 0) {
            keyPos52 += 2;
            value = original.substring(keyPos52 + 8); // skip the key
            idx = value.indexOf(lineBreak);
            if(idx >= 0) {
              value = value.substring(0, idx);
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            while(value.startsWith("=")) {
              value = value.substring("=".length());
            }
            while(value.startsWith(" ")) {
              value = value.substring(" ".length());
            }
            // Entries are split on ',', each stripped of spaces and quotes and passed through
            // toPunycode. Empty entries are dropped.
            String[] values = value.split(",");
            temp = "";
            for(idx = 0; idx < values.length; idx++) {
              while(values[idx].startsWith(" ")) {
                values[idx] = values[idx].substring(" ".length());
              }
              while(values[idx].endsWith(" ")) {
                values[idx] = values[idx].substring(0, values[idx].length() - " ".length());
              }
              while(values[idx].startsWith("\"")) {
                values[idx] = values[idx].substring("\"".length());
              }
              while(values[idx].endsWith("\"")) {
                values[idx] = values[idx].substring(0, values[idx].length() - "\"".length());
              }
              while(values[idx].startsWith(" ")) {
                values[idx] = values[idx].substring(" ".length());
              }
              while(values[idx].endsWith(" ")) {
                values[idx] = values[idx].substring(0, values[idx].length() - " ".length());
              }
              if(values[idx].length() > 0) {
                temp += toPunycode(values[idx]) + ",";
              }
            }
            if(temp.endsWith(",")) {
              temp = temp.substring(0, temp.length() - ",".length());
            }
            // When every entry is empty, this stores "" and a later load will read the key again.
            bindAddress = temp;
          }
          // system_set_own_property=propertyName=propertyValue, may occur several times, main server only
          if(mainServer && pass == 0 && (keyPos53 = lower.indexOf(lineBreak+"system_set_own_property")) >= 0) {
            keyPos53 += 2;
            // rest and lowerRest are cut by the same amounts, so an index found in lowerRest is
            // valid in rest.
            rest = original;
            lowerRest = lower;
            // Handles every occurrence of the key. After the first, the search runs on the
            // remaining lowercased text and no longer requires a CRLF in front.
            do {
              rest = rest.substring(keyPos53 + 23); // skip the key
              lowerRest = lowerRest.substring(keyPos53 + 23);
              value = rest;
              idx = value.indexOf(lineBreak);
              if(idx >= 0) {
                value = value.substring(0, idx);
                // Advancing both past the CRLF keeps them aligned char for char.
                rest = rest.substring(idx + lineBreak.length());
                lowerRest = lowerRest.substring(idx + lineBreak.length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.startsWith("=")) {
                value = value.substring("=".length());
              }
              while(value.startsWith(" ")) {
                value = value.substring(" ".length());
              }
              while(value.endsWith(" ")) {
                value = value.substring(0, value.length() - " ".length());
              }
              // Outer quotes are removed only when the value both starts and ends with one.
              if(value.startsWith("\"")) {
                if(value.substring("\"".length()).endsWith("\"")) {
                  value = value.substring("\"".length());
                  value = value.substring(0, value.length() - "\"".length());
                  while(value.startsWith(" ")) {
                    value = value.substring(" ".length());
                  }
                  while(value.endsWith(" ")) {
                    value = value.substring(0, value.length() - " ".length());
                  }
                }
              }
              if(value.length() > 0) {
                // The split is at the first '='. "a.b = x=y" sets property "a.b" to "x=y".
                if((idx = value.indexOf("=")) >= 0) {
                  temp = value.substring(0, idx);
                  while(temp.startsWith(" ")) {
                    temp = temp.substring(" ".length());
                  }
                  while(temp.endsWith(" ")) {
                    temp = temp.substring(0, temp.length() - " ".length());
                  }
                  value = value.substring(idx + "=".length());
                  while(value.startsWith(" ")) {
                    value = value.substring(" ".length());
                  }
                  while(value.endsWith(" ")) {
                    value = value.substring(0, value.length() - " ".length());
                  }
                  if(value.startsWith("\"")) {
                    if(value.substring("\"".length()).endsWith("\"")) {
                      value = value.substring("\"".length());
                      value = value.substring(0, value.length() - "\"".length());
                    }
                  }
                  if(temp.length() > 0 && value.length() > 0) {
                    try {
                      // A property named settings.bin set here is what the read after this pass
                      // picks up.
                      System.setProperty(temp, value);
                      Log.log("System own property set: " + "-D" + temp + "=" + value);
                    } catch(Exception exObv) {}
                  }
                }
              }
            } while((keyPos53 = lowerRest.indexOf("system_set_own_property")) >= 0);
          }
        }
        // a second pass reads settings handed over by the settings.bin system property
        temp = System.getProperty("settings.bin");
        // A missing or empty property ends parsing.
        if(temp == null || temp.length() <= 0) {
          break;
        }
        // The property text is used as it is, with no trimming or CRLF wrapping. Every key in it,
        // the first included, must follow a CRLF to be found.
        settings = temp;
        // From here on every branch guarded by pass == 0 is skipped. Only flags, the OCSP and ALPN
        // "=true" forms, the "=false" forms and max_reconnect_random_from_browser apply.
        pass = 1;
      }
      // Cleared after all passes while settingsLock is still held, so no clearing happens halfway
      // through a load.
      ConfigCache.entries.clear();
      // The default cgi filter is only logged when no cgi_filter line replaced or emptied it.
      if(filterSet == 0) {
        Log.log("Use default cgi filter: " + cgiFilter);
      }
      File rdpLogOutDir;
      // When the main server ends up with rdpIpLogLimit at 0 (log_rdp_ip=true or a quoted 0), an
      // existing rdp_log.txt is deleted on every load. Failures to delete are ignored.
      if(mainServer && rdpIpLogLimit == 0 && (rdpLogOutDir = new File(getBaseDirectory() + "rdp_log.txt")).exists()) {
        try {
          rdpLogOutDir.delete();
        } catch(Exception ex) {}
      }
    }
    return;
  }
}
