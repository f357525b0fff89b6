/*
 * Holds HTTP chunks between offer and poll and limits reading on the channel by the bytes held.
 * bytesSeen rises with each offered chunk's readable bytes and falls with each polled one. Above
 * 2,000,000, ChannelOps.setReadable is called with false, and once it falls back under 1,000,000,
 * with true. totalBytes only grows. Passing a positive NSIOServer.maxUploadSize turns reading off,
 * cancels the buffer and sends one forbidden response. Threads waiting on lock are woken by offer
 * and cancel.
 */
package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.Log;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.a.a.a.FileServerHandler;

/**
 * Queues HTTP chunks between the decoder and their consumer. Reading on the
 * channel is paused while too much data is buffered, and the buffer is
 * cancelled once the configured size limit is passed.
 */
public final class HttpChunkBuffer
{

  private ConcurrentLinkedQueue<Object> chunks = null;
  /**
   * Becomes 1 once a chunk with isLast true is offered; after that, cancel keeps the queued
   * chunks.
   */
  public volatile int lastReceived = 0;

  private volatile long bytesSeen = 0;
  private volatile long totalBytes = 0;

  private int sizeWarned = 0;
  private volatile int throttleMode = 1; //1=reading enabled, 0=reading suspended

  public volatile boolean waiting = false;
  
  public Object lock = new Object();
  private Channel channel;
  public volatile boolean closed = false; // set by cancel()
  
  private Object channelLock = new Object();
  
  public HttpChunkBuffer( Channel channel)
  {
    this.channel = channel;
    
    if (chunks == null) chunks = new ConcurrentLinkedQueue<Object>();
  }

  /**
   * Stop receiving. Clean out the existing items.
   */
  public final void cancel()
  {
    try{
      
      synchronized (lock) {
        // After the last chunk has arrived, the queue is kept and closed stays false, so the
        // remaining chunks can still be polled.
        if (lastReceived == 0)
        {
          closed = true;
          if (chunks != null) chunks.clear();
        }
        
        if (waiting)
        {
          waiting = false;
          try
          {
            lock.notifyAll();
          }catch (Exception lock){
          }
        }
      }
      
    }catch (Exception queue){
    }
    
    synchronized (channelLock)
    {
      // With channel null, later accounting sees no channel and decideThrottle returns -1, so
      // setReadable is not called again.
      channel = null;
    }
    
  }


  /**
   * Add an HttpChunk to this buffer.
   * 
   * @param o
   */
  public final void offer( final Object o) {
    
    try
    {
      // A null or non-chunk object throws here or in add, and the exception is swallowed, so
      // nothing is queued or counted.
      HttpChunk chunk = (HttpChunk)o;
      
      chunks.add(o);
      if (chunk.isLast())
      {
        lastReceived = 1;
      }
      
      accountBytes(chunk.getContent().readableBytes());
    }
    catch (Exception queue)
    {
    }
    
    if (waiting)
    {
      synchronized (lock)
      {
        if (waiting)
        {
          waiting = false;

          try
          {
            lock.notifyAll();
          }
          catch (Exception lock)
          {
          }
        }
      }
    }
  }
    

  public final boolean isEmpty() {
    if ((chunks != null) && (chunks.isEmpty() == false)) {
      return false;
    } else {
      return true;
    }
  }
  
  private void accountBytes( final int bytes)
  {
    final Channel c;
        int action = -1;
        
        synchronized( channelLock){
          c = channel;

          bytesSeen += bytes;

          // Once closed, bytes are still tracked in bytesSeen, but no throttling or size check
          // happens.
          if (closed) return;

          if ((bytes > 0)) {
            totalBytes += bytes;

            // Example with maxUploadSize 10,000,000: the chunk taking totalBytes to 10,000,001
            // sets mode 0 and cancels the buffer. After the lock, it turns reading off, sends the
            // forbidden response and logs once, as sizeWarned then moves to 2.
            if ((NSIOServer.maxUploadSize > 0)&&(NSIOServer.maxUploadSize < totalBytes))
            {

              // size limit passed: stop reading and cancel
              action = decideThrottle(false, c);
              if (sizeWarned == 0) sizeWarned = 1;
              cancel();
              
            }else if (throttleMode > 0) {
              // Reading goes off when more than 2,000,000 bytes are held and comes back on only
              // under 1,000,000, so a buffer between the marks keeps its current mode.
              if (bytesSeen > 2000000) {
                action = decideThrottle(false, c);
              }
            } else {
              if (bytesSeen < 1000000) {
                action = decideThrottle(true, c);
              }
            }
          } else if (throttleMode > 0) {
            if (bytesSeen > 2000000) {
              action = decideThrottle(false, c);
            }
          } else {
            if (bytesSeen < 1000000) {
              action = decideThrottle(true, c);
            }
          }
        }

        if (action >= 0){
          try{
            ChannelOps.setReadable(c,action > 0);
          }catch( Exception e2){
          }
        }
        
        if (sizeWarned == 1)
        {
          sizeWarned = 2;
          String msg = "File size exception: "+totalBytes+" by max "+NSIOServer.maxUploadSize;
          FileServerHandler.sendForbidden(c);
          Log.warn( msg);
        }
  }
  /**
   * Returns -1 without a channel, leaving throttleMode alone; otherwise it records and returns 1
   * to enable reading or 0 to suspend it.
   */
  private int decideThrottle(boolean on, Channel c)
  {
    if (c == null) return -1;
    
    // turn it on at 1M, off at 2M.
    if (on)
    {
      throttleMode = 1;
      return 1;
    }else
    {
      throttleMode = 0;
      return 0;
    }
  }

  /**
   *
   * @return the next chunk we have seen, or null if we have seen none.
   */
  public final HttpChunk poll()
  {
      HttpChunk chunk;
      
      try{
        chunk = ((HttpChunk) chunks.poll());
      }catch( Exception ex){
        
	return null;
      }
      try{
        // On an empty queue chunk is null, so the exception here is swallowed and null is
        // returned.
        accountBytes(-chunk.getContent().readableBytes());
      }catch( Exception ex){
      }
      return chunk;
  }
}
