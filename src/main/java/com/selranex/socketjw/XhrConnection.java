/*
 * Serves one long-polling HTTP client. Outgoing strings are appended to messageQueue, and each
 * polling GET registered by attachPoll is answered with one queued message as its HTTP response.
 * attachPoll records the poll context and request, sets polling and hands this connection to its
 * MessageQueue worker; drainPending takes the head message under stateLock and sendResponse writes
 * it. The polling, writing and sending flags, guarded by stateLock, gate that path so each GET is
 * answered once. The last written message is kept in pendingData, so a GET repeating the previous
 * URI gets it again. shutdown, closeAll and takeOverFrom manage the channels of the poll and
 * secondary contexts.
 */
package com.selranex.socketjw;

import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.LinkedList;

import com.Clock;
import com.Log;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

/**
 * XMLHTTP long polling connection: outgoing messages are queued and written out one per polling GET
 */

public final class XhrConnection extends BaseConnection {

    /**
     * Guards pollContext and secondaryContext. takeOverFrom takes the other connection's
     * contextLock before this one's.
     */
    protected Object contextLock = new Object();
    protected String lastMessage = "";
    /**
     * Set on the old connection by takeOverFrom. Once true, isConnected reports true whatever the
     * channel state.
     */
    private volatile boolean superseded = false;
    private Clock clock = Clock.getInstance();
    /**
     * Guards the polling, writing and sending flags and pendingData, so drainPending can test and
     * flip them in a single step.
     */
    protected Object stateLock = new Object();
    private Object tickLock = new Object();
    /**
     * lastTick starts at 0, so the first elapsedMillis returns the full clock value. lastResetTime
     * starts at construction, so a non-forced resetConnections is ignored for the first 3500 ms.
     */
    private volatile long lastTick = 0L, lastResetTime = clock.now();
    private volatile boolean sending = false;
    public boolean active = false;
    // store multiple messages and poll with these
    private LinkedList<String> messageQueue = null;
    protected String pendingFragment = "";
    // the last polling GET request
    private HttpRequest currentRequest = null;
    // a polling GET is waiting for a message
    private volatile boolean polling = false;
    /**
     * Guards the closed flag for shutdown and attachPoll, so a GET arriving during shutdown is
     * either refused or attached before the channels are captured.
     */
    private Object finishLock = new Object();
    /**
     * incrementPending raises it from 0 to 1 once; after that, each call queues a dummy message
     * instead.
     */
    private volatile int pendingCount = 0;
    // the message currently being written out
    private String pendingData = "";
    /**
     * Held while sendResponse checks and consumes the request attachment of the poll channel.
     */
    private Object sendLock = new Object();

    /**
     * Returns the time since the previous call and stores now in the same locked step, so two
     * concurrent callers measure from different earlier ticks. For example, with the clock at 1000
     * and then 1250, the first call returns 1000 and the second returns 250.
     */
    protected final long elapsedMillis() {
        long now = clock.now(), res;
        synchronized (tickLock) {
            res = lastTick;
            lastTick = now;
        }
        return now - res;
    }

    /**
     * Clears polling and writing so drainPending stops serving. It then detaches this connection
     * from the secondary context and closes the poll channel outside contextLock.
     */
    public final void releaseContexts() {
        synchronized (stateLock) {
            polling = false;
            writing = false;
        }
        ChannelHandlerContext context;
        synchronized (contextLock) {
            ChannelHandlerContext current;
            // Only an attachment that is an XhrConnection is cleared; an HttpRequest attachment
            // stays in place.
            if ((current = secondaryContext) != null && current.getAttachment() instanceof XhrConnection) {
                current.setAttachment(null);
            }
            context = pollContext;
        }
        if (context != null) {
            ChannelOps.close(context.getChannel());
        }
    }

    /**
     * Attaches itself to the first context and stores the initial request, so a first attachPoll
     * with the same URI is handled as a repeated GET.
     */
    public XhrConnection(ChannelHandlerContext ctx, String remoteAddress, HttpRequest netty) {
        super(ctx, remoteAddress, netty);
        currentRequest = netty;
        ctx.setAttachment(this);
        messageWorker = new MessageQueue(this);
        messageQueue = new LinkedList<>();
    }

    /**
     * Registers a new polling GET. If the connection is no longer alive or is already closed, the
     * new channel is detached and closed at once instead.
     */
    public final void attachPoll(ChannelHandlerContext ctx, HttpRequest request) {
        ChannelHandlerContext oldCtx = null;
        synchronized (finishLock) {
            if (!alive || closed) {
                oldCtx = ctx;
            }
        }
        if (oldCtx != null) {
            ctx.getChannel().setAttachment(null);
            ChannelOps.close(ctx.getChannel());
        } else {
            // A previous poll context is marked for closing only if it was still polling, meaning
            // it never got a response. A context that becomes the poll context stops counting as
            // secondary.
            synchronized (contextLock) {
                if (polling) {
                    oldCtx = pollContext;
                }
                if (secondaryContext == ctx) {
                    secondaryContext = null;
                }
                pollContext = ctx;
            }
            if (oldCtx != null) {
                // The old channel is kept open when it is the new context itself or still serves
                // as the secondary one.
                if (oldCtx != ctx && oldCtx != secondaryContext && oldCtx.getChannel().isOpen()) {
                    oldCtx.getChannel().setAttachment(null);
                    ChannelOps.close(oldCtx.getChannel());
                    Log.log("Unexpected open previous ctx polling: " + oldCtx.getChannel());
                }
            }
            String tmpData;
            synchronized (stateLock) {
                // A GET with the same URI as the previous one counts as a retry: pendingData goes
                // back to the head of the queue so it is written again. A different URI simply
                // discards it.
                if (currentRequest != null && request.getUri().equals(currentRequest.getUri())) {
                    // the same GET came again: the message written out last is sent once more
                    tmpData = pendingData;
                    pendingData = "";
                    if (tmpData.length() > 0) {
                        synchronized (messageQueue) {
                            messageQueue.addFirst(tmpData);
                        }
                        Log.log("XHR same GET message: " + request.getUri() + " > " + tmpData.length());
                    }
                } else {
                    pendingData = "";
                }
                currentRequest = request;
                // sendResponse later accepts this channel only while this request is its
                // attachment.
                ctx.getChannel().setAttachment(request);
                // await messages until sending is true
                polling = true;
                // Clearing sending allows drainPending to serve this GET.
                sending = false;
            }
            if (messageWorker != null) {
                // Wakes the worker, or starts it, with this connection as the queued entry.
                messageWorker.enqueue(this);
            }
        }
    }

    public final void notifyMessageQueue() {
        if (messageWorker != null) {
            messageWorker.enqueue(this);
        }
    }

    // get next message in queue and write it
    public final void drainPending() {
        // With nothing queued, nothing is written and pollTimer is scheduled instead, with
        // argument 2.
        if (messageQueue.isEmpty()) {
            try {
                pollTimer.schedule(2);
            } catch (Exception ex) {
            }
            return;
        }
        String tmp;
        synchronized (stateLock) {
            // A message is served only while a GET is waiting (polling), no write is in progress
            // (writing or sending) and the connection is alive. Otherwise the message stays
            // queued.
            if (writing || !polling || sending || !alive) {
                return;
            }

            synchronized (messageQueue) {
                tmp = messageQueue.poll();
            }
            if (tmp == null) {
                // no data available for polling
                return;
            } else {
                // Both flags change under the same lock as the poll, so a concurrent drainPending
                // cannot take a second message for the same GET.
                polling = false;
                writing = true;
            }
        }
        // Each false return from sendResponse has already put the message back at the head of the
        // queue through handleFailure. releaseContexts then closes the poll channel and clears
        // writing.
        if (!sendResponse(tmp)) {
            releaseContexts();
        }
    }

    /**
     * Builds a 200 plain-text response and writes message to the poll channel. It returns false
     * after requeueing the message if the channel has no attached GET request, the request is not
     * a GET, its URI lacks the poll path, or the channel is closed.
     */
    private boolean sendResponse(String message) {
        HttpRequest request = null;

        ChannelHandlerContext context;
        synchronized (contextLock) {
            context = pollContext;
        }

        HttpResponse outgoing = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        outgoing.headers().add("Content-Type", "text/plain; charset=UTF-8");
        org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(outgoing, 0, Config.maxAge);
        outgoing.headers().add("Access-Control-Allow-Credentials", "true");

        boolean isKeepAlive = false;
        Channel chan = null;
        synchronized (sendLock) {
            // a message can only be written to a channel that has a GET request attached
            Object attachment;
            // The attachment is nulled before each write, so a second write on the same GET finds
            // no request and fails with code 0, which is not logged.
            if (context != null && (attachment = context.getChannel().getAttachment()) instanceof HttpRequest) {
                request = (HttpRequest) attachment;
            }
            if (request == null) {
                handleFailure(message, 0, context);
                return false;
            } else if (request.getMethod() != HttpMethod.GET) {
                handleFailure(message, 1, context);
                return false;
            } else if (request.getUri().indexOf(PollRegistry.pollPath) < 0) {
                handleFailure(message, 3, context);
                return false;
            }

            chan = context.getChannel();
            // see if this can be written successfully and prepare contexts properly
            synchronized (stateLock) {
                // attachment replaced with null
                chan.setAttachment(null);
                // An empty message is replaced by the dummy message. The text written is kept in
                // pendingData so a repeated GET can resend it.
                if (chan.isOpen()) {
                    // if the message is empty, send a dummy event
                    if (message.length() == 0) {
                        message = "W.dummy();";
                    }
                    pendingData = message;
                    sending = true;
                } else {
                    chan = null;
                }
            }
            // The channel was closed, so the message is requeued with code 7.
            if (chan == null) {
                handleFailure(message, 7, context);
                return false;
            }
            ChannelOps.setContentTypeHeader(request, context, outgoing);
            isKeepAlive = ChannelOps.isKeepAlive(request);
        }

        HttpHeaders.setKeepAlive(outgoing, isKeepAlive);
        // The content length is the UTF-8 byte count, not the string length; for example, a
        // message consisting only of "é" gives 2.
        ChannelBuffer msg = ChannelBuffers.copiedBuffer(message, CharsetUtil.UTF_8);
        outgoing.setContent(msg);
        HttpHeaders.setContentLength(outgoing, outgoing.getContent().readableBytes());

        ChannelFuture check = null;
        try {
            if (isKeepAlive) {
                check = ChannelOps.write(chan, outgoing);
            } else {
                check = ChannelOps.write(chan, outgoing);
                // Close the connection as soon as the message is sent.
                check.addListener(ChannelOps.closeListener(chan));
            }
        } catch (Exception e) {
            // On a write error, sending is cleared and the message is requeued with code 6.
            // writing stays set until drainPending calls releaseContexts.
            synchronized (stateLock) {
                sending = false;
            }
            handleFailure(message, 6, context);
            return false;
        }
        // writing is cleared once the write is issued, not when it completes. sending stays true
        // until the next attachPoll.
        synchronized (stateLock) {
            writing = false;
        }
        return true;
    }

    // puts the message back at the head of the queue and logs the failure code
    private void handleFailure(String message, int c, ChannelHandlerContext context) {
        // Empty messages are not requeued. Code 0 is never logged; other codes log the connection
        // flags and whether the channel is open.
        synchronized (messageQueue) {
            if (message.length() > 0) {
                messageQueue.addFirst(message);
            }
        }
        if (c > 0) {
            Log.log("XHR message failed: " + c + " > " + alive + " > " + closed + " > " + sending + " > " + polling + (context != null ? " > " + context.getChannel().isOpen() : " > null"));
        }
    }

    // writes the message directly as the response to the given request

    protected final void sendDirect(HttpRequest request, String msgData, ChannelHandlerContext context) {
        // Answers the given request immediately rather than through the queue. It sets the same
        // flags as drainPending and records request as currentRequest, so a later GET with the
        // same URI resends msgData.
        synchronized (stateLock) {
            polling = false;
            writing = true;
            currentRequest = request;
        }

        Channel chan = context.getChannel();
        chan.setAttachment(null);
        HttpResponse outgoing = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        boolean isKeepAlive = ChannelOps.isKeepAlive(request);

        outgoing.headers().add("Content-Type", "text/plain; charset=UTF-8");
        ChannelOps.setContentTypeHeader(request, pollContext, outgoing);
        org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(outgoing, 0, Config.maxAge);
        outgoing.headers().add("Access-Control-Allow-Credentials", "true");
        HttpHeaders.setKeepAlive(outgoing, isKeepAlive);

        ChannelBuffer msg = ChannelBuffers.copiedBuffer(msgData, CharsetUtil.UTF_8);
        outgoing.setContent(msg);
        HttpHeaders.setContentLength(outgoing, outgoing.getContent().readableBytes());

        // If the channel is closed or the write throws, msgData is put at the head of the queue
        // and releaseContexts closes the poll channel.
        if (chan.isOpen()) {
            // see if this can be written successfully and prepare contexts properly
            synchronized (stateLock) {
                // overwritten here
                pendingData = msgData;
                sending = true;
            }
            ChannelFuture future = null;
            try {
                if (isKeepAlive) {
                    future = ChannelOps.write(chan, outgoing);
                } else {
                    // Close the connection as soon as the message is sent.
                    future = ChannelOps.write(chan, outgoing).addListener(ChannelOps.closeListener(chan));
                }
            } catch (Exception e) {
                synchronized (stateLock) {
                    sending = false;
                }
                handleFailure(msgData, 9, context);
                releaseContexts();
                return;
            }
            synchronized (stateLock) {
                writing = false;
            }
        } else {
            handleFailure(msgData, 10, context);
            releaseContexts();
        }
    }

    // queues an outgoing message and tries to write it out
    @Override
    public final void enqueueMessage(String msg) {
        // An empty message becomes the dummy message, so every call adds one entry at the tail. It
        // is then served at once if a GET is waiting.
        if (msg.length() <= 0) {
            msg = "W.dummy();";
        }
        synchronized (messageQueue) {
            messageQueue.add(msg);
        }
        drainPending();
    }

    /**
     * Unless force is set, a call within 3500 ms of the last reset, or of construction, returns
     * without doing anything. For example, after a reset at 10000 ms, non-forced calls are ignored
     * until 13500 ms.
     */
    public final void resetConnections(boolean force) {
        ChannelHandlerContext ctx;
        long millis = clock.now();
        synchronized (stateLock) {
            if (!force && (millis - lastResetTime) < 3500L) {
                return;
            } else {
                lastResetTime = millis;
            }
        }
        Channel toG = null;
        Channel toF = null;
        synchronized (contextLock) {
            // The secondary channel is reset on its own only when it is a different context from
            // the poll one, so a shared channel is reset once.
            if ((ctx = secondaryContext) != null && !ctx.equals(pollContext)) {
                toG = ctx.getChannel();
            }
            if ((ctx = pollContext) != null) {
                toF = ctx.getChannel();
            }
        }
        if (toG != null) {
            ChannelOps.resetChannel(toG);
        }
        if (toF != null) {
            ChannelOps.resetChannel(toF);
        }
        Log.log("Reset objects failed, retry polling!");
    }

    /**
     * Decodes each selected frame as Cp1252, falling back to the platform charset, appends the
     * matching parentIdxs entry and queues the result; message is queued last. For example,
     * framesToConsume 2 with frameIdxs {3,5} queues frames[3]+parentIdxs[3], then
     * frames[5]+parentIdxs[5], then message.
     */
    @Override
    public final void enqueueDecoded(Object frames[], int[] frameIdxs, String[] parentIdxs, int framesToConsume, String message, boolean reset) {
        String tmp;
        for (int i = 0; i < framesToConsume; i++) {
            try {
                tmp = new String((byte[]) frames[frameIdxs[i]], "Cp1252");
            } catch (UnsupportedEncodingException uee) {
                tmp = new String((byte[]) frames[frameIdxs[i]]);
            }
            enqueueMessage(tmp + parentIdxs[frameIdxs[i]]);
        }
        enqueueMessage(message);
    }

    /**
     * Wraps in without copying, as a big-endian buffer.
     */
    @Override
    public final ChannelBuffer wrapBytes(byte[] in, String ignore) {
        return ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, in);
    }

    /**
     * Builds a nested composite without copying: each chunk is joined after everything before it,
     * so {a,b,c} becomes ((a,b),c). An empty array throws ArrayIndexOutOfBoundsException at
     * arg[0].
     */
    @Override
    public final ChannelBuffer wrapChunks(byte[][] arg, String ignore) {
        ChannelBuffer out = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, arg[0]);
        for (int i = 1; i < arg.length; i++) {
            out = ChannelBuffers.wrappedBuffer(new ChannelBuffer[]{out, ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, arg[i])});
        }
        return out;
    }

    @Override
    public final ChannelFuture writeBuffer(ChannelBuffer out) {
        return null;
    }

    // closes the message worker and drops queued messages
    public final void clearQueues() {
        // The worker is closed and its reference dropped, so later notifyMessageQueue calls do
        // nothing. The outgoing queue is emptied after that.
        try {
            if (messageWorker != null) {
                messageWorker.close();
                messageWorker = null;
            }
        } catch (Exception ex) {
        }
        synchronized (messageQueue) {
            messageQueue.clear();
        }
    }


    /**
     * Tears down at most once. alive is swapped to false under aliveLock, and only a call that saw
     * alive true and closed false continues; any other call just sets closed.
     */
    @Override
    public final void shutdown() {
        boolean shutdown;
        synchronized (aliveLock) {
            shutdown = alive;
            alive = false;
        }
        Channel chan = null, chan2 = null;
        synchronized (finishLock) {
            if (closed || !shutdown) {
                // shut down only once
                closed = true;
                return;
            }
            closed = true;
        }
        // The channels are captured and both contexts cleared under contextLock, but the channels
        // are closed outside it.
        synchronized (contextLock) {
            try {
                if (pollContext != null) {
                    chan = pollContext.getChannel();
                }
            } catch (Exception e) {
            }
            try {
                if (secondaryContext != null) {
                    chan2 = secondaryContext.getChannel();
                }
            } catch (Exception e) {
            }
            pollContext = null;
            secondaryContext = null;
        }

        clearQueues();
        if (chan != null) {
            if (chan.isOpen()) {
                ChannelOps.close(chan);
            }
        }
        // close down also the other socket
        if (chan2 != null) {
            // The secondary channel is skipped when it is the same channel already closed above.
            if (chan2 != chan && chan2.isOpen()) {
                ChannelOps.close(chan2);
            }
        }
        PollRegistry.remove(this);
    }

    // closes the channels of both contexts and resets this connection
    @Override
    public final boolean closeAll() {
        // Returns true when at least one context was set. Unlike shutdown, it leaves alive and
        // closed unchanged; the reset at the end closes the worker and empties the queue.
        boolean out = false;
        Channel chan1 = null, chan2 = null;
        synchronized (contextLock) {
            try {
                if (pollContext != null) {
                    out = true;
                    chan1 = pollContext.getChannel();
                }
            } catch (Exception e) {
            }
            try {
                if (secondaryContext != null) {
                    out = true;
                    chan2 = secondaryContext.getChannel();
                }
            } catch (Exception e) {
            }
            pollContext = null;
            secondaryContext = null;
        }
        if (chan1 != null) {
            if (chan1.isOpen()) {
                ChannelOps.close(chan1);
            }
        }
        // close down also the other socket
        if (chan2 != null) {
            if (chan2 != chan1 && chan2.isOpen()) {
                ChannelOps.close(chan2);
            }
        }
        reset();
        return out;
    }

    /**
     * Afterwards no worker is left, so attachPoll and notifyMessageQueue no longer hand anything
     * to a worker thread.
     */
    public final void reset() {
        clearQueues();
        currentRequest = null;
        pollContext = null;
        secondaryContext = null;
    }

    // the first call is only counted, later calls queue a dummy message
    public final void incrementPending() {
        // The first call changes pendingCount from 0 to 1 and queues nothing. The second and every
        // later call add one dummy message and wake the worker.
        try {
            if (pendingCount > 0) {
                synchronized (messageQueue) {
                    messageQueue.add("W.dummy();");
                }
                notifyMessageQueue();
            } else {
                pendingCount++;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public final ChannelHandlerContext getPollContext() {
        return pollContext;
    }

    /**
     * Ready only if the poll channel is open, its pipeline reports ready, fewer than 3 requests
     * are open and a GET is still waiting. For example, 3 open requests give false even while
     * polling.
     */
    @Override
    public final boolean isPollReady() {
        ChannelHandlerContext tmp = pollContext;
        if (tmp != null && tmp.getChannel().isOpen() &&
                ((ChannelPipelineImpl) tmp.getChannel().getPipeline()).isReady()
                && openRequests() < 3) {
            boolean ready;
            synchronized (stateLock) {
                ready = this.polling;
            }
            return ready;
        }
        return false;
    }

    /**
     * The same test as isPollReady, but without the pipeline and open-request checks.
     */
    @Override
    public final boolean isPollingActive() {
        ChannelHandlerContext tmp = pollContext;
        if (tmp != null && tmp.getChannel().isOpen()) {
            boolean active;
            synchronized (stateLock) {
                active = this.polling;
            }
            return active;
        }
        return false;
    }

    // takes over the contexts and polling state of another connection, which is marked superseded
    protected final void takeOverFrom(XhrConnection socket) {
        // Moves the other connection's contexts, request, last message and flags into this one and
        // marks it superseded. Contexts are locked in the order other then this, while state is
        // locked in the order this then other.
        socket.superseded = true;
        ChannelHandlerContext old1 = null, old2 = null;
        synchronized (socket.contextLock) {
            // clear attachments that refer to the old connection first
            if ((old1 = socket.pollContext) != null && old1.getAttachment() instanceof XhrConnection) {
                old1.setAttachment(null);
            }
            if ((old1 = socket.secondaryContext) != null && old1.getAttachment() instanceof XhrConnection) {
                old1.setAttachment(null);
            }
            // these are the old ones to be closed
            synchronized (contextLock) {
                old1 = pollContext;
                old2 = secondaryContext;
                pollContext = socket.pollContext;
                secondaryContext = socket.secondaryContext;
                socket.pollContext = null;
                socket.secondaryContext = null;
            }
            if (old1 != null && old1.getAttachment() instanceof XhrConnection) {
                old1.setAttachment(null);
            }
            if (old2 != null && old2.getAttachment() instanceof XhrConnection) {
                old2.setAttachment(null);
            }
        }
        boolean tmjPoll2;
        synchronized (stateLock) {
            synchronized (socket.stateLock) {
                currentRequest = socket.currentRequest;
                lastMessage = socket.lastMessage;
                sending = socket.sending;
                writing = socket.writing;
                tmjPoll2 = polling;
                polling = socket.polling;
            }
        }
        // close the previous poll if it was still waiting
        if (old1 != null && tmjPoll2 && old1 != pollContext && old1 != secondaryContext && old1.getChannel().isOpen()) {
            try {
                old1.getChannel().close();
            } catch (Exception ex) {
            }
            Log.log("Refresh XHR GET closed: " + this);
        }
    }

    /**
     * While alive, the connection counts as connected if either channel is open, no requests are
     * open, or it was superseded. The test is repeated once after re-reading the contexts, and
     * only a second miss logs and returns false. Once not alive, only a superseded connection
     * reports true.
     */
    @Override
    public final boolean isConnected() {
        ChannelHandlerContext c1, c2;
        if (alive) {
            synchronized (contextLock) {
                c1 = pollContext;
                c2 = secondaryContext;
            }
            if ((c1 != null && c1.getChannel().isOpen()) || (c2 != null && c2.getChannel().isOpen())
                    || openRequests() <= 0 || superseded) {
                return true;
            }
            synchronized (contextLock) {
                c1 = pollContext;
                c2 = secondaryContext;
            }
            // checked a second time before reporting a disconnect
            if ((c1 != null && c1.getChannel().isOpen()) || (c2 != null && c2.getChannel().isOpen())
                    || openRequests() <= 0 || superseded) {
                return true;
            }
            Log.log("isRealAlive xhr seems to be disconnected");
        } else if (superseded) {
            return true;
        }
        return false;
    }

}
