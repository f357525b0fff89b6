/*
 * Serves the upload and folder-listing pages of a remote session tab over Netty HTTP and stores
 * the files posted to them. handle reads the tab id and the /upload or /list action from the
 * request path. It hands POST uploads to an UploadRunner on a new thread, passes GET uploads to
 * handleUpload and list requests to handleList. Both handlers work out a per-client download
 * folder, check the path, login and pathadd query values against it, and look up the RdpSession or
 * VncSession that owns the tab by folder, origin, client address and user agent. receiveUpload
 * streams a multipart or single-part body, read directly or from an HttpChunkBuffer on the channel
 * attachment, into a temporary file and renames it into the target folder. Pages come from HTML
 * templates cached by loadTemplate, with request values injected as JavaScript variables after the
 * head tag.
 */
package com.selranex.socketjw;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.util.CharsetUtil;

/**
 * Has only static members; handle is the entry point, and the other methods and templateCache
 * serve it.
 */
public final class UploadListHandler {

	/**
	 * Maps a template file name to its cached text. Index 0 holds the whole page; when a head tag
	 * was found, index 1 holds the text up to and including it and index 2 the rest. Filled by
	 * loadTemplate on the first non-empty read.
	 */
	protected static final ConcurrentHashMap<String, String[]> templateCache = new ConcurrentHashMap<String, String[]>();

	/**
	 * Routes one request below RequestRouter.uploadsPath by tab id and action. Example: a
	 * remaining path of "abcdefghij/list/?path=..." gives the action /list and the tab id
	 * "abcdefghij", which just meets the ten-character minimum. A missing or unknown action, or a
	 * shorter tab id, gets 405 Method Not Allowed. So does /upload with a method other than GET or
	 * POST, and /list with any method but GET.
	 */
	public static void handle(ChannelHandlerContext ctx, HttpRequest request, String mapDir) {
		String newPath = mapDir;
		try {
			// Normalize the path through URI parsing
			URI uri = new URI("http://dummy" + mapDir);
			// The dummy host lets mapDir parse as an absolute URL, and the raw query is
			// rejoined. Unparsable input falls back to decodeUrlParams.
			if (mapDir.indexOf("?") >= 0) {
				newPath = uri.getPath() + "?" + uri.getRawQuery();
			} else {
				newPath = uri.getPath();
			}
		} catch (Exception e) {
			newPath = WebSocketUtil.decodeUrlParams(mapDir);
		}

		String routePrefix = newPath;
		int routeSlash;
		// A leading "/~-" or "/~~" segment is dropped up to the next '/' found from index 4 on, so
		// "/~-x/rest" becomes "/rest". Only routePrefix is cut; newPath keeps the segment for the
		// query parsing done later.
		if (routePrefix.startsWith("/~") && routePrefix.length() > 2
				&& (routePrefix.charAt(2) == '-' || routePrefix.charAt(2) == '~')
				&& (routeSlash = routePrefix.indexOf("/", 4)) >= 0) {
			routePrefix = routePrefix.substring(routeSlash);
		}

		String uniqueTab = "";
		boolean forUpload = false;
		int pos;
		// Only the first occurrence of uploadsPath counts. The action must be followed by "/?",
		// searched from index 1 of the rest, so a path without a query string never yields a tab
		// id and ends in 405.
		if ((pos = routePrefix.indexOf(RequestRouter.uploadsPath)) >= 0) {
			String rest = routePrefix.substring(pos + RequestRouter.uploadsPath.length());
			int end = (rest.length() > 0 ? rest.indexOf("/?", 1) : -1);
			if (end > 0) {
				String ut = rest.substring(0, end);
				if (ut.endsWith("/upload")) {
					if (request.getMethod() == HttpMethod.POST) {
						// Reading from the channel is switched off for a POST here. receiveUpload
						// switches it back on once it has set up how the body is taken in, and the
						// keep-alive reply in handleUpload turns it on again.
						WebSocketUtil.setChannelReadableSynced(ctx.getChannel(), false);
					} else if (request.getMethod() != HttpMethod.GET) {
						DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED);
						RequestRouter.sendHttpResponse(ctx, request, response);
						return;
					}
					forUpload = true;
					// Cuts the seven-character "/upload" suffix, so "abcdefghij/upload" gives
					// "abcdefghij".
					uniqueTab = ut.substring(0, ut.length() - "/upload".length());
				} else if (ut.endsWith("/list")) {
					if (request.getMethod() != HttpMethod.GET) {
						DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED);
						RequestRouter.sendHttpResponse(ctx, request, response);
						return;
					}
					uniqueTab = ut.substring(0, ut.length() - "/list".length());
				}
			}
		}

		// Also reached when no action matched, because uniqueTab then stays empty.
		if (uniqueTab.length() < 10) {
			DefaultHttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.METHOD_NOT_ALLOWED);
			RequestRouter.sendHttpResponse(ctx, request, response);
			return;
		}

		if (forUpload) {
			if (request.getMethod() == HttpMethod.POST) {
				try {
					// The POST body is handled on a thread of its own instead of the caller's; a
					// failure to start that thread is only logged.
					new Thread(new UploadRunner(ctx, request, newPath, uniqueTab), "UploadStatic.UploadRunner").start();
				} catch (Throwable x) {
					com.Log.log("Thread error: " + x.getMessage());
				}
			} else {
				try {
					// A GET on /upload is served on the caller's thread. handleUpload reads
					// cintl[2] as a path. Any exception here is dropped, and no reply is written
					// from this method in that case.
					Object[] cintl = RequestRelay.lookupClientInfo(ctx, request);
					UploadListHandler.handleUpload(ctx, request, newPath, cintl, uniqueTab);
				} catch (Exception e) {
				}
			}
		} else {
			try {
				// List requests follow the same pattern as the GET upload form.
				Object[] cintl = RequestRelay.lookupClientInfo(ctx, request);
				UploadListHandler.handleList(ctx, request, newPath, cintl, uniqueTab);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Answers a GET with the upload form page, or a POST with the page built from the result of
	 * receiveUpload, after working out and checking the target folder. Every refusal sends
	 * exitupload.html with status 200 rather than an error status. The folder is downloadPath plus
	 * login plus path, or downloadPath plus pathadd when pathadd is given. It must already exist,
	 * and its canonical form must stay under downloadPath and the folder's first path segment.
	 */
	static void handleUpload(ChannelHandlerContext ctx, HttpRequest request, String newPath, Object[] cintl, String uniqueTab) {
		String fsp = NSIOServer.fileSeparator;
		String tempPath = NSIOServer.tempDir;
		String mypilotLTemp = null;
		String tempPathFS = WebSocketUtil.replaceAll2(tempPath, fsp + fsp, fsp);
		String filePath = null;
		if (cintl != null) {
			try {
				String clientPath = (String) cintl[2];
				// Only an absolute client path is used: one with ":\" at index 1, such as
				// "C:\data", or one starting with "/". Anything else, or an exception before the
				// path is resolved, leaves mypilotLTemp null, and the temp directory is used
				// instead.
				if (clientPath.startsWith(":\\", 1) || clientPath.startsWith("/")) {
					File lTempL = new File(clientPath);
					if (!lTempL.exists()) {
						try {
							// Failing to create the folder is only logged; the path is still used
							// below.
							lTempL.mkdirs();
						} catch (Exception e) {
						}
						if (!lTempL.exists()) {
							com.Log.log("2 Directory can't be created: " + clientPath);
						}
					} else if (!lTempL.isDirectory()) {
						com.Log.log("2 HandleUpload > Directory is a file: " + clientPath + " can't be used, delete it before!");
					}
					try {
						// The canonical form resolves links and "." or ".." segments; if it cannot
						// be computed, the path is used as given.
						mypilotLTemp = lTempL.getCanonicalPath();
						filePath = WebSocketUtil.replaceAll2(mypilotLTemp, fsp + fsp, fsp);
					} catch (Exception e) {
						mypilotLTemp = clientPath;
						filePath = WebSocketUtil.replaceAll2(clientPath, fsp + fsp, fsp);
					}
				}
			} catch (Exception e) {
				com.Log.log("Unspecified file error by HandleUpload > FilePath: " + e.getMessage());
			}
		}
		if (mypilotLTemp == null || filePath == null) {
			filePath = tempPathFS;
		}
		// With fsp "/" and a base of "/data/c1" this is "/data/c1/" followed by
		// NSIOServer.jobSeparator and "download5/".
		String downloadPath = filePath + fsp + NSIOServer.jobSeparator + "download5" + fsp;

		/* Checking download path exists (and create) */
		try {
			File oFile = new File(downloadPath);
			if (!oFile.exists()) {
				oFile.mkdirs();
				if (!oFile.exists()) {
					com.Log.log("3 Directory can't be created: " + downloadPath);
				}
			} else if (!oFile.isDirectory()) {
				com.Log.log("3 HandleUpload > Directory is a file: " + downloadPath + " can't be used, delete it before!");
			}
		} catch (Exception e) {
		}

		// Folder of the HTML templates: "html5/own" below NSIOServer.fallbackSubdir in the temp
		// directory, independent of the client path.
		String filePath0 = tempPath + fsp + NSIOServer.fallbackSubdir + fsp + "html5" + fsp + "own" + fsp;

		boolean isMultiPlus = false;

		// QueryStringDecoder reads the query from newPath. With no parameters at all the method
		// falls through to the exit page. Only the first value of path, login and pathadd is used,
		// and other keys are ignored.
		Map<String, List<String>> params = new QueryStringDecoder(newPath).getParameters();
		if (!params.isEmpty()) {
			String path = "";
			String login = "";
			String pathadd = "";
			for (Map.Entry<String, List<String>> p : params.entrySet()) {
				String key = p.getKey();
				if (key.equals("path")) {
					path = p.getValue().get(0);
				} else if (key.equals("login")) {
					login = p.getValue().get(0);
				} else if (key.equals("pathadd")) {
					pathadd = p.getValue().get(0);
					// A relative pathadd such as "shared/x" becomes "/shared/x" before it is
					// validated.
					if (pathadd.length() > 0 && !pathadd.startsWith("/"))
						pathadd = "/" + pathadd;
				}
			}

			// Refuses when file access is fully disabled, path is shorter than 14 characters or
			// login is empty. A pathadd also needs general file access enabled, at least six
			// characters and the form "/shared" or "/shared/...". Example: "/shared2" fails,
			// because it neither equals "/shared" nor starts with "/shared/".
			if (uniqueTab.length() <= 0 || !(NSIOServer.fileAccessFullyDisabled == false) //
					|| path.length() < 14 || login.length() <= 0//
					|| (pathadd.length() > 0 //
					&& (!(NSIOServer.fileAccessDisabled == false) || pathadd.length() < 6 //
							|| !(pathadd.startsWith("/shared/") || pathadd.equals("/shared")) //
					)) //
			) {
				sendExitUploadPage(ctx, request, filePath0);
				return;
			}

			String trimmed = "";
			// trimmed is path after its first 15 characters, with backslashes turned into '/';
			// paths of 14 or 15 characters leave it empty.
			if (path.length() > 14)
				trimmed = WebSocketUtil.replaceAll2(path.substring(15), "\\", "/");

			String trimmedRest = "";
			// With a pathadd, trimmed is replaced by a path relative to "../shared":
			// "/shared/docs" gives "../shared/docs", and "/shared" alone gives "../shared/", whose
			// trailing '/' is removed below.
			if (pathadd.length() > 7)
				trimmedRest = WebSocketUtil.replaceAll2(pathadd.substring(7), "\\", "/");
			if (pathadd.length() > 0 && !trimmedRest.startsWith("/")) {
				trimmed = "../shared/" + trimmedRest;
			} else if (pathadd.length() > 0) {
				trimmed = "../shared" + trimmedRest;
			}
			// Values that are not relative get a leading '/'. An empty trimmed becomes "/", which
			// the next step keeps because it is only one character long.
			if (!trimmed.startsWith("/") && !trimmed.startsWith(".")) {
				trimmed = "/" + trimmed;
			}
			if (trimmed.endsWith("/") && trimmed.length() > 1) {
				trimmed = trimmed.substring(0, trimmed.length() - 1);
			}

			// login and path are joined with no separator added between them, and that folder must
			// exist under downloadPath.
			filePath = downloadPath + login + path;

			// nopath is the folder as the client named it, handed to the page as realpathmain.
			String nopath = path;
			if (!new File(filePath).exists()) {
				sendExitUploadPage(ctx, request, filePath0);
				return;
			}
			String fullPath = login + path;
			if (pathadd.length() > 0) {
				// Separators in pathadd are unified to fsp and leading ones stripped, so
				// "/shared/docs" on a "/" system names downloadPath + "shared/docs".
				String patha = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(pathadd, "\\", fsp), "/", fsp);
				while (patha.startsWith(fsp)) {
					patha = patha.substring(1);
				}
				filePath = downloadPath + patha;
				fullPath = pathadd;
				nopath = pathadd;
				if (!new File(filePath).exists()) {
					sendExitUploadPage(ctx, request, filePath0);
					return;
				}
				// isMultiPlus makes the session lookup compare pathSK with the session's shared
				// folder instead of its main folder.
				isMultiPlus = true;
			}

			// nameShorted is the first segment of fullPath. When fullPath starts with a separator,
			// indexOf returns 0 and no cut is made; only the leading separators go, so
			// "/shared/docs" with fsp "/" yields "shared/docs" in full.
			String nameShorted = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(fullPath, "\\", fsp), "/", fsp);
			int pf = nameShorted.indexOf(fsp);
			if (pf > 0) {
				nameShorted = nameShorted.substring(0, pf);
			}
			while (nameShorted.startsWith(fsp)) {
				nameShorted = nameShorted.substring(1);
			}

			// The trailing separator matters to receiveUpload, which gets this value as srcDir and
			// appends file names to it directly.
			filePath = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(filePath, "\\", fsp), "/", fsp);
			if (!(filePath.endsWith(fsp))) {
				filePath = filePath + fsp;
			}
			String mypilotLTemp2;
			try {
				mypilotLTemp2 = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(new File(filePath).getCanonicalPath(), "\\", fsp), "/", fsp);
			} catch (Exception e) {
				mypilotLTemp2 = "";
			}
			// Refuses if the canonical folder, with links and ".." resolved, does not begin with
			// downloadPath and with downloadPath plus nameShorted, or could not be computed.
			// Example: a path whose ".." segments climb out of the login folder resolves to a name
			// without that prefix.
			if (!(mypilotLTemp2.startsWith(downloadPath) && //
					mypilotLTemp2.startsWith(downloadPath + nameShorted))
					|| !(mypilotLTemp2.length() > 0)) {
				sendExitUploadPage(ctx, request, filePath0);
				return;
			}

			// GET requests with ".." segments in path are refused here. For POST the same test
			// runs at the start of receiveUpload, which answers with an error string instead.
			if (request.getMethod() != HttpMethod.POST && (path.indexOf("\\..\\") >= 0 || path.indexOf("/../") >= 0
					|| path.startsWith("..\\") || path.startsWith("../") || path.endsWith("\\..")
					|| path.endsWith("/.."))) {
				sendExitUploadPage(ctx, request, filePath0);
				return;
			}

			if (request.getMethod() == HttpMethod.POST) {
				// Built-in page used as the fallback for postupload.html.
				String outHTML = "<!DOCTYPE html>\r\n"//
						+ "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 1</body></html>\r\n";

				String outHTML1 = "var trimmed = \"" + escapeJs(trimmed) + "\";";

				// filecontent carries results back from receiveUpload: index 0 the stored file
				// name, index 1 the number of the "(n)" suffix added to avoid a name clash, left
				// at "0" when none was needed.
				String[] filecontent = new String[] { "", "0" };
				String strret = receiveUpload(request, filePath, ctx, downloadPath, path, filecontent, isMultiPlus, uniqueTab);

				boolean isErrorSend = false;
				// Any result starting with "ERROR" selects uploaderr.html, with the message as
				// post_raw; any other result selects postupload.html.
				if (strret.length() > 0 && strret.startsWith("ERROR")) {
					isErrorSend = true;
					outHTML = loadTemplate(filePath0, "uploaderr.html"
							, "<!DOCTYPE html>\r\n"
									+ "<html>\r\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 2</body></html>\r\n"
							, "\r\nvar post_raw = \"" + escapeJs(strret) + "\";");
				} else {
					String path0;
					if (pathadd.length() <= 0) {
						// The form action for further uploads repeats the current path, pathadd
						// and login, so the next POST targets the same folder.
						path0 = uniqueTab + "/upload/?path=" + path + "&login=" + login;
					} else {
						path0 = uniqueTab + "/upload/?path=" + path + "&pathadd=" + pathadd + "&login="
								+ login;
					}

					outHTML1 = outHTML1 + "\r\nvar action = \"../../../uploads/" + escapeJs(path0) + "\";";
					outHTML1 = outHTML1 + "\r\nvar filename = \"" + escapeJs(filecontent[0]) + "\";";
					outHTML1 = outHTML1 + "\r\nvar realpathmain = \"" + escapeJs(nopath) + "\";";
					outHTML1 = outHTML1 + "\r\nvar filenamereal = \"" + escapeJs(filecontent[1]) + "\";";
					outHTML = loadTemplate(filePath0, "postupload.html", outHTML,
							outHTML1 + "\r\nvar uniquetab = \"" + escapeJs(uniqueTab) + "\";");
				}

				HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				WebSocketUtil.addCorsHeader(request, ctx, response);
				response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
				// Every page this class sends gets these two header calls, with an expiry of 0 and
				// a no-cache, must-revalidate prefix.
				org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(response, 0, "no-cache, must-revalidate, ");
				org.jboss.netty.a.a.a.FileServerHandler.applyHtml5Headers(response);

				// Spec-Filename carries the collision suffix number, not the file name.
				response.headers().add("Spec-Filename", filecontent[1]);

				boolean keepAlive = HttpHeaders.isKeepAlive(request);

				// An error reply ends the connection: keep-alive is turned off, and the message is
				// logged and also sent in a Spec-Error header.
				if (isErrorSend) {
					keepAlive = false;
					com.Log.log(strret);
					response.headers().add("Spec-Error", strret);
				}

				HttpHeaders.setKeepAlive(response, keepAlive);
				response.setContent(ChannelBuffers.copiedBuffer(outHTML, CharsetUtil.UTF_8));
				HttpHeaders.setContentLength(response, response.getContent().readableBytes());

				Channel ch = ctx.getChannel();
				// Once the attachment is null, receiveUpload treats a chunked body on this channel
				// as an error instead of reusing the old HttpChunkBuffer.
				synchronized (ch) {
					ch.setAttachment(null);
				}

				if (ch.isOpen()) {
					if (!keepAlive) {
						ch.write(response).addListener(WebSocketUtil.createCloseListener());
					} else {
						// With keep-alive, reading is turned back on before the reply so the next
						// request on the connection can be read.
						WebSocketUtil.setChannelReadableSynced(ctx.getChannel(), true);
						ch.write(response);
					}
				} else if (ch.isConnected()) {
					try {
						ch.close();
					} catch (Exception e) {
					}
				}
				return;
			}

			if (request.getMethod() == HttpMethod.GET) {
				// pathSK is path up to its first '/', or up to its first '\' when there is no '/';
				// "FOLDER1/sub" gives "FOLDER1". It must equal the session's main or shared
				// folder.
				int pathBound = path.indexOf("/");
				if (pathBound < 0) {
					pathBound = path.indexOf("\\");
				}
				String pathSK = ((pathBound < 0) ? path : path.substring(0, pathBound));

				// The pipeline's token is compared with each session's remoteOrigin, and the
				// client address with its clientIp. A missing User-Agent header counts as an empty
				// string.
				String sessionId = ((HttpPipeline) ctx.getPipeline()).token;
				String sessionOrigin = WebSocketUtil.getClientIp(request);
				Session usedws = null;
				String wsUserAgent = "";
				try {
					wsUserAgent = request.headers().get(HttpHeaders.Names.USER_AGENT);
				} catch (Exception e) {
				}
				if (wsUserAgent == null) {
					wsUserAgent = "";
				}

				// Look for the session that owns this tab
				if (RequestRouter.webSocketSessions != null && !RequestRouter.webSocketSessions.isEmpty()) {
					// WebSocket sessions must also have an open channel. The first session
					// matching tab, folder, origin, address and user agent ends the search
					// even when it is unusable; usedws then stays null.
					for (WebSocketSession z : RequestRouter.webSocketSessions.values()) {
						// An exception from one session, such as one thrown on a null folder name,
						// skips just that session.
						try {
							if (z.getSession() != null && z.getSession() instanceof rdp.client.session.RdpSession //
									&& z.tabId.equals(uniqueTab) && z.active) {
								String sharedFolder = "";
								if (!isMultiPlus) {
									sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getMainFolder();
								} else {
									sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getSharedFolder();
								}
								if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
										&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
										&& WebSocketUtil.checkHeaderFlag(sessionOrigin, z.clientIp)
										&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
									if (!z.isClosing() //
											&& (z.getChannelContext() != null && z.getChannelContext().getChannel() != null
													&& z.getChannelContext().getChannel().isOpen())) {
										usedws = z;
									}
									break;
								}
							} else if (z.getSession() != null && z.getSession() instanceof com.vnc.client.VncSession) {
								if (z.tabId.equals(uniqueTab) && z.active) {
									String sharedFolder = "";
									if (!isMultiPlus) {
										sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getMainFolder();
									} else {
										sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getSharedFolder();
									}
									if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
											&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
											&& WebSocketUtil.checkHeaderFlag(sessionOrigin, z.clientIp)
											&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
										if (!z.isClosing() //
												&& (z.getChannelContext() != null && z.getChannelContext().getChannel() != null
														&& z.getChannelContext().getChannel().isOpen())) {
											usedws = z;
										}
										break;
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}

				if ((usedws == null)
						&& RequestRouter.pollingSessions != null && !RequestRouter.pollingSessions.isEmpty()) {
					// Polling sessions are searched only when no WebSocket session was chosen.
					// Here the client address must equal clientIp exactly, and no open channel is
					// required, only that the session is not closing.
					for (PollingSession z : RequestRouter.pollingSessions.values()) {
						try {
							if (z.getSession() != null && z.getSession() instanceof rdp.client.session.RdpSession //
									&& z.tabId.equals(uniqueTab) && z.active) {
								String sharedFolder = "";
								if (!isMultiPlus) {
									sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getMainFolder();
								} else {
									sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getSharedFolder();
								}
								if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
										&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
										&& sessionOrigin.equals(z.clientIp)
										&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
									if (!z.isClosing()) {
										usedws = z;
									}
									break;
								}
							} else if (z.getSession() != null && z.getSession() instanceof com.vnc.client.VncSession) {
								if (z.tabId.equals(uniqueTab) && z.active) {
									String sharedFolder = "";
									if (!isMultiPlus) {
										sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getMainFolder();
									} else {
										sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getSharedFolder();
									}
									if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
											&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
											&& sessionOrigin.equals(z.clientIp)
											&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
										if (!z.isClosing()) {
											usedws = z;
										}
										break;
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}

				// Without a matching usable session, the request is refused with the exit page.
				if (usedws == null) {
					sendExitUploadPage(ctx, request, filePath0);
					return;
				}

				// With cookie approval on, the Cookie header must contain "name=value" from the
				// session's approval cookie. A missing cookie on either side refuses the request.
				if (NSIOServer.fileCookieApproval) {
					boolean noCookie = false;
					try {
						String jsessionId = request.headers().get(HttpHeaders.Names.COOKIE);
						String[] cookieAp = usedws.getApprovalCookie();
						if (cookieAp == null || jsessionId == null || !(jsessionId.length() > 0)) {
							noCookie = true;
						} else if (jsessionId.indexOf(cookieAp[0] + "=" + cookieAp[1]) < 0) {
							sendExitUploadPage(ctx, request, filePath0);
							return;
						}
					} catch (Exception e) {
						noCookie = true;
					}
					if (noCookie) {
						sendExitUploadPage(ctx, request, filePath0);
						return;
					}
				}

				String path0;
				// Same form action as in the POST result page, built from the query values as
				// received.
				if (pathadd.length() <= 0) {
					path0 = uniqueTab + "/upload/?path=" + path + "&login=" + login;
				} else {
					path0 = uniqueTab + "/upload/?path=" + path + "&pathadd=" + pathadd + "&login="
							+ login;
				}

				// Each value passes through escapeJs before it goes inside a JavaScript string
				// literal of the form page.
				String outHTML2 = "var trimmed = \"" + escapeJs(trimmed) + "\";";
				outHTML2 = outHTML2 + "\r\nvar path_shared = \"" + escapeJs(pathadd) + "\";";
				outHTML2 = outHTML2 + "\r\nvar path_main = \"" + escapeJs(path) + "\";";
				outHTML2 = outHTML2 + "\r\nvar login = \"" + escapeJs(login) + "\";";
				outHTML2 = outHTML2 + "\r\nvar action = \"../../../uploads/" + escapeJs(path0) + "\";";
				outHTML2 = outHTML2 + "\r\nvar realpathmain = \"" + escapeJs(nopath) + "\";";

				String outHTML = loadTemplate(filePath0, "getupload.html"
						, "<!DOCTYPE html>\r\n"//
								+ "<html>\r\n<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 3</body></html>\r\n"
						, outHTML2 + "\r\nvar uniquetab = \"" + escapeJs(uniqueTab) + "\";");

				HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				WebSocketUtil.addCorsHeader(request, ctx, response);
				response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
				org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(response, 0, "no-cache, must-revalidate, ");
				org.jboss.netty.a.a.a.FileServerHandler.applyHtml5Headers(response);

				boolean keepAlive = HttpHeaders.isKeepAlive(request);

				HttpHeaders.setKeepAlive(response, keepAlive);
				response.setContent(ChannelBuffers.copiedBuffer(outHTML, CharsetUtil.UTF_8));
				HttpHeaders.setContentLength(response, response.getContent().readableBytes());

				Channel ch = ctx.getChannel();

				ch.setAttachment(null);
				// The reply is sent only on an open channel; without keep-alive, the close
				// listener ends the connection after the write.
				if (ch.isOpen()) {
					if (!keepAlive) {
						ch.write(response).addListener(WebSocketUtil.createCloseListener());
					} else {
						ch.write(response);
					}
				} else if (ch.isConnected()) {
					try {
						ch.close();
					} catch (Exception e) {
					}
				}
			} else {
				// Methods other than GET and POST get the exit page.
				sendExitUploadPage(ctx, request, filePath0);
			}
			return;
		}

		// Reached when the query had no parameters.
		sendExitUploadPage(ctx, request, filePath0);
	}

	/**
	 * Sends exitupload.html, or a built-in FAILED 4 page when the template is empty, with status
	 * 200 and the usual no-cache headers. No script data is passed, so the template goes out as
	 * stored. Like the other pages here, it sets the channel attachment to null before writing.
	 */
	private static void sendExitUploadPage(ChannelHandlerContext ctx, HttpRequest request, String filePath0) {
		String outHTML = loadTemplate(filePath0, "exitupload.html"
				, "<!DOCTYPE html>\r\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 4</body></html>\r\n"
				, "");

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		WebSocketUtil.addCorsHeader(request, ctx, response);
		response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
		org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(response, 0, "no-cache, must-revalidate, ");
		org.jboss.netty.a.a.a.FileServerHandler.applyHtml5Headers(response);

		boolean keepAlive = HttpHeaders.isKeepAlive(request);

		HttpHeaders.setKeepAlive(response, keepAlive);
		response.setContent(ChannelBuffers.copiedBuffer(outHTML, CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());

		Channel ch = ctx.getChannel();

		ch.setAttachment(null);
		if (ch.isOpen()) {
			if (!keepAlive) {
				ch.write(response).addListener(WebSocketUtil.createCloseListener());
			} else {
				ch.write(response);
			}
		} else if (ch.isConnected()) {
			try {
				ch.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stores the body of an upload POST and returns "OK" or a message starting with "ERROR". It
	 * repeats the ".." test on path_main, finds the session that owns the tab and applies the
	 * cookie and Referer approvals. It then reads the body from the request, or from an
	 * HttpChunkBuffer when chunked, writes each file to a temporary file and renames it to srcDir
	 * plus the file name. Here filePath0 receives the caller's downloadPath, not the template
	 * folder.
	 */
	private static String receiveUpload(HttpRequest request, String filePath, ChannelHandlerContext ctx, String filePath0,
			String path_main, String[] filecontentfilename, boolean isMultiPlus, String uniqueTab) {
		// A ".." segment means "\..\" or "/../" anywhere, "..\" or "../" at the start, or "\.." or
		// "/.." at the end.
		if (path_main.indexOf("\\..\\") >= 0 || path_main.indexOf("/../") >= 0 || path_main.startsWith("..\\")
				|| path_main.startsWith("../") || path_main.endsWith("\\..") || path_main.endsWith("/..")) {
			return ("ERROR: PATH CONTAINS .. NOT ALLOWED!");
		}

		String srcDir = filePath;
		// targetDir is where the temporary file goes. It starts as downloadPath + path_main and is
		// cut back to the first folder segment further down.
		String targetDir = filePath0 + path_main;
		int errorCounter = 0;
		// Content-Length, or 0 when the header is missing, only affects bufferSize.
		long contentLengthR = HttpHeaders.getContentLength(request, 0);
		String boundary = "";
		RandomAccessFile mfileRAcc = null;
		File mfileFile = null;
		long writePoss = 0L;
		String filePathups = "";
		// The temporary file name comes from RequestRouter.nextTabId(); each file of a multipart
		// body reuses it, one after another.
		String tempName = RequestRouter.nextTabId();
		// bufferSize caps how many bytes are gathered while looking for a part header: 100000, or
		// the Content-Length when that lies between 1 and 99999.
		long bufferSize = 100000L;
		String filename = "";
		int commaA;

		int pathBound = path_main.indexOf("/");
		if (pathBound < 0) {
			pathBound = path_main.indexOf("\\");
		}
		String pathSK = ((pathBound < 0) ? path_main : path_main.substring(0, pathBound));

		String sessionId = ((HttpPipeline) ctx.getPipeline()).token;
		String sessionOrigin = WebSocketUtil.getClientIp(request);
		Session usedws = null;
		String wsUserAgent = "";
		try {
			wsUserAgent = request.headers().get(HttpHeaders.Names.USER_AGENT);
		} catch (Exception e) {
		}
		if (wsUserAgent == null) {
			wsUserAgent = "";
		}

		// Look for the session that owns this tab
		if (RequestRouter.webSocketSessions != null && !RequestRouter.webSocketSessions.isEmpty()) {
			// RdpSession and VncSession entries are tested alike, and isMultiPlus picks
			// getSharedFolder over getMainFolder for the folder compared with pathSK.
			for (WebSocketSession z : RequestRouter.webSocketSessions.values()) {
				try {
					if (z.getSession() != null && z.getSession() instanceof rdp.client.session.RdpSession //
							&& z.tabId.equals(uniqueTab) && z.active) {
						String sharedFolder = "";
						if (!isMultiPlus) {
							sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getMainFolder();
						} else {
							sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getSharedFolder();
						}
						if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
								&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
								&& WebSocketUtil.checkHeaderFlag(sessionOrigin, z.clientIp)
								&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
							if (!z.isClosing() //
									&& (z.getChannelContext() != null && z.getChannelContext().getChannel() != null
											&& z.getChannelContext().getChannel().isOpen())) {
								usedws = z;
							}
							break;
						}
					} else if (z.getSession() != null && z.getSession() instanceof com.vnc.client.VncSession) {
						if (z.tabId.equals(uniqueTab) && z.active) {
							String sharedFolder = "";
							if (!isMultiPlus) {
								sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getMainFolder();
							} else {
								sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getSharedFolder();
							}
							if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
									&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
									&& WebSocketUtil.checkHeaderFlag(sessionOrigin, z.clientIp)
									&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
								if (!z.isClosing() //
										&& (z.getChannelContext() != null && z.getChannelContext().getChannel() != null
												&& z.getChannelContext().getChannel().isOpen())) {
									usedws = z;
								}
								break;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}

		if ((usedws == null)
				&& RequestRouter.pollingSessions != null && !RequestRouter.pollingSessions.isEmpty()) {
			// Fallback to polling sessions, with an exact clientIp comparison and no open-channel
			// test.
			for (PollingSession z : RequestRouter.pollingSessions.values()) {
				try {
					if (z.getSession() != null && z.getSession() instanceof rdp.client.session.RdpSession //
							&& z.tabId.equals(uniqueTab) && z.active) {
						String sharedFolder = "";
						if (!isMultiPlus) {
							sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getMainFolder();
						} else {
							sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getSharedFolder();
						}
						if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
								&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
								&& sessionOrigin.equals(z.clientIp)
								&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
							if (!z.isClosing()) {
								usedws = z;
							}
							break;
						}
					} else if (z.getSession() != null && z.getSession() instanceof com.vnc.client.VncSession) {
						if (z.tabId.equals(uniqueTab) && z.active) {
							String sharedFolder = "";
							if (!isMultiPlus) {
								sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getMainFolder();
							} else {
								sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getSharedFolder();
							}
							if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
									&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
									&& sessionOrigin.equals(z.clientIp)
									&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
								if (!z.isClosing()) {
									usedws = z;
								}
								break;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}

		// Each refusal below returns its own code, which handleUpload puts in the Spec-Error
		// header: 2 for no session, 32 for a cookie mismatch, 29 for a missing cookie, 35 for a
		// refused Referer.
		if (usedws == null) {
			return ("ERROR 1: CLIENT ERROR 2!");
		}

		// Unlike the GET form, a mismatched cookie and a missing cookie give different messages
		// here.
		if (NSIOServer.fileCookieApproval) {
			boolean noCookie = false;
			try {
				String jsessionId = request.headers().get(HttpHeaders.Names.COOKIE);
				String[] cookieAp = usedws.getApprovalCookie();
				if (cookieAp == null || jsessionId == null || !(jsessionId.length() > 0)) {
					noCookie = true;
				} else if (jsessionId.indexOf(cookieAp[0] + "=" + cookieAp[1]) < 0) {
					return ("ERROR 1: CLIENT ERROR 32!");
				}
			} catch (Exception e) {
				noCookie = true;
			}
			if (noCookie) {
				return ("ERROR 1: CLIENT ERROR 29!");
			}
		}

		// With Referer approval on, the Referer must start with the session's remoteOrigin and
		// contain RequestRouter.uploadsPath + uniqueTab + "/". Each kind of mismatch is logged
		// separately.
		if (NSIOServer.refererUploadApproval) {
			boolean noReferer = true;
			try {
				String referer = request.headers().get(HttpHeaders.Names.REFERER);
				if (referer != null && referer.length() > 0
						&& referer.startsWith(((SessionBase) usedws).remoteOrigin)) {
					if (referer.indexOf(RequestRouter.uploadsPath + uniqueTab + "/") >= 0) {
						noReferer = false;
					} else {
						com.Log.log("Upload ref2 error: " + referer + " >> " + RequestRouter.uploadsPath + uniqueTab);
					}
				} else {
					com.Log.log("Upload ref1 error: " + referer + " >> " + ((SessionBase) usedws).remoteOrigin);
				}
			} catch (Exception e) {
			}
			if (noReferer) {
				return ("ERROR 1: CLIENT ERROR 35!");
			}
		}

		// targetDir is cut after the first occurrence of pathSK when it does not already end with
		// it. Example: with path_main "SHARE01/docs", downloadPath + "SHARE01/docs" becomes
		// downloadPath + "SHARE01", as long as downloadPath does not itself contain "SHARE01".
		if (((targetDir.endsWith(pathSK) == false) && (commaA = targetDir.indexOf(pathSK)) > 0)) {
			try {
				targetDir = targetDir.substring(0, commaA + pathSK.length());
			} catch (Exception e) {
			}
		}

		if (contentLengthR < 100000L && contentLengthR > 0L) {
			bufferSize = contentLengthR;
		}

		boolean isSinglePart = false;
		boolean getContent = false;

		// A boundary parameter in Content-Type marks a multipart body. Without one, the body is
		// read as a single raw file only if a file-name header is present; otherwise it is parsed
		// as multipart with the boundary taken from its first line.
		String contentType = request.headers().get(HttpHeaders.Names.CONTENT_TYPE);
		String contentTypeL = "";
		if (contentType != null && contentType.length() > 0)
			contentTypeL = contentType.toLowerCase();

		int rangePos;
		if ((rangePos = contentTypeL.indexOf("boundary")) >= 0) {
			// The boundary is the text after "boundary" in the original-case header, with spaces
			// and '=' trimmed, and the "--" of its delimiter lines put in front, as when it is
			// taken from the first body line. Example: "multipart/form-data; boundary=----XYZ"
			// gives "------XYZ". Anything after it stays part of the value.
			boundary = contentType.substring(rangePos + 8);
			while (boundary.startsWith(" ")) {
				boundary = boundary.substring(1);
			}
			while (boundary.startsWith("=")) {
				boundary = boundary.substring(1);
			}
			while (boundary.startsWith(" ")) {
				boundary = boundary.substring(1);
			}
			while (boundary.endsWith(" ")) {
				boundary = boundary.substring(0, boundary.length() - 1);
			}
			boundary = "--" + boundary;
		} else { // SINGLEPART
			// Six header spellings are tried in order, and the first non-null value wins.
			filename = request.headers().get("X-File-Name");
			if (filename == null)
				filename = request.headers().get("X_FILENAME");
			if (filename == null)
				filename = request.headers().get("X-Filename");
			if (filename == null)
				filename = request.headers().get("X_Filename");
			if (filename == null)
				filename = request.headers().get("X_FILE_NAME");
			if (filename == null)
				filename = request.headers().get("X_File_Name");

			if (filename != null && filename.length() > 0) {
				while (filename.startsWith(" ")) {
					filename = filename.substring(1);
				}
				while (filename.endsWith(" ")) {
					filename = filename.substring(0, filename.length() - 1);
				}

				// A value starting with "base64", in any case, is decoded. The rest is read as
				// Base64 and turned into Cp1252 text, or default-charset text if Cp1252 is
				// unsupported. That text is URL-decoded, and '/' becomes the first character of
				// the file separator. If decoding fails, the name keeps the text after "base64".
				if (filename.toLowerCase().startsWith("base64")) {
					filename = filename.substring(6);
					try {
						String decoded;
						try {
							decoded = new String(com.selranex.socketjw.codec.Base64.decode(filename), "Cp1252");
						} catch (UnsupportedEncodingException e) {
							decoded = new String(com.selranex.socketjw.codec.Base64.decode(filename));
						}
						filename = WebSocketUtil.decodeUrlParams(decoded).replace('/', NSIOServer.fileSeparator.charAt(0));
					} catch (Exception e) {
					}
				}

				isSinglePart = true;
				// The name is appended to srcDir as given and may contain separators.
				filePath = srcDir + filename;

				String fsp = NSIOServer.fileSeparator;
				String tempPathc;
				try {
					tempPathc = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(new File(filePath).getCanonicalPath(), "\\", fsp), "/", fsp);
				} catch (Exception e) {
					tempPathc = "";
				}
				// The canonical form of srcDir + filename must begin with srcDir and be non-empty,
				// and the name must not contain "/../" or "\..\"; otherwise the file is refused.
				if (!tempPathc.startsWith(srcDir) || tempPathc.length() <= 0 || filename.indexOf("/../") >= 0
						|| filename.indexOf("\\..\\") >= 0) {
					return ("ERROR -1: FILE WAS NOT ALLOWED!");
				}

				// For a single-part body the temp file is opened now and getContent is set, so the
				// loop below skips the header-parsing stage.
				filecontentfilename[0] = filename;
				// targetDir ends with the pathSK segment, and tempName is appended to it directly,
				// with no separator in between.
				filePathups = targetDir + tempName;

				try {
					mfileFile = new File(filePathups);
					// An existing directory with that name stops the upload; an existing file is
					// deleted, so writing starts from an empty file.
					if (mfileFile.exists()) { // DELETE if existing
						if (mfileFile.isDirectory()) {
							return ("ERROR 1: FILE WAS DIRECTORY!");
						}
						mfileFile.delete();
					}
					mfileRAcc = new RandomAccessFile(mfileFile, "rw");
					getContent = true;
				} catch (Exception e) {
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e3) {
						}
					}
					return ("ERROR 1: FILE CREATING ERROR 1!");
				}
			}
		}

		boolean isLastChunked = false;
		HttpChunkBuffer singlework = null;

		// When the backing array is longer than the readable content, only the first readableBytes
		// bytes of it are kept.
		byte[] mycpypContentUploaded = request.getContent().array();
		if (mycpypContentUploaded.length != request.getContent().readableBytes()) {
			byte[] copied = new byte[request.getContent().readableBytes()];
			System.arraycopy(mycpypContentUploaded, 0, copied, 0, copied.length);
			mycpypContentUploaded = copied;
		}

		// Loop state: lines holds the bytes to handle this round, mycpypContentUploaded gathers
		// part-header bytes until they can be parsed, carry keeps back the tail of the last write,
		// and hasResidue marks header bytes left over from the previous part.
		boolean weisbresch = false;
		int channelReadCounterId = 0;
		byte[] emptyBytes = new byte[0];
		byte[] lines = emptyBytes;
		boolean hasResidue = false;
		byte[] carry = emptyBytes;

		// Chunked bodies arrive through an HttpChunkBuffer kept as the channel attachment. Before
		// the first call the attachment is still the HttpRequest; null ends the upload.
		if (request.isChunked()) {
			Channel ch = ctx.getChannel();
			Object singlecheck = ch.getAttachment();
			if (singlecheck == null) {
				if (mfileRAcc != null) {
					try {
						mfileRAcc.close();
					} catch (Exception e) {
					}
				}
				if (mfileFile != null) {
					try {
						mfileFile.delete();
					} catch (Exception e) {
					}
				}
				return ("ERROR 1: Channel attachment when uploading was empty, something wrong!");
			}
			if (singlecheck instanceof HttpRequest) {
				synchronized (ch) {
					// check again while holding the channel lock
					Object singlecheck2 = ch.getAttachment();
					// The channel lock is also taken when the attachment is cleared after the
					// reply. Only one HttpChunkBuffer is installed per request.
					if (singlecheck2 instanceof HttpRequest) {
						singlework = new HttpChunkBuffer(ch);
						ch.setAttachment(singlework);
					} else {
						try {
							singlework = (HttpChunkBuffer) singlecheck2;
						} catch (Exception e) {
							com.Log.log("Catching to fileupload error1!");
						}
					}
				}
			} else {
				try {
					singlework = (HttpChunkBuffer) singlecheck;
				} catch (Exception e) {
					com.Log.log("Catching to fileupload error2!");
				}
			}

			// A chunked request without a usable HttpChunkBuffer, for example when the attachment
			// held some other type, ends with the temp file closed and deleted.
			if (singlework == null && request.isChunked()) {
				if (mfileRAcc != null) {
					try {
						mfileRAcc.close();
					} catch (Exception e) {
					}
				}
				if (mfileFile != null) {
					try {
						mfileFile.delete();
					} catch (Exception e) {
					}
				}
				return ("ERROR 1: UPLOAD WAS ABORTED - NO CACHED PARTS!");
			}
		} else {
			// A non-chunked request already holds its whole body, which is handled as one last
			// chunk in lines.
			isLastChunked = true;
			lines = mycpypContentUploaded;
			mycpypContentUploaded = emptyBytes;
		}

		// Reading was switched off in handle for this POST and is turned on only now, after any
		// chunk buffer is in place.
		WebSocketUtil.setChannelReadableSynced(ctx.getChannel(), true);
		com.Clock dC = com.Clock.getInstance();

		// Each round takes one chunk, or the whole body, then either parses a part header or
		// writes file bytes; the loop is left through a return, or the break taken when no temp
		// file is open.
		while (true) {
			waitForChunk: {
				// When no chunk is queued, the thread waits on singlework.lock for up to 7000 ms
				// at a time. A closed buffer cancels the upload and deletes the temp file. If a
				// wait passes 7000 ms while nothing has been received, the buffer is cancelled and
				// the upload fails with a timeout; an earlier wake-up just loops again.
				if (!isLastChunked && singlework.isEmpty()) {
					if (weisbresch) {
						return ("OK");
					}
					// wait for other data
					long timerChunkBreak = dC.now();
					synchronized (singlework.lock) {
						try {
							if (!singlework.isEmpty()) {
								break waitForChunk;
							}
							if (singlework.closed) {
								weisbresch = true;
								if (mfileRAcc != null) {
									try {
										mfileRAcc.close();
									} catch (Exception e) {
									}
								}
								if (mfileFile != null) {
									try {
										mfileFile.delete();
									} catch (Exception e) {
									}
								}
								return ("ERROR 1: File upload canceled!");
							}
							// This method sets lastReceived to 1 after writing the last chunk;
							// from then on, an empty buffer ends the method with "OK".
							if (singlework.lastReceived == 1) {
								return ("OK");
							}
							singlework.waiting = true;
							singlework.lock.wait(7000L);
						} catch (Exception e) {
						}
						singlework.waiting = false;
					}
					if (!weisbresch && singlework.lastReceived == 0 && dC.now() - timerChunkBreak > 7000L) {
						singlework.cancel();
						if (mfileRAcc != null) {
							try {
								mfileRAcc.close();
							} catch (Exception e) {
							}
						}
						if (mfileFile != null) {
							try {
								mfileFile.delete();
							} catch (Exception e) {
							}
						}
						return ("ERROR 1: UPLOAD WAS ABORTED DUE TIMEOUT!");
					}
					continue;
				}
			}

			if (weisbresch) {
				return ("OK");
			}

			if (!isLastChunked) {
				HttpChunk chunk = singlework.poll();
				if (chunk == null) {
					return ("OK");
				}
				// Chunk content is copied to an exact-length array, and the bytes held back from
				// the previous write are put in front of it.
				lines = chunk.getContent().array();
				if (lines.length != chunk.getContent().readableBytes()) {
					byte[] copied = new byte[chunk.getContent().readableBytes()];
					System.arraycopy(lines, 0, copied, 0, copied.length);
					lines = copied;
				}
				isLastChunked = chunk.isLast();
				if (carry.length > 0) {
					byte[] joined = new byte[carry.length + lines.length];
					System.arraycopy(carry, 0, joined, 0, carry.length);
					System.arraycopy(lines, 0, joined, carry.length, lines.length);
					lines = joined;
					carry = emptyBytes;
				}
			}

			if (!getContent) {
				// collect the part header before writing file data
				if (mycpypContentUploaded.length < bufferSize) {
					if (mycpypContentUploaded.length > 0 && lines.length > 0) {
						byte[] newByte2 = new byte[mycpypContentUploaded.length + lines.length];
						System.arraycopy(mycpypContentUploaded, 0, newByte2, 0, mycpypContentUploaded.length);
						System.arraycopy(lines, 0, newByte2, mycpypContentUploaded.length, lines.length);
						mycpypContentUploaded = newByte2;
						lines = emptyBytes;
					} else if (lines.length > 0) {
						mycpypContentUploaded = lines;
						lines = emptyBytes;
					} else if (!hasResidue || mycpypContentUploaded.length <= 0) {
						if (++channelReadCounterId <= 10 && !isLastChunked) {
							continue;
						}
						if (mfileRAcc != null) {
							try {
								mfileRAcc.close();
							} catch (Exception e) {
							}
						}
						if (mfileFile != null) {
							try {
								mfileFile.delete();
							} catch (Exception e) {
							}
						}
						return ("ERROR 1: Maxcount ERROR");
					}
				}
				// hasResidue only covers the first round after a part ends.
				hasResidue = false;

				String endLineR = "";
				try {
					// Cp1252 is a single-byte encoding, so each byte becomes one character and
					// offsets in this text can be used as byte offsets into the buffer.
					endLineR = new String(mycpypContentUploaded, "Cp1252");
				} catch (Exception e) {
				}
				int fileContentStart2;
				// A header with no CRLF yet is retried on up to five later rounds while the buffer
				// is below bufferSize and more chunks may come. The same rule applies to each
				// header check below, and all of them share errorCounter.
				if ((fileContentStart2 = endLineR.indexOf("\r\n")) == -1) {
					if (errorCounter < 5 && mycpypContentUploaded.length < bufferSize && !isLastChunked) {
						errorCounter++;
						continue;
					}
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e) {
						}
					}
					return ("ERROR 1: BOUNDARY ERROR");
				}

				// With no boundary from Content-Type, the first line up to its CRLF, including its
				// leading "--", becomes the boundary.
				if (boundary.length() <= 0) {
					try {
						int boundaryL = endLineR.length();
						boundary = fileContentStart2 >= boundaryL ? endLineR
								: boundaryL <= 0 ? "" : endLineR.substring(0, fileContentStart2);
					} catch (Exception e) {
						boundary = "";
						if (errorCounter < 5 && mycpypContentUploaded.length < bufferSize && !isLastChunked) {
							errorCounter++;
							continue;
						}
						if (mfileRAcc != null) {
							try {
								mfileRAcc.close();
							} catch (Exception e1) {
							}
						}
						if (mfileFile != null) {
							try {
								mfileFile.delete();
							} catch (Exception e1) {
							}
						}
						return ("ERROR 1: BOUNDARY GET ERROR");
					}
				}

				String headerStringL = endLineR.toLowerCase();
				int contentStrpos;
				// Searches the whole buffered text, lowercased, for the part's Content-Type line.
				// On the last chunk with a known boundary and no such line, the method ends with
				// "OK", for example when only the closing delimiter is left after the final part.
				if ((contentStrpos = headerStringL.indexOf("Content-Type:".toLowerCase())) == -1) {
					if (errorCounter < 5 && mycpypContentUploaded.length < bufferSize && !isLastChunked) {
						errorCounter++;
						continue;
					}
					if (isLastChunked && boundary.length() > 0) {
						return ("OK");
					}
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e) {
						}
					}
					return ("ERROR 1: FILENAME ERROR");
				}

				// filename= must come after the first line and before the Content-Type line.
				String txttmp = headerStringL.substring(0, contentStrpos);
				int filenamePos;
				if ((filenamePos = txttmp.indexOf("filename=", fileContentStart2)) == -1) {
					if (errorCounter < 5 && mycpypContentUploaded.length < bufferSize && !isLastChunked) {
						errorCounter++;
						continue;
					}
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e) {
						}
					}
					return ("ERROR 1: FILENAME NOT RECOGNIZED 2");
				}

				// The value runs from the nine characters after "filename=" up to the next CRLF.
				// Example: filename="a.txt" at position 40, followed by CRLF, gives fileStart 49
				// and fileEnd 56, so the raw value is "a.txt" with its quotes. A missing CRLF
				// makes fileEnd negative and fails the test below.
				int eolPos = headerStringL.indexOf("\r\n", filenamePos);
				int fileStart = filenamePos + 9;
				int fileEnd = fileStart + (eolPos - filenamePos - 9);
				if (fileEnd <= fileStart) {
					if (errorCounter < 5 && mycpypContentUploaded.length < bufferSize && !isLastChunked) {
						errorCounter++;
						continue;
					}
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e) {
						}
					}
					return ("ERROR 1: FILENAME NOT RECOGNIZED by header");
				}

				// The name is first cut from the Cp1252 text.
				filename = endLineR.substring(fileStart, fileEnd);
				if (filename.length() <= 0) {
					return ("ERROR 1: FILENAME WAS EMPTY");
				}
				// An empty quoted name, filename="", is refused.
				if (filename.equals("\"\"")) {
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e) {
						}
					}
					return ("ERROR 1: FILENAME EMPTY, NOT SENT?");
				}

				// prefer the UTF-8 reading of the file name
				if (fileEnd <= mycpypContentUploaded.length) {
					// Because the Cp1252 offsets are byte offsets, fileStart to fileEnd selects
					// the raw bytes of the name.
					byte[] byteFilename = new byte[fileEnd - fileStart];
					try {
						System.arraycopy(mycpypContentUploaded, fileStart, byteFilename, 0, byteFilename.length);
						String newInFilename;
						if ((newInFilename = new String(byteFilename, "UTF-8")).length() > 0)
							filename = newInFilename;
					} catch (Exception e) {
					}
				}

				if (filename.startsWith("\""))
					filename = filename.substring(1);
				if (filename.endsWith("\""))
					filename = filename.substring(0, filename.length() - 1);

				// Directory parts sent with the name are removed, but substring keeps the
				// separator itself: "C:\dir\a.txt" becomes "\a.txt", and "x/a.txt" becomes
				// "/a.txt". The extension checks strip such leading separators.
				if ((commaA = filename.lastIndexOf("\\")) >= 0)
					filename = filename.substring(commaA);
				if ((commaA = filename.lastIndexOf("/")) >= 0)
					filename = filename.substring(commaA);

				String headerString;
				// Only the first 1024 characters are searched for the blank line that ends the
				// part header, starting at the CRLF of the filename line.
				if (endLineR.length() > 1024) {
					headerString = endLineR.substring(0, 1024);
				} else {
					headerString = endLineR;
				}
				int fileContentStart = headerString.indexOf("\r\n\r\n", eolPos);

				byte[] forFilenameRest = null;
				// forFilenameRest gets every buffered byte after the blank line, the first bytes
				// of the file content.
				if (fileContentStart > 0 && endLineR.length() >= (fileContentStart + 4)) {
					forFilenameRest = new byte[endLineR.length() - (fileContentStart + 4)];
					System.arraycopy(mycpypContentUploaded, fileContentStart + 4, forFilenameRest, 0, forFilenameRest.length);
				}

				if (forFilenameRest == null) {
					if (errorCounter < 5 && mycpypContentUploaded.length < bufferSize && !isLastChunked) {
						errorCounter++;
						continue;
					}
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e) {
						}
					}
					return ("ERROR 1: FIRST CHUNK NOT RECOGNIZED!");
				}

				// From here the loop writes file data: the header buffer is cleared, and the bytes
				// after the header become the first lines to write.
				getContent = true;
				channelReadCounterId = 0;
				mycpypContentUploaded = emptyBytes;
				lines = forFilenameRest;
				writePoss = 0L;
				errorCounter = 0;

				// check file extension
				String fileForbiddenSrcS = NSIOServer.uploadAllowExtensions;
				String fileForbiddenSrcD = NSIOServer.uploadExtensions;

				// A non-empty allow list, uploadAllowExtensions, takes precedence; the deny list,
				// uploadExtensions, is used only when the allow list is empty. The name is
				// lowercased, stripped of leading separators and wrapped in '|', so "\Report.PDF"
				// becomes "|report.pdf|". A list containing that exact "|name|" decides at once.
				if (fileForbiddenSrcS.length() > 0) {
					String fileExt = filename.toLowerCase();
					while (fileExt.startsWith("\\") || fileExt.startsWith("/")) {
						fileExt = fileExt.substring(1);
					}
					if (!fileExt.endsWith("|"))
						fileExt = fileExt + "|";
					if (fileExt.length() > 1 && !fileExt.startsWith("|"))
						fileExt = "|" + fileExt;
					boolean fileAllowed = false;
					if (fileForbiddenSrcS.indexOf(fileExt) < 0) {
						String fileForbiddenSanYn[] = WebSocketUtil.splitOnChar(fileForbiddenSrcS, "|".charAt(0));
						// Each entry becomes a substring pattern. A leading '*' is dropped,
						// otherwise a '|' is put in front; a trailing '*' is dropped, otherwise a
						// '|' is added at the end. Example: "*.pdf" becomes ".pdf|", which
						// "|report.pdf|" contains, and "report.*" becomes "|report.".
						for (int xy = 0; xy < fileForbiddenSanYn.length; xy++) {
							if (fileForbiddenSanYn[xy].length() > 0) {
								boolean endMy = false;
								while (fileForbiddenSanYn[xy].startsWith("*")) {
									fileForbiddenSanYn[xy] = fileForbiddenSanYn[xy].substring(1);
									endMy = true;
								}
								if (endMy == false)
									fileForbiddenSanYn[xy] = "|" + fileForbiddenSanYn[xy];
								endMy = false;
								while (fileForbiddenSanYn[xy].endsWith("*")) {
									fileForbiddenSanYn[xy] = fileForbiddenSanYn[xy].substring(0, fileForbiddenSanYn[xy].length() - 1);
									endMy = true;
								}
								if (endMy == false)
									fileForbiddenSanYn[xy] = fileForbiddenSanYn[xy] + "|";
								if (fileExt.indexOf(fileForbiddenSanYn[xy]) >= 0) {
									fileAllowed = true;
									break;
								}
							}
						}
					} else {
						fileAllowed = true;
					}
					if (fileAllowed == false) {
						if (mfileRAcc != null) {
							try {
								mfileRAcc.close();
							} catch (Exception e) {
							}
						}
						if (mfileFile != null) {
							try {
								mfileFile.delete();
							} catch (Exception e) {
							}
						}
						return ("ERROR 1: FILE EXT FORBIDDEN!");
					}
				} else if (fileForbiddenSrcD.length() > 0) {
					// Same matching as the allow list with the result inverted: an exact entry or
					// a pattern match refuses the file.
					String fileExt = filename.toLowerCase();
					while (fileExt.startsWith("\\") || fileExt.startsWith("/")) {
						fileExt = fileExt.substring(1);
					}
					if (!fileExt.endsWith("|"))
						fileExt = fileExt + "|";
					if (fileExt.length() > 1 && !fileExt.startsWith("|"))
						fileExt = "|" + fileExt;
					boolean fileAllowed = true;
					if (fileForbiddenSrcD.indexOf(fileExt) < 0) {
						String fileForbiddenSanYn[] = WebSocketUtil.splitOnChar(fileForbiddenSrcD, "|".charAt(0));
						for (int xy = 0; xy < fileForbiddenSanYn.length; xy++) {
							if (fileForbiddenSanYn[xy].length() > 0) {
								boolean endMy = false;
								while (fileForbiddenSanYn[xy].startsWith("*")) {
									fileForbiddenSanYn[xy] = fileForbiddenSanYn[xy].substring(1);
									endMy = true;
								}
								if (endMy == false)
									fileForbiddenSanYn[xy] = "|" + fileForbiddenSanYn[xy];
								endMy = false;
								while (fileForbiddenSanYn[xy].endsWith("*")) {
									fileForbiddenSanYn[xy] = fileForbiddenSanYn[xy].substring(0, fileForbiddenSanYn[xy].length() - 1);
									endMy = true;
								}
								if (endMy == false)
									fileForbiddenSanYn[xy] = fileForbiddenSanYn[xy] + "|";
								if (fileExt.indexOf(fileForbiddenSanYn[xy]) >= 0) {
									fileAllowed = false;
									break;
								}
							}
						}
					} else {
						fileAllowed = false;
					}
					if (fileAllowed == false) {
						if (mfileRAcc != null) {
							try {
								mfileRAcc.close();
							} catch (Exception e) {
							}
						}
						if (mfileFile != null) {
							try {
								mfileFile.delete();
							} catch (Exception e) {
							}
						}
						return ("ERROR 1: FILE FILTER FORBIDDEN!");
					}
				}

				// filePath is srcDir followed by the name, which still starts with its separator
				// when one was stripped.
				filePath = srcDir + filename;
				filecontentfilename[0] = filename;
				filePathups = targetDir + tempName;

				try {
					mfileFile = new File(filePathups);
					if (mfileFile.exists()) { // DELETE if existing
						if (mfileFile.isDirectory()) {
							if (mfileRAcc != null) {
								try {
									mfileRAcc.close();
								} catch (Exception e2) {
								}
							}
							return ("ERROR 1: FILE WAS DIRECTORY!");
						}
						mfileFile.delete();
					}
					mfileRAcc = new RandomAccessFile(mfileFile, "rw");
				} catch (Exception e) {
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e3) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e3) {
						}
					}
					return ("ERROR 1: FILE CREATING ERROR 1!");
				}
			}

			if (!getContent) {
				if (mycpypContentUploaded.length <= 100000 && !isLastChunked) {
					continue;
				}
				if (mfileRAcc != null) {
					try {
						mfileRAcc.close();
					} catch (Exception e) {
					}
				}
				if (mfileFile != null) {
					try {
						mfileFile.delete();
					} catch (Exception e) {
					}
				}
				return ("ERROR 1: FILE NOT RECOGNIZED!");
			}

			// With no open temp file the loop is left, and the method reports that no file was
			// created.
			if (mfileRAcc == null) {
				break;
			}

			if (lines.length > 0) {
				int boundaryPos = -1;
				String contentStr = "";
				// Only multipart bodies are searched for the boundary; single-part data is written
				// as it comes.
				if (!isSinglePart) {
					try {
						contentStr = new String(lines, "Cp1252");
					} catch (Exception e) {
						contentStr = null;
					}
					if (contentStr != null) {
						boundaryPos = contentStr.indexOf(boundary);
					}
				}
				// A boundary here means the current part ends inside this data. On the last chunk,
				// a single occurrence is taken as the closing delimiter and handled after the
				// write instead, so a split needs either more chunks to follow or a second
				// occurrence.
				if (boundaryPos >= 0 && (!isLastChunked || contentStr.lastIndexOf(boundary) != boundaryPos)) {
					// next part starts inside this data: finish the current file
					byte[] filePart = new byte[boundaryPos];
					byte[] restPart = new byte[lines.length - boundaryPos];
					if (filePart.length > 0) {
						System.arraycopy(lines, 0, filePart, 0, filePart.length);
					}
					if (restPart.length > 0) {
						System.arraycopy(lines, filePart.length, restPart, 0, restPart.length);
					}
					// The two bytes before the boundary are the CRLF that precedes each multipart
					// delimiter line, and they are not written.
					if (filePart.length - 2 > 0) {
						try {
							mfileRAcc.seek(writePoss);
							mfileRAcc.write(filePart, 0, filePart.length - 2);
						} catch (Exception e) {
							if (mfileRAcc != null) {
								try {
									mfileRAcc.close();
								} catch (Exception e1) {
								}
							}
							if (mfileFile != null) {
								try {
									mfileFile.delete();
								} catch (Exception e1) {
								}
							}
							return ("ERROR 1: FILE WRITING ERROR 2!");
						}
					}
					try {
						mfileRAcc.close();
					} catch (Exception e) {
						return ("ERROR 1: FILE WRITING ERROR 3!");
					}

					if (filePathups.length() > 0 && mfileFile != null && mfileFile.exists()) {
						try {
							File oFileto = new File(filePath);
							// Renames for the same session object run one at a time under its
							// lock, covering both the free-name search and the rename.
							synchronized (usedws) {
								if (oFileto.exists()) {
									// find a free name like name(1).ext
									String filePatha = "";
									int ix = filePath.lastIndexOf("\\");
									int ix2 = filePath.lastIndexOf("/");
									if (ix2 > ix)
										ix = ix2;
									String baseName;
									if (ix >= 0) {
										baseName = filePath.substring(ix + 1);
										filePatha = filePath.substring(0, ix + 1);
									} else {
										baseName = filePath;
									}
									if (baseName.length() <= 0) {
										baseName = "dummy.raw";
									}
									String targetDir1 = baseName;
									String targetDir2 = "";
									int positionHW;
									// Example: "a.txt" is split into "a" and ".txt", and the first
									// free name among "a(1).txt", "a(2).txt" and so on is taken;
									// its number goes to filecontentfilename[1]. A name without
									// '.' gets the number at its end.
									if ((positionHW = targetDir1.lastIndexOf(".")) >= 0) {
										targetDir2 = targetDir1.substring(positionHW);
										targetDir1 = targetDir1.substring(0, positionHW);
									}
									int lanz = 1;
									String targetDir3;
									while (true) {
										targetDir3 = targetDir1 + "(" + lanz + ")" + targetDir2;
										if (!(oFileto = new File(filePatha + targetDir3)).exists()) {
											break;
										}
										lanz++;
									}
									filePath = filePatha + targetDir3;
									filecontentfilename[1] = "" + lanz;
								}
								// Success is judged by whether the target exists, checked up to
								// ten times, 500 ms apart.
								mfileFile.renameTo(oFileto);
								int forsekunden = 0;
								final Object waitThread = new Object();
								while (forsekunden < 10 && !(oFileto.exists())) {
									forsekunden++;
									try {
										synchronized (waitThread) {
											waitThread.wait(500L);
										}
									} catch (Exception e) {
									}
								}
								if (!oFileto.exists()) {
									if (mfileRAcc != null) {
										try {
											mfileRAcc.close();
										} catch (Exception e) {
										}
									}
									if (mfileFile != null) {
										try {
											mfileFile.delete();
										} catch (Exception e) {
										}
									}
									return ("ERROR 1: MOVING FILE ERROR2!");
								}
							}
						} catch (Exception e) {
							if (mfileRAcc != null) {
								try {
									mfileRAcc.close();
								} catch (Exception e1) {
								}
							}
							if (mfileFile != null) {
								try {
									mfileFile.delete();
								} catch (Exception e1) {
								}
							}
							return ("ERROR 1: MOVING FILE ERROR!");
						}

						// After a part is stored, the state goes back to header parsing, and the
						// bytes from the boundary on are kept as the next header.
						mfileFile = null;
						mfileRAcc = null;
						getContent = false;
						channelReadCounterId = 0;
						lines = emptyBytes;
						writePoss = 0L;
						errorCounter = 0;
						if (restPart.length > 0) {
							mycpypContentUploaded = restPart;
							hasResidue = true;
							continue;
						}
						return ("ERROR 1: SIZE OF REST ZERO!");
					}
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e) {
						}
					}
					return ("ERROR 1: SAVING FILE ERROR!");
				}

				try {
					// The last bytes are kept back for the next chunk, so a delimiter split
					// across two chunks is still found together with the CRLF before it.
					int hold = (!isSinglePart && !isLastChunked) ? Math.min(lines.length, boundary.length() + 1) : 0;
					// writePoss is the next write offset in the temp file and grows only by the
					// bytes actually written.
					mfileRAcc.seek(writePoss);
					mfileRAcc.write(lines, 0, lines.length - hold);
					writePoss += (long) (lines.length - hold);
					carry = new byte[hold];
					System.arraycopy(lines, lines.length - hold, carry, 0, hold);
					lines = emptyBytes;
					channelReadCounterId = 0;
				} catch (Exception e) {
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e1) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e1) {
						}
					}
					return ("ERROR 1: FILE WRITING ERROR 2!");
				}
			} else {
				// A round with nothing to write counts toward a limit of ten. In a single-part
				// body, an empty last round goes straight to finishing; a multipart body fails at
				// once when its last chunk leaves nothing to write.
				channelReadCounterId++;
				if (!isSinglePart || !isLastChunked) {
					if (channelReadCounterId <= 10 && (!isLastChunked || isSinglePart)) {
						continue;
					}
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e) {
						}
					}
					return ("ERROR 1: Maxcount ERROR2");
				}
				// Takes back the count for the single-part finishing case.
				channelReadCounterId--;
			}

			// Finishing: the temp file is trimmed, closed and renamed to filePath.
			if (isLastChunked) {
				long filesize;
				try {
					filesize = mfileRAcc.length();
				} catch (Exception e) {
					if (mfileRAcc != null) {
						try {
							mfileRAcc.close();
						} catch (Exception e1) {
						}
					}
					if (mfileFile != null) {
						try {
							mfileFile.delete();
						} catch (Exception e1) {
						}
					}
					return ("ERROR 1: FILE SIZE ERROR 1!");
				}
				long rsl = 0L;
				// At most the last 1024 bytes are read back to find the closing delimiter.
				if (filesize > 1024L) {
					rsl = filesize - 1024L;
				}
				if (!isSinglePart) {
					// cut the closing boundary from the end of the file
					byte[] tailBytes = new byte[(int) (filesize - rsl)];
					try {
						mfileRAcc.seek(rsl);
						mfileRAcc.readFully(tailBytes);
						String tail = "";
						try {
							tail = new String(tailBytes, "Cp1252");
						} catch (Exception e) {
						}
						// The file is shortened by the text from the last boundary on, plus the
						// CRLF before it. Example: a file ending in data, CRLF, "------XYZ--" and
						// CRLF loses 13 + 2 bytes and ends with the data. With no boundary in the
						// tail, substring(-1) throws, and the seek error is returned.
						mfileRAcc.setLength(filesize - tail.substring(tail.lastIndexOf(boundary)).length() - 2L);
					} catch (Exception e) {
						if (mfileRAcc != null) {
							try {
								mfileRAcc.close();
							} catch (Exception e1) {
							}
						}
						if (mfileFile != null) {
							try {
								mfileFile.delete();
							} catch (Exception e1) {
							}
						}
						return ("ERROR 1: FILE SEEK ERROR! <br>" + e.getMessage());
					}
				}

				if (request.isChunked()) {
					// Marks the buffer finished; the wait stage returns "OK" when it sees this
					// value.
					singlework.lastReceived = 1;
				}

				try {
					mfileRAcc.close();
				} catch (Exception e) {
					return ("ERROR 1: FILE WRITING ERROR 3!");
				}

				if (filePathups.length() > 0 && mfileFile != null && mfileFile.exists()) {
					try {
						File oFileto = new File(filePath);
						synchronized (usedws) {
							if (oFileto.exists()) {
								// find a free name like name(1).ext
								String filePatha = "";
								int ix = filePath.lastIndexOf("\\");
								int ix2 = filePath.lastIndexOf("/");
								if (ix2 > ix)
									ix = ix2;
								String baseName;
								if (ix >= 0) {
									baseName = filePath.substring(ix + 1);
									filePatha = filePath.substring(0, ix + 1);
								} else {
									baseName = filePath;
								}
								if (baseName.length() <= 0) {
									baseName = "dummy.raw";
								}
								String targetDir1 = baseName;
								String targetDir2 = "";
								int positionHW;
								if ((positionHW = targetDir1.lastIndexOf(".")) >= 0) {
									targetDir2 = targetDir1.substring(positionHW);
									targetDir1 = targetDir1.substring(0, positionHW);
								}
								int lanz = 1;
								String targetDir3;
								while (true) {
									targetDir3 = targetDir1 + "(" + lanz + ")" + targetDir2;
									if (!(oFileto = new File(filePatha + targetDir3)).exists()) {
										break;
									}
									lanz++;
								}
								filePath = filePatha + targetDir3;
								filecontentfilename[1] = "" + lanz;
							}
							File parentFile;
							// Missing parent folders of the target are created before this final
							// rename; the rename at the end of a part does not do this.
							if (!(parentFile = oFileto.getParentFile()).exists()) {
								parentFile.mkdirs();
							}
							mfileFile.renameTo(oFileto);
							int forsekunden = 0;
							final Object waitThread = new Object();
							while (forsekunden < 10 && !(oFileto.exists())) {
								forsekunden++;
								try {
									synchronized (waitThread) {
										waitThread.wait(500L);
									}
								} catch (Exception e) {
								}
							}
							// Only a target that exists within up to ten checks 500 ms apart
							// counts as success.
							if (oFileto.exists()) {
								return ("OK");
							}
							if (mfileRAcc != null) {
								try {
									mfileRAcc.close();
								} catch (Exception e) {
								}
							}
							if (mfileFile != null) {
								try {
									mfileFile.delete();
								} catch (Exception e) {
								}
							}
						}
						return ("ERROR 1: MOVING FILE ERROR2!");
					} catch (Exception e) {
						if (mfileRAcc != null) {
							try {
								mfileRAcc.close();
							} catch (Exception e1) {
							}
						}
						if (mfileFile != null) {
							try {
								mfileFile.delete();
							} catch (Exception e1) {
							}
						}
						return ("ERROR 1: MOVING FILE ERROR!");
					}
				}
				// Reached when there is no temp file left to rename.
				if (mfileRAcc != null) {
					try {
						mfileRAcc.close();
					} catch (Exception e) {
					}
				}
				if (mfileFile != null) {
					try {
						mfileFile.delete();
					} catch (Exception e) {
					}
				}
				return ("ERROR 1: SAVING FILE ERROR!");
			}
		}

		// Only reached through the break taken when no temp file is open.
		if (mfileRAcc != null) {
			try {
				mfileRAcc.close();
			} catch (Exception e) {
			}
		}
		if (mfileFile != null) {
			try {
				mfileFile.delete();
			} catch (Exception e) {
			}
		}
		return ("ERROR 1: FILE NOT CREATED!");
	}

	/**
	 * Sends exitlist.html, or a built-in FAILED 5 page, with status 200, in the same way
	 * sendExitUploadPage does for uploads.
	 */
	private static void sendExitListPage(ChannelHandlerContext ctx, HttpRequest request, String filePath0) {
		String outHTML = loadTemplate(filePath0, "exitlist.html"
				, "<!DOCTYPE html>\r\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 5</body></html>\r\n"
				, "");

		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		WebSocketUtil.addCorsHeader(request, ctx, response);
		response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
		org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(response, 0, "no-cache, must-revalidate, ");
		org.jboss.netty.a.a.a.FileServerHandler.applyHtml5Headers(response);

		boolean keepAlive = HttpHeaders.isKeepAlive(request);

		HttpHeaders.setKeepAlive(response, keepAlive);
		response.setContent(ChannelBuffers.copiedBuffer(outHTML, CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());

		Channel ch = ctx.getChannel();

		ch.setAttachment(null);
		if (ch.isOpen()) {
			if (!keepAlive) {
				ch.write(response).addListener(WebSocketUtil.createCloseListener());
			} else {
				ch.write(response);
			}
		} else if (ch.isConnected()) {
			try {
				ch.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the template tempname from folder filesT0Path, with data placed in a script block
	 * right after the head tag. A non-empty file is read once and cached; an empty read falls back
	 * to standard, and the file is read again on the next call. getlist.html and getupload.html,
	 * and their fallbacks, get "/software/html5/" replaced by the NSIOServer.subfolderUrl path.
	 * With empty data, or no head tag, the page is returned unchanged.
	 */
	protected static String loadTemplate(String filesT0Path, String tempname, String standard, String data) {
		String outHTML;
		String html0a = "";
		String html0b = "";
		String[] filecache;
		if ((filecache = templateCache.get(tempname)) == null) {
			if ((outHTML = WebSocketUtil.readFile(filesT0Path + tempname)).length() > 0) {
				if (tempname.equals("getlist.html") || tempname.equals("getupload.html")) {
					outHTML = WebSocketUtil.replaceAll2(outHTML, "/software/html5/", "/" + NSIOServer.subfolderUrl + "/" + "html5" + "/");
				}
				// The head tag is found case-insensitively, and the split keeps the tag in the
				// first half.
				int indexHead = outHTML.toLowerCase().indexOf("<head>");
				if (indexHead >= 0) {
					filecache = new String[3];
					filecache[1] = outHTML.substring(0, indexHead + "<head>".length());
					html0a = filecache[1];
					filecache[2] = outHTML.substring(indexHead + "<head>".length());
					html0b = filecache[2];
				} else {
					filecache = new String[1];
				}
				filecache[0] = outHTML;
				templateCache.put(tempname, filecache);
			}
		} else {
			outHTML = filecache[0];
			if (filecache.length > 2) {
				html0a = filecache[1];
				html0b = filecache[2];
			}
		}

		// Fall back to the built-in page
		if (outHTML.length() <= 0) {
			outHTML = standard;
			if (outHTML.length() > 0
					&& (tempname.equals("getlist.html") || tempname.equals("getupload.html"))) {
				outHTML = WebSocketUtil.replaceAll2(outHTML, "/software/html5/", "/" + NSIOServer.subfolderUrl + "/" + "html5" + "/");
			}
			int indexHead;
			if (outHTML.length() > 0 && data.length() > 0 && (indexHead = outHTML.toLowerCase().indexOf("<head>")) >= 0) {
				html0a = outHTML.substring(0, indexHead + "<head>".length());
				html0b = outHTML.substring(indexHead + "<head>".length());
			}
		}
		if (data.length() > 0) {
			if ((html0a.length() > 0 || html0b.length() > 0)) {
				// Example: "<html><head><title>" with data "var a = 1;" becomes "<html><head>",
				// CRLF, the script start tag, CRLF, the data, CRLF, the script end tag, CRLF, then
				// "<title>".
				outHTML = html0a + "\r\n" + "<script type=\"text/javascript\">" + "\r\n"
						+ data + "\r\n"
						+ "</script>" + "\r\n" + html0b;
			}
		}
		return outHTML;
	}

	// Escapes a value for a double-quoted JavaScript string inside a script block
	private static String escapeJs(String value) {
		// Backslashes are doubled first, so the escapes added next are not doubled again. '<'
		// becomes \x3c, so a value holding a script end tag does not end the script block.
		// Example: a"b becomes a\"b.
		String escaped = WebSocketUtil.replaceAll2(value, "\\", "\\\\");
		escaped = WebSocketUtil.replaceAll2(escaped, "\"", "\\\"");
		return WebSocketUtil.replaceAll2(escaped, "<", "\\x3c");
	}

	/**
	 * Sends the getlist.html page listing the files and folders of the requested folder, after the
	 * same folder resolution and checks as handleUpload. Refusals send exitlist.html with status
	 * 200. A "no" query parameter is passed on in forupload and turns showshared off.
	 */
	private static void handleList(ChannelHandlerContext ctx, HttpRequest request, String newPath, Object[] cintl, String uniqueTab) {
		String fsp = NSIOServer.fileSeparator;
		String tempPath = NSIOServer.tempDir;
		String mypilotLTemp = null;
		String tempPathFS = WebSocketUtil.replaceAll2(tempPath, fsp + fsp, fsp);
		String filePath = null;
		if (cintl != null) {
			try {
				String clientPath = (String) cintl[2];
				if (clientPath.startsWith(":\\", 1) || clientPath.startsWith("/")) {
					File lTempL = new File(clientPath);
					if (!lTempL.exists()) {
						try {
							lTempL.mkdirs();
						} catch (Exception e) {
						}
						if (!lTempL.exists()) {
							com.Log.log("4 Directory can't be created: " + clientPath);
						}
					} else if (!lTempL.isDirectory()) {
						com.Log.log("4 HandleList > Directory is a file: " + clientPath + " can't be used, delete it before!");
					}
					try {
						mypilotLTemp = lTempL.getCanonicalPath();
						filePath = WebSocketUtil.replaceAll2(mypilotLTemp, fsp + fsp, fsp);
					} catch (Exception e) {
						mypilotLTemp = clientPath;
						filePath = WebSocketUtil.replaceAll2(clientPath, fsp + fsp, fsp);
					}
				}
			} catch (Exception e) {
				com.Log.log("Unspecified file error by HandleUpload > FilePath: " + e.getMessage());
			}
		}
		if (mypilotLTemp == null || filePath == null) {
			filePath = tempPathFS;
		}
		String downloadPath = filePath + fsp + NSIOServer.jobSeparator + "download5" + fsp;

		/* Checking download path exists (and create) */
		try {
			File oFile = new File(downloadPath);
			if (!oFile.exists()) {
				oFile.mkdirs();
				if (!oFile.exists()) {
					com.Log.log("5 Directory can't be created: " + downloadPath);
				}
			} else if (!oFile.isDirectory()) {
				com.Log.log("5 HandleList > Directory is a file: " + downloadPath + " can't be used, delete it before!");
			}
		} catch (Exception e) {
		}

		String filePath0 = tempPath + fsp + NSIOServer.fallbackSubdir + fsp + "html5" + fsp + "own" + fsp;

		boolean isMultiPlus = false;

		// Only path, login, pathadd and no are read from the query, each by its first value.
		Map<String, List<String>> params = new QueryStringDecoder(newPath).getParameters();
		if (!params.isEmpty()) {
			String path = "";
			String login = "";
			String pathadd = "";
			String no = "";
			boolean forcetop = true;

			for (Map.Entry<String, List<String>> p : params.entrySet()) {
				String key = p.getKey();
				if (key.equals("path")) {
					path = p.getValue().get(0);
				} else if (key.equals("login")) {
					login = p.getValue().get(0);
				} else if (key.equals("pathadd")) {
					pathadd = p.getValue().get(0);
				} else if (key.equals("no")) {
					no = p.getValue().get(0);
					// Any "no" parameter, even an empty one, sets forcetop to false.
					forcetop = false;
				}
			}

			// Same rules as for uploads, except that pathadd is checked as given and its leading
			// '/' is only added afterwards. So "shared/x" is refused here, while the upload
			// handler accepts it.
			if (uniqueTab.length() <= 0 || !(NSIOServer.fileAccessFullyDisabled == false) //
					|| path.length() < 14 || login.length() <= 0//
					|| (pathadd.length() > 0 //
					&& (!(NSIOServer.fileAccessDisabled == false) || pathadd.length() < 6 //
							|| !(pathadd.startsWith("/shared/") || pathadd.equals("/shared")) //
					)) //
			) {
				sendExitListPage(ctx, request, filePath0);
				return;
			}

			String trimmed = "";
			if (path.length() > 14)
				trimmed = WebSocketUtil.replaceAll2(path.substring(15), "\\", "/");

			if (pathadd.length() > 0 && !pathadd.startsWith("/")) {
				pathadd = "/" + pathadd;
			}

			String trimmedRest = "";
			if (pathadd.length() > 7)
				trimmedRest = WebSocketUtil.replaceAll2(pathadd.substring(7), "\\", "/");
			if (pathadd.length() > 0 && !trimmedRest.startsWith("/")) {
				trimmed = "../shared/" + trimmedRest;
			} else if (pathadd.length() > 0) {
				trimmed = "../shared" + trimmedRest;
			}
			if (!trimmed.startsWith("/") && !trimmed.startsWith(".")) {
				trimmed = "/" + trimmed;
			}
			if (trimmed.endsWith("/") && trimmed.length() > 1) {
				trimmed = trimmed.substring(0, trimmed.length() - 1);
			}

			filePath = downloadPath + login + path;

			if (!new File(filePath).exists()) {
				sendExitListPage(ctx, request, filePath0);
				return;
			}
			String fullPath = login + path;
			String nopath = path;
			if (pathadd.length() > 0) {
				String patha = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(pathadd, "\\", fsp), "/", fsp);
				while (patha.startsWith(fsp)) {
					patha = patha.substring(1);
				}
				filePath = downloadPath + patha;
				nopath = pathadd;
				fullPath = pathadd;
				if (!new File(filePath).exists()) {
					sendExitListPage(ctx, request, filePath0);
					return;
				}
				isMultiPlus = true;
			}

			String nameShorted = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(fullPath, "\\", fsp), "/", fsp);
			int pf = nameShorted.indexOf(fsp);
			if (pf > 0) {
				nameShorted = nameShorted.substring(0, pf);
			}
			while (nameShorted.startsWith(fsp)) {
				nameShorted = nameShorted.substring(1);
			}

			filePath = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(filePath, "\\", fsp), "/", fsp);
			if (!(filePath.endsWith(fsp))) {
				filePath = filePath + fsp;
			}
			String mypilotLTemp2;
			try {
				mypilotLTemp2 = WebSocketUtil.replaceAll2(WebSocketUtil.replaceAll2(new File(filePath).getCanonicalPath(), "\\", fsp), "/", fsp);
			} catch (Exception e) {
				mypilotLTemp2 = "";
			}
			if (!(mypilotLTemp2.startsWith(downloadPath) && //
					mypilotLTemp2.startsWith(downloadPath + nameShorted))
					|| !(mypilotLTemp2.length() > 0)) {
				sendExitListPage(ctx, request, filePath0);
				return;
			}

			// forupload carries the current query values: path with backslashes doubled, then
			// pathadd, login and no when present. Path "A\b" with login "u1" gives
			// "A\\b&login=u1".
			String fileinfolist0 = WebSocketUtil.replaceAll2(path, "\\", "\\\\");
			if (pathadd.length() > 0) {
				fileinfolist0 = fileinfolist0 + "&pathadd=" + WebSocketUtil.replaceAll2(pathadd, "\\", "\\\\");
			}
			if (login.length() > 0) {
				fileinfolist0 = fileinfolist0 + "&login=" + login;
			}
			if (no.length() > 0) {
				fileinfolist0 = fileinfolist0 + "&no=" + no;
			}

			int pathBound = path.indexOf("/");
			if (pathBound < 0) {
				pathBound = path.indexOf("\\");
			}
			String pathSK = ((pathBound < 0) ? path : path.substring(0, pathBound));

			// The session lookup works as for uploads, using the main folder, or the shared folder
			// when pathadd is given.
			String sessionId = ((HttpPipeline) ctx.getPipeline()).token;
			String sessionOrigin = WebSocketUtil.getClientIp(request);
			Session usedws = null;
			String wsUserAgent = "";
			try {
				wsUserAgent = request.headers().get(HttpHeaders.Names.USER_AGENT);
			} catch (Exception e) {
			}
			if (wsUserAgent == null) {
				wsUserAgent = "";
			}

			// Look for the session that owns this tab
			if (RequestRouter.webSocketSessions != null && !RequestRouter.webSocketSessions.isEmpty()) {
				for (WebSocketSession z : RequestRouter.webSocketSessions.values()) {
					try {
						if (z.getSession() != null && z.getSession() instanceof rdp.client.session.RdpSession //
								&& z.tabId.equals(uniqueTab) && z.active) {
							String sharedFolder = "";
							if (!isMultiPlus) {
								sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getMainFolder();
							} else {
								sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getSharedFolder();
							}
							if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
									&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
									&& WebSocketUtil.checkHeaderFlag(sessionOrigin, z.clientIp)
									&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
								if (!z.isClosing() //
										&& (z.getChannelContext() != null && z.getChannelContext().getChannel() != null
												&& z.getChannelContext().getChannel().isOpen())) {
									usedws = z;
								}
								break;
							}
						} else if (z.getSession() != null && z.getSession() instanceof com.vnc.client.VncSession) {
							if (z.tabId.equals(uniqueTab) && z.active) {
								String sharedFolder = "";
								if (!isMultiPlus) {
									sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getMainFolder();
								} else {
									sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getSharedFolder();
								}
								if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
										&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
										&& WebSocketUtil.checkHeaderFlag(sessionOrigin, z.clientIp)
										&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
									if (!z.isClosing() //
											&& (z.getChannelContext() != null && z.getChannelContext().getChannel() != null
													&& z.getChannelContext().getChannel().isOpen())) {
										usedws = z;
									}
									break;
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}

			if ((usedws == null)
					&& RequestRouter.pollingSessions != null && !RequestRouter.pollingSessions.isEmpty()) {
				// Polling sessions are checked only if no WebSocket session was found, again
				// comparing clientIp directly.
				for (PollingSession z : RequestRouter.pollingSessions.values()) {
					try {
						if (z.getSession() != null && z.getSession() instanceof rdp.client.session.RdpSession //
								&& z.tabId.equals(uniqueTab) && z.active) {
							String sharedFolder = "";
							if (!isMultiPlus) {
								sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getMainFolder();
							} else {
								sharedFolder = ((rdp.client.session.RdpSession) z.getSession()).getSharedFolder();
							}
							if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
									&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
									&& sessionOrigin.equals(z.clientIp)
									&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
								if (!z.isClosing()) {
									usedws = z;
								}
								break;
							}
						} else if (z.getSession() != null && z.getSession() instanceof com.vnc.client.VncSession) {
							if (z.tabId.equals(uniqueTab) && z.active) {
								String sharedFolder = "";
								if (!isMultiPlus) {
									sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getMainFolder();
								} else {
									sharedFolder = ((com.vnc.client.VncSession) z.getSession()).getSharedFolder();
								}
								if (sharedFolder.length() > 0 && sharedFolder.equals(pathSK)
										&& WebSocketUtil.checkOriginEquals(sessionId, z.remoteOrigin)
										&& sessionOrigin.equals(z.clientIp)
										&& WebSocketUtil.matchesIfEnabled(wsUserAgent, z.userAgent)) {
									if (!z.isClosing()) {
										usedws = z;
									}
									break;
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}

			// Cookie approval is checked only when a session was found, and a missing or
			// mismatched cookie both refuse the listing. Without a session, the request reaches
			// the exit page further down.
			if (usedws != null && NSIOServer.fileCookieApproval) {
				boolean noCookie = false;
				try {
					String jsessionId = request.headers().get(HttpHeaders.Names.COOKIE);
					String[] cookieAp = usedws.getApprovalCookie();
					if (cookieAp == null || jsessionId == null || !(jsessionId.length() > 0)) {
						noCookie = true;
					} else if (jsessionId.indexOf(cookieAp[0] + "=" + cookieAp[1]) < 0) {
						noCookie = true;
					}
				} catch (Exception e) {
					noCookie = true;
				}
				if (noCookie) {
					sendExitListPage(ctx, request, filePath0);
					return;
				}
			}

			if (request.getMethod() == HttpMethod.GET && usedws != null) {

				// The ".." test applies to path only; pathadd is subject only to the
				// canonical-path check above.
				if (path.indexOf("\\..\\") >= 0 || path.indexOf("/../") >= 0 || path.startsWith("..\\")
						|| path.startsWith("../") || path.endsWith("\\..") || path.endsWith("/..")) {
					sendExitListPage(ctx, request, filePath0);
					return;
				}

				String files = "";
				String filesizes = "";
				String folders = "";

				ArrayList<String> folderlist = new ArrayList<String>();
				ArrayList<String> filelist = new ArrayList<String>();
				ArrayList<Long> filesizelist = new ArrayList<Long>();

				File testfolder;
				// A folder that cannot be listed, or a path that is not a directory, leaves all
				// three lists empty.
				if ((testfolder = new File(filePath)).isDirectory()) {
					File[] listOfFiles = testfolder.listFiles();
					if (listOfFiles == null) {
						listOfFiles = new File[0];
					}
					for (File f : listOfFiles) {
						// Files and folders are collected separately, in the order listFiles
						// returns them, and sizes are kept parallel to the file names.
						if (f.isFile()) {
							filelist.add(f.getName());
							filesizelist.add(f.length());
						} else if (f.isDirectory()) {
							folderlist.add(f.getName());
						}
					}

					// Each name is followed by ';', so folders "a" and "b" give "a;b;". Sizes are
					// decimal byte counts in the same order as the files.
					if (!folderlist.isEmpty()) {
						Object[] foldersz = folderlist.toArray();
						String foldersarray[] = new String[foldersz.length];
						for (int i = 0; i < foldersarray.length; i++) {
							foldersarray[i] = (String) foldersz[i];
						}
						for (int i = 0; i < foldersarray.length; i++) {
							folders = folders + foldersarray[i] + ";";
						}
					}

					if (!filelist.isEmpty()) {
						Object[] filesz = filelist.toArray();
						Object[] filesizesz = filesizelist.toArray();
						for (int i = 0; i < filesz.length; i++) {
							files = files + (String) filesz[i] + ";";
							filesizes = filesizes + ((Long) filesizesz[i]).toString() + ";";
						}
					}
				}

				String outHTML1 = "\r\nvar trimmed = \"" + escapeJs(trimmed) + "\";";
				outHTML1 = outHTML1 + "\r\nvar path_shared = \"" + escapeJs(pathadd) + "\";";
				outHTML1 = outHTML1 + "\r\nvar path_main = \"" + escapeJs(path) + "\";";
				outHTML1 = outHTML1 + "\r\nvar login = \"" + escapeJs(login) + "\";";
				outHTML1 = outHTML1 + "\r\nvar folders = \"" + escapeJs(folders) + "\";";
				outHTML1 = outHTML1 + "\r\nvar files = \"" + escapeJs(files) + "\";";
				outHTML1 = outHTML1 + "\r\nvar filesizes = \"" + escapeJs(filesizes) + "\";";
				outHTML1 = outHTML1 + "\r\nvar forupload = \"" + escapeJs(fileinfolist0) + "\";";
				// showshared is written as a JavaScript boolean literal, not a string, so it needs
				// no escaping.
				outHTML1 = outHTML1 + "\r\nvar showshared = " + (forcetop ? "true" : "false") + ";";
				outHTML1 = outHTML1 + "\r\nvar realpathmain = \"" + escapeJs(nopath) + "\";";

				String outHTML = loadTemplate(filePath0, "getlist.html"
						, "<!DOCTYPE html>\r\n"
								+ "<html>\r\n"
								+ "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>FAILED 6</body></html>\r\n"
						, outHTML1 + "\r\nvar uniquetab = \"" + escapeJs(uniqueTab) + "\";");

				HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				WebSocketUtil.addCorsHeader(request, ctx, response);
				response.headers().add(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8");
				org.jboss.netty.a.a.a.FileServerHandler.setExpiresHeaders(response, 0, "no-cache, must-revalidate, ");
				org.jboss.netty.a.a.a.FileServerHandler.applyHtml5Headers(response);

				boolean keepAlive = HttpHeaders.isKeepAlive(request);

				HttpHeaders.setKeepAlive(response, keepAlive);
				response.setContent(ChannelBuffers.copiedBuffer(outHTML, CharsetUtil.UTF_8));
				HttpHeaders.setContentLength(response, response.getContent().readableBytes());

				Channel ch = ctx.getChannel();

				ch.setAttachment(null);
				if (ch.isOpen()) {
					// Unlike the other replies, a failing write here closes the connection if it
					// is still connected.
					try {
						if (!keepAlive) {
							ch.write(response).addListener(WebSocketUtil.createCloseListener());
						} else {
							ch.write(response);
						}
					} catch (Exception e) {
						if (ch.isConnected()) {
							try {
								ch.close();
							} catch (Exception e1) {
							}
						}
					}
				} else if (ch.isConnected()) {
					try {
						ch.close();
					} catch (Exception e) {
					}
				}
			} else {
				// Non-GET requests, or requests without a matching session, get the exit page.
				sendExitListPage(ctx, request, filePath0);
			}
			return;
		}

		// Reached when the query had no parameters.
		sendExitListPage(ctx, request, filePath0);
	}
}
