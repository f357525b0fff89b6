/*
 * Counts the bytes of outgoing buffers on the channel's HttpPipeline and suspends or resumes
 * writing through a ConnectionHook at the end of the pipeline. handleDownstream passes each
 * buffer's size to the subclass's throttleBytes, queues the event and lets one thread at a time
 * forward the queue, calling onMessageWritten for each. handleUpstream forwards inbound buffers
 * with the same one-drainer scheme. Written amounts reach drainBytes, and subclasses call
 * onWritten, which releases bytes and compares what is pending with the watermarks. A CONNECTED
 * event stores the pipeline; the first close event shuts the handler.
 */
package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.Log;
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
import org.jboss.netty.http.staticfiles.CountedFileRegion;

public abstract class ThrottleHandler implements ChannelDownstreamHandler, ChannelUpstreamHandler
{
  private Object lock = new Object();
  /**
   * False after this handler asked the ConnectionHook to suspend writes; true again once it
   * resumes them.
   */
  private volatile boolean writeEnabled = true;
  /**
   * Cleared whenever pending bytes are found above lowWatermark and set again on resume; isActive
   * also needs closed to be false.
   */
  private volatile boolean active = true;
  /**
   * Set once, under the downstreamEvents lock, by the first close event; later close events skip
   * the close work.
   */
  private volatile boolean closed = false;
  private int label = 0;
  /**
   * Suspending needs pending above lowWatermark. After a suspension, resuming needs a writable
   * channel with pending below highWatermark, or nothing pending.
   */
  private int lowWatermark;
  private int highWatermark;
  private ChannelPipeline pipeline = null;
  /**
   * Buffer writes wait here until the one draining thread forwards them in arrival order.
   */
  private ConcurrentLinkedQueue<ChannelEvent> downstreamEvents = new ConcurrentLinkedQueue<ChannelEvent>();
  private ConcurrentLinkedQueue<ChannelEvent> upstreamEvents = new ConcurrentLinkedQueue<ChannelEvent>();
  /**
   * Counts queued downstream events not yet forwarded; it and downstreamDraining change only under
   * the downstreamEvents lock.
   */
  private volatile int downstreamPending = 0;
  private volatile boolean downstreamDraining = false;
  private volatile int upstreamPending = 0;
  private volatile boolean upstreamDraining = false;

  public ThrottleHandler()
  {
    lowWatermark = NSIOServer.DEFAULT_LOW_WATER;
    highWatermark = NSIOServer.DEFAULT_HIGH_WATER;
  }

  public ThrottleHandler( int label)
  {
    this();
    this.label = label;
  }

  protected final boolean isActive()
  {
    if (active)
    {
      if (closed)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    else
    {
      return false;
    }
  }

  public void handleDownstream( ChannelHandlerContext context, ChannelEvent event) throws Exception
  {

    int bufferBytes = 0;
    if (event instanceof MessageEvent)
    {
      if (((MessageEvent) event).getMessage() instanceof ChannelBuffer)
      {

        // The event is queued before the counter grows, so a drainer that sees the new count
        // always finds the event to poll.
        downstreamEvents.add(event);

        synchronized (downstreamEvents)
        {
          ++downstreamPending;
        }

        bufferBytes = ((ChannelBuffer) ((MessageEvent) event).getMessage()).readableBytes();
        if (bufferBytes > 0)
        {
          // Counted by the subclass before the buffer is forwarded; empty buffers are not counted.
          throttleBytes(context.getChannel().getPipeline(), bufferBytes);
        }

        Exception ex = null;
        synchronized (downstreamEvents)
        {
          // Only the thread that finds no drainer goes on; the others return at once, leaving
          // their event to the drainer.
          if ((downstreamDraining == false) && (downstreamPending > 0))
          {
            downstreamDraining = true;
          }
          else
          {
            return;
          }
        }

          ChannelEvent mep;
          // Example with three events queued: send the first, pending becomes 2, report it; send
          // the second, pending becomes 1, report it; send the third, pending becomes 0, break,
          // and the call after the loop reports the third.
          for (;;)
          {
            mep = downstreamEvents.poll();

            try
            {
              // use the context to send this downstream.
              context.sendDownstream(mep);
            }
            catch (Exception ex3)
            {
              // don't let an exception in sendDownstream end up bypassing the
              // bookkeeping below. come what may, we will bookkeep.
              // then we can rethrow the exception.

              ex = ex3;
            }

            // The counter drops even when sending failed, so the drain still ends and draining is
            // released.
            synchronized (downstreamEvents)
            {
              --downstreamPending;
              if (downstreamPending <= 0)
              {
                downstreamDraining = false;
                break;
              }
            }

            onMessageWritten((MessageEvent) mep, context.getChannel());
          }

          onMessageWritten((MessageEvent) mep, context.getChannel());

          // Only the last exception caught is rethrown, after the queue has been drained.
          if (ex != null) throw ex;

          return;
          
      }else if (((MessageEvent) event).getMessage() instanceof DefaultFileRegion)
      {
        // Only a DirectThrottleHandler wraps file regions, in a CountedFileRegion tied to this
        // handler; other subclasses pass them on unchanged and uncounted.
        if ((this instanceof DirectThrottleHandler) == false)
        {
        }else
        {
          DownstreamMessageEvent o = (DownstreamMessageEvent)event;
          // The replacement event keeps the original channel, future and remote address.
          event = new DownstreamMessageEvent(o.getChannel(), o.getFuture(), new CountedFileRegion(((DefaultFileRegion)((MessageEvent)event).getMessage()), (DirectThrottleHandler)this), o.getRemoteAddress());
        }
        
      }else Log.warn("InboundTraffic unsupported buffer: "+((MessageEvent)event).getMessage());
      
    }

    // Non-message events, file regions and unsupported messages all continue down the pipeline
    // here.
    context.sendDownstream(event);
  }

  public void handleUpstream( ChannelHandlerContext context, ChannelEvent event) throws Exception
  {

    if (event instanceof MessageEvent)
    {
      if (((MessageEvent) event).getMessage() instanceof ChannelBuffer)
      {

        // only one thread drains the queue at a time; the others just
        // enqueue their event and return.
         
        upstreamEvents.add(event);

        // Unlike downstream, the counter is raised and the drainer chosen in one lock section;
        // inbound buffers are not counted toward the throttle.
        Exception ex = null;
        synchronized (upstreamEvents)
        {
          ++upstreamPending;

          if (upstreamDraining == false)
          {
            upstreamDraining = true;
          }
          else
          {
            return;
          }
        }

        do
        {

          ChannelEvent mep = upstreamEvents.poll();

          try
          {
            // use the context to send this upstream.
            context.sendUpstream(mep);
          }
          catch (Exception ex3)
          {
            // don't let an exception in sendUpstream end up bypassing the
            // bookkeeping below. come what may, we will bookkeep.
            // then we can rethrow the exception.

            ex = ex3;
          }

          synchronized (upstreamEvents)
          {
            --upstreamPending;
            if (upstreamPending <= 0)
            {
              upstreamDraining = false;
              break;
            }
          }

        }
        while (true);

        if (ex != null) throw ex;

        return;
        
      }
      
      
    }else if (event instanceof WriteCompletionEvent)
    {
      
      // The amount the channel reports written goes to the subclass, and the event is still
      // forwarded upstream at the end.
      drainBytes(context.getChannel(), ((WriteCompletionEvent)event).getWrittenAmount());
      
    }else if (event instanceof ChildChannelStateEvent)
    {
      
    }else if (event instanceof ChannelStateEvent)
    {
      
      ChannelStateEvent cse = (ChannelStateEvent)event;
      
      switch (cse.getState())
      {
        case CONNECTED:
          {
            // Only a connect carrying a value records the pipeline that getPipeline2 returns.
            if (cse.getValue() != null)
            {
              Channel c;
              if ((c = cse.getChannel()) != null) pipeline = c.getPipeline();
            }
          }
          break;
          
        case OPEN:
          {
            if (Boolean.TRUE.equals(cse.getValue()) == false)
            {
              // close everything out, we're done.
              ChannelHandlerContext c = context;
              ThrottleHandler x = this;
              
              synchronized (downstreamEvents)
              {
                // Checked and set under the downstreamEvents lock so the close work runs once; a
                // repeat event just leaves the switch and is forwarded.
                if (x.closed == false)
                {
                  x.closed = true;
                  x.pipeline = null;
                }
                else break;
                
              }
              HttpPipeline channelLast = (HttpPipeline) c.getChannel().getPipeline();
              // The pipeline's setThrottleHandler gets null and true. Then the SSL engine is given
              // empty protocol and cipher suite lists, with errors ignored, and onClose runs last.
              channelLast.setThrottleHandler(null, true);
        
              SslHandler ssl = c.getChannel().getPipeline().get(SslHandler.class);
          
              if ((ssl != null)&&(ssl.getEngine() != null))
              {
                try{
                  ssl.getEngine().setEnabledProtocols( new String[]{});
                  ssl.getEngine().setEnabledCipherSuites( new String[]{});
                }catch( Exception x2){
                }
              }
                
                // notify the subclass last.
                x.onClose(context.getChannel());
              }
          }break;
      }

    }
    
    context.sendUpstream(event);
  }

  protected final ChannelPipeline getPipeline2()
  {
    return pipeline;
  }

  protected final boolean isClosed()
  {
    return closed;
  }

  /**
   * Called with each non-empty outgoing buffer's size before that buffer is forwarded.
   */
  abstract void throttleBytes( ChannelPipeline p, int byteCount);

  /**
   * Suspends when pending bytes exceed lowWatermark. Without a ConnectionHook as last handler,
   * only active is cleared.
   */
  final void applyThrottle( ChannelPipeline p, HttpPipeline my)
  {
    int pending;

    // Example with lowWatermark 1000: with pending at 1500 and a ConnectionHook last, writeEnabled
    // and active become false and suspendWrites(lastStop, 1500, wasOn) is called, where wasOn is
    // the earlier writeEnabled; with pending at 900, nothing happens.
    if (my.pending() > lowWatermark)
    {

      ChannelHandlerContext lastStop = p.getContext(p.getLast());

      if ((lastStop != null) && (lastStop.getHandler() instanceof ConnectionHook))
      {
        Channel lastChannel = null;
        synchronized (lock)
        {
          // Pending is read again under the lock, since another thread may have released bytes
          // after the first check.
          if ((pending = my.pending()) > lowWatermark)
          {

            boolean wasOn = writeEnabled;
            writeEnabled = false;
            active = false;

            // suspendWrites may return a channel; the result of setWriteInterest(false, ...) on
            // its pipeline, if not null, is applied after the lock is left.
            if ((lastChannel = ((ConnectionHook) lastStop.getHandler()).suspendWrites(lastStop, pending, wasOn)) != null)
            {
              lastChannel = ((HttpPipeline) lastChannel.getPipeline()).setWriteInterest(false, lastChannel);
            }

          }
        }

        if (lastChannel != null) ((HttpPipeline) lastChannel.getPipeline()).applyWriteInterest(lastChannel);

      }else if (lastStop == null)
      {
        synchronized (lock)
        {
          if (my.pending() > lowWatermark) active = false;
        }
      }else
      {
        Log.warn(""+label+" Last channel not of writeInterest type 1: "+lastStop.getHandler());
        synchronized (lock)
        {
          if (my.pending() > lowWatermark) active = false;
        }
      }
    }
  }

  /**
   * Receives the written amount of each WriteCompletionEvent; subclasses turn drained bytes into
   * onWritten calls.
   */
  abstract void drainBytes(Channel channel, long byteCount);
  /**
   * Runs once per handler, last in the close work, after closed is set and the pipeline field is
   * cleared.
   */
  abstract void onClose(Channel channel);

  /**
   * Called by the draining thread for every buffer event it forwarded, after the send.
   */
  abstract void onMessageWritten(MessageEvent e, Channel channel);

  /**
   * Releases byteCount on the pipeline, then works in two steps. If pending is still above
   * lowWatermark, writes are suspended, or only active is cleared when writes are already off or
   * no ConnectionHook is last. Otherwise, writes are resumed when they are off and the channel is
   * writable, or when nothing is pending.
   */
  final void onWritten( Channel channel, int byteCount)
  {
    HttpPipeline my;
    ChannelPipeline p = channel.getPipeline();
    my = (HttpPipeline) p;

    my.release(byteCount);

    boolean activated = true;
    int pending;

    if (my.pending() > lowWatermark)
    {

      ChannelHandlerContext lastStop = p.getContext(p.getLast());

      if (lastStop != null)
      {
        // With writes already suspended, the hook is not called again; only active is cleared.
        if (writeEnabled)
        {
          if (lastStop.getHandler() instanceof ConnectionHook)
          {
            Channel lastChannel = null;
            synchronized (lock)
            {
              if ((pending = my.pending()) > lowWatermark)
              {
                activated = false;

                // writeEnabled is read again inside the lock, so only one thread calls
                // suspendWrites per suspension.
                if (writeEnabled)
                {
                  writeEnabled = false;
                  active = false;
                  if ((lastChannel = ((ConnectionHook) lastStop.getHandler()).suspendWrites(lastStop, pending, true)) != null)
                  {
                    lastChannel = ((HttpPipeline) lastChannel.getPipeline()).setWriteInterest(false, lastChannel);
                  }
                }
              }
            }
            if (lastChannel != null) ((HttpPipeline) lastChannel.getPipeline()).applyWriteInterest(lastChannel);
          }else
          {
            Log.warn(""+label+" Last channel not of writeInterest type 2: "+lastStop.getHandler());
            synchronized (lock)
            {
              if (my.pending() > lowWatermark)
              {
                activated = false;
                active = false;
              }
            }
          }
        }else
        {
          synchronized (lock)
          {
            if (my.pending() > lowWatermark)
            {
              activated = false;
              active = false;
            }
          }
        }
      }else
      {
        synchronized (lock)
        {
          if (my.pending() > lowWatermark)
          {
            activated = false;
            active = false;
          }
        }
      }
    }

    // activated is false only when this call saw pending above lowWatermark under the lock.
    if ( activated &&
        (((writeEnabled == false) && channel.isWritable()) ||
        ((my.pending() <= 0))))
    {

      ChannelHandlerContext lastStop = p.getContext(p.getLast());
      if ((lastStop != null) && (lastStop.getHandler() instanceof ConnectionHook))
      {
        Channel lastChannel = null;
        synchronized (lock)
        {
          // Example with highWatermark 2000 after a suspension: a writable channel with 1500
          // pending resumes through resumeWrites(lastStop, 1500, true); with 2500 pending, it
          // stays suspended.
          if ( !writeEnabled && channel.isWritable())
          {
            if ((pending = my.pending()) < highWatermark)
            {
              writeEnabled = true;
              active = true;
              if ((lastChannel = ((ConnectionHook) lastStop.getHandler()).resumeWrites(lastStop, pending, true)) != null)
              {
                lastChannel = ((HttpPipeline) lastChannel.getPipeline()).setWriteInterest(true, lastChannel);
              }
            }
          }else
          {
            // Reached when writes are enabled or the channel is not writable. With nothing
            // pending, writes are resumed, and wasOff tells the hook whether they had been off.
            if ((pending = my.pending()) <= 0)
            {
              boolean wasOff = false;
              if (writeEnabled == false)
              {
                wasOff = true;
                writeEnabled = true;
              }
              active = true;
              if ((lastChannel = ((ConnectionHook) lastStop.getHandler()).resumeWrites(lastStop, pending, wasOff)) != null)
              {
                lastChannel = ((HttpPipeline) lastChannel.getPipeline()).setWriteInterest(true, lastChannel);
              }
            }
          }
        }
        if (lastChannel != null) ((HttpPipeline) lastChannel.getPipeline()).applyWriteInterest(lastChannel);
      }else if (lastStop == null)
      {
        synchronized (lock)
        {
          if ( !active && channel.isWritable())
          {
            if (my.pending() < highWatermark)
            {
              active = true;
            }
          }else
          {
            if (my.pending() <= 0)
            {
              active = true;
            }
          }
        }
      }else {
        // A last handler that is not a ConnectionHook is logged, and then only active is restored.
        Log.warn(""+label+" Last channel not of writeInterest type 3: "+lastStop.getHandler());
          synchronized (lock)
          {
            if ( !active && channel.isWritable())
            {
              if (my.pending() < highWatermark)
              {
                active = true;
              }
            }else
            {
              if (my.pending() <= 0)
              {
                active = true;
              }
            }
          }
      }
    }

  }
}
