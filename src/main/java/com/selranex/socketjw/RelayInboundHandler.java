/*
 * Handles the inbound side of a TCP relay. The first received message starts connectOutbound,
 * which builds a ClientBootstrap with buffer sizes taken from the inbound pipeline, may bind a
 * local address, and passes the connect future to OutboundConnectListener. Until that listener
 * sets established, each packet is appended to pendingBytes under connectLock, and afterwards
 * packets are written straight to the outbound channel. Closing is coordinated with
 * RelayOutboundHandler through the closed and outboundClosed flags under this object's monitor.
 * stop and handleStateChange pause and resume outbound reads through the writable flag.
 */
package com.selranex.socketjw;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;

import com.Clock;
import com.Log;

public final class RelayInboundHandler extends SimpleChannelUpstreamHandler implements
		ConnectionHook, Pollable {
	private Clock clock = Clock.create();
	/**
	 * Guarded by writeLock; OutboundConnectListener reads it when the connection completes.
	 */
	volatile boolean writable = true;
	Object writeLock = new Object();
	boolean sessionEnabled = false;
	volatile boolean closed = false;
	volatile boolean outboundClosed = false;
	private volatile boolean exceptionHandled = false;
	private volatile int counter = 0;
	private ChannelBuffer pendingBuffer = null;
	volatile boolean ready = false;
	private long lastActivity = -1;
	private String host = null;
	private int port;
	/**
	 * Guards headerReceived, established and the hand-over of buffered bytes to the outbound
	 * channel.
	 */
	Object connectLock = new Object();
	private String localPrefix = "";
	private String localPort = "";
	private Channel outboundChannel = null;
	Channel inboundChannel = null;
	/**
	 * When above zero, connectOutbound tries to bind a local address and the listener adds a
	 * pipeline handler.
	 */
	protected int bindAttempts = 0;
	/**
	 * Set by the first packet so that only one connect is started.
	 */
	private volatile boolean headerReceived = false;
	volatile boolean established = false;
	volatile boolean connectFailed = false;
	/**
	 * Bytes received before established; guarded by bufferLock.
	 */
	private volatile byte[] pendingBytes = null;
	String tag = null;
	private Object bufferLock = new Object();

	public RelayInboundHandler(Channel inboundChannel, String hostName, int port,
			String tag) {
		this(inboundChannel, hostName, port);
		this.tag = tag;
	}

	public RelayInboundHandler(Channel inboundChannel, String hostName, int port,
			boolean sessionEnabled) {
		this(inboundChannel, hostName, port);
		this.sessionEnabled = sessionEnabled;
	}

	public RelayInboundHandler(Channel inboundChannel, String hostName, int port) {
		this.inboundChannel = inboundChannel;
		this.host = hostName;
		this.port = port;
		// For a local port of 8080 this yields localPrefix "8080:". Both fields stay empty if the
		// channel is closed or the address lookup throws.
		if (inboundChannel.isOpen()) {
			try {
				localPort = ""
						+ ((InetSocketAddress) inboundChannel.getLocalAddress())
								.getPort();
				localPrefix = localPort + ":";
			} catch (Exception ex) {
			}
		}
	}

	// a null buffer drains the pending bytes, otherwise its readable bytes are appended
	byte[] drainBuffer(ChannelBuffer channelBuffer) {
		synchronized (bufferLock) {
			if (channelBuffer == null) {
				byte[] b = pendingBytes;
				pendingBytes = null;
				return b;
			}
			// Appending copies into a new array of the combined length: five pending bytes plus
			// three readable bytes give eight. The source buffer's readerIndex is not advanced,
			// and zero readable bytes leave pendingBytes unchanged.
			byte[] existing = channelBuffer.array();
			int newLength = channelBuffer.readableBytes();
			if (newLength > 0) {
				if (pendingBytes != null) {
					byte[] b = new byte[pendingBytes.length + newLength];
					System.arraycopy(pendingBytes, 0, b, 0, pendingBytes.length);
					System.arraycopy(existing, channelBuffer.readerIndex(), b,
							pendingBytes.length, newLength);
					pendingBytes = b;
				} else {
					byte[] b = new byte[newLength];
					System.arraycopy(existing, channelBuffer.readerIndex(), b, 0,
							newLength);
					pendingBytes = b;
				}
			}
			return null;
		}
	}

	@Override
	public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {

		ChannelBuffer packet = ChannelOps.heapBuffer((ChannelBuffer) e.getMessage());

		// A lock-free check first, then a re-check under connectLock. The first packet starts the
		// connect, and any packets before establishment are only buffered.
		if (!established) {

			boolean connect = false;
			synchronized (connectLock) {
				if (!established) {
					if (headerReceived) {
						drainBuffer(packet);
						return;
					}
					headerReceived = true;
					drainBuffer(packet);
					connect = true;
				}
			}
			if (connect) {
				// Called outside connectLock, so the listener can take that lock when the connect
				// completes.
				connectOutbound(e);
				return;
			}
		}
		// established is set only by the listener, which is added after outboundChannel is
		// assigned, so the field is set here.
		outboundChannel.write(packet);
	}

	private void connectOutbound(final MessageEvent e) {
		// The factory key joins the local prefix, host and port, for example
		// "8080:example.org:443".
		ClientSocketChannelFactory factory = NSIOServer.getChannelFactory(this.localPrefix
				+ host + ":" + port);
		String bindAddress = NSIOServer.bindAddress;
		while (true) {
			ClientBootstrap clientBootstrap = new ClientBootstrap(factory);
			HttpPipeline socketPipeline = (HttpPipeline) e.getChannel()
					.getPipeline();
			clientBootstrap.setOption("sendBufferSize",
					socketPipeline.getSendBufferSize());
			clientBootstrap.setOption("child.sendBufferSize",
					socketPipeline.getSendBufferSize());
			clientBootstrap.setOption("receiveBufferSize",
					socketPipeline.getReceiveBufferSize());
			clientBootstrap.setOption("child.receiveBufferSize",
					socketPipeline.getReceiveBufferSize());
			clientBootstrap.setOption("tcpNoDelay", Boolean.TRUE);
			PipelineFactory pipelineFactory = new PipelineFactory();
			ChannelPipeline clientPipeline = pipelineFactory.getPipeline();
			clientBootstrap.setPipelineFactory(pipelineFactory);
			clientPipeline
					.addLast("handler", new RelayOutboundHandler(inboundChannel, this));
			if (bindAttempts > 0 && bindAddress.length() > 0) {
				boolean bind = false;
				boolean alias = false;
				// "*" asks for a random loopback source address, used only when the host resolves
				// to a 127.x address.
				if (bindAddress.equals("*")) {
					bindAddress = "";
					alias = true;
					String addr = "";
					try {
						InetAddress remoteAddress = InetAddress.getByName(host);
						// check remote address
						addr = remoteAddress.getHostAddress();
						if (addr.startsWith("127.")) {
							bind = true;
						}
					} catch (Throwable ex) {
					}
					if (bind) {
						int count2 = 0;
						// pick a random loopback address
						try {
							Random random = new Random();
							// try to bind address
							for (int counter = 0; counter < 10; counter++) {
								int byte1 = random.nextInt(255);
								if (byte1 < 0) {
									continue;
								}
								int byte2 = random.nextInt(255);
								if (byte2 < 0) {
									continue;
								}
								int byte3 = random.nextInt(255);
								if (byte3 < 0) {
									continue;
								}
								if (byte1 == 0 && byte2 == 0 && byte3 < 10) {
									continue;
								}
								if (byte1 == 255 && byte2 == 255 && byte3 == 255) {
									continue;
								}
								bindAddress = "127." + byte1 + "." + byte2 + "."
										+ byte3;
								if (!addr.equals(bindAddress) || count2 >= 10) {
									break;
								}
								bindAddress = "";
								count2++;
							}
						} catch (Throwable ex) {
						}
					}
				}
				if (bind && bindAddress.length() > 8 || !bind
						&& bindAddress.length() > 0) {
					try {
						ChannelFuture nioFuture = clientBootstrap.connect(
								new InetSocketAddress(host, port), new InetSocketAddress(
										bindAddress, 0));
						outboundChannel = nioFuture.getChannel();
						nioFuture.addListener(new OutboundConnectListener(this, e,
								outboundChannel));
						return;
					} catch (Throwable ex) {
						// The bound connect threw, so the half-built pipeline is emptied before
						// the fallback.
						bindAddress = "";
					}

					// clear pipeline
					try {
						while (clientPipeline.getFirst() != null) {
							clientPipeline.removeFirst();
						}
					} catch (Exception ex) {
					}
				} else {
					bindAddress = "";
				}

				// no address bound
				if (bindAddress.length() <= 0 && (!alias || bind)) {
					Log.write("Failed to set own rdp remote address");
					continue;
				}
			}
			try {
				ChannelFuture nioFuture = clientBootstrap.connect(new InetSocketAddress(
						host, port));
				outboundChannel = nioFuture.getChannel();
				nioFuture.addListener(new OutboundConnectListener(this, e,
						outboundChannel));
				return;
			} catch (Throwable ex) {
				// A synchronous connect failure ends the relay: the inbound channel is closed and
				// the client pipeline is emptied from both ends.
				if (inboundChannel.isConnected()) {
					inboundChannel.close();
				}

				// clear pipeline
				try {
					while (clientPipeline.getFirst() != null) {
						clientPipeline.removeFirst();
					}
				} catch (Exception ex1) {
				}
				try {
					while (clientPipeline.getLast() != null) {
						clientPipeline.removeLast();
					}
				} catch (Exception ex1) {
				}
				return;
			}
		}
	}

	@Override
	public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
	}

	@Override
	public final void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent e) {
	}

	@Override
	public final void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
		// remove session
		HttpPipeline pipeline = (HttpPipeline) ctx.getPipeline();
		try {
			if (pipeline.session != null) {
				pipeline.session = null;
				pipeline.sessionKey = null;
			}
		} catch (Exception ex) {
		}
		// channelClosed ignores repeated calls, so this delegation cannot close twice.
		channelClosed(ctx, e);
	}

	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean lastClosed = this.closed;
		boolean lastOutboundClosed = this.outboundClosed;
		if (!lastClosed) {
			// Sets closed and reads outboundClosed in one block under the monitor that the
			// outbound handler and the connect listener use. At most one side then closes the
			// other.
			synchronized (this) {
				lastClosed = this.closed;
				this.closed = true;
				lastOutboundClosed = this.outboundClosed;
			}
		}
		if (lastClosed) {
			return;
		}
		ctx.getChannel().setAttachment(null);
		Channel outbound = outboundChannel;
		if (outbound != null && !lastOutboundClosed) {
			boolean whileReady = this.ready;
			if (!whileReady) {
				synchronized (connectLock) {
					whileReady = this.ready;
				}
			}
			// After the first write the outbound channel is closed once pending writes flush.
			// Before it, a connected channel is closed at once.
			if (whileReady) {
				ChannelOps.closeOnFlush(outbound);
			} else if (outbound.isConnected()) {
				outbound.close();
			}
		}
		ChannelOps.scheduleCleanup(this);
	}

	@Override
	public final boolean isReady() {
		// Never idle before the first flushOutput() (the touch). After that, the relay counts as idle once more than
		// 10000 Clock units pass without a touch.
		if (lastActivity > -1 && clock.now() - lastActivity > 10000) {
			// When idle, both channel fields are cleared and any channel still open is closed
			// before reporting true.
			Channel inbound = inboundChannel;
			Channel outbound = outboundChannel;
			inboundChannel = null;
			outboundChannel = null;
			if (inbound != null && inbound.isOpen()) {
				try {
					inbound.close();
				} catch (Exception ex) {
				}
				Log.write("Clean unexpected open channel inbound");
			}
			if (outbound != null && outbound.isOpen()) {
				try {
					outbound.close();
				} catch (Exception ex) {
				}
				Log.write("Clean unexpected open channel outbound in inbound");
			}
			return true;
		}
		return false;
	}

	@Override
	public final void flushOutput() {
		lastActivity = clock.now();
	}

	@Override
	public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		boolean exception = this.exceptionHandled;
		boolean close = this.closed;
		// Only the first exception acts, and only on a channel that is not already closed and is
		// still connected.
		if (!exception) {
			synchronized (this) {
				exception = this.exceptionHandled;
				this.exceptionHandled = true;
				close = this.closed;
			}
		}
		if (!exception && !close && e.getChannel().isConnected()) {
			e.getChannel().close();
		}
	}

	@Override
	public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {
	}

	@Override
	public final void handleStateChange(ChannelHandlerContext ctx,
			boolean writabilityChanged) {
		// The argument is not consulted: any call marks the inbound side writable and resumes
		// outbound reads.
		synchronized (writeLock) {
			writable = true;
		}
		Channel outbound = outboundChannel;
		if (outbound != null && outbound.isOpen()) {
			ChannelOps.setReadable(outbound, true);
		}
	}

	@Override
	public final void stop() {
		// Pauses outbound reads and records the state that OutboundConnectListener checks when the
		// connection completes.
		synchronized (writeLock) {
			writable = false;
		}
		Channel outbound = outboundChannel;
		if (outbound != null && outbound.isOpen()) {
			ChannelOps.setReadable(outbound, false);
		}
	}

}
