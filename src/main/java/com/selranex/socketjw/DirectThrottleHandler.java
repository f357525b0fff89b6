package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;

/**
 * Throttle that counts bytes directly on the pipeline. File regions written
 * through it are wrapped so that their transfers are counted as well.
 */
public final class DirectThrottleHandler extends ThrottleHandler
{

  public DirectThrottleHandler(){
  }
 
  public DirectThrottleHandler(int intenal){
    super(intenal);
  }
  
  /**
   * Adds the given byte count to the pipeline's pending bytes and applies the
   * throttle.
   */
  public void writeBytes( long bytes)
  {    
    
    // Nothing is counted before connect or after close.
    ChannelPipeline p = getPipeline2();
    if ((p == null)||(isClosed())) {
      return;
    }
    
    HttpPipeline my = (HttpPipeline)p;
    
    // Adds counts beyond the int range in pieces. For example, 2147483653 adds 2147483647 and then
    // 6.
    while (bytes > Integer.MAX_VALUE){
      bytes -= Integer.MAX_VALUE;
      my.add(Integer.MAX_VALUE);
    }
    my.add((int)bytes);
    applyThrottle(p, my);
  }

  @Override
  final void throttleBytes( ChannelPipeline p, int byteCount)
  {
    HttpPipeline my = (HttpPipeline)p;
    my.add(byteCount);
    applyThrottle(p, my);
    
  }

  /**
   * Bytes leave the count as soon as a write completion reports them. Non-positive amounts are
   * ignored.
   */
  final void drainBytes( Channel c, long byteCount)
  {
    if (byteCount <= 0) return;
    onWritten(c, (int)byteCount);
    
  }

  @Override
  final void onMessageWritten( MessageEvent e, Channel c)
  {
  }

  @Override
  final void onClose(Channel c){
  }
}
