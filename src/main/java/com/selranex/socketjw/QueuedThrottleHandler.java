package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;

/**
 * Throttle that counts the bytes of each written buffer as drained once the
 * write future of that buffer completes.
 */
public final class QueuedThrottleHandler extends ThrottleHandler
{
  /**
   * Holds the bytes of completed writes until drainBytes releases them. It is null after close.
   */
  private ByteBudget pendingWrites = new ByteBudget();

  public QueuedThrottleHandler()
  {
    super();
  }
  
  public QueuedThrottleHandler(int label){
    super(label);
  }
  
  @Override
  final void throttleBytes( ChannelPipeline p, int byteCount)
  {
    HttpPipeline my = (HttpPipeline)p;
    my.add(byteCount);
    applyThrottle(p, my);
  }  

  @Override
  final void drainBytes( Channel c, long byteCount)
  {
    ByteBudget budget = pendingWrites;
    
    if (budget == null) return;
    
    // The byteCount argument is not used. Everything the budget holds is released, in int-sized
    // pieces.
    while ((byteCount = budget.drainBudget(0)) > 0){
      while (byteCount > Integer.MAX_VALUE){
        byteCount -= Integer.MAX_VALUE;
        onWritten(c, Integer.MAX_VALUE);
      }
      onWritten(c, (int)byteCount);
    }
  }

  @Override
  final void onMessageWritten( MessageEvent e, Channel c)
  {
    int diff = ((ChannelBuffer) ((MessageEvent) e).getMessage()).readableBytes();
    if (diff <= 0) return;
    
    ByteBudget budget = pendingWrites;
    // After close there is no budget, so the bytes are released at once.
    if (budget == null) {
      onWritten(c, diff);
      return;
    }

    // the listener and this thread race; if the listener already ran,
    // the bytes are accounted here.
    int[] cbDiff = new int[]{ diff};
    PendingWriteListener listener = new PendingWriteListener(budget, cbDiff);
    e.getFuture().addListener(listener);
    synchronized (cbDiff)
    {
      if (listener.completed)
      {
        // -1 marks that this thread releases the bytes below. The flag is reset as well.
        cbDiff[0] = -1;
        listener.completed = false;
      }else
      {
        listener.completed = true;
      }
    }
    
    if (cbDiff[0] < 0) onWritten(c, diff);
  }

  @Override
  final void onClose(Channel c){
    // drain whatever is still pending, then drop the budget.
    drainBytes(c, 0);
    
    // Dropped after the final drain. Later writes are released directly by onMessageWritten.
    pendingWrites = null;
  }
}
