package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

public final class EmptyPipelineFactory implements ChannelPipelineFactory
{

  /**
   * A single pipeline, shared by every getPipeline call.
   */
  private ChannelPipeline p = new EmptyPipeline();
  

  public final ChannelPipeline getPipeline()
  {
    return p;
  }
}
