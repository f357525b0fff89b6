/*
 * Completion listener for the outbound connect that hands control to SslVerifyListener. On success
 * with an SslHandler, it marks the outbound pipeline as having one SSL layer and runs a
 * PipelineTask with that handler and a stage-2 verifier. Otherwise it completes a stage-1 verifier
 * at once, passing the future only when it failed. Every path of operationComplete clears the
 * fields, so each instance serves one completion.
 */
package com.selranex.socketjw;

import com.selranex.socketjw.connect.AbstractConnectListener;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.ssl.SslHandler;

final class SslHandshakeListener extends AbstractConnectListener {
	
	private ProxySession session;
	private MessageEvent event;
	private SslHandler sslHandler;
	private SslHandler[] sslHandlers;
	
	SslHandshakeListener(final ProxySession session, final MessageEvent event, final Channel inbound, final SslHandler sslHandler, final SslHandler[] sslHandlers) {
		super();
		this.session = session;
		this.event = event;
		this.channel = null;
		this.sslHandler = sslHandler;
		this.sslHandlers = sslHandlers;
	}

	@Override
	public final boolean attachChannel(final Channel outbound) {
		// Links the outbound channel to the session only while the session is open and its inbound
		// channel is still open.
		if (this.session == null || this.session.inbound == null || !this.session.inbound.isOpen() || this.session.closed) return false;
		
		session.outbound = outbound;
		channel = outbound;
		
		return true;
	}
	
	@Override
	public final boolean isFinished() {
		// Stays false while no session is set, and becomes true once the inbound channel closes or
		// the session closes.
		if (this.session == null) return false;
		if (!(this.session == null || this.session.inbound == null || !this.session.inbound.isOpen() || this.session.closed))
			return false;
		return true;
	}
	
	@Override
	public final void operationComplete(final ChannelFuture future) {
		
		if (this.session == null || this.session.closed || this.session.inbound == null) {
			
			this.session = null;
			this.event = null;
			
			// A connect that succeeded after its session went away still opened a channel, so that
			// channel is closed here; any exception is ignored.
			try { if (future.isSuccess()) { if (this.channel != null && this.channel.isOpen()) ChannelOps.close(this.channel); } } catch (Exception e) { }
			
			this.channel = null;
			this.sslHandler = null;
			
			this.sslHandlers = null;
			
			return;
			
		} else if (future.isSuccess() && this.sslHandler != null) {
			
			SslVerifyListener exchangeListener = new SslVerifyListener(this.session, this.event, this.channel, this.sslHandlers, 2);
			exchangeListener.synchronous = this.synchronous;
			
			final ChannelPipeline pipe = this.channel.getPipeline();
			((HttpPipeline)pipe).sslLayers = 1;
			final PipelineTask pt = new PipelineTask(this.channel, this.sslHandler, exchangeListener);
			// In synchronous mode the task runs on the calling thread instead of through
			// pipe.execute.
			if (!synchronous) pipe.execute(pt); else pt.run();
			
		} else {
			
			SslVerifyListener exchangeListener = new SslVerifyListener(this.session, this.event, this.channel, null, 1);
			exchangeListener.synchronous = this.synchronous;
			exchangeListener.operationComplete(future.isSuccess() ? null : future);
			
		}

		this.channel = null;
		this.session = null;
		this.event = null;
		this.sslHandler = null;
		this.sslHandlers = null;
	}
}
