package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

public final class ThrottledPipelineFactory implements ChannelPipelineFactory
{

  /**
   * A new pipeline per connection, counted by its own DirectThrottleHandler.
   */
  public final ChannelPipeline getPipeline()
  {
    return new HttpPipeline( new DirectThrottleHandler());
  }
}
