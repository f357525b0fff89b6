package com.selranex.socketjw;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Base of the xhr long-polling session (PollingSession): the GET context a reply goes to
 * (activeContext, guarded by channelLock in PollingSession), the one before it (previousContext),
 * the context of the client's current POST (postContext), the send/active/disconnected flags
 * and the timer that retries a send later; the session's message worker (scheduler) also runs
 * the sends.
 */
public abstract class PollSession extends SessionBase
{
    public volatile ChannelHandlerContext activeContext;
    public volatile ChannelHandlerContext previousContext;
    public volatile ChannelHandlerContext postContext;
    protected volatile boolean busy = false;
    protected volatile boolean disconnected = false;
    protected final Object flagLock = new Object();
    protected final RetryTimer timer = new RetryTimer(this);
    protected String lastResponse = "";
    protected int maxChunkLength = 40000;

    protected PollSession(ChannelHandlerContext context, String id, HttpRequest request)
    {
        super(id, request);
        this.activeContext = context;
    }

    /**
     * Writes that are still queued on the reply channel; above 2 no further reply is started.
     */
    protected final int failureCount()
    {
        ChannelHandlerContext ctx = activeContext;
        if (ctx == null) {
            return 0;
        }
        return ((HttpPipeline) ctx.getChannel().getPipeline()).pendingCount();
    }

    /**
     * The longest script text one poll reply carries; longer text is split on ';'.
     */
    public final void setMaxResponseSize(int size)
    {
        maxChunkLength = size;
    }

    @Override
    public final void setContext(ChannelHandlerContext context)
    {
        this.activeContext = context;
        context.setAttachment(this);
    }

    @Override
    public final void send(String script, boolean immediate)
    {
        enqueue(script);
    }

    @Override
    public final void shutdown()
    {
        disconnect();
    }

    @Override
    public final void clearQueue()
    {
        release();
    }

    public abstract void enqueue(String messageData);

    public abstract void enqueueChunks(Object[] chunks, int[] order, String[] endLine, int count, String text, boolean immediate);

    public abstract ChannelBuffer wrapBytes(byte[] packet, String contentType);

    public abstract ChannelBuffer wrapChunks(byte[][] packets, String contentType);

    public abstract ChannelFuture prepareFrame(ChannelBuffer packet);

    public abstract void disconnect();

    public abstract void release();

    public abstract void notifyMonitor();

    public abstract boolean isReadyToPoll();

    public abstract boolean isOpenWithRequest();

    /**
     * Runs the session's notifyMonitor after a number of 100 ms ticks; a request made while one is
     * pending is merged into it.
     */
    protected static final class RetryTimer
    {
        private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "PollSession retry timer");
                t.setDaemon(true);
                return t;
            }
        });
        private final PollSession session;
        private volatile boolean pending = false;

        RetryTimer(PollSession session)
        {
            this.session = session;
        }

        public final void schedule(int ticks)
        {
            synchronized (this) {
                if (pending || session.disconnected) {
                    return;
                }
                pending = true;
            }
            EXECUTOR.schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (RetryTimer.this) {
                        pending = false;
                    }
                    session.notifyMonitor();
                }
            }, ticks * 100L, TimeUnit.MILLISECONDS);
        }
    }
}
