/*
 * Serves files from a root directory over Netty 3 channels, and hands requests for CGI script
 * paths to a CgiHandler running on its own thread. messageReceived answers 100-continue and strips
 * "/~-" and "/~~" URI prefixes. It then resolves the path under rootPath through
 * resolveRequestPath and isWithinRoot, and chooses among the not-found page, a CGI run, a
 * directory redirect, an index file, a 304 reply, or a header built by buildFileResponse followed
 * by the file body. HttpChunk messages that follow a request go into an HttpChunkBuffer kept as
 * the channel attachment and in cgiTask.upload. Instance state (currentTransfer, cgiTask, closed,
 * exceptionHandled) is swapped while synchronized on the channel and released in channelClosed.
 * The static setStaticHeaders fills the shared header arrays and headersHash that file responses
 * and ETags read.
 */
package org.jboss.netty.a.a.a;

import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.ConnectionHook;
import com.selranex.socketjw.HttpPipeline;
import com.selranex.socketjw.HttpChunkBuffer;
import org.jboss.netty.server.http.cgi.CgiHandler;
import com.selranex.socketjw.WebSocketUtil;
import com.selranex.socketjw.codec.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.WriteCompletionEvent;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMessage;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.handler.stream.ChunkedNioFile;
import org.jboss.netty.util.CharsetUtil;
import org.jboss.netty.util.internal.StringUtil;

/**
 * Each instance carries its own root path, fallback pages and transfer state, while the static
 * fields below are shared by every instance. The ConnectionHook callbacks handleStateChange and
 * stop are implemented at the end of the class.
 */
public final class FileServerHandler extends SimpleChannelUpstreamHandler implements ConnectionHook {
	
	/**
	 * A raw interim status line that is written directly to the channel. Each use writes a
	 * duplicate(), which has its own reader index, so this shared buffer keeps its readable bytes
	 * for the next request.
	 */
	private static final ChannelBuffer continueBuffer = ChannelBuffers.copiedBuffer("HTTP/1.1 100 Continue\r\n\r\n", CharsetUtil.US_ASCII);

	
	/**
	 * Only a single range of the form "bytes=N-" or "bytes=N-M" matches. Suffix ranges such as
	 * "bytes=-500" and lists such as "bytes=0-1,5-9" do not match, and the whole file is then
	 * sent. For example, "bytes=100-" gives group 1 as "100" and group 2 as null.
	 */
	private static final Pattern rangePattern = Pattern.compile("bytes=(\\d+)\\-(\\d+)?");
	
	/**
	 * Arrays of String[2] name/value pairs. setStaticHeaders replaces each array whole, and
	 * readers do not lock, so volatile is what lets other threads see a newly assigned array.
	 */
	private static volatile Object[] browserHeaders = null;
	/**
	 * Appended to every computed ETag. Changing the static headers therefore changes every ETag,
	 * and tags that clients cached under the old headers stop matching.
	 */
	private static volatile String headersHash = "";
	private static volatile Object[] html5Headers = null;
	
	/**
	 * Directory that request paths are resolved against. It is empty after the no-argument
	 * constructor and is replaced by setRootPathForHost.
	 */
	public String rootPath = "";
	
	/**
	 * Read only by applyHsts, which buildFileResponse calls for text content types.
	 */
	private boolean hstsEnabled = false;
	private boolean headersEnabled = false;

	/**
	 * Precomputes both fallback pages under the root. A null request is passed so that
	 * resolveRequestPath has no URI to blank. A page that would fall outside the root resolves to
	 * "". The two replace calls collapse the doubled separators that joining can produce: a root
	 * "/srv/www/" joined with "/indexnotfound.html" gives "/srv/www//indexnotfound.html", which
	 * becomes "/srv/www/indexnotfound.html".
	 */
	public FileServerHandler(String rootPath) {
		this.rootPath = rootPath;
		this.indexPagePath = resolveRequestPath("/indexnotfound.html", rootPath, (HttpRequest)null);
		this.indexPagePath = this.indexPagePath.replace("\\\\", "\\");
		this.indexPagePath = this.indexPagePath.replace("//", "/");
		this.notFoundPagePath = resolveRequestPath("/filenotfound.html", rootPath, (HttpRequest)null);
		this.notFoundPagePath = this.notFoundPagePath.replace("\\\\", "\\");
		this.notFoundPagePath = this.notFoundPagePath.replace("//", "/");
	}

	/**
	 * Leaves rootPath and both fallback page paths empty until setRootPathForHost assigns them.
	 */
	public FileServerHandler() {}

	/**
	 * Enabling or disabling HSTS also sets headersEnabled to true.
	 */
	protected final void enableHsts(boolean enable) {
		this.hstsEnabled = enable;
		this.headersEnabled = true;
	}
	protected final void setHeadersEnabled(boolean enabled) {
		this.headersEnabled = enabled;
	}
	/**
	 * hostSpec arrives as Base64 of UTF-8 text. Keys that start with "/~~" are looked up with
	 * "localhost" in front of them. Element 2 of the map entry is the root path. A missing
	 * directory is created, and an existing plain file is refused. Any exception is logged.
	 * Handler fields change only after every check passes, so a failure leaves the previous root
	 * in place.
	 */
	protected final void setRootPathForHost(String hostSpec, ConcurrentHashMap<String,Object[]> ipaddrs) {
		try {
		Object[] inData = null;
		hostSpec = new String(Base64.decode(hostSpec), "UTF-8");
		if (hostSpec.startsWith("/~~")) {
			inData = ipaddrs.get("localhost"+hostSpec);
		} else {
			inData = ipaddrs.get(hostSpec);
		}
		if (inData != null) {
			String rootPathSpec = (String)inData[2];
			// Only absolute roots are used: a drive form where characters 1 and 2 are ":\" (for
			// example "C:\web"), or a path with a leading "/". A relative entry such as "web" is
			// skipped without any log message.
			if (rootPathSpec.startsWith(":\\", 1) || rootPathSpec.startsWith("/")) {
				File file = new File(rootPathSpec);
				if (!file.exists()) {
					try { file.mkdirs(); } catch(Exception ign) {}
					if (!file.exists()) {
						com.Log.log("Directory can't be created: "+rootPathSpec);
						return;
					}
				} else {
					if (file.isDirectory() == false) {
						com.Log.log("setThirdFilePath > Directory is a file: "+rootPathSpec+" can't be used, delete it before!");
						return;
					}
				}
				try {
					// isWithinRoot compares a request's canonical path against rootPath by prefix.
					// Storing the canonical form keeps that comparison on like terms. If
					// canonicalization throws, the path is kept as it was given.
					rootPathSpec = file.getCanonicalPath();
				} catch(Exception ign) {}
				this.usingDefaultRoot = false;
				this.rootPath = rootPathSpec;
				this.indexPagePath = resolveRequestPath("/indexnotfound.html", rootPathSpec, (HttpRequest)null);
				this.indexPagePath = this.indexPagePath.replace("\\\\", "\\");
				this.indexPagePath = this.indexPagePath.replace("//", "/");
				this.notFoundPagePath = resolveRequestPath("/filenotfound.html", rootPathSpec, (HttpRequest)null);
				this.notFoundPagePath = this.notFoundPagePath.replace("\\\\", "\\");
				this.notFoundPagePath = this.notFoundPagePath.replace("//", "/");
			}
		}
		} catch(Exception e1) {
			com.Log.log("Unspecified file error by setThirdFilePath: "+e1.getMessage());
		}	
	}
	
	private boolean usingDefaultRoot = true;
	/**
	 * Set by the first channelClosed call so that the cleanup there runs once.
	 */
	private volatile boolean closed = false;
	
    /**
     * Lifetime in seconds used by setCacheHeaders for both Expires and max-age. The field is
     * static, so a change applies to every handler.
     */
    public static int cacheMaxAge = 86400; // one day in seconds
	private Object lock = new Object();
    /**
     * Listener for the file body currently being written. It is swapped and cleared only while
     * synchronized on the channel, and the listener it replaces is closed.
     */
    private FileReleaseListener currentTransfer = null;
    
    /**
     * Read when HttpChunk messages arrive, to find or create the upload buffer, and signalled by
     * handleStateChange. channelClosed and resetContext set it to null.
     */
    public CgiHandler cgiTask = null;
    
    private String indexPagePath = "";
    private String notFoundPagePath = "";
    
    /**
     * CRLF trailer that toChunk appends after each chunk's data.
     */
    static ChannelBuffer chunkCrlf = ChannelBuffers.copiedBuffer("\r\n", CharsetUtil.UTF_8);
    /**
     * Zero-size chunk followed by a blank line, which ends a chunked body.
     */
    public static ChannelBuffer lastChunk = ChannelBuffers.copiedBuffer("0\r\n\r\n", CharsetUtil.UTF_8);
    
    private static long sequence = 1111L;
    private static final Object sequenceLock = new Object();
    /**
     * Returns 1111, 1112 and so on. The lock makes each value unique across threads. When the
     * counter reaches Long.MAX_VALUE it restarts at 1111 instead of overflowing to a negative
     * number.
     */
    public static long nextSequence() {
    	long nowSeq = 0L;
    	synchronized(sequenceLock) {
    		if (Long.MAX_VALUE == sequence) {
    			sequence = 1111L;
    		}
    		nowSeq = sequence++;
    	}
    	return nowSeq;
    }
    
    // Adds the HSTS header when it is enabled for this handler.
    public static void applyHsts(FileServerHandler staticFileHandler, HttpResponse response) {
    	// The max-age of 31536000 seconds is 365 × 86400, one year of 365 days.
    	if (staticFileHandler.hstsEnabled) {
    		response.headers().set("Strict-Transport-Security", "max-age=31536000; includeSubDomains; preload");
    	}
    }
    
    /**
     * Makes exceptionCaught respond to only the first exception on this handler.
     */
    private volatile boolean exceptionHandled = false;
    
    /**
     * Dispatches on the message type: an HttpRequest is resolved and answered, an HttpChunk is
     * buffered for a CGI upload, and any other message is refused with 403.
     */
    @Override
    public final void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws IOException, ParseException {
        Object msg = e.getMessage();
        if (msg instanceof HttpMessage) {
            HttpMessage message = (HttpMessage) msg;
            
            // The interim reply goes out before any body is read. The header is then cleared on
            // the message, so it is not treated as an expectation again further on.
            if (HttpHeaders.is100ContinueExpected(message)) {
                Channel channel = ctx.getChannel();
                Channels.write(ctx, Channels.succeededFuture(channel), continueBuffer.duplicate());
                HttpHeaders.set100ContinueExpected(message, false);
            }
        }
        if (msg instanceof HttpRequest) {
            HttpRequest request = (HttpRequest) msg;

        	String requestUri = request.getUri();
        	// Taken from the URI before the prefixes are stripped. Element 1, the query including
        	// its '?', is reused whenever a URI is rebuilt below. Element 0 changes only when a
        	// fallback page or an index page is substituted.
        	String[] splittedStr = splitQuery(requestUri);
        	// strip leading "/~-..." and "/~~..." segments from the URI
        	while (requestUri.startsWith("/~") && requestUri.length() > 2 && (requestUri.charAt(2) == '-' || requestUri.charAt(2) == '~')) {
        		// The search for the slash that ends the prefix segment starts at index 4. For
        		// "/~-ab/x/y" the slash is found at 5, leaving "/x/y". The loop repeats for
        		// stacked prefixes. "/~-ab" with no further slash becomes "/" plus the query.
        		int secondMarkPos = requestUri.indexOf("/", 4);
        		if (secondMarkPos < 0) {
        			requestUri = "/";
        			requestUri = requestUri+splittedStr[1];
        			request.setUri(requestUri);
        			break;
        		} else {
        			requestUri = requestUri.substring(secondMarkPos);
        			request.setUri(requestUri);
        		}
        	}
        	String requestPath = splitQuery(requestUri)[0];
        	// START RESOLVING FILE PATH
            String path = resolveRequestPath(requestPath, this.rootPath, request);

            // END RESOLVING FILE PATH
            
            path = path.replace("\\\\", "\\");
            path = path.replace("//", "/");
            if (path.length() <= 0) {
            	sendStatusError(ctx, HttpResponseStatus.FORBIDDEN, "FORBIDDEN");
            	return;
            }
            File file = new File(path);
            // Hidden files are treated as missing. Missing paths under the socket prefixes, and
            // those under "/w0jw/", close the channel with no response. Any other miss falls back
            // to the not-found page. The URI is rewritten to that page plus the original query, so
            // the directory, type and cache logic below works on the fallback file.
            if (file.isHidden() == true || !file.exists()) {
            	if (request.getUri().startsWith("/"+NSIOServer.socketPathPrefix)) {
            		if (request.getUri().startsWith("/"+NSIOServer.socketPath+"/") || request.getUri().startsWith("/"+NSIOServer.socketPathPair+"/")) {
            			com.selranex.socketjw.RequestRouter.closeChannel(ctx.getChannel());
            			return;
            		}
            	}
            	if (request.getUri().startsWith("/w0jw/")) {
	        		com.selranex.socketjw.RequestRouter.closeChannel(ctx.getChannel());
	        		return;
            	}
            	file = new File(this.notFoundPagePath);
            	if (file.exists() == false) {
            		// The "1 " prefix in the details also lets sendNotFound close some channels
            		// silently instead of sending a 404 body.
            		sendNotFound(ctx, "1 "+request.getUri(), request);
                	return;
                }
            	path = this.notFoundPagePath;
            	request.setUri("/filenotfound.html"+splittedStr[1]);
            	splittedStr[0] = "/filenotfound.html";
            }
            
            
            // Both checks use the path after prefix stripping and before any fallback page
            // replaced it. cgiDisabled blocks execution but still leaves cgiScript true, and
            // cgiScript controls the download rule further down.
            boolean cgiScript = requestPath.startsWith(NSIOServer.cgiPath) || requestPath.startsWith(NSIOServer.prefix);
            boolean cgiScriptAllowed = cgiScript && !NSIOServer.cgiDisabled;
            // the script name must be listed in the "|"-separated CGI filter
            if (cgiScriptAllowed && NSIOServer.cgiFilter.length() > 0) {
            	// Reduces the request to the script name and wraps it in bars so that a plain
            	// indexOf on the filter matches a whole entry. For example, with a filter of
            	// "|run.sh|tool.pl|", cgiPath + "/tool.pl" becomes "tool.pl", then "tool.pl|",
            	// then "|tool.pl|", which is found.
            	String reqForCheck = requestPath;
            	if (reqForCheck.startsWith(NSIOServer.cgiPath)) {
            		reqForCheck = reqForCheck.substring(NSIOServer.cgiPath.length());
            	} else if (reqForCheck.startsWith(NSIOServer.prefix)) {
            		reqForCheck = reqForCheck.substring(NSIOServer.prefix.length());
            	}
            	while (reqForCheck.startsWith("\\") || reqForCheck.startsWith("/")) {
            		reqForCheck = reqForCheck.substring(1);
            	}
            	if (!reqForCheck.endsWith("|")) {
            		reqForCheck = reqForCheck+"|";
            	}
            	// An empty name has become just "|" at this point and is left as it is. It can
            	// then match any bar in the filter.
            	if (reqForCheck.length() > 1 && !reqForCheck.startsWith("|")) {
            		reqForCheck = "|"+reqForCheck;
            	}
            	if (NSIOServer.cgiFilter.indexOf(reqForCheck) < 0) {
            		cgiScriptAllowed = false;
            		// If the filter contains no '*', an exact miss is final and is logged.
            		if (NSIOServer.cgiFilter.indexOf("*") < 0) {
            			com.Log.log("CGI filter rule failed: "+reqForCheck);
            		} else {
	           		 	// rules with '*' at either end match partially
	           		 	char[] delims = new char[1];
	           		 	delims[0] = "|".charAt(0);
	           		 	// For each rule that contains '*', a leading star removes the start anchor
	           		 	// and a trailing star removes the end anchor. Rule "*.pl" becomes ".pl|",
	           		 	// which "|tool.pl|" contains. Rule "adm*" becomes "|adm", which
	           		 	// "|admin.sh|" contains. Rules without a star were already covered by the
	           		 	// exact check.
	           		 	String[] filterRuleMasks = WebSocketUtil.splitOnChar(NSIOServer.cgiFilter, delims[0]);
	           		 	for (int i=0; i<filterRuleMasks.length; i++) {
	           		 		if (filterRuleMasks[i].length() > 0 && filterRuleMasks[i].indexOf("*") >= 0) {
	           		 			boolean startsWithAsterisk = false;
	           		 			while (filterRuleMasks[i].startsWith("*")) {
	           		 				filterRuleMasks[i] = filterRuleMasks[i].substring(1);
	           		 				startsWithAsterisk = true;
	           		 			}
	           		 			if (!startsWithAsterisk) {
	           		 				filterRuleMasks[i] = "|"+filterRuleMasks[i];
	           		 			}
	           		 			boolean endsWithAsterisk = false;
	           		 			while (filterRuleMasks[i].endsWith("*")) {
	           		 				filterRuleMasks[i] = filterRuleMasks[i].substring(0, filterRuleMasks[i].length()-1);
	           		 				endsWithAsterisk = true;
	           		 			}
	           		 			if (!endsWithAsterisk) {
	           		 				filterRuleMasks[i] = filterRuleMasks[i]+"|";
	           		 			}
	           		 			if (reqForCheck.indexOf(filterRuleMasks[i]) >= 0) {
	           		 				cgiScriptAllowed = true;
	           		 				break;
	           		 			}
	           		 		}
	           		 	}
	           		 	if (!cgiScriptAllowed) {
	           		 		com.Log.log("CGI extended filter rule failed: "+reqForCheck);
	           		 	}
            		}
            	}
            }
            
            // When cgiDownloadAllowed is set, a script path gets 404 "-2" unless it passed a
            // non-empty filter.
            if (cgiScript && NSIOServer.cgiDownloadAllowed && (!cgiScriptAllowed || NSIOServer.cgiFilter.length() <= 0)) {
            	sendNotFound(ctx, "-2 "+request.getUri(), request);
            	return;
            }
            // Methods other than GET and HEAD, and every allowed script, take this branch. The
            // checks run in order: the target must be a regular file (otherwise 404), non-scripts
            // get 405, and scripts accept only GET and POST, so HEAD on a script gets 405. After
            // starting the thread this method returns without writing anything, and CgiHandler
            // produces the response. If the thread cannot start, only a log line is written.
            if ((request.getMethod() != HttpMethod.GET && request.getMethod() != HttpMethod.HEAD) || cgiScriptAllowed) {
            	if (!file.isFile()) {
            		sendNotFound(ctx, "2 "+request.getUri(), request);
            		return;
            	}
            	if (!cgiScriptAllowed) {
            		sendStatusError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, request.getMethod().toString());
            		return;
            	}
            	if (request.getMethod() != HttpMethod.GET && request.getMethod() != HttpMethod.POST) {
            		sendStatusError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, request.getMethod().toString());
            		return;
            	}
            	try {
            		new Thread(new CgiHandler(ctx, e, request, this, file, path), "Handle CGI thread").start();
            	} catch(Throwable threadError) {
            		com.Log.log("Thread error: "+threadError.getMessage());
            	}
            	return;
            }

            if (!file.isFile()) {
                // A directory requested without a trailing slash gets a 301 pointing to its last
                // segment plus "/" and the query. "/docs?x=1" redirects to "./docs/?x=1". The
                // target is HTML-escaped only inside the body's meta tag. Keep-alive is off and
                // the close listener ends the connection once the write completes.
                if (!splittedStr[0].endsWith("/")) {
                	// Redirect a directory request without a trailing slash
                	HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.MOVED_PERMANENTLY);
        			response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
        			String redirectToFolderPage = "./";
        			int lastSlash = splittedStr[0].lastIndexOf("/");
        			if (lastSlash >= 0) {
        				redirectToFolderPage = "."+splittedStr[0].substring(lastSlash)+"/"+splittedStr[1];
        			} else {
        				redirectToFolderPage = "./"+splittedStr[1];
        			}
        			try {
                    	response.headers().set(HttpHeaders.Names.LOCATION, redirectToFolderPage);
                    } catch(Exception e2) {
                    	com.Log.log("Header set err 1: "+e2.getMessage());
                    }
                    HttpHeaders.setKeepAlive(response, false);
    				response.headers().set("Refresh", "0; URL="+redirectToFolderPage);
    				response.setContent(ChannelBuffers.copiedBuffer("<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0; URL="+escapeHtml(redirectToFolderPage)+"\"><title>301 Moved Temporarily</title></head><body><h1>Moved Temporarily</h1></body></html>", CharsetUtil.UTF_8));
    				HttpHeaders.setContentLength(response, response.getContent().readableBytes());
    				Channel channel = e.getChannel();
    				try {
        				if (channel.isOpen()) {
	            			channel.write(response).addListener(WebSocketUtil.createCloseListener());
	    	           		return;
	            		} else if (channel.isConnected()) {
    	        			channel.close();
        	        	}
    				} catch(Exception e3) {
    				}
                	return;
                } else {
                	// The resolved path ends with a separator here, so names are appended
                	// directly. The lookup order is default.htm, index.html, index.htm and then
                	// the shared index page. The URI is rewritten to the file that was chosen. If
                	// none of the four exists, a 404 with "3 " is sent.
                	File indTest = new File(path+"default.htm");
        			if (indTest.exists()) {
        				path += "default.htm";
        				request.setUri(splittedStr[0]+"default.htm"+splittedStr[1]);
        				file = indTest;
        			} else {
        				indTest = new File(path+"index.html");
        				if (indTest.exists()) {
        					path += "index.html";
        					request.setUri(splittedStr[0]+"index.html"+splittedStr[1]);
        					file = indTest;
        				} else {
        					indTest = new File(path+"index.htm");
        					if (indTest.exists()) {
        						path += "index.htm";
	       						request.setUri(splittedStr[0]+"index.htm"+splittedStr[1]);
	    	   					file = indTest;
        					} else {
        						indTest = new File(this.indexPagePath); 
	        					if (indTest.exists() == false) {
    								sendNotFound(ctx, "3 "+request.getUri(), request);
        	                		return;
            	            	}
        						splittedStr[0] = "/indexnotfound.html";
        						path = this.indexPagePath;
        						request.setUri("/indexnotfound.html"+splittedStr[1]);
                            	file = indTest;	
        					}
        				}
        			}
                	
                }
            }

            // Anything that is still not a regular file at this point, for example a special file,
            // falls through to the 404 "50" after this block.
            if (file.exists() && file.isFile()) {
                long fileLength;
                
               	try {
               		fileLength = file.length();
               	} catch(Exception ebl) {
               		sendNotFound(ctx, "51 "+request.getUri(), request);
               		return;
               	}
                
                if (fileLength < 0) {
                	sendNotFound(ctx, "52 "+request.getUri(), request);
                    return;
                }
                // Compared at whole-second precision because HTTP dates carry no milliseconds. A
                // lastModified of 5123 ms counts as second 5. A header that does not parse makes
                // SimpleDateFormat throw a ParseException out of this method.
                String dateModified = request.headers().get("If-Modified-Since");
                boolean unmodifiedSince = false;
                if (dateModified != null && dateModified.length() != 0 && new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(dateModified).getTime()/1000 == file.lastModified()/1000) {
                	unmodifiedSince = true;
                }
                
                // With If-None-Match present, a 304 needs both the matching date and an equal tag.
                // Without it, the date alone is enough. HEAD never gets a 304. A non-matching tag
                // is replaced by the computed one, so buildFileResponse sends that value without
                // hashing again.
                String eTag = request.headers().get("If-None-Match");
                
                if (eTag != null) {
                	// The tag is the hex hashCode of the absolute path, modification time and
                	// length, followed by headersHash. Touching, resizing or moving the file, or
                	// changing the static headers, changes it.
                	String computedETag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode())+headersHash;
                	if (unmodifiedSince && computedETag.equals(eTag) && request.getMethod() != HttpMethod.HEAD) {
                		sendNotModified(ctx, request);
                		return;
                	}
                	eTag = computedETag;
                } else if (unmodifiedSince && request.getMethod() != HttpMethod.HEAD) {
                	sendNotModified(ctx, request);
                    return;
                }

                Channel channel = e.getChannel();
                // An empty file is answered with headers only and a Content-Length of 0. The
                // connection closes after the write unless the client asked for keep-alive.
                if (fileLength < 1) {

                	if (!HttpHeaders.isKeepAlive(request)) {
            			if (channel.isOpen()) {
	            			channel.write(buildFileResponse(false, null, (long)0, request, file, this, HttpHeaders.isKeepAlive(request), ctx, eTag)).addListener(WebSocketUtil.createCloseListener());
	    	           		return;
	            		} else if (channel.isConnected()) {
    	        			try {
        	    			channel.close();
        	    			return;
        	    			} catch(Exception e3) {
        	    			}
        	        	}
            		} else {
            			if (channel.isOpen()) {
			    			channel.write(buildFileResponse(false, null, (long)0, request, file, this, HttpHeaders.isKeepAlive(request), ctx, eTag));
	    					return;
	    				} else if (channel.isConnected()) {
    	    				try {
    	    					channel.close();
    	    					return;
    	    				} catch(Exception e3) {
    	    				}
    	    			}
            		}
                    return;
                }

                
                RandomAccessFile raf;
                try {
                    // From here on the open file must be released on every path: by the
                    // FileReleaseListener after a write, or by the explicit close in the HEAD and
                    // closed-channel branches.
                    raf = new RandomAccessFile(file, "r");
                } catch (FileNotFoundException fnfe) {
                	sendNotFound(ctx, "4 "+request.getUri(), request);
                    return;
                }

                // A reversed range, or an end at or past the file length, is dropped, and the full
                // file is sent instead. With a length of 1000, "bytes=200-" gives 200–999 and
                // "bytes=900-1200" is dropped. A digit string too long for a long makes parseLong
                // throw.
                ByteRange fileRange = null;
                String rangeValue = request.headers().get("Range");
                if (rangeValue != null && rangeValue.length() > 0) {
                	Matcher m = rangePattern.matcher(rangeValue);
                	if (!m.matches()) {
                		fileRange = null;
                	} else {
                		fileRange = new ByteRange();
                		fileRange.start = Long.parseLong(m.group(1));
                		if (m.group(2) != null && m.group(2).length() > 0) {
                			fileRange.end = Long.parseLong(m.group(2));
                		} else {
                			fileRange.end = (long)(fileLength-1);
                		}
                		if (fileRange.end < fileRange.start) {
                			fileRange = null;
                		} else if (fileRange.end >= fileLength) {
                			fileRange = null;
                		}
                	}
                }

                boolean streamFile = false;
                
                // The threshold is 524288 bytes. For HEAD it decides whether the response is built
                // as streamed, which adds Accept-Ranges and allows a 206. For GET it forces the
                // connection to close after the body.
                streamFile = fileLength > 512 * 1024;

                if (channel.isOpen()) {
                    boolean isKeepAlive = HttpHeaders.isKeepAlive(request);
                    // GET turns keep-alive off for large files and for ranged replies, so the
                    // close listener ends the connection after the body.
                    if (request.getMethod() == HttpMethod.GET) {
                        if (streamFile || fileRange != null) {
                            isKeepAlive = false;
                        }
                        // Write the initial line and the header.
                        HttpResponse response = buildFileResponse(true, fileRange, fileLength, request, file, this, isKeepAlive, ctx, eTag);
                        // A range of 200–999 gives startPos 200 and sendLength 800.
                        long startPos = (long)0;
                        long sendLength = fileLength;
                        if (fileRange != null) {
                        	startPos = fileRange.start;
                        	sendLength = (fileRange.end - fileRange.start + 1);
                        }
                        // The header is written before the body. writeFuture is then reassigned to
                        // the body write, so the listeners added afterwards fire only when the
                        // body is done.
                        ChannelFuture writeFuture = channel.write(response);

                        FileReleaseListener fc = null;
                        // NSIOServer.regionFileServing selects a DefaultFileRegion, created with
                        // releaseAfterTransfer set to true, or a ChunkedNioFile read in 8192-byte
                        // pieces. Both use the same file channel, start position and length.
                        if (NSIOServer.regionFileServing) {
	                   		DefaultFileRegion mch = new DefaultFileRegion(raf.getChannel(), startPos, sendLength, true);
	                   		fc = new FileReleaseListener(mch, raf);
	                   		writeFuture = channel.write(mch);
				   		} else {
	                   	 	fc = new FileReleaseListener(raf);
				   			writeFuture = channel.write(new ChunkedNioFile(raf.getChannel(), startPos, sendLength, 8192));
	                   	}
                        if (writeFuture != null) {
	                   		writeFuture.addListener(fc);
	                   		// The new transfer is swapped in under the channel lock. The previous
	                   		// listener is closed outside the lock, so its close work does not hold
	                   		// up other code that synchronizes on the channel.
	                   		FileReleaseListener oldCloseable = null;
						    synchronized(channel) {
						    	oldCloseable = currentTransfer;
						    	currentTransfer = fc;
						    }
	                   		try {
	                   			if (oldCloseable != null) {
	                   				oldCloseable.close();
	                   			}
	                   		} catch(Exception ign) {
	                   		}

	                   		if (!isKeepAlive) {
	                   			if (channel.isOpen()) {
	                   				writeFuture.addListener(WebSocketUtil.createCloseListener());
	    	           				return;
	                   			} else if (channel.isConnected()) {
    	            				try {
    	            					channel.close();
    	            					return;
    	            				} catch(Exception e3) {
    	            				}
	    	            		}
	                   		} else {
	                   			return;
	                   		}
                   		} else {
                       	 	// With no write future, the file is released at once. An empty buffer
                       	 	// is written only so that the close listener can end the connection.
                       	 	try {
                   				fc.close();
                   			} catch(Exception ign) {
                   			}
                       	 	if (channel.isOpen()) {
	                       		try {
	                       			channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(WebSocketUtil.createCloseListener());
	                        		return;
	                       		} catch(Exception ign2) {
	                       			try {
		                       			if (channel.isConnected()) {
    		                    			channel.close();
        		            	        	}
                       				} catch(Exception e3) {
                       					return;
                       				}
	                       		}
                       	 	} else if (channel.isConnected()) {
    	            			try {
    	            				channel.close();
    	            				return;
    	            			} catch(Exception e3) {
    	            			}
	    	            	}
                        }
                    } else {
            			
                    	
                    	// HEAD does not read the body, so the file is closed at once. Any earlier
                    	// transfer is also taken out and closed, leaving currentTransfer empty for
                    	// this request.
                    	try {
                    	raf.seek((long)0);
                    	raf.close();
                    	} catch(Exception e4) {
                    	}
                    	
                    	FileReleaseListener fc = null;
                    	
                    	synchronized(channel) {
                    		fc = this.currentTransfer;
                    		this.currentTransfer = null;
                    	}
                    	
                    	try {    
                    		if (fc != null)
                    			fc.close();
                    	} catch(Exception en) {
                    	}
                    	
                        if (!isKeepAlive) {
                        	if (channel.isOpen()) {
    	            			channel.write(buildFileResponse(streamFile, fileRange, fileLength, request, file, this, isKeepAlive, ctx, eTag)).addListener(WebSocketUtil.createCloseListener());
    	           				return;
    	            		} else if (channel.isConnected()) {
    	            			try {
    	            				channel.close();
    	            				return;
    	            			} catch(Exception e3) {
    	            			}
    	            		}
                        } else {
        					if (channel.isOpen()) {
    	            			// HEAD passes the size-based streamFile flag, so a small file with
    	            			// a Range header still gets 200 and no Accept-Ranges.
    	            			channel.write(buildFileResponse(streamFile, fileRange, fileLength, request, file, this, isKeepAlive, ctx, eTag));
    	    					return;
    	    				} else if (channel.isConnected()) {
    	    					try {
    	    						channel.close();
    	    						return;
    	    					} catch(Exception e3) {
    	    					}
    	    				}
        				}
                        return;
                    }
                } else {	// Channel closed
                	// The channel closed before anything was sent. The file is released and a
                	// still-connected channel is closed.
                	try {
                		raf.seek((long)0);
                		raf.close();
                	} catch(Exception e4) {
                	}
                	if (channel.isConnected()) {
                    	channel.close();
                	}
                }
                return;
            }
            sendNotFound(ctx, "50 "+request.getUri(), request);
            return;
        } else
        if (msg instanceof HttpChunk) {
        	
        	
        	// Request body parts are kept in an HttpChunkBuffer stored as the channel attachment.
        	// With nothing attached and a cgiTask present, its upload buffer is created or reused
        	// and attached. Without a cgiTask the chunk is dropped. A channel that is connected
        	// but no longer open is closed.
        	Channel channel = ctx.getChannel();
        	Object attchm = channel.getAttachment();
        	if (attchm == null) {
        		boolean isClosed = false;
        		synchronized(channel) {
        			if (attchm == null) {
		        		if (channel.isOpen()) {
		        			if (cgiTask != null) {
		        				if (cgiTask.upload == null) {
		        					cgiTask.upload = new HttpChunkBuffer(channel);
			        				attchm = cgiTask.upload;
		        				} else {
		    	    				attchm = cgiTask.upload;
		        				}	    	        			
			        			channel.setAttachment(attchm);
		        			} else {
		        				return;
		        			}
		        		} else if (channel.isConnected()) {
			        		isClosed = true;
		        		} 
        			}
        		}
        		if (isClosed) {	// Channel closed
        			try {
        				channel.close();
        			} catch(Exception en) {
        			}
        		} 
        	}
        	
        	if (attchm != null) {
	    		if (attchm instanceof HttpChunkBuffer) {
	    			HttpChunkBuffer receiver = (HttpChunkBuffer)attchm;
	    			receiver.offer(msg);
	    		} else
	    		if (attchm instanceof HttpRequest) {
	    			synchronized(channel) {
	    				Object attchm2 = channel.getAttachment();
	    				if (attchm2 instanceof HttpRequest) {
	    					HttpChunkBuffer recv = null;
	    					if (cgiTask != null && cgiTask.upload != null) {
		    					recv = cgiTask.upload;
	    					} else if (cgiTask != null) {
	    						cgiTask.upload = new HttpChunkBuffer(channel);
	    						recv = cgiTask.upload;
	    					} else {
	    						recv = new HttpChunkBuffer(channel);
	    					}
	    					recv.offer(msg);
	    					channel.setAttachment(recv);
	    				} else if (attchm2 instanceof HttpChunkBuffer) {
	    					HttpChunkBuffer recvr = (HttpChunkBuffer)attchm2;
	    	    			recvr.offer(msg);
	    				}
	    			}
	    		}
    		}
        	
        } else {
        	// Any message that is neither a request nor a chunk gets 403 with the details
        	// "FORBIDDEN UNKNOWN".
        	sendStatusError(ctx, HttpResponseStatus.FORBIDDEN, "FORBIDDEN UNKNOWN");
        }
    }

    /**
     * Builds the header-only response. A range together with streamFile gives 206 with a
     * Content-Range such as "bytes 200-999/1000"; any other case gives 200 with the full length.
     * Text types receive the static browser headers and HSTS. Ranged or non-cacheable content gets
     * no-cache headers. Cacheable content gets the ETag (when NSIOServer.etagSending is set) and
     * the cache headers. For example, a whole "/a.png" gives 200, image/png, no browser headers,
     * and an ETag with max-age.
     */
    private static HttpResponse buildFileResponse(boolean streamFile, ByteRange fileRange, long fileLength, HttpRequest request, File file, FileServerHandler staticFileHandler, boolean keepAlive, ChannelHandlerContext ctx, String eTag) {
    	HttpResponse response = null;
    	if (fileRange == null || !streamFile) {
    		response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    		HttpHeaders.setContentLength(response, fileLength);
		} else {
			response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.PARTIAL_CONTENT);
			HttpHeaders.setContentLength(response, (long)(fileRange.end-fileRange.start+1));
			response.headers().set(HttpHeaders.Names.CONTENT_RANGE, "bytes "+fileRange.start+"-"+fileRange.end+"/"+fileLength);
		}
    	if (streamFile) {
    		response.headers().set(HttpHeaders.Names.ACCEPT_RANGES, "bytes");
    	}
    	boolean[] contentTypeShort = setContentType(response, file);
    	if (contentTypeShort[0]) {
    		applyBrowserHeaders(response);
	        applyHsts(staticFileHandler, response);
    	}
        if (fileRange != null || !contentTypeShort[1]) {
        	// The extra text ends in ", " because setExpiresHeaders appends "private, max-age=…"
        	// directly after it.
        	setExpiresHeaders(response, 0, "no-cache, no-store, must-revalidate, ");
        } else {
        	if (NSIOServer.etagSending) {
        		if (eTag == null) {
        			eTag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode())+headersHash;
        		}
    	        response.headers().set(HttpHeaders.Names.ETAG, eTag); 
    	    }
        	setCacheHeaders(response, file);	
        }
        
        HttpHeaders.setKeepAlive(response, keepAlive);
        WebSocketUtil.addCorsHeader(request, ctx, response);
	    return response;
	}

	/**
	 * Channel interest changes need no action from this handler.
	 */
	@Override
	public final void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {};
	
	/**
	 * The read-then-set under the channel lock lets only the first call run the cleanup. The CGI
	 * task and the current transfer are taken out under the same lock that messageReceived uses
	 * for its swaps, then closed outside it. resetContext clears the attachment.
	 */
	@Override
	public final void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
		boolean isClosed = this.closed;
		if (!isClosed) {
			synchronized(ctx.getChannel()) {
				isClosed = this.closed;
				this.closed = true;
			}
		} else {
			return;
		}
		if (!isClosed) {
			CgiHandler cgi = null;
			FileReleaseListener fc = null;
			synchronized(ctx.getChannel()) {
				cgi = this.cgiTask;
				fc = this.currentTransfer;
				this.cgiTask = null;
				this.currentTransfer = null;
			}
			if (cgi != null) {
				try {
					cgi.close();
				} catch(Exception eb) {
				}
			}
			if (fc != null) {
				try {
					fc.close();
				} catch(Exception eb) {
				}
			}
			resetContext(ctx);
		}
	}

	@Override
	public final void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {};

    /**
     * An existing value always wins. A failure to set the header is logged and otherwise ignored.
     */
    public static void setHeaderIfAbsent(HttpResponse response, String name, String value) {
    	if (response.headers().get(name) == null) {
    		try {
           		response.headers().set(name, value);
           	} catch(Exception ic) {
           		com.Log.log("Header set err 3: "+ic.getMessage());
           	}
    	}
    }

	@Override
	public final void writeComplete(ChannelHandlerContext ctx, WriteCompletionEvent e) {}
    
    /**
     * Only the first exception on the handler gets a response. An IOException closes the channel
     * with no reply. TooLongFrameException gets 400. Anything else gets 500 with "5 " and the
     * cause message, which sendStatusError also logs.
     */
    @Override
    public final void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
    	boolean handled = this.exceptionHandled;
		if (!handled) {
			synchronized(ctx.getChannel()) {
				handled = this.exceptionHandled;
				this.exceptionHandled = true;
			}
		} else {
			return;
		}
		if (handled) {
			return;
		}
        Channel channel = e.getChannel();
        Throwable cause = e.getCause();
        if (cause instanceof IOException) {
        	if (channel.isOpen()) {
        		channel.close();
        	}
            return;
        }
        if (cause instanceof TooLongFrameException) {
            sendStatusError(ctx, HttpResponseStatus.BAD_REQUEST, "BAD_REQUEST");
            return;
        }
        if (channel.isOpen()) {
        	sendStatusError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "5 "+cause.getMessage());
        }
    }
    
    /**
     * Splits at the first '?' and keeps it with the query. "/a/b?x=1" gives {"/a/b", "?x=1"}.
     * "/a/b" gives {"/a/b", ""}.
     */
    public static String[] splitQuery(String input) {

    	int spPos = input.indexOf("?");
		String query = "";
		if (spPos >= 0) {
			query = input.substring(spPos);
			input = input.substring(0, spPos);
		}
 		String[] returned = new String[2];
 		returned[0] = input;
 		returned[1] = query;
 		return returned;
    }
    
    /**
     * decodeUrlParams runs before the dot checks, so the checks see its output rather than the raw
     * URI. '/' becomes the platform separator. Paths ending in "." or ".." are refused, and inner
     * "./" and "../" segments go through replaceAll2. The joined path is canonicalized and checked
     * with isWithinRoot, and the joined path, not the canonical one, is returned. If
     * canonicalization throws, the joined path itself is checked.
     */
    private static String resolveRequestPath(String input, String rootPath2, HttpRequest request) {
    	
    	input = WebSocketUtil.decodeUrlParams(input);
    	
    	input = splitQuery(input)[0];
		
        String uri = input.replace('/', NSIOServer.fileSeparatorChar);
        
        
        if (uri.endsWith(NSIOServer.fileSeparator+"..")
        		|| uri.endsWith(NSIOServer.fileSeparator+".")) {
        	return "";
        }
        if (uri.contains(dotSegment)) {
        	uri = com.selranex.socketjw.WebSocketUtil.replaceAll2(uri, dotSegment, NSIOServer.fileSeparator);
        }
        if (uri.contains(dotDotSegment)) {
        	uri = com.selranex.socketjw.WebSocketUtil.replaceAll2(uri, dotDotSegment, NSIOServer.fileSeparator);
        }
        
    	File canonicalFile = null;
        String path = "";
        if (!uri.startsWith(NSIOServer.fileSeparator)) {
        	path = rootPath2 + NSIOServer.fileSeparator + uri;
        	canonicalFile = new File(rootPath2 + NSIOServer.fileSeparator + uri);
        } else {
        	path = rootPath2 + uri;
        	canonicalFile = new File(rootPath2 + uri);
        }
        String canonicalFileString = path;
        try {
        	canonicalFileString = canonicalFile.getCanonicalPath();
        } catch(Exception e) {
        }
        
        // A refused path also blanks the request URI when a request is given, so later URI checks
        // see "".
        if (!isWithinRoot(canonicalFileString, rootPath2)) {
        	if (request != null)
        		request.setUri("");
	        return "";
        }
        return path;
    }

    /**
     * A plain prefix test would accept "/srv/www2/x" for the root "/srv/www". The character after
     * the prefix must therefore be a separator, unless the root already ends in one. "/srv/www/x"
     * passes, "/srv/www2/x" fails at '2', and an empty root accepts every path.
     */
    private static boolean isWithinRoot(String canonicalPath, String root) {
    	if (!canonicalPath.startsWith(root)) {
    		return false;
    	}
    	if (root.length() == 0 || canonicalPath.length() == root.length()) {
    		return true;
    	}
    	char last = root.charAt(root.length() - 1);
    	if (last == '/' || last == '\\' || last == File.separatorChar) {
    		return true;
    	}
    	char next = canonicalPath.charAt(root.length());
    	return next == '/' || next == '\\' || next == File.separatorChar;
    }
    
    /**
     * Built from NSIOServer.fileSeparator because the URI has already been converted to that
     * separator when these are searched for.
     */
    private final static String dotSegment = NSIOServer.fileSeparator+"."+NSIOServer.fileSeparator;
    private final static String dotDotSegment = NSIOServer.fileSeparator+".."+NSIOServer.fileSeparator;
    
    // Resolves a path below the given root (or the default root); returns "" when it leaves the root
    public static String resolveSafePath(String input, String anyPathString, String rootPath2) {
    	// Same checks as resolveRequestPath, but no request is touched. An empty root falls back
    	// to NSIOServer.getBaseDir(), and an empty path after the dot checks returns "".
    	input = WebSocketUtil.decodeUrlParams(input);
    	
    	// The query is cut from input, not from uri, and uri is then rebuilt from input on the
    	// next step, so the cut is what takes effect.
    	String uri = input;
        
    	int spPos = input.indexOf("?");
		if (spPos >= 0) {
			input = input.substring(0, spPos);
		}
		
        uri = input.replace('/', NSIOServer.fileSeparatorChar);
        
        
        if (uri.endsWith(NSIOServer.fileSeparator+"..")
        		|| uri.endsWith(NSIOServer.fileSeparator+".")) {
        	return "";
        }
        if (uri.contains(dotSegment)) {
        	uri = com.selranex.socketjw.WebSocketUtil.replaceAll2(uri, dotSegment, NSIOServer.fileSeparator);
        }
        if (uri.contains(dotDotSegment)) {
        	uri = com.selranex.socketjw.WebSocketUtil.replaceAll2(uri, dotDotSegment, NSIOServer.fileSeparator);
        }
        if (uri.length() <= 0) {
        	return "";
        }
        
        // A root that is empty falls back to the base directory, and the same fallback root is the
        // one isWithinRoot checks against.
        if (rootPath2.length() <= 0) {
        	rootPath2 = NSIOServer.getBaseDir();
        }

        // A separator is inserted only when the URI does not already start with '/' or '\'.
        String path = rootPath2 + (uri.startsWith("/") || uri.startsWith("\\") ? "" : NSIOServer.fileSeparator)+uri;
    	File canonicalFile = new File(path);
    	
    	String canonicalFileString = path;
        try {
        	canonicalFileString = canonicalFile.getCanonicalPath();
        } catch(Exception e1) {
        }
        if (!isWithinRoot(canonicalFileString, rootPath2)) {
	        return "";
        }
        return path;
    }

    /**
     * Details that begin with "1 /w0j" close the channel with no 404 body. Details that contain
     * '<' or '>' are replaced before being placed in the HTML. Keep-alive follows the request, and
     * a request without it closes after the write.
     */
    private static void sendNotFound(ChannelHandlerContext ctx, String errDetailsPath, HttpRequest request) {
    	boolean isKeepAlive = HttpHeaders.isKeepAlive(request);
    	
        if (errDetailsPath.startsWith("1 /w0j")) {
        	if (ctx.getChannel().isOpen() || ctx.getChannel().isConnected()) {
        		com.selranex.socketjw.RequestRouter.closeChannel(ctx.getChannel());
        	}
        	return;
        }
    	if (errDetailsPath.indexOf("<") >= 0 || errDetailsPath.indexOf(">") >= 0)
    		errDetailsPath = "WRONG PATH";
    	
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
        HttpHeaders.setKeepAlive(response, isKeepAlive);
        
        response.setContent(ChannelBuffers.copiedBuffer("<!DOCTYPE html><html><head></head><body>Failure: 404\r\n<pre>"+errDetailsPath+"</pre></body></html>", CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());

        try {
        	if (ctx.getChannel().isOpen()) {
        		if (!isKeepAlive) {
	            	ctx.getChannel().write(response).addListener(WebSocketUtil.createCloseListener());
	           		return;
	           	} else {
	           		ctx.getChannel().write(response);
	           		return;
	           	}
        	} else if (ctx.getChannel().isConnected()) {
	            try {
	            	ctx.getChannel().close();
	            	return;
	            } catch(Exception ic) {
	            }
            }
        } catch(Exception ic) {
        	try {
        		if (ctx.getChannel().isConnected()) {
	            	ctx.getChannel().close();
        		}
        	} catch(Exception enn) {
        	}
        }
    }

    /**
     * A "1 /w0" anywhere in the details closes the channel silently. Every 500 is logged except
     * one whose details are exactly "5". The response always sets keep-alive off and closes after
     * the write.
     */
    public static void sendStatusError(ChannelHandlerContext ctx, HttpResponseStatus status, String errDetailsPath) {
    	if (errDetailsPath.indexOf("1 /w0") >= 0) {
        	if (ctx.getChannel().isOpen() || ctx.getChannel().isConnected()) {
        		com.selranex.socketjw.RequestRouter.closeChannel(ctx.getChannel());
        	}
        	return;
        }
    	if (HttpResponseStatus.INTERNAL_SERVER_ERROR == status && !errDetailsPath.equals("5")) {
    		com.Log.log(status+" "+errDetailsPath);
    	}
    	if (errDetailsPath.indexOf("<") >= 0 || errDetailsPath.indexOf(">") >= 0)
    		errDetailsPath = "WRONG PATH";
    	
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
        response.setContent(ChannelBuffers.copiedBuffer("<!DOCTYPE html><html><head></head><body>Failure HSF: "+status+"\r\n<pre>"+errDetailsPath+"</pre></body></html>", CharsetUtil.UTF_8));
        HttpHeaders.setKeepAlive(response, false);
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());

        try {
        	if (ctx.getChannel().isOpen()) {
        		ctx.getChannel().write(response).addListener(WebSocketUtil.createCloseListener());
           		return;
           	} else if (ctx.getChannel().isConnected()) {
            	try {
            		ctx.getChannel().close();
            		return;
            	} catch(Exception ic) {
            	}
            }
        } catch(Exception ic) {
        	try {
        		if (ctx.getChannel().isConnected()) {
	            	ctx.getChannel().close();
        		}
        	} catch(Exception enn) {
        	}
        }
    }

    /**
     * The 304 carries only a Date header and no body. Keep-alive follows the request: a request
     * without it closes after the write, and one with it leaves the connection open for the next
     * request.
     */
    private static void sendNotModified(ChannelHandlerContext ctx, HttpRequest request) { 
        DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_MODIFIED);
        setDateHeader(response);
        if (!HttpHeaders.isKeepAlive(request)) {
        	try {
	    		if (ctx.getChannel().isOpen()) {
		    		HttpHeaders.setKeepAlive(response, false);
		        	ctx.getChannel().write(response).addListener(WebSocketUtil.createCloseListener());
		    		return; 
		    		
		    	} else if (ctx.getChannel().isConnected()) {
	            	try {
	            		ctx.getChannel().close(); 
	            		return;
	            	} catch(Exception ic) {
	            	}
	            }
    		} catch(Exception ic) {
    			try {
    				if (ctx.getChannel().isConnected()) {
    					ctx.getChannel().close();
    				}
    			} catch(Exception en) {
    			}
            }
        } else {
        	try {
				if (ctx.getChannel().isOpen()) {
					HttpHeaders.setKeepAlive(response, true);
	            	ctx.getChannel().write(response);
	    			return;
	    		} else if (ctx.getChannel().isConnected()) { 
	    			try {
	    				ctx.getChannel().close();
	    				return;
	    			} catch(Exception ic) {
	    			}
	    		}
			} catch(Exception ic) {
    			try {
    				if (ctx.getChannel().isConnected()) {
    					ctx.getChannel().close();
    				}
    			} catch(Exception en) {
    			}
    		}
        }
        
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat keeps mutable state and is not
     * thread-safe. It formats in GMT with US day and month names.
     */
    private static void setDateHeader(HttpResponse response) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        Calendar time = new GregorianCalendar();
        response.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime()));
    }


    /**
     * Expires is set to now plus cacheMaxAge, which is one day at the default of 86400.
     * Cache-Control still says no-cache and must-revalidate, so clients revalidate and can get the
     * 304 path. Last-Modified uses the file time that messageReceived compares at second
     * precision.
     */
    private static void setCacheHeaders(HttpResponse response, File fileToCache) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Date header
        Calendar time = new GregorianCalendar();
        
        response.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime()));

        // Add cache headers
        time.add(Calendar.SECOND, cacheMaxAge);
        response.headers().set(HttpHeaders.Names.EXPIRES, dateFormatter.format(time.getTime()));
        response.headers().set(HttpHeaders.Names.CACHE_CONTROL, "no-cache, must-revalidate, private, max-age=" + cacheMaxAge);
        response.headers().set(HttpHeaders.Names.LAST_MODIFIED, dateFormatter.format(new Date(fileToCache.lastModified())));
    }

    // Sets Date, Expires, Cache-Control and Last-Modified for a response that expires in the given seconds
    public static void setExpiresHeaders(HttpResponse response, int expiresIn, String additional) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        Calendar time = new GregorianCalendar();
        String dat = dateFormatter.format(time.getTime());
        response.headers().set(HttpHeaders.Names.DATE, dat);
        // For zero or a negative value, the Expires set just above is overwritten with "0" at the
        // end of the branch. A positive value gives now plus that many seconds. With 0 and
        // "no-cache, no-store, must-revalidate, ", Cache-Control becomes "no-cache, no-store,
        // must-revalidate, private, max-age=0". Last-Modified is always the current time.
        if (expiresIn <= 0) {
        	if (expiresIn == 0)
            	response.headers().set(HttpHeaders.Names.EXPIRES, dat);
        	else {
        		time.add(Calendar.SECOND, expiresIn);
            	response.headers().set(HttpHeaders.Names.EXPIRES, dateFormatter.format(time.getTime()));
        	}
            response.headers().set(HttpHeaders.Names.EXPIRES, "0");
        } else {
        	time.add(Calendar.SECOND, expiresIn);
        	response.headers().set(HttpHeaders.Names.EXPIRES, dateFormatter.format(time.getTime()));
        }
        response.headers().set(HttpHeaders.Names.CACHE_CONTROL, additional+"private, max-age="+expiresIn);
        response.headers().set(HttpHeaders.Names.LAST_MODIFIED, dat);
    }

    // Sets Content-Type by file extension; returns {text type, cacheable}
    private static boolean[] setContentType(HttpResponse response, File file) {
    	String contentTypeS = "text/plain; charset=UTF-8";
    	boolean htmlMime = false;
    	String filePath = file.getPath().toLowerCase();
    	boolean cacheable = false;
    	
    	// NSIOServer.userMimeTypes is a flat list of suffix/type pairs checked before the built-in
    	// table, and the first matching suffix wins. A trailing suffix with no type stops the
    	// search. An empty type returns {false, false} without setting Content-Type. For text
    	// types only html, css and javascript (read at offset 5, after "text/") count as
    	// cacheable. "text/css; charset=UTF-8" gives {true, true}.
    	String[] userTypes = NSIOServer.userMimeTypes;
    	if (userTypes != null) {
    		for (int i=0; i<userTypes.length; i+=2) {
    			if (filePath.endsWith(userTypes[i])) {
    				if (i+1 >= userTypes.length) {
    					break;
    				}
    				String fileMime = userTypes[i+1];
    				if (fileMime == null || fileMime.length() <= 0) {
    					return new boolean[] {false, false};
    				} else {
    					response.headers().set(HttpHeaders.Names.CONTENT_TYPE, fileMime);
        				htmlMime = fileMime.startsWith("text/");
        				if (htmlMime) {
        					cacheable = fileMime.startsWith("html", 5) 
            						|| fileMime.startsWith("css", 5)
            						|| fileMime.startsWith("javascript", 5);
        				} else {
        					cacheable = fileMime.startsWith("image/") 
            						|| fileMime.startsWith("font/");
        				}
        				return new boolean[] {htmlMime, cacheable};
    				}
    			}
    		}
    	}
    	
    	// The path was lowercased, so ".PNG" matches ".png". Suffixes are exact, so ".woff" and
    	// ".woff2" are told apart. An unknown suffix takes the default type. ".prn" becomes text
    	// only when NSIOServer.prnAsText is set; otherwise it takes the default type, and it
    	// counts as text only if that type starts with "text/".
    	if (filePath.endsWith(".js")) {
			contentTypeS = "text/javascript";
			htmlMime = true;
			cacheable = true;
		} else if (filePath.endsWith(".html")) {
            contentTypeS = "text/html; charset=UTF-8";
            htmlMime = true;
            cacheable = true;
        } else if (filePath.endsWith(".htm")) {
            contentTypeS = "text/html; charset=UTF-8";
            htmlMime = true;
            cacheable = true;
        } else if (filePath.endsWith(".pdf")){
        	contentTypeS = "application/pdf";
        } else if (filePath.endsWith(".css")){
        	contentTypeS = "text/css";
        	htmlMime = true;
            cacheable = true;
        } else if (filePath.endsWith(".exe") || filePath.endsWith(".bat") || filePath.endsWith(".cmd")){
        	contentTypeS = "application/octet-stream";
        } else if (filePath.endsWith(".php") || filePath.endsWith(".perl")){
        	contentTypeS = "application/octet-stream";
        } else if (filePath.endsWith(".jar")){
        	contentTypeS = "application/java-archive";
        } else if (filePath.endsWith(".png")){
        	contentTypeS = "image/png";
        	cacheable = true;
        } else if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")){
        	contentTypeS = "image/jpeg";
        	cacheable = true;
        } else if (filePath.endsWith(".ico")){
        	contentTypeS = "image/x-icon";
        	cacheable = true;
        } else if (filePath.endsWith(".swf")){
        	contentTypeS = "application/x-shockwave-flash";
        	cacheable = true;
        } else if (filePath.endsWith(".jnlp")){
        	contentTypeS = "application/x-java-jnlp-file";
        	cacheable = true;
        } else if (filePath.endsWith(".doc")) {
            contentTypeS = "application/msword";
        } else if (filePath.endsWith(".zip")) {
        	contentTypeS = "application/zip";
        } else if (filePath.endsWith(".aiff")) {
        	contentTypeS = "audio/aiff";
        } else if (filePath.endsWith(".midi")) {
        	contentTypeS = "audio/midi";
        } else if (filePath.endsWith(".mp3")) {
        	contentTypeS = "audio/mpeg3";
        } else if (filePath.endsWith(".wav")) {
        	contentTypeS = "audio/x-wav";
        } else if (filePath.endsWith(".gif")) {
        	contentTypeS = "image/gif";
        	cacheable = true;
        } else if (filePath.endsWith(".tiff")) {
        	contentTypeS = "image/tiff";
        	cacheable = true;
        } else if (filePath.endsWith(".otf")) {
        	contentTypeS = "font/opentype";
        	cacheable = true;
        } else if (filePath.endsWith(".ttf")) {
        	contentTypeS = "font/truetype";
        	cacheable = true;
        } else if (filePath.endsWith(".eot")) {
        	contentTypeS = "application/vnd.ms-fontobject";
        	cacheable = true;
        } else if (filePath.endsWith(".woff")) {
        	contentTypeS = "font/woff";
        	cacheable = true;
        } else if (filePath.endsWith(".woff2")) {
        	contentTypeS = "font/woff2";
        	cacheable = true;
        } else if (filePath.endsWith(".txt")){
        	contentTypeS = "text/plain; charset=UTF-8";
        	htmlMime = true;
        } else if (filePath.endsWith(".asc")){
        	contentTypeS = "text/plain";
        	htmlMime = true;
        } else if (filePath.endsWith(".prn")){
        	if (NSIOServer.prnAsText) {
        		contentTypeS = "text/plain";
            	htmlMime = true;
        	} else {
        		contentTypeS = NSIOServer.defaultMimeType;
        		if (contentTypeS.startsWith("text/"))
        			htmlMime = true;
        	}
        } else if (filePath.endsWith(".xml")){
        	contentTypeS = "text/xml";
        	htmlMime = true;
        } else if (filePath.endsWith(".avi")) {
        	contentTypeS = "video/avi";
        } else if (filePath.endsWith(".mov")) {
        	contentTypeS = "video/quicktime";
        } else if (filePath.endsWith(".mpeg")) {
        	contentTypeS = "video/mpeg";
        } else if (filePath.endsWith(".mp4")) {
        	contentTypeS = "video/mp4";
        } else if (filePath.endsWith(".m3u")) {
        	contentTypeS = "audio/mpeg-url";
        } else if (filePath.endsWith(".ogv")) {
        	contentTypeS = "video/ogg";
        } else if (filePath.endsWith(".ogg")) {
        	contentTypeS = "application/x-ogg";
        } else if (filePath.endsWith(".flv")) {
        	contentTypeS = "video/x-flv";
        } else {
        	contentTypeS = NSIOServer.defaultMimeType;
        }
        // An empty type, which can only come from the default type, leaves Content-Type unset but
        // still returns the flags.
        if (contentTypeS.length() <= 0)
        	return new boolean[] {htmlMime, cacheable};
        response.headers().set(HttpHeaders.Names.CONTENT_TYPE, contentTypeS);
        return new boolean[] {htmlMime, cacheable};
    }

    /**
     * The result is true for text types other than text/plain, whether or not the header was
     * already present. "text/html" gives true, "text/plain" false and "application/json" false.
     */
    public static boolean setContentTypeIfAbsent(HttpResponse response, String contentType) {
    	boolean htmlMime = contentType.startsWith("text/") && !contentType.startsWith("text/plain");
    	
    	if (response.headers().get(HttpHeaders.Names.CONTENT_TYPE) == null) {
    		try {
    			response.headers().set(HttpHeaders.Names.CONTENT_TYPE, contentType);
			} catch(Exception starterror) {
				com.Log.log("Header set err 4: "+starterror.getMessage());
			}
    	}
    	
    	return htmlMime;
    }

    private static void applyBrowserHeaders(HttpResponse response) {
    	applyHeaders(browserHeaders, response);
    }
    /**
     * The html5 set is applied only when headersBinForHtml5 is on. A null array is skipped inside
     * applyHeaders.
     */
    public static void applyHtml5Headers(HttpResponse response) {
    	if (NSIOServer.headersBinForHtml5)
    		applyHeaders(html5Headers, response);
    }
    /**
     * Each element is a String[2] of name and value. A header already on the response is never
     * overridden, so headers set earlier take precedence over the static ones.
     */
    private static void applyHeaders(Object[] headers, HttpResponse response) {
    	if (headers == null)
    		return;
    	if (headers.length > 0) {
    		for (int i=0; i<headers.length; i++) {
       		 	String[] header = (String[])headers[i];
       		 	if (response.headers().get(header[0]) == null) {
           	 		try {
           	 			response.headers().set(header[0], header[1]);
           	 		} catch(Exception starterror) {
           	 			com.Log.log("Header set err 5: "+starterror.getMessage());
           	 		}
       		 	}	
        	}
        }
    }

    /**
     * Parses newline-separated "Name: value" or "Name=value" lines and splits each at whichever of
     * ':' and '=' comes first. "X-Frame-Options: DENY" gives "X-Frame-Options" and "DENY", and
     * "A=b:c" gives "A" and "b:c". Names prefixed "BROWSER_ONLY " or "HTML5_ONLY " go to one set
     * only. Input with no usable line deletes both sets.
     */
    public static void setStaticHeaders(String headersStr) {
    	
    	String[] hdrs = WebSocketUtil.splitOnChar(headersStr, '\n');
    	
    	// NSIOServer.cacheLock keeps two concurrent calls from interleaving. Readers take no lock
    	// and see either the old array or the new one, because each field is assigned a completed
    	// array.
    	synchronized(NSIOServer.cacheLock) {
		    	
		    	
		    	// The first pass trims CR characters and spaces in place and counts the lines
		    	// longer than 2 characters that have ':' or '=' after position 0. The count sizes
		    	// the array filled by the second pass.
		    	int c = 0;
		    	 for (int i=0; i<hdrs.length; i++) {
		    		 while (hdrs[i].startsWith("\r")) {
		    			 hdrs[i] = hdrs[i].substring(1);
		    		 }
		    		 while (hdrs[i].endsWith("\r")) {
		    			 hdrs[i] = hdrs[i].substring(0, hdrs[i].length()-1);
		    		 }
		    		 while (hdrs[i].startsWith(" ")) {
		    			 hdrs[i] = hdrs[i].substring(1);
		    		 }
		    		 while (hdrs[i].endsWith(" ")) {
		    			 hdrs[i] = hdrs[i].substring(0, hdrs[i].length()-1);
		    		 }
		    		 if (hdrs[i].length() > 2 && (hdrs[i].indexOf("=") > 0 || hdrs[i].indexOf(":") > 0)) {
		    			 c++;
		    		 }
		    	 }
		    	 
		    	if (c <= 0) {    // no headers -> delete
		    		if (browserHeaders != null) {
		    			com.Log.log("Static browser headers deleted.");
		    			headersHash = "";
		    			browserHeaders = null;
		    		}
		    		if (html5Headers != null) {
		    			com.Log.log("Static html5 headers deleted."); 
		    			html5Headers = null;
		    		}
		    		return;
		    	}
		    	 
		    	 Object[] newHeadersAll = new Object[c];
		    	 
		    	 int j = 0;
		    	 for (int i=0; i<hdrs.length; i++) {
		    		 if (hdrs[i].length() > 2) {
		    			 int p1 = hdrs[i].indexOf("=");
		    			 int p2 = hdrs[i].indexOf(":");
		    			 // With both separators present the earlier one is used. With only ':'
		    			 // present, p2 is used. A separator at position 0 leaves p1 at 0 and the
		    			 // line is skipped.
		    			 if (p1 > 0 && p2 > 0) {
		    				 p1 = p2 < p1 ? p2 : p1;
		    			 } else if (p1 <= 0) {
		    				 p1 = p2;
		    			 }
		    			 if (p1 > 0) {
		    				 String name = hdrs[i].substring(0, p1);
		    				 while (name.endsWith(" ")) {
		    					 name = name.substring(0, name.length()-1);
		    				 }
		    				 String value = hdrs[i].substring(p1+1);
		    				 while (value.startsWith(" ")) {
		    					 value = value.substring(1);
		    				 }
		    				 String[] newpair = new String[2];
		    				 newpair[0] = name;
		    				 newpair[1] = value;
		    				 // A name that trims to nothing leaves its slot unused. The array is
		    				 // then cut to j entries below.
		    				 if (name.length() > 0) {
		    					 newHeadersAll[j] = (Object)newpair;
		    					 j++;
		    				 }
		    			 }
		    		 }
		    	 }
		    	 if (j <= 0) {
		    		 if (browserHeaders != null) {
		    			 com.Log.log("Static headers deleted.");
		    	    	 headersHash = "";
		    			 browserHeaders = null;
		    		 }
		    		 if (html5Headers != null) {
		    			 com.Log.log("Static html5 headers deleted."); 
		    			 html5Headers = null;
		    		 }
		    		 return;
		    	 }
		    	 
		    	 Object[] headerObjs = newHeadersAll;  // remove dummies
		    	 if (headerObjs.length > j) {
		    		 headerObjs = new Object[j];
		    		 for (int k=0; k<j; k++)
		    			 headerObjs[k] = newHeadersAll[k];
		    	 }
		    	 // An unprefixed header counts toward both sets. Equal totals for both mean that
		    	 // no header had a prefix.
		    	 int countBrowser = 0;
		    	 int countHtml5 = 0;
		    	 for (int k=0; k<headerObjs.length; k++) {
		    		 String[] newHdr = (String[])headerObjs[k];
		    		 if (newHdr[0].startsWith("BROWSER_ONLY ")) {
		    			 countBrowser++;
		    		 } else if (newHdr[0].startsWith("HTML5_ONLY ")) {
		    			 countHtml5++;
		    		 } else {
		    			 countBrowser++;
		    			 countHtml5++;
		    		 }
		    	 }
		    	 // The one shared array serves both sets. headersHash becomes the decimal hashCode
		    	 // of all names and values concatenated, and that value is appended to ETags.
		    	 if (countBrowser == headerObjs.length && countHtml5 == headerObjs.length) {	// no prefixed headers: the same set is used for both
		    		 try {
		    			 String hashStr = "";
		    			 for (int i=0; i<headerObjs.length; i++) {
		    				 String[] h = (String[])headerObjs[i];
		    	    		 hashStr+=h[0]+h[1];
		    	    	 }
		    	    	 if (hashStr.length() > 0) {
		    	    		 String curWH = new StringBuilder().append(hashStr.hashCode()).toString();
		    	    		 if (curWH.length() > 0) {
		    	    			 headersHash = curWH;
		    	    		 }
		    	    	 }
		    		 } catch(Exception stringhasher) {
		    		 }
		    		 browserHeaders = headerObjs;
		    		 html5Headers = headerObjs;
		    		 
		    		 String headersLog = "";
				        	
		    		 for (int i=0; i<headerObjs.length; i++) {
		    			 String[] h = (String[])headerObjs[i];
		    	         if (h != null)
		    	        	 headersLog+=h[0]+": "+h[1]+"\r\n";
		    	     }
		    	     com.Log.log("Static headers browser and html5 were set. \r\n"+headersLog+"\r\n");
		    	     
		    	 } else {
		    		 // For the browser set, a prefixed name is stripped into a new pair, so the
		    		 // shared pair keeps its prefix. A name of 2 characters or fewer after
		    		 // stripping is dropped. headersHash is then computed from the browser set
		    		 // only.
		    		 if (countBrowser <= 0) {
		    			 if (browserHeaders != null) {
		    				 com.Log.log("Static headers deleted.");
		    				 headersHash = "";
		    				 browserHeaders = null; 
		    			 }
		    		 } else {
		    			 Object[] newHdr2 = new Object[countBrowser];
		    			 int indr = 0;
		    			 for (int k=0; k<headerObjs.length; k++) {
				    		 String[] newHdr = (String[])headerObjs[k];
				    		 if (newHdr[0].startsWith("BROWSER_ONLY ")) {
				    			 // The prefix is stripped on a copy, and names of 2 characters or
				    			 // less after stripping are dropped.
				    			 String strippedName = newHdr[0].substring("BROWSER_ONLY ".length());
				    			 if (strippedName.length() > 2) {
				    				 newHdr2[indr++] = new String[] {strippedName, newHdr[1]};
				    			 }
				    		 } else if (!newHdr[0].startsWith("HTML5_ONLY ")) {
				    			 newHdr2[indr++] = headerObjs[k];
				    		 }
				    	 }
		    			 if (indr == 0) {
		    				 if (browserHeaders != null) {
			    				 com.Log.log("Static browser headers deleted.");
			    				 headersHash = "";
			    				 browserHeaders = null; 
			    			 }
		    			 } else {
		    			 	Object[] browserObjs = newHdr2;
		    			 	if (browserObjs.length > indr) {
		    					 browserObjs = new Object[indr];
		    					 for (int k=0; k<indr; k++)
		    						 browserObjs[k] = newHdr2[k];
		    			 	}
		    			 	
		    			 	try {
				    			 String hashStr = "";
				    			 for (int i=0; i<browserObjs.length; i++) {
				    				 String[] h = (String[])browserObjs[i];
				    	    		 hashStr+=h[0]+h[1];
				    	    	 }
				    	    	 if (hashStr.length() > 0) {
				    	    		 String curWH = new StringBuilder().append(hashStr.hashCode()).toString();
				    	    		 if (curWH.length() > 0) {
				    	    			 headersHash = curWH;
				    	    		 }
				    	    	 }
				    		} catch(Exception stringhasher) {
				    		}
		    			 	browserHeaders = browserObjs;
		    			 	String headersLog = "";
					        
		    			 	for (int i=0; i<browserObjs.length; i++) {
					    			 Object obh = browserObjs[i];
					    			 if (obh != null) {
					    		 		String[] h = (String[])obh;
					    		 		headersLog+=h[0]+": "+h[1]+"\r\n";
					    			 }
					    	     }
					    	     com.Log.log("Static headers for browser were set. \r\n"+headersLog+"\r\n");
		    			}
		    		 }
		    		 if (countHtml5 <= 0) {
		    			 if (html5Headers != null) {
		    				 com.Log.log("Static html5 headers deleted."); 
		    				 html5Headers = null; 
		    			 }
		    		 } else {
		    			 Object[] newHdr2 = new Object[countHtml5];
		    			 int indr = 0;
		    			 for (int k=0; k<headerObjs.length; k++) {
				    		 String[] newHdr = (String[])headerObjs[k];
				    		 // Unlike the browser branch, the "HTML5_ONLY " prefix is removed in
				    		 // place in the pair itself. A name of 2 characters or fewer after
				    		 // stripping is dropped. html5 headers do not affect headersHash.
				    		 if (newHdr[0].startsWith("HTML5_ONLY ")) {
				    			 newHdr[0] = newHdr[0].substring("HTML5_ONLY ".length());
				    			 if (newHdr[0].length() > 2) {
				    				 newHdr2[indr++] = headerObjs[k];
				    			 }
				    		 } else if (!newHdr[0].startsWith("BROWSER_ONLY ")) {
				    			 newHdr2[indr++] = headerObjs[k];
				    		 }
				    	 }
		    			 if (indr == 0) {
		    				 if (html5Headers != null) {
			    				 com.Log.log("Static html5 headers deleted."); 
			    				 html5Headers = null; 
			    			 }
		    			 } else {
		    				 Object[] headerObjs2 = newHdr2;
		    				 if (headerObjs2.length > indr) {
		    					 headerObjs2 = new Object[indr];
		    					 for (int k=0; k<indr; k++)
		    						 headerObjs2[k] = newHdr2[k];
		    				 }
		    				 html5Headers = headerObjs2;
		    				 String headersLog = "";
						        
		    				 for (int i=0; i<headerObjs2.length; i++) {
					    			 Object obh = headerObjs2[i];
					    			 if (obh != null) {
					    		 		String[] h = (String[])obh;
					    		 		headersLog+=h[0]+": "+h[1]+"\r\n";
					    			 }
					    	     }
					    	     com.Log.log("Static headers for html5 were set. \r\n"+headersLog+"\r\n");
		    			 }
		    			 
		    		 }
		    	 }
     		
     	}
    }
	/**
	 * Clears the CGI task and the channel attachment, so chunks of a later request are not offered
	 * to an old buffer. channelClosed calls it after closing the task and the transfer.
	 */
	public final void resetContext(ChannelHandlerContext ctx) {
		cgiTask = null;
		if (ctx != null) {
			try {
				ctx.getChannel().setAttachment(null);
			} catch(Exception ign) {
			}
		}
	}
	public static void sendRedirect(ChannelHandlerContext ctx, String redirectUri) {
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.MOVED_PERMANENTLY);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
		
		if (redirectUri == null) {
			redirectUri = "./";
		}
		// relative targets are prefixed with "../" for each directory level
		if (!redirectUri.startsWith("https://") && !redirectUri.startsWith("http://")) {
			String[] split = redirectUri.split("/");
			int dirs = split.length - 2;
			String relUp = "";
			for (int c=0; c<dirs; c++) {
				relUp += "../";
			}
			if (relUp.length() > 0)
				redirectUri = relUp + redirectUri;
		}
		
		try {
        	response.headers().set(HttpHeaders.Names.LOCATION, redirectUri);
        } catch(Exception e2) {
        	redirectUri = "https://";
        	response.headers().set(HttpHeaders.Names.LOCATION, redirectUri);
        }
        HttpHeaders.setKeepAlive(response, false);

		response.headers().set("Refresh", "0; URL="+redirectUri);
		response.setContent(ChannelBuffers.copiedBuffer("<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0; URL="+redirectUri+"\"><title>301 Moved Temporarily</title></head><body><h1>Moved Temporarily</h1></body></html>", CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());

		// The response is serialized by hand. Its text form (lines ended by CRLF on every system)
		// minus everything up to the first CRLF becomes the header block, which is ended by a blank
		// line and followed by the body bytes. The connection closes after the write.
		String strResponse = response.toString().replace(StringUtil.NEWLINE, "\r\n");
		// The text up to and including the first CRLF is cut off. If the text has no CRLF at all,
		// it is kept whole.
		int splitFirst = strResponse.indexOf("\r\n");
		if (splitFirst >= 0) strResponse = strResponse.substring(splitFirst+2);
 
		if (!strResponse.endsWith("\r\n")) strResponse+="\r\n";
		if (!strResponse.endsWith("\r\n\r\n")) strResponse+="\r\n";
		byte[] txtBytes = null;
		try {txtBytes = strResponse.getBytes("UTF-8");} catch(Exception ign) {}	    				
		// copiedBuffer is heap-backed with an array offset of 0, so array() together with
		// readableBytes gives exactly the body bytes. The combined bytes are written as a raw
		// ChannelBuffer rather than as an HttpResponse object.
		try {byte[] saving2 = response.getContent().array();
		int cntLnn2 = response.getContent().readableBytes();
		if (cntLnn2 > 0) {
			byte[] newTxtBytes = new byte[txtBytes.length + cntLnn2];
			System.arraycopy(txtBytes, 0, newTxtBytes, 0, txtBytes.length);
			System.arraycopy(saving2, 0, newTxtBytes, txtBytes.length, cntLnn2);
			txtBytes = newTxtBytes;
			saving2 = null;
		}
		} catch(Exception ign) {}
		strResponse = null;
		ChannelBuffer cbOut = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, txtBytes);
		
		Channel channel = ctx.getChannel();
		if (channel.isOpen()) {    			
			channel.write(cbOut).addListener(WebSocketUtil.createCloseListener());
    		return;
        } else if (channel.isConnected()) {
        	channel.close();
    	}
	}

	/**
	 * Sends a 500 whose HTML body names host:port after the additional text, serialized by hand in
	 * the same way as sendRedirect. The connection closes after the write.
	 */
	public static void sendServerUnavailable(Channel channel, String host, int port, String additional) {
		
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
		HttpHeaders.setKeepAlive(response, false);
		response.setContent(ChannelBuffers.copiedBuffer("<!DOCTYPE html><html><head><title>SERVER NOT AVAILABLE</title></head><body><h1>"+
					additional+"TARGET SERVER NOT AVAILABLE<br />&nbsp;&nbsp;&nbsp;"+host+":"+port+
					"</h1></body></html>", CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());
		String strResponse = response.toString().replace(StringUtil.NEWLINE, "\r\n");
		int splitFirst = strResponse.indexOf("\r\n");
		if (splitFirst >= 0) strResponse = strResponse.substring(splitFirst+2);
 
		if (!strResponse.endsWith("\r\n")) strResponse+="\r\n";
		if (!strResponse.endsWith("\r\n\r\n")) strResponse+="\r\n";
		byte[] txtBytes = null;
		try {txtBytes = strResponse.getBytes("UTF-8");} catch(Exception ign) {}	    				
		try {byte[] saving2 = response.getContent().array();
			int cntLnn2 = response.getContent().readableBytes();
			if (cntLnn2 > 0) {
				byte[] newTxtBytes = new byte[txtBytes.length + cntLnn2];
				System.arraycopy(txtBytes, 0, newTxtBytes, 0, txtBytes.length);
				System.arraycopy(saving2, 0, newTxtBytes, txtBytes.length, cntLnn2);
				txtBytes = newTxtBytes;
				saving2 = null;
			}
		} catch(Exception ign) {}
		strResponse = null;
		ChannelBuffer cbOut = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, txtBytes);
		
		if (channel.isOpen()) {
			channel.write(cbOut).addListener(WebSocketUtil.createCloseListener());
			return;
		} else if (channel.isConnected()) {
			try {
            	channel.close();
            	return;
            } catch(Exception ic) {
            }
        }
	}
	
	/**
	 * When channel is null the context's channel is used, so at least one of the two must be
	 * given. The HTML is sent as 200 with no-cache headers and keep-alive off, serialized by hand
	 * like sendRedirect, and the connection closes after the write.
	 */
	public static void sendHtml(Channel channel, String content, ChannelHandlerContext ctx) {
		if (channel == null && ctx != null) {
			channel = ctx.getChannel();
		}
		
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
		setExpiresHeaders(response, 0, "no-cache, no-store, must-revalidate, ");
		HttpHeaders.setKeepAlive(response, false);
		
		// HSTS is added only when configured, autoPortFlag is off, and the channel has an
		// SslHandler or active sessions. When no SslHandler is present the pipeline is cast to
		// HttpPipeline, so it must be one.
		if (NSIOServer.hstsHeader.length() > 0 && !NSIOServer.autoPortFlag
				&& (channel.getPipeline().get(SslHandler.class) != null || ((HttpPipeline)channel.getPipeline()).activeSessions > 0)) {
			response.headers().set("Strict-Transport-Security", NSIOServer.hstsHeader);
		}
		
		response.setContent(ChannelBuffers.copiedBuffer(content, CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());
		
		String strResponse = response.toString().replace(StringUtil.NEWLINE, "\r\n");
		int splitFirst = strResponse.indexOf("\r\n");
		if (splitFirst >= 0) strResponse = strResponse.substring(splitFirst+2);
 
		if (!strResponse.endsWith("\r\n")) strResponse+="\r\n";
		if (!strResponse.endsWith("\r\n\r\n")) strResponse+="\r\n";
		byte[] txtBytes = null;
		try {txtBytes = strResponse.getBytes("UTF-8");} catch(Exception ign) {}	    				
		try {byte[] saving2 = response.getContent().array();
			int cntLnn2 = response.getContent().readableBytes();
			if (cntLnn2 > 0) {
				byte[] newTxtBytes = new byte[txtBytes.length + cntLnn2];
				System.arraycopy(txtBytes, 0, newTxtBytes, 0, txtBytes.length);
				System.arraycopy(saving2, 0, newTxtBytes, txtBytes.length, cntLnn2);
				txtBytes = newTxtBytes;
				saving2 = null;
			}
		} catch(Exception ign) {}
		strResponse = null;
		ChannelBuffer cbOut = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, txtBytes);
		
		if (channel.isOpen()) {
			channel.write(cbOut).addListener(WebSocketUtil.createCloseListener());
			return;
		} else if (channel.isConnected()) {
			channel.close();
        }
	}
	
	/**
	 * A null channel is ignored. Otherwise a plain-text 403 is written and the connection closes
	 * after it. If the write throws, a still-connected channel is closed.
	 */
	public static void sendForbidden(Channel channel) {
		if (channel == null) {
			return;
		}
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=UTF-8");
		response.setContent(ChannelBuffers.copiedBuffer("Failure: "+HttpResponseStatus.FORBIDDEN, CharsetUtil.UTF_8));
        HttpHeaders.setKeepAlive(response, false);
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        
        try {
        	if (channel.isOpen()) {
            	channel.write(response).addListener(WebSocketUtil.createCloseListener());
               	return;
            } else if (channel.isConnected()) {
        		try {
        			channel.close();
                	return;
                } catch(Exception ic) {
                }
            }
        } catch(Exception ic) {
        	try {
        		if (channel.isConnected()) {
	            	channel.close();
        		}
        	} catch(Exception enn) {
        	}
        }
	}
	
	    
	/**
	 * Both connect and disconnect changes take the same path.
	 */
	@Override
	public final void handleStateChange(ChannelHandlerContext ctx, boolean isConnected) {
		// Any state change wakes a running CGI task that waits for the channel to take more data.
		if (cgiTask != null) {
			try {
				this.cgiTask.signalWaiter();
			} catch(Exception ectsk) {}
		}
		
	}
	@Override
	public final void stop() {
	}

	// Wraps a buffer as one HTTP chunk when chunked transfer is used.
	public static ChannelBuffer toChunk(ChannelBuffer buffer, boolean chunked) {
		if (chunked) {
			// The size line holds the readable byte count in hex. A 300-byte buffer becomes
			// "12c\r\n" plus the data plus "\r\n". The data buffer is wrapped rather than copied,
			// so its readable bytes must not change before the write.
			ChannelBuffer sized = ChannelBuffers.wrappedBuffer(new ChannelBuffer[] {ChannelBuffers.copiedBuffer(Integer.toHexString(buffer.readableBytes())
					+ "\r\n", CharsetUtil.UTF_8), buffer});
			return ChannelBuffers.wrappedBuffer(new ChannelBuffer[] {sized, chunkCrlf});
		}
		return buffer;
	}

	// Formats a string as one HTTP chunk when chunked transfer is used.
	public static String toChunk(String text, boolean chunked) {
		if (chunked) {
			// The size is text.length() in chars. It equals the chunk's byte size only when every
			// character encodes to a single byte. "hello" gives "5\r\nhello\r\n".
			return Integer.toHexString(text.length()) + "\r\n" + text + "\r\n";
		}
		return text;
	}

	/**
	 * '&' is replaced first so that the '&' in the entities added afterwards is not escaped again.
	 * For example, a&b" becomes "a&amp;b&quot;".
	 */
	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
