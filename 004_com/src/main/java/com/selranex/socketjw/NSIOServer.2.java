package com.selranex.socketjw;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.AdaptiveReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public class NSIOServer implements ServerBase
{
	public static String documentEncoding = "";

	public static volatile int activeCount = 0;

	public static String defaultCharset = "";

	public static Object cacheLock = new Object();

	/** CGI script directory path */
	public static String cgiPath = "/cgi-bin/";

	public static String prefix = "";

	/** Lock for the TLS state refresh */
	private static final Object tlsLock = new Object();

	/** Lock guarding the SSL key material */
	public static final Object keyLock = new Object();

	/** Fallback base directory path */
	private static String fallbackDir = "";

	/** Separator used when building file paths */
	public static String fileSeparator;

	public static long startTime;

	public static long lastPollTime;

	public static volatile boolean offscreenCacheDisabled;

	public static volatile boolean debugMode;

	public static volatile String host;

	/** Whether TCP_NODELAY is enabled */
	private static volatile boolean tcpNoDelay;

	/** Socket receive buffer size, negative for the default */
	public static volatile int receiveBufferSize;

	/** Socket send buffer size, negative for the default */
	public static volatile int sendBufferSize;

	public static volatile boolean running;

	protected static volatile boolean ready;

	/** Shared request router, created by the first web server instance */
	public static RequestRouter pipelineState;

	/** Cached base directory path */
	public static String cachedBaseDir;

	/** Fallback subdirectory name */
	public static String fallbackSubdir;

	/** Thread pool shut down together with the server */
	private static ExecutorService threadPool;

	/** Lock for the pipeline state initialization */
	private static Object stateLock;

	/** Set when tls.bin is missing from the base directory */
	public static boolean tlsDisabled;

	/** Netty server bootstrap instance */
	private ServerBootstrap bootstrap = null;

	/** Boss thread executor for Netty */
	private ExecutorService bossExecutor = null;

	/** Worker thread executor for Netty */
	private ExecutorService workerExecutor = null;

	/** Server channel (listening socket) */
	private Channel serverChannel = null;

	/** Bind address for this server instance */
	private String bindAddress2 = "";

	/** Whether this server instance has been started */
	private volatile boolean started = false;

	/** Server port */
	private int port;

	/** SSL enabled flag */
	private boolean sslEnabled = false;

	/** Server settings; entries 2 and 3 may hold the cert.jks passwords */
	private String[] credentials;

	/** Registry of created server instances */
	public static ArrayList<ServerBase> instances;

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
			if (createFolder(rootPath + fileSep + destPath))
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
							writer.setOutput(imgOut);
							IIOImage iioImage = new IIOImage(tileImage, null, null);
							writer.write(null, iioImage, null);
							imgOut.flush();
							baos.flush();
							byte[] tileBytes = baos.toByteArray();
							imgOut.close();
							writer.dispose();
							FileOutputStream fos;
							(fos = new FileOutputStream(rootPath + fileSep + destPath + fileSep + imageName + "_" + tileName + ".png")).write(tileBytes);
							fos.close();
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
		inputStream.close();
		return fileData;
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
				java.net.URL resourceUrl = new ResourceAnchor().getClass().getClassLoader().getResource("dummy.txt");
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
						org.jboss.netty.a.b.a_2.c = keyBytes;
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
						org.jboss.netty.a.b.a_2.a = credentials[2];
						org.jboss.netty.a.b.a_2.b = credentials[3];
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
				org.jboss.netty.a.b.c_2.c();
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

			server.bootstrap.setPipelineFactory(new ServerPipelineFactory());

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
	public final void shutdown()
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
}
