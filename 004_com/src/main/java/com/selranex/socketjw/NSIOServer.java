package com.selranex.socketjw;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioWorkerPool;
import org.jboss.netty.util.HashedWheelTimer;

public class NSIOServer implements ServerBase {

	public static String bomPrefix = "";
	
	/**
	 * volatile makes the latest value visible to all threads, but a read-modify-write such as
	 * activeCount++ is not atomic without a lock.
	 */
	public static volatile int activeCount = 0;
	
	public static String defaultCharset = "";
	
	public static Object cacheLock = new Object();
		
	public static String getFallbackDir() {
		
		return fallbackDir;
		
	}
	
	public static String cgiPath = "/cgi-bin/";

	public static byte[] cgiBinBytes = {99, 103, 105, 45, 98, 105, 110, 47};
			
	public static String prefix = "";

	/**
	 * This points to the same array as cgiBinBytes, not a copy, so writing into one array changes
	 * the other.
	 */
	public static byte[] cgiRootBytes = cgiBinBytes; // 99, 103, 105, 45, 98, 105, 110, 47
	
	public static String multicertsFolder = "multicerts";

	public static BufferedImage defaultCursorImage = null;
	
	private static final Object tlsLock = new Object();
	
	public final static Object keyLock = new Object();
	
	private static String fallbackDir = "";
	
	private static Object settingsLock = new Object();
	
	private static final Object fileLock = new Object();
	
	private static final Object logLock = new Object();
	
	private static final Object printLock = new Object();
	
	private static final Object uploadLock = new Object();
	
	static final Object connectLock = new Object();
	
	static final Object listenLock = new Object();
	
	public static final Object globalLock = new Object();
	
	public static String fileSeparator;
	
	public static char fileSeparatorChar;
	
	public static String tempDir;
		
	static {
		
		new Object();
		
		fileSeparator = File.separator;
		
		// This is a placeholder only. It is always overwritten from fileSeparator at the end of
		// this block.
		fileSeparatorChar = '\\';
		
		// Only a separator of one or two characters is accepted. Otherwise the system property is
		// tried, and a backslash is the last resort, so fileSeparator is never null or empty after
		// this block.
		if (fileSeparator == null || fileSeparator.length() <= 0 || fileSeparator.length() > 2) {
			
			// System.getProperty can throw, for example SecurityException under a security
			// manager. A failure here falls through to the length check below.
			try {
				
				fileSeparator = System.getProperty("file.separator");
				
			} catch (final Exception ex) {
			
				// Ignored
			}
			
			if (fileSeparator == null || fileSeparator.length() <= 0 || fileSeparator.length() > 2) {
				
				fileSeparator = "\\";
				
			}
			
		}
		
		// Safe to index, because the checks above guarantee at least one character.
		fileSeparatorChar = fileSeparator.charAt(0);
		
		// This may be null if the property is not set.
		tempDir = System.getProperty("java.io.tmpdir");
		
	}
	
	private Object sessionLock = new Object();
	
	private Object tokenLock = new Object();
	
	public static Object[] launchArgs = null;
	
	public static boolean enabledFlag = false;
	
	public static String railEnabled = "";
	
	public static long sessionTimeMillis = 0L;

	public static long lastSeenTime = 0L;

	public static long lastTouchTime = 0L;
	
	public static byte[] fallbackBytes = null;
	
	public static String settingsPath = "%source% %target%";
	
	public static String baseDir = "";	
	
	public static long lastPollTime = 0L;
	
	public static long elapsedTime = 0L;
	
	public static long cleanIntervalMillis = 0L;
	
	public static byte[] cachedBytes = null;
	
	public static String commandTemplate = "%source% %target%";
	
	public static String xpsPath = "";
	
	public static long stampOne = 0L;
	
	public static long stampTwo = 0L;
	
	public static long stampThree = 0L;
	
	public static byte[] bufferBytes = null;
	
	public static String commandTemplateThree = "%source% %target%";
	
	private String[] credentials;
	
	public static String[] javaLaunchPaths = {"", ""};
	
	private static volatile boolean autoPortSelection = true;
	
	public static volatile boolean rdpListAttachment = true;
	
	public static volatile boolean printPolling = true;
	
	public static volatile boolean cgiDisabled = false;
	
	public static volatile boolean rdpSslEnabled = true;
	
	public static volatile boolean rdpCredsspEnabled = true;

	/**
	 * volatile only makes the replacement of the whole map visible to other threads. Reads and
	 * writes of the HashMap's contents are not synchronized by it.
	 */
	public static volatile HashMap<String, int[]> ipSlots = new HashMap<String, int[]>();
	
	public static volatile String hstsHeader = "";
	
	public static volatile boolean railFlag = false;
	
	public static volatile boolean flashSocketAllowed = true;
	
	public static volatile boolean httpOnHttpsDisabled = false;
	
	public static volatile boolean mutualHttpsAuth = false;
	
	public static volatile boolean rdpCompressionDisabled = false;
	
	public static volatile boolean browserRdpCompressionDisabled = false;

	public static volatile boolean offscreenCacheDisabled = false;
	
	public static volatile boolean debugMode = false;
	
	public static volatile boolean nonNativeClientsDisabled = false;
	
	/**
	 * This equals 100 * 1024.
	 */
	public static volatile int clipboardSizeLimit = 102400;

	public static volatile boolean httpOnlyDisabled = false;

	public static volatile String httpForwardDomain = "";
	
	public static volatile String host = "";
	
	public static volatile boolean fileAccessDisabled = false;
	
	public static volatile boolean internetServersDisabled = true;
	
	public static volatile boolean adminRightsRequested = false;

	public static volatile boolean freeMemoryCheckDisabled = false;
	
	public static volatile boolean connectLogEnabled = false;
	
	public static volatile int failedConnectPolicy = 2;
	
	public static volatile boolean tcpNoDelayClient = false;

	public static volatile boolean tcpNoDelayLocalhostClient = false;

	private static volatile boolean tcpNoDelay = false;
	
	public static volatile boolean frameMarkersDisabled = false;

	public static volatile boolean webLogonDisabled = true;
	
	public static volatile boolean tcpKeepAlive = true;

	public static volatile boolean printerBlobStoring = true;
	
	public static volatile int defaultPrinterLoadMode = 1;
	
	public static volatile boolean hybridExFirst = true;
	
	public static volatile boolean firstClipMessage = true;
	
	public static volatile int localReceiveBuffer = -1;
	
	public static volatile int remoteReceiveBuffer = -1;
	
	public static volatile int localSendBuffer = -1;
	
	public static volatile int remoteSendBuffer = -1;
	
	public static volatile int receiveBufferSize = -1;
	
	public static volatile int sendBufferSize = -1;
	
	public static volatile boolean openOnClientEnabled = true;

	public static volatile boolean channelEvalDisabled = false;
	
	public static volatile boolean running = true;
	
	public static volatile boolean multiplePrintAdminChange = false;
	
	public static volatile boolean channelZeroLogging = false;
	
	public static volatile boolean socketTracePrint = false;
	
	public static volatile int ticketCounter = 0;	
	
	public static volatile String clipOrigin = "";
	
	public static volatile String webOrigin = "";

	public static volatile boolean printerUpdateEnabled = false;
	
	public static volatile boolean hyperVDisabled = false;
	
	public static volatile boolean vpnDisabled = false;
	
	public static volatile boolean cgiChunkEncoding = true;
	
	public static volatile String cgiPreprocessor = "";
	
	public static volatile String cgiFilter = "|*.exe|";	
	
	public static volatile String unknownPrintProtocol = "";
	
	public static volatile boolean printFormatCheck = true;
	
	public static volatile boolean fileAccessFullyDisabled = false;
	
	/**
	 * This equals 5 * 1024 * 1024.
	 */
	public static volatile int maxWebsocketFrameSize = 5242880;
	
	public static volatile int localRandomRdpMode = 0;

	public static volatile int fileEventTimeout = 5000;
	
	public static volatile boolean remoteAppAllowed = false;

	public static volatile String lockedRemoteApp = "";
	
	public static volatile boolean ssh2Enabled = true;
	
	public static volatile boolean rdpEnabled = true;
	
	public static volatile boolean cursorHotspotAdjust = true;
	
	public static volatile boolean sslOnHttpDisabled = false;
	
	public static volatile boolean regeditTimeSending = true;
	
	public static volatile boolean webdavRecognition = true;
	
	public static volatile long maxUploadSize = 0L;
	
	public static volatile String uploadExtensions = "";

	public static volatile String uploadAllowExtensions = "";

	public static volatile String uploadPlaceholder = "";
	
	public static volatile long rdpIpLogLimit = -1L;
	
	/**
	 * This is computed in int arithmetic and then widened to long. 50 * 1024 * 1024 = 52,428,800,
	 * which fits in an int.
	 */
	public static volatile long maxLogSize = 50 * 1024 * 1024;
	
	public static volatile boolean logToOutput = false;
	
	public static volatile boolean fileListingDisabled = false;
	
	public static volatile String webFileString = "WebFile";
	
	public static volatile boolean printConverterLocking = true;
	
	public static volatile int logonTypeAllowance = 0;
	
	public static volatile boolean cipherSuiteOrdering = true;
	
	public static volatile int balanceLogOutput = 3;
	
	public static volatile String defaultRdpCookie = "";

	public static volatile String acceptedRdpCookies = "";
	
	protected static volatile int cookieApprovalMode = 2;
	
	protected volatile static boolean ready = true;
	
	protected static volatile String approveExtraPath = "";

	protected static volatile boolean fileCookieApproval = true;
	
	protected static volatile boolean refererClientApproval = true;
	
	protected static volatile boolean refererUploadApproval = true;
	
	static volatile String skipFilePrincipalNames = "";
	
	static volatile String skipFilePrincipalHashes = "";
	
	protected static volatile String customEncryptionPath = "";
	
	public static volatile boolean unknownProtocolLogging = true;
	
	public static volatile boolean sslLocalHeaderDisabled = false;
	
	public static volatile boolean regionFileServing = true;
	
	public static volatile boolean ipForwardedStateDisabled = false;
	
	public static volatile String websocketOriginHosts = "";

	public static volatile boolean strictOriginHostMatch = false;
	
	public static volatile boolean xIpForwardHeaderMatch = true;

	public static volatile boolean ipEqualityCheck = true;
	
	public static volatile boolean timingEqualityCheck = true;
	
	public static volatile boolean userAgentCheck = true;
	
	public static volatile boolean pageRefreshSameIp = true;
	
	public static volatile long unloadCloseThreshold = 30000L;
	
	private static volatile boolean flashListenerEnabled = false;
	
	public static volatile boolean globalIpListener = false;
	
	public static volatile boolean httpLocalHeaderDisabled = false;
	
	public static volatile boolean rdpTcpDisconnectRequest = false;
	
	public static volatile boolean railDisconnectRequest = false;
	
	public static volatile boolean digitalProductIdZero = false;
	
	public static volatile int websocketCloseReaction = 1;
	
	public static volatile boolean rdpReconnectionRecognition = true;

	public static volatile long credsspMaxVersion = 6L;

	public static volatile boolean nlaDegradeAvoidance = false;

	public static volatile boolean forwardedRdpSslAllowed = true;
	
	public static volatile boolean securedLogonOnly = true;
	
	public static volatile String rdpForwardAddress = "";

	public static volatile String rdpHtml5Address = "";
	
	public static volatile boolean headersBinForHtml5 = true;
	
	public static volatile String[] alpnProtocols = null;
	
	private static volatile boolean printerUpdateDisabled = false;
	
	static volatile boolean cgiRightsUpdate = true;

	static volatile boolean html5RightsUpdate = true;

	public static volatile boolean ctrlAltDelDisabled = false;
	
	public static volatile boolean httpsRedirect = true;
	
	public static volatile int maxSessionsPerHost = 20;
	
	public static volatile boolean cmdlineInLpw = true;
	
	public static volatile boolean webLogonRetrieval = false;
	
	public static volatile boolean suppressOutput = true;
	
	public static volatile boolean unrequestedClipAvoidance = true;
	
	public static volatile boolean socketThrottling = true;
	
	public static volatile String defaultMimeType = "application/octet-stream";	
	
	public static volatile boolean prnAsText = true;
	
	public static volatile String[] userMimeTypes = null;
	
	public static volatile boolean clipboardMapping = true;
	
	protected static volatile String allowedHttpHosts = "";
	
	protected static volatile int asymmetricKeyBits = 2048;
	
	/**
	 * The runtime array type is String[], so storing a non-String element through this Object[]
	 * reference throws ArrayStoreException.
	 */
	protected static volatile Object[] asymmetricKeyPair = new String[1];
	
	public static volatile boolean cgiDownloadAllowed = true;
	
	public static volatile boolean fileToTargetCopy = true;
	
	static volatile String privilegedPaths = "";
	
	static volatile boolean thirdWebserverRightsUpdate = false;
	
	public static volatile long maxReconnectRandom = 0L;
	
	public static volatile String fileAccessRights = "";

	public static volatile String activeHost = "";
	
	public static String socketPathPrefix = "socket";
	
	public static String socketPathSuffix = "io";
	
	/**
	 * Built once during class initialization from the prefix and suffix values at that moment.
	 * This gives "socket.io" here and "socket,io" below. Assigning socketPathPrefix or
	 * socketPathSuffix later does not update either string.
	 */
	public static String socketPath = socketPathPrefix + "." + socketPathSuffix;
	
	public static String socketPathPair = socketPathPrefix + "," + socketPathSuffix;
	
	/** "socket.io" as characters */
	public static char[] socketPathChars = {115, 111, 99, 107, 101, 116, 46, 105, 111};

	/** "socket.io" as bytes */
	public static byte[] socketPathBytesPlain = {115, 111, 99, 107, 101, 116, 46, 105, 111};
	
	/** "socket,io" as bytes */
	public static byte[] socketPathBytesMasked = {115, 111, 99, 107, 101, 116, ',', 105, 111};
	
	/** "socket_io" as bytes */
	public static byte[] socketPathBytesMirror = {115, 111, 99, 107, 101, 116, 95, 105, 111};
	
	public static boolean clipTimingCheck = true;
	
	private static String internalName = "";
	
	private static String internalValue = "";
	
	public static String displayName = "";
	
	public static String displayValue = "";
	
	public static double javaVersion = 1.9;
	
	public static boolean avoidServerVm = false;
	
	public static boolean isWindows64 = false;
	
	private static String[] launchOptions = null;
	
	static String lockConfigPath = "";
	
	protected static String cgiPrefix = "";
	
	private ServerBootstrap bootstrap = null;
	
	private ExecutorService bossExecutor = null;
	
	private ExecutorService workerExecutor = null;
	
	private Channel serverChannel = null;
	
	private String bindAddress2 = "";
	
	private volatile boolean started = false;
	
	public static int bufferChunkSize = 8192;
	
	public static int maxBufferSize = 32768;
	
	private int port;
	
	public static boolean cgiStrictMode = false;
	
	public static boolean cgiLogEnabled = false;
	
	public static boolean cgiCacheEnabled = false;
	
	public static String bindAddress = "";
	
	public static int alternatePort = 0;
	
	public static boolean portSuffixFlag = false;
	
	public static Object[] printLinkPair = new Object[2];
	
	private static Object[] fileLinkPair = new Object[2];
	
	public static RequestRouter pipelineState = null;
	
	private boolean sslEnabled = false;
	
	public static long lastCgiRun = -1L;
	
	protected static String cgiCharset = "";
	
	protected static String cgiLocale = "";
	
	public static String cachedBaseDir = "";
	
	public static String fallbackSubdir = "software";
	/**
	 * This starts with the same text as fallbackSubdir, but the two fields are independent, so
	 * changing one leaves the other as it is.
	 */
	public static String subfolderUrl = "software";
	
	public static String parentFolderPath = "";
	
	public static String jobSeparator = "";
	
	public static volatile boolean printJobsEnabled = false;
	
	public static volatile boolean statusPollEnabled = false;
	
	public static volatile boolean reloadPending = false;
	
	public static boolean restartRequested = false;
	
	public static String cachedFolder = "";
		
	public static BufferedImage[] cursorImages = null;

	private static ExecutorService threadPool = null;
			
	private static String connectionString = "";
	
	private static int[] boundPorts = null;
	
	public static String primaryHost = "127.0.0.1";
	public static int primaryPort = 81;
	
	public static String defaultHost = "127.0.0.1";
	public static int defaultPort = 81;
	
	public static String httpHost = "127.0.0.1";
	public static int httpPort = 22;
	
	public static String httpPortText = "127.0.0.1";
	
	public static int httpAltPort = 22;
	
	public static String sslHost = "127.0.0.1";
	public static int sslPort = 3389;
	
	public static int sslFallbackPort = 2179;
	
	public static boolean sslPortInverted = false;
	
	public static String rdgHost = "127.0.0.1";
	public static int rdgPort = 443;
	
	public static String proxyHost = "127.0.0.1";
	public static int proxyPort = 5900;
	
	private static String flashHost = "127.0.0.1";
	
	public static int flashPort = 843;
	
	public static String rdpGatewayHost = "127.0.0.1";
	
	public static int rdpGatewayPort = 1194;
	
	private static Object sslLock = new Object();
	
	public static int httpListenPort = 80;
	
	public static int sslListenPort = 443;
	
	public static boolean autoPortFlag = true;

	public static boolean tlsDisabled = true;
	
	private static boolean sslInitialized = false;

	/**
	 * ConcurrentHashMap rejects null keys and null values with NullPointerException. The same
	 * applies to the other concurrent maps declared below.
	 */
	public static ConcurrentHashMap<Channel, ChannelSession> channelMap = new ConcurrentHashMap<Channel, ChannelSession>();
	
	public static ConcurrentHashMap<String, String> stringMap = new ConcurrentHashMap<String, String>();
	
	public volatile static ConcurrentHashMap<String, Object[]> cacheMap = new ConcurrentHashMap<String, Object[]>();
	
	public static ConcurrentHashMap<String, Object[]> pendingMap = new ConcurrentHashMap<String, Object[]>();
	
	public static ConcurrentHashMap<String, Object[]> routeMap = new ConcurrentHashMap<String, Object[]>();
	
	public static ConcurrentHashMap<String, org.jboss.netty.a.b.c_2> pollMap = new ConcurrentHashMap<String, org.jboss.netty.a.b.c_2>();
	
	public static ConcurrentHashMap<String, PollDispatch> sessionMap = new ConcurrentHashMap<String, PollDispatch>();
	
	public static ConcurrentHashMap<String, RequestState> requestMap = new ConcurrentHashMap<String, RequestState>();

	private static ConcurrentHashMap<String, ClientSocketChannelFactory> factoryMap = new ConcurrentHashMap<String, ClientSocketChannelFactory>();
	
	public static ConcurrentHashMap<String, Object[]> ownerMap = new ConcurrentHashMap<String, Object[]>();
	
	public static com.Clock accessControl = null;
	
	public static ConcurrentHashMap<String, Object[]> tokenMap = new ConcurrentHashMap<String, Object[]>();
	
	public static ConcurrentHashMap<Object, Object> genericMap = new ConcurrentHashMap<Object, Object>();
	
	public static ConcurrentHashMap<PairEntry, PairEntry> pairMap = new ConcurrentHashMap<PairEntry, PairEntry>();
	
	public static ConcurrentHashMap<String, String> nameMap = new ConcurrentHashMap<String, String>();
	
	/**
	 * The 100 is only the initial capacity, not a limit. ArrayList is not synchronized, so
	 * concurrent changes need outside locking.
	 */
	public static ArrayList<ServerBase> instances = new ArrayList<ServerBase>(100);
	
	private static HashedWheelTimer wheelTimer = null;
	
	private static final Object timerLock = new Object();
			
	public static ShutdownTask shutdownHookTask = new ShutdownTask();
	
	private static long idSeed = 1234567890L;
	
	private static Object idLock = new Object();
	
	/**
	 * Indexed by a value from 0 to 15, giving a lower-case hex digit. For example, index 10 gives
	 * "a" and index 15 gives "f".
	 */
	private static String[] hexDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
	
	private static Object sslCheckLock = new Object();
	
	/** Returns the shared client channel factory for the key, creating it on first use */
	public static ClientSocketChannelFactory getChannelFactory(final String key) {
		
		// Double-checked creation: the first lookup runs without a lock so that calls for a key
		// that already has a factory never block. The key must not be null, because
		// ConcurrentHashMap.get throws NullPointerException for a null key.
		ClientSocketChannelFactory channelFactory = null;
		
		if ((channelFactory = factoryMap.get(key)) == null) {

			synchronized (sslLock) {

				// One HashedWheelTimer is created lazily and shared by every factory made here. It
				// is never replaced once set, and its tick is 250 ms, so timeouts scheduled on it
				// fire with up to about that much delay.
				if (wheelTimer == null) {

					wheelTimer = new HashedWheelTimer(Executors.defaultThreadFactory(), 250, TimeUnit.MILLISECONDS);

					final int numCores = Runtime.getRuntime().availableProcessors();
					
				}			
				
				// Looked up again under the lock because another thread may have created and
				// stored the factory for this key since the first check. Without this second
				// check, two factories could be built for one key and one would be lost.
				if ((channelFactory = factoryMap.get(key)) == null) {
		            
					// Each key gets one boss thread and twice as many worker threads as there are
					// available processors. For example, 4 cores give 1 boss and 8 workers.
					channelFactory = new NioClientSocketChannelFactory(
								Executors.newCachedThreadPool(),
								1,
		                    	new NioWorkerPool(
		                    		Executors.newCachedThreadPool(),
		                    		Runtime.getRuntime().availableProcessors() << 1),
		                    wheelTimer);
					
					// Stored only while still holding the lock, so an unlocked get on the map
					// either finds a fully built factory or none.
					factoryMap.put(key, channelFactory);
					
				}
				
			}
			
		}
		
		return channelFactory;
		
	}
	
	/** Creates the directory, first deleting a plain file of the same name */
	public static boolean ensureDirectory(String s) {
		
		// Null or blank paths are refused before any file system access.
		if (s == null) {
			
			return false;
			
		}
		
		if (s.trim().length() == 0) {
			
			return false;
			
		}
		
		try {
		
			// Adding a separator first makes the substring below always strip exactly one trailing
			// character. For example, "a/b" becomes "a/b/" and then "a/b", and "a/b/" becomes
			// "a/b".
			if (!s.endsWith(fileSeparator)) {
				
				s = s + fileSeparator;
				
			}
	
			final File ensureFile = new File(s.substring(0, s.length() - 1));
	
			try {
			
				// A plain file with the directory's name would make mkdirs fail, so it is removed
				// first. The result of delete is not checked here.
				if (ensureFile.exists() && !ensureFile.isDirectory()) {
					
					try {
					
						ensureFile.delete();
						
					} catch (final Throwable deleteThrown) {
			
						// Deletion failed
						
					}
					
				}
				
				// An existing entry counts as success, so an existing directory is left untouched.
				if (ensureFile.exists()) {
					
					return true;
					
				}
	
			} catch (final Throwable existsThrown) {
				
				// Any failure while inspecting the path, such as a SecurityException, reports
				// false instead of propagating.
				return false;
				
			}
	
			try {
			
				ensureFile.mkdirs();
				
			} catch (final Throwable mkdirsThrown) {
				
				return false;
				
			}
			
		} catch (final Throwable throwable) {
			
			return false;
			
		}

		// Reached after mkdirs without checking its boolean result. Only a thrown exception turns
		// into false.
		return true;
		
	}
	
}
