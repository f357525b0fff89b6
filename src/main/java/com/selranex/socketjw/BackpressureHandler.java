/*
 * Counts the bytes queued for writing on a channel and throttles the writer when that count passes
 * a high-water mark. It resumes the writer once enough has been written. Outgoing buffers add to a
 * pending counter kept by the HttpPipeline, and write-completion events release bytes from it.
 * When the pipeline's last handler is a ConnectionHook, it is stopped on throttle and notified
 * through handleStateChange on resume; otherwise only the writable flag changes. A CONNECTED event
 * records the pipeline that addPending needs, and a close event clears it, detaches the handler
 * and empties the SSL engine's protocol and cipher lists.
 */
package com.selranex.socketjw;

import com.Log;
import org.jboss.netty.http.staticfiles.CountedFileRegion;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.DownstreamMessageEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.ssl.SslHandler;

public final class BackpressureHandler implements ChannelDownstreamHandler, ChannelUpstreamHandler {

	/**
	 * Guards each recheck-then-set of the flags below; the flags are volatile so canWrite and the
	 * unlocked pre-checks can read them without taking it.
	 */
	private Object lock = new Object();
	/**
	 * False once the ConnectionHook has been stopped, which tells the resume path to report a
	 * change when it sets this back to true.
	 */
	private volatile boolean writeInterest=true;
	private volatile boolean writable=true;
	private volatile boolean closed=false;

	public BackpressureHandler(){
		highWater=NSIOServer.DEFAULT_HIGH_WATER;
		lowWater=NSIOServer.DEFAULT_LOW_WATER;
	}
	public BackpressureHandler(int channelId){
		this();
		this.channelId=channelId;
	}

	private int channelId=0;

	private ChannelPipeline pipeline=null;

	/**
	 * True only while not throttled and not closed.
	 */
	protected final boolean canWrite() {
		return writable && !closed;
	}

	public final void addPending(long length) {
		ChannelPipeline p;
		// Does nothing before a CONNECTED event has stored the pipeline, or after close has
		// cleared it.
		if ((p=pipeline) == null || closed) return;
		// Pending counter is an int, so add oversized lengths in chunks
		if(length > Integer.MAX_VALUE){
			HttpPipeline hp=(HttpPipeline)p;
			length-=Integer.MAX_VALUE;
			hp.add(Integer.MAX_VALUE);
			// Example: length 2*MAX+5 adds MAX before the loop and MAX inside it, leaving 5 for
			// the final add below.
			while(length > Integer.MAX_VALUE){
				length-=Integer.MAX_VALUE;
				hp.add(Integer.MAX_VALUE);
			}
		}
		HttpPipeline hp=(HttpPipeline)p;
		hp.add((int)length);
		throttleIfOverHighWater(p,hp);
	}

	/**
	 * Pending is checked again inside the lock because completed writes may release bytes between
	 * the first check and taking the lock.
	 */
	private void throttleIfOverHighWater(ChannelPipeline p, HttpPipeline hp) {
		if(hp.pending() > highWater){

			ChannelHandlerContext ctx;
			// Only a ConnectionHook in the last position is stopped; otherwise only the writable
			// flag is cleared.
			if((ctx=p.getContext(p.getLast())) != null && ctx.getHandler() instanceof ConnectionHook){

				synchronized (lock) {
					if(hp.pending() > highWater){
						boolean pauser=writeInterest;
						writeInterest=false;
						writable=false;
						((ConnectionHook)ctx.getHandler()).stop();
					}
				}
			} else if (ctx == null){
				synchronized (lock) {
					if(hp.pending() > highWater){
						writable=false;
					}
				}
			} else {
				Log.log(channelId + " Last channel not of writeInterest type 1: " + ctx.getHandler());
				synchronized (lock) {
					if(hp.pending() > highWater){
						writable=false;
					}
				}
			}
		}
	}

	private int highWater;
	private int lowWater;

	@Override
	public final void handleDownstream(ChannelHandlerContext ctx,
			ChannelEvent e) {


		ChannelPipeline p;
		if (e instanceof MessageEvent) {
			if (((MessageEvent) e).getMessage() instanceof ChannelBuffer){
				ChannelBuffer buf = (ChannelBuffer) ((MessageEvent) e).getMessage();
				int length = buf.readableBytes();
				// Counts the bytes before forwarding and checks the high-water mark after. Empty
				// buffers fall through and are forwarded uncounted.
				if (length > 0) {
					p = ctx.getChannel().getPipeline();
					HttpPipeline hp=(HttpPipeline)p;
					hp.add(length);
					ctx.sendDownstream(e);
					throttleIfOverHighWater(p,hp);
					return;
				}

			} else if (((MessageEvent) e).getMessage() instanceof DefaultFileRegion){
				DownstreamMessageEvent dme=(DownstreamMessageEvent)e;
				DefaultFileRegion dfr=(DefaultFileRegion)((MessageEvent) e).getMessage();

				// The file region is replaced with a CountedFileRegion that is given this handler,
				// so this handler does not add the region's size to the counter itself.
				e=new DownstreamMessageEvent(dme.getChannel(), dme.getFuture(), new CountedFileRegion(dfr, this), dme.getRemoteAddress());


			} else {
				// Other message types are logged and forwarded without being counted.
				Log.log("InboundTraffic unsupported buffer: "+ ((MessageEvent)e).getMessage());
			}
		}
		ctx.sendDownstream(e);
	}


	@Override
	public final void handleUpstream(ChannelHandlerContext ctx, ChannelEvent e) {

		ChannelPipeline p;
		HttpPipeline hp;
		Channel c;

		if(e instanceof WriteCompletionEvent){
			int bytes=(int)((WriteCompletionEvent)e).getWrittenAmount();
			if (bytes > 0) {
				hp=(HttpPipeline)ctx.getChannel().getPipeline();
				// Releases the written bytes first, so the threshold checks below see the reduced
				// count.
				hp.release(bytes);
				boolean alreadyThrottled=false;
				if(hp.pending() > highWater){

					ChannelHandlerContext c2;
					if((c2=ctx.getChannel().getPipeline().getContext(ctx.getChannel().getPipeline().getLast())) != null && writeInterest && c2.getHandler() instanceof ConnectionHook){
						synchronized (lock) {
							if(hp.pending() > highWater){
								alreadyThrottled=true;
								if(writeInterest){
									writeInterest=false;
									writable=false;
									((ConnectionHook)c2.getHandler()).stop();
								}
							}
						}
					} else if (c2 != null && writeInterest){
						Log.log(channelId + " Last channel not of writeInterest type 2: " + c2.getHandler());
						synchronized (lock) {
							if(hp.pending() > highWater){
								alreadyThrottled=true;
								writable=false;
							}
						}
					} else {
						synchronized (lock) {
							if(hp.pending() > highWater){
								alreadyThrottled=true;
								writable=false;
							}
						}
					}
				}
				// The resume path runs only if this event did not just throttle. It also needs
				// either a stopped writer on a channel that is writable again, or nothing left
				// pending.
				if(!alreadyThrottled && ((!writeInterest && ctx.getChannel().isWritable()) || hp.pending()<=0)){

					ChannelHandlerContext c2;
					if((c2=ctx.getChannel().getPipeline().getContext(ctx.getChannel().getPipeline().getLast())) != null && c2.getHandler() instanceof ConnectionHook){
						synchronized (lock) {
							if (!writeInterest && ctx.getChannel().isWritable()) {
								// Hysteresis: after a throttle, the writer resumes only below
								// lowWater. With highWater 100 and lowWater 50, pending at 70
								// stays throttled.
								if(hp.pending()<lowWater){
									writeInterest=true;
									writable=true;
									if(!closed){
										((ConnectionHook)c2.getHandler()).handleStateChange(c2,true);
									}
								}
							} else if(hp.pending()<=0){
								boolean writeInterestChanged=false;
								if(!writeInterest){
									writeInterestChanged=true;
									writeInterest=true;
								}
								writable=true;
								if(!closed){
									((ConnectionHook)c2.getHandler()).handleStateChange(c2, writeInterestChanged);
								}

							}
						}
					} else if (c2 != null){
						Log.log(channelId + "Last channel not of writeInterest type 3: " + c2.getHandler());
						synchronized (lock) {
							// Without a ConnectionHook, the same lowWater and zero rules restore
							// only the writable flag.
							if (!writable && ctx.getChannel().isWritable()) {
								if(hp.pending()<lowWater){
									writable=true;
								}
							} else if(hp.pending()<=0){
								writable=true;
							}
						}
					} else {
						synchronized (lock) {
							if (!writable && ctx.getChannel().isWritable()) {
								if(hp.pending()<lowWater){
									writable=true;
								}
							} else if(hp.pending()<=0){
								writable=true;
							}

						}
					}
				}

			}
		} else if (e instanceof ChildChannelStateEvent){
		} else if (e instanceof ChannelStateEvent){
			ChannelStateEvent evt=(ChannelStateEvent)e;
			switch (evt.getState())
			{
				case OPEN:
					if (Boolean.TRUE.equals(evt.getValue())) {
						//Open
					} else {
						//Close
						synchronized (lock) {
							// A repeated close event leaves here, so the teardown below runs at
							// most once.
							if(closed)break;
							closed=true;
							pipeline=null;
						}

						// Detach from the pipeline and disable the SSL engine
						p=ctx.getChannel().getPipeline();

						((HttpPipeline)p).setBackpressure(null);

						final SslHandler sslHandler = p.get(SslHandler.class);
						if (sslHandler != null && sslHandler.getEngine() != null){
							try {
								// Empties the engine's enabled protocols and cipher suites; any
								// exception this raises is ignored.
								sslHandler.getEngine().setEnabledProtocols(new String[]{});
								sslHandler.getEngine().setEnabledCipherSuites(new String[]{});
							} catch (Exception e3){}
						}

					}
					break;
				case CONNECTED:
					if (evt.getValue() != null) {
						//Connect
						c=evt.getChannel();
						if(c != null){
							// Stores the pipeline that addPending reads.
							pipeline=c.getPipeline();
							// A channelId of 2 uses the reverse socket-buffer tuning; every other
							// id uses the default.
							if(channelId==2){
								WebSocketUtil.tuneSocketBuffersReverse(c, channelId);
							} else {
								WebSocketUtil.tuneSocketBuffers(c,channelId);
							}
						}
					} else {
						//Disconnect
					}
					break;
				case INTEREST_OPS:
					break;
				default:
					break;
			}
		}
		// Every upstream event, including the ones handled above, is passed on to the next
		// handler.
		ctx.sendUpstream(e);
	}
}
