/*
 * Runs one CGI script for an HTTP request on a Netty channel and streams what the script prints
 * back to the client. The constructor binds the handler to its CgiSession, or closes the handler
 * already bound there and stops. For chunked POST bodies it also attaches a ChunkQueue to the
 * channel. run then spools any POST body to a temp file, builds the CGI environment, starts the
 * script and feeds the file to its stdin. It parses the script's header block into the response
 * and copies the rest of stdout to the channel, pausing while the channel is not writable until
 * wakeWriter or a timeout resumes it. Failures end in closeAll, a session release and a 500 page
 * with a short code.
 */
package org.jboss.netty.cgi;

import com.Clock;
import com.Logger;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.ServerUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

public final class CgiHandler implements Runnable {

	/**
	 * Supplies the timestamps used to measure how long run has waited for upload chunks.
	 */
	private Clock clock = new Clock();

	private ChannelHandlerContext ctx = null;

	private MessageEvent event = null;

	private HttpRequest request = null;

	/**
	 * Shared per-connection state; its handler slot holds the handler that currently owns the
	 * session.
	 */
	private CgiSession session = null;

	private File scriptFile = null;

	private boolean post = false;

	/**
	 * Body size from the Content-Length header, kept only for POST; it becomes CONTENT_LENGTH and
	 * is the number of bytes run expects to spool and feed to the script.
	 */
	private long contentLength = 0L;

	/**
	 * Queue of body chunks for a chunked POST; it stays null for other requests, which makes run
	 * take the whole body from the request content instead.
	 */
	public ChunkQueue upload = null;

	 /**
	  * Script stdout, set in run once the process has started; closeAll and closeStreams close it.
	  */
	 private InputStream cgiOutput = null;
	    private InputStream cgiErrors = null;
	/**
	 * Script stdin; it is set only when the spooled body is complete, so it can still be null at
	 * close time.
	 */
	private OutputStream cgiInput = null;

	 private Process process = null;

	 /**
	  * Monitor that run waits on while the channel is not writable; wakeWriter notifies on it.
	  */
	 private Object waitLock = new Object();
	    /**
	     * Volatile so that wakeWriter's unlocked first check sees the flag run sets inside
	     * waitLock.
	     */
	    private volatile boolean writePaused = false;
	    /**
	     * Set once, under closeLock, by closeAll; run checks it to stop waiting, reading and
	     * streaming.
	     */
	    private boolean closed = false;
	    /**
	     * Initially the path passed to the constructor; run replaces it with the canonical path
	     * when that can be resolved, and it becomes SCRIPT_FILENAME.
	     */
	    private String scriptPath = "";
	    /**
	     * Temp file that holds the spooled POST body until it has been fed to the script; deleted
	     * by run after feeding, or by closeAll.
	     */
	    private File tempFile = null;
	    /**
	     * Guards the closed flag so that only the first caller of closeAll performs the teardown.
	     */
	    private Object closeLock = new Object();

	/**
	 * Binds this handler to the session unless the session already has one. For a chunked POST
	 * with a positive length, it also obtains the ChunkQueue that run drains. Non-POST requests
	 * and requests with no positive Content-Length create no queue.
	 */
	public CgiHandler(ChannelHandlerContext ctx, MessageEvent event, HttpRequest request, CgiSession session, File scriptFile, String scriptPath) {
		this.ctx = ctx;
		this.event = event;
		this.request = request;
		this.session = session;

		// A second request on a busy session closes the running handler and returns at once,
		// leaving this instance unregistered and without a script file, so it is not meant to be
		// run.
		if (session.handler != null) {
			try {
				session.handler.close();
			} catch (Exception e) {
			}
			return;
		}

		session.handler = this;

		this.scriptFile = scriptFile;
		this.post = (request.getMethod() == HttpMethod.POST);

		this.scriptPath = scriptPath;

		// Only POST requests with a positive length get an upload queue; a missing or zero length
		// leaves contentLength at zero for other requests, or at the header value otherwise, and
		// upload null.
		if (post) {
			contentLength = HttpHeaders.getContentLength(request);
			if (contentLength > 0) {

				// The channel attachment encodes the queue state: an HttpRequest attachment means
				// no queue exists yet, while any other object is taken to be the ChunkQueue
				// already created for this channel.
				if (request.isChunked()) {

					Channel cl = ctx.getChannel();
					Object attachment = cl.getAttachment();

					if (attachment != null) {
						// An attachment that is not the request is reused as the queue; if the
						// cast fails, the failure is logged and upload stays null, so run reads
						// only the request content.
						if (!(attachment instanceof HttpRequest)) {
							try {
								upload = (ChunkQueue) attachment;
							} catch (Exception e) {
								Logger.log("Catching to fileupload error2!");
							}
							return;
						}

						// The attachment is re-read under the channel's monitor, so two threads
						// that both saw the HttpRequest cannot both replace it with different
						// queues.
						synchronized (cl) {
							attachment = cl.getAttachment();
							if (attachment instanceof HttpRequest) {

								if (upload == null) {
									upload = new ChunkQueue(cl);
								}
								cl.setAttachment(upload);
							} else {
								try {
									upload = (ChunkQueue) attachment;
								} catch (Exception e) {
									Logger.log("Catching to fileupload error1!");
								}
							}
						}
					} else {
						// With no attachment at all, a fresh queue is created and attached while
						// holding the channel's monitor.
						if (upload == null) {
							synchronized (cl) {
								upload = new ChunkQueue(cl);
								cl.setAttachment(upload);
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Resumes run's write loop early when it is paused on a non-writable channel. The unlocked
	 * check skips locking when nothing waits; the locked recheck makes only a real pause get
	 * cleared. Clearing writePaused tells run it was woken rather than timed out.
	 */
	public final void wakeWriter() {
		try {
			if (!writePaused) {
				return;
			}
			synchronized (waitLock) {
				if (writePaused) {
					writePaused = false;
					waitLock.notifyAll();
				}
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Cheap unlocked early exit; closeAll repeats the check under closeLock, which is what makes
	 * teardown happen at most once.
	 */
	public final void close() {

		if (closed) {
			return;
		}
		closeAll();
	}

    /**
     * Marks the handler closed, wakes any paused writer and releases the session. It then closes
     * the script streams, on a helper thread for POST and directly otherwise. POST teardown may
     * also destroy the process and deletes any leftover temp file.
     */
    private void closeAll() {
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            closed = true;
        }

        // Wakes run if it is waiting on waitLock, so it sees closed and stops instead of sleeping
        // out its 5-second wait.
        wakeWriter();

        if (session != null) {
            session.release(ctx);
        } else {
            session = null;
        }

        // For POST the streams are closed on a separate thread, and this thread waits at most 5
        // seconds for it. The wait is entered while holding closeTask's monitor, the thread is
        // started inside that monitor, and the wait is skipped when finished is already set.
        if (post) {
            CloseStreamTask closeTask = new CloseStreamTask(cgiOutput,
                    null, cgiInput);
            Thread task = new Thread(closeTask, "HttpStaticFileServerHandler.CloseStr");
            try {
                synchronized (closeTask) {
                    closeTask.closing = true;
                    task.start();
                    if (!closeTask.finished) {
                        closeTask.wait(5000);
                    }
                }
            } catch (Throwable t) {
                Logger.log("Thread error: " + t.getMessage());
            }

            // The process is destroyed only when the close task reports both hanging and finished;
            // otherwise the script is left to exit on its own.
            if (closeTask.hanging && closeTask.finished) {
                Logger.log("Close thread hanging, kill the cgi script!");
                try {
                    if (process != null) {
                        process.destroy();
                    }
                } catch (Exception ex) {
                }
            }

            // Removes a temp file that run did not get to delete, for example when the upload
            // failed before the script was fed.
            try {
                if (tempFile != null) {
                    if (tempFile.exists()) {
                        Logger.log("Temp file deleted: " + tempFile.getAbsolutePath());
                        tempFile.delete();
                        tempFile = null;
                    }
                }
            } catch (Exception e) {
            }
        } else {

        	// Non-POST requests have no temp file, so closing stdin and stdout here is the whole
        	// cleanup.
        	closeStreams();

        }

    }

    /** Reads the script's error stream on its own thread, so a script writing much to it does not block. */
    private static void drainErrorStream(final Process process) {
        final InputStream err = process.getErrorStream();
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    // Bytes are read and discarded until end of stream or an error; the stream is
                    // closed either way.
                    while (err.read(buf) != -1) {
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        err.close();
                    } catch (Exception e) {
                    }
                }
            }
        }, "CgiHandler.ErrorDrain");
        // A daemon thread does not keep the JVM alive if the script holds its error stream open.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Escapes the five HTML-special characters so script output can be embedded in an error page.
     * For example, a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Closes stdin, then stdout, each in its own try block so a failure on one does not skip the
     * other; the error stream is left to drainErrorStream.
     */
    private void closeStreams() {
    	try {
            if (cgiInput != null) {
            	cgiInput.close();
            }
        } catch (Exception e) {
        }
        try {
            if (cgiOutput != null) {
            	cgiOutput.close();
            }
        } catch (Exception e) {
        }
	}

	@Override
    public final void run() {
        final CgiHandler handler = this;
        final CgiSession session = handler.session;

        String sRegx = "";
        String hName = "", hValue = "";
        // Seven slots fit the fixed CGI variables set below, from SCRIPT_NAME through
        // SCRIPT_FILENAME, for a request with no headers.
        String sMakeEnv[] = new String[7];
        String sTemp = "";
        int iPtr = 0, iTemp = 0;
        boolean checkJar = false;

        /* convert the request headers to CGI environment entries of the form
         * HTTP_<NAME>=<value> */
        final HttpHeaders theseHeaders = handler.request.headers();
        // entries() counts a repeated header once per value, so the array gets one slot per header
        // line plus the seven fixed ones.
        int headerCount = theseHeaders.entries().size();
        if (!theseHeaders.isEmpty()) {
            sMakeEnv = new String[headerCount + 7];
            for (Map.Entry<String, String> ent : theseHeaders) {
                // A header name becomes an environment name by swapping dashes for underscores and
                // uppercasing, so Content-Type gives HTTP_CONTENT_TYPE.
                hName = ent.getKey().replace("-", "_").toUpperCase();
                // A Proxy header is dropped, so the script never receives an HTTP_PROXY variable
                // from the request.
                if (hName.trim().equals("PROXY")) {
                    continue;
                }
                hValue = ent.getValue();
                sMakeEnv[iPtr++] = "HTTP_" + hName + "=" + hValue;
                // A content-type header is also remembered without the HTTP_ prefix and appended
                // later as CONTENT_TYPE; if several match, the last one wins.
                if (hName.indexOf("CONTENT_TYPE") >= 0) {
                    sTemp = hName + "=" + hValue;
                }
            }
        }

        String requestURI = handler.request.getUri();

        // keepAlive only selects chunked transfer encoding for HTTP/1.1 keep-alive GETs when the
        // static cache flag is on. The response is still marked non-keep-alive further down, and
        // the channel is closed at the end.
        final boolean keepAlive = (NSIOServer.bStaticCache
                && handler.request.getProtocolVersion() == HttpVersion.HTTP_1_1
                && HttpHeaders.isKeepAlive(handler.request)
                && handler.request.getMethod() == HttpMethod.GET);

        final String pathAndQuery[] = CgiSession.splitUri(requestURI);
        final String script = pathAndQuery[0];
        String query = pathAndQuery[1];

        if (query.length() > 0) {
            // The first character of the query part is dropped, so with a part such as "?a=1"
            // QUERY_STRING becomes a=1; an empty part stays empty.
            query = query.substring(1, query.length());
        }

        /* CGI variables */
        sMakeEnv[iPtr++] = "SCRIPT_NAME=" + script;
        sMakeEnv[iPtr++] = "CONTENT_LENGTH=" + handler.contentLength;
        sMakeEnv[iPtr++] = "QUERY_STRING=" + query;
        sMakeEnv[iPtr++] = "DOCUMENT_ROOT=" + handler.session.documentRoot;
        sMakeEnv[iPtr++] = "REQUEST_METHOD=" + handler.request.getMethod();
        sMakeEnv[iPtr++] = "REQUEST_URI=" + handler.request.getUri();

        try {
            // If the canonical path cannot be resolved, SCRIPT_FILENAME keeps the path given to
            // the constructor.
            handler.scriptPath = handler.scriptFile.getCanonicalFile().getPath();
        } catch (Exception e) {
        }

        sMakeEnv[iPtr++] = "SCRIPT_FILENAME=" + handler.scriptPath;

        // Skipped Proxy headers leave unused slots at the end; trimming makes the array hold
        // exactly iPtr entries and no nulls.
        if (iPtr < sMakeEnv.length) {
            sMakeEnv = Arrays.copyOf(sMakeEnv, iPtr);
        }

        /* set up the command to exec the script, with an alternative command
         * for perl and php scripts */
        final String scriptPathStr = handler.scriptFile.toString();
        String[] StartUp = null;
        String[] StartUpAlt = null;
        if (scriptPathStr.toLowerCase().endsWith(".pl")) {
            if (NSIOServer.sCgiPrefix.length() > 0) {
                StartUp = new String[]{NSIOServer.sCgiPrefix, "perl", scriptPathStr};
                checkJar = true;
                StartUpAlt = new String[]{NSIOServer.sCgiPrefix, scriptPathStr};
            } else {
                StartUp = new String[]{"perl", scriptPathStr};
                checkJar = true;
                StartUpAlt = new String[]{scriptPathStr};
            }
        } else if (scriptPathStr.toLowerCase().endsWith(".php")) {
            if (NSIOServer.sCgiPrefix.length() > 0) {
                StartUp = new String[]{NSIOServer.sCgiPrefix, "php", scriptPathStr};
                checkJar = true;
                StartUpAlt = new String[]{NSIOServer.sCgiPrefix, scriptPathStr};
            } else {
                StartUp = new String[]{"php", scriptPathStr};
                checkJar = true;
                StartUpAlt = new String[]{scriptPathStr};
            }
        } else {
            if (NSIOServer.sCgiPrefix.length() > 0) {
                StartUp = new String[]{NSIOServer.sCgiPrefix, scriptPathStr};
                StartUpAlt = new String[]{NSIOServer.sCgiPrefix, scriptPathStr};
            } else {
                StartUp = new String[]{scriptPathStr};
                StartUpAlt = new String[]{scriptPathStr};
            }
        }

        // Appends the bare CONTENT_TYPE entry remembered from the headers.
        if (sTemp.length() > 0) {
            String[] temp = new String[sMakeEnv.length + 1];
            for (int i = 0; i < sMakeEnv.length; i++) {
                temp[i] = sMakeEnv[i];
            }
            temp[sMakeEnv.length] = sTemp;
            sMakeEnv = temp;
        }



        // temp is reused: first as the size of a body part, then as a timestamp while waiting for
        // chunks, then as the count of body bytes sent to the client. written counts bytes spooled
        // to the temp file.
        long temp = 0L;
        long written = 0;
        RandomAccessFile writer = null;


        /* Get post data for cgi */
        if (handler.post && handler.contentLength > 0) {

        	try {
                handler.tempFile = File.createTempFile("jwts", "." + CgiSession.tempSuffix());

                writer = new RandomAccessFile(handler.tempFile, "rw");
                writer.seek(0L);
            } catch (Exception e) {
                handler.closeAll();
                session.release(handler.ctx);
                CgiSession.sendError(session, handler.ctx,
                        HttpResponseStatus.INTERNAL_SERVER_ERROR, "12");
                return;
            }

            try {

            	byte data[] = null;

            	if (handler.upload == null) {

                    try {
                        // The backing array of the content buffer is used directly; when it is
                        // larger than the readable bytes, only its first readableBytes bytes are
                        // kept.
                        data = handler.request.getContent().array();

                        if (data.length != handler.request.getContent().readableBytes()) {
                            byte temp2[] = new byte[handler.request.getContent().readableBytes()];
                            System.arraycopy(data, 0, temp2, 0,
                                    temp2.length);
                            data = temp2;
                        }
                        temp = data.length;
                    } catch (Exception e) {
                    }

                    // A positive Content-Length with no readable body ends the request with an
                    // error instead of starting the script.
                    if (data == null ||  data.length <= 0) {
                        handler.closeAll();
                        session.release(handler.ctx);
                        CgiSession.sendError(session, handler.ctx,
                                HttpResponseStatus.INTERNAL_SERVER_ERROR, "17");
                        return;
                    }

                    try {
                        written += temp;
                        writer.write(data, 0, data.length);
                    } catch (Exception e) {
                        handler.closeAll();
                        session.release(handler.ctx);
                        CgiSession.sendError(session, handler.ctx,
                                HttpResponseStatus.INTERNAL_SERVER_ERROR, "18");
                        Object wLock = new Object();
                        try {
                            synchronized (wLock) {
                                wLock.wait(2L);
                            }
                        } catch (Exception e1) {
                        }
                        return;
                    }



            	} else {

                    // For a chunked POST, the request's own content is kept and later prepended to
                    // the first non-empty chunk, so the file receives the body bytes in arrival
                    // order.
                    data = handler.request.getContent().array();
                    if (data.length != handler.request.getContent().readableBytes()) {
                        byte temp2[] = new byte[handler.request.getContent().readableBytes()];
                        System.arraycopy(data, 0, temp2, 0,
                                temp2.length);
                        data = temp2;
                    }

                    HttpChunk chunk = null;
                    byte chunkData[] = null;
                    boolean first = false;

                    // Drains the chunk queue until a chunk marked last, a null poll, or handler
                    // close. An empty queue is waited on for up to 5 seconds at a time under
                    // upload.lock, with waiting set so the producer side can see a consumer is
                    // parked.
                    while (true) {

                        if (handler.upload.chunks.isEmpty()) {
                            if (!handler.closed) {
                                temp = handler.clock.now();
                                synchronized (handler.upload.lock) {
                                    try {
                                        if (handler.upload.chunks.isEmpty()) {
                                            // A producer that has already marked the upload
                                            // finished ends the loop even when the queue is empty.
                                            if (handler.upload.finished == 1) {
                                                break;
                                            }
                                            handler.upload.waiting = true;
                                            try {
                                                handler.upload.lock.wait(5000L);
                                            } catch (Exception ex) {
                                            }
                                        } else {
                                            // Chunks arrived between the unlocked check and taking
                                            // the lock, so the loop goes back to poll them instead
                                            // of waiting.
                                            continue;
                                        }
                                    } catch (Exception e) {
                                    }
                                    handler.upload.waiting = false;
                                }

                                // A wait longer than 5 seconds with the upload unfinished aborts
                                // with error 13. For example, a wait that ends after 1200 ms goes
                                // back round the loop, while one that ends at 5003 ms fails.
                                if (handler.upload.finished == 0
                                        && ((handler.clock.now() - temp) > 5000L)) {
                                    handler.closeAll();
                                    session.release(handler.ctx);
                                    CgiSession.sendError(session, handler.ctx,
                                            HttpResponseStatus.INTERNAL_SERVER_ERROR,
                                            "13");
                                    return;
                                }

                                continue;
                            }

                            // Reached only once the handler is closed: reading stops and whatever
                            // was spooled is used.
                            break;
                        }





                        // The queue was non-empty on the last check, so a null poll ends the loop
                        // rather than waiting again.
                        chunk = handler.upload.poll();
                        if (chunk == null) {
                            break;
                        }

                        chunkData = chunk.getContent().array();

                        if (chunkData.length != chunk.getContent().readableBytes()) {
                            byte temp2[] = new byte[chunk.getContent().readableBytes()];
                            System.arraycopy(chunkData, 0, temp2, 0,
                                    temp2.length);
                            chunkData = temp2;
                        }

                        if (chunkData.length > 0) {
                        	// The first non-empty chunk is merged with the request content into
                        	// one write. For example, 10 content bytes and 90 chunk bytes become a
                        	// single 100-byte write.
                        	if (!first) {
                                first = true;
                                if (data.length > 0) {
                                    byte temp2[] = new byte[data.length
                                            + chunkData.length];
                                    System.arraycopy(data, 0, temp2, 0,
                                            data.length);
                                    System.arraycopy(chunkData, 0, temp2,
                                            data.length, chunkData.length);
                                    data = temp2;
                                } else {
                                    data = chunkData;
                                }

                                try {
                                    written += data.length;
                                    writer.write(data, 0, data.length);
                                } catch (Exception e) {
                                    handler.closeAll();
                                    session.release(handler.ctx);
                                    CgiSession.sendError(session, handler.ctx,
                                            HttpResponseStatus.INTERNAL_SERVER_ERROR, "14");
                                    Object wLock = new Object();
                                    try {
                                        synchronized (wLock) {
                                            wLock.wait(2L);
                                        }
                                    } catch (Exception e1) {
                                    }
                                    return;
                                }
                            } else {
                                try {
                                    written += chunkData.length;
                                    writer.write(chunkData, 0, chunkData.length);
                                } catch (Exception e) {
                                    Logger.log(ServerUtil.stackTrace(e));
                                    handler.closeAll();
                                    session.release(handler.ctx);
                                    CgiSession.sendError(session, handler.ctx,
                                            HttpResponseStatus.INTERNAL_SERVER_ERROR, "15");
                                    Object wLock = new Object();
                                    try {
                                        synchronized (wLock) {
                                            wLock.wait(2L);
                                        }
                                    } catch (Exception e1) {
                                    }
                                    return;
                                }
                            }
                        } else {
                            // An empty first chunk still flushes the request content once, so that
                            // content is not lost when no data-bearing chunk follows.
                            if (!first) {
                                first = true;
                                if (data.length > 0) {
                                    try {
                                        written += data.length;
                                        writer.write(data, 0, data.length);
                                    } catch (Exception e) {
                                        handler.closeAll();
                                        session.release(handler.ctx);
                                        CgiSession.sendError(session, handler.ctx,
                                                HttpResponseStatus.INTERNAL_SERVER_ERROR, "16");

                                        Object wLock = new Object();
                                        try {
                                            synchronized (wLock) {
                                                wLock.wait(2L);
                                            }
                                        } catch (Exception e1) {
                                        }
                                        return;
                                    }
                                }
                            }
                        }

                        // The last chunk marks the upload finished, so later checks of the queue
                        // state see the upload as complete.
                        if (chunk.isLast()) {
                            handler.upload.finished = 1;
                            break;
                        }

                    }

            	}



            } catch (Exception e) {
            }
        }
        if (handler.contentLength > 0 && written < handler.contentLength) {
        	new StringBuilder("Written data ").append(written).append(" lesser than expected: ").append(handler.contentLength);
        }

        // Closes the spool file so the feeding step below can reopen it read-only from the start.
        if (writer != null) {
            try {
                writer.seek(0L);
                writer.close();
            } catch (Exception e) {
            }
        }

        Map<String, String> env = null;

        // The child gets the server's own environment first and the CGI entries after it. If
        // reading the server environment fails, the CGI entries are passed alone.
        try {
            env = System.getenv();
            String[] temp2 = new String[sMakeEnv.length + env.size()];
            iTemp = 0;
            for (String envName : env.keySet()) {
                temp2[iTemp++] = envName.toString() + "=" + env.get(envName);
            }
            for (int i = 0; i < sMakeEnv.length; i++) {
                temp2[iTemp++] = sMakeEnv[i];
            }
            sMakeEnv = temp2;
        } catch (Exception e) {
        }

        try {
            // The script runs with its own directory as the working directory.
            handler.process = Runtime.getRuntime().exec(StartUp, sMakeEnv, handler.scriptFile.getParentFile());
        } catch (Exception e) {
            // Only perl and php scripts get a second attempt with the fallback command; a failure
            // of that, or of any other script, ends with error 6 or 7.
            if (checkJar) {
                try {
                    handler.process = Runtime.getRuntime().exec(StartUpAlt, sMakeEnv, handler.scriptFile.getParentFile());
                } catch (Exception ex) {
                    handler.closeAll();
                    session.release(handler.ctx);
                    CgiSession.sendError(session, handler.ctx,
                            HttpResponseStatus.INTERNAL_SERVER_ERROR, "6");
                    return;
                }
            } else {
                handler.closeAll();
                session.release(handler.ctx);
                CgiSession.sendError(session, handler.ctx,
                        HttpResponseStatus.INTERNAL_SERVER_ERROR, "7");
                return;
            }
        }
        // Stderr is drained at once so a script that writes much to it cannot stall while run
        // reads stdout.
        drainErrorStream(handler.process);


        //Create response
        final HttpResponse response = new DefaultHttpResponse(
                HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

        ServerUtil.prepareResponse(handler.request, handler.ctx, response);

        // Every CGI response is marked uncacheable, whatever headers the script adds later.
        CgiSession.setHeader(response, HttpHeaders.Names.CACHE_CONTROL, "no-cache, no-store, must-revalidate, private, max-age=1");
        CgiSession.setHeader(response, "Expires", "0");

        if (keepAlive) {
            CgiSession.setHeader(response, HttpHeaders.Names.TRANSFER_ENCODING, "chunked");
        }

        // The connection is always closed after the response, even when keepAlive chose chunked
        // encoding.
        HttpHeaders.setKeepAlive(response, false);

        // inCache collects stdout until the header block is complete; offset tracks its length.
        // Whatever follows the headers stays in inCache and is sent first.
        byte inCache[] = new byte[0];
        int offset = 0;
        boolean first = false;

        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];

        //read from program output
        int available = 0;
        int read = 0;
        int count = 0;
        try {
            handler.cgiOutput = handler.process.getInputStream();
        } catch (Exception e) {
        }

        // Stdin is fed as soon as the script has started, before its header block is read, so
        // the script may read its input before it prints its headers.
        if (handler.post && handler.contentLength > 0) {

            // Stdin is fed only when exactly contentLength bytes were spooled. Otherwise cgiInput
            // is never set, so the flush below fails and the request ends with error 181.
            if (written == handler.contentLength) {
                byte[] buf = new byte[100000];
                written = 0;
                try {
                    handler.cgiInput = handler.process.getOutputStream();
                    writer = new RandomAccessFile(handler.tempFile, "r");
                    writer.seek(0L);
                    // Copies the file to stdin in blocks of up to 100000 bytes until end of file
                    // or until contentLength bytes have been sent.
                    do {
                        available = writer.read(buf, 0,
                                buf.length);
                        written += available;
                        handler.cgiInput.write(buf, 0, available);
                    } while (!(available == -1 || written == handler.contentLength));
                    writer.seek(0L);
                    writer.close();
                } catch (Exception e) {
                    try {
                        writer.close();
                    } catch (Exception e1) {
                    }
                }

            }

            try {
                handler.cgiInput.flush();
            } catch (Exception e) {
                handler.closeAll();
                session.release(handler.ctx);
                CgiSession.sendError(session, handler.ctx,
                        HttpResponseStatus.INTERNAL_SERVER_ERROR, "181");
                Object wLock = new Object();
                try {
                    synchronized (wLock) {
                        wLock.wait(2L);
                    }
                } catch (Exception e1) {
                }
                return;
            }

            // The body now sits in the pipe to the script, so the temp file is deleted here rather
            // than left for closeAll.
            try {
                if (handler.tempFile != null) {
                    if (handler.tempFile.exists()) {
                        handler.tempFile.delete();
                        handler.tempFile = null;
                    }
                }
            } catch (Exception e) {
            }

        }
        String tes = "";
        try {
            // Polls stdout every 100 ms without blocking, appending each read to inCache. count is
            // reset on every read, so about 71 polls in a row with no output, roughly 7 seconds,
            // abort with error 9.
            while (!handler.closed) {
                if ((available = handler.cgiOutput.available()) > 0) {

                    if (available > buffer.length) {
                        buffer = new byte[available];
                    }

                    // read until the header block is complete, then find Content-Type
                    if ((read = handler.cgiOutput.read(buffer, 0, available)) > 0) {
                        count = 0;
                        byte temp2[] = new byte[read + offset];
                        if (offset > 0) {
                            System.arraycopy(inCache, 0, temp2, 0,
                                    offset);
                        }
                        System.arraycopy(buffer, 0, temp2, offset, read);
                        inCache = temp2;
                        offset = inCache.length;
                        try {
                            // Cp1252 is a single-byte charset, so each byte becomes one char and
                            // string indices equal byte indices in inCache; the body offset
                            // computed from the string is reused on the bytes.
                            tes = new String(inCache, "Cp1252");
                        } catch (UnsupportedEncodingException e) {
                            tes = new String(inCache);
                        }
                        // Output keeps collecting until both the blank line ending the header
                        // block and a content-type appear. For example, "Content-Type:
                        // text/html\r\n\r\nhi" gives an index of 23, and the body starts at 27.
                        // A header block may also end with bare newlines, as CGI permits.
                        int headerEnd = tes.indexOf("\r\n\r\n");
                        int sepLength = 4;
                        int lfEnd = tes.indexOf("\n\n");
                        // Whichever separator comes first ends the header block. For example, "A:
                        // b\n\nX\r\n\r\n" ends at index 4 with a 2-character separator, not at the
                        // later CRLF pair.
                        if (lfEnd >= 0 && (headerEnd < 0 || lfEnd < headerEnd)) {
                            headerEnd = lfEnd;
                            sepLength = 2;
                        }
                        // The check for "content-type" looks at the whole buffer, body included,
                        // so header parsing can start once the word appears anywhere after a
                        // complete header block.
                        if ((iTemp = headerEnd) >= 0
                                && tes.toLowerCase().indexOf("content-type") >= 0) {
                            sRegx = tes.substring(0, iTemp);

                            // Line endings are normalised to a single CR before splitting, so CRLF
                            // and bare LF header lines split the same way.
                            sRegx = sRegx.replace("\r\n", "\r").replace("\n", "\r");
                            sMakeEnv = sRegx.split("\r");

                            for (iTemp = 0; iTemp < sMakeEnv.length; iTemp++) {
                                if (sMakeEnv[iTemp].length() > 0) {
                                    hName = "";
                                    hValue = "";
                                    int colon;
                                    // A line without a colon adds nothing to the response. Names
                                    // and values lose only leading and trailing spaces, not tabs.
                                    if ((colon = sMakeEnv[iTemp].indexOf(":")) >= 0) {
                                        hName = sMakeEnv[iTemp].substring(0, colon);
                                        hValue = sMakeEnv[iTemp].substring(colon + 1);

                                        while (hName.startsWith(" ")) {
                                            hName = hName.substring(1);
                                        }
                                        while (hName.endsWith(" ")) {
                                            hName = hName.substring(0,
                                                    hName.length() - 1);
                                        }

                                        while (hValue.startsWith(" ")) {
                                            hValue = hValue.substring(1);
                                        }
                                        while (hValue.endsWith(" ")) {
                                            hValue = hValue.substring(0,
                                                    hValue.length() - 1);
                                        }

                                        // A Status header sets the response code from its first
                                        // word, so "404 Not Found" gives 404; a value that does
                                        // not parse leaves the status unchanged.
                                        if (hName.equalsIgnoreCase("Status") && hValue.length() > 0) {
                                            try {
                                                response.setStatus(HttpResponseStatus.valueOf(Integer.parseInt(hValue.split(" ")[0])));
                                            } catch (Exception e) {
                                            }
                                        } else if (hName.length() > 0 && hValue.length() > 0) {
                                            // A Location header on a response that is still 200
                                            // switches it to 302 Found; an explicit Status given
                                            // earlier is kept.
                                            if (hName.equalsIgnoreCase("Location") && HttpResponseStatus.OK.equals(response.getStatus())) {
                                                response.setStatus(HttpResponseStatus.FOUND);
                                            }
                                            response.headers().add(hName, hValue);
                                        }

                                    }

                                    sTemp = sMakeEnv[iTemp];

                                    // Only the first header line containing content-type with a
                                    // non-empty value is passed to applyContentType; first records
                                    // that one was found.
                                    if (!first && sTemp.toLowerCase().indexOf("content-type") >= 0 && hValue.length() > 0) {

                                        first = true;

                                        if (CgiSession.applyContentType(response, hValue)) {
                                            CgiSession.checkResponse(session, response);
                                        }
                                    }
                                }
                            }

                            // The word content-type was found, but not in a header line with a
                            // value, for example only in the body, so the script's output is
                            // returned escaped in error 8, cut to 2048 chars.
                            if (!first) {
                                handler.closeAll();
                                session.release(handler.ctx);
                                if (tes.length() > 2048) {
                                    tes = tes.substring(0, 2048);
                                }
                                CgiSession.sendError(session, handler.ctx,
                                        HttpResponseStatus.INTERNAL_SERVER_ERROR,
                                        "8" + " <br /><pre><code>" + escapeHtml(tes) + "</code></pre>");
                                return;
                            }

                            try {
                                tes = new String(inCache, "Cp1252");
                            } catch (UnsupportedEncodingException e) {
                                tes = new String(inCache);
                            }
                            // The body starts right after the separator. For example,
                            // "Content-Type: text/html\r\n\r\nhi" has headerEnd 23 and body start
                            // 27, leaving inCache holding the two bytes of "hi".
                            iTemp = headerEnd;
                            iTemp += sepLength;

                            try {
                                sRegx = tes.substring(iTemp, tes.length());
                            } catch (Exception e) {
                                sRegx = "";
                            }

                            if (sRegx != null && sRegx.length() > 0) {
                                byte[] temp3 = new byte[inCache.length - iTemp];
                                for (int i = 0; i < temp3.length; i++) {
                                    temp3[i] = inCache[i + iTemp];
                                }
                                try {
                                    tes = new String(temp3, "Cp1252");
                                } catch (UnsupportedEncodingException e) {
                                    tes = new String(temp3);
                                }
                                inCache = temp3;
                                offset = inCache.length;
                            } else {
                                inCache = new byte[0];
                                offset = 0;
                            }
                            break;
                        }
                    }
                }

                // Checked after each poll, whether or not data arrived, so a script that stays
                // silent is given up on after the 71st empty round.
                if (count > 70) {
                    Logger.log("MAXWAIT REACHED FOR GETTING CONTENT TYPE");
                    handler.closeAll();
                    session.release(handler.ctx);
                    if (tes.length() > 2048) {
                        tes = tes.substring(0, 2048);
                    }
                    CgiSession.sendError(session, handler.ctx,
                            HttpResponseStatus.INTERNAL_SERVER_ERROR,
                            "9" + " <br /><pre><code>" + escapeHtml(tes) + "</code></pre>");
                    return;
                }
                if (!handler.closed) {
                    Object wLock = new Object();
                    try {
                        synchronized (wLock) {
                            wLock.wait(100L);
                        }
                    } catch (Exception e) {
                    }
                }
                count++;
            }
        } catch (Exception e) {
            handler.closeAll();
            session.release(handler.ctx);
            if (tes.length() > 2048) {
                tes = tes.substring(0, 2048);
            }
            CgiSession.sendError(session, handler.ctx,
                    HttpResponseStatus.INTERNAL_SERVER_ERROR,
                    "10" + " <br /><pre><code>" + escapeHtml(tes) + "</code></pre>");
            Logger.logException(e);
            return;
        }

        // The loop can also end because the handler was closed before a content type was found;
        // that is reported as error 11.
        if (!first) {
            handler.closeAll();
            session.release(handler.ctx);
            if (tes.length() > 2048) {
                tes = tes.substring(0, 2048);
            }
            CgiSession.sendError(session, handler.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR,
                    "11" + " <br /><pre><code>" + escapeHtml(tes) + "</code></pre>");
            return;
        }














        // Response headers go out first, then any body bytes that arrived together with the header
        // block.
        Channel ch = handler.ctx.getChannel();
        ch.write(response);

        temp = 0;

        if (offset > 0 && inCache.length > 0) {
            // wrapChunk is given keepAlive, the same flag that set chunked transfer encoding
            // above.
            ch.write(CgiSession.wrapChunk(ChannelBuffers.wrappedBuffer(inCache),
                    keepAlive));
            temp += inCache.length;
        }
        boolean canRead = true;

        try {
            // Blocking reads now copy stdout to the channel until end of stream, channel close, or
            // handler close.
            while (canRead && ch.isOpen() && (read = handler.cgiOutput.read(buffer,
                    0, buffer.length)) != -1) {
                if (!handler.closed) {
                    if (ch.isOpen()) {
                        // Each write gets its own copy because buffer is reused for the next read
                        // while the wrapped write may still be pending.
                        inCache = new byte[read];
                        System.arraycopy(buffer, 0, inCache, 0,
                                inCache.length);
                        ch.write(CgiSession.wrapChunk(ChannelBuffers.wrappedBuffer(inCache),
                                keepAlive));
                        temp += inCache.length;
                        count = 0;
                        // wait while the channel is not writable; give up after three timeouts
                        while (!ch.isWritable() && !handler.closed) {
                            try {
                                synchronized (handler.waitLock) {
                                    if (!ch.isWritable() && !handler.closed
                                            && ch.isOpen()) {
                                        try {
                                            handler.writePaused = true;
                                            handler.waitLock.wait(5000L);
                                        } catch (Exception e) {
                                        }
                                        if (handler.writePaused) {
                                            handler.writePaused = false;
                                            if (++count > 2) {
                                                handler.closeAll();
                                                session.release(handler.ctx);
                                                ChannelUtil.closeChannel(ch);
                                                return;
                                            }
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        handler.closeAll();
                        ChannelUtil.closeChannel(ch);
                        canRead = false;
                    }
                } else {
                    canRead = false;
                }
            }

            // No body bytes were sent after the headers, so a short HTML error text goes out under
            // the already-sent 200 status. For POST it shows the spooled and expected byte counts.
            if (temp < 1) {
                tes = "<!DOCTYPE html><html><head></head><body>";
                if (handler.post) {
                	tes += "ERROR BY CGI CONTENT AFTER UPLOAD<br>";
                	tes += "WRITTEN BYTES TO FILE " + written + " <br>";
                	tes += "AND EXPECTED " + handler.contentLength + " <br>";
                } else {
                	tes += "ERROR BY GETTING CGI CONTENT<br>";
                }
                tes += "</body></html>";
                try {
                    if (ch.isOpen()) {
                        ch.write(ChannelBuffers.copiedBuffer(CgiSession.wrapChunkText(tes,
                        		keepAlive), CharsetUtil.UTF_8));
                    }
                } catch (Exception e) {
                }
            } else {
                try {
                    if (keepAlive && ch.isOpen()) {
                        // The terminating chunk is written only in chunked mode, and only after at
                        // least one body byte was sent.
                        ch.write(CgiSession.lastChunk);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        // Normal completion and read failures both end here: the handler is torn down, the session
        // released and the channel closed.
        handler.closeAll();
        session.release(handler.ctx);
        ChannelUtil.closeChannel(ch);
    }



}
