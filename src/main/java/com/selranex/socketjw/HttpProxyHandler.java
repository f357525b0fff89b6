/*
 * Keeps HTTP/1.1 pipelining in order on one connection by sitting in a Netty 3 pipeline as both an
 * upstream and a downstream handler. Request headers read from the client are counted, and client
 * bytes that arrive while a response is still outstanding are held in pendingData. Each outgoing
 * response header is parsed to learn how much body follows: a Content-Length, chunked framing, or
 * neither. The body buffers that follow are then counted down. When a response ends,
 * scheduleWorker runs the ChunkWorker on the pipeline, and processUpstreamMessage accepts a null
 * event to replay the held bytes. Counters shared by both directions are guarded by the handler's
 * monitor and held bytes by dataLock, while the two static registries list handlers whose wait can
 * be ended by checkHeaderTimeout or checkResponseTimeout.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;

import com.Clock;
import com.Log;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.CompositeChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelDownstreamHandler;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.UpstreamMessageEvent;

public final class HttpProxyHandler implements HttpHandlerBase, ChannelDownstreamHandler, ChannelUpstreamHandler
{
  private Clock clock = Clock.getInstance();
  /**
   * Handlers waiting for the rest of a request header, or for held client data to be released.
   * registerUpstream and unregisterUpstream add and remove the entry, using the handler as both
   * key and value, so the map works as a concurrent set.
   */
  protected static final ConcurrentHashMap<HttpProxyHandler,HttpProxyHandler> upstreamWorkers = new ConcurrentHashMap<HttpProxyHandler,HttpProxyHandler>();
  /**
   * Same as upstreamWorkers, but for handlers waiting for more response body bytes; maintained by
   * registerDownstream and unregisterDownstream.
   */
  protected static final ConcurrentHashMap<HttpProxyHandler,HttpProxyHandler> downstreamWorkers = new ConcurrentHashMap<HttpProxyHandler,HttpProxyHandler>();

  /**
   * Set true whenever client input is stashed to wait for more data, and false once a complete
   * request header has been counted.
   */
  private volatile boolean paused = false;
  /**
   * Request headers forwarded upstream whose response has not started yet. Each accepted header
   * adds one, and handleDownstream takes one away when it sees a response start.
   */
  private volatile int pendingRequests = 0;
  /**
   * Body bytes of the current Content-Length response still to be sent; zero when no such body is
   * open.
   */
  private volatile long remainingBytes = 0;
  /**
   * For a chunked response, holds either the body bytes still owed by the current chunk or the
   * length of partialChunk when a tail is kept. Zero means no chunked body is open.
   */
  private volatile int chunkLength = 0;
  /**
   * Holds either CR LF CR LF followed by an unfinished chunk-size line, or the last three bytes of
   * a response header that had not ended. The next buffer is appended to it, and parsing resumes
   * after the first CR LF CR LF in the joined bytes.
   */
  private volatile byte[] partialChunk = null;
  /**
   * Set when the forwarded request carried Expect: 100-continue. The next response buffer is then
   * first checked for the interim 100 Continue reply, which must not consume a pending request.
   */
  private volatile boolean expectContinue = false;
  /**
   * Client bytes held until the current response completes or more bytes finish a header.
   * stashBytes appends to it and processUpstreamMessage takes and clears it, both under dataLock.
   */
  private volatile byte[] pendingData = null;
  private volatile String requestMethod = "";
  /**
   * Method of the last accepted request. HEAD makes the response parser expect no body, and POST
   * or PUT decides whether later client bytes pass on as request body.
   */
  private volatile String previousRequestMethod = "";
  /**
   * Context and event of the latest stashed input. The event supplies the channel and remote
   * address when held bytes are replayed, and the context is what the timeout and size checks
   * close.
   */
  volatile ChannelHandlerContext savedContext = null;
  private volatile MessageEvent savedEvent = null;
  /**
   * Set to null by reset, which marks the handler as shut down. The worker object is also the
   * monitor that serializes upstream processing with scheduleWorker.
   */
  private ChunkWorker worker = new ChunkWorker(this);
  private Object dataLock = new Object();
  /**
   * Start times read from the shared Clock. Every register and unregister call refreshes them, and
   * the two timeout checks compare against them.
   */
  private volatile long headerStartTime = 0;
  private volatile long responseStartTime = 0;
  private Object upLock = new Object();
  /**
   * Tracks membership in upstreamWorkers under upLock so each transition adds or removes the map
   * entry once; downRegistered does the same for downstreamWorkers.
   */
  private volatile boolean upRegistered = false;
  private Object downLock = new Object();
  private volatile boolean downRegistered = false;
  private volatile boolean closed = false;
  /**
   * Result of the request matcher for the last processed client buffer; zero when that buffer was
   * not read as a request start.
   */
  protected int mode = 0;
  protected int headerIndex = 0;
  /**
   * Offset at which substitute path bytes were written, or zero when no replacement was applied.
   */
  protected int continueMode = 0;
  /**
   * Copies of the original and substitute bytes from the matched serverBalance entry, or null.
   */
  byte[][] replacement = null;
  protected boolean matched = false;
  /**
   * Every marker except the 100 Continue reply begins with CR LF, so it can only match a header at
   * the start of a line.
   */
  private static final byte[] contentLengthHeader;
  private static final byte[] continueResponse;
  private static final byte[] expectHeader;
  private static final byte[] transferEncodingHeader;
  private static final byte[] chunkedHeader;

  /**
   * Each marker is encoded with Cp1252, falling back to the platform default charset if that
   * encoding is unavailable.
   */
  static
  {
    byte[] bytes;
    String text = "\r\nContent-Length: ";

    try
    {
      bytes = text.getBytes("Cp1252");
    }

    catch (Exception e)
    {
      bytes = text.getBytes();
    }

    contentLengthHeader = bytes;
    text = "HTTP/1.1 100 Continue\r\n\r\n";

    byte[] continueBytes;
    try
    {
      continueBytes = text.getBytes("Cp1252");
    }

    catch (Exception e)
    {
      continueBytes = text.getBytes();
    }

    continueResponse = continueBytes;
    text = "\r\nExpect: 100-continue";

    try
    {
      bytes = text.getBytes("Cp1252");
    }

    catch (Exception e)
    {
      bytes = text.getBytes();
    }

    expectHeader = bytes;
    text = "\r\nTransfer-Encoding: ";

    try
    {
      bytes = text.getBytes("Cp1252");
    }

    catch (Exception e)
    {
      bytes = text.getBytes();
    }

    transferEncodingHeader = bytes;
    text = "\r\nTransfer-Encoding: chunked";

    try
    {
      bytes = text.getBytes("Cp1252");
    }

    catch (Exception e)
    {
      bytes = text.getBytes();
    }

    chunkedHeader = bytes;
  }

  /**
   * Both constructors leave every field at its declared initial value, so each instance starts
   * with its own ChunkWorker and no pending state.
   */
  protected HttpProxyHandler()
  {
  }

  protected HttpProxyHandler(byte unused)
  {
  }

  /**
   * Message events go through processUpstreamMessage while holding the worker's monitor; a null
   * result means the bytes were held or rejected, so nothing is forwarded. Once reset has cleared
   * the worker, messages pass through unparsed unless the channel is closed, in which case they
   * are dropped. Every non-message event is still forwarded.
   */
  @Override
  public final void handleUpstream(ChannelHandlerContext context, ChannelEvent event)
  {
    if (event instanceof MessageEvent)
    {
      ChunkWorker currentWorker;
      if ((currentWorker = this.worker) == null)
      {
        boolean isClosed;
        synchronized (this)   {  isClosed = this.closed;  }
        if (!isClosed)
        {
          Log.write("HttpErrorHandler data postponed");
          context.sendUpstream(event);
        }
      }
      else
      {
        synchronized (currentWorker)
        {
          MessageEvent message;
          if ((message = this.processUpstreamMessage(context, (MessageEvent)event)) != null)
            context.sendUpstream(message);
        }
      }

      return;
    }
    else if (event instanceof ChannelStateEvent)
    {
      ChannelStateEvent stateEvent;
      switch ((stateEvent = (ChannelStateEvent)event).getState())
      {
        case OPEN:
          // An OPEN event whose value is not TRUE reports the channel closed. Cleanup runs once
          // and its exceptions are swallowed so the event still reaches the next handler.
          if (!Boolean.TRUE.equals(stateEvent.getValue()))
            try
            {
              this.closeOnce();
            }

            catch (Exception e)
            {
            }

            break;

        default:
          break;
      }
    }

    context.sendUpstream(event);
  }

  /**
   * For each non-empty outgoing buffer, decides whether it starts a new response or continues the
   * current body, updates remainingBytes, chunkLength and partialChunk, and sets release when the
   * response has ended. Malformed chunk framing closes the channel, but the buffer is still passed
   * downstream.
   */
  @Override
  public final void handleDownstream(ChannelHandlerContext context, ChannelEvent event)
  {
    // Held client data goes on only after the message that ends the response has been sent
    // downstream, so a held request never overtakes the answer to the one before it.
    boolean release = false;
    processing:
    {
      if (event instanceof MessageEvent)
      {
        MessageEvent messageEvent = (MessageEvent)event;
        boolean responseStart = false;
        boolean awaitingContinue = false;
        ChannelBuffer message;
        // Empty buffers skip all counting and are simply forwarded.
        if ((message = (ChannelBuffer)messageEvent.getMessage()).readableBytes() > 0)
        {
          synchronized (this)
          {
            // A response start is only recognized while a request is pending; otherwise the buffer
            // counts as body of the current response.
            if (this.pendingRequests > 0)
            {
              // With Expect pending, the first buffer is checked before any request is consumed.
              // The flag is cleared either way, so only one buffer per request gets this check.
              if (awaitingContinue = this.expectContinue)
                this.expectContinue = false;
              else
              {
                this.pendingRequests--;
                responseStart = true;
              }
            }
          }

          if (awaitingContinue)
          {
            // Composite buffers are copied into one array so that array() covers all readable
            // bytes from index 0.
            if (message instanceof CompositeChannelBuffer)
              message = message.copy(0, message.readableBytes());

            // Anything other than the interim reply is the real response, so it consumes the
            // pending request here.
            if (!WebSocketUtil.matchesBytesAt(message.array(), continueResponse, 0))
            {
              synchronized (this)
              {
                this.pendingRequests--;
                responseStart = true;
              }
            }
            else
            {
              int readable;
              // A buffer holding exactly the interim reply is not a response start, so the request
              // stays pending for the final response. Only the local message is trimmed here; the
              // event sent downstream keeps its original bytes.
              if ((readable = message.readableBytes()) > continueResponse.length)
              {
                // strip the interim "100 Continue" response and keep the real one
                byte[] rest = new byte[readable - continueResponse.length];
                System.arraycopy(message.array(), continueResponse.length, rest, 0, rest.length);
                message = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, rest);
                synchronized (this)
                {
                  this.pendingRequests--;
                  responseStart = true;
                }
              }
            }
          }

          if (responseStart)
          {
            // For a composite buffer only the first component's array is inspected. The header end
            // is taken as that component's length minus 4, so the header is expected to fill
            // exactly that component. Transfer-Encoding is not searched in that case.
            boolean composite = false;
            int readable = message.readableBytes();
            byte[] data;
            if (message instanceof CompositeChannelBuffer)
            {
              composite = true;
              data = ((CompositeChannelBuffer)message).decompose(0, readable).get(0).array();
            }
            else data = message.array();

            // response starts with "HTTP/"
            if (readable > 4 && data[0] == 72 && data[1] == 84 && data[2] == 84 && data[3] == 80 && data[4] == 47)
            {
              int headerEnd;
              // headerEnd is the index of the CR that starts CR LF CR LF, or negative when this
              // buffer holds no complete header.
              int chunkPos = headerEnd = !composite ? WebSocketUtil.indexOfBytesInRange(data, WebSocketUtil.CRLF_CRLF, 0, readable)
                  : ((CompositeChannelBuffer)message).decompose(0, readable).get(0).readableBytes() - 4;
              boolean notModified = false;

              // status code "304"
              if (readable > 11 && data[9] == 51 && data[10] == 48 && data[11] == 52)
              {
                notModified = true;
                // A 304 has no body. If more bytes follow its header, they are parsed as a further
                // response header and the flag is dropped. For example, CR LF CR LF at 120 in a
                // 300-byte buffer leaves 176 bytes. Only the local data changes.
                if (headerEnd >= 0)
                {
                  int bodyStart = headerEnd + 4;
                  if (readable > bodyStart)
                  {
                    if (composite)
                    {
                      data = message.copy(0, readable).array();
                      composite = false;
                    }

                    byte[] rest = new byte[readable - bodyStart];
                    System.arraycopy(data, bodyStart, rest, 0, rest.length);
                    data = rest;
                    readable = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data).readableBytes();
                    chunkPos = headerEnd = WebSocketUtil.indexOfBytesInRange(data, WebSocketUtil.CRLF_CRLF, 0, readable);
                    notModified = false;
                  }
                }
              }

              int bodyLength;
              // bodyLength counts the bytes after the header in this buffer. Adding 2 to headerEnd
              // lets the value-end search still find the CR LF that closes the last header line.
              // Example: readable 250 with CR LF CR LF at 200 gives bodyLength 46 and a search
              // limit of 202.
              if (headerEnd >= 0)
              {
                bodyLength = readable - (headerEnd + 4);
                headerEnd += 2;
              }
              else
              {
                bodyLength = 0;
                headerEnd = readable;
              }

              long contentLength = -1L;
              int chunked = -1;
              // A 304 without trailing bytes skips both searches, so it ends up with no body.
              if (readable > 11)
              {
                if (!notModified && !composite)
                  chunked = WebSocketUtil.indexOfBytesInRange(data, transferEncodingHeader, 0, headerEnd);

                if (chunked >= 0)
                {
                  int chunkedIndex;
                  // The exact marker with the value chunked is tried first. Otherwise the value is
                  // trimmed of spaces and searched for the word chunked, and chunked then points
                  // at the value start.
                  if ((chunkedIndex = WebSocketUtil.indexOfBytesInRange(data, chunkedHeader, chunked, headerEnd)) >= 0)
                    chunked = chunkedIndex;
                  else
                  {
                    int valueStart;
                    for (valueStart = chunked + transferEncodingHeader.length; valueStart < headerEnd && data[valueStart] == 32; valueStart++);

                    int valueEnd;
                    for (valueEnd = WebSocketUtil.indexOfBytesInRange(data, WebSocketUtil.CRLF, valueStart, headerEnd); valueEnd > 0 && data[valueEnd - 1] == 32; valueEnd--);

                    String value;
                    if (valueStart < valueEnd && valueEnd >= 0 && valueStart >= 0 && (value = WebSocketUtil.bytesToString(data, valueStart, valueEnd, "Cp1252")).length() > 0)
                      chunked = value.indexOf("chunked") >= 0 ? valueStart : -1;
                    else chunked = -1;
                  }
                }
                else if (!notModified && (contentLength = WebSocketUtil.indexOfBytesInRange(data, contentLengthHeader, 0, headerEnd)) > -1L)
                {
                  long position;
                  // Spaces after the colon are skipped and trailing spaces before the line's CR LF
                  // are trimmed. An empty or non-numeric value leaves -1, and so does a missing
                  // header, since that is the search result; both later count as no body.
                  for (position = contentLength + contentLengthHeader.length; position < headerEnd && data[(int)position] == 32; position += 1L);

                  int valueStart = (int)position;

                  int valueEnd;
                  for (valueEnd = WebSocketUtil.indexOfBytesInRange(data, WebSocketUtil.CRLF, valueStart, headerEnd); valueEnd > 0 && data[valueEnd - 1] == 32; valueEnd--);

                  if (valueStart < valueEnd && valueEnd >= 0 && valueStart >= 0)
                  {
                    String value;
                    if ((value = WebSocketUtil.bytesToString(data, valueStart, valueEnd, "Cp1252")).length() <= 0)
                      contentLength = -1L;
                    else
                    {
                      try
                      {
                        contentLength = Long.parseLong(value);
                      }

                      catch (Exception e)
                      {
                        contentLength = -1L;
                        Log.write("Failed parsing integer in heh2: " + value);
                      }
                    }
                  }
                  else contentLength = -1L;
                }
              }

              // Chunked framing is not walked after a HEAD request.
              if (chunked > 0 && !this.previousRequestMethod.equals("HEAD"))
              {
                byte[] pendingTail = null;
                int pendingLength;
                if (chunkPos != -1)
                {
                  // chunkPos now points at the first byte of the first chunk-size line. That byte
                  // must be a hex digit if present, otherwise the connection is closed.
                  chunkPos += 4;
                  String sizeText;
                  if ((sizeText = chunkPos < readable ? (new StringBuilder()).append((char)data[chunkPos]).toString() : "").length() > 0
                      && "0123456789ABCDEFabcdef".indexOf(sizeText) < 0)
                  {
                    Log.write("Fatal error by checking chunk length, close connection: " + sizeText);
                    context.getChannel().close();

                    break processing;
                  }

                  // walk the chunk size lines until the buffer ends
                  while (true)
                  {
                    // Each pass reads one size line. sizeText already holds its first digit, and
                    // further hex digits are appended until a CR, which must be followed by LF.
                    // Any other byte closes the channel, and so does a size longer than ten
                    // digits.
                    boolean lineComplete = false;
                    int lineBytes = 0;
                    int scan = chunkPos + 1;
                    while (scan < readable)
                    {
                      if (data[scan] != 13)
                      {
                        char c = (char)data[scan];
                        if ("0123456789ABCDEFabcdef".indexOf((new StringBuilder()).append(c).toString()) >= 0)
                        {
                          sizeText = sizeText + c;
                          lineBytes++;
                          if (sizeText.length() > 10)
                          {
                            Log.write("Fatal error, to long expected chunk_1: " + sizeText);
                            context.getChannel().close();

                            break processing;
                          }

                          scan++;

                          continue;
                        }

                        Log.write("Fatal error by checking chunk length, malformed chars, close connection: " + sizeText);
                        context.getChannel().close();

                        break processing;
                      }

                      lineBytes++;
                      if (++scan < readable)
                      {
                        if (data[scan] != 10)
                        {
                          Log.write("Fatal error by checking chunk length, \\n, close connection: " + sizeText + " >> " + data[scan]);
                          context.getChannel().close();

                          break processing;
                        }

                        lineBytes = 0;
                        lineComplete = true;
                      }
                      else lineBytes++;

                      break;
                    }

                    if (!lineComplete)
                    {
                      // size line cut off, keep its start for the next buffer
                      if (lineBytes < sizeText.length())
                        lineBytes = sizeText.length();

                      // Example: a buffer ending in "1A\r" gives lineBytes 3 and a 7-byte tail;
                      // after joining, parsing restarts after the CR LF CR LF at the digit 1.
                      byte[] tail;
                      (tail = new byte[lineBytes + 4])[0] = 13;
                      tail[1] = 10;
                      tail[2] = 13;
                      tail[3] = 10;
                      int copied = 0;
                      int target = 4;
                      while (copied < lineBytes)
                      {
                        tail[target] = data[chunkPos + copied];
                        copied++;
                        target++;
                      }

                      pendingLength = tail.length;
                      pendingTail = tail;
                      break;
                    }

                    // A chunk spans its size digits, 4 bytes of CR LF pairs and chunkSize data
                    // bytes. Example: "5\r\nhello\r\n" spans 1 + 4 + 5 = 10 bytes.
                    int chunkHeaderLength = sizeText.length() + 4;
                    long chunkSize;

                    try
                    {
                      chunkSize = Long.parseLong(sizeText, 16);
                    }

                    catch (Exception e)
                    {
                      Log.write("Fatal error by parsing chunk length, close connection: " + sizeText);
                      context.getChannel().close();

                      break processing;
                    }

                    // Rejects sizes that would push chunkPos past Integer.MAX_VALUE.
                    if (chunkSize > (long)(Integer.MAX_VALUE - chunkHeaderLength - chunkPos))
                    {
                      Log.write("Fatal error, to large chunk length, close connection: " + sizeText);
                      context.getChannel().close();

                      break processing;
                    }

                    chunkPos += (int)chunkSize + chunkHeaderLength;
                    // A zero-size line and its closing CR LF ending exactly at the buffer end
                    // finish the body with nothing pending.
                    if (chunkSize == 0L && chunkPos == readable)
                    {
                      pendingLength = 0;
                      break;
                    }

                    // The buffer ends inside a chunk, so pendingLength is the number of chunk
                    // bytes and CR LF still to come. If the last chunk is cut within its closing
                    // CR LF, its line is kept as a tail instead: "0\r\n\r" is one byte short and
                    // yields an 8-byte tail.
                    if (chunkPos > readable)
                    {
                      pendingLength = chunkPos - readable;
                      if (chunkSize == 0L && pendingLength < 3)
                      {
                        int chunkStart = chunkPos - ((int)chunkSize + chunkHeaderLength);
                        byte[] tail;
                        (tail = new byte[4 + (readable - chunkStart)])[0] = 13;
                        tail[1] = 10;
                        tail[2] = 13;
                        tail[3] = 10;
                        int copied = 0;
                        int target = 4;
                        while (copied < tail.length - 4)
                        {
                          tail[target] = data[chunkStart + copied];
                          copied++;
                          target++;
                        }

                        pendingLength = tail.length;
                        pendingTail = tail;
                      }

                      break;
                    }

                    // A data chunk that ends exactly at the buffer end keeps a bare CR LF CR LF
                    // tail, so the next buffer's first byte is read as a size line.
                    if (chunkPos == readable)
                    {
                      byte[] tail;
                      (tail = new byte[4])[0] = 13;
                      tail[1] = 10;
                      tail[2] = 13;
                      tail[3] = 10;
                      pendingLength = 4;
                      pendingTail = tail;

                      break;
                    }

                    // The next size line begins here, and its first digit seeds sizeText for the
                    // next pass.
                    if ((sizeText = (new StringBuilder()).append((char)data[chunkPos]).toString()).length() > 0
                        && "0123456789ABCDEFabcdef".indexOf(sizeText) < 0)
                    {
                      Log.write("Fatal error by checking chunk length, close connection: " + sizeText);
                      context.getChannel().close();

                      break processing;
                    }
                  }
                }
                else
                {
                  // With no header end there is no body start to walk from. The last three bytes
                  // are kept so a CR LF CR LF split across buffers can still be found after
                  // joining; readable is above 4 here, so those bytes exist.
                  byte[] tail;
                  (tail = new byte[3])[0] = data[readable - 3];
                  tail[1] = data[readable - 2];
                  tail[2] = data[readable - 1];
                  pendingLength = 3;
                  pendingTail = tail;
                }

                synchronized (this)
                {
                  this.chunkLength = pendingLength;
                  this.partialChunk = pendingTail;
                  this.remainingBytes = 0L;
                }

                // Any amount still pending arms the response timeout, while zero releases the held
                // client data.
                if (pendingLength <= 0)
                  release = true;
                else this.registerDownstream();
              }
              else
              {
                // The body bytes already in this buffer are subtracted: Content-Length 100 with 46
                // body bytes here leaves 54. A missing, unparsable or too small value, or a HEAD
                // request, leaves 0 and releases at once.
                if (contentLength > 0L)
                  contentLength -= (long)bodyLength;

                if (contentLength < 0L || this.previousRequestMethod.equals("HEAD"))
                  contentLength = 0L;

                synchronized (this)
                {
                  this.remainingBytes = contentLength;
                  this.chunkLength = 0;
                }

                if (contentLength < 1L)
                  release = true;
                else this.registerDownstream();
              }
            }
            else
            {
              // A pending request answered by a buffer that does not start with "HTTP/" clears all
              // body state and releases held data.
              synchronized (this)
              {
                this.remainingBytes = 0L;
                this.chunkLength = 0;
                this.partialChunk = null;
              }

              release = true;
            }
          }
          else
          {
            // Continuation buffer: whichever body is open is counted down. The unregister and
            // re-register pair restarts the response timer for each buffer that arrives.
            long remaining;
            int pendingLength;
            byte[] pendingTail;
            synchronized (this)
            {
              remaining = this.remainingBytes;
              pendingLength = this.chunkLength;
              pendingTail = this.partialChunk;
            }

            if (remaining > 0L)
            {
              this.unregisterDownstream();
              int readable = ((ChannelBuffer)messageEvent.getMessage()).readableBytes();
              long left;

              synchronized (this)
              {
                // Example: 54 bytes remaining and a 60-byte buffer give -6, which releases the
                // held data.
                this.remainingBytes -= (long)readable;
                left = this.remainingBytes;
              }

              if (left <= 0L)
                release = true;
              else this.registerDownstream();
            }
            else if (pendingLength > 0)
            {
              this.unregisterDownstream();
              ChannelBuffer body;
              int readable = (body = (ChannelBuffer)messageEvent.getMessage()).readableBytes();
              if (body instanceof CompositeChannelBuffer)
                body = body.copy(0, readable);

              int remainingChunk = 0;
              byte[] data = body.array();
              int position;
              if (pendingTail != null)
              {
                // pendingLength equals the tail's length here, because both were stored together.
                byte[] joined = new byte[pendingLength + readable];
                System.arraycopy(pendingTail, 0, joined, 0, pendingLength);
                System.arraycopy(data, 0, joined, pendingLength, readable);
                pendingTail = null;
                data = joined;
                readable = joined.length;
                // The joined array is the kept tail followed by the new data. CRLF_CRLF must be
                // found and followed by at least one byte; position then points past it.
                if ((position = WebSocketUtil.indexOfBytesInRange(data, WebSocketUtil.CRLF_CRLF, 0, readable)) < 0 || position + 4 == readable)
                {
                  Log.write("Fatal error by recatching chunk from server, close connection!");
                  context.getChannel().close();

                  break processing;
                }

                position += 4;
              }
              else
              {
                // Without a tail, pendingLength is the number of chunk bytes still owed. If this
                // buffer is shorter, the shortfall carries over and no size line is read: 7 owed
                // and 5 received leaves 2.
                int overflow;
                if ((overflow = readable - pendingLength) < 0)
                {
                  remainingChunk = -overflow;
                  position = 0;
                }
                else position = pendingLength;
              }

              // When position equals readable on entry, sizeText is empty, no line is read, and a
              // bare CR LF CR LF tail is kept, so the next buffer starts on a size line.
              if (remainingChunk <= 0)
              {
                String sizeText;
                if ((sizeText = position < readable ? (new StringBuilder()).append((char)data[position]).toString() : "").length() > 0
                    && "0123456789ABCDEFabcdef".indexOf(sizeText) < 0)
                {
                  Log.write("Fatal error2 by checking chunk length, close connection: " + sizeText);
                  context.getChannel().close();

                  break processing;
                }

                while (true)
                {
                  boolean lineComplete = false;
                  int lineBytes = 0;
                  int scan = position + 1;
                  while (scan < readable)
                  {
                    if (data[scan] != 13)
                    {
                      char c = (char)data[scan];
                      if ("0123456789ABCDEFabcdef".indexOf((new StringBuilder()).append(c).toString()) >= 0)
                      {
                        sizeText = sizeText + c;
                        lineBytes++;
                        if (sizeText.length() > 10)
                        {
                          Log.write("Fatal error, to long expected chunk: " + sizeText);
                          context.getChannel().close();

                          break processing;
                        }

                        scan++;

                        continue;
                      }

                      Log.write("Fatal error by checking chunk length, malformed chars, close connection: " + sizeText);
                      context.getChannel().close();

                      break processing;
                    }

                    lineBytes++;
                    if (++scan < readable)
                    {
                      if (data[scan] != 10)
                      {
                        Log.write("Fatal error by checking chunk length, \\n, close connection: " + sizeText + " >> " + data[scan]);
                        context.getChannel().close();

                        break processing;
                      }

                      lineBytes = 0;
                      lineComplete = true;
                    }
                    else lineBytes++;

                    break;
                  }

                  if (!lineComplete)
                  {
                    if (lineBytes < sizeText.length())
                      lineBytes = sizeText.length();

                    byte[] tail;
                    (tail = new byte[lineBytes + 4])[0] = 13;
                    tail[1] = 10;
                    tail[2] = 13;
                    tail[3] = 10;
                    int copied = 0;
                    int target = 4;
                    while (copied < lineBytes)
                    {
                      tail[target] = data[position + copied];
                      copied++;
                      target++;
                    }

                    remainingChunk = tail.length;
                    pendingTail = tail;
                    break;
                  }

                  int chunkHeaderLength = sizeText.length() + 4;
                  long chunkSize;

                  try
                  {
                    chunkSize = Long.parseLong(sizeText, 16);
                  }

                  catch (Exception e)
                  {
                    Log.write("Fatal error by parsing chunk length, close connection: " + sizeText);
                    context.getChannel().close();

                    break processing;
                  }

                  if (chunkSize > (long)(Integer.MAX_VALUE - chunkHeaderLength - position))
                  {
                    Log.write("Fatal error, to large chunk length, close connection: " + sizeText);
                    context.getChannel().close();

                    break processing;
                  }

                  position += (int)chunkSize + chunkHeaderLength;
                  if (chunkSize == 0L && position == readable)
                  {
                    remainingChunk = 0;
                    break;
                  }

                  if (position > readable)
                  {
                    remainingChunk = position - readable;
                    if (chunkSize == 0L && remainingChunk < 3)
                    {
                      int chunkStart = position - ((int)chunkSize + chunkHeaderLength);
                      byte[] tail;
                      (tail = new byte[4 + (readable - chunkStart)])[0] = 13;
                      tail[1] = 10;
                      tail[2] = 13;
                      tail[3] = 10;
                      int copied = 0;
                      int target = 4;
                      while (copied < tail.length - 4)
                      {
                        tail[target] = data[chunkStart + copied];
                        copied++;
                        target++;
                      }

                      remainingChunk = tail.length;
                      pendingTail = tail;
                    }

                    break;
                  }

                  if (position == readable)
                  {
                    byte[] tail;
                    (tail = new byte[4])[0] = 13;
                    tail[1] = 10;
                    tail[2] = 13;
                    tail[3] = 10;
                    remainingChunk = 4;
                    pendingTail = tail;

                    break;
                  }

                  if ((sizeText = (new StringBuilder()).append((char)data[position]).toString()).length() > 0
                      && "0123456789ABCDEFabcdef".indexOf(sizeText) < 0)
                  {
                    Log.write("Fatal error by checking chunk length, close connection: " + sizeText);
                    context.getChannel().close();

                    break processing;
                  }
                }
              }

              synchronized (this)
              {
                this.chunkLength = remainingChunk;
                this.partialChunk = pendingTail;
                this.remainingBytes = 0L;
              }

              if (remainingChunk <= 0) release = true;
              else this.registerDownstream();
            }
          }
        }
      }
    }

    // The buffer is forwarded on every path, including after a framing error has closed the
    // channel.
    context.sendDownstream(event);

    if (release) this.scheduleWorker();
  }

  /**
   * Builds the message to forward from a client buffer, or from the held bytes alone when event is
   * null. Returns null when the bytes are held or rejected, and held bytes always go before new
   * ones. On an idle connection the buffer must be recognized as a request start. While a response
   * is outstanding, new data is held unless the last request was POST or PUT.
   */
  MessageEvent processUpstreamMessage(ChannelHandlerContext context, MessageEvent event)
  {
    byte[] pending;

    // Taking and clearing in one step means held bytes are consumed by one call only.
    synchronized (dataLock)
    {
      if ((pending = this.pendingData) != null)
        this.pendingData = null;
    }

    ChannelBuffer buffer;

    if (event == null)
    {
      // A replay with nothing held yields no message. Otherwise a new event is built with the
      // channel and remote address of the event saved at stash time.
      if (pending == null) return null;

      buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, pending);
      pending = null;
      event = new UpstreamMessageEvent(this.savedEvent.getChannel(), buffer, this.savedEvent.getRemoteAddress());
    }
    else buffer = FrameParser.normalize((ChannelBuffer)event.getMessage());

    int readable = buffer.readableBytes();

    if (pending != null)
    {
      // Held bytes come first so a request split across reads is rebuilt in order, and the header
      // timer stops because the awaited data arrived.
      if (readable > 0)
      {
        byte[] joined = new byte[pending.length + readable];
        System.arraycopy(pending, 0, joined, 0, pending.length);
        System.arraycopy(buffer.array(), 0, joined, pending.length, readable);
        pending = joined;
      }

      readable = (buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, pending)).readableBytes();
      unregisterUpstream();
    }

    if (readable <= 0)
    {
      Log.write("Fatal error, to small data!");

      return null;
    }

    long remaining;
    int pendingLength;
    int requests;

    synchronized (this)
    {
      remaining = this.remainingBytes;
      pendingLength = this.chunkLength;
      requests = this.pendingRequests;
    }

    short first = buffer.getUnsignedByte(buffer.readerIndex());
    short second = readable > 1 ? buffer.getUnsignedByte(buffer.readerIndex() + 1) : (short)-1;
    int methodLength = 0;
    int headerLimit = readable;
    int lineEnd = 0;
    int lineMatch = 0;

    // Idle means no request awaits a response and no body is being counted. matchRequestStart is
    // tried first, and matchRequestLine only when at least four bytes exist.
    if (requests <= 0 && remaining < 1L && pendingLength <= 0 && (methodLength = FrameParser.matchRequestStart(first, second, buffer, this)) == 0)
    {
      // Three bytes or fewer cannot be judged yet, so they are held, the header timer starts, and
      // reading stays enabled.
      if (readable <= 3)
      {
        synchronized (this)
        {
          this.paused = true;
        }

        this.savedContext = context;
        this.savedEvent = event;
        this.stashBytes(buffer.array(), readable);
        this.registerUpstream();

        Channel channel = context.getChannel();
        HttpPipeline pipeline = (HttpPipeline)channel.getPipeline();

        synchronized (pipeline)
        {
          pipeline.setReadableFlag(true);
          channel.setReadable(true);
        }

        return null;
      }

      int match = FrameParser.matchRequestLine(first, second, buffer.getUnsignedByte(buffer.readerIndex() + 2),
        buffer.getUnsignedByte(buffer.readerIndex() + 3), buffer, readable, this);
      methodLength = match;
      lineMatch = match;

      // An unrecognized buffer on an idle connection turns reading off and closes the channel on a
      // new thread; nothing is forwarded.
      if (match == 0)
      {
        Channel channel;

        if ((channel = context.getChannel()) != null && channel.isOpen())
        {
          HttpPipeline pipeline = (HttpPipeline)channel.getPipeline();
          synchronized (pipeline)
          {
            pipeline.setReadableFlag(false);
            channel.setReadable(false);
          }

          (new Thread(
            new CloseChannelTask(channel),
            "dev@mail.example onerror HttpErrorHandler.closeChannel thread"
          )).start();
        }

        return null;
      }
    }

    // Results are recorded even when zero, so mode and headerIndex always reflect the last buffer
    // processed.
    synchronized (this)
    {
      this.mode = methodLength;
      this.headerIndex = lineMatch;
    }

    if (methodLength > 0)
    {
      int headerEnd;

      // lineEnd becomes the index of the first CR LF, which ends the request line; the header end
      // is searched from there.
      if ((headerEnd = WebSocketUtil.indexOfBytesInRange(buffer.array(), WebSocketUtil.CRLF, 0, readable)) >= 0)
      {
        lineEnd = headerEnd;
        headerEnd = WebSocketUtil.indexOfBytesInRange(buffer.array(), WebSocketUtil.CRLF_CRLF, headerEnd, readable);
      }

      if (headerEnd < 0)
      {
        // header incomplete, wait for more data
        synchronized (this)
        {
          this.paused = true;
        }

        this.savedContext = context;
        this.savedEvent = event;
        this.stashBytes(buffer.array(), readable);
        this.previousRequestMethod = "";
        this.requestMethod = "";
        this.registerUpstream();

        Channel channel = context.getChannel();
        HttpPipeline pipeline = (HttpPipeline)channel.getPipeline();
        synchronized (pipeline)
        {
          pipeline.setReadableFlag(true);
          channel.setReadable(true);
        }

        return null;
      }

      // headerEnd now indexes the first byte after the header, and headerLimit keeps the Expect
      // search inside the header.
      headerEnd += 4;
      headerLimit = headerEnd;

      int bodyMarker;
      int altBodyMarker;
      // a request without body followed by more data: keep the rest for later
      if (headerEnd < readable
          && (!this.requestMethod.startsWith("P") || !this.requestMethod.startsWith("OST", 1) && !this.requestMethod.startsWith("UT", 1))
          && ((bodyMarker = WebSocketUtil.indexOfBytesInRange(buffer.array(), contentLengthHeader, 0, readable)) < 0 || bodyMarker >= headerEnd - 4)
          && ((altBodyMarker = WebSocketUtil.indexOfBytesInRange(buffer.array(), transferEncodingHeader, 0, readable)) < 0 || altBodyMarker >= headerEnd - 4))
      {
        // The extra bytes are stashed and the forwarded buffer is cut to the header alone.
        // Example: a 150-byte buffer whose header ends at 96 forwards 96 bytes and holds 54.
        byte[] data = buffer.array();
        byte[] rest = new byte[readable - headerEnd];
        System.arraycopy(data, headerEnd, rest, 0, rest.length);
        this.savedContext = context;
        this.savedEvent = event;
        this.stashBytes(rest, rest.length);

        byte[] head = new byte[headerEnd];
        System.arraycopy(data, 0, head, 0, headerEnd);
        buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, head);

        ChannelBuffer next;
        int nextReadable = (next = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, rest)).readableBytes();
        short nextFirst = next.getUnsignedByte(next.readerIndex());
        short nextSecond = nextReadable > 1 ? next.getUnsignedByte(next.readerIndex() + 1) : (short)-1;
        int nextMatch;

        // If the held bytes already form a complete request header, they stay held until
        // scheduleWorker releases them. Otherwise the header timer starts and reading stays on so
        // the rest can arrive.
        if ((nextMatch = FrameParser.matchRequestStart(nextFirst, nextSecond, next, null)) == 0 && nextReadable > 3)
          nextMatch = FrameParser.matchRequestLine(nextFirst, nextSecond, next.getUnsignedByte(next.readerIndex() + 2), next.getUnsignedByte(next.readerIndex() + 3), next, nextReadable, this);

        int nextHeaderEnd;
        if (nextMatch > 0)
          nextHeaderEnd = WebSocketUtil.indexOfBytesInRange(next.array(), WebSocketUtil.CRLF_CRLF, 0, nextReadable);
        else nextHeaderEnd = -1;

        if (nextHeaderEnd < 0)
        {
          synchronized (this)
          {
            this.paused = true;
          }

          this.registerUpstream();
          Channel channel = context.getChannel();
          HttpPipeline pipeline = (HttpPipeline)channel.getPipeline();

          synchronized (pipeline)
          {
            pipeline.setReadableFlag(true);
            channel.setReadable(true);
          }
        }
      }

      // Recorded for the response parser's HEAD check, and for deciding on later buffers whether
      // data is request body.
      this.previousRequestMethod = this.requestMethod;
    }
    else
    {
      // A buffer that is not a request start, arriving while a response or body is outstanding, is
      // held as the next request unless the last request was POST or PUT. Without a body being
      // counted, this path needs exactly one pending request.
      if ((requests == 1 || remaining > 0L || pendingLength > 0) && !this.previousRequestMethod.startsWith("POST") && !this.previousRequestMethod.startsWith("PUT"))
      {
        ChannelBuffer held = buffer;
        int heldReadable = buffer.readableBytes();
        this.savedContext = context;
        this.savedEvent = event;
        this.stashBytes(held.array(), heldReadable);
        short heldFirst = held.getUnsignedByte(held.readerIndex());
        short heldSecond = heldReadable > 1 ? held.getUnsignedByte(held.readerIndex() + 1) : (short)-1;
        int heldMatch;

        if ((heldMatch = FrameParser.matchRequestStart(heldFirst, heldSecond, held, null)) == 0 && heldReadable > 3)
          heldMatch = FrameParser.matchRequestLine(heldFirst, heldSecond, held.getUnsignedByte(held.readerIndex() + 2), held.getUnsignedByte(held.readerIndex() + 3), held, heldReadable, this);

        int heldHeaderEnd;
        if (heldMatch > 0)
          heldHeaderEnd = WebSocketUtil.indexOfBytesInRange(held.array(), WebSocketUtil.CRLF_CRLF, 0, heldReadable);
        else heldHeaderEnd = -1;

        if (heldHeaderEnd < 0)
        {
          synchronized (this)
          {
            this.paused = true;
          }

          this.registerUpstream();
          Channel channel = context.getChannel();
          HttpPipeline pipeline = (HttpPipeline)channel.getPipeline();

          synchronized (pipeline)
          {
            pipeline.setReadableFlag(true);
            channel.setReadable(true);
          }
        }

        return null;
      }

      // After POST or PUT with no request pending, leftover response counters are cleared and the
      // buffer passes on as request body.
      if ((remaining > 0L || pendingLength > 0) && requests <= 0 && (this.previousRequestMethod.startsWith("POST") || this.previousRequestMethod.startsWith("PUT")))
      {
        synchronized (this)
        {
          this.remainingBytes = 0L;
          this.chunkLength = 0;
          this.partialChunk = null;
        }
      }
    }

    if (methodLength > 0)
    {
      int replaceOffset = 0;
      // The matcher result plus 2 is the offset where the path prefix is compared and where
      // substitute bytes are written.
      methodLength += 2;
      byte[] prefix = NSIOServer.cgiBinBytes;
      String prefixText = NSIOServer.cgiPath;
      boolean prefixMatched;

      // cgiBinBytes is tried first, then cgiRootBytes with its own text, unless both fields refer
      // to the same array.
      if (!(prefixMatched = WebSocketUtil.matchesBytesAt(buffer.array(), prefix, methodLength)) && prefix != NSIOServer.cgiRootBytes)
      {
        prefix = NSIOServer.cgiRootBytes;
        prefixText = NSIOServer.prefix;
        prefixMatched = WebSocketUtil.matchesBytesAt(buffer.array(), NSIOServer.cgiRootBytes, methodLength);
      }

      byte[][] pathReplacement = null;
      if (prefixMatched && !NSIOServer.cgiDisabled && NSIOServer.serverBalanceEnabled)
      {
        // Path bytes are read from just after the prefix up to the first space or '?', bounded by
        // the end of the request line.
        int position = methodLength + buffer.readerIndex() + prefix.length;
        int end = lineEnd + buffer.readerIndex();
        byte[] data = buffer.array();
        String path = "";

        // collect the path up to a space or '?'
        for (; position < end && data[position] != 32 && data[position] != 63; position++)
        {
          path = path + (char)data[position];
        }

        for (; prefixText.startsWith("\"") || prefixText.startsWith("/"); prefixText = prefixText.substring(1));
        for (; prefixText.endsWith("\"") || prefixText.endsWith("/"); prefixText = prefixText.substring(0, prefixText.length() - 1));

        if (prefixText.length() > 3)
        {
          String key = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(prefixText, "/", "_"), "\\", "_");
          // In the key, slashes and backslashes become underscores and the first four characters
          // are dropped. A path of one character or less is left out of the entry name.
          String entryName = path.length() <= 1 ? "#<" + key.substring(4) : "#<" + key.substring(4) + path;
          Object[] entry;
          // Element 2 of a matching entry holds the original and substitute arrays. The substitute
          // overwrites the request line in place from the offset without changing the buffer
          // length, and copies of both are kept.
          if ((entry = NSIOServer.serverBalance.get("localhost/~~" + entryName)) != null && entry.length > 2)
          {
            byte[] original = ((byte[][])entry[2])[0];
            byte[] substitute = ((byte[][])entry[2])[1];
            replaceOffset = methodLength;

            byte[] substituteCopy = new byte[substitute.length];
            System.arraycopy(substitute, 0, substituteCopy, 0, substitute.length);
            byte[] originalCopy = new byte[original.length];
            System.arraycopy(original, 0, originalCopy, 0, original.length);

            int target = methodLength + buffer.readerIndex();
            for (int index = 0; index < substituteCopy.length; index++)
            {
              buffer.array()[target++] = substituteCopy[index];
            }

            pathReplacement = new byte[2][];
            pathReplacement[0] = originalCopy;
            pathReplacement[1] = substituteCopy;
          }
        }
      }

      // Expect is only searched for when no replacement was made, from the end of the request line
      // to the end of the header. The marker's leading CR LF lets it match the first header line.
      boolean expect = replaceOffset == 0 && WebSocketUtil.indexOfBytesInRange(buffer.array(), expectHeader, lineEnd, headerLimit) >= 0;

      synchronized (this)
      {
        this.paused = false;
        this.expectContinue = expect;
        this.pendingRequests++;
        this.continueMode = replaceOffset;
        this.matched = prefixMatched;
        this.replacement = pathReplacement;
      }
    }

    // A new event is built only when the buffer changed through normalization, joining with held
    // bytes, or cutting off a following request.
    if ((ChannelBuffer)event.getMessage() != buffer)
      event = new UpstreamMessageEvent(event.getChannel(), buffer, event.getRemoteAddress());

    return event;
  }

  /**
   * Hands the worker to the pipeline only when bytes are held and a saved event exists. The check
   * and hand-off run under the worker's monitor, the same one handleUpstream holds while
   * processing.
   */
  private void scheduleWorker()
  {
    ChunkWorker currentWorker;

    if ((currentWorker = this.worker) == null) return;

    synchronized (currentWorker)
    {
      byte[] pending;
      synchronized (this.dataLock)
      {
        pending = this.pendingData;
      }

      MessageEvent saved = this.savedEvent;
      if (pending != null && saved != null)
        saved.getChannel().getPipeline().execute(currentWorker);
    }
  }

  /**
   * The flag is tested and set under the monitor, so reset runs at most once even when several
   * close events arrive.
   */
  private void closeOnce()
  {
    synchronized (this)
    {
      if (this.closed)
        return;

      this.closed = true;
    }

    this.reset();
  }

  /**
   * Drops registry entries, held bytes and the saved event, and releases the worker. Once the
   * worker is null, handleUpstream passes messages through unparsed and scheduleWorker does
   * nothing.
   */
  public final void reset()
  {
    this.unregisterUpstream();
    this.unregisterDownstream();
    this.pendingData = null;
    this.savedContext = null;
    this.savedEvent = null;

    if (this.worker != null)
      ChunkWorker.release(this.worker);

    this.worker = null;
    this.partialChunk = null;
  }

  /**
   * Appends length bytes of data to pendingData, copying only when joining or trimming; a
   * full-length array with nothing held is stored as passed. Returns the stored array, or null
   * when the size limit was hit.
   */
  private byte[] stashBytes(byte[] data, int length)
  {
    if (length > 0)
    {
      boolean tooLarge = false;

      synchronized (this.dataLock)
      {
        byte[] stored;

        if ((stored = this.pendingData) != null)
        {
          byte[] joined = new byte[stored.length + length];
          System.arraycopy(stored, 0, joined, 0, stored.length);
          System.arraycopy(data, 0, joined, stored.length, length);
          data = joined;
        }
        else if (data.length != length)
        {
          byte[] trimmed = new byte[length];
          System.arraycopy(data, 0, trimmed, 0, length);
          data = trimmed;
        }

        // Over 2097152 bytes (2 MiB), everything held is dropped and the channel is closed outside
        // dataLock if a context was saved. Example: 2097000 held plus 200 new gives 2097200, which
        // exceeds the limit.
        if (data.length > 2097152)
        {
          Log.write("Fatal error, maximal error size handling exceeded: " + (data.length / 1024 / 1024) + "mb");
          this.pendingData = null;
          if (this.savedContext == null)
            return null;

          tooLarge = true;
        }
        else this.pendingData = data;
      }

      if (tooLarge)
      {
        this.savedContext.getChannel().close();
        return null;
      }
    }

    return data;
  }

  @Override
  public final void setRequestMethod(String method)
  {
    this.requestMethod = method;
  }

  /**
   * Acts once more than 120000 has passed on the shared Clock since headerStartTime. It then
   * removes the handler from upstreamWorkers and closes the connection, ignoring errors while
   * closing.
   */
  public final void checkHeaderTimeout()
  {
    if (this.clock.now() - this.headerStartTime > 120000L)
    {
      Log.write("HTTP up worker waited to long for header request data: " + this);

      boolean registered;
      synchronized (this.upLock)
      {
        registered = this.upRegistered;
      }

      if (registered)
        upstreamWorkers.remove(this);

      ChannelHandlerContext context = this.savedContext;
      try
      {
        if (context != null && context.getChannel().isOpen())
          context.getChannel().close();
      }

      catch (Exception e)
      {
      }
    }
  }

  /**
   * Same check against responseStartTime, this time for downstreamWorkers.
   */
  public final void checkResponseTimeout()
  {
    if (this.clock.now() - this.responseStartTime > 120000L)
    {
      Log.write("HTTP down worker waited to long for header response: " + this);

      boolean registered;
      synchronized (this.downLock)
      {
        registered = this.downRegistered;
      }

      if (registered)
        downstreamWorkers.remove(this);

      ChannelHandlerContext context = this.savedContext;
      try
      {
        if (context != null && context.getChannel().isOpen())
          context.getChannel().close();
      }

      catch (Exception e)
      {
      }
    }
  }

  /**
   * The start time is refreshed on every call, even when already registered, so a repeated wait
   * restarts the timeout; the flag makes the map insert happen once.
   */
  private void registerUpstream()
  {
    this.headerStartTime = this.clock.now();

    synchronized (this.upLock)
    {
      if (this.upRegistered)
      {
        return;
      }

      this.upRegistered = true;
    }

    upstreamWorkers.putIfAbsent(this, this);
  }

  /**
   * Refreshes the response start time on every call, and adds the entry to downstreamWorkers only
   * on the first registration.
   */
  private void registerDownstream()
  {
    this.responseStartTime = this.clock.now();

    synchronized (this.downLock)
    {
      if (this.downRegistered)
      {
        return;
      }

      this.downRegistered = true;
    }

    downstreamWorkers.putIfAbsent(this, this);
  }

  /**
   * Also refreshes the start time, then removes the entry only if it was registered.
   */
  private void unregisterUpstream()
  {
    this.headerStartTime = this.clock.now();

    synchronized (this.upLock)
    {
      if (!this.upRegistered)
      {
        return;
      }

      this.upRegistered = false;
    }

    upstreamWorkers.remove(this);
  }

  /**
   * Refreshes the response start time and removes the downstreamWorkers entry only when it is
   * registered.
   */
  private void unregisterDownstream()
  {
    this.responseStartTime = this.clock.now();

    synchronized (this.downLock)
    {
      if (!this.downRegistered)
      {
        return;
      }

      this.downRegistered = false;
    }

    downstreamWorkers.remove(this);
  }
}
