/*
 * A future listener that calls ChannelOps.setReadable(c, true) when the operation succeeded and
 * the channel is still open, then drops its channel reference.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

final class ResumeReadListener implements ChannelFutureListener
{
  
  private Channel channel = null;

  ResumeReadListener( Channel channel)
  {
    this.channel = channel;
  }

  
  public final void operationComplete( ChannelFuture e)
  {
    final Channel c = channel;
    channel = null;

    if (e.isSuccess() && (c.isOpen())) ChannelOps.setReadable(c, true);
  }



  }
