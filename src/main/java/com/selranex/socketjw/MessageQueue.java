package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import com.Log;

// Takes queued messages (strings, XHR connections and control entries) and processes them
// on a single worker thread that is started on the first enqueue.
public final class MessageQueue implements Runnable {

	private Session connection = null;
    protected volatile boolean closed = false;
    private volatile boolean waiting = false;
    private volatile Object activeQueue = null;
    protected Thread thread = null;
    private volatile boolean threadStarted = false;
    // incoming data stored here
    private ConcurrentLinkedQueue<Object> queue = null;
    private Object queueLock = new Object();
    private Object waitLock = new Object();

	/**
	 * The queue is created here and set to null only when the worker stops, so any later enqueue
	 * drops its message.
	 */
	public MessageQueue(Session connection) {
		queue = new ConcurrentLinkedQueue<>();
		this.connection = connection;
	}

    /**
     * Enqueues a message and wakes up the worker thread, or starts it if it is not running yet.
     *
     * @param message
     */
    public final void enqueue(Object message) {
        ConcurrentLinkedQueue<Object> q = queue;
        if (message != null && q != null) {
            Object active;
            // While transferPending is moving entries, it holds the lock of activeQueue. Adding
            // under that same lock makes a new message wait and land after the moved entries
            // instead of in the middle of them.
            if ((active = activeQueue) != null) {
                synchronized (active) {
                    q.add(message);
                }
            } else {
                q.add(message);
            }
        }
        // This is a double-checked flag: the worker sets waiting inside waitLock, so the notify is
        // only sent when the worker is really parked.
        if (waiting) {
            synchronized (waitLock) {
                if (waiting) {
                    waiting = false;
                    try {
                        waitLock.notifyAll();
                    } catch (Exception e) {
                    }
                }
            }
        } else if (!threadStarted) {
            synchronized (queueLock) {
                if (!threadStarted) {
                    // The flag is set before checking closed, so at most one worker is ever
                    // started. On a closed queue, the first enqueue drops all pending entries
                    // instead of starting a thread.
                    threadStarted = true;
                    if (!closed) {
                        try {
                            Thread th = new Thread(this, NSIOServer.serverName + " MessageQueue thread");
                            th.setPriority(Thread.MAX_PRIORITY);
                            thread = th;
                            th.start();
                        } catch (Throwable tre) {
                            Log.log("Thread error9: " + tre.getMessage() + " " + tre.toString());
                        }
                    } else {
                        if (queue != null) {
                            queue.clear();
                        }
                    }
                }
            }
        }
    }

    /**
     * ON close, we drop the reference to the Session object to let GC remove it!
     */
    public final void close() {
        // Setting closed before notifying lets a parked worker see it as soon as it wakes and
        // leave the loop.
        closed = true;
        // if not waiting actively, waitLock is released in 10 secs
        if (waiting) {
	        synchronized (waitLock) {
		        if (waiting) {
                    waiting = false;
                    try {
                        waitLock.notifyAll();
                    } catch (Exception e) {
                    }
		        }
	        }
        }
        thread = null;
        // this removes a reference to the connection now, to let garbage collector do its job
        if (connection != null && (queue == null || queue.isEmpty())) {
            connection = null;
        }
    }

    /**
     * Moves pending messages through the socket's queue while the socket is locked
     * @param clientConnection
     * @return
     */
    private boolean transferPending(Session clientConnection) {
        // The entries in the socket's pending queue end up ahead of this queue's entries. For
        // example, queue [a,b] and pending [x] become pending [x,a,b], and then queue [x,a,b].
        ConcurrentLinkedQueue newQueue;
        if (queue == null) {
            return false;
        }
        SocketHandle newSocket = null;
        Object tmp;
        // Every return after a handle is obtained calls unlock on it.
        if ((newSocket = clientConnection.getSocketHandle()) == null || (tmp = newSocket.get()) == null ||
                !(tmp instanceof socket.server.session.SocketSession)) {
            if (newSocket != null) {
                newSocket.unlock();
            }
            return false;
        }
        socket.server.session.SocketSession sink = (socket.server.session.SocketSession) tmp;
        // If the pending queue is empty or the lock is not won, the pending queue is cleared and
        // nothing moves.
        if ((newQueue = sink.pendingQueue) != null && !newQueue.isEmpty() && newSocket.tryLock()) {
            Object tmp2;
            // Publishing activeQueue makes concurrent enqueue calls synchronize on the same object
            // during the move.
            activeQueue = newQueue;
            synchronized (newQueue) {
                try {
                    // first fill the pending messages from old queue
                    while (!queue.isEmpty()) {
                        if ((tmp2 = queue.poll()) != null) {
                            newQueue.add(tmp2);
                        }
                    }
                    // then move everything back into this queue
                    while (!newQueue.isEmpty()) {
                        if ((tmp2 = newQueue.poll()) != null) {
                            queue.add(tmp2);
                        }
                    }
                    newSocket.unlock();
                } catch (Exception e) {
                }
                activeQueue = null;
            }
            return true;
        } else {
            if (newQueue != null) {
                newQueue.clear();
            }
            newSocket.unlock();
        }
        return false;
    }

    /**
     * Worker loop: processes queued entries and waits on waitLock while the queue is empty.
     */
    @Override
    public final void run() {

	    // The worker keeps its own reference and clears the field, so close() no longer holds the
	    // connection.
	    Session connection = this.connection;
	    this.connection = null; // this relieves previous connection of reference, to allow garbage collector to remove it
        if (connection == null) {
            Log.log("Unexpectively closed MessageQueue: " + this);
            return;
        }
	    // reusable frame buffers and the frame count filled in by the parser
	    String[][] parents = { new String[1], new String[100] };
	    String[] frames = parents[0];
	    int[] idxs = { 0 };
        Object tmp;
	    int zombieCount = 0, zmax = 0;
        boolean wasClosed = false;
	    String message;
        PollingSession xhr;

        while (true) {
            if (queue.isEmpty()) {
                synchronized (waitLock) {
                    // Checked under waitLock, so a close() that sets closed before the wait cannot
                    // be missed.
                    if (closed) {
                        break;
                    }
                    if (thread != null) {
                        // When the thread field points to a dead thread, the worker waits one last
                        // time, up to 4 seconds, and then stops.
                        if (!thread.isAlive()) {
                            waiting = true;
                            try {
                                waitLock.wait(4000L);
                            } catch (Exception ex) {
                            }
                            waiting = false;
                            if (!closed) {
                                wasClosed = true;
                                closed = true;
                            }
                            break;
                        }
                    } else if (!closed && ++zombieCount > 5) {
                        wasClosed = true;
                        closed = true;
                        break;
                    }
                    waiting = true;
                    try {
                        // Checked again once waiting is set: an enqueue that read waiting before
                        // it was set has already added its entry, so it is not waited over.
                        if (queue.isEmpty()) {
                            waitLock.wait(10000L);
                        }
                    } catch (Exception ex) {
                    }
                    waiting = false;
                }
            } else {
	        	if ((tmp = queue.poll()) == null) {
                    // nothing could be taken: the queue was emptied meanwhile, check it again
                    continue;
                }
                zombieCount = 0;
	        	if (tmp instanceof PollingSession) {
                    xhr = (PollingSession) tmp;
                    xhr.sendNext();
	        	} else if (tmp instanceof SyncRequest) {
                    transferPending(connection);
	        	} else if (tmp instanceof ClipInsert) {
				    frames[0] = ".clipins." + ((ClipInsert) tmp).clipIndex;
                    MessageDispatcher.dispatch(connection, frames, 0);
                    frames[0] = "";
	        	} else if (tmp instanceof String) {
				    message = (String) tmp;
				    // splitFrames reuses parents and idxs between messages. When it returns more
				    // than one frame, idxs[0] holds the number of frames to dispatch.
				    if ((frames = FrameParser.splitFrames(message, parents, idxs)).length == 1) {
					    // no frame separation in decoding
					    connection.touch();
					    MessageDispatcher.dispatch(connection, frames, 0);
					    // Dispatched frames are blanked so the buffers do not keep message strings
					    // alive.
					    frames[0] = "";
				    } else {
					    // there's a multi frame message ahead
                        zmax = idxs[0];
					    for (int i = 0; i < zmax; i++) {
                            connection.touch();
						    MessageDispatcher.dispatch(connection, frames, i);
						    frames[i] = "";
					    }
				    }
	        	}
            }
        }
        // Nulling the queue under queueLock makes later enqueue and requeueXhrs calls see a
        // stopped worker.
        synchronized (queueLock) {
            if (queue != null) {
                queue.clear();
                queue = null;
            }
        }
        parents[0][0] = "";
        parents[1][0] = "";
        if (wasClosed) {
            Log.log("Thread MessageQueue unexpectively closed: " + zombieCount + " > " + thread);
        }
	    thread = null;
	}

    // drops the queued entries and re-enqueues the first queued XHR connection
    public final void requeueXhrs() {
        // Every other entry is discarded. Only the first XhrConnection is queued again, and
        // enqueue also wakes or starts the worker.
        ConcurrentLinkedQueue oldQ;
        synchronized (queueLock) {
            oldQ = queue;
        }
        if (oldQ != null && !oldQ.isEmpty()) {
            Object[] arr = oldQ.toArray();
            oldQ.clear();
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] instanceof PollingSession) {
                    enqueue(arr[i]);
                    break;
                }
            }
        }
    }
}
