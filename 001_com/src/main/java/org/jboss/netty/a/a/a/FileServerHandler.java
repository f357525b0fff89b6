/*
 * Serves files from a root directory over HTTP as an upstream handler in a Netty 3 pipeline. It
 * also handles redirects, conditional requests, single byte ranges, error pages, and handing
 * requests to a CGI runner thread. messageReceived turns each request URI into a path under
 * rootPath with splitQuery and resolvePath. It then sends a redirect or error page, starts
 * handleCgi, or writes headers from buildFileResponse and gives the open file to
 * FileReleaseListener. Body chunks that follow a request are passed to a runner object stored as
 * the channel attachment. Instance state (closed, cgiRunner, cgiProcess) is guarded by lock. The
 * static header arrays and headersHash are replaced by setStaticHeaders and read on every file
 * response.
 */
package org.jboss.netty.a.a.a;

import com.Log;
import com.selranex.socketjw.ChannelPipelineImpl;
import com.selranex.socketjw.ChannelProvider;
import com.selranex.socketjw.ChannelUtil;
import com.selranex.socketjw.Config;
import com.selranex.socketjw.ConfigurablePipeline;
import com.selranex.socketjw.HttpPipeline;
import com.selranex.socketjw.codec.TextCodec;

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
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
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
import org.jboss.netty.util.CharsetUtil;
import org.jboss.netty.util.internal.StringUtil;

public final class FileServerHandler extends SimpleChannelUpstreamHandler implements ChannelProvider {
	
	boolean secure = false;
    
    /**
     * Directory that request paths are resolved under. It is public and replaced by
     * setThirdFilePath. resolvePath returns "" for any path whose canonical form does not begin
     * with this string.
     */
    public String rootPath = "";
    /**
     * Set only by enableStrictTransport; applyStrictTransport checks it before adding
     * Strict-Transport-Security to a text response.
     */
    private boolean strictTransport = false;
    private boolean writeBlocked = false;
    /**
     * Starts true and is cleared only when setThirdFilePath installs a per-domain root directory.
     */
    private boolean useDefaultRoot = true;
    
    /**
     * Monitor for closed, exceptionHandled, cgiRunner, cgiProcess and the swap of the channel
     * attachment during chunk handling.
     */
    Object lock = new Object();
    
    /**
     * Flips to true once, in channelClosed. handleCgi reads it and starts no CGI thread once it is
     * set.
     */
    volatile boolean closed=false;
	
    /**
     * Shared by all handlers. 86400 seconds is one day; setFileCacheHeaders uses it both for the
     * Expires offset and for Cache-Control max-age.
     */
    public static int maxAgeSeconds = 86400;
    private Object cgiLock = new Object();

    
    /**
     * Taken and cleared under lock before being passed to e.access$1000: with 4 for HEAD requests
     * and with 5 in channelClosed.
     */
    e cgiProcess = null;
    /**
     * Runner of the current CGI request. Its h_2 field holds the object that receives request body
     * chunks. channelClosed and clearChannelState set this field to null.
     */
    g cgiRunner = null;
    
    /**
     * Both fallback paths are built with resolvePath, and doubled separators are collapsed. They
     * are used only if the file exists at request time.
     */
    private String indexNotFoundPath = "";
    private String fileNotFoundPath = "";
    
	/**
	 * The argument is not read. Every call sets both strictTransport and writeBlocked to true.
	 */
	protected final void enableStrictTransport(boolean keys) {
		this.writeBlocked = this.strictTransport = true;
	}
	
	protected final void setWriteBlocked(boolean b) {
		this.writeBlocked = b;
	}
	
	/**
	 * Installs a per-domain root. The key decodes as UTF-8 text and is looked up in files. Element
	 * 2 of the entry must be an absolute directory path, which is created if it does not exist.
	 */
	protected final void setThirdFilePath(final String dot, final ConcurrentHashMap<String, Object[]> files) {
		try {
			// TextCodec.decode gives raw bytes. Any decoding failure, or an entry that is not a
			// String at index 2, ends up in the outer catch, which only logs.
			String domain = new String(TextCodec.decode(dot), "UTF-8");
			Object[] filesArray = null;
			// Names starting with "/~~" are stored under "localhost" plus the name, matching the
			// keys messageReceived builds as "localhost/~~"+domain.
			if(domain.startsWith("/~~")) {
				filesArray = files.get("localhost"+domain);
	    	} else {
	    		filesArray = files.get(domain);
	    	}
			if(filesArray!=null) {
				String path =(String)filesArray[ 2];
	    		// Only absolute forms are accepted: a drive form whose second char starts ":\"
	    		// (e.g. "C:\site") or a leading "/". A relative path leaves the root unchanged
	    		// without a log line.
	    		if(path.startsWith(":\\",1) || path.startsWith("/")) {    		
					final File file = new File(path);
					// The mkdirs exception is ignored, and existence is checked again. If the
					// directory still does not exist, the call only logs and the old root stays.
					if (!file.exists()) {
						try {
							file.mkdirs();
						} catch(Exception ex) {}
						if(!file.exists()) {
							Log.info("Directory can't be created: "+path);    			
							return;
						}
					} else {
						// An existing plain file at that path is refused, so a request can never
						// be resolved against a file as root.
						if (!file.isDirectory()) {
							Log.info("setThirdFilePath > Directory is a file: "+path+" can't be used, delete it before!");                
							return;
						}
					}
					String canonical = null;
					try {
						// If canonicalization fails, the handler falls back to
						// Config.defaultRootPath() and serves from there instead of the given
						// directory.
						canonical = file.getCanonicalPath();
					} catch(Exception dirE) {
						canonical = Config.defaultRootPath();
						Log.info("setThirdFilePath > Directory error: "+dirE);    
					}
					// From here on, every request on this handler resolves against the new root.
					// The two fallback pages are recomputed so they point inside it.
					this.useDefaultRoot = false;
					this.rootPath = canonical; 
					this.indexNotFoundPath = FileServerHandler.resolvePath("/indexnotfound.html", canonical, null);
					// The loop runs until no doubled separator is left, because one replace pass
					// turns three separators into two. For example, "a\\\b" becomes "a\\b" and
					// then "a\b".
					while(this.indexNotFoundPath.indexOf("\\\\")>=0) {
						this.indexNotFoundPath=this.indexNotFoundPath.replace("\\\\", "\\");
					}	
					while(this.indexNotFoundPath.indexOf("//")>=0) {
						this.indexNotFoundPath=this.indexNotFoundPath.replace("//", "/");
					}
					this.fileNotFoundPath = FileServerHandler.resolvePath("/filenotfound.html", canonical, null);
					while(this.fileNotFoundPath.indexOf("\\\\")>=0) {
						this.fileNotFoundPath=this.fileNotFoundPath.replace("\\\\", "\\");
					}	
					while(this.fileNotFoundPath.indexOf("//")>=0) {
						this.fileNotFoundPath=this.fileNotFoundPath.replace("//", "/");
					}
		    	}
			}
		}catch(final Exception e) {
			Log.info("Unspecified file error by setThirdFilePath: "+e.getMessage());
		}
	}
     
     /**
      * Stores rootPath exactly as given, without creating or canonicalizing it, and derives the
      * two fallback page paths the same way setThirdFilePath does.
      */
     public FileServerHandler(final String rootPath,final boolean secure) {
    		super();
    		this.secure = secure;
    		this.rootPath = rootPath;
			this.indexNotFoundPath = FileServerHandler.resolvePath("/indexnotfound.html", rootPath, null);
			while(this.indexNotFoundPath.indexOf("\\\\")>=0) {
				this.indexNotFoundPath=this.indexNotFoundPath.replace("\\\\", "\\");
			}	
			while(this.indexNotFoundPath.indexOf("//")>=0) {
				this.indexNotFoundPath=this.indexNotFoundPath.replace("//", "/");
			}
			this.fileNotFoundPath = FileServerHandler.resolvePath("/filenotfound.html", rootPath, null);
			while(this.fileNotFoundPath.indexOf("\\\\")>=0) {
				this.fileNotFoundPath=this.fileNotFoundPath.replace("\\\\", "\\");
			}	
			while(this.fileNotFoundPath.indexOf("//")>=0) {
				this.fileNotFoundPath=this.fileNotFoundPath.replace("//", "/");
			}
    	}
     
      /**
       * rootPath stays "" and the two fallback paths stay "", so those pages count as missing
       * until setThirdFilePath succeeds.
       */
      public FileServerHandler() {
    		super();
      }
    
    /**
     * Each element is a String[2] of name and value. The whole array is swapped by
     * setStaticHeaders, never edited in place, so a reader sees either the old set or the new one.
     */
    private static volatile Object[] browserHeaders = null;
    /**
     * Appended to every ETag, so changing the browser header set changes all ETags and old cached
     * copies stop matching If-None-Match.
     */
    private static volatile String headersHash = "";
    private static volatile Object[] html5Headers = null;
    
    /**
     * Next value handed out by nextSequence. Reads and increments happen only under sequenceLock.
     */
    private static long sequenceCounter = 1111L;
    private static final Object sequenceLock = new Object();
  	
	/**
	 * Returns values from 1111 upward. When the counter reaches Long.MAX_VALUE it is reset and
	 * 1111 is returned, so Long.MAX_VALUE itself is never returned.
	 */
	public static long nextSequence() {
		long nextSeq = 0;
  		synchronized(sequenceLock) {
  			if(Long.MAX_VALUE == sequenceCounter) {
  				sequenceCounter = 1111;
  			}
  			nextSeq = sequenceCounter++;
  		}
  		return nextSeq;
	}

  	/**
  	 * Uses Config.strictTransportHeader when it is non-empty; otherwise it uses the built-in
  	 * one-year value that includes subdomains.
  	 */
  	public static void applyStrictTransport(final FileServerHandler handler, final HttpResponse response) {
    	if(handler.strictTransport) {
    		response.headers().set("Strict-Transport-Security", Config.strictTransportHeader.length()>0 ? Config.strictTransportHeader : "max-age=31536000; includeSubDomains; preload");
    	}
    }
	
  	@Override
  	public final void messageReceived(final ChannelHandlerContext ctx, final MessageEvent event) throws ParseException {
    	// Stays 0 for chunks. For requests it is the id that keep-alive responses pass to
    	// HttpPipeline.holdKeepAlive.
    	long messageIdReceived = 0;
    	final Object msg = event.getMessage();
	        if(msg instanceof HttpRequest) {
	        	final HttpPipeline plineput = (HttpPipeline)ctx.getChannel().getPipeline();
	        	messageIdReceived = plineput.nextMessageId();
	        } else {
	        	final HttpPipeline plineput = (HttpPipeline)ctx.getChannel().getPipeline();
	        	plineput.chunkReceived();
	        }
    	// The raw 100 Continue bytes are written directly, then the expectation is removed from
    	// the message so it is not answered again further down the pipeline.
    	if ((msg instanceof HttpMessage) && HttpHeaders
                .is100ContinueExpected((HttpMessage) msg)) {
    			if (ctx.getChannel().isOpen()) {
    				// duplicate() gives the write its own reader index, so the shared static
    				// buffer stays readable for every later connection.
    				Channels.write(ctx, Channels.succeededFuture(ctx.getChannel()), continueBuffer.duplicate());
    			}
                HttpHeaders.set100ContinueExpected((HttpMessage) msg, false);
            }
        if(msg instanceof HttpRequest) {
        	final HttpRequest request = (HttpRequest)msg;
        	// With blockCompressionProxies set, any Via containing "-compression-proxy" closes the
        	// channel. Otherwise only "chrome-compression-proxy" does. The match is on the
        	// lower-cased header, and no response is sent.
        	if(Config.blockCompressionProxies||Config.blockChromeCompressionProxy) {
        		final String via = request.headers().get("Via");
	        	if(via!=null) {
	        		final String viaLcase = via.toLowerCase();
	        		if(Config.blockCompressionProxies) {
	        			if(viaLcase.indexOf("-compression-proxy")>=0) {
	        				Log.info("Compression proxy uri forbidden: "+viaLcase);
	                        ChannelUtil.close(ctx.getChannel());
	    				    return;
	        			}
	        		} else {
	        			if(viaLcase.indexOf("chrome-compression-proxy")>=0) {
	        				Log.info("Compression proxy chrome uri forbidden: "+viaLcase);
	                        ChannelUtil.close(ctx.getChannel());
	    				    return;
	        			}
	        		}  
	        	}
        	}
        	String uri = request.getUri();
			// Split from the URI before any service prefix is removed. splitted[1] holds the query
			// with its leading "?", or "". splitQuery may already rewrite the request URI here.
			final String[] splitted = splitQuery(uri, request);
			final String serviceName; 
			// URIs starting "/~-" or "/~~" carry a service name up to the next "/" at or after
			// index 4. For "/~~site/a/b.html" the service name is "/~~site" and the path becomes
			// "/a/b.html".
			if ((uri.startsWith("/~") && uri.length()>2 && (uri.charAt(2)=='-' || uri.charAt(2)=='~'))) {
				final String originalUri = uri;
				final int trailingSlashIndex = uri.indexOf("/", 4);
				if(trailingSlashIndex>=0) {
					serviceName = uri.substring(0, trailingSlashIndex);
					uri = uri.substring(trailingSlashIndex);
					request.setUri(uri);
				} else {
					serviceName = uri;
					uri = "/";
					request.setUri(uri+splitted[1]);
				}
				// For "/~~" names the domain must have a "localhost/~~"+domain entry in
				// domainFiles, or in extraDomainFiles when extra rewriting is on. Otherwise the
				// full original URI is restored and resolved as an ordinary path. "/~-" names are
				// always stripped.
				if(serviceName.charAt(2)=='~') {
					final String domain = serviceName.substring(3);
					if(Config.domainRewriteEnabled || Config.extraDomainRewriteEnabled ) {
						Object[] files = Config.domainFiles.get("localhost/~~"+domain);
						if(files==null && Config.extraDomainRewriteEnabled) {
							files = Config.extraDomainFiles.get("localhost/~~"+domain);
						}
						if(files==null) {
							// unknown domain: keep the original uri
							uri = originalUri;
							request.setUri(uri);
						}
					} else {
						uri = originalUri;
						request.setUri(uri);
					}
				}
			}
        	// Path part only. The CGI prefix checks below use this value, so they see the
        	// requested path even when the filenotfound page replaces it.
        	final String resUriPath = splitQuery(uri, null)[0];
        	// resolvePath returns "" for paths outside rootPath and for paths ending in "/." or
        	// "/.."; an empty result is answered with 403 below.
        	String finalPath = FileServerHandler.resolvePath(resUriPath, this.rootPath, request);
        	while(finalPath.indexOf("\\\\")>=0) {
        		finalPath = finalPath.replace("\\\\", "\\");
        	}
        	while(finalPath.indexOf("//")>=0) {
        		finalPath = finalPath.replace("//", "/");
        	}
        	
        	// The empty string is the only rejection signal from resolvePath, so this check must
        	// stay before any File is built from finalPath.
        	if (finalPath.length()<1) {
				sendStatusError(ctx, HttpResponseStatus.FORBIDDEN, "FORBIDDEN");
                return;
            }
        	File file = null;
    		file = new File(finalPath);
    		// Hidden files are treated the same as missing ones. Such a request either gets a
    		// redirect to itself or is served filenotfound.html with status 200, or gets a 404 if
    		// that page is missing too.
    		if (file.isHidden() || !file.exists()) {
    	        final String requestUri = request.getUri();
    			// && binds tighter than ||, so this is true for "/w0j" URIs, or for the redirect
    			// prefix combined with either redirect section.
    			if(requestUri.startsWith("/w0j") || requestUri.startsWith("/"+Config.redirectPrefix) && (requestUri.startsWith("/"+Config.redirectSection+"/")||requestUri.startsWith("/"+Config.redirectAltSection+"/"))) {
    	            final Channel ch = ctx.getChannel();
    	            if (ch.isOpen() || ch.isConnected()) {
    	                // 307 is used only for POST or PUT from clients that ChannelUtil reports
    	                // as supporting it, so the method is kept; every other request gets 302.
    	                final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, 
    	                	ChannelUtil.supportsTemporaryRedirect(request) && (request.getMethod()==HttpMethod.POST || request.getMethod()==HttpMethod.PUT) ?
    	              	HttpResponseStatus.TEMPORARY_REDIRECT : 
    	              	HttpResponseStatus.FOUND);
    	                response.headers().set("Content-Type", "text/html; charset=UTF-8");
    	        	    try {
    	        			// Location is the request's own current URI, after any service-prefix
    	        			// rewriting above. A failure to set it is only logged, and the Refresh
    	        			// header and meta refresh still carry the target.
    	        			response.headers().set(HttpHeaders.Names.LOCATION, requestUri);
    	        		} catch(Exception headerEx) {
    	        			Log.info("Header set err 1: "+headerEx.getMessage());
    	        		}
    	        		// Every redirect closes the connection after the write through the close
    	        		// listener, so keep-alive state is never held for it.
    	        		HttpHeaders.setKeepAlive(response, false);
    	        		response.headers().set("Refresh", "0; URL="+requestUri);
    	        		final String html = 
    	 	                    new StringBuilder("<!DOCTYPE html>")
    	 	                            .append("<html><head>")
    	 	                            .append("<meta http-equiv=\"refresh\" content=\"0; URL=").append(escapeHtml(requestUri)).append("\">")
    	 	                            .append("<title>Moved</title></head><body>")
    	 	                            .append("<h1>Moved</h1></body></html>")
    	 	                            .toString();
    	        		response.setContent(ChannelBuffers.copiedBuffer(html, CharsetUtil.UTF_8));
    	                HttpHeaders.setContentLength(response, response.getContent().readableBytes());  
    	                try {
    	                	if (ch.isOpen()) {
                                ChannelUtil.write(ch, response).addListener(ChannelUtil.closeListener(ch));
                            } else {
                                ChannelUtil.close(ch);
                            }
		                } catch(Exception chEx) {
		                	ChannelUtil.close(ch);
		                }
    	                return;
    	            } else {
    	               return;
    	            }
	    		}
				// The missing file is replaced by filenotfound.html, which is served with status
				// 200 through the normal file path. Only if that page is absent is a 404 sent with
				// source "1 " plus the URI.
				file = new File(this.fileNotFoundPath);
    			if (!file.exists()) {
                	sendNotFound(ctx, "1 "+request.getUri(), request, messageIdReceived);
                	return;
                }
				// The request URI and splitted[0] are rewritten too, so the content type, index
				// lookup and redirect logic below all act on the fallback page.
				finalPath = this.fileNotFoundPath;
				request.setUri("/filenotfound.html"+splitted[1]);
				splitted[0] = "/filenotfound.html";
    		}
    		// A path is a CGI path if it starts with either configured prefix. cgi also requires
    		// CGI not to be globally disabled.
    		final boolean cgiUri = (resUriPath.startsWith(Config.cgiPrefix) || resUriPath.startsWith(Config.cgiAltPrefix));
    		boolean cgi = cgiUri && !Config.cgiDisabled;
    		
    		// The allow list is a "|"-separated string. The test name is normalized to "|name|":
    		// "/cgi-bin/run.sh" with prefix "/cgi-bin" gives "|run.sh|", which matches only if the
    		// list contains that name with "|" on both sides.
    		if(cgi && Config.cgiAllowList.length()>0) {
    			String cgiTest = resUriPath;
    			if(cgiTest.startsWith(Config.cgiPrefix)) {
    				cgiTest = cgiTest.substring(Config.cgiPrefix.length());
    			} else {
    				if(cgiTest.startsWith(Config.cgiAltPrefix)) {
        				cgiTest = cgiTest.substring(Config.cgiAltPrefix.length());
        			}
    			}
    			// Leading slashes and backslashes left after the prefix are stripped, so
    			// "/cgi-bin//run.sh" is tested as "|run.sh|" too.
    			while(cgiTest.startsWith("\\") || cgiTest.startsWith("/")) {
    				cgiTest=cgiTest.substring(1);
    			}
    			if(!cgiTest.endsWith("|")) {
    				cgiTest=cgiTest+"|";
    			}
    			// Names of length one and up get the leading bar. The length check keeps an
    			// already-bare "|" from becoming "||".
    			if(cgiTest.length()>1 && !cgiTest.startsWith("|")) {
    				cgiTest="|"+cgiTest;
    			}
    			
    			// An exact entry match keeps cgi true. Otherwise cgi is cleared and only a
    			// wildcard entry can set it back.
    			if(Config.cgiAllowList.indexOf(cgiTest)<0) {
    				cgi=false;
    				//no exact match, try the wildcard patterns
    				if(Config.cgiAllowList.indexOf("*")>=0) {
    					final String[] fs = ChannelUtil.split(Config.cgiAllowList, "|".charAt(0));
    					for(int i=0;i<fs.length;i++) {
    						if(fs[i].length()>0 && fs[i].indexOf("*")>=0) {
	    						boolean pref = false;
	    						// Several stars collapse into one anchor removal. Entries without
	    						// "*" were already tested by the exact match above and are skipped
	    						// here.
	    						while(fs[i].startsWith("*")) {
	    							fs[i]=fs[i].substring(1);
	    							pref=true;
	    						} 
	    						if(!pref) fs[i]="|"+fs[i];
	    						boolean suff = false;
	    						while(fs[i].endsWith("*")) {
	    							fs[i]=fs[i].substring(0,fs[i].length()-1);
	    							suff = true;
	    						}
	    						if(!suff) fs[i] = fs[i]+ "|";
    							if(cgiTest.indexOf(fs[i])>=0) {
    								cgi=true;
    								break;
    							}
    						}
    					}
    					if(!cgi) {
    						Log.info("CGI extended filter rule failed: "+cgiTest);
    					}
    				} else {
    					Log.info("CGI filter rule failed: "+cgiTest);
    				}
    			}
    		}
    		// With cgiStrictNotFound, a CGI-prefixed path gets 404 "-2" when it is not allowed. It
    		// also gets that 404 when the allow list is empty, even if cgi is true.
    		if(cgiUri && Config.cgiStrictNotFound && (!cgi || (Config.cgiAllowList.length()<=0))) {
    			sendNotFound(ctx, "-2 "+request.getUri(), request, messageIdReceived);
                return;
        	}
    		
    		// Methods other than GET and HEAD are never served as static files. They reach
    		// handleCgi, which answers 405 unless cgi is true, so POST to a plain file is refused
    		// there.
    		if ((request.getMethod() != HttpMethod.GET && request.getMethod() != HttpMethod.HEAD) || cgi) {
				if (!file.isFile()) {
					sendNotFound(ctx, "2 "+request.getUri(), request, messageIdReceived);
                    return;
                }
                handleCgi(ctx,request, cgi, file, finalPath);
                return;
    		}
    		// A path that names a directory but lacks a trailing slash gets a relative redirect to
    		// the slash form. Only with the slash is an index page looked up.
    		if (!file.isFile()) {
            	if(!splitted[0].endsWith("/")) {     		
        			final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, 
        					ChannelUtil.supportsTemporaryRedirect(request) && (request.getMethod()==HttpMethod.POST || request.getMethod()==HttpMethod.PUT) ?
                        	HttpResponseStatus.TEMPORARY_REDIRECT : 
                        	HttpResponseStatus.FOUND);
        			response.headers().set("Content-Type", "text/html; charset=UTF-8");
        			// For splitted[0] "/docs" and query "?x=1", last is 0 and the target is
        			// "./docs/?x=1". Being relative, it resolves against the request's own
        			// directory.
        			final int last = splitted[0].lastIndexOf("/");
        			String redirect = null;
                	if(last>=0) {
	        			redirect = "."+splitted[0].substring(last)+"/"+splitted[1];
	        		} else {
	        			redirect = "./"+splitted[1];
	        		}
                	try {
            			response.headers().set(HttpHeaders.Names.LOCATION, redirect);
            		} catch(Exception headerEx) {
            			Log.info("Header set err 1: "+headerEx.getMessage());
            		}
            		HttpHeaders.setKeepAlive(response, false);
            		response.headers().set("Refresh", "0; URL="+redirect);
                    final String html =
                            new StringBuilder("<!DOCTYPE html>")
                                    .append("<html><head>")
                                    .append("<meta http-equiv=\"refresh\" content=\"0; URL=").append(escapeHtml(redirect)).append("\">")
                                    .append("<title>Moved</title></head><body>")
                                    .append("<h1>Moved</h1></body></html>")
                                    .toString();
                    response.setContent(ChannelBuffers.copiedBuffer(html, CharsetUtil.UTF_8));
                    HttpHeaders.setContentLength(response, response.getContent().readableBytes());

                    // Uses the event's channel rather than ctx.getChannel(). A write exception
                    // here returns without closing, unlike the other redirect branch.
                    final Channel ch = event.getChannel();
                    try {
                    	if (ch.isOpen()) {
                            ChannelUtil.write(ch, response).addListener(ChannelUtil.closeListener(ch));
                        } else {
                            ChannelUtil.close(ch);
                        }
	                } catch(Exception chEx) {
	                	return;
	                }
                    return;
            	}	
            	//seek for default.htm, index.html, index.htm
            	
            	File index = null;  
                // Index pages are tried in order default.htm, index.html, index.htm. finalPath
                // already ends with a separator here, so the name is appended directly.
                if( new File(finalPath + "default.htm").exists() ) {
                	index = new File(finalPath + "default.htm");
                    if(splitted[1].length()>0) {
                    	request.setUri(splitted[0] + "default.htm" + splitted[1]);
        			} else {
        				request.setUri(splitted[0] + "default.htm");
        			}
                } else if( new File(finalPath + "index.html").exists() ) {
                    index = new File(finalPath + "index.html");
                    if(splitted[1].length()>0) {
                    	request.setUri(splitted[0] + "index.html" + splitted[1]);
        			} else {
        				request.setUri(splitted[0] + "index.html");
        			}
                } else if( new File(finalPath + "index.htm").exists() ) {
                    index = new File(finalPath + "index.htm");
                    if(splitted[1].length()>0) {
                    	request.setUri(splitted[0] + "index.htm" + splitted[1]);
        			} else {
        				request.setUri(splitted[0] + "index.htm");
        			}
                } else {
					// If no index page exists, indexnotfound.html is served with status 200 when
					// present; otherwise a 404 with source "3" is sent.
					if(new File(this.indexNotFoundPath).exists()) {
						splitted[0] = "/indexnotfound.html";
						index = new File(this.indexNotFoundPath);
						request.setUri("/indexnotfound.html"+splitted[1]);
					} else {
                		sendNotFound(ctx, "3 "+request.getUri(), request, messageIdReceived);
                    	return;
					}
                }
                
                file = index;
		    }
			// Everything that reaches here is a regular existing file or index page. Anything
			// else, such as a special file, ends at the 404 "50" below.
			if (file.exists() && file.isFile()) {
				long length = 0;
				try {
					length = file.length();
				} catch(Exception e1) {
					sendNotFound(ctx, "51 "+request.getUri(), request, messageIdReceived);
                    return;
				}
				// A negative length is answered with 404 "52", the same as a failed length read.
				if(length<0) {
					sendNotFound(ctx, "52 "+request.getUri(), request, messageIdReceived);
                    return;
				}
    			// The date is parsed with the same pattern the responses use, and an unparsable
    			// value throws ParseException out of messageReceived. Comparison is by whole
    			// seconds, and only a file modified after the given date gives 412.
    			final String ifUnmodifiedSince = request.headers().get(HttpHeaders.Names.IF_UNMODIFIED_SINCE);
                if (ifUnmodifiedSince != null && ifUnmodifiedSince.length()!=0) {
                    final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    final Date ifUnmodifiedSinceDate = dateFormatter.parse(ifUnmodifiedSince);

                    // Only compare up to the second because the datetime format we send to the client
                    // does not have milliseconds
                    final long ifUnmodifiedSinceDateSeconds = ifUnmodifiedSinceDate.getTime() / 1000;
                    final long fileLastModifiedSeconds = file.lastModified() / 1000;
                    if (fileLastModifiedSeconds > ifUnmodifiedSinceDateSeconds) {
                        sendStatusError(ctx, HttpResponseStatus.PRECONDITION_FAILED, "Precondition failed");
                        return;
                    }
                }
                // Only an exact match in whole seconds marks the file unmodified. A client date
                // one second older or newer keeps isModified true and the full file is sent.
                boolean isModified = true;
                // Cache Validation
                final String ifModifiedSince = request.headers().get(HttpHeaders.Names.IF_MODIFIED_SINCE);
                if (ifModifiedSince != null && ifModifiedSince.length()!=0) {
                    final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    final Date ifModifiedSinceDate = dateFormatter.parse(ifModifiedSince);

                    // Only compare up to the second because the datetime format we send to the client
                    // does not have milliseconds
                    final long ifModifiedSinceDateSeconds = ifModifiedSinceDate.getTime() / 1000;
                    final long fileLastModifiedSeconds = file.lastModified() / 1000;
                    // The If-Modified-Since date is parsed without setting a time zone, so the
                    // zone name inside the header string decides the instant.
                    if (ifModifiedSinceDateSeconds == fileLastModifiedSeconds) {
                    	isModified = false;
                    }
                }
                String etag = null;
                final String ifNoneMatchVal = request.headers().get(HttpHeaders.Names.IF_NONE_MATCH);
                // The ETag is the hex String.hashCode of absolute path + lastModified + length,
                // with headersHash appended. 304 is sent only if the date also matched exactly. A
                // mismatched tag is kept and reused in the response.
                if(ifNoneMatchVal!=null) {
                    final String fileEtag = 
                		Integer.toHexString((file.getAbsolutePath()+file.lastModified()+file.length()).hashCode())+FileServerHandler.headersHash;	
                	if(!isModified && fileEtag.equals(ifNoneMatchVal) && request.getMethod()!=HttpMethod.HEAD) {
            			sendNotModified(ctx, request, messageIdReceived);
						return;
                	}
                	etag = fileEtag;
                } else if(!isModified && request.getMethod()!=HttpMethod.HEAD) {
                	sendNotModified(ctx, request, messageIdReceived);
					return;
                }
            	final Channel ch = event.getChannel();
            	// An empty file gets a 200 header with Content-Length 0. It has no Accept-Ranges
            	// header, because ka is false, and no file is opened.
            	if(length<1) {
            		boolean keepAlive = ChannelUtil.isKeepAlive(request); 
 				    if(!keepAlive) {
 				    	if (ch.isOpen()) {
                            ChannelUtil.write(ch, buildFileResponse(false, null, 0, request, file, this, keepAlive, ctx, etag)).addListener(ChannelUtil.closeListener(ch));
                        } else {
                            ChannelUtil.close(ch);
                        }
 						return;
 					}
 				    // With keep-alive, the pipeline is told to hold the connection for this
 				    // message id before the write, and no close listener is added.
 				    if (ch.isOpen()) {
 				    	final HttpResponse response = buildFileResponse(false, null, 0, request, file, this, keepAlive, ctx, etag);
 				    	final HttpPipeline plineput = (HttpPipeline)ctx.getChannel().getPipeline();
 				    	plineput.holdKeepAlive(ctx.getChannel(), messageIdReceived);
 				    	ChannelUtil.write(ch, response);
 				    } else {
                        ChannelUtil.close(ch);
                    }
 				    return;
				}
				// Only a single "bytes=a-b" or "bytes=a-" range is used. Suffix ranges, multiple
				// ranges and invalid ones leave bRange null, and the whole file is sent with 200.
				ByteRange bRange = null;
            	//check ranges if length>0
            	final String range = request.headers().get(HttpHeaders.Names.RANGE); 
				if (range!=null &&range.length()>0) {
					final Matcher matcher = RANGE_PATTERN.matcher(range);
					// For a 1000-byte file, "bytes=100-" gives 100..999 and "bytes=100-199" gives
					// 100..199. "bytes=900-1200" has an end past the file and "bytes=1500-" has
					// end 999 below its start, so both are dropped.
					if (matcher.matches()) {	
						bRange = new ByteRange();
						bRange.a = Long.parseLong(matcher.group(1));
						if (matcher.group(2) != null && matcher.group(2).length() > 0) {
							bRange.b = Long.parseLong(matcher.group(2));
						} else {
							bRange.b = length - 1;
						}
						// Ends before starts and ends at or beyond the length are both discarded
						// rather than answered with 416.
						if (bRange.b < bRange.a) {
							bRange = null;
						} else if (bRange.b >= length) {
							bRange = null;
						} 
					} else {
						bRange = null;
					}
				}
				// If the channel closed while the request was checked, nothing is written. The
				// inner test can only close a channel that is still connected.
				if(!ch.isOpen()) {
                	if(ch.isConnected() || ch.isOpen()) {
                    	ChannelUtil.close(ch);
                    }
                	return;
                }
 				// Keep-alive comes from the request. The GET branch may still turn it off before
 				// it is written into the response headers.
 				boolean keepAlive = ChannelUtil.isKeepAlive(request);
            	if(request.getMethod() == HttpMethod.GET) {
            		RandomAccessFile raf = null;
	                try {
	                    // The file is opened read-only before any header is written, so a file
	                    // that vanished since the checks above still gets a 404 "4" instead of a
	                    // partial response.
	                    raf = new RandomAccessFile(file, "r");
	                } catch (FileNotFoundException fnf) {
	                	closeFile(raf);
	                    sendNotFound(ctx, "4 "+request.getUri(), request, messageIdReceived);
	                    Log.info("4 - error while file reading: "+request.getUri());
	                    return;
	                }
            		final FileReleaseListener lst;
            		// Files over 524288 bytes (512 KiB) and every range response are sent with
            		// keepAlive forced off. The same flag goes into the response headers and into
            		// FileReleaseListener.
            		if(length>(1024*512) || bRange!=null) {
            			keepAlive = false;
            		}
            		final HttpResponse response = buildFileResponse(true, bRange, length, request, file, this, keepAlive, ctx, etag);
                		
            		// The open RandomAccessFile is handed to FileReleaseListener together with the range; from
            		// here on this method does not close it.
            		lst = new FileReleaseListener(new Object[] { this, ch, raf, bRange }, messageIdReceived, length, keepAlive);
            		// The response written here carries headers only, since buildFileResponse sets
            		// no content. The listener array order handler, channel, file, range is what
            		// FileReleaseListener receives.
            		ChannelUtil.write(ch, response).addListener(lst);
                } else {
                	//HEAD only, no body
                	final e proc;
                	synchronized(this.lock) {
                		proc = this.cgiProcess;
                		this.cgiProcess = null;
                	}					                		
                	try {
                		if (proc != null) {
	                		e.access$1000(proc, 4);
	                	}
                	} catch(Exception e2) {
                		
                	}
                	// HEAD keeps the request's keep-alive setting even for large files and ranges,
                	// because the 512 KiB rule applies only to GET.
                	if(!keepAlive) {
	                	if (ch.isOpen()) {
                			ChannelUtil.write(ch, buildFileResponse(true, bRange, length, request, file, this, keepAlive, ctx, etag)).addListener(ChannelUtil.closeListener(ch));
            			} else {
                			ChannelUtil.close(ch);
            			}
                	} else {
                		if (ch.isOpen()) {
                			final HttpResponse response = buildFileResponse(true, bRange, length, request, file, this, keepAlive, ctx, etag);
                			final HttpPipeline plineput = (HttpPipeline)ctx.getChannel().getPipeline();
        					plineput.holdKeepAlive(ctx.getChannel(), messageIdReceived);
		    			    ChannelUtil.write(ch, response);	
        	            } else {
        	                ChannelUtil.close(ch);
        	            }
                	}
                }
            	return;
	        }
	        sendNotFound(ctx, "50 "+request.getUri(), request, messageIdReceived);
	        return;
    	} 
    	// Chunks are routed through the channel attachment. The first chunk with no attachment
    	// installs the runner's chunk receiver, so later chunks skip the lock.
    	if (msg instanceof HttpChunk) {
    		Object att = null;
    		final Channel ch = ctx.getChannel();
    		att = ch.getAttachment();
    		if(att==null) {
    			boolean forclose = false;
    			synchronized(this.lock) {
    				if(att==null) {
	    				if(ch.isOpen()) {
	    					// With no CGI runner, the chunk is dropped silently and nothing is
	    					// sent.
	    					if(this.cgiRunner==null) {
	    						return;
	    					}
	    					f currentRunner = this.cgiRunner.h_2;
	    					if(currentRunner==null) {
	    						currentRunner = new f((byte) 0);
	    						this.cgiRunner.h_2 = currentRunner;
	    					}
	    					att = currentRunner;
	    					ch.setAttachment(currentRunner);
	    				}  else {
	    					if(ch.isConnected()) forclose = true;	
	    				}
    				}
    			}
    			if(forclose) {
    				ChannelUtil.close(ch);
    			}
    		}
    		// An f attachment takes the chunk directly. If the attachment is still the
    		// HttpRequest, it is read again under lock and replaced with the runner's receiver,
    		// which is created when missing, so two threads cannot install different receivers.
    		if(att!=null) {
	    		if(att instanceof f) {
	    			f.access$1000((f)att, msg, ch);
	    			return;
	    		} else {
	    			// When cgiRunner is null here, a fresh f receives the chunk and becomes the
	    			// attachment without being stored in any runner.
	    			if(att instanceof HttpRequest) {
	    				f currentRunner = null;
	    				synchronized(this.lock) {
	    					att = ch.getAttachment();
	    					if(att instanceof HttpRequest) {
	    						if(this.cgiRunner!=null && this.cgiRunner.h_2!=null) {
	    							currentRunner = this.cgiRunner.h_2;
	    						} else {
	    							if(this.cgiRunner!=null) {
	    								currentRunner = new f((byte) 0);
	    								this.cgiRunner.h_2 = currentRunner;
	    							} else {
	    								currentRunner = new f((byte) 0);
	    							}
	    						}
				    			f.access$1000(currentRunner, msg, ch);	
				    			ch.setAttachment(currentRunner);
	    					} else {
	    						if((att instanceof f)) {
	    							f.access$1000((f)att, msg, ch);	
	    						}
	    					}
	    				}
	    			}
	    		}
    		}
	    return;
    	}
    	// Any message that is neither an HttpRequest nor an HttpChunk is answered with a 403 page,
    	// which closes the channel.
    	sendStatusError(ctx, HttpResponseStatus.FORBIDDEN, "FORBIDDEN UNKNOWN");
    	return;
    }
    
    /**
     * Builds the headers of a file response. ka selects byte serving: a range then gives 206 and
     * Accept-Ranges. For text types it adds browser headers and HSTS. It adds cache headers only
     * for full responses of cacheable types; everything else gets no-cache headers.
     */
    private static HttpResponse buildFileResponse(final boolean ka, final ByteRange bRange, final long fileLength, final HttpRequest request, final File file, final FileServerHandler handler, final boolean keepAlive, final ChannelHandlerContext ctx, String etag) {
    	final HttpResponse response;
    	// For range 100..199 of a 1000-byte file, Content-Length is 199-100+1 = 100 and
    	// Content-Range is "bytes 100-199/1000".
    	if(bRange!=null && ka) {
	        response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.PARTIAL_CONTENT);
	        HttpHeaders.setContentLength(response, bRange.b - bRange.a + 1);
	        response.headers().set("Content-Range", "bytes " + bRange.a + "-" + bRange.b + "/" + fileLength);
    	} else {
    		response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            HttpHeaders.setContentLength(response, fileLength);
    	}
    	// Accept-Ranges is sent only when ka is true, that is for GET and HEAD of non-empty files,
    	// never for the empty-file response.
    	if(ka) {
        	response.headers().set(HttpHeaders.Names.ACCEPT_RANGES, "bytes");
        }
		// Element 0 marks text types, which get the static browser headers and HSTS. Element 1
		// marks cacheable types, which decides between the cache and no-cache headers below.
		boolean[] specData = setContentType(response, file, request);
        if(specData[0]) {
        	applyBrowserHeaders(response);
        	applyStrictTransport(handler, response);
        }
        // Range responses are never given cache headers or an ETag, even for cacheable types. The
        // ETag is computed here the same way messageReceived computes it when no tag was passed
        // in.
        if(bRange==null && specData[1]) {
        	if(Config.etagEnabled) {
        		if(etag == null) {
	        		etag = 
	        			Integer.toHexString((file.getAbsolutePath()+file.lastModified()+file.length()).hashCode())+FileServerHandler.headersHash;	
        		}	
        		response.headers().set(HttpHeaders.Names.ETAG, etag);
        	}
        	setFileCacheHeaders(response, Config.cacheControlPrefix, file);
        } else {
        	setFileNoCacheHeaders(response, 0, Config.noCacheControlPrefix, file);
	        if(Config.pragmaNoCache) response.headers().set(HttpHeaders.Names.PRAGMA, "no-cache");
        }
        
        // keepAlive is set independently of ka, so the caller's decision, such as forcing it off
        // for files over 512 KiB, is what the client sees.
        HttpHeaders.setKeepAlive(response, keepAlive);
        
        // ChannelUtil.finishResponse runs last, so it sees every header set above.
        ChannelUtil.finishResponse(request, ctx, response);
		return response;
    }
  	
    
    /**
     * The empty override keeps interest-change events from being passed further upstream, since
     * the base class forwards them by default.
     */
    @Override
    public final void channelInterestChanged(final ChannelHandlerContext ctx, final ChannelStateEvent event) {
    }

    /**
     * Only the first call does the CGI cleanup. The check of closed is repeated under lock so two
     * concurrent calls cannot both see it false. clearChannelState runs on every call.
     */
    @Override
    public final void channelClosed(final ChannelHandlerContext ctx, final ChannelStateEvent event) {
    	boolean toWork = false;
		if(!(toWork = this.closed)) {
			synchronized(this.lock) {
				if(!(toWork = this.closed)) {
					this.closed=true;
				}
			}
		}
		// The runner and process are taken and cleared under lock but shut down outside it: the
		// runner with a(ctx, this) and the process with e.access$1000 and 5. Exceptions from
		// either are ignored.
		if(!toWork) {
			g theburnRunner = null;
			e theburnProcess = null; 
			synchronized(this.lock) {
	        	theburnRunner = this.cgiRunner;
	        	theburnProcess = this.cgiProcess;
	        	this.cgiRunner = null;
	        	this.cgiProcess = null;
	        }
			if(theburnRunner!=null) {
				try {
					theburnRunner.a(ctx, this);
				} catch(Exception e2) {
				}
			}
	        if (theburnProcess != null) {
	        	try {
	        		e.access$1000(theburnProcess, 5);
	            } catch(Exception e2) {
            	}      
	        }
		}
    	// The event is not passed further upstream, because this override never forwards it.
    	this.clearChannelState(ctx);
    }
    
    /**
     * Empty, so connect events stop at this handler instead of being forwarded upstream.
     */
    @Override
    public final void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
    }
    
    /**
     * Leaves an existing value alone; a failure to set the header is only logged.
     */
    public static void setHeaderIfAbsent(final HttpResponse response, final String name, final String value) {
    	if(response.headers().get(name)==null) {
    		try {
    			response.headers().set(name, value);
    		} catch(Exception headerEx) {
    			Log.info("Header set err 3: "+headerEx.getMessage());
    		}
    	}
    }
    
    /**
     * Empty, so write-completion events are not forwarded upstream.
     */
    @Override
    public final void writeComplete(final ChannelHandlerContext ctx,final WriteCompletionEvent e) {
    }
    
    /**
     * -1 forces the first call to read the file. After that, content is reloaded only when the
     * file's modification time differs from this value.
     */
    private static volatile long cachedIndexModified = -1;
    private static volatile String cachedIndexContent = "";
    private static Object cacheLock = new Object();
    
    /**
     * Returns the text of FileServer.a, cached by modification time. The text is pasted into the body of
     * a script function on every error page. A missing or empty file gives "" and is not cached.
     */
    private static String readHeadersFile() {
    	final File file = new File(FileServer.a);
    	if(file.exists() && file.length()>=1) {
    		long lastMod = 0;
    		// A file with a UTF-8 BOM is read again as UTF-8, and the BOM and any U+FEFF chars are
    		// stripped. A UTF-16 BOM leads to a UTF-16 read with the BOM stripped. Otherwise
    		// leading chars outside 32..126 are dropped.
    		if((lastMod=file.lastModified())!=cachedIndexModified) {
    			String s = ChannelUtil.readFile(FileServer.a);
    			// The substring lengths 3 and 2 below must equal the lengths of
    			// ChannelUtil.utf8Bom and utf16Bom, or text would be cut.
    			if(s.startsWith(ChannelUtil.utf8Bom)) {
    				s = ChannelUtil.readFileUtf8(FileServer.a);
	    			while(s.startsWith(ChannelUtil.utf8Bom)) {
	    				s=s.substring(3);
	    			}
	    			while(s.length()>0 && s.charAt(0)==65279) {
	    				s=s.substring(1);	
	    			}
    			} else if(s.startsWith(ChannelUtil.utf16Bom)) {
    				s = ChannelUtil.readFileUtf16(FileServer.a);
    				while(s.startsWith(ChannelUtil.utf16Bom)) {
    					s=s.substring(2);
	    			}
    			} else {
    				//first char must be acceptable 0x20 to 0x7E
    				while(s.length()>0 && ((s.charAt(0)<32) || (s.charAt(0)>126))) {
	    				s=s.substring(1);	
	    			}
    			}
    			final String content;
    			// The time is checked again under cacheLock, so when two threads read a changed
    			// file at once, only the first stores its copy and the second returns that stored
    			// copy.
    			synchronized(cacheLock) {
    				if(lastMod!=cachedIndexModified) { 
    					content = s;
    					cachedIndexModified = lastMod;
    					cachedIndexContent = content;
    				} else {
    					content = cachedIndexContent;
    				}
    			}
    			return content;
    		} else {
    			return cachedIndexContent;
    		}
    	} else {
    		return "";
    	}
    }
    
    /**
     * Sends a 200 HTML page as raw bytes rather than as an HttpResponse object: the rendered
     * header text followed by the body. It always closes the channel after the write. The channel
     * comes from ctx when ch is null.
     */
    public static void sendHtml(Channel ch, final String html, final ChannelHandlerContext ctx, String format) {
    	if(ch==null && ctx!=null) {
        	ch = ctx.getChannel();
        }
    	if(format==null || format.length()<1) format = "text/html; charset=UTF-8";
        final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().set("Content-Type", format);
		FileServerHandler.setCacheControl(response, 0, Config.noCacheControlPrefix);
		HttpHeaders.setKeepAlive(response, false);
		// HSTS is added only for secure pipelines. The first test casts the pipeline to
		// ChannelPipelineImpl unconditionally, so this path requires that pipeline type.
		if(Config.strictTransportHeader.length()>0 && !Config.strictTransportDisabled) {
	    	if((((ChannelPipelineImpl)ch.getPipeline()).secureCount>0)
	    		|| ((ch.getPipeline() instanceof ConfigurablePipeline) && (((ConfigurablePipeline)ch.getPipeline()).secureCount>0))
	    		|| ((ch.getPipeline()).get(SslHandler.class)!=null)) {
	    		response.headers().set("Strict-Transport-Security", Config.strictTransportHeader);
	    	}
	    }
        response.setContent(ChannelBuffers.copiedBuffer(html, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        // raw header block without the status line
        String send  = response.toString().replace(StringUtil.NEWLINE, "\r\n");
		// Everything up to the first CRLF is dropped, after newlines were normalized to CRLF. That
		// is the first line of the text toString produced.
		int indp = send.indexOf("\r\n");
		if(indp>=0) { 
			send = send.substring(indp+2);
		}
		// The header block must end in a blank line before the body: a block ending in one CRLF
		// gets one more, and one ending in neither gets two.
		if(!send.endsWith("\r\n\r\n")) {
			if(!send.endsWith("\r\n")) {
				send+="\r\n\r\n";
			} else {
				send+="\r\n";
			}
		}
				
		byte[] sendBytes = null;
		try {
			sendBytes = send.getBytes("UTF-8");
		} catch(Exception uex) {
			sendBytes = send.getBytes();
		}
		try {
			// The body is copied from the start of the content's backing array. If that fails,
			// only the header bytes are sent.
			final byte[] resultCodeResponse  = response.getContent().array();
			final int bodyLen = response.getContent().readableBytes();
			if(bodyLen>0) {
				byte[] done = new byte[sendBytes.length+bodyLen];
				System.arraycopy(sendBytes, 0, done, 0, sendBytes.length);
				System.arraycopy(resultCodeResponse, 0, done, sendBytes.length, bodyLen);
				sendBytes = done;
				done=null;
			}
		} catch(Exception finishEx) {}
		//SEND response
		final ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, sendBytes);
    	if(ch.isOpen()) {
            ChannelUtil.write(ch, buffer).addListener(ChannelUtil.closeListener(ch));
    	} else {
            ChannelUtil.close(ch);
        }
    }

    /**
     * One range only: group 1 is the start and the optional group 2 is the end, so "bytes=5-" and
     * "bytes=5-9" match but "bytes=-5" does not.
     */
    private static final Pattern RANGE_PATTERN = Pattern.compile("bytes=(\\d+)\\-(\\d+)?");
    /**
     * Shared by every connection and always written through duplicate(), so its own reader index
     * never moves.
     */
    private static final ChannelBuffer continueBuffer = 
    			ChannelBuffers.copiedBuffer("HTTP/1.1 100 Continue\r\n\r\n", CharsetUtil.US_ASCII);
    /**
     * CRLF trailer and the zero-size terminating chunk of chunked transfer encoding. crlfBuffer
     * ends every chunk built by encodeChunk.
     */
    static ChannelBuffer crlfBuffer = ChannelBuffers.copiedBuffer("\r\n", CharsetUtil.UTF_8);
    static ChannelBuffer lastChunkBuffer = ChannelBuffers.copiedBuffer("0\r\n\r\n", CharsetUtil.UTF_8);
    
    
    /**
     * Returns {path, query}, where the query keeps its "?" or is "". An encoded "%3F" before any
     * literal "?" becomes the separator. For example "/a%3Fx=1?y=2" gives "/a" and "?x=1?y=2", and
     * the request URI is rewritten with a plain "?".
     */
    public static String[] splitQuery(String uri, final HttpRequest request) {
    	// Each leading "/%20" is removed from both the working URI and the request URI. For
    	// example "/%20%20/x" would first become "/%20/x".
    	while(uri.startsWith("/%20")) {
			//if request starts with unencoded space then it is used by javascript 
			uri = "/"+uri.substring(4);
			if(request!=null) {
				String navrh =  request.getUri();
				while(navrh.startsWith("/%20")) {
					navrh = "/"+navrh.substring(4);
				}
				request.setUri(navrh);
			}
		}
    	String param = ""; 
        int pos = -1;
        final int uLen = (pos = uri.indexOf("?"));
        
    	final int qLen = uri.indexOf("%3");
    	// Only the first "%3" is checked. "/x%3Ay%3Fz" has "%3A" there and no "?", so the whole
    	// string stays the path and the query is "".
    	if (uLen >= 0 ) {
    		if(qLen >= 0 && qLen < uLen) {
    			if(uri.startsWith("%3F", qLen)||uri.startsWith("%3f", qLen)) {
					//encoded question mark before the query separator
    				param = "?"+uri.substring(qLen+3);
    				uri = uri.substring(0, qLen);
    				if(request!=null) {
    					request.setUri(uri+param);
    				}
    			} else {
    				param = uri.substring(pos);
    				uri = uri.substring(0, pos);
    			}
    		} else {
    			param = uri.substring(pos);
    			uri = uri.substring(0, pos);
    		}
    	} else {
    		// Without a literal "?", an encoded question mark alone splits the query off; for
    		// example "/p%3fq=1" gives "/p" and "?q=1".
    		if(qLen >= 0 && (uri.startsWith("%3F", qLen)||uri.startsWith("%3f", qLen))) {
				//encoded question mark used as query separator
				param = "?"+uri.substring(qLen+3);
				uri = uri.substring(0, qLen);
				if(request!=null) {
					request.setUri(uri+param);
				}
			} else {
				param = "";
			}
    	}
    	return new String[] { uri, param };
    	
	}
    
    /**
     * Maps a URI to a file path under rootPath. It returns "" to refuse and otherwise the joined,
     * non-canonical path. The canonical path is used only to check that the result stays inside
     * the root.
     */
    private static String resolvePath(final String uri, final String rootPath, HttpRequest request) {
    	String[] splitted = splitQuery(ChannelUtil.decodeUri(uri), null);
    	final String resUriPath = splitted[0];
    	String replaced = resUriPath.replace('/',Config.separatorChar);
    	// Paths ending in "/." or "/.." are refused outright, because the segment rewriting below
    	// only handles such segments when a separator follows them.
    	if(replaced.endsWith(Config.separator+"..") || replaced.endsWith(Config.separator+".")) {
			return "";
		}
    	// Embedded "/./" and "/../" segments are each replaced by one separator, so "/a/../b"
    	// becomes "/a/b" rather than going up a level.
    	if(replaced.contains(singleDotSegment)) {
    		replaced = ChannelUtil.replaceAll(replaced, singleDotSegment, Config.separator);
    	}
    	if(replaced.contains(doubleDotSegment)) {
    		replaced = ChannelUtil.replaceAll(replaced, doubleDotSegment, Config.separator);
    	}
    	// The root and the path are joined with exactly one separator between them, whether or not
    	// the path already starts with one.
    	final String finalPath = replaced.startsWith(Config.separator) ? rootPath + replaced : rootPath + Config.separator + replaced;
		String canonicalPath = finalPath;
		// If canonicalization fails, the raw joined path is refused when it still contains "::" or
		// any ".." next to a separator; otherwise it goes on to the prefix test.
		try {
			canonicalPath = new File(finalPath).getCanonicalPath();
		} catch (Exception e) {
			if(canonicalPath==null || canonicalPath.lastIndexOf("::")>=0 ||
			   canonicalPath.indexOf("..\\")>=0 || canonicalPath.indexOf("../")>=0 || canonicalPath.indexOf("\\..")>=0 || canonicalPath.indexOf("/..")>=0) {
				return "";
	        }
		}
    	// The canonical path must start with rootPath, and the next char must be a separator
    	// unless the root ends with one. So root "/srv/www" admits "/srv/www/a" but not
    	// "/srv/www2/a". A refusal also blanks the request URI.
    	if (!canonicalPath.startsWith(rootPath) || (canonicalPath.length()>rootPath.length() && !rootPath.endsWith(Config.separator) && canonicalPath.charAt(rootPath.length())!=Config.separatorChar)) {
    		if(request!=null) request.setUri("");
    		return "";
        }
    	return finalPath;
    }
    
    /**
     * Same rewriting as resolvePath. An empty rootPath falls back to Config.defaultRootPath(), an
     * empty path is refused, and the containment check is a plain prefix test on rootPath.
     */
    public static String resolveRootedPath(final String uri, final String requesterRoot, String rootPath) {
    	String[] splitted = splitQuery(ChannelUtil.decodeUri(uri), null);
    	final String resUriPath = splitted[0];
    	String replaced = resUriPath.replace('/',Config.separatorChar);
    	if(replaced.endsWith(Config.separator+"..") || replaced.endsWith(Config.separator+".")) {
			return "";
		}
    	if(replaced.contains(singleDotSegment)) {
    		replaced = ChannelUtil.replaceAll(replaced, singleDotSegment, Config.separator);
    	}
    	if(replaced.contains(doubleDotSegment)) {
    		replaced = ChannelUtil.replaceAll(replaced, doubleDotSegment, Config.separator);
    	}
    	if(replaced.length()<=0) return "";
    	if(rootPath.length()<=0) {
    		rootPath = Config.defaultRootPath();
    	}
    	final String finalPath = rootPath + (replaced.startsWith("/") || replaced.startsWith("\\") ? "" : Config.separator) + replaced;
		String canonicalPath = finalPath;
		try {
			canonicalPath = new File(finalPath).getCanonicalPath();
		} catch (Exception e) {
			if(canonicalPath==null || canonicalPath.lastIndexOf("::")>=0 ||
			   canonicalPath.indexOf("..\\")>=0 || canonicalPath.indexOf("../")>=0 || canonicalPath.indexOf("\\..")>=0 || canonicalPath.indexOf("/..")>=0) {
				return "";
		    }
		}
    	// No separator-boundary test is made here, unlike resolvePath.
    	if (!canonicalPath.startsWith(rootPath)) {
    		return "";
        }
    	return finalPath;
    }
    
    /**
     * Replaces <, >, double quote, single quote, the two-char sequence U+00C2 U+00B4, and backtick
     * with entities. Null gives "". It is used only for URLs placed in meta refresh attributes.
     */
    private static final String escapeHtml(final String st){
    	if(st==null){
    		return "";
    	}
        String s=null;
        s=st;
        while(s.indexOf("<")>=0) {
        	s=s.replace("<", "&lt;");
        }
        while(s.indexOf(">")>=0) {
        	s=s.replaceAll(">", "&gt;");
        }
        while(s.indexOf("\"")>=0) {
        	s=s.replaceAll("\"", "&quot;");
        }
        while(s.indexOf("'")>=0) {
        	s=s.replaceAll("'", "&apos;");
        }
        while(s.indexOf("\u00c2\u00b4")>=0) {
        	s=s.replaceAll("\u00c2\u00b4", "&#769;");
        }
        while(s.indexOf("`")>=0) {
        	s=s.replaceAll("`", "&#768;");
        }
		return s; 
    }
    
    /**
     * Sends a bare 304 with only a Date header. With keep-alive, the pipeline holds the connection
     * for evId before the write; otherwise the channel closes after it. A send exception closes
     * the channel.
     */
    private static void sendNotModified(final ChannelHandlerContext ctx, final HttpRequest request, final long evId) {
		final DefaultHttpResponse RESPONSE = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_MODIFIED);
        
		FileServerHandler.applyDateHeader(RESPONSE);
        
        // Keep-alive is read from the request, so a client asking to close gets the close
        // listener.
        if(!ChannelUtil.isKeepAlive(request)) {
			try {
	        	if(ctx.getChannel().isOpen()) {
					HttpHeaders.setKeepAlive(RESPONSE, false);
					ChannelUtil.write(ctx.getChannel(), RESPONSE).addListener(ChannelUtil.closeListener(ctx.getChannel()));
				} else {
	    			ChannelUtil.close(ctx.getChannel());
	    		}
			} catch(Exception sendex) {
				ChannelUtil.close(ctx.getChannel());
			}
        } else {
        	try {
	        	if(ctx.getChannel().isOpen()) {
	        		HttpHeaders.setKeepAlive(RESPONSE, true);
        			final HttpPipeline plineput = (HttpPipeline)ctx.getChannel().getPipeline();
        			plineput.holdKeepAlive(ctx.getChannel(), evId);
					ChannelUtil.write(ctx.getChannel(), RESPONSE);
				} else {
	    			ChannelUtil.close(ctx.getChannel());
	    		}
			} catch(Exception sendex) {
				ChannelUtil.close(ctx.getChannel());
			}
        }
    }

    /**
     * A new SimpleDateFormat is made on every call because the class is not thread-safe. The time
     * zone is GMT, so Date reads like "Mon, 01 Jan 2024 10:00:00 GMT".
     */
    private static void applyDateHeader(final HttpResponse response) {
    	final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Date header
        final Calendar time = new GregorianCalendar();
        response.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime()));
    }

    /**
     * Sets the Date and Cache headers for the HTTP Response
     *
     * @param response
     *            HTTP response
     * @param fileToCache
     *            file whose modification time is sent
     */
    private static void setFileCacheHeaders(final HttpResponse response, final String prefix, final File fileToCache) {
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Date header
        final Calendar time = new GregorianCalendar();
        response.headers().set(HttpHeaders.Names.DATE, dateFormatter.format(time.getTime()));

        // Add cache headers
        time.add(Calendar.SECOND, maxAgeSeconds);
        response.headers().set(HttpHeaders.Names.EXPIRES, dateFormatter.format(time.getTime()));
        response.headers().set(HttpHeaders.Names.CACHE_CONTROL, prefix+"max-age="+ maxAgeSeconds);
        response.headers().set(HttpHeaders.Names.LAST_MODIFIED, dateFormatter.format(new Date(fileToCache.lastModified())));
    }

    /**
     * Sets the Date and no-cache headers for the HTTP Response
     *
     * @param response
     *            HTTP response
     * @param fileToCache
     *            file whose modification time is sent
     */
    private static void setFileNoCacheHeaders(final HttpResponse response, final int maxAgeSecondsx, final String prefix,  final File fileToCache) {
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Date header
        final Calendar time = new GregorianCalendar();
        String toval = dateFormatter.format(time.getTime());
        response.headers().set(HttpHeaders.Names.DATE, toval);
        // Add cache headers
        response.headers().set(HttpHeaders.Names.EXPIRES, toval);
        // The second assignment replaces the first, so Expires is always "0". The maxAgeSecondsx
        // argument is not read, and max-age is fixed at 0.
        response.headers().set(HttpHeaders.Names.EXPIRES, "0");
        response.headers().set(HttpHeaders.Names.CACHE_CONTROL, prefix+"max-age=0");
        response.headers().set(HttpHeaders.Names.LAST_MODIFIED, dateFormatter.format(new Date(fileToCache.lastModified())));
    }
    
    /**
     * Sets the Date and Cache headers for the HTTP Response
     *
     * @param response
     *            HTTP response
     * @param seconds
     *            seconds to add into time
     * @param source
     *            additional cache control header at begin for example "public"
     */
    public static void setCacheControl(final HttpResponse response, final int seconds, final String source) {
         setCacheHeaders(response, seconds, source);
         if(Config.pragmaNoCache) {
	         setHeaderIfAbsent(response, HttpHeaders.Names.PRAGMA, "no-cache");
         }
     }
    
    /**
     * Always uses 60 seconds and an empty prefix, whatever seconds is passed.
     */
    public static void setShortCache(final HttpResponse response, final int seconds) {
        setCacheHeaders(response, 60, "");
    }
    
    private static void setCacheHeaders(final HttpResponse response, final int seconds,  final String source) {
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Date header
        final Calendar time = new GregorianCalendar();
        final String dateTime = dateFormatter.format(time.getTime());
        // Last-Modified is set below to this same current time, because no file is involved.
        response.headers().set(HttpHeaders.Names.DATE, dateTime);
        // Add cache headers
        if(seconds<=0) {
        	// For zero or negative seconds, a date is computed but then replaced: Expires always
        	// ends as "0". For example seconds=60 instead gives Expires now+60s and "max-age=60".
        	if(seconds==0) {
        		response.headers().set(HttpHeaders.Names.EXPIRES, dateTime);
        	} else {
        		time.add(Calendar.SECOND, seconds);
                response.headers().set(HttpHeaders.Names.EXPIRES, dateFormatter.format(time.getTime()));
        	}
        	response.headers().set(HttpHeaders.Names.EXPIRES, "0");
        } else {
            time.add(Calendar.SECOND, seconds);
            response.headers().set(HttpHeaders.Names.EXPIRES, dateFormatter.format(time.getTime()));
        }
        // max-age carries the raw seconds value, so a negative argument produces a negative
        // max-age.
        response.headers().set(HttpHeaders.Names.CACHE_CONTROL, source+"max-age="+ seconds);
        response.headers().set(HttpHeaders.Names.LAST_MODIFIED,dateTime);
    }
    
    /**
     * Sets the content type header for the HTTP Response
     *
     * @param response
     *            HTTP response
     * @param file
     *            file to extract content type
     * @return flags: text content, cacheable content
     */
    private static boolean[] setContentType(final HttpResponse response, final File file, final HttpRequest request) {
    	// The lower-cased full path is compared, so configured extensions must be lower case to
    	// match. binnaryFile is the first returned flag and is set for text types.
    	final String path = file.getPath();
    	final String originalPath = path.toLowerCase();//compare all in lower
    	
    	boolean binnaryFile = false;
		boolean cacheable = false;
    	
		String cgiAnswer = "";
		
		final String[] cgiContentType = Config.contentTypes;
		
		// Config.contentTypes holds pairs: extension, type. The first extension matching the path
		// end wins, and its type also sets the flags. A matching pair with an empty type returns
		// {false, false} and sets no header.
		if(cgiContentType!=null) {
			String extension = null;final int len = cgiContentType.length;
			for(int i=0; i<len; i+=2) {
				extension =  cgiContentType[i];
				// A trailing unpaired extension is skipped by the i+1<len test, so an odd-length
				// array cannot read past its end.
				if(originalPath.endsWith(extension) && i+1<len) {
					cgiAnswer = cgiContentType[i+1];
					if(cgiAnswer!=null && cgiAnswer.length()>0) {
						response.headers().set(HttpHeaders.Names.CONTENT_TYPE, cgiAnswer);
						final String lCaseAnswer = cgiAnswer.toLowerCase();
						
			        	if (lCaseAnswer.startsWith("text/")) {
							binnaryFile = true;
							if(lCaseAnswer.startsWith("html", 5)) {
								if(Config.cacheHtml) {
									cacheable = true;
								}
							} else if(lCaseAnswer.startsWith("css", 5) || lCaseAnswer.startsWith("javascript",5)) {
								cacheable = true;
							} 	
			        	} else {
			        		if(lCaseAnswer.startsWith("image/")) {
								cacheable = true;
							} else {
								if(lCaseAnswer.startsWith("font/")) {
									cacheable = true;
								} 
							}
			        	}
			        	return new boolean[] { binnaryFile, cacheable };
					}
					// Unlike the built-in table below, an empty configured type stops the search
					// here, so a built-in type is never applied for that extension.
					return new boolean[] { false, false };
				}
			}
		}
    	
		// Built-in table. HTML is cacheable only with Config.cacheHtml; CSS, JS, images and fonts
		// always are; archives, executables, audio and video never are.
		if(originalPath.endsWith(".js")) {
			binnaryFile = true;
			cgiAnswer = "text/javascript";
			cacheable = true;
		} else if(originalPath.endsWith(".html") || originalPath.endsWith(".htm")) {
			binnaryFile = true;
			cgiAnswer = "text/html; charset=UTF-8";
			if(Config.cacheHtml) {
				cacheable = true;
			}
		} else if(originalPath.endsWith(".pdf")) {
    		cgiAnswer = "application/pdf";
    	} else if (originalPath.endsWith(".css")) {
			binnaryFile = true;
			cgiAnswer = "text/css";
			cacheable = true;
		} else if(originalPath.endsWith(".exe") || originalPath.endsWith(".bat") || originalPath.endsWith(".cmd") 
	    		|| originalPath.endsWith(".php") || originalPath.endsWith(".perl") || originalPath.endsWith(".bin") 
	    		|| originalPath.endsWith(".iso") || originalPath.endsWith(".apk")) {
    		cgiAnswer = "application/octet-stream";
    	} else if(originalPath.endsWith(".jar")) {
    		cgiAnswer = "application/java-archive";
    	} else if(originalPath.endsWith(".png")) {
    		cgiAnswer = "image/png";
    		cacheable = true;
    	} else if(originalPath.endsWith(".jpg") || originalPath.endsWith(".jpeg")) {
			cgiAnswer = "image/jpeg";
    		cacheable = true;
		} else if(originalPath.endsWith(".ico")) {
    		cgiAnswer = "image/x-icon";
    		cacheable = true;
    	} else if(originalPath.endsWith(".swf")) {
			cgiAnswer = "application/x-shockwave-flash";
    		cacheable = true;
    	} else if(originalPath.endsWith(".jnlp")) {
    		cgiAnswer = "application/x-java-jnlp-file";
    		cacheable = true;
    	} else if(originalPath.endsWith(".doc")) {
			cgiAnswer = "application/msword";
		} else if(originalPath.endsWith(".zip") || originalPath.endsWith(".zipx")) {
			cgiAnswer = "application/zip";
		} else if(originalPath.endsWith(".rar") || originalPath.endsWith(".7z") || originalPath.endsWith(".arj") || originalPath.endsWith(".cab") || 
				originalPath.endsWith(".tar") || originalPath.endsWith(".gz") || originalPath.endsWith(".lz") || originalPath.endsWith(".pak") || 
				originalPath.endsWith(".sfx") || originalPath.endsWith(".s7z")) {
			cgiAnswer = "application/x-archive";
		} else if(originalPath.endsWith(".aiff")) {
    		cgiAnswer = "audio/aiff";
    	} else if(originalPath.endsWith(".midi")) {
    		cgiAnswer = "audio/midi";
    	} else if(originalPath.endsWith(".mp3")) {
			cgiAnswer = "audio/mpeg3";
		} else if(originalPath.endsWith(".wav")) {
			cgiAnswer = "audio/x-wav";
		} else if(originalPath.endsWith(".gif")) {
			cgiAnswer = "image/gif";
			cacheable = true;
		} else if(originalPath.endsWith(".tiff")) {
			cgiAnswer = "image/tiff";
			cacheable = true;
		} else if(originalPath.endsWith(".otf")) {
			cgiAnswer = "font/opentype";
			cacheable = true;
        } else if(originalPath.endsWith(".ttf")) {
    		cgiAnswer = "font/truetype";
    		cacheable = true;
    	} else if(originalPath.endsWith(".eot")) {
			cgiAnswer = "application/vnd.ms-fontobject";
			cacheable = true;
        } else if(originalPath.endsWith(".woff")) {
    		cgiAnswer = "font/woff";
    		cacheable = true;
    	} else if(originalPath.endsWith(".woff2")) { 
			cgiAnswer = "font/woff2";
			cacheable = true;
    	} else if(originalPath.endsWith(".txt")) {
			binnaryFile = true;
			cgiAnswer = "text/plain; charset=UTF-8";
		} else if(originalPath.endsWith(".asc")) { 
			binnaryFile = true;
			cgiAnswer = "text/plain";
		} else if(originalPath.endsWith(".prn")) {//plain text print 
			 if(Config.prnAsText) {
				 cgiAnswer =  "text/plain";
				 binnaryFile = true;
			 } else {
				 cgiAnswer =  Config.defaultContentType;
				 if(cgiAnswer.startsWith("text/")) {
					 binnaryFile = true;
			 	 }
			 }
		} else if(originalPath.endsWith(".xml")) {
			binnaryFile = true;
			cgiAnswer = "text/xml";
		} else if(originalPath.endsWith(".avi")) {
			cgiAnswer = "video/avi";
		} else if(originalPath.endsWith(".ovpn")) {
			cgiAnswer = "application/octet-stream";
		} else if(originalPath.endsWith(".mov")) {
			cgiAnswer = "video/quicktime";
		} else if(originalPath.endsWith(".mpeg")) {
			cgiAnswer = "video/mpeg";
		} else if(originalPath.endsWith(".mp4")) {
			cgiAnswer = "video/mp4";
		} else if(originalPath.endsWith(".m3u")) {
			cgiAnswer = "audio/mpeg-url";
		} else if(originalPath.endsWith(".ogv")) {
	        cgiAnswer = "video/ogg";
		} else if(originalPath.endsWith(".ogg")) {
			cgiAnswer = "application/x-ogg";
		} else if(originalPath.endsWith(".flv")) {
			cgiAnswer = "video/x-flv";
		} else {
			// unknown extension: guess from the Accept header
			String accept = request.headers().get("Accept");
			if(accept != null && accept.length()>0) {
				if (accept.startsWith("text/html")) { 
					binnaryFile = true;
					cgiAnswer = "text/html; charset=UTF-8";
					if(Config.cacheHtml) {
						cacheable = true;
					}
				} else if (accept.startsWith("text/css")) { 
					binnaryFile = true;
					cgiAnswer = "text/css";
					cacheable = true;
				} else if (accept.startsWith("text/")) { 
					binnaryFile = true;
					cgiAnswer = "text/plain";
				} else if(accept.startsWith("image/")) {
					cgiAnswer =  "image/avif";
					cacheable = true;
				} else {
					cgiAnswer =  Config.defaultContentType;
				}
			} else {
				cgiAnswer =  Config.defaultContentType;
			}
		}
    	
    	// The answer is empty here only when Config.defaultContentType is empty; then no
    	// Content-Type header is set at all.
    	if(cgiAnswer.length()<1) {
    		return new boolean[] { binnaryFile, cacheable };
    	}
		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, cgiAnswer);
		return new boolean[] { binnaryFile, cacheable };
    }
    
    /**
     * Returns true for text types other than text/plain. The result depends only on contentType,
     * not on whether the header was actually set.
     */
    static boolean setContentTypeIfAbsent(final HttpResponse response, final String contentType) {   	
    	boolean binnary = contentType.startsWith("text/") && !contentType.startsWith("text/plain");
    	if(response.headers().get(HttpHeaders.Names.CONTENT_TYPE)==null) {
    		try {
        		response.headers().set(HttpHeaders.Names.CONTENT_TYPE, contentType);
    		} catch(Exception headerEx) {
    			Log.info("Header set err 4: "+headerEx.getMessage());
    		}
		}
    	return binnary;
    }
    
    private static void applyBrowserHeaders(final HttpResponse httpResponse) {
		applyHeaders(FileServerHandler.browserHeaders, httpResponse);	
    }
	
	public static void applyHtml5Headers(final HttpResponse httpResponse) {
		if(Config.html5HeadersEnabled) { 
		  	applyHeaders(FileServerHandler.html5Headers, httpResponse);
		}
     }
     
     /**
      * Each element is a String[2]. A name not yet present is set, and a name already present gets
      * one more value added rather than being replaced. A null array adds nothing.
      */
     private static void applyHeaders(Object[] sheaders, final HttpResponse httpResponse) {
    	if(sheaders==null) {
    		return;
    	}
     	if(sheaders.length>0) {
     		for(int i=0;i<sheaders.length;i++) {
     			final String[] h = (String[])sheaders[i];
     			// Elements are read as String[] without a check; setStaticHeaders only stores
     			// arrays built from such pairs.
     			if(httpResponse.headers().get(h[0])==null) {
     				try {
             			httpResponse.headers().set(h[0], h[1]);
     				} catch(Exception headerEx) {
     					Log.info("Header set err 5: "+headerEx.getMessage());
     				}
     			} else {
     				try {
             			httpResponse.headers().add(h[0], h[1]);
     				} catch(Exception headerEx) {
     					Log.info("Header set err 54: "+headerEx.getMessage());
     				}
     			}
     		}
     	}
     }
     
    /**
     * Parses "name: value" or "name=value" lines into browserHeaders and html5Headers. A
     * "BROWSER_ONLY " prefix sends a line only to the browser set, "HTML5_ONLY " only to the html5
     * set, and unprefixed lines go to both. The work runs under Config.headersLock.
     */
    public static void setStaticHeaders(String hdr) {
    	// Input shorter than three chars clears both sets first. Parsing still continues
    	// afterwards.
    	if(hdr==null || hdr.length()<3) {
    		synchronized(Config.headersLock) {
    			if(FileServerHandler.browserHeaders!=null) {
    				FileServerHandler.headersHash = "";
    	    		FileServerHandler.browserHeaders=null;
    	    		Log.info("Static browser headers deleted.");
    	    	}
    			if(FileServerHandler.html5Headers!=null) {
	        		FileServerHandler.html5Headers=null;
	        		Log.info("Static html5 headers deleted.");
		    	}
    		}
    	}
    	
    	// Only "\n" splits lines; stray "\r" and spaces are trimmed from each line in the first
    	// pass below.
    	final String[] pointed = ChannelUtil.split(hdr, '\n');
    		
    	int founded = 0;
    	int cnt1 = 0;
    	synchronized(Config.headersLock) {
    		// The first pass trims lines in place and counts those longer than two chars with "="
    		// or ":" after index 0; the count only sizes the array.
    		for(int i=0;i<pointed.length;i++) {
    			while(pointed[i].startsWith("\r")) {
    				pointed[i]=pointed[i].substring(1);
    			}
    			while(pointed[i].endsWith("\r")) {
    				pointed[i]=pointed[i].substring(0, pointed[i].length()-1);
    			}
    			while(pointed[i].startsWith(" ")) {
    				pointed[i]=pointed[i].substring(1);
    			}
    			while(pointed[i].endsWith(" ")) {
    				pointed[i]=pointed[i].substring(0, pointed[i].length()-1);
    			}
    			if(pointed[i].length()>2) {
    				if((pointed[i].indexOf("=")>0) || (pointed[i].indexOf(":")>0)) {
    					++founded;
    				}
    			}
			}	
    		// With no usable line, both sets are cleared and headersHash is reset to "".
    		if(founded>0) {
        		final Object[] foundedAll = new Object[founded];
        		int breakInd = 0;
        		for(int i=0;i<pointed.length;i++) {
        			if(pointed[i].length()>2) {
        				// The separator is whichever of "=" and ":" comes first. For example "X-A:
        				// b=c" splits at ":" into "X-A" and "b=c", and "K=v:w" splits at "=".
        				int c1 = pointed[i].indexOf("=");
        				final int c2 = pointed[i].indexOf(":");
        				if(c1 >0 && c2>0) {
        					if(c2 < c1) {
        						c1=c2;
        					}
        				} else {
        					if(!(c1>0)) {
        						c1=c2;
        					}
        				}
        				if(c1>0) {
        					final String[] pt = new String[2];
        					String name = pointed[i].substring(0, c1);
        					while(name.endsWith(" ")) {
        						name = name.substring(0, name.length()-1);
        					}
        					
        					String value = pointed[i].substring(c1+1);
        					while(value.startsWith(" ")) {
        						value = value.substring(1);
        					}
        					pt[0]=name;
        					pt[1]=value;
        					if(name.length()>0) {
        						foundedAll[breakInd++]=pt;
        					}
        				}
        			}
    			}
        		
        		// breakInd counts pairs actually stored. The array is trimmed only if fewer pairs
        		// were stored than counted.
        		if(breakInd>0) {
        			Object[] foundedTrimmed = foundedAll;
        			if(foundedAll.length > breakInd) {
	        			foundedTrimmed = new Object[breakInd];
	        			for(int i=0;i<breakInd;i++) {
	        				foundedTrimmed[i]=foundedAll[i];
	        			}
        			}
        			//founded counts html5 headers, cnt1 counts browser headers
        			founded=cnt1=0;
        			// Each pair goes to the browser count, the html5 count, or both. If both
        			// counts equal the total, no line had a prefix.
        			if(foundedTrimmed.length>0) {
        				for(int i=0;i<foundedTrimmed.length;i++) {
        					if(((String[])foundedTrimmed[i])[0].startsWith("BROWSER_ONLY ")) {
        						++cnt1;
            				} else {
            					if(((String[])foundedTrimmed[i])[0].startsWith("HTML5_ONLY ")) {
            						++founded;
            					} else {
            						++founded;
                					++cnt1;
            					}
            				}
        				}
        				
           				StringBuilder browser=new StringBuilder(), h5=new StringBuilder();
            			// The shared branch stores the same array in both
            			// fields and keeps names exactly as parsed, without removing prefixes.
            			// This branch is taken only when there are no prefixed lines at all.
            			if(founded==cnt1 && founded==foundedTrimmed.length) { 
            				//set joint headers for both browser and html5
            				try {
            					StringBuilder crhead = new StringBuilder();
                				for(int i=0;i<foundedTrimmed.length;i++) {
            						final String[] h = (String[])foundedTrimmed[i];
            						crhead.append(h[0]).append(h[1]);
            					}
                				if(crhead.length()>0) {
                					final String hash = crhead.toString(); 
	                        		// headersHash is the decimal String.hashCode of all names and
	                        		// values joined. It can be negative, for example "-1234567",
	                        		// and is then appended to ETags.
	                        		StringBuilder crHeadHash = new StringBuilder();crHeadHash.append(hash.hashCode());
	                        		if(crHeadHash.length()>0) {
	                        			FileServerHandler.headersHash = crHeadHash.toString();
	                        		}
                				}
        					} catch(Exception e) { 

        					}
            				
            				// The same array is stored in both fields, so applyBrowserHeaders and
            				// applyHtml5Headers add identical headers.
            				FileServerHandler.browserHeaders=foundedTrimmed;FileServerHandler.html5Headers=foundedTrimmed;
            				for(int i=0;i<foundedTrimmed.length;i++) {
            					if(foundedTrimmed[i]!=null) {
	            					browser.append(((String[])foundedTrimmed[i])[0]).append(": ").append(((String[])foundedTrimmed[i])[1]).append("\r\n");
            					}
            				}
            				Log.info("Static headers browser and html5 were set. \r\n"+browser.toString()+"\r\n");
            			} else {
            				//set browser if exist
            				if(cnt1>0) {
            					// Browser set: BROWSER_ONLY pairs enter as prefix-stripped copies
            					// and unprefixed pairs as the shared originals. HTML5_ONLY pairs
            					// are skipped.
            					final Object[] pt = new Object[cnt1];
		        				int indPt = 0;
		        				for(int i=0;i<foundedTrimmed.length;i++) {
		        					if(((String[])foundedTrimmed[i])[0].startsWith("BROWSER_ONLY ")) {
		        						String[] first = ((String[])foundedTrimmed[i]).clone();
		        						// 13 is the length of "BROWSER_ONLY ". The name is cut in
		        						// a copy of the String[], and the cut name must
		        						// still be longer than 2 chars to be kept.
		        						first[0]=first[0].substring(13);
		        						if(first[0].length()>2) {
			            					pt[indPt++] = first;
		        						}
		            				} else if(!((String[])foundedTrimmed[i])[0].startsWith("HTML5_ONLY ")) {
		            					pt[indPt++] = foundedTrimmed[i];
		            				}
		        				}
		        				
		        				// If every candidate was dropped, for example all prefixed names
		        				// were too short, the browser set and its hash are cleared.
		        				if(indPt==0) {
		                    		if(FileServerHandler.browserHeaders!=null) {
                            			FileServerHandler.headersHash = "";
                    		    		FileServerHandler.browserHeaders=null;
                    		    		Log.info("Static browser headers deleted.");
                    		    	}
		                    	} else {
		                    		// Both branches hash only the kept pairs, so headersHash
		                    		// follows the browser set and never the html5 set.
		                    		if(pt.length > indPt) {
		                    			final Object[] trimedPt = new Object[indPt];
		                    			for(int i=0;i<indPt;i++) {
		                    				trimedPt[i] = pt[i];
		                    			}
		                    			try {
		                    				StringBuilder contentHead = new StringBuilder();
		                    				for(int i=0;i<trimedPt.length;i++) {
		                						final String[] h = (String[])trimedPt[i];
		                						contentHead.append(h[0]).append(h[1]);
		                					}
		                    				if(contentHead.length()>0) {
		                    					String hash = contentHead.toString(); 
        				                    	StringBuilder contentHash = new StringBuilder();contentHash.append(hash.hashCode());
        	                					if(contentHash.length()>0) {
        	                						FileServerHandler.headersHash = contentHash.toString();	
        	                        			}
        				                    }
		                    			} catch(Exception e) { 
		            					
	                    				}
		                    			FileServerHandler.browserHeaders=trimedPt;
		                    		} else {
		                    			try {
			                    			StringBuilder contentHead = new StringBuilder();
		                    				for(int i=0;i<pt.length;i++) {
		                						final String[] h = (String[])pt[i];
		                						contentHead.append(h[0]).append(h[1]);
		                					}
		                    				if(contentHead.length()>0) {
		                    					final String hash = contentHead.toString(); 
				                            	StringBuilder contentHash = new StringBuilder();contentHash.append(hash.hashCode());
	                                        	if(contentHash.length()>0) {
	                                        		FileServerHandler.headersHash = contentHash.toString();	
	                                        	}
				                    		}
	                    				} catch(Exception e) { 
	            					
	                    				}
		                    			FileServerHandler.browserHeaders=pt;
		                    		}
		                    		if(FileServerHandler.browserHeaders!=null && FileServerHandler.browserHeaders.length>0) {
			                    		for(int i=0;i<FileServerHandler.browserHeaders.length;i++) {
			                    			Object o = FileServerHandler.browserHeaders[i];
			                    			if(o!=null) {
			                    				String[] s = (String[])o;
				                    			browser.append(s[0]).append(": ").append(s[1]).append("\r\n");
			                    			}
			                    		}
			                    		Log.info("Static headers for browser were set. \r\n"+browser.toString()+"\r\n");
			                    	}
		                    	}
            				} else {
            					if(FileServerHandler.browserHeaders!=null) {
            						FileServerHandler.headersHash = "";
                		    		FileServerHandler.browserHeaders=null;
                		    		Log.info("Static headers deleted.");
                		    	}
            				}
            				
            				//set html5 headers
            				if(founded>0) {
            					// Html5 set: HTML5_ONLY pairs have their 11-char prefix cut in
            					// place. Such pairs never enter the browser set, so no shared pair
            					// changes. Pairs whose cut name is not longer than two chars are
            					// dropped.
            					final Object[] pt = new Object[founded];
		        				int indPt = 0;
		        				for(int i=0;i<foundedTrimmed.length;i++) {
		        					if(((String[])foundedTrimmed[i])[0].startsWith("HTML5_ONLY ")) {
		        						String[] first = (String[])foundedTrimmed[i];
		        						// 11 is the length of "HTML5_ONLY ".
		        						first[0]=first[0].substring(11);
		        						if(first[0].length()>2) {
			            					pt[indPt++] = foundedTrimmed[i];
		        						}
		            				} else if(!((String[])foundedTrimmed[i])[0].startsWith("BROWSER_ONLY ")) {
		            					pt[indPt++] = foundedTrimmed[i];
		            				}
		        				}
		        				// Changing the html5 set never touches headersHash, so ETags
		        				// depend only on the browser set.
		        				if(indPt==0) {
		                    		if(FileServerHandler.html5Headers!=null) {
		                    			FileServerHandler.html5Headers=null;
		                    			Log.info("Static html5 headers deleted.");
		                    		}
		                    	} else {
		                    		if(pt.length > indPt) {
		                    			final Object[] trimedPt = new Object[indPt];
		                    			for(int i=0;i<indPt;i++) {
		                    				trimedPt[i] = pt[i];
		                    			}
		                    			FileServerHandler.html5Headers=trimedPt;
		                    		} else {
		            					FileServerHandler.html5Headers=pt;
		                    		}
		                    		if(FileServerHandler.html5Headers!=null && FileServerHandler.html5Headers.length>0) {	
			                    		for(int i=0;i<FileServerHandler.html5Headers.length;i++) {
			                    			Object o = FileServerHandler.html5Headers[i];
			                    			if(o!=null) {
			                    				String[] s = (String[])o;
				                    			h5.append(s[0]).append(": ").append(s[1]).append("\r\n");
			                    			}
			                    		}
			                    		Log.info("Static headers for html5 were set. \r\n"+h5.toString()+"\r\n");
			                    	}
		                    	}
            				} else {
            					if(FileServerHandler.html5Headers!=null) {
            						FileServerHandler.html5Headers=null;
                		    		Log.info("Static html5 headers deleted.");
                		    	}
            				}
            			}
        			} else {
        				// No line produced a non-empty name, so both sets are cleared.
        				if(FileServerHandler.browserHeaders!=null) {
        					FileServerHandler.headersHash = "";
            		    	FileServerHandler.browserHeaders=null;
            		    	Log.info("Static headers deleted.");
            		    }
        				if(FileServerHandler.html5Headers!=null) {
        					FileServerHandler.html5Headers=null;
            		    	Log.info("Static html5 headers deleted.");
            		    }
            		}
    			} else {
    				// Reached when no pair was stored at all; both sets and the hash are cleared.
    				if(FileServerHandler.browserHeaders!=null) {
    	    		    FileServerHandler.headersHash = "";
    	    		    FileServerHandler.browserHeaders=null;
	            		Log.info("Static headers deleted.");
	    		    }
	    		    if(FileServerHandler.html5Headers!=null) {
	            	    FileServerHandler.html5Headers=null;
	            	    Log.info("Static html5 headers deleted.");
	    		    }
    			}
    		} else {
    			// Reached when the first pass found no usable line.
    			if(FileServerHandler.browserHeaders!=null) {
    		    	FileServerHandler.headersHash = "";
	    		    FileServerHandler.browserHeaders=null;
	            	Log.info("Static browser headers deleted.");
	    		}
	    		if(FileServerHandler.html5Headers!=null) {
	            	FileServerHandler.html5Headers=null;
	            	Log.info("Static html5 headers deleted.");
	    		}
    		}
    	}
    }
   
    private void handleCgi(final ChannelHandlerContext ctx,
    		final HttpRequest requestwork,
    		final boolean cgi,
    		final File f,
    		final String canonical) {
    	// Static files reach here only for methods other than GET and HEAD; they get 405 with the
    	// method name as the page text.
    	if (!cgi) {
    		sendStatusError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, requestwork.getMethod().toString());
            return;
    	}
    	if (!(requestwork.getMethod() == HttpMethod.GET || requestwork.getMethod() == HttpMethod.POST )) {
    		sendStatusError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, requestwork.getMethod().toString());
            return;
    	}
    	final long maxCgiPost;
    	// A maxCgiPostSize of -1 or less disables the POST limit. The Content-Length header is
    	// trimmed of spaces before parsing.
    	if(requestwork.getMethod() == HttpMethod.POST && (maxCgiPost=Config.maxCgiPostSize)>-1) {
    		
    		String cLen = requestwork.headers().get("Content-Length");
    		if(cLen!=null) {
    			
    			while(cLen.startsWith(" ")) {
    				cLen = cLen.substring(1); 
    			}
    			while(cLen.endsWith(" ")) {
    				cLen = cLen.substring(0, cLen.length()-1); 
    			}
    		}
    		if(cLen!=null && cLen.length()>0) {
    			//check if is longer than post size limit
    			long val = 0;
				try {
					val = Long.parseLong(cLen);
				} catch(Exception e) {
					Log.info("Readable CGI size exception");
					sendStatusError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, requestwork.getMethod().toString());
			        return;
				}
    			// For a 1048576 limit, a Content-Length of " 2000000 " gives 405 with text
    			// "POST(2000000:1048576)". An unparsable length also gives 405, and a missing
    			// header passes.
    			if(val>0 && val>maxCgiPost) {
    				Log.info("POST CGI size limit: by header > "+val+" but allowed > "+maxCgiPost);
    				sendStatusError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, requestwork.getMethod().toString()+"("+val+":"+maxCgiPost+")");
		            return;
    			}
    		}
    	}
    	boolean toClose = false;
    	// closed is read again under lock before the decision, so a close that has just finished
    	// on another thread is seen.
    	if(!(toClose = this.closed)) {
	    	synchronized(this.lock) {
		        toClose = this.closed;
	    	}
    	}
    	if(toClose) {
			return;
    	}
    	// A previous runner whose o field is false is stopped with a(null, null) before the new
    	// one starts. Exceptions are ignored, and the event is logged.
    	if (this.cgiRunner!=null && !this.cgiRunner.o) {
    		try {
    			this.cgiRunner.a(null, null);
			} catch(Exception e) {
				
			}
    		Log.info("Previous CGI script was unexpectively open");
    	}
    	try {
	    	// The runner gets the context, request, this handler, the file and the resolved path,
	    	// and runs on its own thread. A failure to create or start it is logged and nothing is
	    	// sent to the client.
	    	final g cgirunner = new g(ctx, requestwork, this, f, canonical);
	    	final Thread thread = new Thread(cgirunner, "Handle CGI thread");
	    	thread.start();
	    } catch(Throwable t) {
		 	Log.info("Thread error20: "+t.getMessage()+" "+t.toString());
		 	return; 
		}
    }
 
   
    /**
     * Drops the runner reference without taking lock and clears the attachment, so the next chunk
     * on this channel goes through the first-chunk setup again.
     */
    public final void clearChannelState(final ChannelHandlerContext ctx) {
    	this.cgiRunner=null;
    	if(ctx!=null) {
        	try {
        		ctx.getChannel().setAttachment(null);
			} catch(Exception e) {
				
			}
    	}
	}
    
    /**
     * Only the first exception on this handler is acted on; later ones return at once.
     */
    private volatile boolean exceptionHandled = false;
    
    @Override
    public final void exceptionCaught(final ChannelHandlerContext ctx, final ExceptionEvent e) { 
    	boolean toWork = false;
		if(!(toWork = exceptionHandled)) {
			synchronized(this.lock) {
				if(!(toWork = exceptionHandled)) {
					exceptionHandled=true;
				}
			}
		}
		if(toWork) {
			return;
		}
    	final Channel ch = e.getChannel();
    	final Throwable cause1 = e.getCause();
        // I/O errors close the channel without a response. Other errors get a page: 400 for
        // oversized frames, otherwise 500 with "5 " and the message, which sendErrorPage logs.
        if (cause1 instanceof IOException) {
        	if (ch.isOpen()) {
        		ChannelUtil.close(ch);
        	}
        	return;
        }
        if (ch.isOpen()) {
        	// After the first exception has been handled, later ones get no page even if this one
        	// found the channel already closed.
        	if (cause1 instanceof TooLongFrameException) {
                sendStatusError(ctx, HttpResponseStatus.BAD_REQUEST, "BAD_REQUEST");
                return;
            }
            sendStatusError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "5 "+cause1.getMessage());
        }
    }
    
    /**
     * Built from Config.separator when the class loads, for example "/./" and "/../" with "/", and
     * used by resolvePath and resolveRootedPath.
     */
    private static final String singleDotSegment = 
			new StringBuilder().append(Config.separator).append(".").append(Config.separator).toString();
    
    private static final String doubleDotSegment = 
    		new StringBuilder().append(Config.separator).append("..").append(Config.separator).toString();
    
    /**
     * Sends a 302, or a 307 for POST and PUT, as raw bytes, then closes. A relative target is
     * prefixed with "../" repeated (segments minus two) times when uri is not null. For example
     * "a/b/c" has 3 segments and becomes "../a/b/c".
     */
    public static final void sendRedirect(final String requestMethod, final ChannelHandlerContext ctx, String requestwork, String uri) {
    	final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
    		requestMethod.startsWith("P") && (requestMethod.equals(HttpMethod.POST.getName()) || requestMethod.equals(HttpMethod.PUT.getName())) ?
        	HttpResponseStatus.TEMPORARY_REDIRECT : 
        	HttpResponseStatus.FOUND);
        response.headers().set("Content-Type", "text/html; charset=UTF-8");
        if(requestwork==null) requestwork = "./";
    	
    	if(!(requestwork.startsWith("https://")||requestwork.startsWith("http://")) && uri!=null) {
			// uri is only tested for null; its text is not used in the computation.
			int pCnt = requestwork.split("/").length-2;
			String bck = "";
			for(int i=0;i<pCnt;i++) {
				bck = bck+"../";
			}
			if(bck.length()>0) requestwork=bck+requestwork; 
		}
    	
	    try {
			response.headers().set(HttpHeaders.Names.LOCATION, requestwork);
		} catch(Exception headerEx) {
			requestwork = "https://";
			response.headers().set(HttpHeaders.Names.LOCATION, requestwork);
		}
		HttpHeaders.setKeepAlive(response, false);
		response.headers().set("Refresh", "0; URL="+requestwork);
        final String html =
                new StringBuilder("<!DOCTYPE html>")
                        .append("<html><head>")
                        .append("<meta http-equiv=\"refresh\" content=\"0; URL=").append(escapeHtml(requestwork)).append("\">")
                        .append("<title>Moved</title></head><body>")
                        .append("<h1>Moved</h1></body></html>")
                        .toString();
        response.setContent(ChannelBuffers.copiedBuffer(html, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        //with headers
        String send  = response.toString().replace(StringUtil.NEWLINE, "\r\n");
		int indp = send.indexOf("\r\n");
		if(indp>=0) { 
			send = send.substring(indp+2);
		}
		if(!send.endsWith("\r\n")) {
			send+="\r\n";
		}
		if(!send.endsWith("\r\n\r\n")) {
			send+="\r\n";
		}
		byte[] sendBytes = null;
		try {
			sendBytes = send.getBytes("UTF-8");
		} catch(Exception uex) {
		}
		try {
			final byte[] resultCodeResponse  = response.getContent().array();
			final int bodyLen = response.getContent().readableBytes();
			if(bodyLen>0) {
				byte[] done = new byte[sendBytes.length+bodyLen];
				System.arraycopy(sendBytes, 0, done, 0, sendBytes.length);
				System.arraycopy(resultCodeResponse, 0, done, sendBytes.length, bodyLen);
				sendBytes = done;
				done=null;
			}
		} catch(Exception finishEx) {}
		//SEND response
		final ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, sendBytes);
        
        final Channel ch = ctx.getChannel();
        if (ch.isOpen()) {
            ChannelUtil.write(ch, buffer).addListener(ChannelUtil.closeListener(ch));
        } else {
            ChannelUtil.close(ch);
        }
    	
    }
    
    /**
     * Uses the context's channel; the page always closes the connection.
     */
    public static final void sendStatusError(final ChannelHandlerContext ctx, HttpResponseStatus status, String source) {
    	sendErrorPage(ctx.getChannel(), status, source);
    }
    
    public static final void sendForbidden(final Channel ch, String source) {
    	if(ch!=null) {
    		sendErrorPage(ch, HttpResponseStatus.FORBIDDEN, source);
    	}
    }
    
    /**
     * Builds a no-cache error page and always closes after the write. The page embeds
     * readHeadersFile text inside a script function that runs on body load, and shows source in a
     * pre block.
     */
    private static final void sendErrorPage(final Channel ch, HttpResponseStatus status, String source) {
    	// A source containing "1 /w0" drops the connection without a page.
    	if(source.indexOf("1 /w0")>=0) {
    		if (ch.isOpen() || ch.isConnected()) {
    			ChannelUtil.dropConnection(ch);
			} 
    		return;
    	}
    	// 500 errors are logged unless source is exactly "5"; 412 is always logged.
    	if((HttpResponseStatus.INTERNAL_SERVER_ERROR==status && !source.equals("5")) 
    			|| HttpResponseStatus.PRECONDITION_FAILED==status) {
    		Log.info(status+" "+source);
    	}
    	
    	// Angle brackets and their percent-encodings are replaced with non-markup tokens before
    	// source is placed into the page. For example "<b>" becomes "%_3_Cb%_3_E".
    	if(source.indexOf("<")>=0) {  
    		source = ChannelUtil.replaceAll(source, "<", "%_3_C");
    	}
    	if(source.indexOf("%3C")>=0) {  
    		source = ChannelUtil.replaceAll(source, "%3C", "%-3-C");
    	}
    	if(source.indexOf("%3c")>=0) {
    		source = ChannelUtil.replaceAll(source, "%3c", "%-3-c");
    	}
    	if(source.indexOf(">")>=0) {
    		source = ChannelUtil.replaceAll(source, ">", "%_3_E");
    	}
    	if(source.indexOf("%3E")>=0) {  
    		source = ChannelUtil.replaceAll(source, "%3E", "%-3-E");
    	}
    	if(source.indexOf("%3e")>=0) {
    		source = ChannelUtil.replaceAll(source, "%3e", "%-3-e");
    	}
    	final HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        res.headers().set("Content-Type", "text/html; charset=UTF-8");

        final StringBuilder forssl1 = new StringBuilder();

        // The status code goes into the script variable status and the full status text goes into
        // the body.
        forssl1.append("<!DOCTYPE html>")
                .append("<html><head>")
                .append("\r\n")
                .append("<meta http-equiv=\"cache-control\" content=\"max-age=0, no-cache\" />\r\n")
                .append("<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />\r\n")
                .append("<meta http-equiv=\"pragma\" content=\"no-cache\" />\r\n")
                .append("<script type=\"text/javascript\">\r\n")
                .append("var status = \"").append(status.getCode()).append("\";\r\n")
                .append("var forLoad = function() {\r\n")
                .append(readHeadersFile());
        forssl1.append("\r\n")
        		.append("};\r\n</script>")
        		.append("</head><body onload=\"window.forLoad();\">").append("Failure HSF: ")
                .append(status)
                .append("\r\n")
                .append("<pre>")
                .append(source)
                .append("</pre>")
                .append("</body></html>");
        res.setContent(ChannelBuffers.copiedBuffer(forssl1.toString(), CharsetUtil.UTF_8));
        HttpHeaders.setKeepAlive(res, false);
        HttpHeaders.setContentLength(res, res.getContent().readableBytes());
        res.headers().set(HttpHeaders.Names.EXPIRES, "0");
        try {
            if (ch.isOpen()) {
                ChannelUtil.write(ch, res).addListener(ChannelUtil.closeListener(ch));
            } else {
                ChannelUtil.close(ch);
            }
        } catch(Exception chEx) {
        	ChannelUtil.close(ch);
        }
        return;
    }

    /**
     * Sends a 404 page built like sendErrorPage. Keep-alive follows the request: when it is kept,
     * the pipeline holds the connection for evId before the write; otherwise the channel closes
     * after it.
     */
    private static final void sendNotFound(final ChannelHandlerContext ctx, String source, HttpRequest request, final long evId) {
    	if(source.indexOf("<")>=0) {   		
    		source = ChannelUtil.replaceAll(source, "<", "%_3_C");
    	}
    	if(source.indexOf("%3C")>=0) {  
    		source = ChannelUtil.replaceAll(source, "%3C", "%-3-C");
    	}
    	if(source.indexOf("%3c")>=0) {
    		source = ChannelUtil.replaceAll(source, "%3c", "%-3-c");
    	}
    	if(source.indexOf(">")>=0) {
    		source = ChannelUtil.replaceAll(source, ">", "%_3_E");
    	}
    	if(source.indexOf("%3E")>=0) {  
    		source = ChannelUtil.replaceAll(source, "%3E", "%-3-E");
    	}
    	if(source.indexOf("%3e")>=0) {
    		source = ChannelUtil.replaceAll(source, "%3e", "%-3-e");
    	}
    	// Unlike sendErrorPage, a 404 can leave the connection open.
    	final boolean keepAlive = ChannelUtil.isKeepAlive(request); 
    	
    	final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
        
        response.headers().set("Content-Type", "text/html; charset=UTF-8");
        HttpHeaders.setKeepAlive(response, keepAlive);
        
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("<!DOCTYPE html>")
                .append("<html><head>")
                .append("\r\n")
                .append("<meta http-equiv=\"cache-control\" content=\"max-age=0, no-cache\" />\r\n")
                .append("<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />\r\n")
                .append("<meta http-equiv=\"pragma\" content=\"no-cache\" />\r\n")
                .append("<script type=\"text/javascript\">\r\n")
                .append("var status = \"").append(HttpResponseStatus.NOT_FOUND.getCode()).append("\";\r\n")
                .append("var forLoad = function() {\r\n")
                .append(readHeadersFile());
                
        stringBuilder.append("\r\n")
        		.append("};\r\n</script>")
        		.append("</head><body onload=\"window.forLoad();\">")
                .append("Failure: 404\r\n");
        stringBuilder.append("<pre>").append(source)
                .append("</pre>")
                .append("</body></html>");
        response.setContent(ChannelBuffers.copiedBuffer(stringBuilder.toString(), CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        response.headers().set(HttpHeaders.Names.EXPIRES, "0");
        try {
        	if(ctx.getChannel().isOpen()) {
	            if (!keepAlive) {
	                ChannelUtil.write(ctx.getChannel(), response)
	                        .addListener(ChannelUtil.closeListener(ctx.getChannel()));
	            } else {
        			// Holding before the write keeps the pipeline from moving to the next request
        			// before this response is queued.
        			final HttpPipeline plineput = (HttpPipeline)ctx.getChannel().getPipeline();
        			plineput.holdKeepAlive(ctx.getChannel(), evId);
        			ChannelUtil.write(ctx.getChannel(), response);
	            }
	        } else {
	        	ChannelUtil.close(ctx.getChannel());
	        }
        } catch(Exception chEx) {
        	ChannelUtil.close(ctx.getChannel());
        }
        return;
    }
    
    /**
     * Sends a 500 "target not available" page as raw bytes and closes. cgi, host and port are
     * placed into the heading unchanged.
     */
    public static final void sendServerUnavailable(final Channel ch, String host, int port, final String cgi) {
    	final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        response.headers().set("Content-Type", "text/html; charset=UTF-8");
		HttpHeaders.setKeepAlive(response, false);
        
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("<!DOCTYPE html>")
                .append("<html><head>")
                .append("\r\n")
                .append("<meta http-equiv=\"cache-control\" content=\"max-age=0, no-cache\" />\r\n")
                .append("<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />\r\n")
                .append("<meta http-equiv=\"pragma\" content=\"no-cache\" />\r\n")
                .append("<title>SERVER NOT AVAILABLE</title>")
                .append("<script type=\"text/javascript\">\r\n")
                .append("var status = \"").append(HttpResponseStatus.INTERNAL_SERVER_ERROR.getCode()).append("\";\r\n")
                .append("var forLoad = function() {\r\n")
                .append(readHeadersFile());
                
        stringBuilder.append("\r\n")
        		.append("};\r\n</script>")
        		.append(
                "</head><body onload=\"window.forLoad();\">").append("<h1>").append(cgi).append("TARGET SERVER NOT AVAILABLE<br />&nbsp;&nbsp;&nbsp;")
        		.append(host).append(":").append(port)
        		.append("</h1>")
                .append("</body></html>");
        response.setContent(ChannelBuffers.copiedBuffer(stringBuilder.toString(), CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        // The header text is framed the same way as in sendRedirect: the first line is dropped and
        // the block is padded to end with a blank line.
        String send  = response.toString().replace(StringUtil.NEWLINE, "\r\n");
		int indp = send.indexOf("\r\n");
		if(indp>=0) { 
			send = send.substring(indp+2);
		}
		if(!send.endsWith("\r\n")) {
			send+="\r\n";
		}
		if(!send.endsWith("\r\n\r\n")) {
			send+="\r\n";
		}
		byte[] sendBytes = null;
		try {
			sendBytes = send.getBytes("UTF-8");
		} catch(Exception uex) {
		}
		try {
			final byte[] resultCodeResponse  = response.getContent().array();
			final int bodyLen = response.getContent().readableBytes();
			if(bodyLen>0) {
				byte[] done = new byte[sendBytes.length+bodyLen];
				System.arraycopy(sendBytes, 0, done, 0, sendBytes.length);
				System.arraycopy(resultCodeResponse, 0, done, sendBytes.length, bodyLen);
				sendBytes = done;
				done=null;
			}
		} catch(Exception finishEx) {}
		final ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, sendBytes);
        try {
            if (ch.isOpen()) {
                ChannelUtil.write(ch, buffer).addListener(ChannelUtil.closeListener(ch));
            } else {
                ChannelUtil.close(ch);
            }
        } catch(Exception chEx) {
        	ChannelUtil.close(ch);
        }
        return;
    }
    
    
	/**
	 * Stops the current runner with a() if there is one and ignores exceptions. The arguments are
	 * not read, and the result is always null.
	 */
	@Override
	public final Channel stopCgi(final ChannelHandlerContext ctk, final int messageIdBoundary, boolean exception) {
		try {
			if (this.cgiRunner!=null) {
				this.cgiRunner.a();
			}
		} catch(Exception spcgiEx) {
			
		}
		return null;
	}
	
	/**
	 * Returns null for any arguments.
	 */
	@Override
	public final Channel getFallbackChannel(final ChannelHandlerContext ctk, final int messageIdBoundary, boolean exception) {
		return null;
	}
    
    /**
     * Accepts null, and close errors are ignored.
     */
    private static void closeFile(final RandomAccessFile raf) {
    	if(raf != null) {
	        try {
	            raf.close();
	        } catch (Exception e) {
	        }
        }
    }
    
    /**
     * Package-visible wrapper over closeFile.
     */
    static void releaseFile(final RandomAccessFile raf) {
    	closeFile(raf);
    }
    
    // wraps the buffer as one chunk of chunked transfer encoding when requested
    static ChannelBuffer encodeChunk(final ChannelBuffer buffer, final boolean chunked) {
    	// A 26-byte buffer becomes "1a\r\n", then the data, then "\r\n". Only the size line is
    	// copied; the data and the shared CRLF buffer are wrapped.
    	if(chunked) {
    		final ChannelBuffer withSize = ChannelBuffers.wrappedBuffer(new ChannelBuffer[] {
    				ChannelBuffers.copiedBuffer(Integer.toHexString(buffer.readableBytes()) + "\r\n", CharsetUtil.UTF_8), buffer });
    		return ChannelBuffers.wrappedBuffer(new ChannelBuffer[] { withSize, crlfBuffer });
    	}
    	return buffer;
    }
    
    /**
     * The size is the char count: "hello" gives "5\r\nhello\r\n". It equals the byte count only
     * when every char encodes to one byte.
     */
    static String encodeChunk(final String s, final boolean chunked) {
    	if(chunked) {
    		return Integer.toHexString(s.length()) + "\r\n" + s + "\r\n";
    	}
    	return s;
    }
}
