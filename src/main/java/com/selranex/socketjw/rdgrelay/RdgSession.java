package com.selranex.socketjw.rdgrelay;

import com.selranex.socketjw.CatchHandler;
import com.selranex.socketjw.ChannelOps;
import com.selranex.socketjw.ConnectionHook;
import com.selranex.socketjw.HttpProxyHandler;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.PipelineFactory;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

/**
 * One client tunnel of the RD Gateway transport (MS-TSGU), the part the two session kinds share:
 * BufferSizedPipeline (HTTP, an RDG_OUT_DATA request for the server's packets and an RDG_IN_DATA
 * request whose body carries the client's) and RdgWebSocketSession (websocket). As last handler of
 * the client channel it answers the handshake, tunnel, tunnel-auth and channel packets, connects
 * the channel to the RDP host of rdgp.bin (NSIOServer.rdgHost:rdgPort) with the relay handler and
 * connect listener, holds the client's data until that connection is up, then relays it; a
 * close-channel packet closes both sides.
 */
public abstract class RdgSession extends SimpleChannelUpstreamHandler implements ConnectionHook {

	/** The path of gateway requests. */
	public static final String PATH = "/remoteDesktopGateway/";

	/** HTTP sessions waiting for their RDG_IN_DATA request, by RDG-Connection-Id. */
	private static final ConcurrentHashMap<String, BufferSizedPipeline> outChannels = new ConcurrentHashMap<String, BufferSizedPipeline>();

	volatile boolean closed = false;
	Channel clientChannel = null;
	int pipelineMode = 0;
	Object pipelineHandler = null;
	final Object lock = new Object();
	private volatile Channel rdg = null;
	private int state = 0;
	private boolean connected = false;
	private boolean failed = false;
	private boolean closing = false;
	private boolean firstPacketFlag = false;
	private final ChannelBuffer pending = ChannelBuffers.dynamicBuffer();
	private final ChannelBuffer input = ChannelBuffers.dynamicBuffer(ByteOrder.LITTLE_ENDIAN, 256);

	/** The session whose client channel takes the server's packets. */
	abstract RdgSession replySession();

	/** A packet for the client as written to its channel. */
	abstract Object frame(ChannelBuffer packet);

	/** The relay handler for the connection to the RDP host. */
	abstract ChannelHandler newHandler(Channel rdg);

	abstract ChannelFutureListener newListener(Channel rdg);

	/** Turns the relay handler's relaying off (called under lock). */
	abstract void stopRelaying();

	/**
	 * Takes over a request to PATH: a websocket upgrade or RDG_OUT_DATA becomes a session on its
	 * channel, an RDG_IN_DATA request joins the RDG_OUT_DATA session of the same RDG-Connection-Id;
	 * anything else is closed.
	 */
	public static void accept(ChannelHandlerContext ctx, HttpRequest request) {
		final Channel ch = ctx.getChannel();
		final String id = request.headers().get("RDG-Connection-Id");
		final String method = request.getMethod().getName();
		final BufferSizedPipeline parent = method.equals("RDG_IN_DATA") && id != null ? outChannels.remove(id) : null;
		if ("websocket".equalsIgnoreCase(request.headers().get("Upgrade"))) {
			WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(
					"ws://" + request.headers().get("Host") + request.getUri(), null, false);
			WebSocketServerHandshaker handshaker = factory.newHandshaker(request);
			if (handshaker == null) {
				factory.sendUnsupportedWebSocketVersionResponse(ch);
				return;
			}
			takeOver(ctx, new RdgWebSocketSession());
			handshaker.handshake(ch, request);
		} else if (method.equals("RDG_OUT_DATA") && id != null) {
			BufferSizedPipeline out = new BufferSizedPipeline();
			outChannels.put(id, out);
			takeOver(ctx, out);
			ChannelOps.write(ch, ChannelBuffers.copiedBuffer("HTTP/1.1 200 OK\r\nCache-Control: no-cache\r\n\r\n",
					StandardCharsets.US_ASCII));
		} else if (parent != null) {
			BufferSizedPipeline in = new BufferSizedPipeline();
			in.parent = parent;
			takeOver(ctx, in);
		} else {
			ChannelOps.close(ch);
		}
	}

	/** Leaves the channel to the session: no request guard, no byte catcher, no router. */
	private static void takeOver(ChannelHandlerContext ctx, RdgSession session) {
		ChannelPipeline p = ctx.getPipeline();
		for (String name : new String[] { "httperror", "httpcatch" }) {
			ChannelHandler h = p.get(name);
			if (h instanceof HttpProxyHandler)
				((HttpProxyHandler) h).reset();
			else if (h instanceof CatchHandler)
				((CatchHandler) h).dispose();
			if (h != null)
				p.remove(h);
		}
		session.clientChannel = ctx.getChannel();
		p.replace(ctx.getHandler(), "rdg", session);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		Object msg = e.getMessage();
		if (msg instanceof HttpChunk) {
			received(((HttpChunk) msg).getContent());
		} else if (msg instanceof BinaryWebSocketFrame) {
			received(((WebSocketFrame) msg).getBinaryData());
		} else if (msg instanceof PingWebSocketFrame) {
			ChannelOps.write(ctx.getChannel(), new PongWebSocketFrame(((WebSocketFrame) msg).getBinaryData()));
		} else if (msg instanceof CloseWebSocketFrame) {
			ChannelOps.close(ctx.getChannel());
		}
	}

	/**
	 * Client gone: the session is closed and so is its connection to the RDP host, whose relay
	 * handler then sends the close packet to the client.
	 */
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		closed = true;
		outChannels.values().remove(this);
		ChannelOps.close(rdg);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		ChannelOps.close(e.getChannel());
	}

	/** Cuts the client's bytes into packets (type, reserved, length: 2, 2 and 4 bytes, low byte first). */
	private void received(ChannelBuffer data) {
		input.writeBytes(data);
		int length;
		while (input.readableBytes() >= 8
				&& input.readableBytes() >= (length = Math.max(8, input.getInt(input.readerIndex() + 4)))) {
			packet(input.readBytes(length));
		}
		input.discardReadBytes();
	}

	private void packet(ChannelBuffer p) {
		switch (p.getUnsignedShort(0)) {
		case 0x01: // handshake request: version 1.0, no error, no extended authentication
			ChannelBuffer handshake = response(0x02, 18);
			handshake.setByte(12, 1);
			reply(handshake);
			break;
		case 0x04: // tunnel create
			reply(response(0x05, 18));
			break;
		case 0x06: // tunnel authorisation
			reply(response(0x07, 16));
			break;
		case 0x08: // channel create: the RDP host is the one of rdgp.bin
			reply(response(0x09, 16));
			connect();
			break;
		case 0x0a: // data: 2-byte length at 8, payload from 10
			ChannelBuffer data = p.slice(10, p.getUnsignedShort(8));
			synchronized (lock) {
				if (connected)
					ChannelOps.write(rdg, data);
				else if (!closing)
					pending.writeBytes(data);
			}
			break;
		case 0x10: // close channel
			Channel r;
			synchronized (lock) {
				stopRelaying();
				r = rdg;
			}
			reply(response(0x11, 12));
			ChannelOps.close(r);
			ChannelOps.closeOnFlush(replySession().clientChannel);
			ChannelOps.closeOnFlush(clientChannel);
			break;
		default: // keep-alive and others
		}
	}

	/** A packet of the given type and length, zero after its header (no error, no fields). */
	private static ChannelBuffer response(int type, int length) {
		ChannelBuffer b = ChannelBuffers.buffer(ByteOrder.LITTLE_ENDIAN, length);
		b.writeShort(type);
		b.writeShort(0);
		b.writeInt(length);
		b.writerIndex(length);
		return ChannelBuffers.wrappedBuffer(b.array()); // the websocket encoder takes big-endian buffers only
	}

	private void reply(ChannelBuffer packet) {
		ChannelOps.write(replySession().clientChannel, frame(packet));
	}

	/** Connects to the RDP host with reads of the client paused; the connect listener resumes them. */
	private void connect() {
		Channel r;
		ChannelPipeline p = new PipelineFactory().getPipeline();
		r = NSIOServer.getChannelFactory(NSIOServer.rdgHost + ":" + NSIOServer.rdgPort).newChannel(p);
		p.addLast("rdg", newHandler(r));
		synchronized (lock) {
			rdg = r;
		}
		replySession().rdg = r;
		ChannelOps.setReadable(clientChannel, false);
		r.getConfig().setOption("tcpNoDelay", Boolean.TRUE);
		r.connect(new InetSocketAddress(NSIOServer.rdgHost, NSIOServer.rdgPort)).addListener(newListener(r));
	}

	/** Output to the client is over the high-water mark: reading from the RDP host pauses. */
	@Override
	public void stop() {
		Channel r = rdg;
		if (r != null)
			ChannelOps.setReadable(r, false);
	}

	/** Output to the client has drained: reading from the RDP host resumes. */
	@Override
	public void handleStateChange(ChannelHandlerContext ctx, boolean readable) {
		Channel r = rdg;
		if (r != null)
			ChannelOps.setReadable(r, true);
	}

	void setState(int state) {
		this.state = state;
	}

	/** The client's data held until the connection came up, emptied; the argument is unused (null). */
	byte[] buildResponse(Object unused) {
		byte[] b = new byte[pending.readableBytes()];
		pending.readBytes(b);
		pending.clear();
		return b;
	}

	void setConnected(boolean connected) {
		this.connected = connected;
	}

	void setFailed(boolean failed) {
		this.failed = failed;
	}

	/** Marks the session as closing: client data no longer waits for the connection. */
	void markClosing(boolean closing) {
		synchronized (lock) {
			this.closing = closing;
		}
	}

	/** Notes that the RDP host's negotiation response selected TLS or CredSSP. */
	void setFirstPacketFlag(boolean flag) {
		this.firstPacketFlag = flag;
	}
}
