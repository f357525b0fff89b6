/*
 * An HttpPipeline built with argument 2, with getOutboundHandler() added first.
 */
package com.selranex.socketjw;

final class OutboundPipeline extends HttpPipeline {
    public OutboundPipeline() {
        super( 2);
        
        addFirst("outbound", getOutboundHandler());
    }
}
