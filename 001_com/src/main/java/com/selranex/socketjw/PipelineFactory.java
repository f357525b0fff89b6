package com.selranex.socketjw;

import com.selranex.socketjw.traffic.TrafficPipeline;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

/**
 * Builds one pipeline at construction. Every getPipeline call returns that same instance.
 */
public final class PipelineFactory implements ChannelPipelineFactory
{

  private ChannelPipeline p = null;

  public PipelineFactory(){
      this.p = new OutboundPipeline();
  }
    
  public PipelineFactory( boolean traffic)
  {
    // True selects TrafficPipeline, false selects OutboundPipeline.
    if (!traffic){
        this.p = new OutboundPipeline();
    }else this.p = new TrafficPipeline();
  }


  public final ChannelPipeline getPipeline()
  {
    return p;
  }

}
