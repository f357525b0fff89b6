/*
 * Hands Netty a new EmptyPipeline, built with a null ThrottleHandler, each time a pipeline is
 * requested.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

public final class EmptyPipelineFactory implements ChannelPipelineFactory
{

  /**
   * A new empty pipeline per connection.
   */
  public final ChannelPipeline getPipeline()
  {
    // Nothing is shared between calls, unlike PipelineFactory, which returns one instance every
    // time.
    return new EmptyPipeline();
  }
}
