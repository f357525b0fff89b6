/*
 * An HttpPipeline built with no throttle handler, passing null.
 */
package com.selranex.socketjw;

final class EmptyPipeline extends HttpPipeline
{

    public EmptyPipeline(){
        super( (ThrottleHandler) null);
    }
}
