/*
 * Sits on an inbound client connection as a Netty 3 upstream handler and decides, per HTTP
 * request, where the bytes go. When the "httperror" HttpProxyHandler flags a request header,
 * messageReceived does one of four things: tunnels a CONNECT, hands the pipeline to a
 * RemoteHandler or a local HTTP decoding stack, or strips a path prefix and picks an upstream
 * target from NSIOServer.serverBalance. Request bytes collect in pendingBytes until resumeRequest
 * opens the outbound channel with a ResponseHandler; once finished is set, messages go straight to
 * outChannel. Volatile fields and separate lock objects share state across Netty threads, and
 * NSIOServer.waitingHandlers drives the header and wait timeouts.
 */
package com.selranex.socketjw;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.CompositeChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;

import com.Clock;
import com.Log;
import com.selranex.socketjw.codec.Base64;

/**
 * A client HTTP request (as opposed to TCP socket data). Several HTTP client requests can 
 * be served on the same socket connection (keep-alive).
 */
public final class HttpForwardHandler extends SimpleChannelUpstreamHandler implements ConnectionHook, HttpHandlerBase, TimedChannel, ResponseTimeout {

	/**
	 * Millisecond time source for lastActivity and waitStart; the timeout checks compare
	 * differences of its values against fixed limits.
	 */
	Clock clock = Clock.getInstance();
	/**
	 * Whether outbound reads are meant to be on; handleStateChange sets it and stop clears it,
	 * both under readLock.
	 */
	volatile boolean reading = true;
	Object readLock = new Object();
	
	// request data status
	private Object pendingLock = new Object();
	/**
	 * Guards replacing responseHandler; each deactivation takes this lock first and the
	 * ResponseHandler's own monitor second, so keep that order to avoid deadlock.
	 */
	Object pipelineLock = new Object();
	/**
	 * Upgrade call stored by setPending and guarded by pendingLock; the first resume after it
	 * consumes it and clears it, and channelClosed or a protocol switch drops it.
	 */
	private volatile PendingRequest pendingRequest = null;
	/**
	 * ResponseHandler of the current outbound connection, published under pipelineLock; before it
	 * is dropped, its active flag is cleared so it stops relaying.
	 */
	volatile ResponseHandler responseHandler = null;
	/**
	 * Handler named "httperror" whose detection fields messageReceived reads for each message;
	 * while this is null every incoming message is logged and dropped.
	 */
	HttpProxyHandler errorHandler = null;

	/**
	 * Passed to ForwardConnectListener when the outbound connection opens; connectTo copies its
	 * matched argument here and configure can preset it.
	 */
	volatile boolean keepOpen = false;
	
	/**
	 * True when the last connectTo call got a positive continue state; messageReceived reads and
	 * clears it under outLock and passes it to resumeRequest.
	 */
	private volatile boolean resumed = false;
	
	/**
	 * Key for the serverBalance lookup when balancedDomainsOnly is set; an empty key is filled
	 * once from the Host header and then kept for later requests on this connection.
	 */
	volatile String requestKey = "";
	private volatile String authority = "";
	
	/**
	 * Counts header-positive messages under countLock; it starts at -1, so the first header takes
	 * it to 0 and the guard lifts it to 1.
	 */
	volatile int state = -1;
	/**
	 * Refreshed on each message and on registration; checkHeaderTimeout closes the connection once
	 * it is more than 120000 ms old.
	 */
	volatile long lastActivity = 0L;
	Object countLock = new Object();
	/**
	 * -1 means not waiting; markWaiting stores the current time and checkTimeout fires once more
	 * than 10000 ms have passed since then.
	 */
	private long waitStart = -1L;
	
	// constructor vars
	private String connKey;
	/**
	 * Characters of the request line between the scan start and the first slash or space; it
	 * becomes part of connKey and of the serverBalance key "localhost/~~" + hostPath.
	 */
	public String hostPath = "";
	/**
	 * Version code from FrameParser for the current request; the balancing branch resets it to 0
	 * once it has been tested for 2.
	 */
	public int requestType = 0;
	/**
	 * Copy of requestType taken before any reset; it picks the "~~" or "~-" path prefix and gates
	 * session.hostPath.
	 */
	public int protocolVersion = 0;
	// states
	private Object headerLock = new Object();
	/**
	 * Whether this handler is in NSIOServer.waitingHandlers; guarded by headerLock so repeated
	 * register or unregister calls touch the map only once.
	 */
	private volatile boolean headerWaiting = false;
	/**
	 * Set when the inbound pipeline has an SslHandler or counts SSL layers; it adds the "SSL:"
	 * prefix to scheme and picks the SSL branch in resumeRequest.
	 */
	private boolean ssl = false;
	
	/**
	 * Makes exceptionCaught close the channel at most once; it is tested first without a lock and
	 * confirmed under this object's monitor.
	 */
	private volatile boolean errored = false;
	/**
	 * Outbound connection state; channelClosed rereads it under outLock to choose between
	 * RequestRouter.closeChannel and a plain close.
	 */
	volatile boolean connected = false;
	
	/**
	 * Current outbound target; connectTo replaces it and resumeRequest connects to it, possibly
	 * switching the port to the SSL gateway port.
	 */
	String host = null;
	int port;
	/**
	 * Target given to the constructor; it is used when no serverBalance tuple applies.
	 */
	private String originalHost = null;
	private int originalPort;
	/**
	 * Guards outChannel, started, finished, resumed and the connKey switch in connectTo and
	 * messageReceived.
	 */
	Object outLock = new Object();
	
	
	// for errors
	private String scheme = "";
	/**
	 * Local port of the inbound channel as text; scheme is that port plus ":", prefixed with
	 * "SSL:" when ssl is set, so the channel factory key reads "SSL:8443:" + host + ":" + port for
	 * SSL on local port 8443.
	 */
	private String portString = "";
	
	private Channel outChannel = null;
	Channel inChannel = null;
	/**
	 * Position of the slash that ends hostPath, or the negated position of a space found first; a
	 * negative value N is normalized to -N - 1, the last hostPath character, before the cut.
	 */
	int offset = 0;

	/**
	 * First message after a (re)connect sets this and starts resumeRequest; while it is set and
	 * finished is not, later messages are only appended to pendingBytes.
	 */
	private volatile boolean started = false;
	volatile boolean finished = false;
	volatile boolean upgraded = false;
	
	/**
	 * Request bytes waiting for the outbound connection, guarded by bufferLock; stashBytes(null,
	 * false) hands them over and resets the field to null.
	 */
	private volatile byte[] pendingBytes = null;
	/**
	 * Set once when the connection closes or the pipeline is handed to another handler;
	 * channelClosed uses it so cleanup runs a single time.
	 */
	public volatile boolean closed = false;
	/**
	 * When set, channelClosed leaves the outbound channel open.
	 */
	public volatile boolean inboundClosed = false;
	private Object bufferLock = new Object();
	
	/**
	 * connKey starts as "host:port:" with an empty hostPath, so a first connectTo to the same
	 * target with an empty hostPath keeps started and finished as they are.
	 */
	public HttpForwardHandler(Channel channel, String host, int port, int offset) {
		this.inChannel = channel;
		this.host = host;
		this.port = port;
		this.originalHost = host;
		this.originalPort = port;
		connKey = host + ":" + port + ":";
		this.offset = offset;
		// HttpPipeline cast assumes the channel was built with that pipeline type; either check
		// sets ssl.
		if(channel.getPipeline().get(SslHandler.class) != null || ((HttpPipeline) channel.getPipeline()).sslLayers > 0) ssl = true;
		
		HttpProxyHandler handler;
        // Takes the error handler under its monitor, the same lock messageReceived uses when it
        // reads the handler's fields.
        if((handler = (HttpProxyHandler) channel.getPipeline().get("httperror")) != null) {
        	synchronized (handler) {
                errorHandler = handler;	
            }
        }
        
        final HttpForwardHandler tiThis = this;
        // Reading the local address can fail on an unbound channel; the exception is swallowed and
        // scheme and portString stay empty.
        if(tiThis.inChannel.isOpen()) try {
        	tiThis.portString = ((InetSocketAddress) tiThis.inChannel.getLocalAddress()).getPort() + "";
    		tiThis.scheme = tiThis.portString + ":";
    		if(tiThis.ssl) tiThis.scheme = "SSL:" + tiThis.scheme;
        } catch(Exception ex) {}
	}
	
	
	
	// FUNCTIONS
	
	/**
	 * Handle HTTP communication, reassign handlers if necessary.
	 */
	@Override
	public final void messageReceived(ChannelHandlerContext context, MessageEvent event) {
	    // Each call follows a single path: error-handler snapshot, header handling with possible
	    // protocol switch or new target, then stashing bytes for a pending connection or writing
	    // them to outChannel.
	    lastActivity = clock.now();
    	int mode;
        int headerIndex, continueMode;
        int initState;
        boolean specialCommand = false, matched;
        byte[][] replacement;
        
        // error pending
		final HttpProxyHandler handlerX;
        // Without the error handler no header detection data exists, so the message is dropped
        // after logging.
        if ((handlerX = errorHandler) == null) {
             Log.write("Error while processing http channel, error handler not found.");
             return;
        }
        
        // startReadable is taken from the normalized buffer and is refreshed after the request
        // line is cut.
        ChannelBuffer readmessage = FrameParser.normalize((ChannelBuffer) event.getMessage());
        int startReadable = readmessage.readableBytes();
        
        // Snapshot the detection results under the handler's monitor; continueMode, replacement
        // and matched are one-shot values, cleared here so the next message does not apply them
        // again.
        synchronized(handlerX) {
        	mode = handlerX.mode;
			headerIndex = handlerX.headerIndex;
			continueMode = handlerX.continueMode;
			replacement = handlerX.replacement;
            if(continueMode > 0) {
				handlerX.continueMode = 0;
				handlerX.replacement = null;
            }
            if((matched = handlerX.matched)) handlerX.matched = false;
        }

        // feedback
        synchronized (countLock) {
        	// initState keeps the count from before this message; later steps set it to -10 when
        	// connectTo ran, which triggers registerActive at the end.
        	initState = state;
        	if(mode > 0) {
				state++;
				if(state <= 0) state = 1;
        	}
        }
		
        if(mode > 0) { // http header tested positive
        	// A CONNECT is only checked when the header starts the message; tunnelConnect returns
        	// true for both refused and accepted tunnels, so nothing else runs.
        	if(headerIndex == 0 && tunnelConnect(context, readmessage)) return;
        	int filtered = 0;
        	boolean detected = false;
        	int detectedType = 0;
        	final HttpPipeline session = (HttpPipeline) context.getPipeline();
    		hostPath = "";
            session.hostPath = "";
            specialCommand = true;
            boolean specialPath = false;
            
        	final int startReader = readmessage.readerIndex();
        	readmessage.getUnsignedByte(startReader);
        	readmessage.getUnsignedByte(startReader + 1);
        	short property4, property5, property6;
        	// Bytes at offsets 5, 6 and 7 from the reader index, or -1 where the message is
        	// shorter; detectRequestType compares them with NSIOServer.socketPathChars.
        	if(startReadable > 5) property4 = readmessage.getUnsignedByte(startReader + 5); else property4 = -1;
    		if(startReadable > 6) property5 = readmessage.getUnsignedByte(startReader + 6); else property5 = -1;
    		if(startReadable > 7) property6 = readmessage.getUnsignedByte(startReader + 7); else property6 = -1;
        	
    		Object[] tuple = null; // tuple[0] = String -> host, tuple[1] = int[] -> port(s)
        	final ChannelBuffer originalBytes = readmessage;
    		
        	// With the header at the start, the version comes from the three probe bytes;
        	// otherwise FrameParser reads it at headerIndex.
        	requestType = (headerIndex == 0) ? FrameParser.versionOf(property4, property5, property6) : FrameParser.versionAt(readmessage, headerIndex, startReadable);
        	protocolVersion = requestType;
        	if(requestType > 0) { // look if http header and where necessary to display errors
        		short oneTest;
            	// Scans from mode + 4 and stops at the first slash; any other non-space byte is
            	// appended to hostPath, and a space ends the loop.
            	for(int i = mode + 4; i < startReadable; i++) {
            		// After the slash, "~~" or "~-" marks a special path, which makes
            		// detectRequestType take its Host header branch.
            		if((oneTest = readmessage.getUnsignedByte(startReader + i)) == 47) { // '/'
            			if(i + 2 < startReadable) {
            				short oneTest1 = readmessage.getUnsignedByte(startReader + i + 1);
            				short oneTest2 = readmessage.getUnsignedByte(startReader + i + 2);
            				specialPath = oneTest1 == 126 && (oneTest2 == 126 || oneTest2 == 45); // "~~" or "~-"
            			}
            			offset = i;
            			break;
            		}
            		if(oneTest != 32) { // not a space, part of the host path
            			hostPath = hostPath + (char) oneTest;
            			continue;
            		}
        			// A space before any slash means the path has one segment; unless redirects
        			// are disabled, the client is redirected to the same path with a trailing
        			// slash.
        			offset = -i;
                	if(!NSIOServer.redirectDisabled && headerIndex == 0) {
                    	int index = startReader + i - hostPath.length();
                    	String base;
                        try {
                        	if((base = ((HttpPipeline) context.getPipeline()).basePath) != null && base.length() > 0) {
                        		if(base.endsWith("/")) base = base.substring(0, base.length() - 1);
                        	} else base = "";
                        } catch(Exception ex) {
                        	base = "";
                        }
                        
                        if(base.length() > 0) {
                        	// The three bytes before hostPath are copied into the redirect target
                        	// unchanged, placed after the base path with its trailing slash
                        	// removed.
                        	String rewriteUrl = base + (char) readmessage.getUnsignedByte(index - 3) + (char) readmessage.getUnsignedByte(index - 2) + (char) readmessage.getUnsignedByte(index - 1) + hostPath;
		                	FrameParser.redirect(context, rewriteUrl + "/", "HDPIH_HTTP");
		                	return;
                    	}
		            	String rewriteUrl = "" + (char) readmessage.getUnsignedByte(index - 3) + (char) readmessage.getUnsignedByte(index - 2) + (char) readmessage.getUnsignedByte(index - 1) + hostPath + "/";
	                	FrameParser.redirect(context, rewriteUrl, "HDPIH_HTTP");
	                	return;
	                }
	                break;
	            }
            	
            	// Example: "GET /abc HTTP/1.1" with the space at 8 gives offset -8, which becomes
            	// 7, the index of 'c'.
            	if(offset < 0) offset = -offset - 1;
               	
            	// cut the host path out of the request line
               	byte[] array1;
            	// The cut below indexes the backing array from 0, so the array is trimmed to the
            	// readable length first.
            	if((array1 = readmessage.array()).length != readmessage.readableBytes()) {
            		final byte[] b = new byte[readmessage.readableBytes()];
                    System.arraycopy(array1, 0, b, 0, b.length);
                    array1 = b;
                }
            	
            	int count;
		    	// Walks back from offset to the nearest space; count lands two past it, just after
		    	// the leading slash, and stays 0 if no space exists.
		    	for(count = offset; count > 0; count--) {
		    		if((char) array1[count] == ' ') {
		    			count += 2;
		    			break;
		    		}
		        }
		    	// Drops bytes count..offset; for "GET /abc/rest" with offset 8, count is 5 and the
		    	// 13-byte line becomes the 9 bytes "GET /rest".
		    	final byte[] shortened = new byte[array1.length - (offset - count) - 1];
		    	for(int i = 0; i != count; i++) shortened[i] = array1[i];
		    	int pos = offset + 1;
		    	while(pos < array1.length) shortened[count++] = array1[pos++];
		    	// The probe bytes are read again from the shortened buffer because everything
		    	// after the cut has shifted.
		    	readmessage = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, shortened);
		    	
		    	startReadable = readmessage.readableBytes();
            	if(startReadable > 5) property4 = readmessage.getUnsignedByte(readmessage.readerIndex() + 5); else property4 = -1;
            	if(startReadable > 6) property5 = readmessage.getUnsignedByte(readmessage.readerIndex() + 6); else property5 = -1;
            	if(startReadable > 7) property6 = readmessage.getUnsignedByte(readmessage.readerIndex() + 7); else property6 = -1;
		    	
	            // The cut is already applied, so offset is cleared.
	            offset = 0;
            	
            	// move on
            	if((NSIOServer.serverBalanceEnabled || NSIOServer.balancedDomainsOnly) && requestType == 2)  {
            		requestType = 0;
	            	if(NSIOServer.serverBalanceEnabled) {
	            		Object[] localTuple;
	            		// Tuple layout is {String host, int[] ports}; the first port is the
	            		// target, a second entry of -20 or -30 changes the continue handling.
	            		if((localTuple = NSIOServer.serverBalance.get("localhost/~~" + hostPath)) != null) {
	            			specialCommand = false;
            				keepOpen = false;
            				
            				if(headerIndex == 0) {
            					detectedType = detectRequestType(property4, property5, property6, startReadable, readmessage, specialPath);
            					detected = true;
            				}
		            		// Type 3 on a balanced path means the connection changes protocol, so
		            		// the pipeline is handed to a RemoteHandler for the balanced host.
		            		if(detectedType == 3) {
		            			// is new protocol from local host, switch to remote handler
		    		            synchronized (pipelineLock) {
		    		            	if(responseHandler != null) {
		    		            		synchronized(responseHandler) {
		    		            			responseHandler.active = false;
		    		            		}
		    		            		responseHandler = null;
		    		            	}
		    		            	closed = true;
				            	}
        				        synchronized (this) {
        				        	closed = true;
								}

        				        if(outChannel != null) RequestRouter.closeChannel(outChannel);

								// Clearing both attachments keeps the old request state from
								// reaching the new handler.
								context.setAttachment(null);
								context.getChannel().setAttachment(null);
            		            
            					// switch context
            		            final ChannelPipeline tipeline = context.getPipeline();
                                
                             	String file;
                             	// The path suffix is "," + Base64 of the prefixed path; hostPath
                             	// "abc", version 2 and base "/x" encode "/x/~~abc", and any
                             	// failure leaves the suffix empty.
                             	if((file = hostPath).length() > 0) {
                             		String base;
                             		try {
                            			base = ((HttpPipeline) tipeline).basePath;
                            		} catch(Exception ex) {
                            			base = "";
                            		}
                                	try {
                                		String path = (( protocolVersion == 2 || requestType == 2) ? "~~" : "~-") + file;
                                    	if(base != null && base.length() > 0) path = base + "/" + path;
                            			file = "," + Base64.encode(path.getBytes("UTF-8"));	
                                	} catch(Exception ex) {
                                		file = "";
                                	}
                        		}

								// Route key for the RemoteHandler, built from the session
								// addresses and the encoded path and ended by "(#)".
								final String wsKey1 = session.remoteHost + "," + session.remotePort + "," + session.localHost + "," + session.localScheme + session.localPort + file + "(#)";
		    		            
		    		            // close old configuration
	    		            	cleanPipeline(tipeline, this);
	    		            	
            					// clean up intermediate handlers
                    			final ChannelHandler handler7;
		            			// The error handler leaves the pipeline and is reset, since
		            			// RemoteHandler takes raw bytes.
		            			if((handler7 = tipeline.get("httperror")) != null) {
		            				tipeline.remove(handler7);
		            				((HttpProxyHandler) handler7).reset();
		            			}
                                
                                // attach handler
                                final RemoteHandler handler6 = new RemoteHandler(inChannel, (String) localTuple[0], ((int[]) localTuple[1])[0], false, true, wsKey1);
                                
                                ChannelHandler remote;
        						// The new handler always ends up under the name "handler",
        						// whichever handler held that name before.
        						if((remote = tipeline.get("handler")) != null) {
    		            			if(remote == this) { // if same switch first
    		            				// Removing this handler from a pipeline where it is alone
    		            				// would empty it, so a placeholder is added first and
    		            				// taken away once the new handler is in.
    		            				if(tipeline.toMap().size() > 1) {
    		            					tipeline.remove(this);
    		                            	tipeline.addLast("handler", handler6);
                                		} else {
    		            					final SimpleChannelUpstreamHandler handler0 = new SimpleChannelUpstreamHandler();
	        		            				tipeline.addLast("handlerR", handler0); // keeps the pipeline non-empty during the switch
	        		            				tipeline.remove(this);
	        		                            tipeline.addLast("handler", handler6);
	        		                            tipeline.remove(handler0);
                                		}	
    		            			} else {
                                        tipeline.remove(remote);
                                        tipeline.addLast("handler", handler6);
                                    }
                                } else {
                                    tipeline.addLast("handler", handler6);
                                    tipeline.remove(this);
                                }
                                
                                // The shortened request is refired into the new handler so the
                                // first request reaches the remote side.
                                UpstreamMessageEvent event1 = 
                                        new UpstreamMessageEvent(event.getChannel(), readmessage, event.getRemoteAddress());
                                
                                // Inbound reads pause until RemoteHandler has its own connection
                                // and turns them back on.
                                WebSocketUtil.setChannelReadableSynced(context.getChannel(), false);
                                
                                RequestRouter.fireUpstream(tipeline, context, handler6, event1);
                                
                                synchronized (pendingLock) {
                                    pendingRequest = null;
                                }
                                
                                // switched to new protocol and handled! -> dereference data
                        		if (errorHandler != null) {
                        			synchronized (errorHandler) {
                        				errorHandler = null;
                        			}
                        			return;
                                }
                                
                                return;
		            		}
                   
        					// continue in special handling for first run
		            		int continueState = continueMode;
		            		if(continueMode > 0) {
                        		int position;
                        		if(replacement != null) {
                        			position = continueMode + originalBytes.readerIndex(); 
                            		for(int i=0; i<replacement[1].length; i++) {
                            			if(originalBytes.array()[position++] != replacement[1][i]) {
    	                            		continueMode = 0;
    	                            		continueState = 0;
    	                            		replacement = null;
    	                            		break;
                            			}
                            		}	
                        		} else {
                        			continueMode = 0;
                        			continueState = 0;
                        		}
                				
                				// 0 ? cancel : write replacement
                				if(continueMode > 0) {
                        			// The replacement works on the original, uncut buffer, so the
                        			// hostPath cut is not forwarded on this path.
                        			readmessage = originalBytes;
                            		position = continueMode + readmessage.readerIndex(); 
                            		for(int i=0; i<replacement[0].length; i++) {
                            			readmessage.array()[position++] = replacement[0][i];
                            		}
                        			continueMode = 0;
                        			replacement = null;
                        			
	    	                    	// A second tuple port of -30 keeps the replacement but drops
	    	                    	// the continue state; without a continue mode, -20 forces it.
	    	                    	if(((int[]) localTuple[1]).length > 1 && ((int[]) localTuple[1])[1] == -30) {
	    	                    		continueState = 0;
	    	                    	}
                				}
                			} else if(((int[]) localTuple[1]).length > 1 && ((int[]) localTuple[1])[1] == -20) continueState = 1;
			            	
			            	// A positive continueState makes connectTo set resumed, which
			            	// messageReceived passes on to resumeRequest.
			            	connectTo(continueState, context, (String) localTuple[0], ((int[]) localTuple[1])[0], false);
			            	
			            	if(continueState > 0) {
			            		filtered = 1;
			            		// filtered records that injectForwardedHeaders already ran, so later
			            		// branches do not wrap the buffer twice.
			            		readmessage = WebSocketUtil.injectForwardedHeaders(readmessage, context);
			            	}
			            	
			            	// Sentinel telling the end of this method that an outbound target was
			            	// chosen and the header wait should be registered.
			            	initState = -10;
	            		} else if(NSIOServer.balancedDomainsOnly && headerIndex == 0) {
	            			detectedType = detectRequestType(property4, property5, property6, startReadable, readmessage, specialPath);
	            			detected = true;
	                    	if(detectedType == 0) tuple = NSIOServer.serverBalance.get("localhost/~~" + hostPath);
	            		}
	            	} else if(headerIndex == 0) {
            			// Without balancing, detection still runs and the path tuple can still
            			// pick the target.
            			detectedType = detectRequestType(property4, property5, property6, startReadable, readmessage, specialPath);
            			detected = true;
                    	if(detectedType == 0) tuple = NSIOServer.serverBalance.get("localhost/~~" + hostPath);
	            	}
            	}
        	}
        	
        	// Runs for each header message except the balanced branch above, which clears
        	// specialCommand.
        	if(specialCommand)  {
                if(headerIndex == 0) {
                	if(!detected) detectedType = detectRequestType(property4, property5, property6, startReadable, readmessage, specialPath);
	                // A detected service type means the request is served locally, so this handler
	                // tears down the forward and installs the HTTP decoding stack.
	                if(detectedType > 0) {
	            		// normal proxy handling
	            		keepOpen = false;
		            	
    		            synchronized (pipelineLock) {
    		            	if(responseHandler != null) {
    		            		synchronized(responseHandler) {
    		            			responseHandler.active = false;
    		            		}
    		            		responseHandler = null;
    		            	}
    		            	closed = true;
    		            }
                        synchronized (this) {
                        	closed = true;
						}

                        if(outChannel != null) RequestRouter.closeChannel(outChannel);

						context.setAttachment(null);
	                	context.getChannel().setAttachment(null);
	            	
	            		// switch context
                        final ChannelPipeline tipeline;
                        cleanPipeline(tipeline = context.getPipeline(), this);
                        
                        ChannelHandler handler;
                    	// The event goes to the first newly added handler: a new HttpProxyHandler
                    	// if one had to be added, otherwise the CatchHandler.
                    	final CatchHandler catchHandler = (CatchHandler) (handler = new CatchHandler());
			            if(tipeline.get("httperror") == null) {
			            	final HttpProxyHandler proxyHandler = new HttpProxyHandler((byte) 0);
			            	tipeline.addLast("httperror", proxyHandler);
			            	handler = proxyHandler;
			            }
			            
                        tipeline.addLast("httpcatch", catchHandler);
                        
                		final ChannelHandler decoder = new HttpRequestDecoder();
                        tipeline.addLast("decoder", decoder);
                        // Handlers are appended in order error, catch, decoder, aggregator,
                        // encoder, compressor and pipelineState, so inbound bytes pass the decoder
                        // before aggregation.
                        final ChannelHandler aggregator = new AggregatorHandler(1310720);
                        tipeline.addLast("aggregator", aggregator);
                        final ChannelHandler encoder = new HttpResponseEncoder();
                        tipeline.addLast("encoder", encoder);
                        final ChannelHandler deflater = new HttpContentCompressor();
                        tipeline.addLast("deflater", deflater);
                        final ChannelHandler handler5 = NSIOServer.pipelineState;
                        tipeline.addLast("handler5", handler5);
                        
                        tipeline.remove(this);
                        
            			final Channel channel;
			            UpstreamMessageEvent event1 = 
                new UpstreamMessageEvent((channel = event.getChannel()), readmessage, event.getRemoteAddress());
                        
                        // The previous channel attachment is wrapped rather than dropped, so it
                        // stays reachable through the redirect.
                        channel.setAttachment(
                        		new AttachmentRedirect(event.getChannel().getAttachment()));
                        
                        // Only version 2 requests of types 1 to 4 pass hostPath on to the session.
                        if(detectedType < 5 && protocolVersion == 2) {
	                    	session.hostPath = hostPath;
	                    }
				            			
			            // Reads were paused during the switch and resume now that the local stack
			            // is in place.
			            WebSocketUtil.setChannelReadableSynced(context.getChannel(), true);
                		
	                    RequestRouter.fireUpstream(tipeline, context, handler, event1);
	                    
	                    synchronized (pendingLock) {
	                    	pendingRequest = null;
	                    }
	                    
	                    // switched to new protocol and handled! -> dereference data
	            		if (errorHandler != null) {
	            			synchronized (errorHandler) {
	            				errorHandler = null;
	            			}
	            			return;
	                    }
	                    
	                    return;
		            }
	                
	                // if not in a tuple yet, look up the host of the request
	            	if(NSIOServer.balancedDomainsOnly && tuple == null) {
	        			if(requestKey.length() <= 0) requestKey = FrameParser.readHost(readmessage);
	        			if(requestKey.length() > 0) tuple = NSIOServer.serverBalance.get(requestKey);
	        		}
		        }
                
                // direct buffer tunnel
	            if(continueMode > 0) {
            		int position;
            		if(replacement != null) {
            			position = continueMode + originalBytes.readerIndex(); 
                		for(int i=0; i<replacement[1].length; i++) {
                			if(originalBytes.array()[position++] != replacement[1][i]) {
	                    		continueMode = 0;
	                    		break;
                			}
                		}	
            		} else continueMode = 0;
                	
	                if(continueMode > 0) {
	                	readmessage = originalBytes;
	                	// write replacement
		                position = continueMode + readmessage.readerIndex(); 
	                	for(int i=0; i<replacement[0].length; i++) {
	                		readmessage.array()[position++] = replacement[0][i];
	                	}
	                	if(filtered == 0) {
	                		filtered = 1;
	                		readmessage = WebSocketUtil.injectForwardedHeaders(readmessage, context);
	                	}
	                }
	            }
                // A tuple target is connected with matched true, which becomes keepOpen; otherwise
                // the constructor target is used.
                if(tuple != null) connectTo(0, context, (String) tuple[0], ((int[]) tuple[1])[0], true);
                else connectTo(0, context, originalHost, originalPort, false);
                initState = -10;
                
	            // Forwarded headers are added for a matched request without direct buffering, or
	            // in direct buffering unless disabled; filtered prevents a second injection.
	            if(!NSIOServer.directBuffering) {
		            if(matched && filtered == 0) {
		            	readmessage = WebSocketUtil.injectForwardedHeaders(readmessage, context);
		            }
	            } else if(!NSIOServer.xForwardDisabled && filtered == 0) {
	        		readmessage = WebSocketUtil.injectForwardedHeaders(readmessage, context);
	            }
        	}
        } // end http header test / mode > 0
        
        // buffer mode - stash
        if (!finished) {
        	// Decides under outLock whether this message only extends the stash or starts a new
        	// outbound connection; finished is checked again inside the lock.
        	boolean connectOverride = false;
        	boolean inUpgrade;
        	synchronized(outLock) {
        		inUpgrade = resumed;
                if(!finished) {
                	initState = 0;
                	// A connection attempt is already under way, so the bytes wait in
                	// pendingBytes.
                	if(started) {
                		stashBytes(readmessage, false); // just save incoming bytes, nothing executed yet
                        return;
                	}
        			started = true;
        			resumed = false;
        			stashBytes(readmessage, false);
        			connectOverride = true;
                }
			}
        
	        // Only the message that set started gets here; it takes the pending upgrade once and
	        // opens the connection.
	        if (connectOverride) {
	        	PendingRequest pendingInfo;
	            synchronized (pendingLock) {
	            	pendingInfo = pendingRequest;
	                pendingRequest = null;
	            }
	            
	            ChannelHandler handler;
				// The pipeline may hold a newer error handler than the one captured, so the
				// reference is refreshed first.
				if ((handler = context.getPipeline().get("httperror")) != null && handler != errorHandler) {
			    	synchronized ((HttpProxyHandler) handler) {
			    		errorHandler = (HttpProxyHandler) handler;
			    	}
				}
				
				// resume
				resumeRequest(inUpgrade, event, context, pendingInfo, specialCommand);
				return;
	    	}
        }
        
        // Only reached once finished is set; the message, possibly rewritten above, goes straight
        // to the outbound channel.
        outChannel.write(readmessage); // write in handler
        
        // Registers the header wait only when this message picked a new target.
        if(initState == -10) registerActive();
	}

	/**
	 * Appends the readable bytes of the buffer to the pending bytes, or with a null buffer
	 * returns and clears the pending bytes. In direct mode the request path prefix is cut out
	 * of the pending bytes instead.
	 */
	byte[] stashBytes(ChannelBuffer readmessage, boolean direct) {
		// Direct mode needs NSIOServer.directBuffering and a non-null pendingBytes; it applies the
		// same cut as messageReceived to the stash.
		synchronized(bufferLock) {
			if(direct) {
				if(!NSIOServer.directBuffering) return null;
				// remove offset out of request
				if(offset < 0) offset = -offset - 1;
				int count = offset;
		    	while(count > 0) {
		    		// Scans back from offset to the nearest space; count moves two past it, so the
		    		// bytes from count through offset are dropped.
		    		if((char) pendingBytes[count] == ' ') {
		    			count+=2;
		    			break;
		    		}
		    		count -= 1;
		        }
		    	byte[] shortened = new byte[pendingBytes.length - (offset - (count)) - 1];
		    	for(int i=0; i<count; i++) shortened[i] = pendingBytes[i];
		    	int pos = offset+1;
		    	while(pos < pendingBytes.length) shortened[count++] = pendingBytes[pos++];
	        
		    	// write
		    	pendingBytes = shortened;
		    	return null;
			} else {
				// Null buffer: hand the stash to the caller and reset it so the bytes are sent
				// once.
				if(readmessage == null) {
					byte[] bufferBytes = pendingBytes;
					pendingBytes = null;
					return bufferBytes;
				}
				byte[] array = readmessage.array();
				int length, startReadable;
				// Empty buffers leave the stash unchanged; otherwise the readable bytes are
				// appended, so 10 stashed bytes plus 5 readable ones give a 15-byte array.
				if((startReadable = readmessage.readableBytes()) > 0) {
				    if(pendingBytes != null) {
			            byte[] bufferBytes = new byte[pendingBytes.length + (length = startReadable)];
						System.arraycopy(pendingBytes, 0, bufferBytes, 0, pendingBytes.length);
			            System.arraycopy(array, readmessage.readerIndex(), bufferBytes, pendingBytes.length, length);
			            pendingBytes = bufferBytes;
				    } else {
				        final byte[] bufferBytes = new byte[length = startReadable];
				        System.arraycopy(array, readmessage.readerIndex(), bufferBytes, 0, length);
				        pendingBytes = bufferBytes;
				    }
				}
				return null;
			}
		}
	}
	
    // removes the HTTP handlers from the pipeline
    private static void cleanPipeline(ChannelPipeline tipeline, ChannelHandler thisHandler) {
        // Removes the HTTP, aggregation and WebSocket handlers by name; "handlerX" and "handler"
        // are kept when they are thisHandler, so the caller can swap itself out afterwards.
        ChannelHandler oldHandler, oldHandlerY, oldHandlerZ, handler7, handler8, handler9, handler10, handler11, handler12;
        if((oldHandler = tipeline.get("httpcatch")) != null) {
        	tipeline.remove(oldHandler);
        	((CatchHandler) oldHandler).dispose();
        }
        if((oldHandlerY = tipeline.get("handlerX")) != null && oldHandlerY != thisHandler) tipeline.remove(oldHandlerY);
        if((oldHandlerZ = tipeline.get("handler")) != null && oldHandlerZ != thisHandler) tipeline.remove(oldHandlerZ);
        if((handler7 = tipeline.get("decoder")) != null) tipeline.remove(handler7);
        if((handler8 = tipeline.get("aggregator")) != null) {
        	// The aggregator and the RequestRouter get a fresh ChannelState attachment before
        	// removal, detaching them from the state they held; failures are ignored.
        	if(handler8 instanceof AggregatorHandler) try {
        		tipeline.getContext(handler8).setAttachment((new ChannelState())); // detach
        	} catch(Exception ex) {}
        	tipeline.remove(handler8);
	    }
        if((handler9 = tipeline.get("encoder")) != null) tipeline.remove(handler9);
        if((handler10 = tipeline.get("deflater")) != null) tipeline.remove(handler10);
        // Both naming forms of the WebSocket codecs are checked, so either form is removed.
        if((handler11 = tipeline.get("wsencoder")) != null) tipeline.remove(handler11);
        if((handler12 = tipeline.get("wsdecoder")) != null) tipeline.remove(handler12);
        if((handler11 = tipeline.get("ws-encoder")) != null) tipeline.remove(handler11);
        if((handler12 = tipeline.get("ws-decoder")) != null) tipeline.remove(handler12);
        if((handler12 = tipeline.get("handler5")) != null) {
        	if(handler12 instanceof RequestRouter) try {
        		tipeline.getContext(handler12).setAttachment(new ChannelState()); // detach
        	} catch(Exception ex) {}
        	tipeline.remove(handler12);
        }
	}

	// connect to given server, closes the old outbound channel if the target changed
    private void connectTo(int state, ChannelHandlerContext thisContext, String theHost, int thePort, boolean matched) {
		// The key includes hostPath, so a new path on the same host and port also counts as a new
		// target.
		Channel channel = null;
		String newConnKey = theHost + ":" + thePort + ":" + hostPath;
		
        synchronized (outLock) {
			resumed = state > 0;
			// Same key: the open channel is kept and only keepOpen changes.
			if (!connKey.equals(newConnKey)) {
				Channel oldChannel = outChannel;
		        outChannel = null;
		        
				connected = false;
				// finish keep-alive reset to start
				started = false;
				finished = false;
				keepOpen = matched;
				
				// reset server channel
				host = theHost;
				port = thePort;
				connKey = newConnKey;

				if(oldChannel != null) {
					thisContext.getChannel().getPipeline();
		            synchronized (pipelineLock) {
		    			// The old ResponseHandler is deactivated under the usual lock order so it
		    			// stops relaying responses from the channel about to close.
		    			if(responseHandler != null) {
		    				synchronized(responseHandler) {
		    					responseHandler.active = false;
		    				}
		    				responseHandler = null;
		    			}
		            }
		            
		            // Inbound reads pause until the new outbound connection takes over.
		            WebSocketUtil.setChannelReadableSynced(thisContext.getChannel(), false);
		            channel = oldChannel;
				}
			} else keepOpen = matched;
		}

		// The old channel is closed outside outLock, after the new target is recorded.
		if(channel != null) RequestRouter.closeChannel(channel);
	}

	/**
	 * Set a pending upgrade call for when the connection is finished.
	 */
    protected final void setPending(boolean closeRead, String eventHandler, Object[] eventMessages) {
    	// Stored under pendingLock; a later call replaces an earlier one, and the next resume in
    	// messageReceived consumes it.
    	PendingRequest pending = new PendingRequest(closeRead, eventHandler, eventMessages);
		synchronized (pendingLock) {
            pendingRequest = pending;
        }
    }

    /**
     * Presets a forward built by RequestRouter: keepOpen, and the route key that replaces the
     * Host header in the tunnel route lookup ("" keeps the lookup). target is the
     * {host, int[]{port}} route the handler was constructed for, or null for the primary host.
     */
    public final void configure(boolean keepOpen, String key, Object[] target) {
    	this.keepOpen = keepOpen;
    	this.requestKey = key;
    }

    // opens the outbound connection for the request
    private void resumeRequest(boolean resumed, MessageEvent event, ChannelHandlerContext tiThis, PendingRequest pendingInfo, boolean codeSpecial) {
    	// eventMessages is taken from the pending request and cleared there, so only the listener
    	// of this connection receives it.
    	boolean test1 = false;
        boolean lastRequire = false;
        String pendingProtocol = "";
        Object[] eventMessages = null;
        
		if(pendingInfo != null) {
			lastRequire = pendingInfo.closeRead;
			pendingProtocol = pendingInfo.eventHandler;
			eventMessages = pendingInfo.eventMessages;
            pendingInfo.eventMessages = null;
            test1 = true;
		}
        
		// find port
        int test2 = port;
		// Outbound channel factories are keyed by scheme, host and port, such as "8080:" + host +
		// ":" + port for plain traffic.
		final ClientSocketChannelFactory factory = NSIOServer.getChannelFactory(scheme + host + ":" + test2);
	
        // Configure the client.
        final ClientBootstrap bootstrap = new ClientBootstrap(factory);
        
        HttpPipeline buffers = (HttpPipeline) event.getChannel().getPipeline();

        // Socket buffer sizes follow the inbound pipeline.
        bootstrap.setOption("sendBufferSize", buffers.getSendBufferSize());
        bootstrap.setOption("child.sendBufferSize", buffers.getSendBufferSize());
        
        bootstrap.setOption("receiveBufferSize", buffers.getReceiveBufferSize());
        bootstrap.setOption("child.receiveBufferSize", buffers.getReceiveBufferSize());
        
        bootstrap.setOption("tcpNoDelay", Boolean.TRUE);
        
        final PipelineFactory factory1 = new PipelineFactory();
        ChannelPipeline tipeline = factory1.getPipeline();
        bootstrap.setPipelineFactory(factory1);
        
        boolean noPush = false;
        String count = null;
        // Only special requests get SSL or access handling; for SSL with a gateway port,
        // prepareSsl's result sets noPush and may switch the gateway target to the SSL gateway
        // port.
        if(codeSpecial) {
	        if(ssl) {
	            if(NSIOServer.sslGatewayPort > 0) {
		        	if ((noPush = FrameParser.prepareSsl(tipeline)) && port == NSIOServer.gatewayPort && host.equals(NSIOServer.gatewayHost)) port = NSIOServer.sslGatewayPort;
		        } else {
	        		// For the default host and port, count carries "?", "1" or "-" to the connect
	        		// listener depending on access key, SSL and plain-traffic settings.
	        		if(port == NSIOServer.defaultPort && host.equals(NSIOServer.defaultHost)) {
	        			if(NSIOServer.accessKey.length() > 0) count = "?";
	        			else if(!NSIOServer.sslRequired) count = "1";
	        		}
		        }
	        } else if(!NSIOServer.plainAllowed && port == NSIOServer.defaultPort && host.equals(NSIOServer.defaultHost)) count = "-";
        }
        
        // Set up the event pipeline factory.
        final ResponseHandler handler = new ResponseHandler(inChannel, this, noPush, codeSpecial, lastRequire, pendingProtocol);
        
        // Publishing under pipelineLock lets the other threads deactivate this handler when the
        // target changes or the connection closes.
        synchronized (pipelineLock) {
        	responseHandler = handler;	
		}
        
        tipeline.addLast("handler", responseHandler);
        
        // Start the connection attempt.
        try {
    		// outChannel is set under outLock before the listener is added, so the listener and
    		// later messages see the same channel.
    		ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port));
	        synchronized (outLock) {
	        	outChannel  = future.getChannel();
	        }
        	future.addListener(new ForwardConnectListener(resumed, this, event, outChannel, codeSpecial, keepOpen, tiThis, count, eventMessages , test1));
        } catch(Throwable e) { // socket not allowed socket configuration or other
        	if(inChannel.isConnected()) inChannel.close();
        	while(true) {
				try {
					if(tipeline.getFirst() != null) tipeline.removeFirst();
					else break;
				} catch(Exception ex) {
					break;
				}
			}
        	while(true) {
				try {
					if(tipeline.getLast() != null) tipeline.removeLast();
					else break;
				} catch(Exception ex) {
					break;
				}
			}
        	// don't register when no connection attempt was made
        	return;
        } 
        // Registration happens only after a connect attempt started, so a failed attempt leaves no
        // waiting entry.
        registerActive();
	}
    
   
    @Override
    public final void channelInterestChanged(ChannelHandlerContext context, ChannelStateEvent event) {}
    
    @Override
    public final void channelUnbound(ChannelHandlerContext context, ChannelStateEvent event) {
    }
    
    /**
     * A disconnect runs the same cleanup as a close; the closed flag keeps it to one run.
     */
    @Override
    public final void channelDisconnected(ChannelHandlerContext context, ChannelStateEvent event) { // stopped
        channelClosed(context, event);
    }

    @Override
    public final void channelClosed(ChannelHandlerContext context, ChannelStateEvent event) {
    	// Reads closed without a lock first, then confirms and sets it under this object's
    	// monitor, so only one caller does the cleanup.
    	boolean test = closed;
        boolean test1 = inboundClosed;
        if(!test) {
        	synchronized (this) {
        		test = closed;
        		closed = true;
        		test1 = inboundClosed;
			}
        }

        // Leaves the header wait on every close, including repeated ones; unregisterActive does
        // nothing if not registered.
        unregisterActive();
        
        if(!test) {
        	context.getChannel().setAttachment(null);
            // A connected outbound channel goes through RequestRouter.closeChannel; one still
            // connecting is closed directly.
            if(outChannel != null && !test1) {
            	boolean isConnected;
            	if(!(isConnected = connected)) {
            		synchronized (outLock) {
            			isConnected = connected;
            		}
            	}
            	if(isConnected) {
                    RequestRouter.closeChannel(outChannel);
                } else if(outChannel.isConnected()) {
                        outChannel.close();
                }
			}
            synchronized (pipelineLock) {
				responseHandler = null;	
			}
            PendingRequest pendingInfo;
            
             // clean pending system
             synchronized(pendingLock) {
            	 pendingInfo = pendingRequest;
            	 pendingRequest = null;
             }
             
             // Drops the pending upgrade's messages before FrameParser.release takes this handler
             // back.
             if (pendingInfo != null) pendingInfo.eventMessages = null;
             
             FrameParser.release(this);
         }
    }

	@Override
	public final boolean checkTimeout() {
		Channel channel, channel2;
		// After markWaiting, a wait over 10000 ms drops the channel references and closes both
		// sides; markWaiting at 1000 and now at 11001 gives 10001, which triggers it.
		if(waitStart > -1L && (clock.now() - waitStart) > 10000L) {
			channel = inChannel;
			channel2 = outChannel;
			inChannel = null;
			outChannel = null;
			errorHandler = null;
	        
			if(channel != null && channel.isOpen()) {
				try {
					channel.close();
				} catch(Exception ex) {}
				Log.write("HTTP unexpected open channel inbound");
			}
			
			if(channel2 != null && channel2.isOpen()) {
				try {
					channel2.close();
				} catch(Exception ex) {}
				Log.write("HTTP unexpected open channel outbound in inbound");
			}
			
			return true;
		}
		return false;
	}
	
	@Override
	public final void markWaiting() {
		// Starts the 10-second window that checkTimeout tests.
		waitStart = clock.now();
	}

	@Override
    public final void exceptionCaught(ChannelHandlerContext context, ExceptionEvent event) {	
		// Only the first exception closes the channel, and only if the handler is not already
		// closed.
		boolean test2 = errored;
		boolean test1 = closed;
		if(!test2) {
			synchronized(this) {
				test2 = errored;
				errored = true;
				test1 = closed;
			}
		}
		if(!test2 && !test1) if (event.getChannel().isConnected()) event.getChannel().close();
    }
	
	@Override
	public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {}

	/**
     * Called to handle change in outbound throughput
     */
    @Override
    public final void handleStateChange(final ChannelHandlerContext context, boolean enabled) {
    	// Turns reads on the outbound channel back on when inbound throughput allows it.
    	synchronized (readLock) {
    		reading = true;
    	}
    	Channel channel; 
        if((channel = outChannel) != null && channel.isOpen())
        	WebSocketUtil.setChannelReadableSynced(channel, true);
	}
    
    /**
     * Called to handle change in outbound throughput
     */
    @Override
    public final void stop() {
    	// Pauses reads on the outbound channel so responses stop arriving while the inbound side
    	// is backed up.
    	synchronized (readLock) {
    		reading = false;
    	}
		Channel channel; 
		if((channel = outChannel) != null && channel.isOpen())
			WebSocketUtil.setChannelReadableSynced(channel, false);
	}
    
    /**
     * Rewrites the headers of a 200 response: sets the content type to a binary stream and,
     * when the handler holds an attachment name, adds an attachment disposition and binary transfer encoding.
     */
    private static ChannelBuffer rewriteContentType(MessageEvent event, ResponseHandler handler) {
    	// The backing array is trimmed to the readable length because the rewrites below copy from
    	// index 0.
    	ChannelBuffer readmessage = (ChannelBuffer) event.getMessage();
    	byte[] testArray = readmessage.array();
		if(testArray.length != readmessage.readableBytes()) {
			final byte[] copy = new byte[readmessage.readableBytes()];
            System.arraycopy(testArray, 0, copy, 0, copy.length);
            testArray = copy;
		}
    	
		try {
			final String[] headerInfo = new String[2];
			headerInfo[0] = "\r\ncontent-type";
			headerInfo[1] = "Content-Type: application/octet-stream";
		
			String addedHeader;
			try {
				// Cp1252 maps each byte to one character, so string indices match byte offsets in
				// testArray.
				addedHeader = new String(testArray, "Cp1252");
			} catch(UnsupportedEncodingException e) {
				addedHeader = new String(testArray);
			}
			
			if(addedHeader.startsWith("HTTP")) {
				// test if 200 HTTP header
				int end = addedHeader.indexOf("\r\n");
				int start = addedHeader.indexOf("OK\r\n");
				// Only a status line shorter than 30 characters that ends in "OK" qualifies; start
				// then points just after that line.
				if(end < 30 && end >= 0 && start >= 0 && start + 2 == end) {
					start = start + 4;
					// count drives the passes: Content-Type first, then Content-Disposition and
					// Content-Transfer-Encoding only when attachmentName is set; clearing
					// attachmentName ends the loop after the third pass.
					int count = 1;
					while(true) {
						int headerEnd;
						// The search covers the header block up to the blank line, or the whole
						// text if no blank line is present.
						if((headerEnd = addedHeader.indexOf("\r\n\r\n")) < 0) {
							headerEnd = addedHeader.length();	
						} else headerEnd += 2;
						final String lowerHeader = addedHeader.substring(0, headerEnd).toLowerCase();
						int matchStart;
						if((matchStart = lowerHeader.indexOf(headerInfo[0])) >= 0) {
							int matchEnd;
							if((matchEnd = lowerHeader.indexOf("\r\n", matchStart + headerInfo[0].length())) >= 0) {
								// matchStart moves past the leading CRLF, so only the header line
								// itself is replaced and the line breaks stay.
								matchStart = matchStart + 2; // for \r\n
								final String matchHeader = lowerHeader.substring(matchStart, matchEnd);
								final String replacement = headerInfo[1];
								final byte[] oldHeader, newHeader;
								oldHeader = matchHeader.getBytes("UTF-8");
								newHeader = replacement.getBytes("UTF-8");
								final byte[] header = new byte[testArray.length + (newHeader.length - oldHeader.length)];
								final int newdirtyLength = newHeader.length;
								// before header copy, header copy, after header copy
								System.arraycopy(testArray, 0, header, 0, matchStart);
								int length = matchStart;
								for(int i=0; i<newdirtyLength; i++) {
									header[length] = newHeader[i];
									length++;
								}
								
								length = matchStart + newHeader.length;
								// Copies the rest of the message after the old header line,
								// shifting it by the length difference.
								System.arraycopy(testArray, matchStart + oldHeader.length, header, length, header.length - length);
								testArray = header;
								readmessage = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, header);
							}
						} else {
							// Header not present: the new line goes directly after the status
							// line.
							final String replacement = headerInfo[1] + "\r\n";
							final byte[] header, newHeader;
							newHeader = replacement.getBytes("UTF-8");
							
							header = new byte[testArray.length + newHeader.length];
							// before header copy, header copy, after header copy
							System.arraycopy(testArray, 0, header, 0, start);
							System.arraycopy(newHeader, 0, header, start, newHeader.length);
							System.arraycopy(testArray, start, header, start + newHeader.length, testArray.length - start);
							testArray = header;
							readmessage = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, header);
						}
						
						if(count == 0) {
							count = 1;
							try {
								addedHeader = new String(testArray, "Cp1252");
							} catch(UnsupportedEncodingException e) {
								addedHeader = new String(testArray);
							}
							headerInfo[0] = "\r\ncontent-transfer-encoding";
							headerInfo[1] = "Content-Transfer-Encoding: binary";
							continue;
						}
						// Without an attachment name only the content type is rewritten.
						if(handler.attachmentName.length() <= 0) return readmessage;
						handler.attachmentName = "";
						count = 0;
						try {
							addedHeader = new String(testArray, "Cp1252");
						} catch(UnsupportedEncodingException e) {
							addedHeader = new String(testArray);
						}
						headerInfo[0] = "\r\ncontent-disposition";
						headerInfo[1] = "Content-Disposition: attachment;";
					}
				}
			}
		} catch(Exception ex) {}
		return readmessage;
    }

    /**
	 * Finds the request type from the request line. Returns 0 when nothing matches, 1 or 2 for a
	 * service prefix match in the two request line forms, 3 for a "we" or "fl" path,
	 * 4 and 5 for an "xh" path.
	 */
    private static int detectRequestType(int property4, int property5, int property6, int startReadable, ChannelBuffer readmessage, boolean notMatched) {
		// In the default branch the probe bytes at 5..7 are compared with socketPathChars; in the
		// second the match starts one byte later, at 6..8, and yields types 2 and 5.
		if(!notMatched) {
			char[] nullByteMatched = NSIOServer.socketPathChars;
			if(property4 == nullByteMatched[0] && property5 == nullByteMatched[1] && property6 == nullByteMatched[2]) {
				int startReader = readmessage.readerIndex();
				// Fewer than 15 bytes cannot hold the full prefix, so the request counts as no
				// match.
				if(startReadable < 15) return 0;
				
				short position2 = readmessage.getUnsignedByte(startReader + 8);
            	short position3 = readmessage.getUnsignedByte(startReader + 9);
            	short position4 = readmessage.getUnsignedByte(startReader + 10);
            	short position5 = readmessage.getUnsignedByte(startReader + 11);
            	short position6 = readmessage.getUnsignedByte(startReader + 12);
            	short position7 = readmessage.getUnsignedByte(startReader + 13);
            	
				// 46 '.', 44 ',', 95 '_'
				if(position2 == nullByteMatched[3] && position3 == nullByteMatched[4] && position4 == nullByteMatched[5] && position6 == nullByteMatched[7] && position7 == nullByteMatched[8] && (position5 == 46 || position5 == 44 || position5 == 95)) {
					// Prefix characters past the ninth are compared from offset 14 on.
					if(nullByteMatched.length > 9) {
						if(startReadable < (15 + (nullByteMatched.length - 9))) return 0;
						for(int i=9, i2=14; i<nullByteMatched.length; i++, i2++) {
							if(nullByteMatched[i] != readmessage.getUnsignedByte(startReader + i2)) return 0;
						}
					}
					// A match too short to show a path after the prefix is type 1.
					if(startReadable < 17) return 1; 
					
					// No slash right after the prefix: search for the next slash within
					// initPosition + 100 steps, then inspect the two bytes after it.
					if(readmessage.getUnsignedByte(startReader + 14) != 47) {
						// search the next slash, at most ~100 positions
						int initPosition = nullByteMatched.length - 9;
						if(initPosition < 0) initPosition = 0;
						int i2 = startReader + 15 + initPosition;
						int steps = 0;
						int length = initPosition + 100;
						while(true) {
							if(startReadable <= i2 || steps >= length) return 1;
							steps++;
							if(readmessage.getUnsignedByte(i2++) == 47 && startReadable > i2) break;
						}
						short initPosition11 = readmessage.getUnsignedByte(i2++);
						if(startReadable <= i2) return 1;
						short initPosition12 = readmessage.getUnsignedByte(i2);
						if((initPosition11 == 119 && initPosition12 == 101) || (initPosition11 == 102 && initPosition12 == 108)) return 3; // "we" or "fl"
						if(initPosition11 == 120 && initPosition12 == 104) return 4; // "xh"
						return 1;
					}
					short initPosition13 = readmessage.getUnsignedByte(startReader + 15);
					short initPosition14 = readmessage.getUnsignedByte(startReader + 16);
					if((initPosition13 == 119 && initPosition14 == 101) || (initPosition13 == 102 && initPosition14 == 108)) return 3;
					if(initPosition13 == 120 && initPosition14 == 104) return 4;
					return 1;
				}
			} else if(property5 == nullByteMatched[0] && property6 == nullByteMatched[1]
					&& (startReadable > 8 ? readmessage.getUnsignedByte(readmessage.readerIndex() + 8) : (short) -1) == nullByteMatched[2]) {
				int startReader = readmessage.readerIndex();
				// Same layout as the first form shifted by one byte, so the limits grow by one: 16
				// bytes needed and the optional characters start at 15.
				if(startReadable < 16) return 0;
				
				short position2 = readmessage.getUnsignedByte(startReader + 9);
				short position3 = readmessage.getUnsignedByte(startReader + 10);
				short position4 = readmessage.getUnsignedByte(startReader + 11);
				short position5 = readmessage.getUnsignedByte(startReader + 12);
				short position6 = readmessage.getUnsignedByte(startReader + 13);
				short position7 = readmessage.getUnsignedByte(startReader + 14);
				
				if(position2 == nullByteMatched[3] && position3 == nullByteMatched[4] && position4 == nullByteMatched[5] && position6 == nullByteMatched[7] && position7 == nullByteMatched[8] && (position5 == 46 || position5 == 44 || position5 == 95)) {
					if(nullByteMatched.length > 9) {
						if(startReadable < (16 + (nullByteMatched.length - 9))) return 0;
						for(int i=9, i2=15; i<nullByteMatched.length; i++, i2++) {
							if(nullByteMatched[i] != readmessage.getUnsignedByte(startReader + i2)) return 0;
						}
					}
					if(startReadable < 18) return 2; 
					
					if(readmessage.getUnsignedByte(startReader + 15) != 47) {
						// search the next slash, at most ~100 positions
						int initPosition = nullByteMatched.length - 9;
						if(initPosition < 0) initPosition = 0;
						int i2 = startReader + 16 + initPosition;
						int steps = 0;
						int length = initPosition + 100;
						while(true) {
							if(startReadable <= i2 || steps >= length) return 2;
							steps++;
							if(readmessage.getUnsignedByte(i2++) == 47 && startReadable > i2) break;
						}
						short initPosition11 = readmessage.getUnsignedByte(i2++);
						if(startReadable <= i2) return 2;
						short initPosition12 = readmessage.getUnsignedByte(i2);
						// The second form only recognises "xh" (type 5); other paths are type 2.
						if(initPosition11 == 120 && initPosition12 == 104) return 5; // "xh"
						return 2;
					}
					short initPosition13 = readmessage.getUnsignedByte(startReader + 16);
					short initPosition14 = readmessage.getUnsignedByte(startReader + 17);
					if(initPosition13 == 120 && initPosition14 == 104) return 5;
					return 2;
				}
			}
		} else {
			// A composite buffer has no single backing array, so it is copied before array() is
			// used.
			if(readmessage instanceof CompositeChannelBuffer) readmessage = readmessage.copy(0, readmessage.readableBytes());
			byte[] bytes = readmessage.array();
			
			// Only the first line is searched; endIndex marks its CRLF and is reduced by four.
			int endIndex = WebSocketUtil.indexOfBytesInRange(bytes, WebSocketUtil.CRLF, 0, readmessage.readableBytes());
			
			if(endIndex > 4) {
				endIndex = endIndex - 4;
				
				int space;
				byte[] startBytes = WebSocketUtil.HOST_HEADER;
				byte[] startBytesFirefox = NSIOServer.hostHeaderAlt;
				byte[] startBytesHHT = NSIOServer.hostHeaderLower;
	            // The Host header forms are tried in order: the standard form, then the
	            // alternative, then the lowercase one.
	            if((space = WebSocketUtil.lastIndexOfBytes(bytes, startBytes, endIndex)) < 0) if((space = WebSocketUtil.lastIndexOfBytes(bytes, startBytesFirefox, endIndex)) < 0) space = WebSocketUtil.lastIndexOfBytes(bytes, startBytesHHT, endIndex);
				
		    	if(space > 4) {
		            int i = (space + startBytes.length);
	            	// A space as the fourth byte selects types 1, 3 and 4; a space as the fifth
	            	// byte allows type 5, and everything else is type 2.
	            	if(bytes[3] == 32) {
				    	if(i < endIndex && bytes[i] == 47 && i + 2 < endIndex) {
			    			byte letter = bytes[i+1];
			    			byte letter2 = bytes[i+2];
			    			if((letter == 119 && letter2 == 101) || (letter == 102 && letter2 == 108)) {
			    				return 3;
			    			}
			    			if(letter == 120 && letter2 == 104) {
			    				return 4;
			    			}
				    	}
				    	return 1;
	            	}
	            	if(bytes[4] == 32 && i < endIndex && bytes[i] == 47 && i + 2 < endIndex && bytes[i+1] == 120 && bytes[i+2] == 104) {
	            		return 5;
	            	}
	            	return 2;
				}
			}
		}
		return 0;
	}
    
    /**
     * A CONNECT request is tunnelled raw to its host:port when a rule of
     * NSIOServer.connectFilterRules ("host:port;" or "host:*;", by name or address) allows it; a
     * rule with " (user:pass)" also needs that Proxy-Authorization. Others get 403 and the channel
     * closes. False when the request is no CONNECT.
     */
    private boolean tunnelConnect(ChannelHandlerContext context, ChannelBuffer readmessage) {
    	// Parses the head as ISO-8859-1 so each byte is one character; the target is the token
    	// after "CONNECT ", and "CONNECT h:8443 HTTP/1.1" gives host "h" and port "8443", while a
    	// target without a colon gets port 443.
    	String head = readmessage.toString(readmessage.readerIndex(), readmessage.readableBytes(), StandardCharsets.ISO_8859_1);
    	if(!head.startsWith("CONNECT ")) return false;
    	int end = head.indexOf(' ', 8);
    	String target = end < 0 ? head.substring(8) : head.substring(8, end);
    	int colon = target.lastIndexOf(':');
    	String targetHost = colon > 0 ? target.substring(0, colon) : target;
    	String targetPort = colon > 0 ? target.substring(colon + 1) : "443";
    	String address = targetHost;
    	// If the name does not resolve, the host name itself serves as the address.
    	try {
    		address = InetAddress.getByName(targetHost).getHostAddress();
    	} catch(Exception ex) {}
    	String lowerHead = head.toLowerCase();
    	boolean allowed = false;
    	// Rules are separated by ';'; a rule matches on host name (case-insensitive) or resolved
    	// address, and a rule port of "*" accepts any port.
    	for(String rule : NSIOServer.connectFilterRules.split(";")) {
    		int auth = rule.indexOf(" (");
    		String hostPort = auth < 0 ? rule : rule.substring(0, auth);
    		int ruleColon = hostPort.lastIndexOf(':');
    		if(ruleColon <= 0) continue;
    		String ruleHost = hostPort.substring(0, ruleColon), rulePort = hostPort.substring(ruleColon + 1);
    		if(!(ruleHost.equalsIgnoreCase(targetHost) || ruleHost.equals(address)) || !(rulePort.equals("*") || rulePort.equals(targetPort))) continue;
    		if(auth >= 0) {
    			String authPrefix = "\r\nproxy-authorization: basic ";
    			int authAt = lowerHead.indexOf(authPrefix);
    			// The expected value is Base64 of the text between " (" and the last ')', checked
    			// in the original-case head right after the lowercase header prefix and followed
    			// by CRLF.
    			if(authAt < 0 || !head.startsWith(Base64.encode(rule.substring(auth + 2, rule.lastIndexOf(')')).getBytes(StandardCharsets.UTF_8)) + "\r\n", authAt + authPrefix.length())) continue;
    		}
    		allowed = true;
    		break;
    	}
    	final Channel channel = context.getChannel();
    	if(!allowed) {
    		Log.write("CONNECT refused: " + target);
    		// Refused tunnels get a 403 with no body, and the close listener shuts the channel
    		// once the write completes.
    		channel.write(ChannelBuffers.copiedBuffer("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", StandardCharsets.ISO_8859_1)).addListener(WebSocketUtil.createCloseListener());
    		return true;
    	}
    	// Teardown matches the other protocol switches: deactivate the response side, mark closed,
    	// close the old outbound channel and strip the HTTP handlers.
    	synchronized (pipelineLock) {
    		if(responseHandler != null) {
    			synchronized(responseHandler) {
    				responseHandler.active = false;
    			}
    			responseHandler = null;
    		}
    	}
    	synchronized (this) {
    		closed = true;
    	}
    	if(outChannel != null) RequestRouter.closeChannel(outChannel);
    	final ChannelPipeline tipeline = context.getPipeline();
    	cleanPipeline(tipeline, this);
    	final ChannelHandler handler7;
    	if((handler7 = tipeline.get("httperror")) != null) {
    		tipeline.remove(handler7);
    		((HttpProxyHandler) handler7).reset();
    	}
    	final RemoteHandler tunnel = new RemoteHandler(channel, targetHost, Integer.parseInt(targetPort), false, false, "");
    	tipeline.replace(this, "handler", tunnel);
    	// Confirms the tunnel, then fires an empty buffer into the RemoteHandler so it starts on
    	// its connection without forwarding any request bytes.
    	channel.write(ChannelBuffers.copiedBuffer("HTTP/1.1 200 Connection established\r\n\r\n", StandardCharsets.ISO_8859_1));
    	RequestRouter.fireUpstream(tipeline, context, tunnel, new UpstreamMessageEvent(channel, ChannelBuffers.EMPTY_BUFFER, channel.getRemoteAddress()));
    	return true;
    }

    public static void logRequest(Object eventMessage, Channel channel, String host, int port, String eventHandler) {
	    // Delegates to FileServerHandler.sendServerUnavailable with the channel, target and event
	    // handler name.
	    org.jboss.netty.a.a.a.FileServerHandler.sendServerUnavailable(channel, host, port, eventHandler);
    }
	
    // registers this handler as waiting for a header response
    private void registerActive() {
        // lastActivity is refreshed before registering so the 120000 ms header timeout starts now.
        lastActivity = clock.now();
        synchronized (headerLock) {
        	if(headerWaiting) return;
        	headerWaiting = true;	
        }
        // headerWaiting already blocks repeated registration, and putIfAbsent leaves an existing
        // entry in place.
        NSIOServer.waitingHandlers.putIfAbsent(this, this);
    }
	
    /**
     * Remove from activity queue
     */
	protected final void unregisterActive() {
		// Returns early when not registered, so channelClosed can call this on each close.
		lastActivity = clock.now();
        synchronized (headerLock) {
        	if(!headerWaiting) return;
            headerWaiting = false;	
        }
        NSIOServer.waitingHandlers.remove(this);
	}
	
	@Override
	public final void checkHeaderTimeout() {
		// Closing the outbound channel is preferred; the inbound one is closed only when no open
		// outbound channel exists.
		if(clock.now() - lastActivity > 120000L) { // close connection after 2 minutes
			Log.write("HTTP request waited to long for header response!");
			boolean remove;
			synchronized (headerLock) {
				remove = headerWaiting;	
			}
			if(remove) NSIOServer.waitingHandlers.remove(this);
			try {
				if(outChannel != null && outChannel.isOpen()) outChannel.close();
				else if(inChannel != null && inChannel.isOpen()) inChannel.close();
			} catch(Exception ex) {}
		}
	}
	
	@Override
	public final void setAuthority(String newAuthority) {
		authority = newAuthority;
	}
    
}
