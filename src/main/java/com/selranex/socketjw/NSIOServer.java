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
import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.jboss.netty.channel.AdaptiveReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import com.Clock;
import com.Log;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import com.IdnConverter;
import com.Rsa;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.security.Security;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;



public class NSIOServer implements ServerLifecycle {

	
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
	public static ConcurrentHashMap<Channel, ConnectionHook> activeConnections = new ConcurrentHashMap<Channel, ConnectionHook>();
	
	public static ConcurrentHashMap<String, String> printServerCache = new ConcurrentHashMap<String, String>();
	
	public volatile static ConcurrentHashMap<String, Object[]> cacheMap = new ConcurrentHashMap<String, Object[]>();
	
	public static ConcurrentHashMap<String, Object[]> pendingMap = new ConcurrentHashMap<String, Object[]>();
	
	public static ConcurrentHashMap<String, Object[]> routeMap = new ConcurrentHashMap<String, Object[]>();
	
	public static ConcurrentHashMap<String, org.jboss.netty.a.b.HttpsContext> pollMap = new ConcurrentHashMap<String, org.jboss.netty.a.b.HttpsContext>();
	
	public static ConcurrentHashMap<String, PollDispatch> pollDispatches = new ConcurrentHashMap<String, PollDispatch>();
	
	public static ConcurrentHashMap<String, PendingRequest> requestMap = new ConcurrentHashMap<String, PendingRequest>();

	private static ConcurrentHashMap<String, ClientSocketChannelFactory> factoryMap = new ConcurrentHashMap<String, ClientSocketChannelFactory>();
	
	public static ConcurrentHashMap<String, Object[]> ownerMap = new ConcurrentHashMap<String, Object[]>();
	
	public static com.Clock accessControl = null;
	
	public static ConcurrentHashMap<String, Object[]> logonTickets = new ConcurrentHashMap<String, Object[]>();
	
	public static ConcurrentHashMap<Object, Object> genericMap = new ConcurrentHashMap<Object, Object>();
	
	public static ConcurrentHashMap<HttpHandlerBase, HttpHandlerBase> waitingHandlers = new ConcurrentHashMap<HttpHandlerBase, HttpHandlerBase>();
	
	public static ConcurrentHashMap<String, String> nameMap = new ConcurrentHashMap<String, String>();
	
	/**
	 * The 100 is only the initial capacity, not a limit. ArrayList is not synchronized, so
	 * concurrent changes need outside locking.
	 */
	public static ArrayList<ServerLifecycle> instances = new ArrayList<ServerLifecycle>(100);
	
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
	public static String documentEncoding = "";

	public static long startTime;

	/** Lock for the pipeline state initialization */
	private static Object stateLock = new Object();

	/** Lock for base directory resolution */
	private static final Object baseDirLock = new Object();

	/** Lock for start state transitions */
	private Object startLock = new Object();

	/** Lock for stop operations */
	private Object stopLock = new Object();

	/**
	 * Load an image and pad it to be square with dimensions divisible by 4.
	 */
	private static BufferedImage loadPaddedImage(String imagePath, boolean opaque)
	{
		// Any failure (missing file, unreadable format, null from ImageIO.read) is swallowed and
		// reported to the caller only as a null result.
		try
		{
			BufferedImage sourceImage = ImageIO.read(new File(imagePath));
			int sourceWidth = sourceImage.getWidth(null);
			int sourceHeight = sourceImage.getHeight(null);
			int targetSize;
			if (sourceWidth > sourceHeight)
			{
				targetSize = sourceWidth;
			}
			else if (sourceWidth < sourceHeight)
			{
				targetSize = sourceHeight;
			}
			else
			{
				targetSize = sourceWidth;
			}
			// Rounds the longer side up to the next multiple of 4 so the 4x4 tiling divides
			// evenly, e.g. 130x100 gives 132.
			for (; targetSize % 4 != 0; targetSize++)
			{
			}
			int paddedWidth = targetSize;
			int paddedHeight = targetSize;
			// The result is always square, so width and height are equal. The source is scaled to
			// fill the whole square, so a 130x100 source is stretched to 132x132 rather than
			// bordered.
			int imageType = opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
			BufferedImage paddedImage = new BufferedImage(paddedWidth, paddedHeight, imageType);
			Graphics2D graphics2d = paddedImage.createGraphics();
			if (opaque)
			{
				// With Src compositing, source pixels replace the destination outright instead of
				// being blended into it.
				graphics2d.setComposite(AlphaComposite.Src);
			}
			graphics2d.drawImage(sourceImage, 0, 0, paddedWidth, paddedHeight, null);
			graphics2d.dispose();
			return paddedImage;
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	/**
	 * Split an image into 16 sub-tiles (4x4 grid) and save them as PNG files.
	 */
	public static BufferedImage splitImageTiles(String imageName, String rootPath, String destPath, boolean overwrite)
	{

		// The ".png" suffix is matched case-insensitively and then trailing dots are stripped,
		// e.g. "a..PNG" becomes "a." and then "a". A name of only dots ends up empty and is
		// rejected.
		if (imageName.toLowerCase().endsWith(".png"))
		{
			imageName = imageName.substring(0, imageName.length() - 4);
		}
		for (; imageName.endsWith("."); imageName = imageName.substring(0, imageName.length() - 1))
		{
		}
		if (imageName.length() <= 0)
		{
			com.Log.log("Imagename to short");
			return null;
		}
		String fileSep = fileSeparator;
		BufferedImage sourceImage;
		// If the image cannot be loaded, no folder is created and the null from loadPaddedImage is
		// returned.
		if ((sourceImage = loadPaddedImage(rootPath + fileSep + imageName + ".png", false)) != null)
		{
			if (ensureDirectory(rootPath + fileSep + destPath))
			{
				int tileIndex = 0;
				// Each tile is a quarter of the padded side, e.g. 132 gives 33x33 tiles.
				int tileWidth = sourceImage.getWidth(null) / 4;
				int tileHeight = sourceImage.getHeight(null) / 4;

				for (int row = 0; row < 4; row++)
				{
					for (int col = 0; col < 4; col++)
					{
						String tileName;
						++tileIndex;
						// Tiles are numbered 1 to 16 row by row and zero-padded to two digits, so
						// "logo" produces logo_01.png through logo_16.png.
						if (tileIndex < 10)
						{
							StringBuilder message = new StringBuilder();
							message.append("0");
							message.append(tileIndex);
							tileName = message.toString();
						}
						else
						{
							StringBuilder message = new StringBuilder();
							message.append(tileIndex);
							tileName = message.toString();
						}

						try
						{
							BufferedImage tileImage = sourceImage.getSubimage(col * tileWidth, row * tileWidth, tileWidth, tileHeight);
							java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
							ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByMIMEType("image/png").next();
							ImageOutputStream imgOut = ImageIO.createImageOutputStream(baos);
							byte[] tileBytes;
							try
							{
								writer.setOutput(imgOut);
								IIOImage iioImage = new IIOImage(tileImage, null, null);
								writer.write(null, iioImage, null);
								imgOut.flush();
								baos.flush();
								tileBytes = baos.toByteArray();
							}
							finally
							{
								imgOut.close();
								writer.dispose();
							}
							try (FileOutputStream fos = new FileOutputStream(rootPath + fileSep + destPath + fileSep + imageName + "_" + tileName + ".png"))
							{
								fos.write(tileBytes);
							}
						}
						catch (Exception ex)
						{
							StringBuilder message = new StringBuilder();
							message.append("Error> ");
							message.append(ex.getMessage());
							message.append(" > ");
							message.append(rootPath);
							message.append(fileSep);
							message.append(destPath);
							message.append(fileSep);
							message.append(imageName);
							message.append("_");
							message.append(tileName);
							message.append(".png");
							com.Log.log(message.toString());
						}
					}
				}
			}
			else
			{
				StringBuilder message = new StringBuilder();
				message.append("Creating folder failed: ");
				message.append(rootPath);
				message.append(fileSep);
				message.append(destPath);
				com.Log.log(message.toString());
				return null;
			}
		}
		// A non-null return means the image was loaded and the folder step succeeded, even if some
		// individual tiles failed.
		return sourceImage;
	}

	/**
	 * Read entire file into byte array.
	 * 
	 * @param filePath
	 *                     path to the file to read
	 * @return byte array of file contents
	 * @throws Exception
	 *                       if the file cannot be fully read
	 */
	public static byte[] readFileBytes(String filePath) throws Exception
	{
		File file = new File(filePath);
		InputStream inputStream = new FileInputStream(file);
		try
		{
			long fileLength;
			byte[] fileData = new byte[(int) (fileLength = file.length())];
			int offset;
			int bytesRead;

			// read may return fewer bytes than requested, so the loop keeps reading until the array is
			// full or read returns -1 at end of stream.
			for (offset = 0; offset < fileData.length
					&& (bytesRead = inputStream.read(fileData, offset, fileData.length - offset)) >= 0; offset += bytesRead)
			{
			}
			if (offset < fileData.length)
			{
				throw new Exception("Could not completely read file " + file.getName());
			}
			return fileData;
		}
		finally
		{
			inputStream.close();
		}
	}

	/**
	 * Resolve the application's base directory from JAR classpath or fallback.
	 * Caches result for subsequent calls.
	 * 
	 * @return absolute path to base directory with trailing file separator
	 */
	public static String getBaseDirectory()
	{
		// cachedBaseDir must be non-null before the first call. The check outside the lock serves
		// later calls without locking, and the check inside it stops two first callers from both
		// resolving.
		if (cachedBaseDir.length() > 0)
		{
			return cachedBaseDir;
		}
		String baseDirectory;
		synchronized (baseDirLock)
		{
			if (cachedBaseDir.length() > 0)
			{
				return cachedBaseDir;
			}
			String fileSep = fileSeparator;
			try
			{
				// For a class loaded from a jar, getFile() yields something like
				// "file:/opt/app/app.jar!/dummy.txt". Dropping the first 5 characters ("file:")
				// and cutting at the last "!" gives "/opt/app/app.jar", whose parent "/opt/app"
				// becomes the base directory.
				java.net.URL resourceUrl = new StaticHelpers().getClass().getClassLoader().getResource("dummy.txt");
				String encoding = System.getProperty("file.encoding");
				System.setProperty("file.encoding", "UTF-8");
				String classPath = URLDecoder.decode(resourceUrl.getFile(), "UTF-8");
				System.setProperty("file.encoding", encoding);
				int pathStart = 5;
				// Outside a jar there is no "!", lastIndexOf returns -1 and substring throws,
				// which sends resolution to the fallback below.
				int pathEnd = classPath.lastIndexOf("!");
				String jarPath = classPath.substring(pathStart, pathEnd);
				java.io.File jarFile = new java.io.File(jarPath);
				String parentDir = jarFile.getParent();
				baseDirectory = cachedBaseDir = parentDir.toString() + fileSep;
			}
			catch (Exception resolveEx)
			{
				// The fallback path is not cached, so every later call retries the jar lookup.
				baseDirectory = fallbackDir + fileSep + fallbackSubdir + fileSep;
			}
		}
		return baseDirectory;
	}

	/**
	 * Starts a passthrough or port-forward server on the given port that
	 * forwards to the target host and port.
	 */
	private NSIOServer(String bindAddr, int listenPort, String targetHost, int targetPort)
	{
		this.bindAddress2 = bindAddr;
		this.credentials = new String[]
		{ "" };
		this.port = listenPort;
		this.started = false;

		if (instances != null)
		{
			try
			{
				instances.add(this);
			}
			catch (Exception ex)
			{
			}
		}

		NSIOServer server = this;
		final String forwardHost = targetHost;
		final int forwardPort = targetPort;
		int displayPort = 0;
		synchronized (this.startLock)
		{
			if (server.bindAddress2.equals("*") || server.bindAddress2.equals("0.0.0.0"))
			{
				server.bindAddress2 = "";
			}

			server.bossExecutor = Executors.newCachedThreadPool();
			server.workerExecutor = Executors.newCachedThreadPool();
			server.bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(server.bossExecutor, server.workerExecutor));

			if (NSIOServer.tcpNoDelay)
			{
				server.bootstrap.setOption("tcpNoDelay", Boolean.TRUE);
				server.bootstrap.setOption("child.tcpNoDelay", Boolean.TRUE);
			}
			// Negative buffer sizes leave the socket defaults untouched. Options prefixed "child."
			// apply to accepted connections, the others to the listening socket.
			if (NSIOServer.receiveBufferSize >= 0)
			{
				server.bootstrap.setOption("receiveBufferSize", NSIOServer.receiveBufferSize);
				server.bootstrap.setOption("child.receiveBufferSize", NSIOServer.receiveBufferSize);
			}
			if (NSIOServer.sendBufferSize >= 0)
			{
				server.bootstrap.setOption("sendBufferSize", NSIOServer.sendBufferSize);
				server.bootstrap.setOption("child.sendBufferSize", NSIOServer.sendBufferSize);
			}

			// Receive predictors start at 1024 bytes and adapt between 64 and this upper bound,
			// which follows sendBufferSize when that is configured.
			int maxBufferSize = 32768;
			if (NSIOServer.sendBufferSize >= 0)
			{
				maxBufferSize = NSIOServer.sendBufferSize;
			}
			AdaptiveReceiveBufferSizePredictorFactory predictorFactory = new AdaptiveReceiveBufferSizePredictorFactory(
					64, 1024, maxBufferSize);
			server.bootstrap.setOption("receiveBufferSizePredictorFactory", predictorFactory);

			try
			{
				server.bootstrap.setOption("receiveBufferSizePredictor", predictorFactory.getPredictor());
			}
			catch (Exception ex3)
			{
				StringBuilder message = new StringBuilder();
				message.append("receiveBufferSizePredictor error >> ");
				message.append(ex3.getMessage());
				com.Log.log(message.toString());
			}

			AdaptiveReceiveBufferSizePredictorFactory childPredictorFactory = new AdaptiveReceiveBufferSizePredictorFactory(
					64, 1024, maxBufferSize);
			server.bootstrap.setOption("child.receiveBufferSizePredictorFactory", childPredictorFactory);

			try
			{
				server.bootstrap.setOption("child.receiveBufferSizePredictor", childPredictorFactory.getPredictor());
			}
			catch (Exception ex4)
			{
				StringBuilder message = new StringBuilder();
				message.append("child.receiveBufferSizePredictor error >> ");
				message.append(ex4.getMessage());
				com.Log.log(message.toString());
			}

			server.bootstrap.setPipelineFactory(new ForwardPipelineFactory(forwardHost, forwardPort));
			java.net.SocketAddress socketAddress = null;
			String hostPrefix = "";

			try
			{
				if (server.bindAddress2.length() > 0)
				{
					StringBuilder message = new StringBuilder();
					message.append(server.bindAddress2);
					message.append(":");
					hostPrefix = message.toString();

					InetSocketAddress inetSocketAddress;
					try
					{
						inetSocketAddress = new InetSocketAddress(server.bindAddress2, server.port);
					}
					catch (Exception ex)
					{
						inetSocketAddress = null;
					}

					// A bind host that cannot be resolved falls back to the wildcard address
					// instead of failing.
					if (inetSocketAddress == null || inetSocketAddress.isUnresolved())
					{
						server.bindAddress2 = "";
						hostPrefix = "";
						if (server.port > 0)
						{
							inetSocketAddress = new InetSocketAddress(server.port);
						}
					}

					// A port of 0 or below returns before started is set, so shutdown() on this
					// instance does nothing.
					if (server.port <= 0)
					{
						com.Log.log("Server port was disabled!");
						return;
					}

					socketAddress = inetSocketAddress;
					server.serverChannel = server.bootstrap.bind(socketAddress);
				}
				else
				{
					if (server.port <= 0)
					{
						com.Log.log("Server port was disabled!");
						return;
					}

					socketAddress = new InetSocketAddress(server.port);
					server.serverChannel = server.bootstrap.bind(socketAddress);
				}

				// A positive target port is logged as "Passthrough" with that port. Otherwise it
				// is logged as "Portforward" with the sign flipped, e.g. -8080 is logged as 8080.
				displayPort = -forwardPort;
				StringBuilder message = new StringBuilder();

				if (forwardPort > 0)
				{
					message.append("Passthrough");
				}
				else
				{
					message.append("Portforward");
				}

				message.append(" Server Started at port [");
				message.append(hostPrefix);
				message.append(server.port);
				message.append("] with forwarding to ");
				message.append(forwardHost);
				message.append(":");

				if (forwardPort > 0)
				{
					displayPort = forwardPort;
				}

				message.append(displayPort);
				com.Log.log(message.toString());
			}
			catch (Exception ex5)
			{
				StringBuilder message = new StringBuilder();

				if (forwardPort > 0)
				{
					message.append("Passthrough");
				}
				else
				{
					message.append("Portforward");
				}

				message.append(" Server error binding to port [");
				message.append(hostPrefix);
				message.append(server.port);
				message.append("]");
				com.Log.log(message.toString());
			}

			// Set even when binding failed, so shutdown() still releases the bootstrap and its
			// executors.
			server.started = true;
		}
	}

	/**
	 * Starts the web server on the given port, optionally with SSL.
	 */
	private NSIOServer(int port, boolean enableSsl, String[] credentials, String bindAddr)
	{
		this.bindAddress2 = bindAddr;
		this.credentials = credentials;

		// SSL is set up only with at least two credential entries; entries 2 and 3 are applied
		// only when at least four are given. All of this runs before the port checks, so it
		// happens even if the port turns out to be disabled.
		if (credentials.length > 1 && enableSsl)
		{
			sslEnabled = true;
			String baseDir = getBaseDirectory();
			String keystorePath = baseDir + "cert.jks";
			File keystoreFile = new java.io.File(keystorePath);

			if (keystoreFile.exists())
			{
				try
				{
					byte[] keystoreBytes = readFileBytes(keystorePath);
					short[] keyBytes = new short[keystoreBytes.length];

					for (int i = 0; i < keyBytes.length; i++)
					{
						// The cast from byte to short sign-extends, so bytes of 0x80 and above
						// become negative, e.g. 0xFF becomes -1.
						keyBytes[i] = (short) keystoreBytes[i];
					}

					// Every write to the key material and the call that follows initSsl are done
					// under keyLock.
					synchronized (keyLock)
					{
						org.jboss.netty.a.b.KeyMaterial.keyStore = keyBytes;
					}

					com.Log.log("Key set from cert.jks!!!");
				}
				catch (Exception ex)
				{
					com.Log.log("Error while reading file!!!");
				}

				if (credentials.length > 3)
				{
					com.Log.log("Using now own passwords for cert.jks");
					synchronized (NSIOServer.keyLock)
					{
						org.jboss.netty.a.b.KeyMaterial.keyPassword = credentials[2];
						org.jboss.netty.a.b.KeyMaterial.storePassword = credentials[3];
					}
				}
			}
			else
			{
				com.Log.log("cert.jks in html5 directory not found, use included key");
				com.Log.log("but you can generate own key by using following syntax");
				com.Log.log(
						"keytool -genkey -alias jwts -keysize 2048 -validity 36500 -keyalg RSA -keypass secret -storepass secret -keystore cert.jks");
			}

			com.Log.log("Ssl layer activated!");
			// Runs whether or not cert.jks was found and read.
			initSsl();
			synchronized (keyLock)
			{
				org.jboss.netty.a.b.HttpsContext.build();
			}
		}

		this.port = port;
		this.started = false;

		if (instances != null)
		{
			try
			{
				instances.add(this);
			}
			catch (Exception ex)
			{
			}
		}
		NSIOServer server = this;

		synchronized (this.startLock)
		{
			if (server.bindAddress2.equals("*") || server.bindAddress2.equals("0.0.0.0"))
			{
				server.bindAddress2 = "";
			}

			server.bossExecutor = Executors.newCachedThreadPool();
			server.workerExecutor = Executors.newCachedThreadPool();
			server.bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(server.bossExecutor, server.workerExecutor));
			if (NSIOServer.tcpNoDelay)
			{
				server.bootstrap.setOption("tcpNoDelay", Boolean.TRUE);
				server.bootstrap.setOption("child.tcpNoDelay", Boolean.TRUE);
			}
			if (NSIOServer.receiveBufferSize >= 0)
			{
				server.bootstrap.setOption("receiveBufferSize", NSIOServer.receiveBufferSize);
				server.bootstrap.setOption("child.receiveBufferSize", NSIOServer.receiveBufferSize);
			}
			if (NSIOServer.sendBufferSize >= 0)
			{
				server.bootstrap.setOption("sendBufferSize", NSIOServer.sendBufferSize);
				server.bootstrap.setOption("child.sendBufferSize", NSIOServer.sendBufferSize);
			}
			int maxBufferSize = 32768;
			if (NSIOServer.sendBufferSize >= 0)
			{
				maxBufferSize = NSIOServer.sendBufferSize;
			}
			AdaptiveReceiveBufferSizePredictorFactory predictorFactory = new AdaptiveReceiveBufferSizePredictorFactory(
					64, 1024, maxBufferSize);
			server.bootstrap.setOption("receiveBufferSizePredictorFactory", predictorFactory);
			try
			{
				server.bootstrap.setOption("receiveBufferSizePredictor", predictorFactory.getPredictor());
			}
			catch (Exception ex3)
			{
				StringBuilder message = new StringBuilder();
				message.append("receiveBufferSizePredictor error >> ");
				message.append(ex3.getMessage());
				com.Log.log(message.toString());
			}
			AdaptiveReceiveBufferSizePredictorFactory childPredictorFactory = new AdaptiveReceiveBufferSizePredictorFactory(
					64, 1024, maxBufferSize);
			server.bootstrap.setOption("child.receiveBufferSizePredictorFactory", childPredictorFactory);
			try
			{
				server.bootstrap.setOption("child.receiveBufferSizePredictor", childPredictorFactory.getPredictor());
			}
			catch (Exception ex4)
			{
				StringBuilder message = new StringBuilder();
				message.append("child.receiveBufferSizePredictor error >> ");
				message.append(ex4.getMessage());
				com.Log.log(message.toString());
			}

			// stateLock must be assigned before the first web server is built. The first web
			// server creates the shared RequestRouter; later instances reuse it.
			synchronized (stateLock)
			{
				if (pipelineState == null)
				{
					pipelineState = new RequestRouter();
					RequestRouter.initialize();
				}
			}

			server.bootstrap.setPipelineFactory(new ServerPipelineFactory(sslEnabled));

			java.net.SocketAddress socketAddress = null;
			String hostPrefix = "";

			try
			{
				if (server.bindAddress2.length() > 0)
				{
					StringBuilder message = new StringBuilder();
					message.append(server.bindAddress2);
					message.append(":");
					hostPrefix = message.toString();
					InetSocketAddress inetSocketAddress;
					try
					{
						inetSocketAddress = new InetSocketAddress(server.bindAddress2, server.port);
					}
					catch (Exception ex)
					{
						inetSocketAddress = null;
					}

					if (inetSocketAddress == null || inetSocketAddress.isUnresolved())
					{
						server.bindAddress2 = "";
						hostPrefix = "";
						if (server.port > 0)
						{
							inetSocketAddress = new InetSocketAddress(server.port);
						}
					}

					// Same port and started rules as the forwarding constructor: a port of 0 or
					// below leaves started false, and a bind error still sets it to true.
					if (server.port <= 0)
					{
						com.Log.log("Server port was disabled!");
						return;
					}

					socketAddress = inetSocketAddress;
					server.serverChannel = server.bootstrap.bind(socketAddress);
				}
				else
				{
					if (server.port <= 0)
					{
						com.Log.log("Server port was disabled!");
						return;
					}
					socketAddress = new InetSocketAddress(server.port);
					server.serverChannel = server.bootstrap.bind(socketAddress);
				}

				StringBuilder message = new StringBuilder();
				message.append("Server Started at port [");
				message.append(hostPrefix);
				message.append(server.port);
				message.append("]");
				com.Log.log(message.toString());
			}
			catch (Exception ex5)
			{
				StringBuilder message = new StringBuilder();
				message.append("Error binding to port [");
				message.append(hostPrefix);
				message.append(server.port);
				message.append("]");
				com.Log.log(message.toString());
			}

			server.started = true;
		}
	}

	/**
	 * Forcefully close the server channel
	 */
	@Override
	public final void closeChannel()
	{
		try
		{
			// Clearing the field makes repeated calls harmless; close errors are ignored.
			if (serverChannel != null)
			{
				serverChannel.close();
				serverChannel = null;
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Shut down the server and release all resources.
	 */
	@Override
	public final void stop()
	{
		// The channel is read before taking the lock so it can be closed after the lock is
		// released, outside the stop sequence.
		Channel ch = serverChannel;

		synchronized (stopLock)
		{
			// The started flag makes shutdown run at most once per start, and never for an
			// instance whose port was disabled.
			if (!started)
				return;
			started = false;

			// threadPool is static and shared, so the first instance to shut down stops it for all
			// instances.
			if (threadPool != null)
			{
				threadPool.shutdown();
				threadPool = null;
			}

			String logMsg;
			StringBuilder message = new StringBuilder();
			message.append("Server shutting down: ");
			message.append(port);
			logMsg = message.toString();
			com.Log.log(logMsg);

			pipelineState.stopHeartbeats();

			bootstrap.releaseExternalResources();
			serverChannel = null;
			bootstrap = null;
		}
		// Close channel outside the lock
		if (ch != null)
		{
			ch.close();
		}
	}

	/**
	 * Disables TLS unless tls.bin exists in the base directory.
	 */
	public static void refreshTlsState()
	{
		synchronized (tlsLock)
		{
			// Because of getBaseDirectory, this may check the fallback directory. TLS counts as
			// disabled whenever tls.bin is absent there.
			File checkFile = new File(getBaseDirectory() + "tls.bin");
			if (checkFile.exists())
			{
				tlsDisabled = false;
			}
			else
			{
				tlsDisabled = true;
			}
		}
	}
	/**
	 * Holds the server settings as static fields and fills them from settings.bin in loadSettings.
	 * Code that reads these volatile fields does not take settingsLock, so during a reload it can see
	 * a mix of reset defaults and newly parsed values.
	 */

  public static final Object printerLock = new Object();
  public static volatile boolean httpOnFlashAllowed;
  public static volatile boolean etagSending;
  /**
   * Seconds, at least 1. An unparsable value gives 20, the reset value.
   */
  public static volatile int cgiContentTypeWait;
  public static volatile String clipboardAccessRights;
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
      // With removedTlsAlgorithms lacking "SSLv3", this stays 0 and the ie6_ssl_workaround key
      // further down has no effect.
      activeCount = (removedTlsAlgorithms.indexOf("SSLv3") >= 0) ? 1 : 0; // IE6 workaround setting..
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
        settings = WebSocketUtil.readFile(getBaseDirectory()+ "settings.bin");
        if(settings.startsWith(WebSocketUtil.BOM_UTF8)) {
          settings = WebSocketUtil.readFileUtf8(getBaseDirectory()+ "settings.bin");
          // Each repetition drops three chars, the length the UTF-8 mark has in the first read.
          // The loop below then drops any U+FEFF chars that remain after the UTF-8 read.
          while(settings.startsWith(WebSocketUtil.BOM_UTF8)) {
            settings = settings.substring(3);
          }
          while(settings.length() > 0 && settings.charAt(0) == '\ufeff') {
            settings = settings.substring(1);
          }
        } else if(settings.startsWith(WebSocketUtil.BOM_UTF16)) {
          settings = WebSocketUtil.readFileUtf16(getBaseDirectory()+ "settings.bin");
          // Each repetition drops two chars, the length the UTF-16 mark has in the text.
          while(settings.startsWith(WebSocketUtil.BOM_UTF16)) {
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
        WebSocketUtil.writeFile(getBaseDirectory()+ "settings.bin", lineBreak, bom, true);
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
          // The workaround can only be switched on when removedTlsAlgorithms contained "SSLv3" and
          // activeCount started at 1.
          if(activeCount == 1) {
            if(lower.indexOf(lineBreak+"ie6_ssl_workaround=true") >= 0) {
              activeCount = 2;
              Security.setProperty("jdk.tls.disabledAlgorithms", workaroundTlsAlgorithms);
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
              String[] values = WebSocketUtil.splitOnChar(value, "|".charAt(0));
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
                org.jboss.netty.a.a.a.FileServerHandler.cacheMaxAge = sec;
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
              String[] values = WebSocketUtil.splitOnChar(value, "|".charAt(0));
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
                  RequestRouter.setServerName(value);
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
              String[] values = WebSocketUtil.splitOnChar(value, "|".charAt(0));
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
                        if(temp.indexOf("|" + values[idx2] + "|") < 0) {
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
              String[] values = WebSocketUtil.splitOnChar(value, "|".charAt(0));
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
              String[] values = WebSocketUtil.splitOnChar(value, "|".charAt(0));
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
              String[] values = WebSocketUtil.splitOnChar(value, "|".charAt(0));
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
              String[] values = WebSocketUtil.splitOnChar(value, "|".charAt(0));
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
              String[] values = WebSocketUtil.splitOnChar(value, "|".charAt(0));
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
              String[] values = WebSocketUtil.splitOnChar(value, "|".charAt(0));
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
          // ps_converter="/usr/bin/gs", ps_converter_args="-dBATCH -dNOPAUSE -sDEVICE=pdfwrite -sOutputFile=%target% %source%",
          // ps_converter_check="<size> <last modified ms> <offset> <base64 of the 1024 bytes there>"; likewise pcl6_ and xps_.
          // A converter runs only when it matches its check.
          if(pass == 0) {
            final String[] converterKeys = { "pcl6_converter", "ps_converter", "xps_converter" };
            final String[] converterSuffixes = { "=", "_args=", "_check=" };
            for(int converter = 0; converter < converterKeys.length; converter++) {
              final String[] converterValues = new String[converterSuffixes.length];
              for(int part = 0; part < converterSuffixes.length; part++) {
                int keyPosConverter = lower.indexOf(lineBreak + converterKeys[converter] + converterSuffixes[part]);
                if(keyPosConverter < 0) {
                  continue;
                }
                value = original.substring(keyPosConverter + 2 + converterKeys[converter].length() + converterSuffixes[part].length()); // skip the key
                idx = value.indexOf(lineBreak);
                if(idx >= 0) {
                  value = value.substring(0, idx);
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
                converterValues[part] = value;
              }
              final String path = converterValues[0] == null ? "" : converterValues[0];
              final String arguments = converterValues[1] == null ? "%source% %target%" : converterValues[1];
              final String[] check = converterValues[2] == null ? new String[] { "0", "0", "0", "" } : converterValues[2].split(" +");
              long size = 0L, modified = 0L, offset = 0L;
              byte[] checkBytes = null;
              try {
                size = Long.parseLong(check[0]);
                modified = Long.parseLong(check[1]);
                offset = Long.parseLong(check[2]);
                checkBytes = check[3].length() > 0 ? com.selranex.socketjw.codec.Base64.decode(check[3]) : null;
              } catch(Exception exConverter) {
                Log.log("Print converter check not readable: " + converterKeys[converter]);
              }
              if(converter == 0) {
                pcl6Path = path; settingsPath = arguments; startTime = size; lastTouchTime = modified; lastSeenTime = offset; fallbackBytes = checkBytes;
              } else if(converter == 1) {
                baseDir = path; commandTemplate = arguments; lastPollTime = size; cleanIntervalMillis = modified; elapsedTime = offset; cachedBytes = checkBytes;
              } else {
                xpsPath = path; commandTemplateThree = arguments; stampOne = size; stampThree = modified; stampTwo = offset; bufferBytes = checkBytes;
              }
              if(path.length() > 0) {
                Log.log("Print converter " + converterKeys[converter] + ": " + path);
              }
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
        // A missing or empty property, or the second pass done, ends parsing.
        if(pass > 0 || temp == null || temp.length() <= 0) {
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
	public static String configDir;

	public static volatile int connectionCount;

	private static String defaultSecretB;
	private static String defaultSecretA;

	private static long idCounter;

	/**
	 * An empty configPath does nothing. Empty or null secrets fall back to the stored defaults,
	 * then to "secret". A failure to start the thread is ignored.
	 */
	public static void launchReconfigurator(String configPath, String argsLine, String newBaseDir, String socketWorkerA, String socketWorkerB) {
		if (configPath.length() <= 0)
			return;
		if (socketWorkerA == null || socketWorkerA.length() <= 0)
			socketWorkerA = NSIOServer.defaultSecretA;
		if (socketWorkerA.length() <= 0)
			socketWorkerA = "secret";
		if (socketWorkerB == null || socketWorkerB.length() <= 0)
			socketWorkerB = NSIOServer.defaultSecretB;
		if (socketWorkerB.length() <= 0)
			socketWorkerB = "secret";
		try {
			new Thread(new ConfigReloadTask(configPath, argsLine, newBaseDir, socketWorkerA, socketWorkerB), "maintainer@mail.example Reconfigurator thread").start();
		} catch (Throwable e) {
		}
	}

	// Bypass JCE restriction.
	private static void removeCryptoRestriction() {
		try {
			try {
				String val = System.getProperty("noJce256");
				if (val != null && val.toLowerCase().equals("yes"))
					return;
			} catch (Exception t) {
			}
			// Nothing is changed when keys over 128 bits are already allowed.
			if (Cipher.getMaxAllowedKeyLength("AES/ECB/NoPadding") > 128)
				return;
			final String text = "javax.crypto.";
			final Class<?> jceSecurity = Class.forName(text + "JceSec" + "urity");
			final Class<?> cryptoPermissions = Class.forName(text + "Crypt" + "oPermis" + "sions");
			final Class<?> cryptoAllPermission = Class.forName(text + "CryptoA" + "llPermi" + "ssion");

			Field jceSecurityRestricted1 = jceSecurity.getDeclaredField("isRestricted");
			jceSecurityRestricted1.setAccessible(true);
			Field jceSecurityRestricted2;
			(jceSecurityRestricted2 = Field.class.getDeclaredField("modifiers")).setAccessible(true);

			jceSecurityRestricted2.setInt(jceSecurityRestricted1, jceSecurityRestricted1.getModifiers() & 0xFFFFFFEF); // clear Modifier.FINAL

			jceSecurityRestricted1.set(null, Boolean.FALSE); // Sets isRestricted = false

			jceSecurityRestricted1 = jceSecurity.getDeclaredField("defaultPolicy");
			jceSecurityRestricted1.setAccessible(true);
			final PermissionCollection jceSecurityRestricted3 = (PermissionCollection) jceSecurityRestricted1.get(null); // Static

			// Emptying the default policy's permissions and adding the all-permission instance
			// lifts every cryptography limit. Any failure along the way is only logged.
			jceSecurityRestricted1 = cryptoPermissions.getDeclaredField("perms");
			jceSecurityRestricted1.setAccessible(true);
			((Map<?, ?>) jceSecurityRestricted1.get(jceSecurityRestricted3)).clear();
			jceSecurityRestricted1 = cryptoAllPermission.getDeclaredField("INSTANCE");
			jceSecurityRestricted1.setAccessible(true);
			jceSecurityRestricted3.add((Permission) jceSecurityRestricted1.get(null));

			return;
		} catch (Exception e) {
			Log.log("No remove cr: " + e.getMessage());
			return;
		}
	}

	/**
	 * Doubled separators are collapsed and then converted to the platform separator. An empty
	 * separator counts as "\". The loops repeat until none remain, so "C:/a///b" becomes "C:\a\b"
	 * on Windows.
	 */
	private static String normalizePath(String path) {
		String fs = NSIOServer.fileSeparator;
		if (fs.length() <= 0)
			fs = "\\";
		while (path.indexOf("//") >= 0)
			path = WebSocketUtil.replaceAll2(path, "//", "/");
		while (path.indexOf("\\\\") >= 0)
			path = WebSocketUtil.replaceAll2(path, "\\\\", "\\");
		if (fs.equals("\\")) {
			while (path.indexOf("/") >= 0)
				path = WebSocketUtil.replaceAll2(path, "/", fs);
		} else if (fs.equals("/")) {
			while (path.indexOf("\\") >= 0)
				path = WebSocketUtil.replaceAll2(path, "\\", fs);
		}
		return path;
	}

	/**
	 * Starts a second JVM running NSIOServerHelper with this JVM's options plus any missing ones,
	 * and returns true only if it was launched and showed no fatal error within about 500 ms. It
	 * runs once per session: childLaunchState is set before any check, so even an early false
	 * blocks later calls. javaLaunchPaths needs two slots and errMsgs at least one.
	 */
	private static boolean startChildProcess(final String prmStrg[], final String errMsgs[]) throws IOException {
		if (NSIOServerHelper.childLaunchState > 0) // Only one time per session
			return false;
		NSIOServerHelper.childLaunchState = 1;
		String str = System.getProperty("avoid_jwts_child");
		if (str != null && str.toLowerCase().equals("true"))
			return false;
		String fileSep = NSIOServer.fileSeparator;
		if (fileSep == null)
			fileSep = "\\";
		String javaHome = System.getProperty("java.home");
		if (javaHome == null)
			javaHome = "";
		String javaBin = "";
		if (javaHome.length() > 0) {
			File javaPath = new File(javaHome + fileSep + "bin");
			if (javaPath.exists()) {
				javaBin = javaHome + fileSep + "bin";
				javaHome = javaBin;
			}
		} else {
			String bootLibPath = System.getProperty("sun.boot.library.path");
			if (bootLibPath == null)
				bootLibPath = "";
			javaHome = bootLibPath;
			javaBin = bootLibPath;
		}
		NSIOServer.javaLaunchPaths[0] = javaHome;
		if (javaHome.length() <= 0)
			NSIOServer.javaLaunchPaths[1] = "java";
		else if ((new File(javaHome + fileSep + "HTML5service.exe")).exists())
			NSIOServer.javaLaunchPaths[1] = javaHome + fileSep + "HTML5service.exe";
		else if ((new File(javaHome + fileSep + "java.exe")).exists())
			NSIOServer.javaLaunchPaths[1] = javaHome + fileSep + "java.exe";
		else if ((new File(javaHome + fileSep + "java")).exists())
			NSIOServer.javaLaunchPaths[1] = javaHome + fileSep + "java";
		else
			return false;

		String javaPath = "\"" + NSIOServer.normalizePath(NSIOServer.javaLaunchPaths[1]) + "\"";
		ArrayList<String> jvmVars = new ArrayList<String>(2000);
		if (NSIOServer.avoidServerVm)
			str = "";
		else {
			str = System.getProperty("java.vm.name");
			if (str != null && str.toLowerCase().endsWith(" server vm"))
				str = "-server";
			else
				str = "";
		}
		jvmVars.add(javaPath);
		if (str.length() > 0) {
			jvmVars.add(str);
			javaPath += " " + str;
		}
		String prvJava = "";
		List<String> vmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
		Iterator<String> vmArgEnum = vmArguments.iterator();
		// The --add-opens= and --add-exports= forms are rewritten to the two-argument form in
		// prvJava, so the checks below find a flag however the parent got it. For example
		// "--add-opens=java.base/java.nio=ALL-UNNAMED" becomes "--add-opens
		// java.base/java.nio=ALL-UNNAMED"; 12 and 14 are the lengths of the two prefixes.
		while (vmArgEnum.hasNext()) {
			String vmArg = vmArgEnum.next();
			if (vmArg.startsWith("-Duser.dir=")) {
				// user.dir is added again below from the current property, so the inherited copy
				// is dropped.
				continue;
			} else if (vmArg.startsWith("--add-opens=")) {
				prvJava += " --add-opens " + vmArg.substring(12);
				jvmVars.add("--add-opens");
				jvmVars.add(vmArg.substring(12));
			} else if (vmArg.startsWith("--add-exports=")) {
				prvJava += " --add-exports " + vmArg.substring(14);
				jvmVars.add("--add-exports");
				jvmVars.add(vmArg.substring(14));
			} else if (vmArg.indexOf(" ") >= 0) {
				vmArg = "\"" + vmArg + "\"";
				jvmVars.add(vmArg);
				prvJava += " " + vmArg;
			} else {
				if (javaVersion > 10) {
					if (vmArg.indexOf("-XX:+AggressiveOpts") >= 0)
						continue;
				}
				jvmVars.add(vmArg);
				prvJava += " " + vmArg;
			}
		}
		int reason = 0; // 0 = no reason to start a child process
		final String runParamsFname = NSIOServer.getBaseDirectory() + "runparams.bin";
		if ((new File(runParamsFname)).exists()) {
			str = WebSocketUtil.readFile(runParamsFname);
			// The file is first read plainly only to detect a BOM, then read again with the
			// matching decoder. Repeated BOMs are stripped until none is left.
			if (str.startsWith(WebSocketUtil.BOM_UTF8)) {
				str = WebSocketUtil.readFileUtf8(runParamsFname);
				while (str.startsWith(WebSocketUtil.BOM_UTF8)) // Probably encoded UTF8 bytes inside utf8 already
					str = str.substring(3);
				while (str.length() > 0 && str.charAt(0) == '\uFEFF')
					str = str.substring(1);
			} else if (str.startsWith(WebSocketUtil.BOM_UTF16)) {
				str = WebSocketUtil.readFileUtf16(runParamsFname);
				while (str.startsWith(WebSocketUtil.BOM_UTF16)) // Probably encoded UTF-16 bytes inside utf16 already
					str = str.substring(2);
			} else {
				// Without a BOM, leading characters outside printable ASCII (32 to 126) are
				// dropped.
				char c;
				while (str.length() > 0 && ((c = str.charAt(0)) < (char) 32 || c > (char) 126)) // Only ASCII
				str = str.substring(1);
			}
			while (str.startsWith(" "))
				str = str.substring(1);
			while (str.endsWith(" "))
				str = str.substring(0, str.length() - 1);
			// Any non-empty run-parameter file is by itself a reason to start a child.
			if (str.length() > 0) {
				prvJava += " " + str;
				reason++;
				// Tokens are split on single spaces, and a token holding a quote is joined with
				// the following ones up to the next token holding a quote. So -Dx="a b" -Xmx1g
				// gives -Dx="a b" and -Xmx1g. An unclosed quote joins everything to the end into
				// one argument.
				String strg[] = str.split(" ");
				for (int i = 0; i < strg.length; i++) {
					if (strg[i].indexOf("\"") >= 0) {
						// Join tokens up to the one holding the closing quote
						str = strg[i++];
						if (i == strg.length)
							jvmVars.add(str);
						while (i < strg.length) {
							if (strg[i].indexOf("\"") >= 0) {
								jvmVars.add(str + " " + strg[i]);
								break;
							}
							str = str + " " + strg[i];
							if (i + 1 == strg.length) {
								jvmVars.add(str);
								break;
							}
							i++;
						}
						continue;
					}
					jvmVars.add(strg[i]);
				}
			}
		}
		// On Java 9 and later, unless no_auto_jigsaw is "true", each of these eight flags missing
		// from the parent adds itself and counts as a reason. A parent started without them
		// therefore always relaunches as a child.
		if (javaVersion > 1.8 && ((str = System.getProperty("no_auto_jigsaw")) == null || !"true".equals(str))) {
			String addCmd = "";
			if (prvJava.indexOf("--add-opens java.prefs/java.util.prefs=ALL-UNNAMED") < 0) {
				addCmd += " --add-opens java.prefs/java.util.prefs=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-opens");
				jvmVars.add("java.prefs/java.util.prefs=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-opens java.base/java.lang.reflect=ALL-UNNAMED") < 0) {
				addCmd += " --add-opens java.base/java.lang.reflect=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-opens");
				jvmVars.add("java.base/java.lang.reflect=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-opens java.base/sun.security.ssl=ALL-UNNAMED") < 0) {
				addCmd += " --add-opens java.base/sun.security.ssl=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-opens");
				jvmVars.add("java.base/sun.security.ssl=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-opens java.base/java.nio=ALL-UNNAMED") < 0) {
				addCmd += " --add-opens java.base/java.nio=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-opens");
				jvmVars.add("java.base/java.nio=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-exports java.prefs/java.util.prefs=ALL-UNNAMED") < 0) {
				addCmd += " --add-exports java.prefs/java.util.prefs=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-exports");
				jvmVars.add("java.prefs/java.util.prefs=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-exports java.base/java.lang.reflect=ALL-UNNAMED") < 0) {
				addCmd += " --add-exports java.base/java.lang.reflect=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-exports");
				jvmVars.add("java.base/java.lang.reflect=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-exports java.base/sun.security.ssl=ALL-UNNAMED") < 0) {
				addCmd += " --add-exports java.base/sun.security.ssl=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-exports");
				jvmVars.add("java.base/sun.security.ssl=ALL-UNNAMED");
			}
			if (prvJava.indexOf("--add-exports java.base/java.nio=ALL-UNNAMED") < 0) {
				addCmd += " --add-exports java.base/java.nio=ALL-UNNAMED";
				reason++;
				jvmVars.add("--add-exports");
				jvmVars.add("java.base/java.nio=ALL-UNNAMED");
			}
			if (reason > 0)
				prvJava += addCmd;
		}
		// force_as_child=true starts a child even when nothing else calls for one.
		if (reason == 0 && (str = System.getProperty("force_as_child")) != null && str.toLowerCase().equals("true")) {
			reason = 1;
		}
		if (reason == 0)
			return false;
		if ((str = System.getProperty("java.class.path")) != null)
			str = "\"" + NSIOServer.normalizePath(str) + "\"";
		else
			str = "\"%~dp0httpwebs.jar\"";
		jvmVars.add("-cp");
		jvmVars.add(str);
		javaPath += " -cp " + str;

		if ((str = System.getProperty("user.dir")) != null)
			str = "\"-Duser.dir=" + NSIOServer.normalizePath(str) + "\"";
		else
			str = "";
		if (str.length() > 0) {
			jvmVars.add(str);
			javaPath += " " + str;
		}
		final String startClass = "com.selranex.socketjw.NSIOServerHelper";
		jvmVars.add(startClass);
		javaPath += " " + startClass;

		// Program arguments follow the main class, so the child receives prmStrg as its own
		// arguments.
		for (int i = 0; i < prmStrg.length; i++) {
			str = (prmStrg[i]).indexOf(" ") >= 0 ? ("\"" + prmStrg[i] + "\"") : prmStrg[i];
			jvmVars.add(str);
			javaPath += " " + str;
		}

		jvmVars.trimToSize();

		final String finalStrgs[] = (String[]) jvmVars.toArray(new String[jvmVars.size()]);
		// The quotes are for a Windows command line; elsewhere exec passes each argument as it is.
		if (!fileSep.equals("\\"))
			for (int i = 0; i < finalStrgs.length; i++)
				finalStrgs[i] = finalStrgs[i].replace("\"", "");
		System.gc();
		System.runFinalization();

		final Process child = Runtime.getRuntime().exec(finalStrgs);
		InputStream childOut = null;
		InputStream childErrOut = null;
		String childErrStrg = "";
		String childOutStrg = "";
		try {
			childOut = child.getInputStream();
			childErrOut = child.getErrorStream();
			Object objectLock;
			// Only what the child wrote in the first 500 ms is seen. Bytes become chars one at a
			// time, so non-ASCII output is not decoded. Later output is never checked, and the
			// child then counts as started.
			synchronized (objectLock = new Object()) {
				try {
					objectLock.wait(500);
				} catch (Exception t) {
				}
			}
			while (childErrOut.available() > 0) {
				try {
					childErrStrg += (char) childErrOut.read();
				} catch (Exception t) {
				}
			}
			if (childErrStrg.length() > 0) {
				while (childOut.available() > 0) {
					try {
						childOutStrg += (char) childOut.read();
					} catch (Exception t) {
					}
				}
			}
			childOut.close();
			childErrOut.close();
		} catch (Exception t) {
		}
		if (childErrStrg.length() > 0) { // Check if fatal exception
			// The child is killed and false returned if stderr says "fatal exception", or if
			// stderr had output and stdout had none. errMsgs[0] then holds stdout, a CRLF and
			// stderr.
			if (childErrStrg.indexOf("fatal exception") >= 0 || childOutStrg.length() <= 0) {
				if (childOutStrg.length() > 0)
					childOutStrg += "\r\n";
				errMsgs[0] = childOutStrg + childErrStrg;
				try {
					child.destroy();
				} catch (Exception t) {
				}
				return false;
			}
		}
		return true;
	}

	public static String generateId() {
		String id;
		try {
			id = UUID.randomUUID().toString();
			id = id.replaceAll("\\-", "");
		} catch (Exception e) {
			id = "";
		}
		while (id.endsWith(" "))
			id = id.substring(0, id.length() - 1);
		// A working UUID gives 32 hex characters, so this branch runs only when UUID generation
		// failed. hexDigits must hold 16 entries.
		if (id.length() < 10) {
			// Fall back to random hex digits
			try {
				StringBuilder idBuilder = new StringBuilder(id);
				for (int i = 0; i < 32; i++) {
					int rand = (int) (Math.random() * 16);
					idBuilder.append(hexDigits[rand]);
				}
				id = idBuilder.toString();
			} catch (Exception t) {
				// The counter is raised under idLock so concurrent callers get distinct values.
				synchronized (idLock) {
					idCounter++;
					id = idCounter + "";
				}
			}
		}
		return id;
	}

	protected static int generateIdHash() {
		String id;
		try {
			id = UUID.randomUUID().toString();
			id = id.replaceAll("\\-", "");
		} catch (Exception e) {
			id = "";
		}
		while (id.endsWith(" "))
			id = id.substring(0, id.length() - 1);
		if (id.length() < 10) {
			// Fall back to random hex digits
			try {
				StringBuilder idBuilder = new StringBuilder(id);
				for (int i = 0; i < 32; i++) {
					int rand = (int) (Math.random() * 16);
					idBuilder.append(hexDigits[rand]);
				}
				id = idBuilder.toString();
			} catch (Exception t) {
				synchronized (idLock) {
					idCounter++;
					id = idCounter + "";
				}
			}
		}
		// A UUID hex string rarely parses as an int, so the result is usually the sum of its
		// character codes. For 32 hex digits that is between 1536 (all '0', 32*48) and 3264 (all
		// 'f', 32*102). When the counter fallback is taken, the counter value itself is returned.
		int hashReturn = 0;
		try {
			hashReturn = Integer.parseInt(id);
		} catch (Exception t) {
			hashReturn = 0;
			for (int i = 0; i < id.length(); i++)
				hashReturn += (int) id.charAt(i);
		}
		return hashReturn;
	}

	/**
	 * Prefers baseDir + "temp", which is emptied on every start. A plain file with that name is
	 * deleted so the folder can be created.
	 */
	static private void initTempDir(){
		File tempDirFile = new File(NSIOServer.getBaseDirectory() + "temp");
		try {
			if (!tempDirFile.exists() || tempDirFile.isFile()) {
				if (tempDirFile.isFile())
					tempDirFile.delete();
				if (!NSIOServer.ensureDirectory(tempDirFile.getAbsolutePath())){
					tempDirFile = null;
				}
			}
		} catch (Exception t) {
			tempDirFile = null;
		}
		try {
			if (tempDirFile != null)
				ActiveChannel.cleanDirectory(tempDirFile, false);
		} catch (Exception tt) {}
		// The system property "avoidTmpDirSet" set to "yes" keeps java.io.tmpdir as it is
		try {
			String result;
			if ((result = System.getProperty("avoidTmpDirSet")) != null &&
					result.length() > 0 && result.equals("yes")){
				tempDir = System.getProperty("java.io.tmpdir");
				while (tempDir.endsWith(NSIOServer.fileSeparator) ||
						tempDir.endsWith("\\") || tempDir.endsWith("/")){
					tempDir = tempDir.substring(0, tempDir.length() - 1);
				}
				return;
			}
		} catch (Exception t) {}
		
		//set temp directory
		try {
			// Paths starting with "\\" (network shares) are never used as tempDir. The fallback
			// order is java.io.tmpdir, then windir or SystemRoot plus "Temp", then
			// C:\Windows\Temp.
			if (tempDirFile != null && ! tempDirFile.getAbsolutePath().startsWith("\\\\")){
				tempDir = tempDirFile.getAbsolutePath();
			}
			else {
				String result = System.getProperty("java.io.tmpdir");
				if (result != null && result.length() > 0)
		            tempDir=result;
				else
					tempDir = null;
			}
		} catch (Exception throwable) {
			tempDir = null;
		}
		
		if (tempDir == null || tempDir.length() <= 0 || tempDir.startsWith("\\\\")) {
			String result = "";
			try {
				if ((result = System.getenv("windir")) == null || result.length() <= 0)
					result = System.getenv("SystemRoot");
				if (result != null && result.length() > 0)
					result = result + NSIOServer.fileSeparator + "Temp";
				else
					result = "";
			} catch (Exception t) {
				result = "";
			}
			if (result == null || result.length() <= 0)
				result = "C:\\Windows\\Temp";
			tempDir=result;
		}
		// Trailing separators are trimmed so later code can append one.
		while (tempDir.endsWith(NSIOServer.fileSeparator) || tempDir.endsWith("\\") || tempDir.endsWith("/")){
			tempDir = tempDir.substring(0, tempDir.length() - 1);
		}
		tempDirFile = new File(tempDir);
		try {
			if (!tempDirFile.exists() || tempDirFile.isFile()) {
				if (tempDirFile.isFile())
					tempDirFile.delete();
				NSIOServer.ensureDirectory(tempDirFile.getAbsolutePath());
			}
		} catch (Exception t) {}
		try {
			// java.io.tmpdir is changed only when the chosen folder really exists as a directory.
			if (tempDirFile.exists() && ! tempDirFile.isFile())
			    System.setProperty("java.io.tmpdir", tempDir);
		} catch (Exception t){}
	}

    public static String removedTlsAlgorithms = "";
    /** The disabled list without removedTlsAlgorithms, set only when ie6_ssl_workaround turns on. */
    private static String workaroundTlsAlgorithms;
    public static Object syncObject = new Object();
    private static String workingDir = "";
    private static final Object serverListLock = new Object();
    public static String serverName;
    public static String serverAddress;
    public static long lastCheckTime;
    public static volatile String fileTransfMode;
    public static String version;

    /**
     * @param args      [0] optional "direct", all following indices are shifted by one when present
     *                  <br />[0] http port, optionally preceded by bind address: host:port
     *                  <br />[1] ssl port
     *                  <br />[2] secret A
     *                  <br />[3] secret B
     *                  <br />[4] primary host
     *                  <br />[5] primary port, optionally followed after : by alternate port
     *                  <br />[6] http host, optionally host:text
     *                  <br />[7] http port or port:alternate port
     *                  <br />[8] ssl host
     *                  <br />[9] ssl port, a trailing - sets the suffix flag, optionally followed after : by fallback port
     *                  <br />[10] HTML dir
     *                  <br />[11] flash host
     *                  <br />[12] flash port
     *                  <br />[13] proxy host
     *                  <br />[14] proxy port
     *                  <br />[15] RDP gateway host
     *                  <br />[16] RDP gateway port
     */
    public static void main(String[] args) {

        workingDir = normalizePath(System.getProperty("user.dir"));
        try {
            if(workingDir != null && workingDir.length() > 0 && !workingDir.equals(System.getProperty("user.dir"))) {
                System.setProperty("user.dir", workingDir);
            }
        } catch(Exception ignored) {
        }

        try {
            String javaVersionString = System.getProperty("java.version").toLowerCase();

            int itemp = 0;
            String stemp = "";

            for(int i = 0; i < javaVersionString.length(); i++) {
                if((javaVersionString.charAt(i) > '/') && (javaVersionString.charAt(i) < ':')) {
                    if(i > 0) {
                        javaVersionString = javaVersionString.substring(i);
                    }

                    break;
                }
            }

            for(int i = 0; i < javaVersionString.length(); i++) {
                if(((javaVersionString.charAt(i) > '/') && (javaVersionString.charAt(i) < ':')) || (javaVersionString.charAt(i) == '.')) {
                    stemp = stemp + javaVersionString.charAt(i);
                } else {
                    break;
                }
            }

            if((itemp = stemp.indexOf(".")) > 0) {
                String stemp2 = stemp.substring(0, itemp + 1);

                for(int i = itemp + 1; i < stemp.length(); i++) {
                    if((stemp.charAt(i) > '/') && (stemp.charAt(i) < ':')) {
                        stemp2 = stemp2 + stemp.charAt(i);
                    } else {
                        break;
                    }
                }

                if(stemp2.endsWith(".")) {
                    stemp2 = stemp2.substring(0, stemp2.length() - 1);
                }

                if(stemp2.length() > 0) {
                    stemp = stemp2;
                }
            }

            if(stemp.endsWith(".")) {
                stemp = stemp.substring(0, stemp.length() - 1);
            }

            if(stemp.length() <= 0) {
                stemp = "1.9";
            }

            if(stemp.indexOf(".") <= 0) {
                stemp = stemp + ".0";
            }

            javaVersion = Double.parseDouble(stemp);
        } catch(Exception ignored) {
        }

        try {
            String strarch = System.getProperty("os.arch");

            if(strarch != null && strarch.length() > 0 && strarch.indexOf("86") < 0) {
                avoidServerVm = true;
                isWindows64 = true;
            }

            if(!avoidServerVm) {
                String ProgramFilesPath = System.getenv("ProgramFiles");

                if(ProgramFilesPath == null || ProgramFilesPath.length() <= 0) {
                    ProgramFilesPath = "C:\\Program Files";
                }

                if(ProgramFilesPath != null && ProgramFilesPath.length() > 0) {
                    String ProgramFilesBrackets = " (x86)";

                    if(ProgramFilesPath.indexOf(ProgramFilesBrackets) >= 0) {
                        ProgramFilesBrackets = "";
                    }

                    if(System.getenv("ProgramFiles(x86)") != null || (new File(ProgramFilesPath + ProgramFilesBrackets)).exists()) {
                        isWindows64 = true;
                    }
                }
            }
        } catch(Exception ignored2) {
        }

        String[] errorMessage = new String[] { "" };

        try {
            if(startChildProcess(args, errorMessage)) {
                return;  // finished execution as parent
            }
        } catch(Exception ignored) {
        }

        /* init logging */
        Log.init();

        /* add shutdown handler */
        if(shutdownHookTask != null) {
            shutdownHookTask.hookThread = new Thread(shutdownHookTask, "Shutdown-hook");
            Runtime.getRuntime().addShutdownHook(shutdownHookTask.hookThread);
        }

        if(errorMessage[0].length() > 0) {
            Log.log("Error starting child process: \r\n" + errorMessage[0] + "\r\n\r\n");
        }

        java.lang.System.gc();
        java.lang.System.runFinalization();

        /* find SSLv3 and some weaker algorithms in the disabled list; the IE6 workaround re-enables them */
        try {
            String avail = Security.getProperty("jdk.tls.disabledAlgorithms");

            if(avail.indexOf("SSLv3, ") >= 0) {
                avail = avail.replace("SSLv3, ", "");
                removedTlsAlgorithms = "SSLv3, ";
                activeCount = 1;
            } else if(avail.indexOf(", SSLv3") >= 0) {
                avail = avail.replace(", SSLv3", "");
                removedTlsAlgorithms = "SSLv3, ";
                activeCount = 1;
            }

            if(activeCount == 1) {
                if(avail.indexOf("EC keySize < 224, ") >= 0) {
                    avail = avail.replace("EC keySize < 224, ", "");
                    removedTlsAlgorithms += "EC keySize < 224, ";
                } else if(avail.indexOf(", EC keySize < 224") >= 0) {
                    avail = avail.replace(", EC keySize < 224", "");
                    removedTlsAlgorithms += "EC keySize < 224, ";
                }

                if(avail.indexOf("DH keySize < 1024, ") >= 0) {
                    avail = avail.replace("DH keySize < 1024, ", "");
                    removedTlsAlgorithms += "DH keySize < 1024, ";
                } else if(avail.indexOf(", DH keySize < 1024") >= 0) {
                    avail = avail.replace(", DH keySize < 1024", "");
                    removedTlsAlgorithms += "DH keySize < 1024, ";
                }

                if(avail.indexOf("3DES_EDE_CBC, ") >= 0) {
                    avail = avail.replace("3DES_EDE_CBC, ", "");
                    removedTlsAlgorithms += "3DES_EDE_CBC, ";
                } else if(avail.indexOf(", 3DES_EDE_CBC") >= 0) {
                    avail = avail.replace(", 3DES_EDE_CBC", "");
                    removedTlsAlgorithms += "3DES_EDE_CBC, ";
                }
            }

            if(activeCount == 1) {
                workaroundTlsAlgorithms = avail;
            }
        } catch(Exception ignored) {
        }

        removeCryptoRestriction();

        version = generateId();
        Log.log("Version: v6.48 >>> " + version + " >>> Java: " + System.getProperty("java.version") + " (" + javaVersion + ")=" + (avoidServerVm ? "64bit" : "32bit") + " on " + (isWindows64 ? "Windows64 bit" : "Windows32 bit") + " (" + System.getProperty("os.name") + ")" + (NSIOServerHelper.instanceMode == 2 ? " - child instance" : ""));

        initSsl();

        try {
            long lngres, lngres2;
            lngres = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            lngres2 = Runtime.getRuntime().maxMemory() - lngres;
            Log.log("AllocatedMemory: " + (lngres / 1024L / 1024L) + " PresumableFreeMemory: " + (lngres2 / 1024L / 1024L));
        } catch(Exception ignored) {
        }

        defaultCharset = Charset.defaultCharset().name();
        Log.log("Default charset: " + defaultCharset);
        loadSettings(true);

        WebSocketUtil.initialize();

        accessControl = Clock.getInstance();

        if(!printerUpdateDisabled) {
            try {
                new Thread(new PrinterUpdateTask(), "worker@mail.example Printer update thread").start();
            } catch(Throwable error) {
                Log.log("Thread error: " + error.getMessage());
            }
        }

        initTempDir();

        try {
            String allowImageIOCache = System.getProperty("allowImageIOCache");

            if(allowImageIOCache == null || allowImageIOCache.length() <= 0 || !allowImageIOCache.equals("yes")) {
                ImageIO.setUseCache(false);
            }
        } catch(Exception ignored) {
        }

        try {
            defaultCursorImage = ImageIO.read(NSIOServer.class.getResourceAsStream("/keymaps/default.png"));
        } catch(Exception ignored) {
            defaultCursorImage = null;
            Log.log("Failed to load default cursor!");
        }

        String kmax = fileSeparator;
        String imax = "\\\"", jmax = "\\'";

        if(new File(getConfigDir() + "dirpath.bin").exists()) {
            String FileNameOnly = WebSocketUtil.readFile(getConfigDir() + "dirpath.bin");

            if(FileNameOnly.startsWith(WebSocketUtil.BOM_UTF8)) {
                FileNameOnly = WebSocketUtil.readFileUtf8(getConfigDir() + "dirpath.bin");

                while(FileNameOnly.startsWith(WebSocketUtil.BOM_UTF8)) {
                    FileNameOnly = FileNameOnly.substring(3);
                }

                while(FileNameOnly.length() > 0 && FileNameOnly.charAt(0) == '\ufeff') {
                    FileNameOnly = FileNameOnly.substring(1);
                }
            } else if(FileNameOnly.startsWith(WebSocketUtil.BOM_UTF16)) {
                FileNameOnly = WebSocketUtil.readFileUtf16(getConfigDir() + "dirpath.bin");

                while(FileNameOnly.startsWith(WebSocketUtil.BOM_UTF16)) {
                    FileNameOnly = FileNameOnly.substring(2);
                }
            } else {
                while(FileNameOnly.length() > 0 && (FileNameOnly.charAt(0) < ' ' || FileNameOnly.charAt(0) > '~')) {
                    FileNameOnly = FileNameOnly.substring(1);
                }
            }

            if(FileNameOnly.length() > 0) {
                new File(FileNameOnly);

                fallbackSubdir = normalizePath2(FileNameOnly);
                subfolderUrl = WebSocketUtil.replaceAll2(fallbackSubdir, "\\", "/");
                Log.log("Forced subfolder by file: " + fallbackSubdir);
            }
        }

        try {
            String subDirString = System.getProperty("dirpath");

            if(subDirString != null && subDirString.length() > 0) {
                new File(subDirString);

                fallbackSubdir = normalizePath2(subDirString);
                subfolderUrl = WebSocketUtil.replaceAll2(fallbackSubdir, "\\", "/");
                Log.log("Forced subfolder by -Ddirpath: " + fallbackSubdir);
            }
        } catch(Exception ignored2) {
        }

        workingDir = workingDir.replace("\\\\", "\\");
        workingDir = workingDir.replace("//", "/");

        while(workingDir.endsWith(kmax)) {
            workingDir = workingDir.substring(0, workingDir.length() - 1);
        }

        try {
            String tempDir = System.getProperty("java.io.tmpdir");

            if(tempDir != null && tempDir.length() > 0) {
                Log.log("TEMP folder: " + tempDir);
            }
        } catch(Exception ignored) {
        }

        try {
            String wished = System.getProperty("lockconfig");

            if(wished != null && wished.length() > 0) {
                lockConfigPath = wished;
            }
        } catch(Exception ignored) {
        }

        try {
            String wished = System.getProperty("cginame");

            if(wished != null && wished.length() > 0) {
                cgiPath = wished;
            }
        } catch(Exception ignored) {
        }

        try {
            String wished = System.getProperty("multicerts");

            if(wished != null && wished.length() > 0) {
                multicertsFolder = wished;
            }
        } catch(Exception ignored) {
        }

        if(!cgiPath.startsWith("/")) {
            cgiPath = "/" + cgiPath;
        }

        if(!cgiPath.endsWith("/")) {
            cgiPath = cgiPath + "/";
        }

        try {
            if(cgiPath.length() > 2) {
                cgiRootBytes = cgiBinBytes = cgiPath.substring(1).getBytes("Cp1252");
            }
        } catch(Exception ex) {
            if(cgiPath.length() > 2) {
                cgiRootBytes = cgiBinBytes = cgiPath.substring(1).getBytes();
            }
        }

        try {
            String wished = System.getProperty("wwwroot");

            if(wished != null && wished.length() > 0) {
                String ePath = getBaseDir();
                int friendly;
                String[] parts;

                if((friendly = Integer.parseInt(wished)) > 0 && (parts = WebSocketUtil.splitOnChar(ePath, kmax.charAt(0))).length - friendly > 1) {
                    int xmax2;
                    String prefP = "";

                    for(xmax2 = 0; xmax2 < parts.length - friendly; xmax2++) {
                        prefP += parts[xmax2] + kmax;
                    }

                    while(prefP.endsWith(kmax)) {
                        prefP = prefP.substring(0, prefP.length() - 1);
                    }

                    workingDir = prefP;
                    String subdirP = "";

                    for(; xmax2 < parts.length; xmax2++) {
                        subdirP += parts[xmax2] + kmax;
                        prefix += parts[xmax2] + "/";
                    }

                    while(subdirP.endsWith(kmax)) {
                        subdirP = subdirP.substring(0, subdirP.length() - 1);
                    }

                    fallbackSubdir = normalizePath2(subdirP + "/" + fallbackSubdir);
                    subfolderUrl = WebSocketUtil.replaceAll2(fallbackSubdir, "\\", "/");
                    parentFolderPath = normalizePath2(subdirP);
                    jobSeparator = parentFolderPath + kmax;

                    Log.log("Forced subfolder on path: " + fallbackSubdir);
                }
            }
        } catch(Exception ignored) {
        }

        if(prefix.length() > 0 && prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }

        prefix = prefix + cgiPath;

        if(!prefix.startsWith("/")) {
            prefix = "/" + prefix;
        }

        if(!prefix.equals(cgiPath)) {
            Log.log("CGI root 1: " + cgiPath + " and CGI root 2: " + prefix);

            try {
                if(prefix.length() > 2) {
                    cgiRootBytes = prefix.substring(1).getBytes("Cp1252");
                }
            } catch(Exception ex) {
                if(prefix.length() > 2) {
                    cgiRootBytes = prefix.substring(1).getBytes();
                }
            }
        } else {
            Log.log("CGI root: " + cgiPath);
        }

        refreshHeadersDir(getBaseDir() + kmax + fallbackSubdir + kmax + "html5" + kmax);
        refreshHeadersDir(getBaseDir() + kmax + fallbackSubdir + kmax + "java" + kmax + "img" + kmax);

        try {
            new Thread(new PrinterCheckTask(), "worker@mail.example Printer check thread").start();
        } catch(Throwable error) {
            Log.log("Thread error: " + error.getMessage());
        }

        String settingsFileName = getBaseDir() + kmax + fallbackSubdir + kmax + "html5" + kmax + "settings.js";
        String portFileName = getBaseDir() + kmax + fallbackSubdir + kmax + "java" + kmax + "img" + kmax + "port.bin";

        String content = WebSocketUtil.readFile(settingsFileName);
        boolean resave = false;
        String bomUtf8 = WebSocketUtil.BOM_UTF8;
        byte[] bomBytes = new byte[] { -17, -69, -65 };

        while(content.startsWith("\0")) {
            content = content.substring(1);
            resave = true;
        }

        boolean hasBom;

        if(content.startsWith(bomUtf8)) {
            content = WebSocketUtil.readFileUtf8(settingsFileName);

            while(content.startsWith(bomUtf8)) {
                content = content.substring(3);
            }

            while(content.length() > 0 && content.charAt(0) == '\ufeff') {
                content = content.substring(1);
            }

            hasBom = true;
        } else if(content.startsWith(WebSocketUtil.BOM_UTF16)) {
            content = WebSocketUtil.readFileUtf16(settingsFileName);

            while(content.startsWith(WebSocketUtil.BOM_UTF16)) {
                content = content.substring(2);
            }

            hasBom = true;
        } else {
            hasBom = false;
        }

        // a file without byte order mark is always written again, with one
        if(!hasBom) {
            resave = true;
        }

        while(content.startsWith("\0")) {
            content = content.substring(1);
            resave = true;
        }

        // drop garbage in front of the first "W." assignment
        int lineEnd, eqPos, wPos;
        String firstLine;

        if((lineEnd = content.indexOf("\r\n")) >= 0 && !(firstLine = content.substring(0, lineEnd)).startsWith("W.")
                && (eqPos = firstLine.indexOf("=")) >= 0 && (wPos = firstLine.substring(0, eqPos).lastIndexOf("W.")) >= 0) {
            content = content.substring(wPos);
            resave = true;
        }

        String[] defaultArray = new String[] {
                "W.user = \"\";",
                "W.pass = \"\";",
                "W.server = \"\";",
                "W.port = \"3389\"; //correct for localhost, please no 80/443 by localhost!!!\r\n",
                "W.portvnc = \"5900\"; //performs well with DFMirage and TightVNC Server\r\n                  //example to prefer vnc connection, in server field instead home.server.com add # at begin -> #home.server.com\r\n",
                "W.domain = \"\"; //domain, if present",
                "W.lang = \"as_browser\"; //initial values \"as_browser\" or \"as_gateway\" or own like \"de_de\", \"en_us\", \"fr_fr\"\r\n",
                "W.fallbacklangtable = \"en_us\"; //fallback lang table if char not found in main language table\r\n",
                "W.autolocalhost = true; //or false to disable it, if webserver is same as in  browser address, assume it is localhost, disable if experiencing issues on 127.0.0.1\r\n",
                "W.clipboard = \"yes\"; //or \"no\"",
                "W.clipansiconvert = \"\"; //conversation table for ansi clip text, no value means default, auto means default system or windows-1252\r\n",
                "W.clippasteimage = true; //or false to disable it, paste images into clipboard if supported\r\n",
                "W.clippasteimagewhiletext = true; //or false to avoid pasting image while text in clipboard available at same time.\r\n",
                "W.showClipMenu = \"yes\"; //yes or \"no\"",
                "W.filetransfer = \"yes\"; //yes or \"no\"",
                "W.filelisting = \"all\"; //no, all, pc, mobile, ios\r\n",
                "W.filehtmluploadbutton = \"all\"; //no, all, pc, mobile, ios - is also fast access upload button for quick file upload to rdp session\r\n",
                "W.filerdpuploadbutton = \"all\"; //no, all, pc, mobile, ios - is also rdp session side upload to user's browser\r\n",
                "W.disabledraganddrop = \"no\"; //by yes the files can not be uploaded by drag and drop anymore\r\n",
                "W.disableopenonclient = \"no\"; //by yes disable open on client via //tsclient/WebFile/openonclient/\r\n",
                "W.disablechanneleval = \"no\"; //by yes disable JavaScript code execution sent from rdp session via WebIme channel!\r\n",
                "W.fake_file_extension = false; //if set to true and file dialog forced, this will add fake file extension on downloadable files\r\n",
                "W.dropboxonnewfile = 2; //when you create new file inside rdp session,\r\n                      //1 the drop box opens automatically/refresh dropbox\r\n                      //2 try to download file/refresh dropbox\r\n                      //0 disabled\r\n",
                "W.filedropfinalclose = \"no\"; //by yes close file manager on finished upload!\r\n",
                "W.fileAddGetStamp = \"yes\"; //by yes add time stamp to downloadable file to avoid browser caching.\r\n",
                "W.f5_for_refresh = true; //send F5 after file upload to refresh programs listening to F5 button\r\n",
                "W.fileviaframe = true; //to avoid popups on Websockets files will be downloaded via iframe, except //tsclient/WebFile/openonclient/\r\n\r\n",
                "W.openonclipblur = false; //when set to true and clipboard data arrived, the changing focus of window will popup the window to access clipboard\r\n",
                "W.rdpfilesdelete = \"yes\"; //or \"no\" delete user files stored on the gateway after exiting rdp session\r\n                        //shared folder is not involved! files stored there remain until removed by someone\r\n",
                "W.attachloginonfolder = \"yes\"; //to access files remotely the login name can be attached to unique folder for administrators purpose\r\n                             //set to no if you experience problems with logins containing non latin characters\r\n",
                "W.sharedfolder = \"no\"; //or yes.. include sharedfolder to be accessible by every user\r\n",
                "W.xhrreverse = false; //use xhr instead websockets, if recognized the usage of reverse proxies in environment, it may help 50/50,\r\n                   //old reverse proxies do not allow persistent connections for each request, neither websocket are supported by them\r\n                   //this option does not ensure the auto recognizing of the reverse proxy usage by browser\r\n                   //if reverse proxy does not support Websockets, try to set below> disable_web_socket = true\r\n",
                "W.xhrmaxsize = 40000; //max size of xhr packet\r\n",
                "W.disablewebsocket = false; //IMPORTANT, disabling Websockets is very dangerous due instability of used XHR-polling instead\r\n                          //especially on long distances, use it at your own risk!\r\n                          //Do not touch, if Websocket connection can be established! Xhr-polling helps sometimes by reverse proxies\r\n",
                "W.forcesslforxhr = false; //force ssl by xhr-polling for better stability on long ping distances\r\n                       //the HTML5 RDP client supports on same port https and http\r\n                       //so if user calls http page, it reloads the page to https alternative on same port\r\n                       //as example, before http://server.com/software/html5.html (port 80 by default)\r\n                       //after https://server.com:80/software/html5.html\r\n                       //websockets are not handled like xhr, so wished layer is used by default main portal protocol\r\n",
                "W.forcealways_ssl = false; //if set to true, the page will always forward to https address enforcing secured connection (on same port)\r\n",
                "W.startfolder = \"software\"; //this variable will be changed automatically for subpath processing\r\n",
                "W.showinputbutton = true; //for fast input access of mobile keyboard show input field when user enters an\r\n                         //editable area. Very useful, if user wants to reposition the cursor fast\r\n",
                "W.InputButtonPosNew = { \"width\": 48, \"height\": 33, \"top\": 27, \"left\": -5, \"topOnIcon\": -1, \"leftOnIcon\": -1, \"topMenuOld\": 28, \"leftMenuOld\": -40, \"border\": \"1px solid #808080\", \"borderState\": { blur: \"10px\", focus: \"5px\" }, \"innerImage\": true, \"innerImgOpacity\": \"60\", \"innerImgZoom\": true }; //Input button specific values\r\n",
                "W.show_button_prefer_soft = true; //When software keyboard activated, prefer it in place of native keyboard\r\n",
                "W.fastButtonSoftNative = true; //When software keyboard activated and visible, fast input button calls native keyboard\r\n",
                "W.autoKeyboardPopup = false;   //When true, click in editable field calls software keyboard (by native keyboard only on second click). When = 2 keyboard will be always called when cursor already editable!",
                "W.setCookiesViaIframe = \"jwts\"; //subfolder name for cookies that are stored for separate subfolder and are not available directly to other participants on domain, or false to disable\r\n",
                "W.rdpCookieSet = \"\"; //rdp cookie to be passed for html5-to-rdp connection. Should usually begin with /~~ for passing balanced subserver.\r\n",
                "W.showmainmenu = \"all\";      //possible all, no, mobile > when set to mobile, the menu is displayed only on mobile devices\r\n",
                "W.newstylemenu = true;       //new style menu (works on Native Android browser partially only -> newstyleforceonbadbrowsers)\r\n",
                "W.newstyleforceonbadbrowsers = false; //not recommended, when set to true, the Android 2.* mobile will reuse it too\r\n                                    //but the menu will not be displayed when zoomed, therefore false to stay by old design for these browsers\r\n",
                "W.nowarnings = false; //when set to true, you will get no warnings at all, or set to false to inform about\r\n",
                "W.followcursor = true; //when set to true, the round menu will follow cursor on mobile browsers\r\n",
                "W.imgsizemobile = 9; //=1/9 of screen size (size of mouse menu)",
                "W.imgsizepc = 17;    //=1/17 of screen size",
                "W.imgswitchpos = 75; //initial position of mouse icon on 75% of left side, where supported\r\n",
                "W.actionnewposition = 50; //50% position of action button on screen for new design\r\n",
                "W.imgswitchposnewdesign = 90; //initial position of mouse notify icon(moving, clicking etc) by new design for compatibility purpose\r\n",
                "W.ctraltdel = \"mobile\";      //possible all, no, mobile -> handles if the menu entry should initiate the action, or mobile_button, all_button -> extra button in top menu\r\n",
                "W.imgswitchpospersistent = true; //when set to true, after moving the mouse icon the position will be saved persistently\r\n                               //on new style menu the action button position will be saved\r\n",
                "W.imgtomenuratio = 0.8;   //the size of menu images in correlation to mouse image on mobile devices",
                "W.imgtomenuratiopc = 1.1; //the size of menu images in correlation to mouse image on pc devices",
                "W.imgtomenurationewdesign = 1.2;   //the size of round icon in correlation to \"imgtomenuratio\" for new design\r\n",
                "W.onkeybnewdesignhide = true; //to avoid static toolbar bug in iOS Safari when entering keyboard mode on new design the toolbar gets auto hidden\r\n",
                "W.imgmenuopacity = \"100\"; //round mouse icon opacity default 100%\r\n",
                "W.moveIconWithScreen = false; //move round mouse and cursor with screen when panning.\r\n",
                "W.imgmenuresize = false; //when set to true, the round menu-icon will adjust its size to device view\r\n                       //when set to false, the menu-icon will resize with the rest page\r\n",
                "W.imgcurtomenutop = 2.8; //cursor round mouse image position from top",
                "W.imgcurtomenuleft = 2.8; //cursor round mouse image position from left\r\n",
                "W.menucenterdouble = false; //when set to true, short touch inside mouse menu produces double click\r\n                          //when set to false, just mouse down/up, also usual click\r\n",
                "W.showprintbutton = \"all\"; //mobile, all, no",
                "W.lefttopasmiddlepoint = false; //the left top corner of mouse pad should act as screen or as pad middle point",
                "W.showmousescroll = \"yes\"; //yes or no, refers only to mobile version old style, by default off on pc (mouse scroll icon in menu)",
                "W.showmouseoncebegin = \"new\"; //show mouse icon on session entering only once: \"both\", \"old\", \"new\", \"none\" (mobile browsers only)",
                "W.addspacebymousepad = true; //the body view gets extra size added.\r\n",
                "W.addSpaceDimensions = { \"width\": 102, \"height\": 102, \"widthKeyb\": 105, \"heightKeyb\": 145 }; //extra space for scrolling and extra bigger size when keyboard displayed",
                "W.cmdline = \"\"; //initial parameter\r\n",
                "W.clickoutofcursor = true; //or false, when set to true the touching out of cursor area will move mouse + produce mouse down mouse up action on end\r\n                         //when set to false the touching out of cursor will just move the cursor to wished position\r\n                         //touching on cursor area will always produce mouse down mouse up action. Fast double touches are not involved\r\n",
                "W.extrakeypadhandling = 2; //0 disable, 1 keypad without conversion, 2 keypad without conversion + auto numlock activation\r\n",
                "W.handlecapslock = false; //if true, the capslock activated out of focus may be so recognized\r\n",
                "W.prefer_caps_num_new = true; //new way of handling for pressed capslock/numlock states, should be not touched. \r\n         //capslock and numlock will be auto recognized on any pressed key.\r\n",
                "W.prefer_old_keyb_sync = false; //should not be used, if no issues, usually used new way to sync capslock/numlock on server side instead keyboard events\r\n",
                "W.logintoconsole = false; //win2003 etc.",
                "W.sendidlemovements = false; //send idle movements to avoid disconnection\r\n",
                "W.theming_level = 3;    //0 = disable all, 3 = default, 4 = menu animations(costs drastic increased traffic consumption, avoid it!)\r\n",
                "W.default_color = 16; //15, 16, 24, 32\r\n                      //maximal depth default for mobile devices is 16bit, 24 or 32 bit may exceed mobile device memory\r\n                      //to enforce 24 or 32 on mobile devices, set 32:32 or 24:24, first value for PC, second for mobile browsers\r\n",
                "W.forceoldprintstyle = \"all\"; //no, all, pc, mobile, ios\r\n",
                "W.forceprinttext = \"<p><strong><font color=" + imax + "#68838B" + imax + "><center>&nbsp;Action&nbsp;complete&nbsp;-&nbsp;click&nbsp;to&nbsp;view&nbsp;PDF&nbsp;<\\/center><\\/p>\";",
                "W.downfiletext = \"<p><strong><font color=" + imax + "#68838B" + imax + "><center>&nbsp;Action&nbsp;complete&nbsp;-&nbsp;click&nbsp;to&nbsp;download&nbsp;file&nbsp;<\\/center><\\/p>\";\r\n",
                "W.forceoldfilestyle = \"no\"; //no, all, pc, mobile, ios\r\n",
                "W.forcefiletext = \"<p><strong><font color=" + imax + "#68838B" + imax + ">POPUP&nbsp;BLOCKED!&nbsp;CLICK&nbsp;PLEASE!<\\/font><\\/strong><\\/p>\";\r\n",
                "W.flipprintprot = false; //flip protocol for printing, avoid some browser connection limits",
                "W.flipfileprot = false; //flip protocol for file download, avoid some browser connection limits\r\n",
                "W.playsound = true; //true or false to play sound",
                "W.MacHandleRightAlt = true; //when Mac used, extra handle right alt for correct char displaying @#\r\n",
                "W.fontsmoothing = true;     //true to enable font smoothing.",
                "W.mainscreenlayercache = \"no\"; //in rare case could accelerate frequently getImageData requests",
                "W.fastpathdisabled = \"no\"; //by yes disable fastpath keyboard/mouse input.",
                "W.glyphcachedisabled = \"mobile\"; //disable glyph cache to accelerate drawing",
                "W.offscreendisabled = \"yes\"; //disable offscreen cache to accelerate drawing",
                "W.offscreensimulated = \"no\"; //when offscreen enabled, use simulated offscreen instead browser canvas",
                "W.polylinedisabled = \"yes\"; //always yes, if AutoCAD makes troubles, RDP bug on Win7/2008 even with mstsc.exe",
                "W.multirectangledisabled = \"no\"; //by yes, disable multirectangle",
                "W.waitingcachelistdisabled = \"no\"; //by yes, disable waiting cache list",
                "W.fastindexdisabled = \"no\"; //by yes, disable fastindex order",
                "W.fastglyphdisabled = \"no\"; //by yes, disable fastglyph order",
                "W.fontcachev2disabled = \"no\"; //by yes, disable fontcache version 2",
                "W.multifragmentdisabled = \"no\"; //by yes, disable fastpath multifragment order",
                "W.brushcachedisabled = \"no\"; //by yes, disable brush cache order",
                "W.mem3bltdisabled = \"yes\"; //by yes, disable mem3blt order, support not yet full",
                "W.heartbeatdisabled = \"no\"; //by yes, disable heart beat pdu order\r\n",
                "W.CompatibleCanvasSimulation = true; //by no Canvas support and/or non installed Flash use Canvas-Div simulation, IE5-IE8, and others.",
                "W.playSoundFlashFallback = true; //If no one Web audio api supported, use Flash fallback, IE10-11!",
                "W.fillBufferMax = 3; //number of prebufferred audio packets before playing\r\n",
                "W.informOnBadConnection = true;  //inform about bad connection after 10 seconds of no data, connection timeout must be set\r\n",
                "W.reconnectonresize = false; //when true, the resizing will cause reconnect enforcing new session size\r\n                             //when dynamic resize supported and allowed, reconnection will be disabled\r\n",
                "W.allowdynamicresize = \"all\"; //when set to all and supported by server (win8, win2012 and higher) the resizing will set new session size.",
                "W.full_screen = 0; //when 0, usual mode, 1 = full screen with fixed task bar, 2 = full screen size, by no full screen support it gets disabled, PC only.\r\n",
                "W.showfullscreenbutton = \"yes\";  //show fullscreen button in top menu if supported.",
                "W.allowOnclickFullScreen = true; //by enabled full screen support any physical mouse click will switch to full screen mode, PC only.",
                "W.macSafariFullDisable = true; //when true, full screen will be disabled for Mac Safari browser due Safari browser security bug.",
                "W.macSafariPrintOnload = true; //when true, call print() on printed documents displayed in iframe for Mac Safari bug handling.",
                "W.smartfit = true; //only for PCs in RDP mode, false or 0 disables it, when set to true or 1, the html5 client will try to fit the session into screen and it will be squeezed into available area and will be resized by changing the browsers dimensions\r\n                   //by value set to 2 additionally the window will stretch to fit area. Smart fit will be disabled when dynamic resize supported and allowed\r\n",
                "W.mobilescroll = 0; //scrolling direction on mobile devices, 0 = default, 1 = opposite direction",
                "W.callparentclose = false; //if page runs under iframe, call parents close on page closing\r\n",
                "W.preferunicode = true; //by unrecognized char code map or chinese, japanese, korean etc. prefer direct unicode input.\r\n",
                "W.disableTableConversion = false; //by true no unicode to scancode conversion used, but passed directly as unicode.\r\n                          //By setting to true this way will prefer chars passed from browser as is in users local language, some ANSI only inputs will stop to work like AWT Java. And Chinese/Korean/Japanese not possible too due IME conversion from latin chars.\r\n",
                "W.preferscancode = false; //Windows Chrome(or Chromium based like Opera etc.) and Windows FireFox only, on other browsers direct scancode mode will be disabled\r\n                          //By setting to true this way will prefer language set inside rdp session and ignores users local input. Table conversion get's disabled automatically by true. If supported by browser this way gives best possible result, since fully scancode compatible with any kind of applications.\r\n",
                "W.newmenuopacity = \"60\"; //by default 60% opacity\r\n",
                "W.server_follow = false; //when true, the page will reload to real server if differs allowing so direct connection\r\n",
                "W.webport = \"\"; //when set, port will be preferred to follow instead recognized from main server\r\n",
                "W.gooutofiframe = true; //if true, the client will reload to top layer\r\n",
                "W.showZoomIframeButtons = { \"out\": \"no\", \"in\": \"no\", \"out_func\": \"WINDOW.parent.postMessage('html5-zoom-out', '*');\", \"in_func\": \"WINDOW.parent.postMessage('html5-zoom-in', '*');\" };  //the buttons will be displayed only under iframe, parent iframe has to implement message event listener for \"html5-zoom-in\" and \"html5-zoom-out\" and process those by own implementation.\r\n",
                "W.reroutePrinterLinks = { \"enabled\": \"no\", \"func\": \"if(WINDOW.parent) { WINDOW.parent.postMessage(caller + ':' + type + ':' + link, '*'); return false; }\" };  //return true; if wished to continue default processing else printer links will not cause any future handling except messaging to parent.\r\n",
                "W.splashonclickremove = true; //if true, the splash screen can be fast removed by onclick event\r\n",
                "W.viewportwidth = \"1024\"; //initial width of session on mobile devices, height gets computed by browser. REAL MOBILE DEVICES ONLY\r\n",
                "W.viewportminwidth = \"200\"; //when computed width is lesser than this value, the width will be set to wished minimum with scrollable overflowing area. REAL MOBILE DEVICES ONLY",
                "W.viewportminheight = \"200\"; //when computed height is lesser than this value, the height will be set to wished minimum with scrollable overflowing area. REAL MOBILE DEVICES ONLY\r\n",
                "W.viewportfixscale = true; //true = auto, false = disabled, or 0.1 for fixed values.\r\n",
                "W.viewportscaleadd = 0; //negative or positive value will change scale factor.\r\n",
                "W.dynminwidth = \"0\"; //when computed width is lesser than this value, the width will be set to wished minimum. PC DEVICES WITH DYNAMIC CHANNEL ONLY",
                "W.dynminheight = \"0\"; //when computed height is lesser than this value, the height will be set to wished minimum. PC DEVICES WITH DYNAMIC CHANNEL ONLY\r\n",
                "W.connectiontimeout = \"40\"; //between 20-160 seconds in 10 seconds step, or 0 to disable timeout.",
                "W.connectionmessage = true; //if true, the message countdown for any new connection will be displayed\r\n",
                "W.disconnectmessage = true; //if true, the message on disconnect will be displayed\r\n",
                "W.send_logoff = true; //if true, by event of browser closing (if notificated by browser), the session disconnects and logoff command gets sent to session\r\n",
                "W.printenabled = true; //if false, the printing gets disabled\r\n",
                "W.UniversalPrinterServerDomain = false; //in rar cases can be set to true or to fixed \"string\", when printer server is different than localhost or 127.0.0.1\r\n",
                "W.UniversalPrinterOwnPortLink = false; //in rar cases can be set to wished number, if printer link refers to unexpected port\r\n",
                "W.disableprintpolling = false; //if true, this will stop to poll for new prints, requires support of print events via webime-rdp channel\r\n",
                "W.topButtonWidth = \"100%\"; //top menu icons size\r\n",
                "W.fix_iOS_screenwidthbug = true; //on iOS9 for some older iPads Apple introduced screen overflowing bug with viewport, true activates workaround\r\n",
                "W.ienewcursor = true; //if true, the IE data url cursors activated, PC IE10+ only\r\n",
                "W.ienewcursorForAll = true; //if true, data url cursors for all browsers activated, fixes bug with hotpoint on Chrome\r\n",
                "W.base64onbinary = false; //if true, the binary transfer will use base64 encoding\r\n",
                "W.emulate_tab = \"mobile\"; //on iOS devices the switching button for editable fields will emulate Tab button, other systems do not have such extra buttons\r\n",
                "W.write_via_temp_file = false; //if true, the file written to rdp drive will be written firstly to temporary file before moving to final file\r\n",
                "W.target_filecopy_behavior = 0; //if 0 increase file number enumeration, if 1 delete/overwrite old file when possible, if 2 prompt for handling. Affects only final target file copy behavior since unaffected in //tsclient/WebFile\r\n",
                "W.frame_numbers = \"80:120\"; //frame tiles number low and upper limit\r\n",
                "W.showrightclick = false; //mobile only, if true, the right click button in new menu visible\r\n",
                "W.showmousedrag = false; //mobile only, the mouse drag button in new menu visible\r\n",
                "W.softLanguageBar = { \"device\": \"all\", \"font_size_sel\": \"100%\", \"font_color_sel\": \"white\", \"font_color_unsel\": \"black\", \"height\": \"45%\", \"width\": \"70px\", \"left\": \"91%\", \"top\": \"25%\" }; //show language bar in menu\r\n",
                "W.softMobileKeyboard = \"mobile\"; //use software emulated keyboard\r\n",
                "W.softMKStyle = { \"opacity-percent\": \"50\", \"background-color\": \"white\", \"button-color\": \"#DCDCDC\", \"button-color-press\": \"gray\", \"displayOverMouseIcon\": false }; //transparency of software keyboard, background-color, button-color, display over mouse icon\r\n",
                "W.autoScrollSoftMK = { \"behavior\": 2, \"addcheck\": 32, \"addscroll\": 0 }; //by 1 screen will scroll to focus cursor against soft-keyboard, by 2 revert to previous position before scrolling, by 3 revert always to zero position, addcheck +/- added px value for position check, addscroll +/- for added px scroll value.\r\n",
                "W.bodyBGColor = { \"body\": \"#3A6EAF\", \"main\": \"#3A6EAF\" }; //example #3A6EAF, background color of html body element affecting added space color.\r\n",
                "W.newMenuHideOnSoftKeybShow = true; //When new menu used and soft keyboard called, unroll the menu after keyboard appeared\r\n",
                "W.newMenuHideOnClick = true; //When new menu used unroll the menu after clicking on buttons.\r\n",
                "W.newMenuCountDown = { \"pc\": 7, \"mobile\": 15 }; //When new menu used unroll the menu after xyz seconds.\r\n",
                "W.sendTimeZone = true; //Send browsers time offset - requests activated time zone redirection with gpedit.msc on server\r\n",
                "W.timeZoneOffsetShift = \"0:0\"; //offset shift if time mismatches for summer/winter, as example -60:-1 \r\n",
                "W.userTimeZoneNamesNew = false; //{ \"z-12\": [ \"\", \"\" ], \"z-11\": [ \"\", \"\" ], \"z-10\": [ \"\", \"\" ], \"z-9.30\": [ \"\", \"\" ], \"z-9\": [ \"\", \"\" ], \"z-8\": [ \"\", \"\" ], \"z-7\": [ \"\", \"\" ], \"z-6\": [ \"\", \"\" ], \"z-5\": [ \"\", \"\" ], \"z-4\": [ \"\", \"\" ], \"z-3.30\": [ \"\", \"\" ], \"z-3\": [ \"\", \"\" ], \"z-2\": [ \"\", \"\" ], \"z-1\": [ \"\", \"\" ], \"z_0\": [ \"\", \"\" ], \"z+1\": [ \"\", \"\" ], \"z+2\": [ \"\", \"\" ], \"z+3\": [ \"\", \"\" ], \"z+3.30\": [ \"\", \"\" ], \"z+4\": [ \"\", \"\" ], \"z+4.30\": [ \"\", \"\" ], \"z+5\": [ \"\", \"\" ], \"z+5.30\": [ \"\", \"\" ], \"z+5.45\": [ \"\", \"\" ], \"z+6\": [ \"\", \"\" ], \"z+6.30\": [ \"\", \"\" ], \"z+7\": [ \"\", \"\" ], \"z+8\": [ \"\", \"\" ], \"z+8.30\": [ \"\", \"\" ], \"z+8.45\": [ \"\", \"\" ], \"z+9\": [ \"\", \"\" ], \"z+9.30\": [ \"\", \"\" ], \"z+10\": [ \"\", \"\" ], \"z+10.30\": [ \"\", \"\" ], \"z+11\": [ \"\", \"\" ], \"z+12\": [ \"\", \"\" ], \"z+12.45\": [ \"\", \"\" ], \"z+13\": [ \"\", \"\" ], \"z+14\": [ \"\", \"\" ] }; \r\n                      //Standard and Daylight saving zone names, if empty the first matched zone will be extracted from registry else has advantage before registry. Example ***\"z+1\": [ \"Romance Standard Time\", \"Romance Daylight Time\" ], ***\r\n",
                "W.timeZonesRegistryNew = \"Dateline%UTC-11%Aleutian@Hawaiian%Marquesas%Alaskan@UTC-09%Pacific@UTC-08%Mountain@US Mountain%Central@Easter Island@Central America%Eastern@SA Pacific%Atlantic@Pacific SA@Venezuela%Newfoundland%Greenland@E. South America@Montevideo%UTC-02%Azores@Cape Verde%GMT@Greenwich%Romance@W. Central Africa%GTB@Kaliningrad%Russian%Iran%Caucasus%Afghanistan%West Asia%India%Nepal%Central Asia%Myanmar%Altai%China%North Korea%Aus Central W.%Korea%AUS Central@Cen. Australia@AUS Central%West Pacific@AUS Eastern@West Pacific%Lord Howe%Central Pacific%Russia Time Zone 11@New Zealand@Russia Time Zone 11%Chatham Islands%Tonga@Samoa@Tonga%Line Islands\";\r\n                      //Time auto zones recognition from registry HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Time Zones\\ \r\n                      //usable with Standard Time string or without **%Romance%** or **%Romance Standard Time%**, each string represents time zone order of 39 timezones, steps from -12 to 14 inclusive -9.5, -3.5, 3.5, 4.5, 5.5, 5.75, 6.5, 8.5, 8.75, 9.5, 10.5, 12.75\r\n",
                "W.show_fix_keyb_button = true; //When true, the button for pinning the soft keyboard displayed\r\n",
                "W.maxLoudness = 0.2; //Max loudness which will be auto adjusted\r\n",
                "W.upnDeleteDomain = true; //Delete domain if user has UPN style login\r\n",
                "W.printclickpopup = \"no\"; //no, all, pc, mobile, when enabled, popup with pdf opens always initiated by onclick event, this may help to force pdf file to open in view mode instead being downloaded, as example on Mobile Chrome\r\n",
                "W.nativerdp = \"all\"; //no, all, pc, mobile, when enabled, the native rdp protocol will be forced (Websockets only, xhr is too fragil for native RDP)\r\n",
                "W.nativerdp_compression_level = 4; //0=no compression, 9=max compression, higher values are not really better\r\n",
                "W.pageUnloadMessage = \"\"; //Dialog to return when page unloads\r\n           //1. Important notice, own dialogs are not supported in all browsers. \r\n           //2. HTML standard does not distinguish between page refresh and page close action, the dialog will popup on page refresh too\r\n",
                "W.touch3_keyboard_show = true; //Mobile only, when true, and editable cursor displayed, as example in editable field, any 3 fingers touching will call keyboard if 3 touch supported by device\r\n",
                "W.splashscreencontent = \"<br /><br /><br /><TABLE BGCOLOR=" + jmax + "#FFFFFF" + jmax + " BORDER=0 BORDERCOLOR=" + jmax + "#FFFFFF" + jmax +
                        " CELLPADDING=0 CELLSPACING=0 width=" + jmax + "100%" + jmax + "><TR><TD WIDTH=" + jmax + "100%" + jmax +
                        " HEIGHT=" + jmax + "100%" + jmax + " BGCOLOR=" + jmax + "#FFFFFF" + jmax + " ALIGN=" + jmax + "CENTER" + jmax +
                        " VALIGN=" + jmax + "MIDDLE" + jmax + "><br /><br /><h1 style=" + jmax + "font-family: Segue UI; color:#68838B;" + jmax +
                        "> Your online security is important to us.<br /> Please wait while we secure your connection ...</h1><br /><IMG SRC=" + jmax +
                        "html5/imgs/ring64.gif" + jmax + " BORDER=0><br /><br /></TD></TR></TABLE>\"; //splash screen message\r\n",
                "W.splashscreentime = 5000; //splash screen play time\r\n",
                "W.popupBlockedCallBack = function(link) { return false; }; //customer callback when popup blocked\r\n                         //example: function(link) { if(!window.CUSTOMER_CALLBACK) { return false; } return window.CUSTOMER_CALLBACK(link); }; //return true or positive value to disable internal blocker handling!\r\n",
                "W.customerScripts = { }; //example\r\n                         // { 0: \"../custom1.js\", 1: \"../custom2.js\" };  // \"../*\" is web root\r\n                         //Important notice: the third part JavaScripts and any issues/incompatibilities caused by its usage are not covered by support and any help on it will be discarded!",
                "W.customerPrintHandling = function(link) { return false; }; //customer callback for own print handling, return true or positive value to disable it. //example function like by popup blocker handling\r\n",
                "W.postponeOnload = false; //set time in milliseconds after onload event the page should continue loading\r\n                          //If necessary to inject own DIVs on body, add ID to allowed list in W.allowedIDs = \"divid1;divid2;etc;\";\r\n",
                "W.fileFramePosition = { \"w\": 2.5, \"h\": 2, \"opac\": \".4\" }; //File frame position divider, screen_width/divider and screen_height/divider, { 1, 1 } would mean almost full size\r\n  ",
                "W.goToLinkOnClose = \"\"; //if you wish to forward to specified link on close, as example \"../index.html\" \r\n",
                "W.FetchFromGlobal = [ 1, \"user\", \"pass\", \"domain\", \"cmdline\", \"server\", \"port\", \"lang\" ]; \r\n                   //fetch variables from global window object, extend array if need more variables \r\n                   //[0] == 1, fetch before window.name evaluation, [0] == 2, fetch after, [0] == 0 means disable fetching\r\n",
                "W.user_scalable = true; //mobile browsers only, by false adds to meta tag user-scalable=no, and if supported by browser that will disable pinch zoom.\r\n",
                "W.hyperv_server_resize = true; //allow hyperv session to send screen changes, by setting to false may workaround MS bug if any experienced by virtualized Linux etc.\r\n",
                "W.waitBeforeMouseDown = 0; //minimum time delay before pressing left mouse button after left mouse-up in milliseconds, example value 50.",
                "W.waitBeforeMouseUp = 0; //minimum time delay before releasing left mouse-down in milliseconds, example value 50.",
                "W.waitBeforeCharUp = 0; //minimum time delay before releasing char key in milliseconds, example value 5.",
                "W.MouseTimeoutDbl = 100; //minimum timeout to compute double clicks.\r\n",
                "W.scrollOverBounds = { \"moveScroll\": 0, \"thresholdMaxX\": 15, \"thresholdMaxY\": 15, \"thresholdMinX\": 5, \"thresholdMinY\": 5, \"clickJump\": 0 };     //auto screen scrolling by mouse icon screen area over edges moving, may cause unexpected behavior on different systems or browsers, use at your own risk!\r\n                      //moveScroll/clickJump when 1 then move/jump forward on right/bottom physical-display bounding, if 2 then additionally backward on left/top display bounding, if 3 then backward already on right/bottom edges of screen area with extracted mouse icon dimensions.\r\n",
                "W.singlelogon = false;  //use browser basic auth for single login, you may use string value instead true to pass wished realm.\r\n",
                "W.openinsideopener = false;  //highly not recommended to use, by true if page was loaded as popup the html5 client will close it self and it will try to open the link inside page it was originally called from, also inside portal page.\r\n",
                "W.androiddeskmoderec = true;  //recognize Chrome mobile in desktop mode to avoid loading as desktop browser.\r\n",
                "W.timeoutDownMove = 400;  //set to 0 if not wished, by default after 400 ms any movement will fire mouse down before, mobile only.\r\n",
                "W.maximizeshell = false; //maximize shell on logon if supported.\r\n",
                "W.fixedWidthHeight = function() { W.preferwidth = 0; W.preferheight = 0; }(); //edit if wished to use fixed width/height on PC only, fullscreen/reconnect-on-resize/dynamic-resize get automatically disabled.\r\n",
                "W.removeUrlSearchParams = true; //if used *html5.html?&user=xyz, try to refresh page with removed url parameters.\r\n",
                "W.remoteAppStart = [ \"\", \"\", \"\" ]; //remoteapp, shell_directory, cmd_line, not yet fully implemented, enable by */webserver/settings.bin > allow_remote_app=true\r\n",
                "W.clickQueueTracking = true; //precisely tracking of clicks on mobile devices to improve handling.\r\n",
                "W.shiftFuncShortcut = { \"F8\": true, \"F9\": true, \"F11\": true, \"F12\": true }; //Shift button combinations with F8=pc_to_server, F9=server_to_pc, F11=clipboard, F12=file_manager (F10 reserved by Windows).\r\n",
                "W.shortCutsMenu = [ { \"val\" : \"Ctrl,W,-W,-Ctrl\", \"desc\": \"Ctrl W\", \"shalt\": \"W\" }, { \"val\" : \"Ctrl,Shift,W,-W,-Shift,-Ctrl\", \"desc\": \"Ctrl Shift W\", \"shalt\": \"V\" }, { \"val\" : \"Ctrl,F4,-F4,-Ctrl\", \"desc\": \"Ctrl F4\", \"shalt\": \"F5\" }, { \"val\" : \"Alt,Shift,F4,-F4,-Shift,-Alt\", \"desc\": \"Alt Shift F4\", \"shalt\": \"F6\" }, { \"val\" : \"Ctrl,T,-T,-Ctrl\", \"desc\": \"Ctrl T\", \"shalt\": \"T\" }, { \"val\" : \"Ctrl,N,-N,-Ctrl\", \"desc\": \"Ctrl N\", \"shalt\": \"N\" }, { \"val\" : \"Ctrl,Alt,Delete\", \"desc\": \"Ctrl Alt Del\", \"shalt\": \"Delete\" }, { \"val\" : \"Ctrl,Tab,-Tab\", \"desc\": \"Ctrl-Half Tab\", \"shalt\": \"N\", \"ncl\": true }, { \"val\" : \"Alt,Tab,-Tab\", \"desc\": \"Alt-Half Tab\", \"shalt\": \"M\", \"ncl\": true } ]; //shalt=shift+alt+*, ncl=no_closing, desc=description, val=buttons_press_and_release\r\n                  //Set to false to disable! Shortcuts menu called by left_ctrl_down > left_windows_down > left_windows_up > left_ctrl_up.\r\n",
                "W.setDocuTitle = function() { try { document.title = \"HTML5\"; } catch(b) { } }(); \r\n"
        };

        // pass 0 repairs settings.js, pass 1 repairs language.js
        for(int pass = 0; pass < 2; pass++) {
            String[] lines = null;
            boolean changed = false;
            int replaceCount = 0;

            scan:
            while(true) {
                if(content.indexOf("\r\n\r\n\r\n") >= 0) {
                    while(content.indexOf("\r\n\r\n\r\n") >= 0) {
                        content = WebSocketUtil.replaceAll2(content, "\r\n\r\n\r\n", "\r\n\r\n");
                    }

                    WebSocketUtil.writeFile(settingsFileName, content, bomBytes, true);
                    changed = false;
                    replaceCount = 0;
                    continue;
                }

                try {
                    lines = WebSocketUtil.splitOnChar(WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(content, "\r", "\n"), "\n\n", "\n"), '\n');
                } catch(Exception ignored2) {
                }

                String[] oldEntries = null;
                String[] newEntries = null;

                if(lines != null) {
                    oldEntries = new String[lines.length << 1];
                    newEntries = new String[lines.length << 1];

                    for(int xmax3 = 0; xmax3 < lines.length; xmax3++) {
                        String original = lines[xmax3];
                        boolean isGlobalVariable100 = false;
                        int assignPos = lines[xmax3].indexOf("=");
                        int semiPos = lines[xmax3].indexOf(";");
                        int commentPos = lines[xmax3].indexOf("//");

                        if(assignPos >= 0 && semiPos >= 0 && assignPos < semiPos && (commentPos == -1 || commentPos > assignPos && commentPos > semiPos)) {
                            isGlobalVariable100 = true;

                            while(lines[xmax3].startsWith(" ")) {
                                lines[xmax3] = lines[xmax3].substring(1);
                            }
                        }

                        while(lines[xmax3].startsWith("var ")) {
                            lines[xmax3] = lines[xmax3].substring(4);
                        }

                        if(lines[xmax3].length() > 0) {
                            // assignments without "W." prefix get one
                            if(isGlobalVariable100 && !lines[xmax3].startsWith("W.")) {
                                String newEntry100 = WebSocketUtil.replaceAll2(original, lines[xmax3], "W." + lines[xmax3]);
                                changed = true;

                                boolean isPresent100 = false;
                                for(int i3 = 0; i3 < replaceCount; i3++) {
                                    if(oldEntries[i3].indexOf(original) >= 0) {
                                        isPresent100 = true;
                                        break;
                                    }
                                }

                                if(!isPresent100) {
                                    oldEntries[replaceCount] = original;
                                    newEntries[replaceCount] = newEntry100;
                                    replaceCount++;
                                }
                            }

                            String s100 = lines[xmax3];
                            int xmax2;

                            if((xmax2 = s100.indexOf("//")) >= 0) {
                                s100 = s100.substring(0, xmax2);
                            }

                            if(isGlobalVariable100) {
                                while(s100.endsWith(" ")) {
                                    s100 = s100.substring(0, s100.length() - 1);
                                }
                            }

                            // malformed assignments get removed
                            if(isGlobalVariable100 && (s100.indexOf(" =  ") >= 0 || s100.indexOf("  = ") >= 0 || s100.indexOf(" = ") == -1 || s100.startsWith("=") || s100.endsWith("="))) {
                                changed = true;

                                String oldEntry100 = original;

                                if(content.indexOf(oldEntry100 + "\r\n") >= 0) {
                                    oldEntry100 += "\r\n";
                                }

                                boolean isPresent100 = false;
                                for(int i5 = 0; i5 < replaceCount; i5++) {
                                    if(oldEntries[i5].indexOf(oldEntry100) >= 0) {
                                        isPresent100 = true;
                                        break;
                                    }
                                }

                                if(!isPresent100) {
                                    oldEntries[replaceCount] = oldEntry100;
                                    newEntries[replaceCount] = "";
                                    replaceCount++;
                                }
                            }
                        }

                        lines[xmax3] = original;
                        int flag;

                        if((lines[xmax3].startsWith("port") || lines[xmax3].startsWith("W.port")) && (flag = lines[xmax3].indexOf(";", 5)) >= 0) {
                            for(; flag > 4; flag--) {
                                if(lines[xmax3].charAt(flag) == '"') {
                                    flag = -2;
                                    break;
                                }
                            }

                            if(flag != -2) {
                                // port without quotes, remove it
                                while(content.indexOf(lines[xmax3] + "\r\n") >= 0) {
                                    content = WebSocketUtil.replaceAll2(content, lines[xmax3] + "\r\n", "");
                                }

                                while(content.indexOf(lines[xmax3]) >= 0) {
                                    content = WebSocketUtil.replaceAll2(content, lines[xmax3], "");
                                }

                                WebSocketUtil.writeFile(settingsFileName, content, bomBytes, true);
                                Log.log("Wrong port entry found without enclosed quotations");

                                changed = false;
                                replaceCount = 0;
                                continue scan;
                            }
                        }
                    }
                }

                if(changed) {
                    for(int i3 = 0; i3 < replaceCount; i3++) {
                        if(oldEntries[i3].length() > 0) {
                            content = WebSocketUtil.replaceAll2(content, oldEntries[i3], newEntries[i3]);
                        }
                    }

                    try {
                        lines = WebSocketUtil.splitOnChar(WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(content, "\r", "\n"), "\n\n", "\n"), '\n');
                    } catch(Exception ignored2) {
                    }

                    if(lines != null) {
                        String before = content;

                        for(int xmax3 = 0; xmax3 < lines.length; xmax3++) {
                            int as = lines[xmax3].indexOf("=");
                            int as2 = lines[xmax3].indexOf(";");
                            int commentPos = lines[xmax3].indexOf("//");
                            boolean b200 = false;

                            if(as >= 0 && as2 >= 0 && as < as2 && (commentPos == -1 || commentPos > as && commentPos > as2)) {
                                b200 = true;
                            }

                            if(b200 && lines[xmax3].length() > 1) {
                                String ts2 = lines[xmax3];

                                for(int ti = 0; ti < ts2.length(); ti++) {
                                    if(ts2.charAt(ti) != ' ') {
                                        ts2 = "";
                                        break;
                                    }
                                }

                                if(ts2.length() == 0) {
                                    content = WebSocketUtil.replaceNth(content, "\n" + lines[xmax3], "\n", 1);
                                }
                            }
                        }

                        while(content.indexOf("W.W.") >= 0) {
                            content = WebSocketUtil.replaceAll2(content, "W.W.", "W.");
                        }

                        content = WebSocketUtil.replaceAll2(content, "W.\r\n", "");
                        if(!before.equals(content)) {
                            Log.log("Settings second double entries found, fix it!");
                        }
                    }

                    WebSocketUtil.writeFile(settingsFileName, content, bomBytes, true);
                    changed = false;
                    replaceCount = 0;
                    continue;
                }

                if(lines == null) {
                    break;
                }

                String before = content;

                for(int xmax3 = 0; xmax3 < lines.length; xmax3++) {
                    int as = lines[xmax3].indexOf("=");
                    int as2 = lines[xmax3].indexOf(";");
                    int commentPos = lines[xmax3].indexOf("//");
                    boolean b200 = false;

                    if(as >= 0 && as2 >= 0 && as < as2 && (commentPos == -1 || commentPos > as && commentPos > as2)) {
                        b200 = true;
                    }

                    if(b200 && lines[xmax3].length() > 1) {
                        String ts2 = lines[xmax3];

                        for(int ti = 0; ti < ts2.length(); ti++) {
                            if(ts2.charAt(ti) != ' ') {
                                ts2 = "";
                                break;
                            }
                        }

                        if(ts2.length() == 0) {
                            content = WebSocketUtil.replaceNth(content, "\n" + lines[xmax3], "\n", 1);
                        }
                    }
                }

                while(content.indexOf("W.W.") >= 0) {
                    content = WebSocketUtil.replaceAll2(content, "W.W.", "W.");
                }

                content = WebSocketUtil.replaceAll2(content, "W.\r\n", "");

                if(before.equals(content)) {
                    break;
                }

                Log.log("Settings double entries found, fix it!");
                WebSocketUtil.writeFile(settingsFileName, content, bomBytes, true);
                changed = false;
                replaceCount = 0;
            }

            // code part of every line, without comments and surrounding blanks
            String normalized = "";

            if(lines != null) {
                for(int xmax3 = 0; xmax3 < lines.length; xmax3++) {
                    int ts;

                    if((ts = lines[xmax3].indexOf("//")) >= 0) {
                        lines[xmax3] = lines[xmax3].substring(0, ts);

                        while(lines[xmax3].startsWith("var ")) {
                            lines[xmax3] = lines[xmax3].substring(4);
                        }

                        while(lines[xmax3].startsWith(" ")) {
                            lines[xmax3] = lines[xmax3].substring(1);
                        }

                        while(lines[xmax3].endsWith(" ")) {
                            lines[xmax3] = lines[xmax3].substring(0, lines[xmax3].length() - 1);
                        }

                        if(lines[xmax3].length() > 0) {
                            normalized += lines[xmax3] + "\r\n";
                        }
                    } else {
                        while(lines[xmax3].startsWith("var ")) {
                            lines[xmax3] = lines[xmax3].substring(4);
                        }

                        while(lines[xmax3].startsWith(" ")) {
                            lines[xmax3] = lines[xmax3].substring(1);
                        }

                        while(lines[xmax3].endsWith(" ")) {
                            lines[xmax3] = lines[xmax3].substring(0, lines[xmax3].length() - 1);
                        }

                        if(lines[xmax3].length() > 0) {
                            normalized += lines[xmax3] + "\r\n";
                        }
                    }
                }
            }

            // append every default whose key is missing
            for(int xmax3 = 0; xmax3 < defaultArray.length; xmax3++) {
                String new_entry100 = defaultArray[xmax3].substring(0, defaultArray[xmax3].indexOf(" "));
                int jta;

                if((jta = normalized.indexOf(new_entry100 + " ")) < 0) {
                    resave = true;
                    content = content + "\r\n" + defaultArray[xmax3];
                } else {
                    String ktp;

                    if(jta > 0 && !(ktp = normalized.substring(jta - 1, jta)).equals("\r") && !ktp.equals("\n") && !ktp.equals(" ") && !ktp.equals(";")) {
                        resave = true;
                        content = content + "\r\n" + defaultArray[xmax3];
                    } else {
                        String rest;
                        int ktp2;

                        if((ktp2 = (rest = normalized.substring(jta)).indexOf("=")) >= 0) {
                            String keyName;

                            for(keyName = rest.substring(0, ktp2); keyName.endsWith(" "); keyName = keyName.substring(0, keyName.length() - 1)) {
                            }

                            if(!new_entry100.equals(keyName)) {
                                resave = true;
                                content = content + "\r\n" + defaultArray[xmax3];
                            }
                        }
                    }
                }
            }

            int folderPos;

            if(pass == 0 && (folderPos = content.indexOf(".startfolder")) >= 0) {
                folderPos++;
                String afterKey;
                int semiPos;

                if((semiPos = (afterKey = content.substring(folderPos + 12)).indexOf(";")) >= 0) {
                    String declaration = "";

                    try {
                        declaration = content.substring(folderPos - 1, semiPos + folderPos + 12);
                    } catch(Exception ex) {
                        Log.log(ex.getMessage());
                    }

                    String folder;

                    for(folder = afterKey.substring(0, semiPos); folder.startsWith(" "); folder = folder.substring(1)) {
                    }

                    while(folder.startsWith("=")) {
                        folder = folder.substring(1);
                    }

                    while(folder.startsWith(" ")) {
                        folder = folder.substring(1);
                    }

                    while(folder.endsWith(" ")) {
                        folder = folder.substring(0, folder.length() - 1);
                    }

                    while(folder.startsWith("\\\"")) {
                        folder = folder.substring(2);
                    }

                    while(folder.startsWith("\"")) {
                        folder = folder.substring(1);
                    }

                    while(folder.endsWith("\\\"")) {
                        folder = folder.substring(0, folder.length() - 2);
                    }

                    while(folder.endsWith("\"")) {
                        folder = folder.substring(0, folder.length() - 1);
                    }

                    if(folder.length() > 0 && !subfolderUrl.equals(folder)) {
                        content = WebSocketUtil.replaceAll2(content, declaration, WebSocketUtil.replaceAll2(declaration, folder, subfolderUrl));
                        resave = true;
                        Log.log("Auto changed html5/settings.js: " + folder + " >>> " + subfolderUrl);
                    }
                }
            }

            if(resave) {
                if(content.startsWith("\r\n")) {
                    content = content.substring(2);
                }

                if(!content.endsWith("\r\n")) {
                    content = content + "\r\n";
                }

                WebSocketUtil.writeFile(settingsFileName, content, bomBytes, true);
                resave = false;
            }

            if(pass <= 0) {
                settingsFileName = getBaseDir() + kmax + fallbackSubdir + kmax + "html5" + kmax + "language.js";

                content = WebSocketUtil.readFile(settingsFileName);

                while(content.startsWith("\0")) {
                    content = content.substring(1);
                    resave = true;
                }

                if(content.startsWith(bomUtf8)) {
                    content = WebSocketUtil.readFileUtf8(settingsFileName);

                    while(content.startsWith(bomUtf8)) {
                        content = content.substring(3);
                    }

                    while(content.length() > 0 && content.charAt(0) == '\ufeff') {
                        content = content.substring(1);
                    }

                    hasBom = true;
                } else if(content.startsWith(WebSocketUtil.BOM_UTF16)) {
                    content = WebSocketUtil.readFileUtf16(settingsFileName);

                    while(content.startsWith(WebSocketUtil.BOM_UTF16)) {
                        content = content.substring(2);
                    }

                    hasBom = true;
                } else {
                    hasBom = false;
                }

                if(!hasBom) {
                    resave = true;
                }

                while(content.startsWith("\0")) {
                    content = content.substring(1);
                    resave = true;
                }

                if((lineEnd = content.indexOf("\r\n")) >= 0 && !(firstLine = content.substring(0, lineEnd)).startsWith("W.")
                        && (eqPos = firstLine.indexOf("=")) >= 0 && (wPos = firstLine.substring(0, eqPos).lastIndexOf("W.")) >= 0) {
                    content = content.substring(wPos);
                    resave = true;
                }

                defaultArray = new String[] {
                        "W.langstring.y1 = \"<font color=\\\"#00C000\\\">HTML5 Internet Access</font>\";",
                        "W.langstring.y2 = \"<font color=\\\"#FF0000\\\">Warning - Compatibility mode!</font>\";",
                        "W.langstring.y3 = \"\\r\\nHTML page wrong version!\\r\\nPlease fix your installation and do not replace html5.html with older versions!\\r\\n\\r\\nReload it?\";",
                        "W.langstring.e1 = \"Establish connection\";",
                        "W.langstring.e2 = \"Check your connection! You have reached the maximal timeout\";",
                        "W.langstring.e3 = \"Establish connection\";",
                        "W.langstring.e4 = \"Network not available!\";",
                        "W.langstring.e5 = \"Target RDP server not accessible!\";",
                        "W.langstring.e6 = \"No server data available for sec.: \";",
                        "W.langstring.e7 = \"JavaScript parsing error in ****/software/html5/settings.js\\r\\nCheck browser's error console or contact your administrator!\\r\\n(alternatively delete settings.js and restart html5 via GUI to reset it)\";",
                        "W.langstring.e8 = \"User not allowed to access this server!\\r\\n<br />Add user to RDP or Admin group list!\\r\\n<br />\";",
                        "W.langstring.e9 = \"Eventually incompatible FIPS 140-1 encryption!\\r\\n<br />Change to High/Compatible/Low encryption!\\r\\n<br />Or switch to SSL/Negotiate level!\\r\\n<br />\";",
                        "W.langstring.p1 = \"Polling connection is used now! That may lead to connection interrupts and unpredictable client behaviour. Installing Flash and deleting cookies may upgrade this connection to Flashsocket! (Not all mobile systems support flashsockets) or choose another browser\";",
                        "W.langstring.p2 = \"Polling connection caused by self signed certificate with Safari browser! Install signed certificate or change https to http protocol or choose another browser!\";",
                        "W.langstring.f1 = \"Flashsocket is used, no native Websocket implementation, slower responsivity may be experienced! Choose another browser\";",
                        "W.langstring.c1 = \"Connection interrupted!\";",
                        "W.langstring.i1 = \"No logon info found!\";",
                        "W.langstring.cp = \"You seem to have cache problem! Refresh the page!\";",
                        "W.langstring.u1 = \"ClipBoard text is over 500kb\\r\\nUpload it per file!\\r\\nShift+F11\";",
                        "W.langstring.f2 = \"Function disabled!\";",
                        "W.langstring.ob1 = \"more..\";",
                        "W.langstring.toime = \"To IME\";",
                        "W.langstring.clear = \"Clear\";",
                        "W.langstring.toclip = \"To clip\";",
                        "W.langstring.close = \"Close\";",
                        "W.langstring.space = \"Space\";",
                        "W.langstring.k1 = \"Close this window!\";",
                        "W.langstring.kb1 = \"Waiting for clipboard data...\";",
                        "W.langstring.kb2 = \"Sending clip data to server...\";",
                        "W.langstring.err1 = \"Login problem!\";",
                        "W.langstring.err2 = \"Login problem, unexpected length!\";",
                        "W.langstring.err3 = \"Login file not present!\";",
                        "W.langstring.err4 = \"HTML5 Invalid credential!\";",
                        "W.langstring.err5 = \"Login problem by web credentials!\";",
                        "W.langstring.err6 = \"Login problem by user credentials!\";",
                        "W.langstring.err7 = \"Login problem by pass credentials!\";",
                        "W.langstring.err8 = \"Login problem by all credentials!\";",
                        "W.langstring.err9 = \"Login problem - windows login or pass empty!\";",
                        "W.langstring.err10 = \"Exception by credentials!\";",
                        "W.langstring.err11 = \"Invalid web password!\";",
                        "W.langstring.err12 = \"Logon Ticket expired!\";",
                        "W.langstring.rds1 = \"Server not in allowed list!\";",
                        "W.langstring.rds2 = \"Server outside of intranet!\";",
                        "W.langstring.err20 = \"Exception by dimensions!\";",
                        "W.langstring.err21 = \"RDP Client was not existing!\";",
                        "W.langstring.err22 = \"Java VM memory on server to low: \";",
                        "W.langstring.err23 = \"Hash was not recognized!\";",
                        "W.langstring.err24 = \"Single logon failed!\";",
                        "W.langstring.err25 = \"VNC disabled!\";",
                        "W.langstring.err26 = \"HyperV disabled!\";",
                        "W.langstring.err30 = \"Third part webserver IIS/Apache failure, check FAQ!\";",
                        "W.langstring.err31 = \"Wrong computer name!\";",
                        "W.langstring.err40 = \"Unexpected logon type!\";",
                        "W.langstring.nla1 = \"Wrong Network Level Authentication credentials! (1)\";",
                        "W.langstring.nla2 = \"Wrong Network Level Authentication credentials! (2)\";",
                        "W.langstring.nla3 = \"CredSSP required by server!\";",
                        "W.langstring.nla4 = \"Wrong Network Level Authentication credentials! (3)\";",
                        "W.langstring.nla5 = \"Failed to connect: \";",
                        "W.langstring.nla6 = \"Wrong Network Level Authentication credentials! (4)\";",
                        "W.langstring.ka1 = \"KeyBoard\";",
                        "W.langstring.ka2 = \"Left DoubleClick\";",
                        "W.langstring.ka3 = \"Right Click\";",
                        "W.langstring.ka4 = \"Move or Drag\";",
                        "W.langstring.ka5 = \"Print (Ctrl+P)\";",
                        "W.langstring.ka6 = \"From PC to Server\";",
                        "W.langstring.ka7 = \"ClipBoard\";",
                        "W.langstring.ka8 = \"From Server to PC\";",
                        "W.langstring.ka9 = \"FileManager\";",
                        "W.langstring.ka10 = \"Ctrl+Alt+Del\";",
                        "W.langstring.ka11 = \"FullScreen\";",
                        "W.langstring.zoom_out = \"Zoom-Out\";",
                        "W.langstring.zoom_in = \"Zoom-In\";",
                        "W.langstring.nl1 = \"Network Level Authentication\";",
                        "W.langstring.ml1 = \"Connected!<br>Open session now!\";",
                        "W.langstring.ownexl1 = \"Error: folder not available, not yet logged in?\";",
                        "W.langstring.ownexl2 = \"Auto refresh in 3 sec.\";",
                        "W.langstring.owngl1 = \"Click or drop files to upload\";",
                        "W.langstring.owngl2 = \"No file has been transferred yet.\";",
                        "W.langstring.owngl3 = \"Abort All\";",
                        "W.langstring.owngl4 = \"Abort\";",
                        "W.langstring.owngl5 = \"File Transfer\";",
                        "W.langstring.owngl6 = \"File transfer in progress!\";",
                        "W.langstring.owngl7 = \"Download marked files\";",
                        "W.langstring.ownglu1 = \"File Name\";",
                        "W.langstring.ownglu2 = \"Size\";",
                        "W.langstring.ownglu3 = \"Action\";",
                        "W.langstring.ownglu4 = \"Mark\";",
                        "W.langstring.owngu1 = \"Click here to select your file!\";",
                        "W.langstring.owngu2 = \"Uploading file, please wait..\";",
                        "W.langstring.owngu3 = \"Aborted\";",
                        "W.langstring.ownpu1 = \"UPLOADED\";",
                        "W.langstring.olang1 = [ \"Language\", \"Locale\", \"Value\", \"Languages\" ];",
                        "W.langstring.olang2 = { \"as_portal\":\"Portal\",\"as_browser\":\"Browser\",\"as_gateway\":\"Gateway\",\"en_us\":\"English (US)\",\"de_de\":\"German\",\"ru_ru\":\"Russian\",\"fr_fr\":\"French\",\"it_it\":\"Italian\",\"es_es\":\"Spanish\",\"de_ch\":\"German (Swiss)\",\"ja_ja\":\"Japanese\",\"ko_ko\":\"Korean\",\"kz_kz\":\"Kazakh\",\"bs_cy\":\"Bosnian (Cyrillic)\",\"bs_lt\":\"Bosnian (Latin)\",\"ar_ar\":\"Arabic\",\"be_be\":\"Belarusian\",\"bg_bg\":\"Bulgarian\",\"bn_bn\":\"Bengali\",\"ca_ca\":\"Catalan\",\"cs_cs\":\"Czech\",\"cy_gb\":\"Welsh\",\"da_da\":\"Danish\",\"dv_dv\":\"Divehi\",\"el_el\":\"Greek\",\"en_ca\":\"English (Canada)\",\"en_gb\":\"English (UK)\",\"en_ie\":\"English (Ireland)\",\"en_in\":\"Engl. international\",\"es_mx\":\"Spanish (Mexico)\",\"et_et\":\"Estonian\",\"eu_es\":\"Spanish traditional\",\"fa_fa\":\"Persian\",\"fi_fi\":\"Finnish\",\"fo_fo\":\"Faroese\",\"fr_ch\":\"French (Swiss)\",\"fr_ca\":\"French (Canada)\",\"fr_be\":\"French (Belgium)\",\"ge_ge\":\"Georgian\",\"gu_gu\":\"Gujarati\",\"he_he\":\"Hebrew\",\"hi_hi\":\"Hindi\",\"hr_hr\":\"Croatian\",\"hu_hu\":\"Hungarian\",\"hy_hy\":\"Armenian\",\"ig_ig\":\"Igbo\",\"is_is\":\"Icelandic\",\"it_ch\":\"Italian (Swiss)\",\"iu_lt\":\"Inuktitut Latin (Canada)\",\"ka_ka\":\"Georgian\",\"kk_kk\":\"Kazakh\",\"km_km\":\"Khmer\",\"kn_kn\":\"Kannada (India)\",\"ky_ky\":\"Kyrgyz\",\"lb_lb\":\"Luxembourgish\",\"lo_lo\":\"Lao\",\"lt_lt\":\"Lithuanian\",\"lv_lv\":\"Latvian\",\"mi_mi\":\"Maori\",\"mk_mk\":\"Macedonian\",\"ml_ml\":\"Malayalam\",\"mn_mn\":\"Mongolian\",\"mr_mr\":\"Marathi\",\"mt_mt\":\"Maltese\",\"nb_nb\":\"Norwegian\",\"ne_ne\":\"Nepali\",\"nl_nl\":\"Dutch\",\"or_or\":\"Oriya\",\"ps_ps\":\"Pashto\",\"pa_pa\":\"Punjabi\",\"pl_pl\":\"Polish\",\"pa_pa\":\"Punjabi\",\"pt_br\":\"Portuguese (Brazil)\",\"pt_pt\":\"Portuguese\",\"ro_ro\":\"Romanian\",\"sah_ru\":\"Yakut (Russia)\",\"se_no\":\"Sami (Norway)\",\"se_se\":\"Sami (Sweden)\",\"sk_sk\":\"Slovak\",\"sl_sl\":\"Slovenian\",\"sq_sq\":\"Albanian\",\"sr_la\":\"Serbian Latin\",\"sr_sr\":\"Serbian Cyrillic\",\"sv_sv\":\"Swedish\",\"sy_sy\":\"Syriac\",\"ta_ta\":\"Tamil\",\"te_te\":\"Telugu\",\"th_th\":\"Thai\",\"tr_tr\":\"Turkish\",\"tt_tt\":\"Tatar (Russia)\",\"ug_ug\":\"Uyghur\",\"uk_uk\":\"Ukrainian\",\"ur_ur\":\"Urdu\",\"uz_uz\":\"Uzbek\",\"vi_vi\":\"Vietnamese\",\"wo_wo\":\"Wolof\",\"yo_yo\":\"Yoruba\",\"zh_zh\":\"Chinese Simplified\",\"zh_hk\":\"Chinese Hong Kong\",\"zh_mo\":\"Chinese Macao\",\"zh_sg\":\"Chinese Singapore\",\"zh_tw\":\"Chinese Traditional Taiwan\",\"nl_be\":\"Dutch (Belgium)\",\"ar_dz\":\"Arabic (Algeria)\",\"sa_hi\":\"Sanskrit (Hindi)\",\"ha_ha\":\"Hausa\",\"ta_cy\":\"Tajik\",\"ns_ns\":\"Sesotho sa Leboa\",\"bo_bo\":\"Tibetan\",\"as_as\":\"Assamese\",\"az_lt\":\"Azeri (Latin)\",\"az_cy\":\"Azeri (Cyrillic)\" };"
                };
            }
        }

        refreshHeadersDir(getConfigDir() + "multicerts");

        initWebFolders(kmax, getBaseDir());

        cursorImages = new BufferedImage[2];
        threadPool = Executors.newCachedThreadPool();

        /* Process parameters and start ServerSocket */
        int arg = 0;
        int webPort = 80;

        if(args.length > 0 && args[0].equalsIgnoreCase("direct")) {
            arg++;
        }

        if(args.length > arg) {
            int s500;

            if((s500 = args[arg].indexOf(":")) >= 0) {
                String host = args[arg].substring(0, s500);

                if(bindAddress.length() > 0) {
                    bindAddress = host + "," + bindAddress;
                } else {
                    bindAddress = host;
                }

                args[arg] = args[arg].substring(s500 + 1);
            }

            webPort = Integer.parseInt(args[arg]);

            if(bindAddress.length() > 0) {
                if(bindAddress.indexOf(",") == -1) {
                    InetSocketAddress socketAddress;

                    try {
                        socketAddress = new InetSocketAddress(bindAddress, webPort);
                    } catch(Exception ignored) {
                        socketAddress = null;
                    }

                    if(socketAddress == null || socketAddress.isUnresolved()) {
                        bindAddress = "";
                    }
                } else {
                    String[] bind200 = bindAddress.split(",");

                    bindAddress = "";

                    for(int xmax4 = 0; xmax4 < bind200.length && xmax4 <= 0; xmax4++) {
                        InetSocketAddress socketAddress;

                        try {
                            socketAddress = new InetSocketAddress(bind200[xmax4], webPort);
                        } catch(Exception ignored) {
                            socketAddress = null;
                        }

                        if(socketAddress != null && !socketAddress.isUnresolved()) {
                            bindAddress = bind200[0];
                        } else {
                            bindAddress = "";
                        }
                    }

                    String stemp200 = "";
                    for(int tagA = 1; tagA < bind200.length; tagA++) {
                        InetSocketAddress socketAddress;

                        try {
                            socketAddress = new InetSocketAddress(bind200[tagA], webPort);
                        } catch(Exception ignored) {
                            socketAddress = null;
                        }

                        if(socketAddress != null && !socketAddress.isUnresolved()) {
                            if(bindAddress.length() == 0) {
                                bindAddress = bind200[tagA];
                            } else if(!bind200[tagA].equals(bindAddress)) {
                                if(stemp200.length() == 0) {
                                    stemp200 = "," + bind200[tagA] + ",";
                                } else if(stemp200.indexOf("," + bind200[tagA] + ",") == -1) {
                                    stemp200 = stemp200 + bind200[tagA] + ",";
                                }
                            }
                        }
                    }

                    if(stemp200.startsWith(",")) {
                        stemp200 = stemp200.substring(1);
                    }

                    if(stemp200.endsWith(",")) {
                        stemp200 = stemp200.substring(0, stemp200.length() - 1);
                    }

                    if(stemp200.length() > 0) {
                        additionalBindAddresses = stemp200.split(",");
                    }
                }
            }
        } else {
            bindAddress = "";
        }

        if(additionalBindAddresses == null) {
            additionalBindAddresses = new String[0];
        }

        httpListenPort = webPort;
        int ssl = 443;

        if(args.length > arg + 1) {
            int s500;

            if((s500 = args[arg + 1].indexOf(":")) >= 0) {
                args[arg + 1] = args[arg + 1].substring(s500 + 1);
            }

            ssl = Integer.parseInt(args[arg + 1]);
        }

        sslListenPort = ssl;

        String secretA = "secret";

        if(args.length > arg + 2) {
            secretA = args[arg + 2];
        }

        defaultSecretA = secretA;
        String secretB = "secret";

        if(args.length > arg + 3) {
            secretB = args[arg + 3];
        }

        defaultSecretB = secretB;

        if(args.length > arg + 4) {
            defaultHost = primaryHost = normalizeHost(args[arg + 4]);
        }

        if(args.length > arg + 5) {
            int s500;

            if((s500 = args[arg + 5].indexOf(":")) >= 0) {
                String stemp200 = args[arg + 5].substring(s500 + 1);
                args[arg + 5] = args[arg + 5].substring(0, s500);

                try {
                    alternatePort = Integer.parseInt(stemp200);
                } catch(Exception ignored) {
                }
            }

            defaultPort = primaryPort = Integer.parseInt(args[arg + 5]);

            if(primaryPort == alternatePort) {
                alternatePort = 0;
            }
        }

        if(primaryPort <= 0) {
            alternatePort = 0;

            String stemp200 = "";
            int configuredPort = -1;

            try {
                if(((stemp200 = System.getProperty("jwts_webserver")) == null) || (stemp200.indexOf("\\") >= 0) || (stemp200.indexOf("/") >= 0)) {
                    stemp200 = "";
                }

                int s500;
                if((stemp200.length() > 0) && ((s500 = stemp200.indexOf(":")) > 0)) {
                    try {
                        configuredPort = Integer.parseInt(stemp200.substring(s500 + 1));
                    } catch(Exception ignored) {
                        configuredPort = -1;
                    }

                    stemp200 = stemp200.substring(0, s500);
                }
            } catch(Exception ignored) {
            }

            primaryHost = (stemp200.length() > 0) ? stemp200 : "127.0.0.2";

            String loopback;
            if((stemp200.length() <= 0) && autoPortSelection && ((loopback = WebSocketUtil.randomLoopbackAddress()).startsWith("127."))) {
                primaryHost = loopback;
            }

            autoPortFlag = false;
            int flag = (configuredPort > 0) ? configuredPort : 15360;

            if(autoPortSelection) {
                flag = WebSocketUtil.randomPort();
            }

            // search downwards for a free port, second try on another loopback address
            for(int tagA = 0; tagA < 2; tagA++) {
                for(; flag > 0 && isPortInUse(primaryHost, flag); flag--) {
                }

                if(flag > 0) {
                    break;
                }

                flag = (configuredPort > 0) ? configuredPort : 15360;
                if((loopback = WebSocketUtil.randomLoopbackAddress()).startsWith("127.")) {
                    primaryHost = loopback;
                }
            }

            primaryPort = flag;
            defaultHost = primaryHost;
            defaultPort = primaryPort;

            String[] o = new String[] { getBaseDir(), primaryHost + ":" + primaryPort };
            ServerStarter a100 = new ServerStarter(o);

            a100.run();

            int waited = 0;
            while(!isPortInUse(primaryHost, primaryPort) && waited < 1000) {
                waited++;

                try {
                    synchronized (a100) {
                        a100.wait(5L);
                    }
                } catch(Exception ignored) {
                }
            }

            if(waited == 1000) {
                Log.log("Failed to wait for starting server at: " + primaryHost + ":" + primaryPort);
            }
        } else {
            String stemp200 = "";
            int configuredPort = -1;

            try {
                if(((stemp200 = System.getProperty("jwts_webserver")) == null) || (stemp200.indexOf("\\") >= 0) || (stemp200.indexOf("/") >= 0)) {
                    stemp200 = "";
                }

                int s500;
                if((stemp200.length() > 0) && ((s500 = stemp200.indexOf(":")) > 0)) {
                    try {
                        configuredPort = Integer.parseInt(stemp200.substring(s500 + 1));
                    } catch(Exception ignored) {
                        configuredPort = -1;
                    }

                    stemp200 = stemp200.substring(0, s500);
                }
            } catch(Exception ignored) {
            }

            defaultHost = (stemp200.length() > 0) ? stemp200 : "127.0.0.2";

            String loopback;
            if((stemp200.length() <= 0) && autoPortSelection && ((loopback = WebSocketUtil.randomLoopbackAddress()).startsWith("127."))) {
                defaultHost = loopback;
            }

            int flag = (configuredPort > 0) ? configuredPort : 15360;

            if(autoPortSelection) {
                flag = WebSocketUtil.randomPort();
            }

            for(int tagA = 0; tagA < 2; tagA++) {
                for(; flag > 0 && isPortInUse(defaultHost, flag); flag--) {
                }

                if(flag > 0) {
                    break;
                }

                flag = (configuredPort > 0) ? configuredPort : 15360;
                if((loopback = WebSocketUtil.randomLoopbackAddress()).startsWith("127.")) {
                    defaultHost = loopback;
                }
            }

            defaultPort = flag;

            String[] o = new String[] { getBaseDir(), defaultHost + ":" + defaultPort };
            ServerStarter a100 = new ServerStarter(o);

            a100.run();

            int waited = 0;
            while(!isPortInUse(defaultHost, defaultPort) && waited < 1000) {
                waited++;

                try {
                    synchronized (a100) {
                        a100.wait(5L);
                    }
                } catch(Exception ignored) {
                }
            }

            if(waited == 1000) {
                Log.log("Failed to wait for starting server at: " + defaultHost + ":" + defaultPort);
            }
        }

        if(javaVersion > 1.6) {
            try {
                new Thread(new AdminRightsTask(autoPortFlag), "worker@mail.example Set Admin Rights thread").start();
            } catch(Throwable error) {
                Log.log("Thread error: " + error.getMessage());
            }
        }

        try {
            new BalanceRulesLoader().run();
        } catch(Exception ignored) {
        }

        WebSocketUtil.writeText(portFileName, primaryPort + ":http", true);

        if(args.length > arg + 6) {
            int s500;

            if((s500 = (httpHost = normalizeHost(args[arg + 6])).indexOf(":")) >= 0) {
                httpPortText = httpHost.substring(s500 + 1);
                httpHost = httpHost.substring(0, s500);
            } else {
                httpPortText = httpHost;
            }
        }

        if(args.length > arg + 7) {
            String string200 = args[arg + 7];
            int s500;

            if((s500 = string200.indexOf(":")) >= 0) {
                try {
                    httpPort = Integer.parseInt(string200.substring(0, s500));
                } catch(Exception ignored) {
                }

                try {
                    httpAltPort = Integer.parseInt(string200.substring(s500 + 1));
                } catch(Exception ignored2) {
                }
            } else {
                try {
                    httpAltPort = httpPort = Integer.parseInt(string200);
                } catch(Exception ignored2) {
                }
            }
        }

        if(args.length > arg + 8) {
            sslHost = normalizeHost(args[arg + 8]);
        }

        if(args.length > arg + 9) {
            String stemp200;
            int s500;

            if((s500 = (stemp200 = args[arg + 9]).indexOf(":")) == -1) {
                if(stemp200.endsWith("-") && ((stemp200 = stemp200.substring(0, stemp200.length() - 1)).length() > 0)) {
                    portSuffixFlag = true;
                }

                if(stemp200.length() > 0) {
                    try {
                        sslPort = Integer.parseInt(stemp200);
                    } catch(Exception ignored) {
                    }
                }
            } else {
                String tempS200 = stemp200.substring(s500 + 1);

                stemp200 = stemp200.substring(0, s500);
                if(stemp200.endsWith("-") && ((stemp200 = stemp200.substring(0, stemp200.length() - 1)).length() > 0)) {
                    portSuffixFlag = true;
                }

                if(stemp200.length() > 0) {
                    try {
                        sslPort = Integer.parseInt(stemp200);
                    } catch(Exception ignored) {
                    }
                }

                if(tempS200.length() > 0) {
                    try {
                        sslFallbackPort = Integer.parseInt(tempS200);
                    } catch(Exception ignored) {
                    }

                    if(sslFallbackPort < 0) {
                        sslFallbackPort = 2179;
                    }
                }
            }
        }

        if(sslPort < 0) {
            sslPort = -sslPort;
            sslPortInverted = true;
        }

        if(args.length > arg + 10) {
            fallbackSubdir = args[arg + 10];
        }

        if(args.length > arg + 11) {
            flashHost = normalizeHost(args[arg + 11]);
        }

        if(args.length > arg + 12) {
            flashPort = Integer.parseInt(args[arg + 12]);
        }

        if(args.length > arg + 13) {
            proxyHost = normalizeHost(args[arg + 13]);
        }

        if(args.length > arg + 14) {
            proxyPort = Integer.parseInt(args[arg + 14]);
        }

        if(args.length > arg + 15) {
            rdpGatewayHost = normalizeHost(args[arg + 15]);
        }

        if(args.length > arg + 16) {
            rdpGatewayPort = Integer.parseInt(args[arg + 16]);
        }

        loadRdgConfig();
        loadRdpList();
        runBackgroundTask();

        String localhost = "";

        try {
            localhost = InetAddress.getByName("localhost").getHostAddress();
        } catch(Exception ignored) {
        }

        if((primaryHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            primaryHost = "127.0.0.1";
        }

        if((defaultHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            defaultHost = "127.0.0.1";
        }

        if((httpHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            httpHost = "127.0.0.1";
        }

        if((sslHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            sslHost = "127.0.0.1";
        }

        if((rdgHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            rdgHost = "127.0.0.1";
        }

        if((flashHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            flashHost = "127.0.0.1";
        }

        if((proxyHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            proxyHost = "127.0.0.1";
        }

        if((rdpGatewayHost.equals("localhost")) && ((localhost.equals("127.0.0.1")) || (localhost.equals("::1")) || (localhost.equals("0:0:0:0:0:0:0:1")))) {
            rdpGatewayHost = "127.0.0.1";
        }

        boundPorts = new int[] { webPort, ssl };

        synchronized (serverListLock) {
            connectionString = primaryHost + ":" + primaryPort + ";";
            if(alternatePort > 0) {
                connectionString += primaryHost + ":" + alternatePort + ";";
            }

            if(defaultPort > 0 && (primaryHost != defaultHost || primaryPort != defaultPort)) {
                connectionString += defaultHost + ":" + defaultPort + ";";
            }

            connectionString += httpHost + ":" + httpPort + ";";
            connectionString += sslHost + ":" + sslPort + ";";
            connectionString += sslHost + ":" + sslFallbackPort + ";";
            connectionString += rdgHost + ":" + rdgPort + ";";

            if(flashListenerEnabled) {
                connectionString += flashHost + ":" + flashPort + ";";
            }

            connectionString += proxyHost + ":" + proxyPort + ";";
            connectionString += rdpGatewayHost + ":" + rdpGatewayPort + ";";

            if(bindAddress.length() > 0) {
                connectionString += bindAddress + ":" + boundPorts[0] + ";";
                connectionString += bindAddress + ":" + boundPorts[1] + ";";

                if(additionalBindAddresses != null && additionalBindAddresses.length > 0) {
                    for(int i = 0; i < additionalBindAddresses.length; i++) {
                        connectionString += additionalBindAddresses[i] + ":" + boundPorts[0] + ";";
                        connectionString += additionalBindAddresses[i] + ":" + boundPorts[1] + ";";
                    }
                }
            }

            connectionString += "127.0.0.1:" + boundPorts[0] + ";";
            connectionString += "127.0.0.1:" + boundPorts[1];
        }

        if(printLinkPair != null) {
            printLinkPair[0] = sslHost;
            int[] s3 = new int[1];

            s3[0] = sslPort;
            printLinkPair[1] = s3;
        }

        if(fileLinkPair != null) {
            fileLinkPair[0] = sslHost;
            int[] s3 = new int[1];

            s3[0] = sslFallbackPort;
            fileLinkPair[1] = s3;
        }

        if(asymmetricKeyBits > 0) {
            try {
                IdnConverter idnc;

                if(asymmetricKeyPair.length > 1) {
                    idnc = new IdnConverter(Rsa.decodeKeyComponent((String) asymmetricKeyPair[1]), Rsa.decodeKey((String) asymmetricKeyPair[0]));
                } else {
                    idnc = Rsa.generate(asymmetricKeyBits);
                }

                asymmetricKeyPair = new Object[2];

                if(idnc != null && idnc.getKey() != null && idnc.getModulusHex() != null && idnc.getModulusHex().length() > 0) {
                    asymmetricKeyPair[0] = idnc;
                    Log.log("Asymmetric public key modulus bit: " + ((idnc.getModulusHex().length() / 2) << 3) + ":0x" + idnc.getExponentHex());
                } else {
                    asymmetricKeyBits = 0;
                    Log.log("Asymmetric parsing failure!");
                }
            } catch(Exception ex) {
                asymmetricKeyBits = 0;
                Log.log("Asymmetric parsing exception!");
                Log.logException(ex);
            }
        }

        new NSIOServer(ssl, true, new String[] { ssl + "", "1", secretA, secretB }, bindAddress);

        if(ssl != webPort) {
            new NSIOServer(webPort, false, new String[] { webPort + "" }, bindAddress);
        }

        String host127 = "";

        if(bindAddress.length() > 0) {
            String blistener = "";

            try {
                host127 = InetAddress.getByName(bindAddress).getHostAddress();
                Log.log("Bind services on IP: " + host127);

                blistener += "," + host127 + ",";
            } catch(Exception ignored) {
                host127 = "";
                bindAddress = "";
            }

            if(additionalBindAddresses.length > 0) {
                String addA2 = "";

                for(int i2 = 0; i2 < additionalBindAddresses.length; i2++) {
                    try {
                        String addStr = InetAddress.getByName(additionalBindAddresses[i2]).getHostAddress();

                        if(blistener.indexOf("," + addStr + ",") == -1) {
                            blistener += "," + addStr + ",";
                            Log.log("Bind services on IP: " + addStr);

                            if(addStr.equals("127.0.0.1")) {
                                host127 = addStr;
                            }

                            addA2 += addStr + ",";

                            new NSIOServer(ssl, false, new String[] { ssl + "" }, addStr);

                            if(ssl != webPort) {
                                new NSIOServer(webPort, false, new String[] { webPort + "" }, addStr);
                            }
                        }
                    } catch(Exception ignored) {
                    }
                }

                if(addA2.endsWith(",")) {
                    addA2 = addA2.substring(0, addA2.length() - 1);
                }

                if(addA2.length() > 0) {
                    additionalBindAddresses = addA2.split(",");

                    if(bindAddress.length() == 0 && additionalBindAddresses.length > 0) {
                        bindAddress = additionalBindAddresses[0];

                        if(additionalBindAddresses.length != 1) {
                            String[] addr = new String[additionalBindAddresses.length - 1];

                            int ixsd = 0;
                            for(int i2 = 1; i2 < additionalBindAddresses.length; i2++) {
                                addr[ixsd++] = additionalBindAddresses[i2];
                            }

                            additionalBindAddresses = addr;
                        } else {
                            additionalBindAddresses = new String[0];
                        }
                    }
                } else {
                    additionalBindAddresses = new String[0];
                }
            }
        }

        if((bindAddress.length() > 0) && !bindAddress.equals("127.0.0.1") && !host127.equals("127.0.0.1")) {
            new NSIOServer(ssl, false, new String[] { ssl + "" }, "127.0.0.1");

            if(ssl != webPort) {
                new NSIOServer(webPort, false, new String[] { webPort + "" }, "127.0.0.1");
            }
        }

        refreshTlsState();

        if(flashPort != ssl && flashPort != webPort && flashListenerEnabled) {
            new NSIOServer(flashPort, false, new String[] { flashPort + "" }, bindAddress);

            if((bindAddress.length() > 0) && !bindAddress.equals("127.0.0.1") && !host127.equals("127.0.0.1")) {
                new NSIOServer(flashPort, false, new String[] { flashPort + "" }, "127.0.0.1");
            }
        } else if(!flashListenerEnabled) {
            Log.log("Flash listener not used!");
        } else {
            Log.log("Flash port " + flashPort + " already in use for http/https instance!");
        }

        try {    // pass through mechanism, entries "host:port->host:port" separated by ;
            String stemp;

            if(((stemp = System.getProperty("pass_through")) != null) && (stemp.length() > 0)) {
                String[] stemp100 = stemp.split(";");

                for(int x2 = 0; x2 < stemp100.length; x2++) {
                    int s500;

                    while(stemp100[x2].startsWith(" ")) {
                        stemp100[x2] = stemp100[x2].substring(1);
                    }

                    while(stemp100[x2].endsWith(" ")) {
                        stemp100[x2] = stemp100[x2].substring(0, stemp100[x2].length() - 1);
                    }

                    if((stemp100[x2].length() > 0) && ((s500 = stemp100[x2].indexOf("->")) >= 0)) {
                        String stemp2 = stemp100[x2].substring(0, s500);

                        while(stemp2.startsWith(" ")) {
                            stemp2 = stemp2.substring(1);
                        }

                        while(stemp2.endsWith(" ")) {
                            stemp2 = stemp2.substring(0, stemp2.length() - 1);
                        }

                        stemp = stemp100[x2].substring(s500 + 2);

                        while(stemp.startsWith(" ")) {
                            stemp = stemp.substring(1);
                        }

                        while(stemp.endsWith(" ")) {
                            stemp = stemp.substring(0, stemp.length() - 1);
                        }

                        if((stemp2.length() > 0) && (stemp.length() > 0) && ((s500 = stemp2.indexOf(":")) >= 0)) {
                            String host = stemp2.substring(0, s500);

                            try {
                                int sport = Integer.parseInt(stemp2.substring(s500 + 1));

                                if((s500 = stemp.indexOf(":")) >= 0) {
                                    String target = stemp.substring(0, s500);
                                    int tport = Integer.parseInt(stemp.substring(s500 + 1));

                                    if((target.length() > 0) && (tport != 0) && (sport > 0)) {
                                        new NSIOServer(host, sport, target, tport);
                                    }
                                }
                            } catch(Exception ignored) {
                            }
                        }
                    }
                }
            }
        } catch(Exception ignored) {
        }

        String beee = "https://127.0.0.1:" + boundPorts[1] + "/";

        if(bindAddress.length() > 0) {
            beee = "https://" + bindAddress + ":" + boundPorts[1] + "/";
        }

        synchronized (sslCheckLock) {  // request own SSL instance once to verify it answers
            boolean alt = mutualHttpsAuth;

            mutualHttpsAuth = false;
            ByteArrayOutputStream ba = WebSocketUtil.downloadUrl(beee);
            mutualHttpsAuth = alt;

            if(ba != null && ba.toString().length() > 0) {
                Log.log("SSL instance started successfully!");
            } else {
                Log.log("SSL instance did not deliver any data!");
            }
        }

        loadHeaders();

        cleanPrinterTempFiles();

        startConfigWatcher();
    }
  private static final Object rdgpLock = new Object();
  private static final Object rdplistLock = new Object();
  public static String rdpList;

  /**
   * Strips leading and trailing separators of either kind, then turns '/' into '\'. For example
   * "/a/b/" gives "a\b".
   */
  private static String normalizePath2(String paramString) {
    for (; paramString.startsWith("\\"); ) paramString = paramString.substring(1);
    for (; paramString.startsWith("/"); ) paramString = paramString.substring(1);
    for (; paramString.endsWith("\\"); ) paramString = paramString.substring(0, paramString.length() - 1);
    for (; paramString.endsWith("/"); ) paramString = paramString.substring(0, paramString.length() - 1);
    return WebSocketUtil.replaceAll2(paramString, "/", "\\");
  }

  public static String toPunycode(String paramString) {
    String str;
    try {
      str = "";
      // Dotted names are encoded label by label and rejoined with dots. Any exception, or an empty
      // result, returns the input unchanged.
      if (paramString.indexOf(".") >= 0) {
        String[] arrayOfString = WebSocketUtil.splitOnChar(paramString, '.');
        for (int i = 0; i < arrayOfString.length; ++i) {
          String tmp44_43 = com.IdnConverter.encode(arrayOfString[i]);
          if (tmp44_43.endsWith("-")) tmp44_43 = tmp44_43.substring(0, tmp44_43.length() - 1);
          // A trailing "-" is dropped first, so a label the encoder returned unchanged apart from
          // that delimiter compares equal to its input and gets no "xn--" prefix.
          if (!tmp44_43.equals(arrayOfString[i])) tmp44_43 = "xn--" + tmp44_43;
          str = str + tmp44_43 + ".";
        }
        // Removes the separator appended after the last label.
        if (str.endsWith(".")) str = str.substring(0, str.length() - 1); 
      } else {
        String tmp110_105 = com.IdnConverter.encode(paramString);
        if (tmp110_105.endsWith("-")) tmp110_105 = tmp110_105.substring(0, tmp110_105.length() - 1);
        if (!tmp110_105.equals(paramString)) tmp110_105 = "xn--" + tmp110_105;
        str = tmp110_105;
      }

      if (str.length() == 0) return paramString;
      return str;
    } catch (Exception localException) {
    }
    return paramString;
  }

  /**
   * Returns null if both attempts throw, for example when the port is outside 0 to 65535.
   */
  public static InetSocketAddress createSocketAddress(String paramString, int paramInt) {
    InetSocketAddress localInetSocketAddress;
    try {
      localInetSocketAddress = new InetSocketAddress(paramString, paramInt);
    }
    catch (Exception localException1)
    {
      localInetSocketAddress = null;
    }
    // Fall back to a wildcard address on the same port when the host cannot be resolved
    if ((localInetSocketAddress == null) || (localInetSocketAddress.isUnresolved())) {
      try {
        localInetSocketAddress = new InetSocketAddress(paramInt);
      }
      catch (Exception localException2)
      {
        localInetSocketAddress = null;
      }
    }

    return localInetSocketAddress; }

  public static void loadHeaders() {
    String str1 = getBaseDirectory() + "headers.bin";
    File localFile = new File(str1);
    String str2 = "";
    if ((localFile.exists()) && (localFile.isFile()))
      str2 = WebSocketUtil.readFile(str1);
    // The first read only sniffs for a byte-order mark. The file is then reread with the matching
    // decoding and the marks are stripped. Without a mark, leading characters outside printable
    // ASCII are dropped.
    if (str2.startsWith(WebSocketUtil.BOM_UTF8)) {
      str2 = WebSocketUtil.readFileUtf8(getBaseDirectory() + "headers.bin");
      while (str2.startsWith(WebSocketUtil.BOM_UTF8))
        str2 = str2.substring(3);
      while ((str2.length() > 0) && (str2.charAt(0) == '\uFEFF')) str2 = str2.substring(1); 
    }
    else if (str2.startsWith(WebSocketUtil.BOM_UTF16)) {
      str2 = WebSocketUtil.readFileUtf16(getBaseDirectory() + "headers.bin");
      while (str2.startsWith(WebSocketUtil.BOM_UTF16))
        str2 = str2.substring(2);
    } else {
      while ((str2.length() > 0) && ((str2.charAt(0) < ' ') || (str2.charAt(0) > '~'))) str2 = str2.substring(1);
    }
    // The default header is written only when the file does not exist. An existing file that is
    // empty or short is left alone and applies nothing.
    if ((str2.length() < 3) && (!localFile.exists())) {
      str2 = "X-XSS-Protection=1; mode=block\r\n";
      byte[] arrayOfByte = new byte[3];
      arrayOfByte[0] = -17;
      arrayOfByte[1] = -69;
      arrayOfByte[2] = -65;
      WebSocketUtil.writeFile(getBaseDirectory() + "headers.bin", str2, arrayOfByte, true);
    }
    // Content of two characters or fewer is ignored.
    if (str2.length() > 2)
      org.jboss.netty.a.a.a.FileServerHandler.setStaticHeaders(str2);
  }

  public static void loadRdgConfig() {
    // Serializes reloads so rdgHost and rdgPort are updated by one caller at a time.
    synchronized (rdgpLock) {
      File localFile = new File(getBaseDirectory() + "rdgp.bin");
      if (localFile.exists()) {
        String str = WebSocketUtil.readFile(getBaseDirectory() + "rdgp.bin");
        if (str.startsWith(WebSocketUtil.BOM_UTF8)) {
          str = WebSocketUtil.readFileUtf8(getBaseDirectory() + "rdgp.bin");
          while (str.startsWith(WebSocketUtil.BOM_UTF8))
            str = str.substring(3);
          while ((str.length() > 0) && (str.charAt(0) == '\uFEFF')) str = str.substring(1); 
        }
        else if (str.startsWith(WebSocketUtil.BOM_UTF16)) {
          str = WebSocketUtil.readFileUtf16(getBaseDirectory() + "rdgp.bin");
          while (str.startsWith(WebSocketUtil.BOM_UTF16))
            str = str.substring(2);
        } else {
          while ((str.length() > 0) && ((str.charAt(0) < ' ') || (str.charAt(0) > '~'))) str = str.substring(1);
        }
        if (str.length() > 0) {
          // Only the first line is used, trimmed of spaces, as "host:port" split at the first ':'.
          // If the port does not parse, the previous rdgPort is kept. Nothing changes or is logged
          // without a ':'.
          int i = str.indexOf("\r\n");
          if (i >= 0)
            str = str.substring(0, i);
          while (str.startsWith(" "))
            str = str.substring(1);
          while (str.endsWith(" "))
            str = str.substring(0, str.length() - 1);
          i = str.indexOf(":");
          if (i >= 0) {
            String str1 = str.substring(0, i);
            if (str1.length() > 0) rdgHost = toPunycode(str1);
            str1 = str.substring(i + 1);
            if (str1.length() > 0) {
              try {
                rdgPort = Integer.parseInt(str1);
              }
              catch (Exception localException2)
              {
              }
            }
            com.Log.write("RDG forward: " + rdgHost + ":" + rdgPort);
          }

        }

        String str3 = "";
        try { str3 = InetAddress.getByName("localhost").getHostAddress(); } catch (Exception localException1) {
          str3 = "";
        }
        // "localhost" becomes the literal address only when it resolves to 127.0.0.1.
        if ((rdgHost.equals("localhost")) && (str3.equals("127.0.0.1"))) rdgHost = "127.0.0.1";
      }
    }
  }

  public static void loadRdpList() {
    synchronized (rdplistLock) {
      // Reset before reading, so a missing file or one with no entries leaves the list empty.
      rdpList = "";
      File localFile = new File(getBaseDirectory() + "rdplist.bin");
      if (localFile.exists()) {
        String str = WebSocketUtil.readFile(getBaseDirectory() + "rdplist.bin");
        if (str.startsWith(WebSocketUtil.BOM_UTF8)) {
          str = WebSocketUtil.readFileUtf8(getBaseDirectory() + "rdplist.bin");
          while (str.startsWith(WebSocketUtil.BOM_UTF8))
            str = str.substring(3);
          while ((str.length() > 0) && (str.charAt(0) == '\uFEFF')) str = str.substring(1); 
        }
        else if (str.startsWith(WebSocketUtil.BOM_UTF16)) {
          str = WebSocketUtil.readFileUtf16(getBaseDirectory() + "rdplist.bin");
          while (str.startsWith(WebSocketUtil.BOM_UTF16))
            str = str.substring(2);
        } else {
          while ((str.length() > 0) && ((str.charAt(0) < ' ') || (str.charAt(0) > '~'))) str = str.substring(1);
        }
        if (str.length() > 1) {
          String[] arrayOfString;
          // Lines are split on '\n' if the file has any, otherwise on '\r'. Each entry is trimmed
          // and empty ones are skipped. For example "a\r\nb" gives "a;b;", with a trailing ';'.
          if (str.indexOf(10) >= 0) arrayOfString = WebSocketUtil.splitOnChar(str, '\n'); else {
            arrayOfString = WebSocketUtil.splitOnChar(str, '\r');
          }
          String str2 = "";
          for (int i = 0; i < arrayOfString.length; i++) {
            while (arrayOfString[i].startsWith("\r"))
              arrayOfString[i] = arrayOfString[i].substring(1);
            while (arrayOfString[i].startsWith("\n"))
              arrayOfString[i] = arrayOfString[i].substring(1);
            while (arrayOfString[i].startsWith(" "))
              arrayOfString[i] = arrayOfString[i].substring(1);
            while (arrayOfString[i].endsWith("\n"))
              arrayOfString[i] = arrayOfString[i].substring(0, arrayOfString[i].length() - 1);
            while (arrayOfString[i].endsWith("\r"))
              arrayOfString[i] = arrayOfString[i].substring(0, arrayOfString[i].length() - 1);
            while (arrayOfString[i].endsWith(" "))
              arrayOfString[i] = arrayOfString[i].substring(0, arrayOfString[i].length() - 1);
            if (arrayOfString[i].length() > 0)
              str2 = str2 + toPunycode(arrayOfString[i]) + ";";
          }
          if (str2.length() > 1)
            rdpList = str2;
        }
      }
    } }
  private static void initSsl() {
    // Double-checked under sslLock. The flag is set before the reflective call, so a load that
    // throws is never retried. Every Throwable is swallowed.
    if (!sslInitialized) {
      synchronized (sslLock) {
        if (!sslInitialized) {
          sslInitialized = true;
          // The SSL support class is loaded reflectively so older runtimes do not need it
          if (NSIOServer.javaVersion > 1.3D)
            try { String[] arrayOfString = { "" };
              Method localMethod = Class.forName("com.selranex.socketjw.ssl14").getMethod("main", new Class[] { String[].class });
              localMethod.invoke(null, new Object[] { arrayOfString }); }
            catch (Throwable localThrowable)
            {
            }
        }
      }
    }
  }

  public static boolean isHostReachable(String paramString, int paramInt)
  {
    if ((paramString == null) || (paramString.length() <= 0)) return false;

    // Anything from the first '/' is cut off, or from the first '\' if there is no '/'. For
    // example "host/x" becomes "host".
    int i = paramString.indexOf("/");
    if (i == -1) i = paramString.indexOf("\\");
    if (i >= 0) paramString = paramString.substring(0, i);
    if (paramString.length() <= 0) return false;

    // The connect times out after 5000 ms. The result is true only if the connect succeeded.
    boolean bool = true;
    Socket localSocket = new Socket();
    try {
      localSocket.connect(new InetSocketAddress(paramString, paramInt), 5000);
    }
    catch (UnknownHostException localUnknownHostException) {
      bool = false;
    }
    catch (IOException localIOException)
    {
      bool = false;
    }

    if (bool) try {
        localSocket.close();
      } catch (IOException localIOException1) {
      }
    return bool;
  }
	public static String serverInfo = "";
	public static String pcl6Path = "";
	public static volatile String lastStatus;
	protected static volatile boolean stopRequested;
	public static String cgiHost;
	public static int cgiPort;

	/**
	 * Builds the cgi routing table keyed by "localhost/~~name". Each entry holds the target host,
	 * an int pair {port, rank} and, for exe forwarding, the byte patterns to rewrite.
	 * Entries come from the "cgi_balance" system property and from the lines of cgi_req.bin.
	 */
	static ConcurrentHashMap<String, Object[]> loadCgiBalanceMap() {
		ConcurrentHashMap<String, Object[]> map = new ConcurrentHashMap<>();
		String host = NSIOServer.cgiHost;
		int port = NSIOServer.cgiPort;
		String directBalance = "";
		try {
			String property = System.getProperty("cgi_balance");
			if (property != null && property.length() > 0) {
				// Surrounding slashes and "~~" are removed, so "/~~name/" and "name" both give the
				// key "localhost/~~name".
				while (property.startsWith("/") || property.startsWith("\\")) {
					property = property.substring(1);
				}
				while (property.endsWith("/") || property.endsWith("\\")) {
					property = property.substring(0, property.length() - 1);
				}
				while (property.startsWith("~~")) {
					property = property.substring(2);
				}
				if (property.length() > 0) {
					Object[] entry = new Object[2];
					entry[0] = host;
					int[] ports = new int[2];
					ports[0] = port;
					ports[1] = -1;
					entry[1] = ports;
					directBalance = property;
					map.put("localhost/~~" + property, entry);
					if (map.get("localhost/~~" + property) != null) {
						Log.log("Internal cgi webserver direct balanced via: /~~" + property
								+ " >> " + host + ":" + port);
					}
				}
			}
		} catch (Exception e) {}
		// After a UTF-8 or UTF-16 BOM the file is read again with that encoding and the BOM is
		// removed. Otherwise, leading characters outside printable ASCII are stripped.
		String content = WebSocketUtil.readFile(getBaseDirectory() + "cgi_req.bin");
		if (content.startsWith(WebSocketUtil.BOM_UTF8)) {
			content = WebSocketUtil.readFileUtf8(getBaseDirectory() + "cgi_req.bin");
			while (content.startsWith(WebSocketUtil.BOM_UTF8)) {
				content = content.substring(3);
			}
			while (content.length() > 0 && content.charAt(0) == '\ufeff') {
				content = content.substring(1);
			}
		} else if (content.startsWith(WebSocketUtil.BOM_UTF16)) {
			content = WebSocketUtil.readFileUtf16(getBaseDirectory() + "cgi_req.bin");
			while (content.startsWith(WebSocketUtil.BOM_UTF16)) {
				content = content.substring(2);
			}
		} else {
			char first;
			while (content.length() > 0 && ((first = content.charAt(0)) < ' ' || first > '~')) {
				content = content.substring(1);
			}
		}
		if (content.length() > 0) {
			try {
				// CR becomes LF and doubled LFs collapse, so CRLF counts as one break. Any empty
				// lines left over are skipped below.
				String[] lines = WebSocketUtil.splitOnChar(WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(content, "\r", "\n"), "\n\n", "\n"), '\n');
				for (int i = 0; i < lines.length; i++) {
					String line = lines[i];
					if (line != null && line.length() > 0) {
						int linePort = 0;
						int indexOf = line.indexOf("/~~");
						while (line.endsWith("\"") || line.endsWith("'") || line.endsWith("/") || line.endsWith("\\")
								|| line.endsWith(" ")) {
							line = line.substring(0, line.length() - 1);
						}
						if (indexOf >= 0 && line.endsWith(" CGI_BALANCE")) {
							// "/~~name=host:port CGI_BALANCE" routes a path to an external webserver
							String path = line.substring(indexOf, line.length() - 12);
							while (path.endsWith("\"") || path.endsWith("'") || path.endsWith("/") || path.endsWith("\\")
									|| path.endsWith(" ")) {
								path = path.substring(0, path.length() - 1);
							}
							while (path.startsWith(" ") || path.startsWith("\"") || path.startsWith("'") || path.startsWith("/")
									|| path.startsWith("\\")) {
								path = path.substring(1);
							}
							while (path.startsWith("~~")) {
								path = path.substring(2);
							}
							// Balance lines rank -5, or -20 when the name ends in "@". Exe lines
							// do the reverse, -30 or -10 with "@". The direct property entry ranks
							// -1.
							int rank = -5;
							if (path.endsWith("@")) {
								rank = -20;
								path = path.substring(0, path.length() - 1);
							}
							if (path.length() > 0) {
								int eq = path.lastIndexOf("=");
								// A line with no name before "=", such as "/~~8081", becomes
								// "cgi-bin=8081". A host part without a colon is read as a port on
								// 127.0.0.1.
								if (eq <= 0) {
									path = "cgi-bin=" + path;
									eq = path.indexOf("=");
								}
								if (eq > 0) {
									host = path.substring(eq + 1);
									path = path.substring(0, eq);
									if (host.length() > 0 && path.length() > 0) {
										int colon = host.lastIndexOf(":");
										String portText;
										if (colon >= 0) {
											portText = host.substring(colon + 1);
											host = host.substring(0, colon);
											if (host.length() <= 0) {
												host = "127.0.0.1";
											}
										} else {
											portText = host;
											host = "127.0.0.1";
										}
										if (portText.length() > 0) {
											try {
												linePort = Integer.parseInt(portText);
												// A port outside 1..65535 or one that is not a
												// number is reset to 0, and then the line adds no
												// entry.
												if (linePort <= 0 || linePort > 65535) {
													try {
														Log.log("Failed_1 to import server property for: " + host + ":" + linePort);
													} catch (Exception e) {}
													linePort = 0;
												}
											} catch (Exception e) {
												try {
													Log.log("Failed_2 to import server property for: " + host + ":" + linePort);
												} catch (Exception e1) {}
												linePort = 0;
											}
										}
									}
								}
							}
							// Lines that target cgiPort itself are skipped. So is a path equal to
							// the cgi_balance property, so the property entry wins for that name.
							if (path.length() > 0 && host.length() > 0 && linePort > 0 && NSIOServer.cgiPort != linePort
									&& !path.equals(directBalance)) {
								Object[] entry = new Object[2];
								entry[0] = host;
								int[] ports = new int[2];
								ports[0] = linePort;
								ports[1] = rank;
								entry[1] = ports;
								map.put("localhost/~~" + path, entry);
								if (map.get("localhost/~~" + path) != null) {
									Log.log("External cgi webserver on localhost/~~" + path + " to: " + host + ":" + linePort);
								}
							}
						} else {
							// "exe=host:port" forwards a program below the cgi path
							while (line.startsWith("\"") || line.startsWith("'") || line.startsWith("/")
									|| line.startsWith("\\")) {
								line = line.substring(1);
							}
							int rank = -30;
							if (line.endsWith("@")) {
								rank = -10;
								line = line.substring(0, line.length() - 1);
							}
							String[] forward = null;
							int eq;
							if (line.length() > 0 && (eq = line.lastIndexOf("=")) >= 0) {
								host = line.substring(eq + 1);
								line = line.substring(0, eq);
								if (host.length() > 0) {
									String cgiDir = NSIOServer.cgiPath;
									while (cgiDir.startsWith("\"") || cgiDir.startsWith("/")) {
										cgiDir = cgiDir.substring(1);
									}
									while (cgiDir.endsWith("\"") || cgiDir.endsWith("/")) {
										cgiDir = cgiDir.substring(0, cgiDir.length() - 1);
									}
									forward = new String[2];
									// With cgiPath "/cgi-bin/", the line "app.exe=9000" gives
									// forward[0] "cgi-bin/app.exe", forward[1] "~~#<binapp.exe/"
									// and the key "localhost/~~#<binapp.exe". The first four
									// characters of the cgi directory are dropped from the key.
									forward[0] = cgiDir + "/" + line;
									// A cgi directory of 3 characters or fewer leaves forward
									// null, so the line is ignored.
									if (cgiDir.length() > 3) {
										String dirKey = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(cgiDir, "/", "_"), "\\", "_");
										if (line.length() > 0) {
											line = "#<" + dirKey.substring(4) + line;
										} else {
											line = "#<" + dirKey.substring(4);
										}
										forward[1] = "~~" + line + "/";
									} else {
										forward = null;
									}
									int colon = host.lastIndexOf(":");
									String portText;
									if (colon >= 0) {
										portText = host.substring(colon + 1);
										host = host.substring(0, colon);
										if (host.length() <= 0) {
											host = "127.0.0.1";
										}
									} else {
										portText = host;
										host = "127.0.0.1";
									}
									if (portText.length() > 0 && forward != null) {
										try {
											linePort = Integer.parseInt(portText);
											if (linePort <= 0 || linePort > 65535) {
												try {
													Log.log("Failed_10 to import cgi forward property for: " + host + ":" + linePort);
												} catch (Exception e1) {}
												linePort = 0;
											}
										} catch (Exception e1) {
											try {
												Log.log("Failed_20 to import cgi forward property for: " + host + ":" + linePort);
											} catch (Exception e2) {}
											linePort = 0;
										}
									}
								}
							}
							if (forward != null && line.length() > 0 && host.length() > 0 && linePort > 0
									&& NSIOServer.cgiPort != linePort) {
								byte[][] patterns = new byte[2][];
								// The rewrite patterns are stored as Cp1252 bytes. Only exe
								// entries carry this third element.
								patterns[0] = forward[0].getBytes("Cp1252");
								patterns[1] = forward[1].getBytes("Cp1252");
								if (patterns[0] != null && patterns[1] != null && patterns[0].length > 0 && patterns[1].length > 0) {
									Object[] entry = new Object[3];
									entry[0] = host;
									int[] ports = new int[2];
									ports[0] = linePort;
									ports[1] = rank;
									entry[1] = ports;
									entry[2] = patterns;
									map.put("localhost/~~" + line, entry);
									if (map.get("localhost/~~" + line) != null) {
										Log.log("Cgi exe forwarding: " + forward[0] + " > " + forward[1] + " >> " + host + ":" + linePort);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {}
		}
		return map;
	}

	public static void runCgiTask() {
		new BalanceRulesLoader().run();
	}

	/** The printers of printer.bin ({name, type} each, as parseCustomPrinters gives them) or null; BackgroundTask sets them. */
	public static volatile Object[] customPrinters = null;

	public static void runBackgroundTask() {
		new BackgroundTask((byte) 0).run();
	}

	 public static Object[] parseCustomPrinters(String prtsIn) {
		 int saveCount = 0;
		 String allPrinters = "";
		 // Holds up to 1000 accepted printers. They are copied into an exact-size array, and null
		 // is returned when none are accepted.
		 final Object bk[] = new Object[1000];
		 while (prtsIn.startsWith(" ")) {
			 prtsIn = prtsIn.substring(1);
		 }
		 while (prtsIn.endsWith(" ")) {
			 prtsIn = prtsIn.substring(0, prtsIn.length() - 1);
		 }
		 if (prtsIn.length() > 0) {
			 String[] s = prtsIn.split(";");
			 for (int i = 0; i < s.length; i++) {
				 // Entries of 4 characters or fewer are ignored.
				 if (s[i].length() > 4) {
					 String fType = "PDF";
					 // The length is at least 5 here, so this substring is in range. A "type:"
					 // prefix is recognised only when its colon falls within the first five
					 // characters, e.g. "PCL6:Name".
					 int icolon = s[i].substring(0, 5).indexOf(":");
					 if (icolon >= 0) {
						 fType = s[i].substring(0, icolon);
						 s[i] = s[i].substring(icolon + 1);
					 } else if (s[i].indexOf(" XPS") >= 0) {
						 fType = "XPS";
					 } else if (s[i].indexOf(" PCL 6") < 0 && s[i].indexOf(" PCL6") < 0) {
						 if (s[i].indexOf(" PS") >= 0) {
							 fType = "PS";
						 } else if (s[i].indexOf("MS Publisher ") >= 0) {
							 fType = "PS";
						 }
					 } else {
						 fType = "PCL6";
					 }
					 String fName = s[i];
					 if (fName.length() > 0) {
						 fType = fType.toLowerCase();
						 // A printer is accepted only when its type has a configured path. PDF
						 // needs none, and PS depends on baseDir.
						 if (((fType.equals("xps")) && (xpsPath.length() > 0)) ||
								 ((fType.equals("pcl6")) && (pcl6Path.length() > 0)) ||
								 ((fType.equals("ps")) && (baseDir.length() > 0)) ||
								 ((fType.equals("pdf")))) {
							 final String[] sss = new String[2];
							 sss[0] = fName;
							 sss[1] = fType;
							 bk[(saveCount++)] = sss;
							 allPrinters = allPrinters + fType + ":" + fName + "; ";
						 }
					 }
				 }
			 }
		 }
		 if (saveCount > 0) {
			 final Object[] objs = new Object[saveCount];
			 for (int i = 0; i < saveCount; i++) {
				 objs[i] = bk[i];
			 }
			 Log.log("Custom printers: " + allPrinters);
			 return objs;
		 }
		 return null;
	 }

	 private static void cleanPrinterTempFiles() {
		 {
			 String output = getBaseDirectory()+"printer" + NSIOServer.fileSeparator;
			 File f = new File(output);
			 long now = System.currentTimeMillis();
			 long LongSec = 0;
			 if (!f.exists()) {
				 ensureDirectory(f.getAbsolutePath());
			 } else if (!f.isDirectory()) {
				 try {
					 f.delete();
				 } catch (Exception eae) {}
				 ensureDirectory(f.getAbsolutePath());
			 }
			 if (f.exists() && f.isDirectory()) {
				 String[] fileNames = f.list();
				 if (fileNames != null) {
					 String FS = NSIOServer.fileSeparator;
					 for (int i = 0; i < fileNames.length; i++) {
						 File CleanFi = new File(output + FS + fileNames[i]);
						 // Only files are aged out here; subdirectories are left alone.
						 if ((CleanFi.exists()) && (!CleanFi.isDirectory())) {
							 LongSec =
									 ((now - CleanFi.lastModified()) / 1000);
							 // files older than 40 days are removed
							 if (LongSec > 3456000L) {
								 try {
									 CleanFi.delete();
								 } catch (Exception eae) {}
							 }
						 }
					 }
				 }
			 }
		 }
	 }

	 public static void clearPrintJobDirs(String prtPrefix, String printDir) {
		 // A null or empty printDir leaves every job folder untouched.
		 if ((printDir != null) && (printDir.length() > 0)) {
			 String print5_DirPath = printDir + prtPrefix + NSIOServer.jobSeparator + "print5";
			 File print5_Dir = new File(print5_DirPath);
			 if (print5_Dir.exists()) {
				 if (!print5_Dir.isDirectory()) {
					 ensureDirectory(print5_Dir.getAbsolutePath());
				 } else {
					 ActiveChannel.cleanDirectory(print5_Dir, false);
				 }
			 } else {
				 ensureDirectory(print5_Dir.getAbsolutePath());
			 }
			 String prints_DirPath = printDir + prtPrefix + NSIOServer.jobSeparator + "prints";
			 File prints_Dir = new File(prints_DirPath);
			 if (prints_Dir.exists()) {
				 if (!prints_Dir.isDirectory()) {
					 ensureDirectory(prints_Dir.getAbsolutePath());
				 } else {
					 ActiveChannel.cleanDirectory(prints_Dir, false);
				 }
			 } else {
				 ensureDirectory(prints_Dir.getAbsolutePath());
			 }
			 String download5_DirPath = printDir + prtPrefix + jobSeparator + "download5";
			 File download5_Dir = new File(download5_DirPath);
			 if (download5_Dir.exists() && !download5_Dir.isDirectory()) {
				 ensureDirectory(download5_Dir.getAbsolutePath());
			 }
			 try {
				 if (download5_Dir.exists()) {
					 String[] downFileNames = download5_Dir.list();
					 for (int i = 0; i < downFileNames.length; i++) {
						 File cleanWhat = new File(download5_Dir, downFileNames[i]);
						 // Subfolders of download5 other than "shared" are cleared, and loose
						 // files are deleted.
						 if (cleanWhat.isDirectory()) {
							 // the shared folder is kept
							 if (!downFileNames[i].equals("shared")) {
								 ActiveChannel.cleanDirectory(cleanWhat, true);
							 }
						 } else
						 {
							 cleanWhat.delete();
						 }
					 }
				 } else {
					 ensureDirectory(download5_Dir.getAbsolutePath());
				 }
			 } catch (Exception eas) {}
		 }
	 }

	// [members for the file server and TLS]

	// [members for the HTTP pipeline and forwarding]
	/** The files ConfigReloadTask rereads, in the base directory. */
	static final String[] watchedConfigFiles = {"headers.bin", "rdgp.bin", "balance.bin", "rdplist.bin", "settings.bin", "printer.bin", "cert.jks"};

	/**
	 * Starts the watcher thread: once a second it compares the modification times of the
	 * watched files with the last ones seen and hands each changed file to launchReconfigurator.
	 */
	static void startConfigWatcher() {
		final long[] seen = new long[watchedConfigFiles.length];
		for (int i = 0; i < seen.length; i++)
			seen[i] = new File(getBaseDirectory() + watchedConfigFiles[i]).lastModified();
		Thread watcher = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					return;
				}
				for (int i = 0; i < seen.length; i++) {
					long modified = new File(getBaseDirectory() + watchedConfigFiles[i]).lastModified();
					if (modified != seen[i]) {
						seen[i] = modified;
						launchReconfigurator(watchedConfigFiles[i], "", "", "", "");
					}
				}
			}
		}, "maintainer@mail.example Config watcher thread");
		watcher.setDaemon(true);
		watcher.start();
	}
	/** Queued output bytes above which a channel's producer is paused, and below which it resumes. */
	public static final int DEFAULT_HIGH_WATER = 64 * 1024;
	public static final int DEFAULT_LOW_WATER = 32 * 1024;
	/**
	 * Forward rules of balance.bin and cgi_req.bin: host, "RDPPORT_"+host or "localhost/~~name" to
	 * {host, int[]{port, rank}[, byte[][] rewrite]}. File and upload rules map a host to a folder.
	 * BalanceRulesLoader updates them in place under balanceLock.
	 */
	public static final ConcurrentHashMap<String, Object[]> serverBalance = new ConcurrentHashMap<String, Object[]>();
	public static final ConcurrentHashMap<String, Object[]> fileBalance = new ConcurrentHashMap<String, Object[]>();
	public static final ConcurrentHashMap<String, Object[]> uploadBalance = new ConcurrentHashMap<String, Object[]>();
	public static final Object balanceLock = new Object();
	public static volatile boolean serverBalanceEnabled = false;
	/** True when balance.bin has plain host rules, so the Host header is looked up. */
	public static volatile boolean balancedDomainsOnly = false;
	public static volatile boolean fileBalanceEnabled = false;
	/** HTTP CONNECT allow-list entries from balance.bin. */
	public static volatile String connectFilterRules = "";
	public static volatile boolean redirectDisabled = false;
	/**
	 * Adds X-Real-IP/X-Forwarded-For to every forwarded request, not only cgi ones, unless
	 * disable_x_forward=true (xForwardDisabled): on, as "auto attaching" is the default.
	 */
	public static volatile boolean directBuffering = true;
	/** SSL port of the gateway host, used instead of gatewayPort for TLS clients when above 0. */
	public static volatile int sslGatewayPort = 0;
	public static volatile String gatewayHost = "";
	public static volatile int gatewayPort = 0;
	public static volatile String accessKey = "";
	public static volatile boolean sslRequired = false;
	public static volatile boolean plainAllowed = true;
	/** Other spellings of the "\r\nHost: " header name. */
	public static byte[] hostHeaderAlt = {13, 10, 104, 111, 115, 116, 58, 32};
	public static byte[] hostHeaderLower = {13, 10, 72, 79, 83, 84, 58, 32};
	public static volatile boolean hostHeaderMapsEnabled = false;
	public static final ConcurrentHashMap<String, Object> hostHeaderMaps = new ConcurrentHashMap<String, Object>();
	public static volatile String webCredentialsContent = "";
	public static volatile String webCredentialsContentLower = "";
	public static volatile long webCredentialsModified = 0L;
	/** Java installation folders named in the memory advice page. */
	public static String[] javaPaths = {System.getProperty("java.home", ""), System.getProperty("java.home", "")};
	/** Access-Control-Allow-Origin value, "" for none, "+" for the request's own origin. */
	public static volatile String corsOrigin = "";
	public static volatile boolean refererCheckEnabled = false;
	public static volatile boolean tokenCheckEnabled = true;

	// [members for the session layer]
	/** Native RDP client dispatch keys use 127.0.0.1 instead of the client host. */
	public static boolean useLoopback = false;
	/** Host put in place of localhost/127.x in a print server link; "" keeps it and probes 127.0.0.1. */
	public static volatile String localPrintHost = "";
	/** The answer of this server's own /w0jw/ link, to recognise it as print server; "" matches none. */
	public static volatile String localPrintId = "";
	/** The security options of html5/settings.js (W.filetransfer … W.printenabled) are enforced on launch. */
	public static volatile boolean applySettingsDefaults = true;
	/** Those settings.js options as (pc, mobile) pairs, null until read; settingsModified is the file time they were read at. */
	public static volatile boolean[] settingsDefaults = null;
	public static volatile long settingsModified = 0L;

	// [members for the relays]
	/** Relays and pooled backends send no "SJW" header to their target. */
	public static boolean noPrefix = false;
	/** Active relay sessions and pooled backend channels by session key. */
	public static final Map<String, SessionEntry> sessions = new ConcurrentHashMap<String, SessionEntry>();
	/** Raw relays waiting for their backend's first answer, and their caps (0: none) over all and per client IP. */
	public static final ConcurrentHashMap<FlushableSession, FlushableSession> allRdpRawClients = new ConcurrentHashMap<FlushableSession, FlushableSession>();
	public static int maxRawSessions = 0;
	public static int maxRawSessionsPerIp = 0;
	/** A raw relay registers with a deadline for any adaptor type, not only type 1. */
	public static boolean pollAllAdaptors = false;
	/** Backend keys a TLS raw relay accepts besides this server's own, each as ",<Base64>,". */
	public static String allowedPeerKeys = "";
	// [members for VNC]
	/** Puts text on the gateway host's own clipboard (PathProvider.copyClipboardToHost); a host without one (headless) keeps none. */
	public static void setClipboard(String text) {
		try {
			java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(text), null);
		} catch (Exception ex) {
			Log.log("Clipboard not set: " + ex);
		}
	}
	// [members for channels]
	/** A converter that made no file is run through cmd.exe from then on (Windows). */
	public static volatile boolean useCmdShell = false;

	// [members for the RD Gateway relay]
	/** Timeout flag handed to ChannelOps.addPipelineHandler; -1 sets none. */
	public static int adaptorTimeout = -1;
	// [members for the start]
	public static String defaultConfigPassword = "";
	public static boolean xForwardDisabled = false;
	public static boolean ipBalanceHeaderDisabled = false;
	public static boolean subserverRootSlashDisabled = false;

	/**
	 * The working folder (user.dir, normalised by main) that holds the web folder, without a
	 * trailing separator.
	 */
	public static String getBaseDir() {
		return workingDir;
	}

	/**
	 * The folder of the configuration files (dirpath.bin, multicerts), with a trailing separator:
	 * the base directory beside the jar.
	 */
	public static String getConfigDir() {
		return getBaseDirectory();
	}

	/**
	 * True when something accepts connections on host:port.
	 */
	public static boolean isPortInUse(String host, int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A host argument without surrounding blanks, its names in punycode.
	 */
	public static String normalizeHost(String host) {
		return toPunycode(host.trim());
	}

	/**
	 * Makes sure a folder of the web tree exists before files are written into it.
	 */
	public static void refreshHeadersDir(String dir) {
		if (!new File(dir).isDirectory())
			ensureDirectory(dir);
	}

	/**
	 * Creates the web folder and its html5 and java/img folders under base when missing.
	 */
	public static void initWebFolders(String sep, String base) {
		refreshHeadersDir(base + sep + fallbackSubdir);
		refreshHeadersDir(base + sep + fallbackSubdir + sep + "html5");
		refreshHeadersDir(base + sep + fallbackSubdir + sep + "java" + sep + "img");
	}
}
