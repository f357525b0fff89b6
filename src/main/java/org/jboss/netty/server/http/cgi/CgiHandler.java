/*
 * Runs one CGI script for an HTTP request and relays the script's output to a Netty channel. The
 * constructor claims the FileServerHandler's cgiTask slot and, for chunked POST bodies, installs
 * an HttpChunkBuffer as the channel attachment so later chunks queue up for it. run spools any
 * POST body to a temp file, builds the CGI environment from the request headers, starts the
 * process, feeds it the body, turns the script's header block into an HttpResponse and streams the
 * rest as chunks. close and shutdown set the closed flag that run's loops poll, and signalWaiter
 * wakes run while it waits for the pipeline to drain. Each error exit in run calls shutdown and
 * cgi.resetContext before replying.
 */
package org.jboss.netty.server.http.cgi;

import com.Clock;
import com.Log;
import com.selranex.socketjw.HttpChunkBuffer;
import com.selranex.socketjw.HttpPipeline;
import com.selranex.socketjw.ChannelOps;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.WebSocketUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.jboss.netty.a.a.a.FileServerHandler;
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

/**
 * run blocks on process streams, waits on locks and sleeps, so it occupies whatever thread calls
 * it until the script ends or the handler closes; once shutdown sets closed it is never reset, so
 * an instance serves a single request.
 */
public final class CgiHandler implements Runnable {
   /**
    * Time source for the 5 second limit on waiting for the next upload chunk.
    */
   private Clock clock = Clock.instance();
   private HttpRequest request;
   private MessageEvent event;
   /**
    * Owner handler: its cgiTask slot points at the active CgiHandler, and its resetContext(ctx) is
    * called by shutdown and again on run's exits.
    */
   private FileServerHandler cgi;
   private ChannelHandlerContext ctx;
   private File scriptFile;
   private boolean isPost = false;
   /**
    * Content-Length of a POST; stays 0 for other methods, and 0 skips both the temp file and
    * feeding stdin. It is also exported as CONTENT_LENGTH.
    */
   private long contentLength = 0L;
   /**
    * Queue of body chunks that arrive after the request headers; the same object is stored as the
    * channel attachment, and run polls it under its lock field.
    */
   public HttpChunkBuffer upload = null;
   /**
    * Script stdout, assigned in run and closed through shutdown.
    */
   private InputStream processInput = null;
   private InputStream errorInput = null; // not used
   /**
    * Script stdin; only assigned when a POST body is fed to the process.
    */
   private OutputStream processOutput = null;
   /**
    * The started script; shutdown destroys it only when the stream closer reports being blocked.
    */
   private Process process = null;
   /**
    * Pairs with waiting: run raises waiting and waits on waitLock while the pipeline is not
    * writable; signalWaiter clears waiting and notifies, so a flag still true after the wait means
    * no signal arrived.
    */
   private Object waitLock = new Object();
   private volatile boolean waiting = false;
   /**
    * Set once by shutdown under closeLock; the upload, header and streaming loops in run check it
    * to stop early.
    */
   private boolean closed = false;
   /**
    * Path given by the caller, replaced in run by the canonical path when that can be resolved;
    * exported as SCRIPT_FILENAME.
    */
   private String scriptPath = "";
   /**
    * Spool file for the POST body; deleted after the body reaches the script, or by shutdown if it
    * is still there.
    */
   private File tempFile = null;

   private Object closeLock = new Object(); // guards the closed flag

   /**
    * Stores the request context and, unless another handler is active, registers itself as
    * cgi.cgiTask and prepares the upload queue. When a handler is already registered, that one is
    * closed and this constructor returns with scriptFile, isPost and upload left at their
    * defaults.
    */
   public CgiHandler(ChannelHandlerContext ctx, MessageEvent e, HttpRequest request, FileServerHandler cgi, File scriptFile, String scriptPath) {
      this.ctx = ctx;
      this.event = e;
      this.request = request;
      this.cgi = cgi;
      // an already active handler is closed instead of starting this one
      if (cgi.cgiTask != null) {
         try {
            cgi.cgiTask.close();
         } catch (Exception e1) {}
         return;
      }
      // Registration happens before any body handling, so a later constructor finds this instance
      // in the slot and closes it.
      cgi.cgiTask = this;
      this.scriptFile = scriptFile;

      this.isPost = request.getMethod() == HttpMethod.POST;
      this.scriptPath = scriptPath;

      // Only a POST with a positive Content-Length and chunked transfer gets a queue; a
      // non-chunked body is read whole from the request content in run.
      if (this.isPost) {
        this.contentLength = HttpHeaders.getContentLength(request);
        if (this.contentLength > 0L) {
          if (request.isChunked()) {
            Channel channel = ctx.getChannel();
            // The attachment is treated as one of three states: null (nothing yet), the
            // HttpRequest itself, or an HttpChunkBuffer already set up for this channel.
            Object attachment = channel.getAttachment();
            if (attachment != null) {
               if (!(attachment instanceof HttpRequest)) {
                  try {
                     // A wrong type throws ClassCastException, which is logged and leaves upload
                     // null, so run falls back to the request content alone.
                     this.upload = (HttpChunkBuffer)attachment;
                  } catch (Exception e2) {
                     Log.message("Catching to fileupload error2!");
                  }
               } else {
                  // grab the slot under the server lock
                  synchronized (channel) {
                     // Re-read under the channel monitor because another thread may have swapped
                     // the attachment between the first read and taking the lock.
                     attachment = channel.getAttachment();
                     if (attachment instanceof HttpRequest) {
                        if (this.upload == null) {
                           this.upload = new HttpChunkBuffer(channel);
                        }
                        // The buffer replaces the HttpRequest as the attachment, so later readers
                        // of the attachment find the queue instead.
                        channel.setAttachment(this.upload);
                     } else {
                        try {
                           this.upload = (HttpChunkBuffer)attachment;
                        } catch (Exception e2) {
                           Log.message("Catching to fileupload error1!");
                        }
                     }
                  } // end of synchronized block
               }
            } else if (this.upload == null) {
               // No attachment at all: a fresh buffer is created and attached under the same
               // channel monitor.
               synchronized (channel) {
                  this.upload = new HttpChunkBuffer(channel);
                  channel.setAttachment(this.upload);
               }
            }
          }
        }
      }
   }

   /**
    * Wakes run from its writability wait. The flag is checked again inside waitLock so that of
    * several concurrent callers only one clears it and notifies; clearing it is what tells run the
    * wake-up was a signal and not a timeout.
    */
   public final void signalWaiter() {
     // need no synchronization if waiting = false
     if (waiting) {
       try {
          synchronized (waitLock) {
             if (waiting) {
                waiting = false;
                waitLock.notifyAll();
             }
          }
       } catch (Exception e) {
       }
     }
   }

   /**
    * Unlocked fast path; shutdown repeats the check under closeLock, so concurrent calls tear down
    * only once.
    */
   public final void close() {
     if (closed) {
       return;
     }
     shutdown();
   }

   /**
    * Tears the handler down in a fixed order: mark closed so run's loops stop, wake any
    * writability wait, reset the owner's context, then close the process streams. For a POST the
    * streams are closed on a helper thread and the temp file is removed here; otherwise they are
    * closed directly on the calling thread.
    */
   private void shutdown() {
      // Checking and setting closed inside one lock makes the first caller the only one that
      // continues.
      synchronized (closeLock) {
         if (closed) {
            return;
         }
         closed = true;
      }

      signalWaiter();

      if (cgi != null) {
         cgi.resetContext(ctx);
      } else {
         cgi = null;
      }

      if (isPost) {
         // Stdout and stdin of the process are handed over; the middle argument is passed as null.
         StreamCloser sc = new StreamCloser(processInput, null, processOutput);
         Thread t = new Thread(sc, "HttpStaticFileServerHandler.CloseStr");
         try {
            // The thread starts while this thread holds sc's monitor, so any synchronized(sc) code
            // in the closer can proceed only once wait releases it; started is tested first so no
            // wait happens if it already reports having started.
            synchronized (sc) {
               sc.callerWaiting = true;
               t.start();
               if (!sc.started) {
                  sc.wait(5000L);  // wait at most 5 seconds for the closer to start
               }
            }
         } catch (Throwable th) {
           Log.message("Thread error21: " + th.getMessage() + " " + th.toString());
         }

         // The process is killed only when the closer both started and reports blocked; if it
         // never started within the wait, nothing is destroyed.
         if (sc.blocked && sc.started) {
            Log.message("Close thread hanging, kill the cgi script!");
            try {
               if (this.process != null) {
                  this.process.destroy();
               }
            } catch (Exception e6) {
            }
         }
         // anyway delete the temp file here
         try {
            if (this.tempFile != null && this.tempFile.exists()) {
               Log.message("Temp file deleted: " + this.tempFile.getAbsolutePath() + (this.request != null ? "\r\n" + this.request.getMethod() + " " + this.request.getUri() : ""));
               this.tempFile.delete();
               this.tempFile = null;
            }
         } catch (Exception e6) {
            return;
         }
      } else {
         // Without a POST body processOutput is still null here, so in practice only stdout is
         // closed.
         closeStreams();
      }
   }

   /**
    * Each stream is closed in its own try so a failure on one still lets the other close.
    */
   private void closeStreams() {
      try {
         if (this.processOutput != null) {
            this.processOutput.close();
         }
      } catch (Exception e6) {
      }
      try {
         if (this.processInput != null) {
            this.processInput.close();
         }
      } catch (Exception e6) {
      }

   }

   /**
    * Handles the whole request on the calling thread: collect CGI variables, spool the POST body,
    * start the process, feed stdin, parse the script's header block and stream the body. Failures
    * before the response headers are sent end in shutdown, cgi.resetContext and a 500 from
    * sendStatusError whose detail string identifies the step; after headers are sent, failures end
    * by closing the channel.
    */
   @Override
   @SuppressWarnings("deprecation")
   public final void run() {
      FileServerHandler cgi = this.cgi;
      String SCRIPT_NAME = "";
      String QUERY_STRING = "";
      String CONTENT_TYPE = "";
      String REMOTE_ADDR = "";
      // With headers present the array gets one slot per header entry plus eight for the fixed
      // variables written at altInd..altInd+7; skipped Proxy headers leave null slots at the end,
      // dropped when envp is built. Example: three headers, one of them Proxy, give length 11,
      // altInd 2, fixed variables in slots 2..9 and slot 10 null.
      String[] alt = new String[8];
      HttpHeaders headers = this.request.headers();
      int altInd = 0;

      // entries() counts repeated header names separately, matching what the iterator below
      // visits.
      int headerSize = headers.entries().size();
      if (!headers.isEmpty()) {
         alt = new String[headerSize + 8];
         Iterator<Map.Entry<String, String>> rawValuePairs = headers.iterator();

         while(rawValuePairs.hasNext()) {
           Map.Entry<String, String> rv = rawValuePairs.next();
           // CGI naming: Content-Type becomes CONTENT_TYPE and is exported as
           // HTTP_CONTENT_TYPE=value.
           String headerName = rv.getKey().toUpperCase();

           while(headerName.indexOf("-") >= 0) {
              headerName = headerName.replace("-", "_");
           }

           // A header named Proxy is never exported, so HTTP_PROXY is never set in the script
           // environment from the request.
           if (headerName.equals("PROXY")) {
              continue;
           }

           String headerValue = rv.getValue();
           alt[altInd] = "HTTP_" + headerName + "=" + headerValue;
           ++altInd;
           // Matching uses indexOf, so any name containing CONTENT_TYPE counts and the last one
           // seen wins; for X-Forwarded-For only the first value is kept, because REMOTE_ADDR must
           // still be empty.
           if (headerName.indexOf("CONTENT_TYPE") >= 0) {
              CONTENT_TYPE = headerName + "=" + headerValue;
           } else if (headerName.indexOf("X_FORWARDED_FOR") >= 0 && REMOTE_ADDR.length() <= 0) {
              REMOTE_ADDR = headerValue;
           }
        }
      }

      String requestPath = this.request.getUri();
      // Chunked output is used only when the server option is on and the request is a keep-alive
      // HTTP/1.1 GET; the response still carries keep-alive off and the channel is closed at the
      // end.
      boolean keepAlive = (NSIOServer.cgiChunkEncoding && this.request.getProtocolVersion() == HttpVersion.HTTP_1_1 && HttpHeaders.isKeepAlive(this.request) && this.request.getMethod() == HttpMethod.GET);

      // The first element becomes SCRIPT_NAME; the second, with its first character removed when
      // non-empty, becomes QUERY_STRING.
      String[] scriptParams = FileServerHandler.splitQuery(requestPath);
      SCRIPT_NAME = scriptParams[0];
      QUERY_STRING = scriptParams[1];
      if (QUERY_STRING.length() > 0) {
         QUERY_STRING = QUERY_STRING.substring(1);
      }
      alt[altInd] = "SCRIPT_NAME=" + SCRIPT_NAME;
      alt[altInd + 1] = "CONTENT_LENGTH=" + this.contentLength;
      alt[altInd + 2] = "QUERY_STRING=" + QUERY_STRING;
      alt[altInd + 3] = "DOCUMENT_ROOT=" + this.cgi.rootPath;
      alt[altInd + 4] = "REQUEST_METHOD=" + this.request.getMethod();
      alt[altInd + 5] = "REQUEST_URI=" + this.request.getUri();

      // A missing protocol version falls back to HTTP/1.1 instead of failing the request.
      try {
         alt[altInd + 6] = "SERVER_PROTOCOL=" + this.request.getProtocolVersion().getText();
      } catch (Exception e10) {
         alt[altInd + 6] = "SERVER_PROTOCOL=HTTP/1.1";
      }

      // On failure scriptPath keeps the value given to the constructor.
      try {
         this.scriptPath = this.scriptFile.getCanonicalFile().getPath();
      } catch (Exception e11) {
      }

      alt[altInd + 7] = "SCRIPT_FILENAME=" + this.scriptPath;
      // The command line uses the path as given, while SCRIPT_FILENAME carries the canonical form.
      String path = this.scriptFile.toString();
      boolean canRetry = false; // a failed start may be retried without the interpreter
      String interpreter = NSIOServer.cgiPreprocessor;
      String[] ar = null;
      String[] pass = null;
      String[] allParams = null;

      // the interpreter setting has the form "interpreter|arguments";
      // the last slot of the command line is left for the script
      if (interpreter.length() > 0) {
         // Split example: "wrap|-x -y" gives interpreter "wrap", arguments ["-x","-y"] and pass
         // ["wrap","-x","-y",null]; without a bar pass is ["wrap",null]. The null slot is filled
         // with the script path below.
         String command = "";
         int i = interpreter.indexOf("|");
         if (i >= 0) {
            command = interpreter.substring(i + 1);
            interpreter = interpreter.substring(0, i);
         }

         if (command.length() > 0) {
            ar = command.split(" ");
            pass = new String[ar.length + 2];
            i = 1;
            for(int w = 0; w < ar.length; ++w) {
               pass[i] = ar[w];
               ++i;
            }
         } else {
            pass = new String[2];
         }

         pass[0] = interpreter;
      }

      // Perl with a configured interpreter: the interpreter line gets one extra slot and its last
      // two slots become "perl" and the script. Example: pass ["wrap","-x","-y",path] yields
      // allParams ["wrap","-x","-y","perl",path].
      if (path.toLowerCase().endsWith(".pl")) {
         if (interpreter.length() > 0 && pass != null) {
            pass[pass.length - 1] = path;
            ar = pass;
            allParams = new String[ar.length + 1];
            for(int w = 0; w < ar.length; ++w) {
               allParams[w] = ar[w];
            }

            allParams[allParams.length - 2] = "perl";
            allParams[allParams.length - 1] = path;
         } else {
            // Without an interpreter the script runs as "perl path"; canRetry lets a failed start
            // fall back to executing the script file itself through pass.
            allParams = new String[]{"perl", path};
            canRetry = true;
            pass = new String[]{path};
         }
      } else if (path.toLowerCase().endsWith(".php")) {
         if (interpreter.length() > 0 && pass != null) {
            pass[pass.length - 1] = path;
            ar = pass;
            allParams = new String[ar.length + 1];
            for(int w = 0; w < ar.length; ++w) {
               allParams[w] = ar[w];
            }

            allParams[allParams.length - 2] = "php";
            allParams[allParams.length - 1] = path;
         } else {
            allParams = new String[]{"php", path};
            canRetry = true;
            pass = new String[]{path};
         }
      } else if (interpreter.length() > 0 && pass != null) {
         pass[pass.length - 1] = path;
         allParams = pass;
      } else {
         // No interpreter and no known extension: the script file is executed directly.
         allParams = new String[]{path};
         pass = new String[]{path};
      }

      // Grows alt by one slot and appends CONTENT_TYPE=value, the name being the converted header
      // name.
      if (CONTENT_TYPE.length() > 0) {
         ar = alt;
         alt = new String[ar.length + 1];
         for(int w = 0; w < ar.length; ++w) {
            alt[w] = ar[w];
         }
         alt[ar.length] = CONTENT_TYPE;
      }

      // REMOTE_ADDR comes only from X-Forwarded-For; with no such header neither REMOTE_ADDR nor
      // REMOTE_PORT is exported.
      if (REMOTE_ADDR.length() > 0) {
         int rport;
         if ((rport = REMOTE_ADDR.lastIndexOf(",")) >= 0) { // in case of forwarded more than one
            REMOTE_ADDR = REMOTE_ADDR.substring(rport + 1);
         }

         while(REMOTE_ADDR.startsWith(" ")) {
            REMOTE_ADDR = REMOTE_ADDR.substring(1);
         }

         while(REMOTE_ADDR.endsWith(" ")) {
            REMOTE_ADDR = REMOTE_ADDR.substring(0, REMOTE_ADDR.length() - 1);
         }

         // Bracketed IPv6 "[2001:db8::1]:443" splits into "[2001:db8::1]" and 443; a bare
         // "2001:db8::1" has several colons and is kept whole with no port.
         String remotePort = "";
         //possible notation of ipv6: [1:2::ab:ac]:89
         if ((rport = REMOTE_ADDR.lastIndexOf("]")) >= 0) {
            remotePort = REMOTE_ADDR.substring(rport + 1);
            REMOTE_ADDR = REMOTE_ADDR.substring(0, rport + 1);
            if ((rport = remotePort.lastIndexOf(":")) >= 0) {
               remotePort = remotePort.substring(rport + 1);
            }
         } else if ((rport = REMOTE_ADDR.lastIndexOf(":")) >= 0 && REMOTE_ADDR.indexOf(":") == rport) {
            // a single colon separates host and port; more colons mean a bare ipv6 address
            remotePort = REMOTE_ADDR.substring(rport + 1);
            REMOTE_ADDR = REMOTE_ADDR.substring(0, rport);
         }

         // When there is no port, the array allocated here is discarded and ar still holds the old
         // variables, so only REMOTE_ADDR is appended below.
         ar = alt;
         alt = new String[ar.length + 1];
         if (remotePort.length() > 0) {
            for(int w = 0; w < ar.length; ++w) {
               alt[w] = ar[w];
            }
            alt[ar.length] = "REMOTE_PORT=" + remotePort;
            ar = alt;
         }

         alt = new String[ar.length + 1];
         for(int w = 0; w < ar.length; ++w) {
            alt[w] = ar[w];
         }
         alt[ar.length] = "REMOTE_ADDR=" + REMOTE_ADDR;
      }

      // Both outlive the POST block: totalWritten decides later whether the spooled body is fed to
      // the script.
      RandomAccessFile tempFileAccess = null;
      long totalWritten = 0L;
      // Only a POST with a positive length spools; other requests go straight to building the
      // environment.
      if (this.isPost && this.contentLength > 0L) {
         // the POST body is stored in a temp file before the script is started
         File dir = new File(NSIOServer.tempDir);
         if (!dir.exists() || dir.isFile()) {
            synchronized(shared.core.util.io.sync.GlobalLocks.fileLock) {   // guards creation of the temp directory
               try {
                  // Rechecked inside the lock since another handler may have created the directory
                  // meanwhile; a plain file occupying the path is deleted before ensureDirectory.
                  if (!dir.exists() || dir.isFile()) {
                     if (dir.isFile()) {
                        dir.delete();
                     }
                     NSIOServer.ensureDirectory(dir.getAbsolutePath());
                  }
               } catch (Exception e8) {
               }
            }
         }

         try {
            // The name is "jwts" plus a generated part and the suffix "." + nextSequence(), inside
            // the server temp directory.
            this.tempFile = File.createTempFile("jwts", "." + FileServerHandler.nextSequence(), dir);
            tempFileAccess = new RandomAccessFile(this.tempFile, "rw");
            tempFileAccess.seek(0L);
         } catch (Exception e9) {
            // Failure to create the spool file tears the handler down and answers 500 before any
            // process is started.
            this.shutdown();
            cgi.resetContext(this.ctx);
            FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "12");
            return;
         }
         try {
            // Chunked upload: the bytes that came with the request headers are held back and
            // written together with the first non-empty chunk, so the file keeps the body in
            // arrival order.
            if (this.upload != null) {
               // array() exposes the backing array, which can be longer than the readable bytes;
               // in that case the leading readableBytes() bytes are copied out.
               byte[] fileChannelData = this.request.getContent().array();
               if (fileChannelData.length != this.request.getContent().readableBytes()) {
                  byte[] temp = new byte[this.request.getContent().readableBytes()];
                  System.arraycopy(fileChannelData, 0, temp, 0, temp.length);
                  fileChannelData = temp;
               }

               boolean finished = false;
               long startTime;
               HttpChunk postRead;

               // Runs until the last chunk is written, the queue reports the last chunk already
               // seen, poll returns null, or closed is set.
               while(true) {
                  if (this.upload.isEmpty()) {
                     // When closed, the loop ends and run continues with whatever has been written
                     // so far.
                     if (this.closed) {
                        break;
                     }

                     startTime = this.clock.now();
                     boolean dataArrived = false;
                     // The empty check is repeated under upload.lock; lastReceived 1 means the
                     // final chunk was consumed earlier, so nothing more will come. Otherwise
                     // upload.waiting is raised and the thread waits up to 5 s on the lock.
                     synchronized(this.upload.lock) {
                        try {
                           if (!this.upload.isEmpty()) {
                              dataArrived = true;
                           } else if (this.upload.lastReceived == 1) {
                              break;
                           } else {
                              this.upload.waiting = true;
                              this.upload.lock.wait(5000L);
                           }
                        } catch (Exception e16) {
                        }

                        // Woken without data: the flag is lowered again before the timing check.
                        if (!dataArrived) {
                           this.upload.waiting = false;
                        }
                     }

                     if (!dataArrived) {
                        // Only a wait lasting over 5000 ms with the last chunk still outstanding
                        // aborts; a wake after, say, 200 ms with an empty queue just loops and
                        // waits again.
                        if (this.upload.lastReceived == 0 && this.clock.now() - startTime > 5000L) {
                           closeQuietly(tempFileAccess);
                           this.shutdown();
                           cgi.resetContext(this.ctx);
                           FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "13");
                           return;
                        }
                        continue;
                     }
                  }

                  // A null here means the queue emptied between the checks, and the body is taken
                  // as complete.
                  postRead = this.upload.poll();
                  if (postRead == null) {
                     break;
                  }

                  byte temp[] = postRead.getContent().array();
                  if (temp.length != postRead.getContent().readableBytes()) {
                     byte[] temp1 = new byte[postRead.getContent().readableBytes()];
                     System.arraycopy(temp, 0, temp1, 0, temp1.length);
                     temp = temp1;
                  }

                  // The first non-empty chunk is prefixed with the held-back header bytes: 10 held
                  // bytes and a 90 byte chunk write 100 bytes at once; later chunks are written as
                  // they come.
                  if (temp.length > 0) {
                     if (!finished) {
                        finished = true;
                        if (fileChannelData.length > 0) {
                           byte[] temp2 = new byte[fileChannelData.length + temp.length];

                           System.arraycopy(fileChannelData, 0, temp2, 0, fileChannelData.length);
                           System.arraycopy(temp, 0, temp2, fileChannelData.length, temp.length);
                           fileChannelData = temp2;
                        } else {
                           fileChannelData = temp;
                        }

                        try {
                           // startTime is reused here only to hold the byte count added to
                           // totalWritten.
                           startTime = fileChannelData.length;
                           tempFileAccess.write(fileChannelData, 0, fileChannelData.length);
                           totalWritten += startTime;
                        } catch (Exception e15) {
                           closeQuietly(tempFileAccess);
                           this.shutdown();
                           cgi.resetContext(this.ctx);
                           FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "14");
                           // A 2 ms wait on a private object pauses briefly after the error reply
                           // before the thread returns.
                           Object objs = new Object();
                           try {
                              synchronized(objs) {
                                 objs.wait(2L);
                              }
                           } catch(Exception e2) {
                           }
                           return;
                        }
                     } else {
                        try {
                           startTime = temp.length;
                           tempFileAccess.write(temp, 0, temp.length);
                           totalWritten += startTime;
                        } catch (Exception e13) {
                           Log.message(ChannelOps.stackTrace(e13));
                           closeQuietly(tempFileAccess);
                           this.shutdown();
                           cgi.resetContext(this.ctx);
                           FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "15");
                           Object objs = new Object();
                           try {
                              synchronized(objs) {
                                 objs.wait(2L);
                              }
                           } catch(Exception e2) {
                           }
                           return;
                        }
                     }
                  } else if (!finished) {
                     // An empty chunk arriving before any data still flushes the held-back bytes
                     // once and marks them written, so they are not prefixed to a later chunk.
                     finished = true;
                     if (fileChannelData.length > 0) {
                        try {
                           startTime = fileChannelData.length;
                           tempFileAccess.write(fileChannelData, 0, fileChannelData.length);
                           totalWritten += startTime;
                        } catch (Exception e) {
                           closeQuietly(tempFileAccess);
                           this.shutdown();
                           cgi.resetContext(this.ctx);
                           FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "16");
                           Object objs = new Object();
                           try {
                              synchronized(objs) {
                                 objs.wait(2L);
                              }
                           } catch(Exception e2) {
                           }
                           return;
                        }
                     }
                  }
                  // The final chunk is recorded in the queue's lastReceived so a repeated wait
                  // sees it and breaks at once.
                  if (postRead.isLast()) {
                    this.upload.lastReceived = 1;
                    break;
                  }
               }
            } else {
               // Non-chunked body: everything is in the request content, and empty or unreadable
               // content is treated as an error even though Content-Length was positive.
               byte[] fileChannelData = null;

               try {
                  fileChannelData = this.request.getContent().array();
                  if (fileChannelData.length != this.request.getContent().readableBytes()) {
                     byte[] temp2 = new byte[this.request.getContent().readableBytes()];
                     System.arraycopy(fileChannelData, 0, temp2, 0, temp2.length);
                     fileChannelData = temp2;
                  }
               } catch (Exception e22) {
               }

               if (fileChannelData != null && fileChannelData.length > 0) {
                  try {
                     tempFileAccess.write(fileChannelData, 0, fileChannelData.length);
                     totalWritten += fileChannelData.length;
                  } catch (Exception e25) {
                     closeQuietly(tempFileAccess);
                     this.shutdown();
                     cgi.resetContext(this.ctx);
                     FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "18");
                     Object objs = new Object();
                     try {
                        synchronized(objs) {
                           objs.wait(2L);
                        }
                     } catch(Exception e2) {
                     }
                     return;
                  }
               } else {
                  closeQuietly(tempFileAccess);
                  this.shutdown();
                  cgi.resetContext(this.ctx);
                  FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "17");
                  return;
               }
            }
         } catch (Exception e27) {
            // Any other failure while spooling ends the same way, closing the spool file first.
            closeQuietly(tempFileAccess);
            this.shutdown();
            cgi.resetContext(this.ctx);
            FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "19");
            return;
         }
      }

      if (this.contentLength > 0L) {
        if (totalWritten < this.contentLength) {
           // the message is built but not logged
           new StringBuilder("Written data ").append(totalWritten).append(" lesser than expected: ").append(this.contentLength);
        }
      }
      // The write handle is closed now; the file is reopened read-only once the process exists.
      if (tempFileAccess != null) {
         try {
           tempFileAccess.seek(0L);
           tempFileAccess.close();
         } catch (Exception e) {
         }
      }

      // the process environment is inherited, except the temp variables which point to the server's temp directory
      try {
         // If anything in this block throws, alt is left unchanged and holds only the CGI
         // variables.
         Map<String, String> map = System.getenv();
         // Sized for every inherited variable plus every slot of alt; skipped TEMP/TMP entries and
         // null slots leave room that is trimmed below.
         String[] envp = new String[alt.length + map.size()];
         altInd = 0;
         for (String key : map.keySet()) {
            if (!key.equals("TEMP") && !key.equals("TMP") && !key.equals("temp") && !key.equals("tmp")) {
               String value = String.valueOf(map.get(key));
               // Keys beginning with "=" are emitted as "=" + value when that string starts with
               // the key, instead of key=value; for key "=A" and value "A1" this gives "=A1".
               if (key.startsWith("=") && ("=" + value).startsWith(key)) {
                  envp[altInd] = "=" + value;
                  altInd++;
                  continue;
               }
               envp[altInd] = key + "=" + value;
               altInd++;
            }
         }

         for(int w = 0; w < alt.length; ++w) {
            if (alt[w] == null) {
               continue;
            }
            envp[altInd] = alt[w];
            ++altInd;
         }

         // The array is cut or grown to exactly altInd + 2 so TEMP and TMP fill the last two slots
         // with no null gaps; when exactly two slots are free it is kept.
         if (envp.length - altInd != 2) {
            String[] resized = new String[altInd + 2];
            for(int w = 0; w < altInd; ++w) {
               resized[w] = envp[w];
            }

            envp = resized;
         }

         envp[altInd] = "TEMP=" + NSIOServer.tempDir;
         ++altInd;
         envp[altInd] = "TMP=" + NSIOServer.tempDir;
         alt = envp;
      } catch (Exception e8) {
      }

      try {
         // Passing an environment array replaces the child's environment entirely, which is why
         // the inherited variables are copied above; the script runs in its own directory.
         this.process = Runtime.getRuntime().exec(allParams, alt, this.scriptFile.getParentFile());
      } catch (Exception e8) {
         // Only the .pl and .php branches without an interpreter allow a second try, executing the
         // script file directly.
         if (!canRetry) {
            this.shutdown();
            cgi.resetContext(this.ctx);
            FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "7");
            return;
         }
         try {
            this.process = Runtime.getRuntime().exec(pass, alt, this.scriptFile.getParentFile());
         } catch (Exception e9) {
            this.shutdown();
            cgi.resetContext(this.ctx);
            FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "6");
            return;
         }
      }

      // Stderr is read and discarded on a separate thread so the script cannot stall on a full
      // error pipe while this thread waits on stdout.
      drainErrorStream(this.process);

    // pass the stored POST body to the script
    if (this.isPost && this.contentLength > 0L) {
      // Stdin is fed only when the spool holds exactly the announced length; otherwise
      // processOutput stays unassigned and the flush below takes the error path.
      if (totalWritten == this.contentLength) {
        byte[] uploadBuffer = new byte[100000];
        totalWritten = 0L;
        try {
          this.processOutput = this.process.getOutputStream();
          tempFileAccess = new RandomAccessFile(this.tempFile, "r");
          tempFileAccess.seek(0L);
          int read;
          do {
            // Copies in 100000 byte blocks until end of file or until contentLength bytes are
            // counted; 250000 bytes go as 100000, 100000 and 50000.
            read = tempFileAccess.read(uploadBuffer, 0, 100000);
            totalWritten += (long) read;
            this.processOutput.write(uploadBuffer, 0, read);
          } while (read != -1 && totalWritten != this.contentLength);

          tempFileAccess.seek(0L);
          tempFileAccess.close();
        } catch (Exception e13) {
        }

      }

      try {
        this.processOutput.flush();
      } catch (Exception e15) {
        this.shutdown();
        cgi.resetContext(this.ctx);
        FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "181");
        Object o = new Object();
        try {
          synchronized(o) {
            o.wait(2L);
          }
        } catch(Exception e16) {
        }
        return;
      }

      try {
        // The spool file is removed as soon as the body has been handed over.
        if (this.tempFile != null && this.tempFile.exists()) {
          this.tempFile.delete();
          this.tempFile = null;
        }
      } catch (Exception e15) {
      }

    } // end of IF POST

      // Starts as 200 with CORS and no-cache headers; Status and Location lines from the script
      // may change the status below.
      HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
      WebSocketUtil.addCorsHeader(this.request, this.ctx, response);
      FileServerHandler.setExpiresHeaders(response, 0, "no-cache, no-store, must-revalidate, ");
      if (keepAlive) {
         FileServerHandler.setHeaderIfAbsent(response, "Transfer-Encoding", "chunked");
      }

      // The response always disables keep-alive, and the channel is closed after the body has been
      // flushed.
      HttpHeaders.setKeepAlive(response, false);

      byte[] tmpData = new byte[0];
      int bufferedLength = 0;
      boolean foundHeader = false;
      byte[] data = new byte[4096];
      // Example: a setting of 5 allows 50 idle passes of about 100 ms, about 5 s. Because index is
      // reset on every read, the limit counts only time with no new output.
      int loopTimeout = NSIOServer.cgiContentTypeWait * 10;  // counted in steps of 100 ms
      int index = 0;

      try {
         this.processInput = this.process.getInputStream();
      } catch (Exception e10) {}
      String output = "";
      try {
         // read the script output until its header block with a content type is complete
         while(!this.closed) {
            // available() is polled instead of a blocking read so the closed flag and the timeout
            // stay checkable while the script is silent.
            int available = this.processInput.available();
            if (available > 0) {
               if (available > data.length) {
                  data = new byte[available];
               }

               int read = this.processInput.read(data, 0, available);
               if (read > 0) {
                  index = 0;
                  // All output so far accumulates in tmpData until the blank line after the
                  // headers has been seen.
                  byte[] fileChannelData = new byte[read + bufferedLength];

                  if (bufferedLength > 0) {
                    System.arraycopy(tmpData, 0, fileChannelData, 0, bufferedLength);
                  }

                  System.arraycopy(data, 0, fileChannelData, bufferedLength, read);
                  tmpData = fileChannelData;
                  bufferedLength = fileChannelData.length;

                 String text;
                 try {
                   text = new String(tmpData, "Cp1252");
                 } catch(UnsupportedEncodingException e4) {
                   text = new String(tmpData);
                 }
                 output = text;

                 // The header block ends at the earlier of CRLF CRLF (4 bytes) or LF LF (2 bytes).
                 // Example: "Content-Type: text/html\n\nhi" gives pos 23, sepLength 2 and a body
                 // start of 25.
                 int pos = text.indexOf("\r\n\r\n");
                 int sepLength = 4;
                 int lfPos = text.indexOf("\n\n");
                 if (lfPos >= 0 && (pos < 0 || lfPos < pos)) {
                    pos = lfPos;
                    sepLength = 2;
                 }
                 // Parsing waits until both a blank line and the text "content-type" (anywhere,
                 // even in the body) have appeared; until then more output is read.
                 if (text.toLowerCase().indexOf("content-type") >= 0 && pos >= 0) {
                    // All line endings are reduced to a single CR so the block splits into one
                    // entry per header line.
                    String headerBlock = text.substring(0, pos).replace("\r\n", "\r").replace("\n", "\r");
                    while(headerBlock.indexOf("\r\n") >= 0) {
                       headerBlock = headerBlock.replace("\r\n", "\r");
                    }

                    String[] variables = headerBlock.split("\r");

                    for(int w = 0; w < variables.length; ++w) {
                       if (variables[w].length() > 0) {
                          int colon = variables[w].indexOf(":");
                          String headerVal = "";
                          if (colon >= 0) {
                             String headerName = variables[w].substring(0, colon);
                             headerVal = variables[w].substring(colon + 1);
                             while(headerName.startsWith(" ")) {
                                headerName = headerName.substring(1);
                             }

                             while(headerName.endsWith(" ")) {
                                headerName = headerName.substring(0, headerName.length() - 1);
                             }

                             while(headerVal.startsWith(" ")) {
                                headerVal = headerVal.substring(1);
                             }

                             while(headerVal.endsWith(" ")) {
                                headerVal = headerVal.substring(0, headerVal.length() - 1);
                             }

                             // Status takes its leading number: "Status: 404 Not Found" sets 404.
                             // An unparsable value leaves the status unchanged, and Status is not
                             // copied as a header.
                             if (headerName.equalsIgnoreCase("Status") && headerVal.length() > 0) {
                                try {
                                   response.setStatus(HttpResponseStatus.valueOf(Integer.parseInt(headerVal.split(" ")[0])));
                                } catch (Exception e30) {
                                }
                             } else if (headerName.length() > 0 && headerVal.length() > 0) {
                                // A Location header turns a still-200 response into 302; an
                                // explicit Status applied earlier keeps its code, and a later
                                // Status line still overrides.
                                if (headerName.equalsIgnoreCase("Location") && HttpResponseStatus.OK.equals(response.getStatus())) {
                                   response.setStatus(HttpResponseStatus.FOUND);
                                }
                                // add, not set, keeps repeated names such as several Set-Cookie
                                // lines.
                                response.headers().add(headerName, headerVal);
                             }
                          }

                          // The first non-empty Content-Type line in the header block marks the
                          // header as found and is passed to setContentTypeIfAbsent, whose result
                          // decides whether applyHsts runs.
                          if (!foundHeader && variables[w].toLowerCase().indexOf("content-type") >= 0 && headerVal.length() > 0) {
                             foundHeader = true;
                             if (FileServerHandler.setContentTypeIfAbsent(response, headerVal)) {
                                FileServerHandler.applyHsts(cgi, response);
                             }
                          }
                       }
                    }

                    // Blank line present but no Content-Type line in the header block, as when the
                    // text appeared only in the body: the first 2048 characters of output are
                    // shown escaped in the error reply.
                    if (!foundHeader) {
                       this.shutdown();
                       cgi.resetContext(this.ctx);
                       if (output.length() > 2048) {
                         output = output.substring(0, 2048);
                       }
                       FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "8 <br /><pre><code>" + escapeHtml(output) + "</code></pre>");
                       return;
                    }

                    // keep only the body bytes after the blank line (Cp1252 maps one byte to one char)
                    String bodyText;
                    try {
                      bodyText = new String(tmpData, "Cp1252");
                    } catch(UnsupportedEncodingException e5) {
                      bodyText = new String(tmpData);
                    }
                    int bodyStart = pos;
                    bodyStart += sepLength;
                    String body;
                    try {
                      body = bodyText.substring(bodyStart);
                    } catch (Exception e6) {
                      body = "";
                    }
                    // Nothing after the blank line yet: the buffer is emptied and the whole body
                    // comes from the streaming loop.
                    if (body.length() <= 0) {
                      tmpData = new byte[0];
                      bufferedLength = 0;
                      break;
                    }
                    // The remaining bytes are the start of the body and are sent right after the
                    // response headers.
                    int bodyLength = tmpData.length - bodyStart;
                    byte[] bodyData = new byte[bodyLength];
                    for (int w = 0; w < bodyLength; w++) {
                      bodyData[w] = tmpData[w + bodyStart];
                    }
                    try {
                      new String(bodyData, "Cp1252");
                    } catch (UnsupportedEncodingException e7) {
                      new String(bodyData);
                    }
                    tmpData = bodyData;
                    bufferedLength = bodyData.length;
                    break;
                 }
               }
            }
            // Reached only after loopTimeout passes without any new output.
            if (index > loopTimeout) {
               Log.message("MAXWAIT REACHED FOR GETTING CONTENT TYPE");
               this.shutdown();
               cgi.resetContext(this.ctx);
               if (output.length() > 2048) {
                 output = output.substring(0, 2048);
               }
               FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "9 <br /><pre><code>" + escapeHtml(output) + "</code></pre>");
               return;
            }
            // Pause about 100 ms between polls unless the handler is already closing.
            if (!this.closed) {
               Object waiter = new Object();
               try {
                  synchronized(waiter) {
                     waiter.wait(100L);
                  }
               } catch(Exception e5) {
               }
            }
            ++index;
         }
      } catch (Exception e21) {
         // An I/O failure while reading the header block is logged and answered with the escaped
         // output seen so far.
         shutdown();
         cgi.resetContext(this.ctx);
         if (output.length() > 2048) {
           output = output.substring(0, 2048);
         }
         FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "10 <br /><pre><code>" + escapeHtml(output) + "</code></pre>");
         Log.exception(e21);
         return;
      }

      // no content type was found in the script output
      if (!foundHeader) {
         // Reached when closed was set before a Content-Type header was parsed.
         shutdown();
         cgi.resetContext(this.ctx);
         if (output.length() > 2048) {
           output = output.substring(0, 2048);
         }
         FileServerHandler.sendStatusError(this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "11 <br /><pre><code>" + escapeHtml(output) + "</code></pre>");
         return;
      }

    // Order on the wire: response headers, then the body bytes buffered during header parsing,
    // then the rest of stdout.
    Channel channel = this.ctx.getChannel();
    ChannelOps.write(channel, response);
    long transferredBytes = 0L;
    if (bufferedLength > 0 && tmpData.length > 0) {
      ChannelOps.write(channel, FileServerHandler.toChunk(ChannelBuffers.wrappedBuffer(tmpData), keepAlive));
      transferredBytes = 0L + tmpData.length;
    }

      try {
         HttpPipeline pipeline = (HttpPipeline) channel.getPipeline();
         int read;

         // Blocking reads now; the loop ends at end of stream, when the channel closes or when the
         // handler is closed.
         while(channel.isOpen() && (read = this.processInput.read(data, 0, data.length)) != -1 && !this.closed) {
            if (channel.isOpen()) {
              // wrappedBuffer shares the array instead of copying it, so each chunk gets its own
              // copy and the next read into data cannot change bytes still queued for writing.
              byte[] chunkData = new byte[read];
              System.arraycopy(data, 0, chunkData, 0, read);

              ChannelOps.write(channel, FileServerHandler.toChunk(ChannelBuffers.wrappedBuffer(chunkData), keepAlive));
              transferredBytes += (long) chunkData.length;

              // wait until the pipeline can take more data; give up after 15 unanswered one second waits
              int idleWaits = 0;

              // Backpressure: the next read waits until the pipeline is writable again.
              while(!pipeline.isWritable() && !this.closed) {
                try {
                  synchronized(this.waitLock) {
                    // Conditions are checked again inside waitLock just before waiting is raised,
                    // so a change since the loop test is seen without sleeping.
                    if (pipeline.isWritable() || this.closed || !channel.isOpen()) {
                      break;
                    }
                    try {
                      this.waiting = true;
                      this.waitLock.wait(1000L);
                    } catch (Exception e2) {
                    }
                    // waiting still true means no signalWaiter call cleared it, so the wait ran
                    // out and counts as idle; a signalled wake is not counted.
                    if (this.waiting) {
                      this.waiting = false;
                      ++idleWaits;
                    }
                  } // end of sync block
                  // After 15 idle waits of 1 s, about 15 s without the pipeline draining, the
                  // handler gives up and closes the channel without a final chunk.
                  if (idleWaits > 14) {
                    this.shutdown();
                    cgi.resetContext(this.ctx);
                    ChannelOps.close(channel);
                    return;
                  }
                } catch (Exception e45) {
                }
              }

            } else {
              // The channel closed between the loop test and this check.
              this.shutdown();
              ChannelOps.close(channel);
              break;
            }
         }

         // No body byte was sent at all, neither buffered nor streamed: a short HTML page reports
         // the failure, and for a POST it includes the spooled and expected byte counts.
         if (transferredBytes < 1L) {
            String errorPage = "<!DOCTYPE html><html><head></head><body>";
            if (!this.isPost) {
              errorPage += "ERROR BY GETTING CGI CONTENT<br>";
            } else {
              errorPage += "ERROR BY CGI CONTENT AFTER UPLOAD<br>";
              errorPage += "WRITTEN BYTES TO FILE " + totalWritten + " <br>";
              errorPage += "AND EXPECTED " + this.contentLength + " <br>";
            }

            errorPage = errorPage + "</body></html>";

           try {
              if (channel.isOpen()) {
                ChannelOps.write(channel, ChannelBuffers.copiedBuffer(FileServerHandler.toChunk(errorPage, keepAlive), CharsetUtil.UTF_8));
              }
            } catch (Exception e38) {
            }
         } else {
            // The terminating chunk is written only in chunked mode and only when some body was
            // sent.
            try {
              if (keepAlive && channel.isOpen()) {
                ChannelOps.write(channel, FileServerHandler.lastChunk);
              }
            } catch (Exception e31) {}
         }
      } catch (Exception e19) {
      }

      // Final teardown for both a normal end and streaming failures, since the catch above
      // swallows them.
      this.shutdown();
      cgi.resetContext(this.ctx);
      ChannelOps.closeOnFlush(channel); // after the queued output has gone out
   }

   /**
    * Closes a spool handle without throwing; null is accepted.
    */
   private static void closeQuietly(RandomAccessFile file) {
      try {
         if (file != null) {
            file.close();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Reads stderr to end of stream and drops the bytes; the stream is closed whether the loop ends
    * at end of stream or on a read error.
    */
   private static void drainErrorStream(final Process process) {
      final InputStream err = process.getErrorStream();
      Thread t = new Thread(new Runnable() {
         public void run() {
            byte[] buf = new byte[4096];
            try {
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
      // A daemon thread never keeps the JVM running on its own.
      t.setDaemon(true);
      t.start();
   }

   /**
    * Escapes the five HTML special characters so script output shown in an error page renders as
    * text: "<b>" becomes "&lt;b&gt;".
    */
   private static String escapeHtml(String text) {
      StringBuilder sb = new StringBuilder(text.length() + 16);
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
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

}
