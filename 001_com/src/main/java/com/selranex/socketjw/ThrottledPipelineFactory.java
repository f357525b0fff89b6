package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

public final class ThrottledPipelineFactory implements ChannelPipelineFactory
{

  /**
   * One ConfigurablePipeline per factory, shared by every getPipeline call.
   */
  private ChannelPipeline p = new ConfigurablePipeline( new BufferUtil( true));

  public final ChannelPipeline getPipeline()
  {
    return p;
  }
}
