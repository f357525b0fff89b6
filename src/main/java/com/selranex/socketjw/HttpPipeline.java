package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.DefaultChannelPipeline;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * The pipeline of every gateway channel. Besides the handlers it holds the per-connection state
 * the handlers share: client and session details, the count of bytes queued for writing (kept by
 * its BackpressureHandler), the readable flag and the socket buffer sizes.
 */
public class HttpPipeline extends DefaultChannelPipeline {

	public String origin = "";
	public String contextRoot = "";
	public String clientHost = "";
	public int localPort = 0;
	public String sessionId = "";
	public int sslLayers = 0;
	public String hostPath = "";
	public String basePath = "";
	public String remoteHost = "";
	public int remotePort = 0;
	public String localHost = "";
	public String localScheme = "";
	public int addSn810 = 0;
	public int activeSessions = 0;
	/** Stored Referer header, null while none was seen. */
	public String referer = null;
	public String clientIp = "";
	public String host = "";
	public int clientPort = 0;
	public int sslPort = 0;
	public boolean forwarded = false;
	public String token = "";

	private final AtomicInteger pending = new AtomicInteger();
	private volatile BackpressureHandler backpressure = null;
	private final Object readableLock = new Object();
	private volatile boolean readable = true;
	private volatile int sendBufferSize = 32 * 1024;
	private volatile int receiveBufferSize = 32 * 1024;

	public HttpPipeline() {
	}

	private volatile ThrottleHandler throttle = null;

	/**
	 * A pipeline with the given ThrottleHandler as its first handler ("outbound"); with null it
	 * has none (the 001 code's ChannelPipelineImpl/ConfigurablePipeline).
	 */
	public HttpPipeline(ThrottleHandler throttle) {
		if ((this.throttle = throttle) != null) addFirst("outbound", throttle);
	}

	/** The ThrottleHandler leaves the pipeline (null) when its channel closes. */
	public final void setThrottleHandler(ThrottleHandler handler, boolean closing) {
		throttle = handler;
	}

	/**
	 * Records under the readable lock whether ch, a channel of this pipeline, should read; returns
	 * ch for applyWriteInterest, which a ThrottleHandler calls outside its own lock.
	 */
	public final Channel setWriteInterest(boolean interest, Channel ch) {
		synchronized (readableLock) {
			readable = interest;
		}
		return ch;
	}

	/** Turns reading of ch on or off as setWriteInterest last recorded. */
	public final void applyWriteInterest(Channel ch) {
		synchronized (readableLock) {
			ch.setReadable(readable);
		}
	}

	/**
	 * A pipeline with its own BackpressureHandler; channel id 2 marks the outbound side.
	 */
	public HttpPipeline(int channelId) {
		backpressure = new BackpressureHandler(channelId);
	}

	/**
	 * The BackpressureHandler of this pipeline, to be added as its first handler.
	 */
	public final BackpressureHandler getOutboundHandler() {
		return backpressure;
	}

	/**
	 * Learns the connection's addresses when it connects: the client's (clientIp, clientHost,
	 * remoteHost, clientPort, remotePort) and the listener's (localHost, localPort, and
	 * sslPort plus the "SSL:" localScheme on a TLS pipeline).
	 */
	@Override
	public void sendUpstream(ChannelEvent e) {
		if (e instanceof ChannelStateEvent && ((ChannelStateEvent) e).getState() == org.jboss.netty.channel.ChannelState.CONNECTED
				&& ((ChannelStateEvent) e).getValue() != null) {
			try {
				InetSocketAddress remote = (InetSocketAddress) e.getChannel().getRemoteAddress();
				InetSocketAddress local = (InetSocketAddress) e.getChannel().getLocalAddress();
				clientIp = clientHost = remoteHost = remote.getAddress().getHostAddress();
				clientPort = remotePort = remote.getPort();
				localHost = local.getAddress().getHostAddress();
				localPort = local.getPort();
				if (get(SslHandler.class) != null) {
					sslPort = localPort;
					localScheme = "SSL:";
				}
			} catch (Exception ex) {
			}
		}
		super.sendUpstream(e);
	}

	public final void setBackpressure(BackpressureHandler handler) {
		backpressure = handler;
	}

	/**
	 * False while the BackpressureHandler holds more than its high water mark, or the ThrottleHandler
	 * has suspended writes.
	 */
	public final boolean isWritable() {
		BackpressureHandler handler;
		ThrottleHandler t;
		return ((handler = backpressure) == null || handler.canWrite()) && ((t = throttle) == null || t.isActive());
	}

	/** Counts bytes queued for writing. */
	public final void add(int bytes) {
		pending.addAndGet(bytes);
	}

	/** Removes written bytes from the count. */
	public final void release(int bytes) {
		pending.addAndGet(-bytes);
	}

	/** Bytes queued for writing and not yet written. */
	public final int pending() {
		return pending.get();
	}

	public final int pendingCount() {
		return pending();
	}

	public final Object getReadableLock() {
		return readableLock;
	}

	public final boolean isReadableSet() {
		return readable;
	}

	public final void setReadableFlag(boolean readable) {
		this.readable = readable;
	}

	public final int getSendBufferSize() {
		return sendBufferSize;
	}

	public final void setSendBufferSize(int size) {
		sendBufferSize = size;
	}

	public final int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public final void setReceiveBufferSize(int size) {
		receiveBufferSize = size;
	}

	/** False keeps a relay from this connection from sending its "SJW" header. */
	public boolean prefixEnabled = true;
	/** Relay session of this connection and its key in NSIOServer.sessions, kept while sessionLimit is above 0. */
	public String session = null;
	public String sessionKey = null;
	public int sessionLimit = 0;
}
