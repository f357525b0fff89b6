/*
 * Starts and stops a Netty NIO HTTP server that serves static files from a root directory. start()
 * registers the instance in the shared server list, builds a ServerBootstrap with buffer options
 * taken from NSIOServer, reads the root and address from its arguments, installs a
 * FileServerPipelineFactory for that root and binds. stop() closes the bound channel and releases
 * the bootstrap's external resources, and closeChannel() closes the channel alone. The running
 * flag and the lock keep stop() from tearing down twice.
 */
package org.jboss.netty.a.a.a;

import com.Log;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.ServerLifecycle;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.AdaptiveReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

public final class FileServer implements ServerLifecycle {

	/**
	 * Monitor for stop(), so that two concurrent stop() calls cannot both release the bootstrap.
	 */
	private Object lock = new Object();
	private Channel channel = null;
	/**
	 * Set by start() and cleared by the first stop(); a stop() that sees false does nothing.
	 */
	private volatile boolean running = false;
	/**
	 * Used when start() gets no second argument.
	 */
	private int port = 81;
	private String root = "";
	private ServerBootstrap bootstrap = null;

	/**
	 * @param args Arguments for root dir and listening port.
	 * */
	public final void start(final String args[]) {
		// Set before binding, so a stop() after a failed bind still runs its teardown.
		this.running = true;
		if (NSIOServer.instances != null) {
			try {
				NSIOServer.instances.add(this);
			} catch (Exception csx) {
			}
		}
		// Default bind host; a "host:port" second argument replaces it.
		String serverIp = NSIOServer.primaryHost;
		// Configure the server.
		ExecutorService bossExecutor = Executors.newCachedThreadPool();
		ExecutorService workerExecutor = Executors.newCachedThreadPool();
		ServerBootstrap bootstrap = new ServerBootstrap(
				new NioServerSocketChannelFactory(bossExecutor, workerExecutor));

		this.bootstrap = bootstrap;
		if (NSIOServer.receiveBufferSize >= 0) {
			bootstrap.setOption("receiveBufferSize",
					NSIOServer.receiveBufferSize);
			bootstrap.setOption("child.receiveBufferSize",
					NSIOServer.receiveBufferSize);
		}
		if (NSIOServer.sendBufferSize >= 0) {
			bootstrap.setOption("sendBufferSize", NSIOServer.sendBufferSize);
			bootstrap.setOption("child.sendBufferSize",
					NSIOServer.sendBufferSize);
		}
		// Caps the adaptive receive predictor; it follows the send buffer size when one is
		// configured, else 32768 bytes.
		int staticFilesBufferSize = 32768;
		if (NSIOServer.sendBufferSize >= 0) {
			staticFilesBufferSize = NSIOServer.sendBufferSize;
		}
		// Arguments are minimum 64, initial 1024 and maximum staticFilesBufferSize, so each read
		// buffer starts at 1024 bytes and adapts between those bounds.
		AdaptiveReceiveBufferSizePredictorFactory recvSize = new AdaptiveReceiveBufferSizePredictorFactory(
				64, 1024, staticFilesBufferSize);
		bootstrap.setOption("receiveBufferSizePredictorFactory", recvSize);
		try {
			bootstrap.setOption("receiveBufferSizePredictor",
					recvSize.getPredictor());
		} catch (Exception csx) {
			Log.log("receiveBufferSizePredictor error hsfs >> "
					+ csx.getMessage());
		}
		AdaptiveReceiveBufferSizePredictorFactory recvSizeChild = new AdaptiveReceiveBufferSizePredictorFactory(
				64, 1024, staticFilesBufferSize);
		bootstrap.setOption("child.receiveBufferSizePredictorFactory",
				recvSizeChild);
		try {
			bootstrap.setOption("child.receiveBufferSizePredictor",
					recvSizeChild.getPredictor());
		} catch (Exception csx) {
			Log.log("child.receiveBufferSizePredictor error hsfs >> "
					+ csx.getMessage());
		}
		if (args.length > 0) {
			this.root = args[0];
			// Trailing separators are dropped, e.g. "/srv/www//" becomes "/srv/www"; "/" becomes
			// empty and falls back to the base directory.
			while (this.root.endsWith("\\") || this.root.endsWith("/")) {
				this.root = this.root.substring(0, this.root.length() - 1);
			}
			if (this.root.length() == 0) {
				this.root = NSIOServer.getBaseDirectory();
			}
		}
		if (args.length > 1) {
			String portStr = args[1];
			int ix = portStr.indexOf(":");
			if (ix >= 0) {
				serverIp = portStr.substring(0, ix);
				portStr = portStr.substring(ix + 1);
			}
			this.port = Integer.parseInt(portStr);
		}
		// Must come after the argument parsing, since the factory takes the final root.
		bootstrap.setPipelineFactory(new FileServerPipelineFactory(this.root));
		InetSocketAddress primaryAddress = null;
		// Bind order: without the global listener, try host:port first and stop on success, then
		// the wildcard address; with it, try the wildcard first and host:port only if that fails.
		if (!NSIOServer.globalIpListener) {
			primaryAddress = NSIOServer.createSocketAddress(serverIp, port);
		}
		if (primaryAddress != null) {
			try {
				this.channel = bootstrap.bind(primaryAddress);
				Log.log("JWTS FILE SERVER AT: " + serverIp + ":" + port);
				return;
			} catch (Exception sx) {
				Log.log("Failed to bind at: " + serverIp + ":" + port);
			}
		}
		try {// Bind on the wildcard address.
			this.channel = bootstrap.bind(new InetSocketAddress(port));
			Log.log("JWTS FILE SERVER AT: " + port);
		} catch (Exception s) {
			Log.log("Fail to bind locally at: " + serverIp + ":" + port);
			InetSocketAddress secondaryAddress = null;
			if (NSIOServer.globalIpListener) {
				secondaryAddress = NSIOServer.createSocketAddress(serverIp,
						port);
			}
			// No fallback address when the global listener is off, so the server stays unbound.
			if (secondaryAddress == null) {
				return;
			}
			try {
				this.channel = bootstrap.bind(secondaryAddress);
				Log.log("JWTS FILE SERVER AT: " + serverIp + ":" + port);
			} catch (Exception sx) {
				Log.log("Failed to bind at: " + serverIp + ":" + port);
			}
		}
	}

	@Override
	public final void closeChannel() {
		// Closes only the listening channel; the bootstrap and its thread pools stay alive and
		// running is unchanged, so stop() still performs the full teardown.
		try {
			if (this.channel != null) {
				this.channel.close();
				this.channel = null;
			}
		} catch (Exception cex) {
		}
	}

	@Override
	public final void stop() {
		// The channel is read before taking the lock and closed before the bootstrap is released.
		// Only the first caller passes the running check.
		Channel ch = this.channel;
		final Object lock = this.lock;
		synchronized (lock) {
			final boolean running = this.running;
			if (!running) {
				return;
			}
			this.running = false;
			Log.log("JWTS FILE server shutting down: " + this.port);
			if (ch != null) {
				ch.close().awaitUninterruptibly();
			}
			// Shuts down the executors the bootstrap was built with; after this the instance
			// cannot bind again until start() builds a new bootstrap.
			this.bootstrap.releaseExternalResources();
			this.channel = null;
			this.bootstrap = null;
		}
		if (ch != null) {
			ch.close();
		}
	}
}
