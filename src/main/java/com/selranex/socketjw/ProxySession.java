package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

/**
 * One raw relay from a client (inbound) to its backend (outbound): RemoteHandler creates it, the
 * connect listeners (SslVerifyListener, after SslHandshakeListener for TLS) complete it and
 * RawSessionHandler carries the backend's bytes back. The client's bytes are held until the
 * backend is verified; headerValue follows "SJW" ahead of them.
 */
final class ProxySession {

	final Object lock = new Object();
	volatile Channel inbound;
	volatile Channel outbound = null;
	/** The client side has closed. */
	volatile boolean closed = false;
	final String headerValue;
	int adaptorType = 0;
	Object adaptor = null;
	boolean pooled = false;
	int protocolType = 0;
	String rdpHeaderInfo = "";
	private int state = 0;
	private boolean verified = false;
	private boolean failed = false;
	private boolean closing = false;
	private boolean rdpTls = false;
	private final ChannelBuffer pending = ChannelBuffers.dynamicBuffer();

	ProxySession(Channel inbound, String headerValue) {
		this.inbound = inbound;
		this.headerValue = headerValue;
	}

	void encodeBuffer(int state) {
		this.state = state;
	}

	/**
	 * With null, returns and clears the client's held bytes; otherwise holds the buffer's readable
	 * bytes (unless the session is closing) and returns null.
	 */
	byte[] encodeBuffer(ChannelBuffer buffer) {
		if (buffer != null) {
			if (!closing) pending.writeBytes(buffer);
			return null;
		}
		byte[] b = new byte[pending.readableBytes()];
		pending.readBytes(b);
		pending.clear();
		return b;
	}

	/** True once the backend is verified and has the held bytes: the client's bytes go straight to it. */
	boolean isVerified() {
		return verified;
	}

	void sslDeliveredVerification(boolean verified) {
		this.verified = verified;
	}

	void setConnectFailed(boolean failed) {
		this.failed = failed;
	}

	/** The relay is ending: client bytes are no longer held. */
	void closeSession(boolean closing) {
		synchronized (lock) {
			this.closing = closing;
		}
	}

	/** The backend's negotiation response selected TLS or CredSSP. */
	void setRdpTlsDetected(boolean detected) {
		this.rdpTls = detected;
	}
}
