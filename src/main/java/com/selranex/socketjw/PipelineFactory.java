/*
 * Hands out one OutboundPipeline built in the constructor; every getPipeline call returns that
 * same instance, not a new one.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

public final class PipelineFactory implements ChannelPipelineFactory
{

  private ChannelPipeline p = null;

  public PipelineFactory(){
      this.p = new OutboundPipeline();
  }


  public final ChannelPipeline getPipeline()
  {
    return p;
  }

}
