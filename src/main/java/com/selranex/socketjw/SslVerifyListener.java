/*
 * Completes an outbound connection for a ProxySession after its SSL work. On success it can
 * require that the peer certificate key on sslHandlers[1] matches the local certificate key on
 * sslHandlers[0], then installs the adaptor, records pooled sessions in NSIOServer.sessions,
 * writes an optional SJW-prefixed header plus the session's encoded buffer, and enables reading on
 * both channels. On failure it marks the session connect-failed, closes it and logs a message that
 * includes failureStage. The header buffer is built once in the constructor, and every completion
 * clears the fields.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;

import com.Log;
import com.selranex.socketjw.codec.Base64;
import com.selranex.socketjw.connect.AbstractConnectListener;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.ssl.SslHandler;

final class SslVerifyListener extends AbstractConnectListener {

	private ProxySession session;
	private MessageEvent event;
	private SslHandler[] sslHandlers;
	/**
	 * Stays -1 with the four-argument constructor. A positive stage changes the failure log text
	 * and also closes the outbound channel on failure.
	 */
	private int failureStage = -1;
	/**
	 * Set only during the recursive call after a key mismatch, so that the call skips the first
	 * branch and reaches the failure branch.
	 */
	private String errorDetail = "";
	
	private ChannelBuffer pendingBuffer = null;
	
	SslVerifyListener(final ProxySession session, final MessageEvent event, final Channel outbound, final SslHandler[] sslHandlers) {
		super();
		this.session = session;
		this.event = event;
		this.channel = outbound;
		this.sslHandlers = sslHandlers;
		
		// Reads session.headerValue under session.lock, so the session must be non-null when
		// constructed.
		pendingBuffer = this.buildHeaderBuffer();
	}
		
	SslVerifyListener(final ProxySession session, final MessageEvent event, final Channel outbound, final SslHandler[] sslHandlers, final int failureStage) {
		this(session, event, outbound, sslHandlers);
		this.failureStage = failureStage;
	}
	
	/**
	 * A buffer is built only when NSIOServer.noPrefix is off, the session has a header
	 * value, and the inbound pipeline does not have prefixEnabled off. Otherwise this returns null.
	 * If the pipeline cast throws, sendProxy stays true.
	 */
	private ChannelBuffer buildHeaderBuffer() {
		ChannelBuffer pendingBuffer = null;
		
		if (!NSIOServer.noPrefix) {
			String hdp = null;		
			synchronized (session.lock) { hdp = session.headerValue; }
			if (hdp != null) {
				boolean sendProxy = true;
				try {
					HttpPipeline p = (HttpPipeline)this.session.inbound.getPipeline();
					if (!p.prefixEnabled) { sendProxy = false; }
				} catch (Exception e) {
				}

				if (sendProxy) {
					// set signature here
					String sig = "SJW"+hdp;
					byte[] bsig = null;
					// Falls back to the platform default charset if Cp1252 is unavailable.
					try { bsig = sig.getBytes("Cp1252"); } catch (Exception e) { bsig = sig.getBytes(); }
					// The three prefix bytes alone do not yield a buffer. For example, a header of
					// "ab" gives 5 bytes and is sent.
					if (bsig.length > 3) {
						pendingBuffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bsig);
					}
				}
			}
		}
		return pendingBuffer;

	}
	
	@Override
	public final boolean attachChannel(final Channel outbound) {
		if (this.session == null || this.session.inbound == null || !this.session.inbound.isOpen() || this.session.closed) return false;
		
		session.outbound = outbound;
		channel = outbound;
		
		return true;
	}

	@Override
	public final boolean isFinished() {
		if (this.session == null) return false;
		if (!(this.session == null || this.session.inbound == null || !this.session.inbound.isOpen() || this.session.closed))
			return false;
		
		return true;
	}
	
	@Override
	public final void operationComplete(final ChannelFuture future) {
					
		// The session is gone, so a successful connect's channel is closed and all references are
		// dropped.
		if (errorDetail.length() <= 0 && (session == null || session.closed || session.inbound == null)) {
			
			event = null;

			try { if (future == null || future.isSuccess()) { if (this.channel != null && this.channel.isOpen()) ChannelOps.close(this.channel); } } catch (Exception e) { }
			
			channel = null;
			session = null;
			
			sslHandlers = null;
			
			pendingBuffer = null;
			
			return;
			
		} else if (future != null && future.isSuccess()) {
			
			if (sslHandlers != null) {
				String errorBechmark = "";
				try {
					// Compares the encoded public keys byte for byte. A null key, a length
					// difference, a differing byte or an exception each set errorBechmark to a
					// numbered reason.
					byte[] keyServer = sslHandlers[0].getEngine().getSession().getLocalCertificates()[0].getPublicKey().getEncoded();
					if (keyServer != null) {
						byte[] keyClient = null;
						try {
							keyClient = sslHandlers[1].getEngine().getSession().getPeerCertificates()[0].getPublicKey().getEncoded();
							
							if (keyClient == null) { 
								errorBechmark = "0 - bad cert zero"; 
							} else if (keyServer.length != keyClient.length) { 
								errorBechmark = "1 - bad length of certificate " + keyServer.length + ":" + keyClient.length; 
							} else {
								for (int keyi=0; keyi<keyClient.length; keyi++) {
									if (keyServer[keyi] != keyClient[keyi]) { 
										errorBechmark = "2 - bad result while comparing certificates " + keyi + " > " + keyServer[keyi] + ":" + keyClient[keyi]; 
										break;
									}
								}
							}
							// A mismatch is forgiven when the peer key's Base64 form appears with
							// a comma on each side. The list must therefore wrap every key in
							// commas: ",K1,K2," matches both K1 and K2.
							if (errorBechmark.length() > 0 && keyClient != null && NSIOServer.allowedPeerKeys.length() > 0) { 
								try { if (NSIOServer.allowedPeerKeys.indexOf(","+Base64.encode(keyClient)+",") >= 0) errorBechmark = ""; } catch (Exception e1) { }
							}
						} catch (Exception e) {
							errorBechmark = "3 - cert main exception " + e.getMessage(); 
						}
					}
				} catch (Exception e) {
					errorBechmark = "4 - local cert exception " + e.getMessage();
				}

				// The recursive call with a null future runs the failure branch and clears all
				// fields; errorDetail is reset afterwards.
				if (errorBechmark.length() > 0) {
					errorDetail = errorBechmark+"<br />";
					Log.info("HDPIHC_SSL error > "+errorBechmark);
					this.operationComplete(null);
					errorDetail = "";
					return;
				}
			}
			
			final Channel connectedInbound = session.inbound;
			final ChannelPipeline inboundPipeline = connectedInbound.getPipeline();

			// apply adaptor inbound pipeline changes
			if (session.adaptorType > 0) {
				try {
					// If installing the adaptor throws, the error is swallowed and session.adaptor
					// is left as it was.
					session.adaptor = ChannelOps.addPipelineHandler((HttpPipeline)connectedInbound.getPipeline(), session.adaptorType, this.channel, null, (NSIOServer.adaptorTimeout>-1));
				} catch (Exception e) { }
			}

			// Refreshes the existing SessionEntry for this sessionKey, or adds one, but only when
			// sessionLimit is positive and the inbound channel is open.
			if (session.pooled) {
				try {
					final HttpPipeline p = (HttpPipeline)inboundPipeline;
					if (p.sessionLimit > 0 && p.session != null && connectedInbound.isOpen()) {
						final SessionEntry plr = NSIOServer.sessions.get(p.sessionKey);
						if (plr != null) {
							plr.update(p.session, connectedInbound);
						} else {
							NSIOServer.sessions.put(p.sessionKey, new SessionEntry(p.sessionKey, p.session, connectedInbound));
						}
					}
				} catch (Exception e) { }
			}
			
			// The header buffer is taken and cleared, so it is written at most once.
			final ChannelBuffer initBuffer = this.pendingBuffer;
			this.pendingBuffer = null;
			
			final ChannelBuffer initBufferEncoded;
			final ChannelBuffer initAhead;
			// Encoding and marking verification delivered happen under one lock, with the header,
			// when present, placed ahead of the encoded bytes in a single composite buffer.
			synchronized (session.lock) {
				session.encodeBuffer(1);
				initBufferEncoded = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, session.encodeBuffer(null));
				
				if (initBuffer != null) {
					initAhead = ChannelBuffers.wrappedBuffer(new ChannelBuffer[] { initBuffer, initBufferEncoded });
				} else {
					initAhead = initBufferEncoded;
				}
				session.sslDeliveredVerification(true);
			}

			ChannelOps.write(this.channel, initAhead);

			// If the session died meanwhile, closeOnFlush still lets the bytes just written drain
			// before closing.
			if (session.inbound != null && connectedInbound.isOpen() && !session.closed) {		
				ChannelOps.setReadable(this.channel, true);
				ChannelOps.setReadable(connectedInbound, true);
			} else {
				ChannelOps.closeOnFlush(this.channel);
			}
			
		// some failure on connect or channel
		} else { 
			synchronized (session.lock) {
				session.setConnectFailed(true);
			}
			
			boolean asf = false;
			// closeSession runs only if the session was open; asf then records whether it reports
			// closed afterwards.
			if (!(asf = session.closed)) {
				synchronized (session) {
					session.closeSession(true);
					asf = session.closed;
				}
			}
			
			if (future != null && future.getCause() != null) {
				final String futureMessage = future.getCause().toString();
				
				// Failures caused by ClosedChannelException are not logged.
				if (futureMessage != null && futureMessage.length() > 0 && (futureMessage.indexOf("ClosedChannelException") < 0)) {
					try {
						if (session.inbound != null) {
							// The two forms differ only by the "SSL TLS issue" text, which is used
							// when failureStage is positive.
							final String message =
							failureStage > 0 
							?
								(session.adaptorType
								+
								" > "
								+
								(this.channel != null ? this.channel.toString() : "Chan is null -")
								+
								" failure https-hdpihcl "+failureStage+" SSL TLS issue > "+futureMessage+(this.channel != null ? " outbound: "+this.channel.isReadable() : "")+" inbound: "+session.inbound.isReadable()+(this.channel != null ? " outbound_open: "+this.channel.isOpen() : "")
								)
							: 
								(session.adaptorType
								+
								" > "
								+
								(this.channel != null ? this.channel.toString() : "Chan is null -")
								+
								" failure https-hdpihcl "+failureStage+" > "+futureMessage+(this.channel != null ? " outbound: "+this.channel.isReadable() : "")+" inbound: "+session.inbound.isReadable()+(this.channel != null ? " outbound_open: "+this.channel.isOpen() : "")
								);
							ChannelOps.log((HttpPipeline)session.inbound.getPipeline(), null, message);
						}
					} catch (Exception e) {  }
				}
			} else if (failureStage > 0) {
				try {
					if (session.inbound != null)
						ChannelOps.log((HttpPipeline)session.inbound.getPipeline(), null, session.adaptorType+" > "+(this.channel != null ? this.channel.toString() : "Chan is null -")+" failure https-hdpihcl future null "+failureStage);
				} catch (Exception e1) { }
			}
			
			// The inbound channel is flushed and closed only when the session still reports open
			// after closeSession; a null inbound throws here and is ignored.
			try { if (!asf && session.inbound.isOpen()) ChannelOps.closeOnFlush(session.inbound); } catch (Exception e) { }

			// Only a positive failureStage also closes the outbound channel here.
			if (this.failureStage > 0 && this.channel != null && this.channel.isOpen()) ChannelOps.close(this.channel);
		}

		this.channel = null;
		session = null;
		event = null;
		sslHandlers = null;
		pendingBuffer = null;
	}
}
